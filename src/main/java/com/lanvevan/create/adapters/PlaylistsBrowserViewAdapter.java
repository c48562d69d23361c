/*
 * Shows playlists as grid tiles, each with a thumbnail of the presentation in the playlist's first
 * item (item order 0). Position 0 is drawn as an add-playlist tile instead of playlist details.
 * getView binds each recycled row through a ViewHolder and calls loadImage, which shows a cached
 * bitmap or a placeholder and may start a LoadBitmapsAsyncTask. That task reads the poster from
 * disk, or downloads it first, then scales it, caches it and draws it if the row still expects
 * that id. While setScrolling(true) is in effect no loads start, and loadImagesForVisbileItems
 * later revisits the created row views whose image is not loaded.
 */
package com.lanvevan.create.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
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
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.events.DeletePlaylistListener;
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

public class PlaylistsBrowserViewAdapter extends BaseAdapter{
	/**
	 * Static, so each new adapter overwrites it for all instances from the grid_columns resource;
	 * the 4 holds only until the first constructor runs.
	 */
	public static int REC_BROWSER_GRID_NUM_COLUMNS = 4; 
	
	private Context context;
	
	private List<PlaylistDTOParcelable> playlistsList = new ArrayList<PlaylistDTOParcelable>();;
		
	private Messenger messenger; 
	
	/**
	 * The constructor replaces these defaults, and the values feed both the thumbnail layout size
	 * and the size in the download URL.
	 */
	public int thumbnailWidth = 400;
	public int thumbnailHeight = 200;
	
	/**
	 * getView sets this to true on every call and loadImage may set it to false; it chooses the
	 * external or the saved recordings folder for the poster path.
	 */
	private boolean isPublicRecordings;
	
	/**
	 * Keyed by the presentation id as a string; loadImage reads it on the UI thread and
	 * LoadBitmapsAsyncTask writes it from its background step.
	 */
	private LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache;
		
	/**
	 * Keyed by the playlist object, so lookups rely on PlaylistDTOParcelable's equals and
	 * hashCode; a missing entry is read as unselected.
	 */
	private HashMap<PlaylistDTOParcelable, Boolean> selectionsOfRecordings;
	private boolean showItemsForSelectingPurpose = false;
	
	private RecordingsDatabaseHandler recordingsDatabaseHandler = null;
	
	//the View objects created in getView(), used to load the images of the visible items
	private List<View> convertViewsList;
	
	/**
	 * When null, the delete menu entry does nothing.
	 */
	private DeletePlaylistListener deletePlaylistListener;
	
	/**
	 * While true, loadImage shows the placeholder but starts no background load.
	 */
	private boolean isScrolling = false;
	

	public PlaylistsBrowserViewAdapter(Context context, Messenger messenger, boolean isPublicRecordings){
		this.context = context;
		REC_BROWSER_GRID_NUM_COLUMNS = this.context.getResources().getInteger(R.integer.grid_columns);
	    
	    this.messenger = messenger;
	    this.isPublicRecordings = isPublicRecordings;
	    
	    bitmapsOfRecThumbnailsCache = CommonUtils.getBitmapLruCache(context);
	    
	    DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
	    
	    // Worked: a screen 1080 px wide with 4 columns gives 1080 / 4.2 = 257 after truncation; on
	    // a 1920 px tall screen the height is 257 * 1920 / 1080 = 456. Thumbnails thus keep the
	    // screen's aspect ratio.
	    this.thumbnailWidth = (int)(metrics.widthPixels / (REC_BROWSER_GRID_NUM_COLUMNS + 0.2));
	    this.thumbnailHeight = (int)(1.0 * thumbnailWidth * metrics.heightPixels / metrics.widthPixels);	    
	    
	    selectionsOfRecordings = new HashMap<PlaylistDTOParcelable, Boolean>();	    
	    showItemsForSelectingPurpose = false;
	    
	    convertViewsList = new ArrayList<View>();
	   
	}

	@Override
	public int getCount() {
		return playlistsList.size();
	}

