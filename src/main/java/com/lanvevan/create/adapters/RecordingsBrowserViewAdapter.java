/*
 * Backs a grid or list of recordings as an Android BaseAdapter: it holds recording metadata, binds
 * each row's title, duration, date, creator, selection and privacy state, and wires an options
 * popup whose entries open the drawing or details screens, share, copy a link or add to a
 * playlist. Thumbnails come from an LRU cache keyed by recording id. On a miss, the poster file is
 * decoded either inline (first row, once, when requested) or on an AsyncTask that writes only into
 * an ImageView whose tag still holds the same id. While the scrolling flag is set, decoding is
 * skipped, and loadImagesForVisbileItems later fills rows left without a thumbnail by walking
 * every view this adapter has inflated. The view type given to the constructor picks both the row
 * layout and the thumbnail size.
 */
package com.lanvevan.create.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevan.create.R;
import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.activities.RecordingDetailsActivity;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecordingsBrowserViewAdapter extends BaseAdapter {
	
	/**
	 * Backing data for getCount, getItem and getView, and for the position lookup in
	 * loadImagesForVisbileItems; setRecordingsList turns null into an empty list, so it is never
	 * null.
	 */
	private List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
	/**
	 * Pixel size applied to each row's thumbnail ImageView and used as the decode target; the
	 * constructor overwrites the height for every view type, and overwrites the width only for the
	 * two known types.
	 */
	public int thumbnailWidth = 400;
	public int thumbnailHeight = 200;
	public final static int REC_BROWSER_GRID_VIEW = 1;
	public final static int REC_BROWSER_LIST_VIEW = 2;
	/**
	 * Static, so each constructor call overwrites it from the grid_columns resource for every
	 * instance.
	 */
	public static int REC_BROWSER_GRID_NUM_COLUMNS = 4;
	/**
	 * Either REC_BROWSER_GRID_VIEW or REC_BROWSER_LIST_VIEW; any other value inflates no layout in
	 * getView.
	 */
	private int toWhichRecBrowserViewIBelongTo = -1;
	/**
	 * When true, rows show the selection overlay and hide the options button.
	 */
	private boolean showItemsForSelectingPurpose = false;
	/**
	 * Read by loadImage and loadBitmapFromLocation; while true, no poster file is decoded, and
	 * rows keep the placeholder until loadImagesForVisbileItems runs.
	 */
	private boolean isScrolling = false;
	/**
	 * One-shot request to decode row 0's thumbnail on the calling thread; loadImage clears it as
	 * soon as it is used.
	 */
	private boolean refreshFirstItemQuickly = false;
	
	private int actualWidth;
	private int actualHeight;
	
	/**
	 * Keyed by recording UUID; a missing key is drawn the same as false (plus icon, no border).
	 */
	private HashMap<String, Boolean> selectionsOfRecordings;
	
	private Context context;
	private Messenger messenger;
	
	/**
	 * Every view inflated by getView is added here and never removed in this class, so
	 * loadImagesForVisbileItems can revisit recycled rows.
	 */
	private List<View> convertViewsList;
	
	private boolean isPublicRecordings;
	
	/**
	 * Sizes thumbnails from the display size and view type. Grid example with a 1080x1920 display
	 * and 4 columns: width = (int)(1080/4.2) = 257, height = (int)(257*1920/1080) = 456. List
	 * example with the same display: width = 180, height = 320, the minimum of 125 leaves it at
	 * 320, width goes back to 180, and the final step keeps height at 320.
	 */
	public RecordingsBrowserViewAdapter(Context context, int displayWidth, int displayHeight, 
			int toWhichRecBrowserViewIBelongTo, Messenger messenger, boolean isPublic){
		this.context = context;
		REC_BROWSER_GRID_NUM_COLUMNS = context.getResources().getInteger(R.integer.grid_columns);
		this.toWhichRecBrowserViewIBelongTo = toWhichRecBrowserViewIBelongTo;
		this.messenger = messenger;
		this.isPublicRecordings = isPublic;
		
		// The cache must be set here before any getView call, because loadImage reads it without a
		// null check.
		bitmapsOfRecThumbnailsCache = CommonUtils.getBitmapLruCache(context);
    	
    	if(toWhichRecBrowserViewIBelongTo == REC_BROWSER_GRID_VIEW){
    		// The extra 0.2 column leaves horizontal slack, so each thumbnail is slightly narrower
    		// than an exact division.
    		thumbnailWidth = (int) ((displayWidth)/(REC_BROWSER_GRID_NUM_COLUMNS+0.2));
    	}
    	else if(toWhichRecBrowserViewIBelongTo == REC_BROWSER_LIST_VIEW){
    		thumbnailWidth = (displayWidth)/6;
    		thumbnailHeight = (int)(1.0*thumbnailWidth*displayHeight/displayWidth);
    		//Enforce a minimum thumbnail height...
    		thumbnailHeight = Math.max(thumbnailHeight, 125);
    		// Width is recomputed from the clamped height to keep the display's aspect ratio.
    		// Example with a 600x400 display: width 100 gives height 66, which is raised to 125,
    		// and width becomes (int)(125*600/400) = 187.
    		thumbnailWidth = (int)(1.0*thumbnailHeight*displayWidth/displayHeight);
    	}
    	// Runs for every view type and truncates toward zero. Continuing the 600x400 list case:
    	// (int)(187*400/600) = 124, one pixel under the clamp.
    	thumbnailHeight = (int)(1.0*thumbnailWidth*displayHeight/displayWidth);
		selectionsOfRecordings = new HashMap<>();
		showItemsForSelectingPurpose = false;
		
		convertViewsList = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		return recordingsList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordingsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A position outside recordingsList throws here, before any view is touched.
		final RecordingMeta recording = recordingsList.get(position);
		ViewHolder holder;
		// Each row's own flag, which its options menu reads when clicked; loadImage reads the
		// recording's flag too, to pick its poster folder.
		final boolean isPublicRecording = (recording.getIsExternalRecording().intValue() == 2);
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(toWhichRecBrowserViewIBelongTo == REC_BROWSER_GRID_VIEW){
				convertView = vi.inflate(R.layout.recording_overview_grid_item, null);
			}
			else if(toWhichRecBrowserViewIBelongTo == REC_BROWSER_LIST_VIEW){
				convertView = vi.inflate(R.layout.recording_overview_list_item, null);
			}
			
			// Only freshly inflated views are tracked; recycled ones are already in the list.
			convertViewsList.add(convertView);
			
			holder = new ViewHolder();
			holder.selectionLayout = convertView.findViewById(R.id.selectionLayout);
			holder.privateIndicatorImg = (ImageView) convertView.findViewById(R.id.privateIndicatorImg);
			holder.selectionStatusImg = (ImageView) convertView.findViewById(R.id.selectionStatusImg);
			holder.recThumbnailView = (ImageView) convertView.findViewById(R.id.recThumbnailView);
			holder.recShareShortcutBtn = (ImageView) convertView.findViewById(R.id.recShareShortCutBtn);
			holder.recOptionsMenuButton = (ImageView) convertView.findViewById(R.id.recOptionsBtn);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.recTitleTxtView);
			holder.recordingDurationTextView = (TextView) convertView.findViewById(R.id.recDurationTxtView);
			holder.savedOnTextView = (TextView) convertView.findViewById(R.id.recSavedOnTxtView);
			holder.creatorTextView = (TextView) convertView.findViewById(R.id.recCreatorTxtView);
			holder.descTextView = (TextView) convertView.findViewById(R.id.recDescTxtView);
			holder.rearrangeItemsBtn = (ImageView) convertView.findViewById(R.id.rearrangeItemsImg);
			convertView.setTag(holder);
			
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The holder is rebound to this position and marked unloaded, so loadImagesForVisbileItems
		// retries it unless loadImage finds the bitmap in the cache.
		holder.position = position;
		holder.isImageLoaded = false;
		
		if(null != holder.selectionLayout){
			if(showItemsForSelectingPurpose){
				holder.selectionLayout.setVisibility(View.VISIBLE);
				// Selection is looked up by UUID, so it follows the recording rather than the row
				// position when the list is reordered.
				if(null != getSelectionsOfRecordings().get(recording.getUuid())){
					boolean selected = getSelectionsOfRecordings().get(recording.getUuid()).booleanValue();
					if(selected){
						holder.selectionStatusImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_minus_on));
						convertView.setBackgroundResource(R.drawable.bg_rect_lanvevan_new_blue_border);
					}
					else{
						holder.selectionStatusImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_plus_on));
						convertView.setBackgroundResource(0);
					}
				}
				else{
					holder.selectionStatusImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_plus_on));
					convertView.setBackgroundResource(0);
				}
			}
			else{
				holder.selectionLayout.setVisibility(View.GONE);
			}
		}
		
		if(recording.getVisibility() == RecordingVisibility.PRIVATE){
			holder.privateIndicatorImg.setVisibility(View.VISIBLE);
		}
		else{
			holder.privateIndicatorImg.setVisibility(View.GONE);
		}
		
		// Layout params are changed in place without requestLayout, so the new size takes effect
		// on the next layout pass.
		holder.recThumbnailView.getLayoutParams().width = thumbnailWidth;
		holder.recThumbnailView.getLayoutParams().height = thumbnailHeight;
		
		if(showItemsForSelectingPurpose){
			holder.recOptionsMenuButton.setVisibility(View.GONE);
		} else {
			holder.recOptionsMenuButton.setVisibility(View.VISIBLE);
		}
		
		if(recording.getIsPublished().intValue() == 3){
			holder.recShareShortcutBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_share_rec_shortcut));
		} else if(recording.getIsPublished().intValue() == 2) {
			holder.recShareShortcutBtn.setVisibility(View.GONE);
		} else if(recording.getIsPublished().intValue() == 1) {
			holder.recShareShortcutBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_edit_rec_shortcut));
		}
		// Runs after the publish-state branches, so the shortcut button ends up hidden for every
		// recording; its click listener below is still attached.
		holder.recShareShortcutBtn.setVisibility(View.GONE);
		
		loadImage(holder, recording);
		
		holder.titleTextView.setText(recording.getTitle());
		String durationText = CommonUtils.convertDurationToTimeFormat(recording.getDuration());
		holder.recordingDurationTextView.setText(durationText);
		
		holder.savedOnTextView.setText(CommonUtils.convertTimeStampToDateFormat(recording.getSavedOn()));
		
		// Creator text joins the first and last names with a space: "Ann" plus "Lee" gives "Ann
		// Lee", only the last name gives " Lee", and neither gives a single space.
		if(null != holder.creatorTextView){
			String userFirstName = recording.getUserFirstName();
			String userLastName = recording.getUserLastName();
			String creatorName = "";
			if(userFirstName != null)
				creatorName += userFirstName;
			if(userLastName != null)
				creatorName += " "+userLastName;
			if(creatorName.trim().length() == 0)
				creatorName = " ";
			holder.creatorTextView.setText(creatorName);
		}
		
		if(null != holder.descTextView){
			// Any case of "No Description", or text that is only whitespace, gets the localized
			// placeholder in grey italics; a null description would throw here.
			if(recording.getDescription().trim().length() > 0 && !recording.getDescription().equalsIgnoreCase("No Description")){
				holder.descTextView.setText(recording.getDescription());
			}
			else{
				holder.descTextView.setText(context.getResources().getString(R.string.no_description));
				holder.descTextView.setTypeface(null, Typeface.ITALIC);
				holder.descTextView.setTextColor(context.getResources().getColor(R.color.DARKER_GREY));
			}
			// The description view is hidden whichever branch above ran, so its text and style are
			// set but not shown.
			holder.descTextView.setVisibility(View.GONE);
		}
		
		// The listener is replaced on each bind, so a recycled row acts on the recording it now
		// shows, captured as final above.
		holder.recShareShortcutBtn.setOnClickListener(null);
		holder.recShareShortcutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(recording.getIsPublished().intValue() == 3){
					CommonUtils.showShareMenu(context, recording);
				} else if(recording.getIsPublished().intValue() == 1) {
					Intent intent = new Intent(context, DrawActivity.class);
			        intent.putExtra("RECORDING_TITLE", recording.getId());
			        context.startActivity(intent);
				}
			}
		});
		
		holder.recOptionsMenuButton.setOnClickListener(null);
		holder.recOptionsMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is rebuilt on each click from the recording's current publish and sync
				// values. Item ids 1 to 7 must match the switch cases below.
				PopupMenu recOptionsPopup = new PopupMenu(context, v);
				
				Menu menu = recOptionsPopup.getMenu();
					
				// Publish state 1 offers edit and publish; state 3 offers share, copy link, and
				// for own recordings download and playlist.
				if(recording.getIsPublished().intValue() == 1)
					menu.add(0, 1, 0, context.getResources().getString(R.string.edit));
				
				if(recording.getIsPublished().intValue() == 1)
					menu.add(0, 2, 0, context.getResources().getString(R.string.publish));
				
				if(recording.getIsPublished().intValue() == 3) {
					menu.add(0, 3, 0, context.getResources().getString(R.string.share));
					menu.add(0, 4, 0, context.getResources().getString(R.string.copy_link));
					//Only allow the user to download his own recording.
					if(!isPublicRecording)
						menu.add(0, 5, 0, context.getResources().getString(R.string.title_downlaod_video));
				}
				
				//Only allow the user to delete his own recording.
				if (!isPublicRecording &&
						recording.getIsPublished().intValue() != 2 &&
						recording.getIsSyncedWithServer().intValue() != 2) {
					// Delete is offered only for own recordings whose publish and sync values are
					// both other than 2.
					menu.add(0, 6, 0, context.getResources().getString(R.string.delete));					
				}
				
				//Enable feature play list for user only
				if (!isPublicRecording && recording.getIsPublished().intValue() == 3) {
					menu.add(0, 7, 0, context.getResources().getString(R.string.add_to_playlist));
				}
				
				recOptionsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						 	case 1:
						 		Intent intent = new Intent(context, DrawActivity.class);
						 		intent.putExtra("RECORDING_TITLE", recording.getId());
						 		// The adapter's Messenger goes only to the edit screen and the
						 		// playlist helper; the other intents carry just the recording id
						 		// and a PURPOSE string.
						 		intent.putExtra("MESSENGER", messenger);
						 		context.startActivity(intent);
				                break;
				            case 2:
				            	Intent recordingPublishIntent = new Intent(context, RecordingDetailsActivity.class);
				            	recordingPublishIntent.putExtra("RECORDING_ID", recording.getId());
				            	recordingPublishIntent.putExtra("PURPOSE", "PUBLISH");
				            	context.startActivity(recordingPublishIntent);
				                break;
				            case 3:
				            	CommonUtils.showShareMenu(context, recording);
				            	break;
				            case 4:
				            	//"copy link" clicked
				            	String recording_link = "http://app.example/watch/" + recording.getUuid();
				            	
				            	//Save to clipboard
				            	ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
				            	// The link is built from the recording's UUID rather than its
				            	// numeric id, and is placed on the system clipboard as plain text.
				            	ClipData clip = ClipData.newPlainText("LC_Recording", recording_link);
				        	    clipboard.setPrimaryClip(clip);
				        	    
				        	    //Show a toast
				        	    Toast copyToast = Toast.makeText(context, context.getResources().getString(R.string.copy_link_to_clipboard),
				        	    		Toast.LENGTH_SHORT);
				        	    copyToast.setGravity(Gravity.CENTER, 0, 0);
				        	    copyToast.show();
				            	break;
				            case 5:
				            	Intent recordingDownloadVideoIntent = new Intent(context, RecordingDetailsActivity.class);
				            	recordingDownloadVideoIntent.putExtra("RECORDING_ID", recording.getId());
				            	recordingDownloadVideoIntent.putExtra("PURPOSE", "DOWNLOAD_VIDEO");
				            	context.startActivity(recordingDownloadVideoIntent);
				            	break;
				            case 6:
				            	Intent recordingDeleteIntent = new Intent(context, RecordingDetailsActivity.class);
				            	recordingDeleteIntent.putExtra("RECORDING_ID", recording.getId());
				            	recordingDeleteIntent.putExtra("PURPOSE", "DELETE");
				            	context.startActivity(recordingDeleteIntent);
				            	break;
				            case 7:
				            	CommonUtils.addToPlaylist(context, recording, messenger, recording.getId(), null);
				            	break;
				            default:
				            	break;
				    	}
						return true;
					}
				});
				
				recOptionsPopup.show();
			}
		});
		
		ImageView rearrangeItemsBtn = holder.rearrangeItemsBtn;
		
		return convertView;
	}
	
	/**
	 * Loads thumbnails that binding skipped, for example those skipped while isScrolling was set.
	 * Views whose position is past the end of the list are skipped.
	 */
	public void loadImagesForVisbileItems(){
		// Walks every view ever inflated, not just those on screen, skipping holders already
		// marked loaded.
		for(View view : convertViewsList){
			ViewHolder holder = (ViewHolder) view.getTag();
			if(holder.isImageLoaded)
				continue;
			
			// The bound position can be past the end after the list shrinks; such views are
			// skipped and stay unloaded.
			if(null != recordingsList && recordingsList.size() > holder.position){
				// Marked loaded before loadImage runs, so even a placeholder or a pending async
				// load is not requested again by this loop.
				holder.isImageLoaded = true;
				final RecordingMeta recording = recordingsList.get(holder.position);
				loadImage(holder, recording);
			}
		}
	}
	
	/**
	 * Poster path is "<root>/<id>/poster/poster.png", with the root chosen by the external flag.
	 * The ImageView tag is set to the id before any lookup, so async results can be matched to the
	 * row.
	 */
	private void loadImage(ViewHolder holder, RecordingMeta recording){
		String pathToRecPosterImage = "";
		boolean isPublicRecording = (recording.getIsExternalRecording().intValue() == 2);
		
		if(isPublicRecording) 
			pathToRecPosterImage = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS+"/"+recording.getId()+"/poster/"+"poster.png";
		
		else
			pathToRecPosterImage = GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/poster/"+"poster.png";
		
		holder.recThumbnailView.setTag(recording.getId());
		
		// Cache key is the id as a string, the same form loadBitmapFromLocation uses for get and
		// put.
		Bitmap bmp = bitmapsOfRecThumbnailsCache.get(recording.getId().toString());
		if(null == bmp){
			holder.recThumbnailView.setScaleType(ScaleType.CENTER_CROP);
			holder.recThumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_no_rec_thumbnail));
			
			// When the poster file is missing, or scrolling is on, only the placeholder is shown
			// and no load is started.
			if((new File(pathToRecPosterImage)).exists() && !isScrolling){
				// The synchronous path needs row 0, an own recording and the one-shot flag;
				// otherwise the decode goes to an AsyncTask.
				if(!isPublicRecording && holder.position == 0 && refreshFirstItemQuickly){
					/**
					 * When requested, load the first item's thumbnail synchronously...
					 */
					refreshFirstItemQuickly = false;
					bmp = loadBitmapFromLocation(recording.getId(), pathToRecPosterImage);
					if(null != bmp){
						holder.recThumbnailView.setScaleType(ScaleType.CENTER_CROP);
						holder.recThumbnailView.setImageBitmap(bmp);
					}
					else{
						holder.recThumbnailView.setScaleType(ScaleType.CENTER_CROP);
						holder.recThumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_no_rec_thumbnail));
					}
				} else {
					// The id is passed both as the tag check and as the first parameter;
					// doInBackground casts that parameter to Integer.
					new LoadBitmapsAsyncTask(holder.recThumbnailView, recording.getId()).execute(recording.getId(), pathToRecPosterImage);
				}
			}
		}
		else{
			// Only a cache hit marks the holder loaded inside this method; the async path leaves
			// it unloaded.
			holder.isImageLoaded = true;
			holder.recThumbnailView.setScaleType(ScaleType.CENTER_CROP);
			holder.recThumbnailView.getLayoutParams().width = thumbnailWidth;
			holder.recThumbnailView.getLayoutParams().height = thumbnailHeight;
			
			holder.recThumbnailView.setImageBitmap(bmp);
		}
	}
	
	/**
	 * Decodes one poster off the UI thread and delivers it only if the target ImageView still
	 * exists and still carries the same recording id.
	 */
	private class LoadBitmapsAsyncTask extends AsyncTask<Object, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * Compared with the ImageView's tag in onPostExecute; both are the recording's Integer id.
		 */
		private Integer checkId = null;

		/**
		 * checkId is compared with the ImageView's tag, 
		 * 		so a recycled ImageView doesn't get a stale bitmap
		 */
	    public LoadBitmapsAsyncTask(ImageView imageView, Integer checkId) {
	         // Use a WeakReference to ensure the ImageView can be garbage collected
	         imageViewReference = new WeakReference<ImageView>(imageView);
	         this.checkId = checkId;
	     }
	    @Override
		protected Bitmap doInBackground(Object... params) {
	    	// Parameters are positional: the recording id first, then the poster path.
	    	Integer recId = (Integer)params[0];
	    	String pathToRecPosterImage = (String)params[1];
	    	Bitmap bmp = loadBitmapFromLocation(recId, pathToRecPosterImage);
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp) {

	         if (imageViewReference != null) {
	        	 ImageView recThumbnailImageView = imageViewReference.get();
	             // If the view was recycled for another recording, the tags differ and the result
	             // is dropped, though loadBitmapFromLocation has already cached the bitmap. A null
	             // bitmap restores the placeholder.
	             if (recThumbnailImageView != null && recThumbnailImageView.getTag().equals(checkId)) {
	            	 if(null != bmp){
	            		 recThumbnailImageView.setScaleType(ScaleType.CENTER_CROP);
	            		 recThumbnailImageView.setImageBitmap(bmp);
	            	 }
	            	 else{
	            		 recThumbnailImageView.setScaleType(ScaleType.CENTER_CROP);
	            		 recThumbnailImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_no_rec_thumbnail));
	            	 }
	             }
	         }
		}
	}
	
    /**
     * Returns the cached bitmap if present. Otherwise it decodes at thumbnail size, but only when
     * the file exists and scrolling is off, so a scroll that starts during an async load yields
     * null. It runs both on the UI thread and on AsyncTask threads.
     */
    private Bitmap loadBitmapFromLocation(Integer recId, String pathToRecPosterImage){
    	Bitmap bmp = bitmapsOfRecThumbnailsCache.get(recId.toString());
		if(null == bmp && (new File(pathToRecPosterImage)).exists() && !isScrolling){
			bmp = BitmapLoader.scaleImageToThumbnailSize(pathToRecPosterImage, thumbnailWidth, thumbnailHeight, thumbnailWidth);
			
			// The cache is checked again before put, so a bitmap stored by a concurrent load for
			// the same id is not replaced.
			if(null != bmp && null == bitmapsOfRecThumbnailsCache.get(recId.toString()))
				bitmapsOfRecThumbnailsCache.put(recId.toString(), bmp);
		}
		return bmp;
    }
	
	/**
	 * Replaces the list with every recording from the database, closes the handler, then notifies,
	 * all on the calling thread.
	 */
	public void loadRecordingsForCategory(){
		RecordingsDatabaseHandler recordingsDatabaseHandler = new RecordingsDatabaseHandler(context);
		recordingsList = recordingsDatabaseHandler.getAllRecordings();
		recordingsDatabaseHandler.closeDatabase();
		notifyDataSetChanged();
	}
	
	public List<RecordingMeta> getRecordingsList() {
		return recordingsList;
	}
	
	/**
	 * Unlike loadRecordingsForCategory, this does not call notifyDataSetChanged; the caller must
	 * notify for rows to refresh.
	 */
	public void setRecordingsList(List<RecordingMeta> recordingsList) {
		this.recordingsList = recordingsList;
		if(null == this.recordingsList)
			this.recordingsList = new ArrayList<>();
	}

	/**
	 * Clears every thumbnail held by this adapter's cache; visible rows keep their current bitmaps
	 * until they are rebound.
	 */
	public void clearLruCache(){
		bitmapsOfRecThumbnailsCache.evictAll();
	}
	
	//*==========================GETTERS, SETTERS=====================================
	
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	public void setThumbnailWidth(int thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
	}

	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	public void setThumbnailHeight(int thumbnailHeight) {
		this.thumbnailHeight = thumbnailHeight;
	}
	
	public HashMap<String, Boolean> getSelectionsOfRecordings() {
		return selectionsOfRecordings;
	}

	public void setSelectionsOfRecordings(HashMap<String, Boolean> selectionsOfRecordings) {
		this.selectionsOfRecordings = selectionsOfRecordings;
	}
	
	public boolean isShowItemsForSelectingPurpose() {
		return showItemsForSelectingPurpose;
	}

	public void setShowItemsForSelectingPurpose(
			boolean showItemsForSelectingPurpose) {
		this.showItemsForSelectingPurpose = showItemsForSelectingPurpose;
	}
	
	public boolean isScrolling() {
		return isScrolling;
	}
	
	/**
	 * Clearing the flag loads nothing by itself; loadImagesForVisbileItems fills the rows skipped
	 * while it was set.
	 */
	public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}
	
	public List<View> getConvertViewsList() {
		return convertViewsList;
	}
	
	public void setConvertViewsList(List<View> convertViewsList) {
		this.convertViewsList = convertViewsList;
	}

	public boolean isRefreshFirstItemQuickly() {
		return refreshFirstItemQuickly;
	}

	/**
	 * Takes effect only if row 0 is next bound with a cache miss, the poster file exists and
	 * scrolling is off.
	 */
	public void setRefreshFirstItemQuickly(boolean refreshFirstItemQuickly) {
		this.refreshFirstItemQuickly = refreshFirstItemQuickly;
	}

	/**
	 * Cached child views of one inflated row, stored as the row's tag, plus the position it was
	 * last bound to and whether its thumbnail counts as loaded.
	 */
	static class ViewHolder {
		int position;
		boolean isImageLoaded;
		
		ImageView recThumbnailView;
		ImageView recOptionsMenuButton;
		ImageView recShareShortcutBtn;
		TextView recordingDurationTextView;
		ImageView privateIndicatorImg;
		TextView titleTextView;
		TextView savedOnTextView;
		
		//following views may be missing in some layouts...
		TextView creatorTextView;
		TextView descTextView;
		/**
		 * Assigned in getView, but none of the shown code reads it.
		 */
		ImageView rearrangeItemsBtn;
		
		ImageView selectionStatusImg;
		View selectionLayout;
	}

    /**
     * Thumbnail cache keyed by recording id strings, filled by loadBitmapFromLocation and emptied
     * by clearLruCache.
     */
    private LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache ;
	
}
