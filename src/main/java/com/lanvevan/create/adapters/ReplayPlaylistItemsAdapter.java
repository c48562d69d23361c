/*
 * Supplies the rows of a recordings playlist, each showing a title, a formatted duration, a
 * 1-based number and a poster thumbnail, with the row at selectedItemPosition drawn in blue with
 * white text. Thumbnails are looked up in an LRU cache keyed by recording id. On a miss the row
 * shows a placeholder, and if poster.png exists under the public or saved recordings folder, a
 * LoadBitmapsAsyncTask scales it off the UI thread, caches it and sets it only if the image view
 * still shows that poster path. The constructor derives the thumbnail size once from a dimension
 * resource and the screen's aspect ratio. Callers supply the list and the selected position
 * through setters; nothing here calls notifyDataSetChanged, so the caller must trigger redraws.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReplayPlaylistItemsAdapter extends BaseAdapter {

	public final static int REC_BROWSER_GRID_VIEW = 1;
	public final static int REC_BROWSER_LIST_VIEW = 2;
	/**
	 * Static, so changing it affects every instance at once.
	 */
	public static int REC_BROWSER_GRID_NUM_COLUMNS = 4; // the default number
														// of columns

	private List<RecordingMeta> recordingsList = new ArrayList<RecordingMeta>();
	/**
	 * Placeholder sizes only; the constructor overwrites both.
	 */
	public int thumbnailWidth = 400;
	public int thumbnailHeight = 200;
	/**
	 * Keys are recording ids as strings, not poster paths.
	 */
	private LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache;

	private Context context;
	private Messenger messenger;

	private int actualHeight;
	private int actualWidth;
	private boolean isPublicRecordings; // flag which will be used to set the
										// path of the recording according to
										// the fact that we need to display
										// public or local recordings

	/**
	 * which recording browser view (GRID/LIST) the items belong to
	 */
	private int toWhichRecBrowserViewIBelongTo = -1;

	// if we are using the recordings browser to select recordings, this param
	// will be set to true
	private boolean showItemsForSelectingPurpose = false;

	// selectedItemPosition will keep the item position of the current item
	private HashMap<RecordingMeta, Boolean> selectionsOfRecordings;
	/**
	 * Starts at 0, so the first row is highlighted until a caller sets another position.
	 */
	private int selectedItemPosition = 0;

	public ReplayPlaylistItemsAdapter(Context context) {
		this.context = context;
		this.bitmapsOfRecThumbnailsCache = CommonUtils.getBitmapLruCache(this.context);
		
		// clear bitmapsOfRecThumbnailsCache
		CommonUtils.clearLruCache();
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dpWidth = context.getResources().getDimension(R.dimen.rba_drawers_width);	
		/** compute thumbnails sizes */
		this.thumbnailWidth = (int)(dpWidth/3.0f);
		// getDimension returns pixels, so a 300 px drawer gives a width of 100; the height follows
		// the screen ratio, e.g. 100*1920/1080 = 177 on a 1080x1920 portrait screen, so portrait
		// screens give tall thumbnails.
		this.thumbnailHeight =(int)(1.0*this.thumbnailWidth*metrics.heightPixels / metrics.widthPixels);
	}

	@Override
	public int getCount() {
		return this.recordingsList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.recordingsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id passed to click listeners carries no information; use
		// the position instead.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// The public/local flag is recomputed for every row, because a playlist can mix both
		// kinds; an isExternalRecording value of 2 means public.
		final RecordingMeta recordingMeta = this.recordingsList.get(position);
		
		//check if the current recording is public
		this.isPublicRecordings = (recordingMeta.getIsExternalRecording() == 2);

		// Recycled rows keep their old views, so every field below must be reset on each call or
		// stale values would show.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.replay_playlist_item, null);
		}
		
		// Recording Name label
		TextView recNameLabel = (TextView) convertView
				.findViewById(R.id.replayPlaylistItemTitle);
		recNameLabel.setText(recordingMeta.getTitle());

		// Recording length label
		TextView recordingLengthLabel = (TextView) convertView
				.findViewById(R.id.replayPlaylistItemDuration);
		String recordingLength = CommonUtils.convertDurationToTimeFormat(recordingMeta.getDuration());
		recordingLengthLabel.setText(recordingLength);
		
		// Number of the item in the playlist
		TextView itemNumber = (TextView)convertView.findViewById(R.id.replayPlaylistItemNumber);
		// The row's own position gives the number, so an entry listed twice shows each row's own
		// number.
		itemNumber.setText(""+(position+1));
		
		//set border for selected item
		if(this.selectedItemPosition == position){
			convertView.setBackgroundResource(R.drawable.bg_rect_lanvevan_new_blue_border);
		}else{
			convertView.setBackgroundResource(0);
		}
		
		//set button look & feel depending on selection flag
		if(this.selectedItemPosition == position){
			// setBackgroundColor replaces the border drawable set just above, so a selected row
			// ends with a solid colour.
			convertView.setBackgroundColor(this.context.getResources().getColor(R.color.LENSOONEWBLUE));
			recordingLengthLabel.setTextColor(this.context.getResources().getColor(R.color.WHITE));
			recNameLabel.setTextColor(this.context.getResources().getColor(R.color.WHITE));
			itemNumber.setTextColor(this.context.getResources().getColor(R.color.WHITE));
		}else{
			convertView.setBackgroundResource(0);
			recordingLengthLabel.setTextColor(this.context.getResources().getColor(R.color.DARK_GREY));
			recNameLabel.setTextColor(this.context.getResources().getColor(R.color.DARK_GREY));
			itemNumber.setTextColor(this.context.getResources().getColor(R.color.DARK_GREY));
		}

		// Thumbnail
		final ImageView recordingThumbnailImageView = (ImageView) convertView
				.findViewById(R.id.replayPlaylistItemImg);
		// Size is reapplied on every call because a recycled row may have been laid out elsewhere.
		recordingThumbnailImageView.getLayoutParams().width = this.thumbnailWidth;
		recordingThumbnailImageView.getLayoutParams().height = this.thumbnailHeight;
		
		String pathToRecPosterImage;
		
		// test if we should get the poster image from the public recordings
		// or from the regular recordings
		if (this.isPublicRecordings) {
			// For id 42 this gives PATH_TO_REPLAY_EXTERNAL_RECS/42/poster/poster.png.
			pathToRecPosterImage = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/"
					+ recordingMeta.getId() + "/poster/" + "poster.png";
		} else {
			pathToRecPosterImage = GlobalConstants.PATH_TO_SAVED_RECS + "/"
					+ recordingMeta.getId() + "/poster/" + "poster.png";
		}

		// Remember which poster this image view shows now, so a late task for a recycled row is ignored.
		recordingThumbnailImageView.setTag(R.id.replayPlaylistItemImg, pathToRecPosterImage);

		// The lookup uses only the id, so any two rows with the same id share one cached bitmap.
		Bitmap recThumbnailBmp = this.bitmapsOfRecThumbnailsCache.get(recordingMeta.getId().toString());

		// The placeholder is set first so a recycled row never shows the previous recording's
		// picture while loading.
		if (recThumbnailBmp == null) {
			
			recordingThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			recordingThumbnailImageView
					.setImageDrawable(context.getResources().getDrawable(
							R.drawable.icon_no_rec_thumbnail));

			File posterImageFile = new File(pathToRecPosterImage);
			// With no poster file, the placeholder stays and no task is started.
			if (posterImageFile.exists()) {
				final LoadBitmapsAsyncTask loadBitmapTask = new LoadBitmapsAsyncTask(
						recordingThumbnailImageView);
				// doInBackground casts the first argument to Integer and the second to String, so
				// this order must be kept.
				loadBitmapTask.execute(recordingMeta.getId(), pathToRecPosterImage);
			}
		} else {
			recordingThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			recordingThumbnailImageView.getLayoutParams().width =  this.thumbnailWidth;
			recordingThumbnailImageView.getLayoutParams().height = this.thumbnailHeight;
			recordingThumbnailImageView.setImageBitmap(recThumbnailBmp);
		}
		return convertView;
	}
	
	
	/**
	 * Returns the live list, so callers' changes show after the next redraw.
	 */
	public List<RecordingMeta> getRecordingsList() {
		return recordingsList;
	}

	/**
	 * A null list is replaced by an empty one so getCount returns 0 instead of throwing.
	 */
	public void setRecordingsList(List<RecordingMeta> recordingsList) {
		this.recordingsList = recordingsList;

		// be sure that we did not return a not-initialized list
		if (this.recordingsList == null) {
			this.recordingsList = new ArrayList<RecordingMeta>();
		}
	}
	
	/**
	 * After eviction, rows reload their posters from disk the next time they are drawn.
	 */
	public void clearLruCache(){
		this.bitmapsOfRecThumbnailsCache.evictAll();
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	/**
	 * Tasks read the size fields when they run, so a change affects loads started afterwards and
	 * loads still waiting to run.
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

	public void setSelectionsOfRecordings(HashMap<RecordingMeta, Boolean> selectionsOfRecordings) {
		this.selectionsOfRecordings = selectionsOfRecordings;
	}

	public boolean isShowItemsForSelectingPurpose() {
		return showItemsForSelectingPurpose;
	}

	public void setShowItemsForSelectingPurpose(boolean showItemsForSelectingPurpose) {
		this.showItemsForSelectingPurpose = showItemsForSelectingPurpose;
	}

	public int getSelectedItemPosition() {
		return selectedItemPosition;
	}

	/**
	 * Takes effect only when the list redraws its rows.
	 */
	public void setSelectedItemPosition(int selectedItemPosition) {
		this.selectedItemPosition = selectedItemPosition;
	}

	/**
	 * Loads one poster: doInBackground scales and caches it, then onPostExecute sets it on the UI
	 * thread if the view still wants it.
	 */
	private class LoadBitmapsAsyncTask extends AsyncTask<Object, Integer, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;
	    private String posterPath;

	    public LoadBitmapsAsyncTask(ImageView imageView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    @Override
	    protected Bitmap doInBackground(Object... params) {
	    	Integer recId = (Integer)params[0];
	    	String pathToRecPosterImage = (String)params[1];
	    	// Kept for onPostExecute, which compares it against the view's tag.
	    	posterPath = pathToRecPosterImage;
	    	
	        Bitmap bmp = BitmapLoader.scaleImageToThumbnailSize(
	        		pathToRecPosterImage, 
	        		thumbnailWidth,
	        		thumbnailHeight,
	        		thumbnailWidth);
	        
	        // Only an absent entry is filled, so when two tasks load the same id, the first bitmap
	        // stays cached.
	        if(bmp!=null && bitmapsOfRecThumbnailsCache.get(recId.toString()) == null){
	        	bitmapsOfRecThumbnailsCache.put(recId.toString(), bmp);
	        }
	        return bmp;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bmp) {
	        // The weak reference may be cleared if the row was discarded; the tag check then drops
	        // results for rows recycled to another recording.
	        if (imageViewReference != null ) {
	            ImageView recThumbnailImageView = imageViewReference.get();
	            if (recThumbnailImageView != null && posterPath != null
	            		&& posterPath.equals(recThumbnailImageView.getTag(R.id.replayPlaylistItemImg))) {
	                if (bmp != null) {
	                	recThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                    recThumbnailImageView.setImageBitmap(bmp);
	                } else {
	                	// A failed scale leaves the placeholder in place.
	                	recThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                	recThumbnailImageView.setImageDrawable(context.getResources()
	    						.getDrawable(R.drawable.icon_no_rec_thumbnail));
	                }
	            }
	        }
	    }
	}
}