	@Override
	public Object getItem(int position) {
		return playlistsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {	
		ViewHolder viewHolder;
		
		final PlaylistDTOParcelable playlist = (PlaylistDTOParcelable) playlistsList.get(position);		
		
		isPublicRecordings = true;
		
		if (convertView == null) {			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.playlist_group_overview_grid_item, null);
			// Only freshly inflated views are added, so the list holds each row view this adapter
			// created exactly once.
			convertViewsList.add(convertView);
			
			viewHolder = new ViewHolder();
			
			viewHolder.addNewPlaylist = (View)convertView.findViewById(R.id.addPlaylistView);
			viewHolder.playlistDetailsView = (View)convertView.findViewById(R.id.playlistDetailsView);
			viewHolder.selectionLayout = (View) convertView.findViewById(R.id.selectionLayout);
			viewHolder.selectionStatusImg = (ImageView) convertView.findViewById(R.id.selectionStatusImg);
			viewHolder.recThumbnailView = (ImageView)convertView.findViewById(R.id.recThumbnailView); 
			viewHolder.recOptionsMenuButton = (ImageView)convertView.findViewById(R.id.recOptionsBtn);
			viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.recTitleTxtView);
			viewHolder.savedOnTextView = (TextView)convertView.findViewById(R.id.recSavedOnTxtView);
			viewHolder.creatorTextView = (TextView)convertView.findViewById(R.id.recCreatorTxtView);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// loadImagesForVisbileItems reads both fields later; clearing the flag marks a recycled
		// view as needing its image unless loadImage finds a cached bitmap.
		viewHolder.position = position;
		viewHolder.isImageLoaded = false;
		
		if(viewHolder.selectionLayout != null){
			if(showItemsForSelectingPurpose){
				viewHolder.selectionLayout.setVisibility(View.VISIBLE);
				
				Boolean isSelected = getSelectionsOfRecordings().get(playlist);
				if(isSelected != null && isSelected){
					viewHolder.selectionStatusImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_plus));
				}
				else{
					viewHolder.selectionStatusImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_plus_on));
				}
			}
			else{
				viewHolder.selectionLayout.setVisibility(View.GONE);
			}			
		}

		// Set before loadImage so the placeholder and the bitmap both fill the computed thumbnail
		// box.
		viewHolder.recThumbnailView.getLayoutParams().width = thumbnailWidth;
		viewHolder.recThumbnailView.getLayoutParams().height = thumbnailHeight;
				
		loadImage(viewHolder, playlist);		
		
		// A null title clears the text a recycled view still shows.
		viewHolder.titleTextView.setText(playlist.getTitle());
		if(playlist.getCreateTime() != null) viewHolder.savedOnTextView.setText(CommonUtils.convertTimeStampToDateFormat(playlist.getCreateTime())); else viewHolder.savedOnTextView.setText("");

		if(viewHolder.creatorTextView != null){
			if(playlist.getCreator() != null){
				String userFirstName = playlist.getCreator().getFirstName();
				String userLastName = playlist.getCreator().getLastName();
				String creator = "";
				
				// Worked: first "Ana" and last null give "Ana"; first null and last "Lee" give "
				// Lee"; both null give "", which is replaced by a single space.
				if(userFirstName != null) creator = userFirstName;
				if(userLastName != null) creator = creator + " " + userLastName;
				
				if(creator.trim().length() == 0)
					creator = " ";
				
				viewHolder.creatorTextView.setText(creator);
			}
		}

		// Replaced on every bind, so a recycled button acts on the playlist now shown, captured in
		// the final local playlist.
		viewHolder.recOptionsMenuButton.setOnClickListener(null);
		viewHolder.recOptionsMenuButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(final View view) {	
		    	//creating the PopupMenu
		    	PopupMenu recOptionsPopup = new PopupMenu(context, view);		    	
		    	Menu menu = recOptionsPopup.getMenu();
		        
		    	// The ids 2, 3 and 4 are only matched by the switch below.
		    	menu.add(Menu.NONE, 2, Menu.NONE, context.getResources().getString(R.string.share));
		    	menu.add(Menu.NONE, 3, Menu.NONE, context.getResources().getString(R.string.copy_link));
		    	menu.add(Menu.NONE, 4, Menu.NONE, context.getResources().getString(R.string.delete)); 
		    	
		    	recOptionsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    	     public boolean onMenuItemClick(MenuItem item) {
		    	    	 
		    	    	 switch (item.getItemId()) {
		    	    	 	case 2:
		    	    	 		CommonUtils.showShareMenu(context, playlist);
		        	    		break;
		    	    	 	case 3:
		    	    	 		// The link is built from the playlist uuid alone; a null uuid ends
		    	    	 		// the link in "null".
		    	    	 		String recording_link = "http://create.example/playlist/" + playlist.getUuid();
		        	    		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		        	    		ClipData clip = ClipData.newPlainText("LC_Playlist", recording_link);
		        	    		clipboard.setPrimaryClip(clip);
		        	    		
		        	    		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.copy_link_to_clipboard), Toast.LENGTH_SHORT);
		        	    		toast.setGravity(Gravity.CENTER, 0, 0);
		        	    		toast.show();
		        	    		
		        	    		break;
		    	    	 	case 4:
		    	    	 		if(deletePlaylistListener != null){
		    	    	 			deletePlaylistListener.onDeletePlaylist(playlist);
		    	    	 		}
		    	    	 		
		    	    	 		break;
		    	    	 }
		    	    	 
		    	         // Returning true consumes every click, including ids the switch does not
		    	         // handle.
		    	         return true;
		    	     }		    	    	
		    	});
		        
		        recOptionsPopup.show(); //showing popup menu
		    }
		});
		
		// INVISIBLE rather than GONE keeps each view's layout space, so the tile layout stays the
		// same whichever view is shown.
		if(position == 0){
			viewHolder.addNewPlaylist.setVisibility(View.VISIBLE);
			viewHolder.playlistDetailsView.setVisibility(View.INVISIBLE);
		}
		else{
			viewHolder.addNewPlaylist.setVisibility(View.INVISIBLE);
			viewHolder.playlistDetailsView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}	
	
	/**
	 * Finds the presentation of the order-0 item, picks the poster folder, shows a cached bitmap
	 * when one exists, and otherwise shows the placeholder and may start a background load.
	 */
	private void loadImage(final ViewHolder viewHolder, PlaylistDTOParcelable playlist){
		Long presentationID = Long.valueOf(-1);
		String presentationUuid = null;
		
		if(playlist.getItems() != null && !playlist.getItems().isEmpty()){
			for(PlaylistItemDTOParcelable playlistItemDTO : playlist.getItems()){
				// Only the first item with order 0 is used, and the loop stops there even when it
				// has no presentation, which leaves id -1 and uuid null.
				if(playlistItemDTO.getItemOrder() == 0){
					if(playlistItemDTO.getPresentation() != null){
						presentationID = playlistItemDTO.getPresentation().getId();
						presentationUuid = playlistItemDTO.getPresentation().getUuid();
						
						//check if this recording is in my recording list (if so, load the image locally)
						if(recordingsDatabaseHandler != null){
							if(!recordingsDatabaseHandler.isDatabaseOpen())
								recordingsDatabaseHandler.openDatabase();
														
							int userId = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("id", 0);
							RecordingMeta recordingOfPlaylistInMyRecList = recordingsDatabaseHandler.getRecordingByUuidByUser(playlistItemDTO.getPresentation().getUuid(), userId);
							
							if(recordingOfPlaylistInMyRecList != null){
								isPublicRecordings = false;
								presentationID = Long.valueOf(recordingOfPlaylistInMyRecList.getId().intValue());
							}					
						}							
					}
					
					break;
				}				
			}				
		}
		
		String pathToRecPosterFolder = "";
		if(isPublicRecordings){
			// Worked: a public id 42 gives PATH_TO_REPLAY_EXTERNAL_RECS + "/42/poster", and the
			// image is poster.png inside that folder.
			pathToRecPosterFolder = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/" + presentationID + "/poster";
		}
		else{
			pathToRecPosterFolder = GlobalConstants.PATH_TO_SAVED_RECS + "/" + presentationID + "/poster";
		}
		
		String pathToRecPosterImage = pathToRecPosterFolder + "/" + "poster.png";
		
		viewHolder.recOptionsMenuButton.setVisibility(View.VISIBLE);
		//Hide the options button while the items are shown for selection
		if(showItemsForSelectingPurpose){
			viewHolder.recOptionsMenuButton.setVisibility(View.GONE);
		}		
		
		// The tag records the id this view now expects, and LoadBitmapsAsyncTask compares it
		// before drawing so a late result for a rebound view is dropped.
		viewHolder.recThumbnailView.setTag(presentationID.intValue());
		
		Bitmap bmp = bitmapsOfRecThumbnailsCache.get(presentationID.toString());
 
        // The -1 check keeps any bitmap cached under "-1" from showing on playlists that have no
        // first presentation.
        if((presentationID.longValue() != -1) && (bmp != null)){
        	viewHolder.isImageLoaded = true;
        	
        	viewHolder.recThumbnailView.setScaleType(ScaleType.CENTER_CROP);
    		
    		viewHolder.recThumbnailView.getLayoutParams().width = thumbnailWidth;
    		viewHolder.recThumbnailView.getLayoutParams().height = thumbnailHeight;
    		
    		viewHolder.recThumbnailView.setImageBitmap(bmp);
        }
        else{
        	viewHolder.recThumbnailView.setScaleType(ScaleType.FIT_CENTER);
        	viewHolder.recThumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_no_rec_thumbnail));
    		        	
    		// With no uuid nothing can be fetched; while scrolling the placeholder stays and
    		// isImageLoaded stays false, so loadImagesForVisbileItems can try again.
    		if((presentationUuid != null) && !isScrolling){
    			new LoadBitmapsAsyncTask(viewHolder.recThumbnailView, presentationID.intValue()).execute(presentationID.intValue(), pathToRecPosterFolder, presentationUuid);
    		}
        }
	}
	
	/**
	 * Runs the file check, download and scaling off the UI thread, then draws on the UI thread.
	 * The params must be the id (Integer), the poster folder and the uuid in that order, or the
	 * casts fail.
	 */
	private class LoadBitmapsAsyncTask extends AsyncTask<Object, Integer, Bitmap>{
		/**
		 * Weak, so a pending task does not keep a discarded row view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private Integer checkId;
	        
	    public LoadBitmapsAsyncTask(ImageView reference, Integer id) {
	        imageViewReference = new WeakReference<ImageView>(reference);
	        checkId = id;
	    }

		@Override
		protected Bitmap doInBackground(Object... params) {
			Integer recId= (Integer)params[0];
			String pathToRecPosterFolder = (String) params[1];
			String recUuid = (String) params[2];
			
			String pathToRecPosterImage = pathToRecPosterFolder + "/" + "poster.png";
			
			boolean weHaveTheImageFile = false;			
			
			File posterImageFile = new File(pathToRecPosterImage);
			// An existing file is reused as it is; a missing one is fetched at the current
			// thumbnail size.
			if(!posterImageFile.exists()){
				weHaveTheImageFile = getPosterOfRecording(recUuid, pathToRecPosterFolder, thumbnailWidth, thumbnailHeight);				
			}
			else{
				weHaveTheImageFile = true;
			}
			
			Bitmap bmp = null;
			
			if(weHaveTheImageFile){
				bmp = BitmapLoader.scaleImageToThumbnailSize(pathToRecPosterImage, thumbnailWidth, thumbnailHeight, thumbnailWidth);
				// Only the first bitmap for an id is stored; a later one is still returned but not
				// cached.
				if((bmp != null) && (bitmapsOfRecThumbnailsCache.get(recId.toString()) == null)){
					bitmapsOfRecThumbnailsCache.put(recId.toString(), bmp);					
				}	
			}
			
			return bmp;
		}
		
		@Override
	    protected void onPostExecute(Bitmap bmp) {
	        if (imageViewReference != null) {
	        	ImageView recThumbnailImageView = imageViewReference.get();
	        	
	        	// Verify that this worker corresponds to the current ImageView
	            if (recThumbnailImageView != null && recThumbnailImageView.getTag().equals(checkId)) {
	            	if(bmp != null){
	            		recThumbnailImageView.setScaleType(ScaleType.CENTER_CROP);
	            		recThumbnailImageView.setImageBitmap(bmp);
	            	}
	            	else{
	            		recThumbnailImageView.setScaleType(ScaleType.FIT_CENTER);
	            		recThumbnailImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_no_rec_thumbnail));
	            	}
	            }
	        }
		}
	}
	
	/**
	 * Returns true only when the whole response was copied to poster.png; any exception gives
	 * false, and the caller then shows the placeholder. The copy goes to poster.png.part first, so
	 * a download cut short leaves no poster.png to be reused.
	 */
	private boolean getPosterOfRecording(String presentationUuid, String pathToRecPosterFolder, Integer thumbnailWidth, Integer thumbnailHeight){
		boolean result = false;		
		
		File posterDir = new File(pathToRecPosterFolder);
		// The result of mkdirs is not checked; if the folder is still missing, the copy throws and
		// result stays false.
		if (!posterDir.exists())
			posterDir.mkdirs();

		try {
			// Worked: uuid "abc" at 257 by 456 requests .../thumbnail/abc/257/456/poster.
			URL url = new URL("http://media.example/ws/v2/presentation/thumbnail/" + presentationUuid + "/" + thumbnailWidth + "/" + thumbnailHeight + "/" + "poster");
			
			File part = new File(posterDir, "poster.png.part");
			// Closes both streams, also when the copy fails.
			FileUtils.copyInputStreamToFile((InputStream) url.getContent(), part);
			
			// renameTo returns false when the move fails, and that false becomes the result.
			result = part.renameTo(new File(posterDir, "poster.png"));
			
		} catch(Exception e){ 
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Stored in each row view's tag so getView skips findViewById on reuse; position and
	 * isImageLoaded tie the view to the item it last showed.
	 */
	static class ViewHolder {
		int position;
		
		boolean isImageLoaded;
		
		View addNewPlaylist;
		
		View playlistDetailsView;
		View selectionLayout;
		ImageView selectionStatusImg;
		ImageView recThumbnailView;
		ImageView recOptionsMenuButton;
		TextView titleTextView;
		TextView savedOnTextView;
		TextView creatorTextView;
	}
	
    /**
     * The flag is set before loadImage and stays set even when only the placeholder appears, so
     * each view is tried at most once until getView binds it again.
     */
    public void loadImagesForVisbileItems(){
    	for(View v : convertViewsList) {
    			ViewHolder viewHolder = (ViewHolder)v.getTag();
    			    			
    			if(viewHolder.isImageLoaded){
    				continue;
    			}
    			
    			// Skips any holder whose position is beyond the current list, for example
    			// after the list was shortened.
    			if(playlistsList == null || playlistsList.size() <= viewHolder.position){
    				continue;
    			}
    			
    			viewHolder.isImageLoaded = true;
    			
    			PlaylistDTOParcelable playlist = (PlaylistDTOParcelable) playlistsList.get(viewHolder.position);
    			loadImage(viewHolder, playlist);		
    	}
    }

	
	//========================== SETTERS AND GETTERS ==================================================
	public List<PlaylistDTOParcelable> getPlaylistsList() {
		// Returns the adapter's own list, so changes made through it change what the adapter
		// shows.
		return playlistsList;
	}
	/**
	 * A null list becomes an empty one, so getCount and getView never work on null.
	 */
	public void setPlaylistsList(List<PlaylistDTOParcelable> playlistsList) {
		this.playlistsList = playlistsList;
		
		if(this.playlistsList == null){
			this.playlistsList = new ArrayList<PlaylistDTOParcelable>();
		}
	}
	
	public void clearLruCache(){
		// After eviction, later loads read the poster file from disk or download it again.
		bitmapsOfRecThumbnailsCache.evictAll(); 
	}
	
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}
	/**
	 * Takes effect on the next bind and download; rows already shown keep their old size.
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

	public HashMap<PlaylistDTOParcelable, Boolean> getSelectionsOfRecordings() {
		// Returns the live map, so selection changes made through it show after the next bind.
		return selectionsOfRecordings;
	}
	public void setSelectionsOfRecordings(
			HashMap<PlaylistDTOParcelable, Boolean> selectionsOfRecordings) {
		this.selectionsOfRecordings = selectionsOfRecordings;
	}
	public boolean isShowItemsForSelectingPurpose() {
		return showItemsForSelectingPurpose;
	}
	public void setShowItemsForSelectingPurpose(boolean showItemsForSelectingPurpose) {
		// Read in getView and loadImage: it shows the selection layout and hides the options
		// button.
		this.showItemsForSelectingPurpose = showItemsForSelectingPurpose;
	}

	public DeletePlaylistListener getDeletePlaylistListener() {
		return deletePlaylistListener;
	}
	public void setDeletePlaylistListener(
			DeletePlaylistListener deletePlaylistListener) {
		this.deletePlaylistListener = deletePlaylistListener;
	}

	public boolean isScrolling() {
		return isScrolling;
	}
	public void setScrolling(boolean isScrolling) {
		// Turning it off starts nothing by itself; images skipped meanwhile load on the next
		// getView or loadImagesForVisbileItems.
		this.isScrolling = isScrolling;
	}
}
