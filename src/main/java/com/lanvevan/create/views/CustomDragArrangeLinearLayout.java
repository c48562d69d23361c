package com.lanvevan.create.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.events.DragAndReArrangedListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list with one DragableChildView per RecordingMeta. A long-press drag moves a row, a
 * drop reorders the recordings list in place, and then the DragAndReArrangedListener is notified.
 */
public class CustomDragArrangeLinearLayout extends LinearLayout {

	private int thumbnailWidth = 400;
	private int thumbnailHeight = 200;

	private List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();

	private DragableChildView currentlyDraggedChild = null;

	private float touchedX, touchedY;

	private int insertPosition = -1;
	private int prevIdentifiedInsertPosition = -1;

	private DragAndReArrangedListener dragAndReArrangedListener;
	
	private DragableChildViewOnClickListener dragableChildViewOnClickListener;
	
	private OptionsMenuOnClickListener optionsMenuOnClickListener;
	
	private LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache;

	public CustomDragArrangeLinearLayout(Context context) {
		super(context);
		initializeEverything();
	}

	public CustomDragArrangeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeEverything();
	}

	private void initializeEverything() {
		this.setOrientation(LinearLayout.VERTICAL);
		
		//get the bitmaps cache
		bitmapsOfRecThumbnailsCache = CommonUtils.getBitmapLruCache(getContext());

		DisplayMetrics dm = getResources().getDisplayMetrics();

		int deviceScreenWidth = dm.widthPixels;
		int deviceScreenHeight = dm.heightPixels;

		// Reduce the thumbnail width and height 6 times compared to the device screen dimensions.
		thumbnailWidth = deviceScreenWidth / 6;
		// Example on a 1080x1920 screen: width 180, height 180*1920/1080 = 320. The 125 minimum
		// does not apply, and the two lines below give back 180x320. On a 240x320 screen: width
		// 40, height 53, raised to 125. Width becomes (int)93.75 = 93, and height becomes
		// 93*320/240 = 124. The truncation can leave the height a pixel under the minimum.
		thumbnailHeight = (int) ((thumbnailWidth*1.0*deviceScreenHeight)/(deviceScreenWidth));

		// Ensure that the thumbnail height is a min of 125 px
		thumbnailHeight = Math.max(thumbnailHeight, 125);
		thumbnailWidth = (int) ((thumbnailHeight*1.0*deviceScreenWidth)/(deviceScreenHeight));

		// Keep the thumbnail width and height in the same screen aspect ratio.
		thumbnailHeight = (int) ((thumbnailWidth*1.0*deviceScreenHeight)/(deviceScreenWidth));

		// register the drag listener for processing the drag & drop
		this.setOnDragListener(new CustomOnDragListener());

	}

	/**
	 * Rebuilds every row from the recordings list. Highlighter state and any per-row view state
	 * are discarded.
	 */
	private void updateChildren() {

		// remove all children
		this.removeAllViews();

		// add all new children
		for (RecordingMeta rMeta : recordings) {
			
			DragableChildView cv = new DragableChildView(this.getContext());
			cv.setRecording(rMeta);
			this.addView(cv);
		}

		this.invalidate();

	}

	public List<RecordingMeta> getRecordings() {
		return recordings;
	}

	/**
	 * The list is kept by reference. A drop reorders this same list, so the caller's list changes
	 * too.
	 */
	public void setRecordings(List<RecordingMeta> recordings) {
		this.recordings = recordings;
		updateChildren();
	}

	public DragAndReArrangedListener getDragAndReArrangedListener() {
		return dragAndReArrangedListener;
	}

	public void setDragAndReArrangedListener(
			DragAndReArrangedListener dragAndReArrangedListener) {
		this.dragAndReArrangedListener = dragAndReArrangedListener;
	}

	
	/**
	 * A callback interface that all activities containing this layout must implement, so that an specific action can 
	 * be taken when any of the DragableChildViews in this layout are clicked.
	 */
	public interface DragableChildViewOnClickListener {

		public void onDragableChildViewClicked(DragableChildView reference);	//a reference to the currently clicked DragableChildView
		
	}
	
	public DragableChildViewOnClickListener getDragableChildViewOnClickListener() {
		return dragableChildViewOnClickListener;
	}

	public void setDragableChildViewOnClickListener(
			DragableChildViewOnClickListener dragableChildViewOnClickListener) {
		this.dragableChildViewOnClickListener = dragableChildViewOnClickListener;
	}
	
	public OptionsMenuOnClickListener getOptionsMenuOnClickListener() {
		return optionsMenuOnClickListener;
	}

	public void setOptionsMenuOnClickListener(
			OptionsMenuOnClickListener optionsMenuOnClickListener) {
		this.optionsMenuOnClickListener = optionsMenuOnClickListener;
	}

	/**
	 * A callback interface that all activities containing this layout must implement, so that an specific action can 
	 * be taken when any of the DragableChildViews' options menu button present in this layout are clicked. 
	 */
	public interface OptionsMenuOnClickListener {

		public void onOptionsMenuOnClicked(View v, DragableChildView referenceToCurrentlyClickedDragableChildView);
	}
	
	/**
	 * Shows or hides the highlighter at a particular index (In Dragging mode)
	 * 
	 * @param movePosition - The index at which the highlighter can be seen.
	 * @param show - whether to show or hide the highlighter
	 */
	private void toggleHighligter(int movePosition, boolean show) {

		DragableChildView changedDragableChildView;
		
		// Insert position p is the gap between child p-1 and child p. Its mark is the bottom
		// highlighter of child p-1 plus the top highlighter of child p. At p == 0 there is no row
		// above, and at p == childCount there is no row below.
		if (movePosition > 0) {
			changedDragableChildView = (DragableChildView) getChildAt(movePosition - 1);
			
			if (show)
				changedDragableChildView.findViewById(R.id.bottomHighlighter).setVisibility(View.VISIBLE);
			else
				changedDragableChildView.findViewById(R.id.bottomHighlighter).setVisibility(View.GONE);
			
			changedDragableChildView.invalidate();
		}

		if (movePosition < getChildCount()) {
			changedDragableChildView = (DragableChildView) getChildAt(movePosition);
			
			if (show)
				changedDragableChildView.findViewById(R.id.topHighlighter).setVisibility(View.VISIBLE);
			else
				changedDragableChildView.findViewById(R.id.topHighlighter).setVisibility(View.GONE);
			
			changedDragableChildView.invalidate();
		}

	}

	/**
	 * Moves the currently dragged child to the specified index and notifies the listener
	 * 
	 * @param insertIndex - the index at which the dragged child is inserted
	 */
	private void reArrangeChildren(int insertIndex) {

		// A placeholder marks the target slot so the dragged item's removal cannot shift it.
		// Example: [A,B,C,D], drag A to 3. Adding the placeholder gives [A,B,C,T,D], removing A
		// gives [B,C,T,D], and A goes in at indexOf(T) = 2, giving [B,C,A,T,D]. Removing T gives
		// [B,C,A,D]. insertIndex must lie in 0..size, or add throws. remove and indexOf match by
		// equals.
		if (currentlyDraggedChild != null && insertIndex != -1) {
			
			RecordingMeta tempRec = new RecordingMeta();
			
			recordings.add(insertIndex, tempRec);
			recordings.remove(currentlyDraggedChild.getRecording());
			recordings.add(recordings.indexOf(tempRec), currentlyDraggedChild.getRecording());
			recordings.remove(tempRec);

			updateChildren();
			
			// A listener must be set before any drop. It receives the reordered list.
			dragAndReArrangedListener.onDraggedAndReArranged(recordings);
		}

	}

	private class CustomOnDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_ENTERED:
				break;

			case DragEvent.ACTION_DRAG_LOCATION:
				// get touch coordinate
				float touchedY = event.getY();

				// get child size
				LinearLayout container = (LinearLayout) v;
				// Every row is taken to be as tall as the first child.
				int draggedChildHeight = container.getChildAt(0).getHeight();

				/*
				 * Insertion mark will stick to whichever is nearest (top or
				 * bottom)
				 */

				// get the new touchCoordinate by setting the originating
				// position of the touched DragableChildView to 0
				touchedY = touchedY + (draggedChildHeight - CustomDragArrangeLinearLayout.this.touchedY);

				insertPosition = Math.min((int) (touchedY / draggedChildHeight), container.getChildCount());

				// Highlighters are toggled only when the position changes, not on every location
				// event.
				if (prevIdentifiedInsertPosition != insertPosition) { 
					
					//if the previously fetched insertPosition is not the same as the currently fetched insertPosition
					if(prevIdentifiedInsertPosition != -1)
						toggleHighligter(prevIdentifiedInsertPosition, false);	//hide the highlighter at that prevIdentifiedInsertPosition
					
					toggleHighligter(insertPosition, true); //show the highlighter at the current insertPosition 
				}
				
				prevIdentifiedInsertPosition = insertPosition;
				
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				
				if(prevIdentifiedInsertPosition != -1)
					toggleHighligter(prevIdentifiedInsertPosition, false);
				prevIdentifiedInsertPosition = -1;
				
				break;

			case DragEvent.ACTION_DRAG_STARTED:
				prevIdentifiedInsertPosition = -1;
				v.invalidate();
				break;
			// The drop rebuilds all rows, which also clears any visible highlighter.
			case DragEvent.ACTION_DROP:
				
				reArrangeChildren(insertPosition);
				break;

			// Returning true for ACTION_DRAG_STARTED keeps this view receiving the drag events
			// that follow.
			default:
				return false;

			}

			return true;

		}
	}

	/**
	 * A non-static inner class. It uses the outer layout's thumbnail size, cache, listeners and
	 * touch offset. The constructors leave it empty; content is built only by setRecording.
	 */
	public class DragableChildView extends RelativeLayout {
		
		static final int TOP_HIGHLIGHTER_POSITION = 1;
		static final int BOTTOM_HIGHLIGHTER_POSITION = 2;
		
		private RecordingMeta recording;

		public DragableChildView(Context context) {
			super(context);
		}

		public DragableChildView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Each call inflates and appends another item view. updateChildren calls setRecording once
		 * per new instance.
		 */
		private void initializeEverything() {
			
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.recording_overview_list_item, null);

			boolean isPublicRecord = false;

			// a value of 2 marks a public recording
			if (this.recording.getIsExternalRecording().intValue() == 2)
				isPublicRecord = true;

			int backgroundColor = R.color.WHITE;
			v.setBackgroundColor(this.getResources().getColor(backgroundColor));

			ImageView recThumbnailView = (ImageView) v.findViewById(R.id.recThumbnailView);

			recThumbnailView.getLayoutParams().width = thumbnailWidth;
			recThumbnailView.getLayoutParams().height = thumbnailHeight;

			String posterLocation;

			if (isPublicRecord)
				posterLocation = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS
						+ "/" + recording.getId() + "/poster/"
						+ "poster.png";
			else
				posterLocation = GlobalConstants.PATH_TO_SAVED_RECS + "/"
						+ recording.getId() + "/poster/"
						+ "poster.png";

			// Fetch the thumbnail bitmap from the bitmaps cache
			Bitmap recBitmap = bitmapsOfRecThumbnailsCache.get(recording.getId().toString());

			// The placeholder icon stays until the background load finishes. If no poster file
			// exists, it stays for good.
			if (recBitmap == null) { // If the thumbnail is not in the cache

				recThumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				recThumbnailView.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.icon_no_rec_thumbnail));

				File imageFile = new File(posterLocation);
				if (imageFile.exists()) // if the thumbnail exists in
										// disk
					new LoadBitmapsAsyncTask(recThumbnailView).execute(
							recording.getId(), posterLocation);

			} else { // If the thumbnail is in the cache

				recThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				recThumbnailView.getLayoutParams().width = thumbnailWidth;
				recThumbnailView.getLayoutParams().height = thumbnailHeight;

				recThumbnailView.setImageBitmap(recBitmap);

			}

			TextView recTitleTxtView = (TextView) v
					.findViewById(R.id.recTitleTxtView);
			recTitleTxtView.setText(recording.getTitle());

			TextView recDurationTxtView = (TextView) v
					.findViewById(R.id.recDurationTxtView);
			String duration = CommonUtils.convertDurationToTimeFormat(recording
					.getDuration());
			recDurationTxtView.setText(duration);

			TextView recSavedOnTxtView = (TextView) v
					.findViewById(R.id.recSavedOnTxtView);
			recSavedOnTxtView.setText(CommonUtils
					.convertTimeStampToDateFormat(recording.getSavedOn()));

			TextView recCreatorTxtView = (TextView) v
					.findViewById(R.id.recCreatorTxtView);
			// The creator and description views may be absent from the layout, hence the null
			// checks.
			if (recCreatorTxtView != null) {
				String creator = "";
				String firstName = recording.getUserFirstName();
				String lastName = recording.getUserLastName();
				
				if(firstName != null)
					creator = firstName;
				
				if(lastName != null)
					creator = creator + " " + lastName;
				
				// Example: no first name and last name "Doe" gives " Doe". Both missing gives " ".
				if(creator.trim().length() == 0)
					creator = " ";
				
				recCreatorTxtView.setText(creator);
			}

			TextView recDescTxtView = (TextView) v
					.findViewById(R.id.recDescTxtView);
			if (recDescTxtView != null) {
				// getDescription must not return null. "No Description" in any letter case counts
				// as no description.
				if (recording.getDescription().trim().length() > 0
						&& !recording.getDescription().equalsIgnoreCase(
								"No Description"))
					recDescTxtView.setText(recording.getDescription());
				else {
					recDescTxtView.setText(this.getResources().getString(
							R.string.no_description));
					recDescTxtView.setTypeface(null, Typeface.ITALIC);
					recDescTxtView.setTextColor(v.getResources().getColor(
							R.color.DARKER_GREY));
				}
				recDescTxtView.setVisibility(View.GONE);
			}

			ImageView recOptionsMenuButton = (ImageView) v
					.findViewById(R.id.recOptionsBtn);
			recOptionsMenuButton.setOnClickListener(null);
			recOptionsMenuButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An OptionsMenuOnClickListener must be set before any options button is
					// clicked.
					optionsMenuOnClickListener.onOptionsMenuOnClicked(v, DragableChildView.this);
				}
				
			});
			
			this.addView(v);
			
			// On ACTION_DOWN, the finger's offset within this row is stored in the outer touchedX
			// and touchedY, which the drag position formula reads. Returning false lets click and
			// long-click handling go on.
			this.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						touchedX = event.getX();
						touchedY = event.getY();
						
						break;
					}

					return false;
				}
				
			});

			this.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The dragged row is remembered so that ACTION_DROP knows which recording to
					// move.
					currentlyDraggedChild = (DragableChildView) v;

					// Create a new shadow, to pass into the system that
					// takes care
					// of actually dragging the view
					View.DragShadowBuilder myShadow = new View.DragShadowBuilder(
							v);

					// Starts the drag

					v.startDrag(null, // the data to be dragged
							myShadow, // the drag shadow builder
							null, // no need to use local data
							0 // flags (not currently used, set to 0)
							);

					return false;

				}
			});
			
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A DragableChildViewOnClickListener must be set before any row is clicked.
					dragableChildViewOnClickListener.onDragableChildViewClicked((DragableChildView) v);
				}
			});
		}
		
		public RecordingMeta getRecording() {
			return recording;
		}

		public void setRecording(RecordingMeta recording) {
			this.recording = recording;
			initializeEverything();
		}

	}

	/**
	 * Decodes a poster off the main thread and stores it in the shared thumbnail cache.
	 */
	private class LoadBitmapsAsyncTask extends
			AsyncTask<Object, Integer, Bitmap> {

		private final WeakReference<ImageView> imageViewReference;

		public LoadBitmapsAsyncTask(ImageView recThumbnailImageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(
					recThumbnailImageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Object... params) {

			Integer recId = (Integer) params[0];
			String pathToRecPosterImage = (String) params[1];
			Bitmap bitmap = BitmapLoader.scaleImageToThumbnailSize(
					pathToRecPosterImage, thumbnailWidth, thumbnailHeight,
					thumbnailWidth);

			// The bitmap is cached only when the key is still missing, so an entry already stored
			// by another load for the same id is kept. This runs on the background thread.
			if (bitmap != null
					&& bitmapsOfRecThumbnailsCache.get(recId.toString()) == null)
				bitmapsOfRecThumbnailsCache.put(recId.toString(), bitmap);

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// If the ImageView has been collected, the result is dropped. A null bitmap puts the
			// placeholder back.
			if (imageViewReference != null) {

				ImageView recThumbnailImageView = imageViewReference.get();

				if (recThumbnailImageView != null) {

					if (bitmap != null) {
						recThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						recThumbnailImageView.setImageBitmap(bitmap);
					} else {
						recThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						recThumbnailImageView.setImageDrawable(getContext()
								.getResources().getDrawable(
										R.drawable.icon_no_rec_thumbnail));
					}
				}
			}
		}

	}
}
