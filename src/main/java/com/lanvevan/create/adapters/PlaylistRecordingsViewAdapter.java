/*
 * Binds RecordingMeta items to grid, list or playlist rows and fills each row's thumbnail from a
 * bitmap memory cache, a poster file on disk or a download. getView reuses rows through ViewHolder
 * tags, keeps every inflated row in convertViewsList, and calls loadImage. On a cache miss,
 * loadImage starts a LoadBitmapsAsyncTask unless scrolling is flagged. The task finds or fetches
 * poster.png, scales it, caches it by recording id, and shows it only if the ImageView's tag still
 * holds that id. loadImagesForVisbileItems retries held rows not marked loaded, so calling it
 * after setScrolling(false) fills rows skipped during scrolling.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.events.DragAndReArrangedListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaylistRecordingsViewAdapter extends BaseAdapter {

	/**
	 * Layout modes passed to the constructor. They pick the row layout, the thumbnail size formula
	 * and how getItemId answers.
	 */
	public static final int REC_BROWSER_GRID_VIEW = 1;
	public static final int REC_BROWSER_LIST_VIEW = 2;
	public static final int PLAYLIST_REC_LIST_VIEW = 3;
	/**
	 * Static, so each constructor overwrites it from R.integer.grid_columns for every instance.
	 * The value 4 holds only until the first adapter is built.
	 */
	public static int REC_BROWSER_GRID_NUM_COLUMNS = 4;
	private List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
	private Context context;

	/**
	 * Maps each list item to its index as of the last setRecordingsList call. getItemId reads it
	 * only in PLAYLIST_REC_LIST_VIEW mode.
	 */
	HashMap<RecordingMeta, Integer> mIdMap = new HashMap<RecordingMeta, Integer>();

	/**
	 * Keyed by the recording id as a string. Filled on the background thread in doInBackground and
	 * read in loadImage.
	 */
	private LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache;

	private int actualWidth;
	private int actualHeight;
	public int thumbnailWidth = 400;
	public int thumbnailHeight = 200;
	/**
	 * Holds one of the three mode constants. Any other value inflates no layout in getView.
	 */
	private int toWhichRecBrowserViewIBelongTo = -1;
	private Messenger messenger;
	private boolean isPublicRecordings;
	/**
	 * A missing entry counts as unselected in getView.
	 */
	private HashMap<RecordingMeta, Boolean> selectionsOfRecordings;
	private boolean showItemsForSelectingPurpose = false;
	private DragAndReArrangedListener dragAndReArrangedListener;
	private PlaylistItemOptionsMenuClickListener playlistItemOptionsMenuClickListener;
	/**
	 * While true, loadImage shows the placeholder and starts no download, leaving rows for
	 * loadImagesForVisbileItems.
	 */
	private boolean isScrolling = false;
	private int checkTaskId = -1;
	/**
	 * Grows by one for each newly inflated row and is never trimmed. It lets
	 * loadImagesForVisbileItems reach the rows currently held.
	 */
	private List<View> convertViewsList;
	private boolean openedAplaylistLink = false;
	
	public PlaylistRecordingsViewAdapter(Context context, int displayWidth,
			int displayHeight, int toWhichRecBrowserViewIBelongTo,
			Messenger messenger, boolean isPublicRecordings) {
		this.context = context;
		
		// Must run before the grid width below, which divides by this column count.
		REC_BROWSER_GRID_NUM_COLUMNS = context.getResources().getInteger(R.integer.grid_columns);

		this.toWhichRecBrowserViewIBelongTo = toWhichRecBrowserViewIBelongTo;
		this.messenger = messenger;
		this.isPublicRecordings = isPublicRecordings;
		bitmapsOfRecThumbnailsCache = CommonUtils
				.getBitmapLruCache(this.context);
		if (this.toWhichRecBrowserViewIBelongTo == REC_BROWSER_GRID_VIEW) {
			// The extra 0.2 leaves a margin across the row. For example, 1080 px wide with 4
			// columns gives (int)(1080 / 4.2) = 257.
			thumbnailWidth = (int) (displayWidth / (REC_BROWSER_GRID_NUM_COLUMNS + 0.2));
		} else if (this.toWhichRecBrowserViewIBelongTo == REC_BROWSER_LIST_VIEW
				|| this.toWhichRecBrowserViewIBelongTo == PLAYLIST_REC_LIST_VIEW) {
			// List rows start at a sixth of the width. The height is then taken from the screen's
			// aspect ratio and floored at 125, and the width is recomputed from it. For example,
			// 600x300 gives 100, then 50, raised to 125, then width 250.
			thumbnailWidth = (int) displayWidth / 6;
			thumbnailHeight = (int) (1.0 * thumbnailWidth * displayHeight / displayWidth);
			thumbnailHeight = Math.max(thumbnailHeight, 125);
			thumbnailWidth = (int) (1.0 * thumbnailHeight * displayWidth / displayHeight);
		}
		// Runs for every mode, so the height always ends at width times displayHeight /
		// displayWidth. Continuing the examples: grid 257 becomes 456 on 1080x1920, and list 250
		// becomes 125 on 600x300. Modes outside the three keep width 400.
		thumbnailHeight = (int) (1.0 * thumbnailWidth * displayHeight / displayWidth);
		selectionsOfRecordings = new HashMap<RecordingMeta, Boolean>();
		showItemsForSelectingPurpose = false;
		convertViewsList = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		return recordingsList.size();
	}

	/**
	 * Gets the data item associated with the specified position in the data set
	 */
	@Override
	public Object getItem(int position) {
		return recordingsList.get(position);
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 */
	@Override
	public long getItemId(int position) {
		// In playlist mode the id is the index stored in mIdMap, and -1 is returned when the
		// position is outside the map's size. Other modes return the position itself. With
		// duplicates such as [A, B, A], the map holds {A:2, B:1}, so position 0 yields 2 and
		// position 2 yields -1.
		long itemId = -1;
		if (toWhichRecBrowserViewIBelongTo == PLAYLIST_REC_LIST_VIEW) {
			if ((position >= 0) && (position < mIdMap.size())) {
				Object item = getItem(position);
				itemId = mIdMap.get(item);
			} else {
				itemId = -1;
			}
		} else {
			itemId = position;
		}
		return itemId;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Get a View that displays the data at the specified position in the data
	 * set
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final RecordingMeta recording = recordingsList.get(position);
		// Overwrites the field on every bind. loadImage, called below for this row, uses it to
		// choose the poster folder.
		isPublicRecordings = recording.getIsExternalRecording() == 2;
		final ViewHolder holder;
		// A new row is inflated for the current mode and its child views are cached in a
		// ViewHolder tag. A recycled row reuses that tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (toWhichRecBrowserViewIBelongTo == REC_BROWSER_GRID_VIEW) {
				convertView = inflater.inflate(
						R.layout.recording_overview_grid_item, null);
			} else if (toWhichRecBrowserViewIBelongTo == REC_BROWSER_LIST_VIEW) {
				convertView = inflater.inflate(
						R.layout.recording_overview_list_item, null);
			} else if (toWhichRecBrowserViewIBelongTo == PLAYLIST_REC_LIST_VIEW) {
				convertView = inflater.inflate(
						R.layout.playlist_recording_list_item, null);
			}
			convertViewsList.add(convertView);
			holder = new ViewHolder();
			holder.selectionLayout = convertView
					.findViewById(R.id.selectionLayout);
			holder.selectionStatusImg = (ImageView) convertView
					.findViewById(R.id.selectionStatusImg);
			holder.privateIndicatorImg = (ImageView) convertView
					.findViewById(R.id.privateIndicatorImg);
			holder.recThumbnailView = (ImageView) convertView
					.findViewById(R.id.recThumbnailView);
			holder.recShareShortcutBtn = (ImageView) convertView
					.findViewById(R.id.recShareShortCutBtn);
			holder.recOptionsMenuButton = (ImageView) convertView
					.findViewById(R.id.recOptionsBtn);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.recTitleTxtView);
			holder.recordingDurationTextView = (TextView) convertView
					.findViewById(R.id.recDurationTxtView);
			holder.savedOnTextView = (TextView) convertView
					.findViewById(R.id.recSavedOnTxtView);
			holder.creatorTextView = (TextView) convertView
					.findViewById(R.id.recCreatorTxtView);
			holder.descTextView = (TextView) convertView
					.findViewById(R.id.recDescTxtView);
			holder.rearrangeItemsBtn = (ImageView) convertView
					.findViewById(R.id.rearrangeItemsImg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Records which item this row now shows and marks it unloaded, so
		// loadImagesForVisbileItems can retry it. loadImage sets it back to true on a cache hit.
		holder.position = position;
		holder.isImageLoaded = false;
		// Not every layout has a selection area, so the null check guards the layouts without one.
		if (holder.selectionLayout != null) {
			if (showItemsForSelectingPurpose) {
				holder.selectionLayout.setVisibility(View.VISIBLE);
				Boolean selection = getSelectionsOfRecordings().get(recording);
				if (selection != null && selection) {
					holder.selectionStatusImg.setImageDrawable(context
							.getResources().getDrawable(R.drawable.icon_plus));
				} else {
					holder.selectionStatusImg.setImageDrawable(context
							.getResources()
							.getDrawable(R.drawable.icon_plus_on));
				}
			} else {
				holder.selectionLayout.setVisibility(View.GONE);
			}
		}
		// The options button is hidden in selection mode and shown otherwise. Recycled rows need
		// both branches so an earlier state does not carry over.
		if (showItemsForSelectingPurpose) {
			holder.recOptionsMenuButton.setVisibility(View.GONE);
		} else {
			holder.recOptionsMenuButton.setVisibility(View.VISIBLE);
		}

		if (recording.getVisibility() == RecordingVisibility.PRIVATE) {
			holder.privateIndicatorImg.setVisibility(View.VISIBLE);	
		} else {
			holder.privateIndicatorImg.setVisibility(View.GONE);	
		}		
		holder.recShareShortcutBtn.setVisibility(View.GONE);
		// Sizes the ImageView before loading, so the placeholder and the bitmap take the size
		// computed in the constructor.
		holder.recThumbnailView.getLayoutParams().width = thumbnailWidth;
		holder.recThumbnailView.getLayoutParams().height = thumbnailHeight;
		loadImage(holder, recording);
		holder.titleTextView.setText(recording.getTitle());
		String durationText = CommonUtils.convertDurationToTimeFormat(recording
				.getDuration());
		holder.recordingDurationTextView.setText(durationText);
		holder.savedOnTextView.setText(CommonUtils
				.convertTimeStampToDateFormat(recording.getSavedOn()));
		// Joins first and last name with a space. A null first name gives a leading space, and a
		// blank result becomes a single space.
		if (holder.creatorTextView != null) {
			String userFirstName = recording.getUserFirstName();
			String userLastName = recording.getUserLastName();
			String creator = "";
			if (userFirstName != null) {
				creator = userFirstName;
			}
			if (userLastName != null) {
				creator += " " + userLastName;
			}
			if (creator.trim().length() == 0) {
				creator = " ";
			}
			holder.creatorTextView.setText(creator);
		}
		if (holder.descTextView != null) {
			// An empty description, or the literal "No Description" in any letter case, shows the
			// no_description string in italic dark grey instead.
			if (recording.getDescription().trim().length() > 0
					&& (!recording.getDescription().equalsIgnoreCase(
							"No Description"))) {
				holder.descTextView.setText(recording.getDescription());
			} else {
				holder.descTextView.setText(context.getResources().getString(
						R.string.no_description));
				holder.descTextView.setTypeface(null, Typeface.ITALIC);
				holder.descTextView.setTextColor(context.getResources()
						.getColor(R.color.DARKER_GREY));
			}
			holder.descTextView.setVisibility(View.GONE);
		}
		// Replaces the previous row's listener. The new one captures this row's recording, so a
		// click reports the item the row shows now. setPlaylistItemOptionsMenuClickListener must
		// be called before any click.
		holder.recOptionsMenuButton.setOnClickListener(null);
		holder.recOptionsMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playlistItemOptionsMenuClickListener.onOptionsMenuOnClicked(
						view, recording);
			}
		});
		if (holder.rearrangeItemsBtn != null) {
			// INVISIBLE keeps the handle's space in the row while it is hidden.
			if (openedAplaylistLink) {
				holder.rearrangeItemsBtn.setVisibility(View.INVISIBLE);
			} else {
				holder.rearrangeItemsBtn.setVisibility(View.VISIBLE);
				holder.rearrangeItemsBtn
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_DOWN starts a drag, at the bound position. Returning false
						// leaves the event to other handlers. setDragAndReArrangedListener must be
						// called before any touch.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							dragAndReArrangedListener.onStartDrag(position);
						}
						return false;
					}
				});	
			}
		}
		return convertView;
	}

	private void loadImage(final ViewHolder holder, final RecordingMeta recording) {
		String pathToPosterFolder;
		// Reads the flag that getView set for this recording. The folder is under
		// PATH_TO_REPLAY_EXTERNAL_RECS or PATH_TO_SAVED_RECS, plus the id and "/poster".
		if (isPublicRecordings) {
			pathToPosterFolder = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS
					+ "/" + recording.getId() + "/poster";
		} else {
			pathToPosterFolder = GlobalConstants.PATH_TO_SAVED_RECS + "/"
					+ recording.getId() + "/poster";
		}
		String pathToRecordingPosters = pathToPosterFolder + "/"
				+ "poster.png";
		// The id tag lets onPostExecute detect that a recycled ImageView now shows a different
		// recording and drop the late bitmap.
		holder.recThumbnailView.setTag(recording.getId());
		Bitmap bmp = bitmapsOfRecThumbnailsCache.get(recording.getId()
				.toString());
		if (bmp == null) {
			holder.recThumbnailView
					.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.recThumbnailView.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.icon_no_rec_thumbnail));
			// Without a uuid no download can be requested, so the placeholder stays. While
			// scrolling, the load is deferred instead.
			if (recording.getUuid() != null && !isScrolling) {
				// The parameters must stay in the order doInBackground casts them: Integer id,
				// String folder path, String uuid.
				new LoadBitmapsAsyncTask(holder.recThumbnailView,
						recording.getId()).execute(recording.getId(),
						pathToPosterFolder, recording.getUuid());
			}
		} else {
			holder.isImageLoaded = true;
			holder.recThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.recThumbnailView.getLayoutParams().width = thumbnailWidth;
			holder.recThumbnailView.getLayoutParams().height = thumbnailHeight;
			holder.recThumbnailView.setImageBitmap(bmp);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void loadImagesForVisbileItems() {
		ViewHolder holder;
		// Held rows that are already loaded are skipped. Rows whose position is past the end of
		// the list are skipped too.
		for (View v : convertViewsList) {
			holder = (ViewHolder) v.getTag();
			if (holder.isImageLoaded) {
				continue;
			}
			if (recordingsList == null || recordingsList.size() <= holder.position) {
				continue;
			}
			holder.isImageLoaded = true;
			RecordingMeta recording = recordingsList.get(holder.position);
			loadImage(holder, recording);
		}
	}

	/**
	 * Creates the folder if needed, requests a poster at the given size, and writes it as
	 * poster.png in that folder, through poster.png.part so that a download cut short leaves no
	 * poster.png to be reused. Returns false on any exception.
	 */
	private boolean getPosterOfRecording(String uuid, String pathToParentFolder, Integer recWidth, Integer recHeight) {
		boolean gotTheImage = false;
		File f = new File(pathToParentFolder);
		if (!f.exists()) {
			f.mkdirs();
		}
		try {
			File part = new File(f, "poster.png.part");
			// Closes both streams, also when the copy fails.
			FileUtils.copyInputStreamToFile((InputStream) new URL("http://thumbnails.example/ws/v2/presentation/thumbnail/"
					+ uuid + "/" + recWidth + "/" + recHeight + "/poster").getContent(), part);
			// The file only becomes poster.png if the rename succeeds. A failed rename returns
			// false and leaves the .part file behind.
			gotTheImage = part.renameTo(new File(f, "poster.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gotTheImage;
	}

	/**
	 * Loads every recording the database handler returns and closes the handler before notifying,
	 * so the views redraw from the rebuilt list and mIdMap.
	 */
	public void loadRecordingsForCategory() {
		RecordingsDatabaseHandler recordingsDatabaseHandler = new RecordingsDatabaseHandler(
				context);
		setRecordingsList(recordingsDatabaseHandler.getAllRecordings());
		recordingsDatabaseHandler.closeDatabase();
		notifyDataSetChanged();
	}

	public List<RecordingMeta> getRecordingsList() {
		return recordingsList;
	}

	/**
	 * A null list becomes an empty list. mIdMap maps each item to its index in this list, and
	 * equal items keep the last index. loadRecordingsForCategory also sets the list through
	 * this method, so the map is rebuilt.
	 */
	public void setRecordingsList(List<RecordingMeta> recordingsList) {
		this.recordingsList = recordingsList;
		if (this.recordingsList == null) {
			this.recordingsList = new ArrayList<RecordingMeta>();
		}
		mIdMap = new HashMap<RecordingMeta, Integer>();
		for (int i = 0; i < this.recordingsList.size(); i++) {
			mIdMap.put(this.recordingsList.get(i), i);
		}
	}

	/**
	 * Fields stay null when the inflated layout lacks that id. getView checks selectionLayout,
	 * creatorTextView, descTextView and rearrangeItemsBtn for this.
	 */
	static class ViewHolder {
		View selectionLayout;
		ImageView selectionStatusImg;
		ImageView privateIndicatorImg;		
		ImageView recThumbnailView;
		ImageView recShareShortcutBtn;
		ImageView recOptionsMenuButton;
		ImageView rearrangeItemsBtn;
		TextView titleTextView;
		TextView recordingDurationTextView;
		TextView savedOnTextView;
		TextView creatorTextView;
		TextView descTextView;
		boolean isImageLoaded;
		int position;
	}

	/**
	 * Runs the file and network work off the UI thread. It reads thumbnailWidth and
	 * thumbnailHeight when it runs, not when it is created.
	 */
	private class LoadBitmapsAsyncTask extends
			AsyncTask<Object, Integer, Bitmap> {

		// Use a weak reference to ensure the ImageView can be garbage collected
		private final WeakReference<ImageView> imageViewReference;
		private Integer checkId;

		public LoadBitmapsAsyncTask(ImageView imageView, Integer checkId) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.checkId = checkId;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Integer recId = (Integer) params[0];
			String pathToRecPosterFolder = (String) params[1];
			String recUuid = (String) params[2];
			String pathToRecPosterImage = pathToRecPosterFolder + "/"
					+ "poster.png";
			boolean weHaveTheImageFile = false;
			// An existing poster.png is reused without checking its size. Only a missing file
			// triggers getPosterOfRecording.
			if (new File(pathToRecPosterImage).exists()) {
				weHaveTheImageFile = true;
			} else {
				weHaveTheImageFile = getPosterOfRecording(recUuid, pathToRecPosterFolder, thumbnailWidth, thumbnailHeight);
			}
			Bitmap bmp = null;
			if (weHaveTheImageFile) {
				bmp = BitmapLoader.scaleImageToThumbnailSize(pathToRecPosterImage,
						thumbnailWidth, thumbnailHeight, thumbnailWidth);
				if (bmp != null) {
					// When two tasks load the same id, the first bitmap cached is kept. The later
					// task still returns its own bitmap for display.
					if (bitmapsOfRecThumbnailsCache.get(recId.toString()) == null) {
						bitmapsOfRecThumbnailsCache.put(recId.toString(), bmp);
					}
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (imageViewReference != null) {
				ImageView recThumbnailImageView = imageViewReference.get();
				// getTag holds the Integer id set in loadImage, and equals compares by value. A
				// result for a view rebound to another recording is skipped but stays cached.
				if (recThumbnailImageView != null
						&& recThumbnailImageView.getTag().equals(checkId)) {
					// A null bitmap, from a failed download or scale, puts back the placeholder
					// with FIT_CENTER.
					if (bmp != null) {
						recThumbnailImageView
								.setScaleType(ImageView.ScaleType.CENTER_CROP);
						recThumbnailImageView.setImageBitmap(bmp);
					} else {
						recThumbnailImageView
								.setScaleType(ImageView.ScaleType.FIT_CENTER);
						recThumbnailImageView.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.icon_no_rec_thumbnail));
					}
					recThumbnailImageView.invalidate();
				}
			}
		}
	}

	public void clearLruCache() {
		// Evicts everything from the cache that CommonUtils returned, so rows show placeholders
		// until reloaded.
		bitmapsOfRecThumbnailsCache.evictAll();
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	/**
	 * Takes effect for rows bound afterwards and for tasks that have not yet started. Already
	 * shown rows keep their size.
	 */
	public void setThumbnailWidth(int thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
	}

	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	public void setThumbnailHeight(int thumbnailHeight) {
		this.thumbnailHeight = thumbnailHeight;
	}

	public HashMap<RecordingMeta, Boolean> getSelectionsOfRecordings() {
		return selectionsOfRecordings;
	}

	public void setSelectionsOfRecordings(
			HashMap<RecordingMeta, Boolean> selectionsOfRecordings) {
		this.selectionsOfRecordings = selectionsOfRecordings;
	}

	public boolean isShowItemsForSelectingPurpose() {
		return showItemsForSelectingPurpose;
	}

	/**
	 * Read in getView, so it affects rows bound afterwards. The owner must call
	 * notifyDataSetChanged to redraw shown rows.
	 */
	public void setShowItemsForSelectingPurpose(
			boolean showItemsForSelectingPurpose) {
		this.showItemsForSelectingPurpose = showItemsForSelectingPurpose;
	}

	public DragAndReArrangedListener getDragAndReArrangedListener() {
		return dragAndReArrangedListener;
	}

	public void setDragAndReArrangedListener(
			DragAndReArrangedListener dragAndReArrangedListener) {
		this.dragAndReArrangedListener = dragAndReArrangedListener;
	}

	public PlaylistItemOptionsMenuClickListener getPlaylistItemOptionsMenuClickListener() {
		return playlistItemOptionsMenuClickListener;
	}

	public void setPlaylistItemOptionsMenuClickListener(
			PlaylistItemOptionsMenuClickListener playlistItemOptionsMenuClickListener) {
		this.playlistItemOptionsMenuClickListener = playlistItemOptionsMenuClickListener;
	}

	public int getCheckTaskId() {
		return checkTaskId;
	}

	public void setCheckTaskId(int checkTaskId) {
		this.checkTaskId = checkTaskId;
	}

	public boolean isOpenedAplaylistLink() {
		return openedAplaylistLink;
	}

	/**
	 * Read in getView to hide the rearrange handle. Rows already shown keep their state until
	 * bound again.
	 */
	public void setOpenedAplaylistLink(boolean openedAplaylistLink) {
		this.openedAplaylistLink = openedAplaylistLink;
	}

	public boolean isScrolling() {
		return isScrolling;
	}

	public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

}
