package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.pojo.Dimension;
import com.lanvevan.create.utils.BitmapLoader;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * With this service, posters for individual recordings are 
 * obtained from the server and saved to the device.
 * When completed the intent that called this service will be notified via a broadcast.
 */
public class GetPosterOfRecordingService extends IntentService {
	public static final String OBTAINED_ALL_POSTERS = "OBTAINED_ALL_POSTERS_OF_RECS";
	public static final String RECS_LIST_FOR_POSTERS_PARAM = "RECS_LIST_FOR_POSTERS";
	public static final String REC_POSTER_WIDTH_PARAM = "REC_POSTER_WIDTH";
	public static final String REC_POSTER_HEIGHT_PARAM = "REC_POSTER_HEIGHT";
	public static final String REC_POSTER_PARENT_PATH_PARAM = "REC_POSTER_PARENT_PATH";
	
	
	/*
	 * Constructor for this IntentService
	 * This calls the base class' constructor with default name for the worker thread
	 */
	public GetPosterOfRecordingService() {
		super("GetPosterOfRecordingService");
	}

	/*
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService stops the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//block to fetch intent extra data
		int RECOMMENDED_POSTER_WIDTH, RECOMMENDED_POSTER_HEIGHT;
		// Both sizes default to 100 when the caller sets no extra. They feed both the size check
		// and the request URL.
		RECOMMENDED_POSTER_WIDTH = intent.getIntExtra(REC_POSTER_WIDTH_PARAM, 100);
		RECOMMENDED_POSTER_HEIGHT = intent.getIntExtra(REC_POSTER_HEIGHT_PARAM, 100);
		String recsParentFolder = intent.getStringExtra(REC_POSTER_PARENT_PATH_PARAM);
		Bundle data = intent.getExtras();
	    // A null or empty list ends the intent without any broadcast.
	    List<RecordingMeta> listOfRecordings = data.getParcelableArrayList(RECS_LIST_FOR_POSTERS_PARAM);
	    
		//getting posters of the list of recordings
	    if(listOfRecordings!=null && !listOfRecordings.isEmpty()) {
	    	for (RecordingMeta recording : listOfRecordings) {
	    		// The path is <parent>/<id>/poster/poster.png, the same file that
	    		// getPosterOfRecording writes. No dimensions read from it means the recording is
	    		// downloaded again.
	    		Dimension d = BitmapLoader.getDimensionsOfBitmapOfImageResource(new File(recsParentFolder+"/"+recording.getId()+"/poster"+"/poster.png"));
				// skip recordings whose saved poster is already large enough
				if( d!=null && d.getWidth()>=RECOMMENDED_POSTER_WIDTH-10 &&
						d.getHeight()>=RECOMMENDED_POSTER_HEIGHT-10) {
					continue;
				}
				// Reached when no dimensions were read or either side is more than 10 px short.
				// With the default 100x100 request, a 90x90 poster is kept and an 89x120 one is
				// fetched again.
				getPosterOfRecording(recording, recsParentFolder+"/"+recording.getId()+"/poster", RECOMMENDED_POSTER_WIDTH, RECOMMENDED_POSTER_HEIGHT);
			}
	    
	    	//after obtaining posters update the list which called this service
	    	//via a broadcast
	    	Intent localIntent = new Intent();
	    	localIntent.setAction("com.lanvevan.create.activities.intent.action.GET_POSTERS_OF_RECORDINGS_FROM_SERVER");
	    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	//attach data to this broadcast intent
	    	localIntent.putExtra(OBTAINED_ALL_POSTERS, true);
	    	// Sent once after the whole list and always carries true, even when some downloads
	    	// failed.
	    	sendBroadcast(localIntent);
	    }
	}
	
	/*
	 * method to get the poster from the server for a particular recordings
	 */
	private void getPosterOfRecording(RecordingMeta recording, String posterFolderPath, Integer width, Integer height) {
		File f = new File(posterFolderPath);
		if(!f.exists()) {
			f.mkdirs();
		}
		try {
	        // The requested size is part of the URL, so the server is asked for the same size the
	        // check above compares against.
	        URL url = new URL(GetPublicRecordingsFromServerService.POSTER_URI+recording.getUuid()+"/"+width+"/"+height+"/"+"poster");

	        // Overwrites any existing poster.png at this path, and closes both streams, also when
	        // the copy fails.
	        FileUtils.copyInputStreamToFile((InputStream) url.getContent(), new File(posterFolderPath+ "/" + "poster.png"));
	    }
	    catch (Exception e) { 
	        e.printStackTrace();
	    }
	}

}
