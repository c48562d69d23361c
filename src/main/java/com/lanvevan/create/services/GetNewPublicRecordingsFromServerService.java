/*
 * Background service that fetches one page of public recordings in a category from the server and
 * saves each recording's poster locally. It then records a sync entry in the local database and
 * broadcasts whether the fetch worked. onHandleIntent reads the category and page number, resets
 * the counters and opens a database handler. getPublicRecordingsFromServer makes the request,
 * parses the presentationv2 array with Gson and calls getPosterOfRecording for each item. Each
 * outcome ends in whatToDoNext, which writes the sync record, closes the database and broadcasts;
 * onDestroy closes the handler again if it is still held.
 */
package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.dto.SyncWithServer;
import com.lanvevan.create.entity.Presentationv2;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNewPublicRecordingsFromServerService extends IntentService {

	public static final String URI = "https://server.example/ws/v3/presentation/browse";
	public static final String CATEGORY_PARAM = "CATEGORY_TO_BROWSE";
	public static final String PAGE_NUM_PARAM = "PAGE_NUM";
	private static String LOG_TAG = GetNewPublicRecordingsFromServerService.class.getSimpleName();
	String TGTOfUser = null;
	Integer userId = null;
	/**
	 * Purpose codes for whatToDoNext. BROADCAST_PUBLISH_RESPONSE below also has the value 2, so it
	 * selects the ALL_RECS branch.
	 */
	private final int SINGLE_REC = 1;
	private final int ALL_RECS = 2;
	private final int ERROR = 3;
	private Boolean isRecordingsObtainedForUser = false;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	private List<String> crossCheckRecordingsWithLocalAndServerForThisUser;
	public static final String OBTAINED_SINGLE_REC = "OBTAINED_SINGLE_REC_FROM_USER";
	public static final String OBTAINED_ALL_RECS = "OBTAINED_ALL_RECS_FROM_USER";
	/**
	 * Filled from the X-Total-Elements response header and used only in the log line.
	 */
	private int totalRecordingsInThisCategory = 0;
	/**
	 * Counts every poster attempted, including failed downloads, because getPosterOfRecording
	 * swallows its errors.
	 */
	private int tillNowObtainedRecordings = 0;
	private String categoryToBrowse = "";
	/**
	 * Sent as the pagesize header with each request.
	 */
	private final int numberOfRecordingsPerPage = 12;
	
	private static final int UPDATE_DB = 1;
	private static final int BROADCAST_PUBLISH_RESPONSE = 2;
	private int pageNumber;
	public static final String POSTER_URI = "https://server.example/ws/v2/presentation/thumbnail/";
	
	public GetNewPublicRecordingsFromServerService() {
		super("GetRecordingsOfUserFromServerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		categoryToBrowse = bundle.getString(CATEGORY_PARAM);
		pageNumber = bundle.getInt(PAGE_NUM_PARAM);
		
		// Reset for each intent because the service keeps these values in fields between the
		// intents it handles.
		isRecordingsObtainedForUser = false;
		totalRecordingsInThisCategory = 0;
		tillNowObtainedRecordings = 0;
		// A new handler for each intent; whatToDoNext closes it, and onDestroy closes it again if
		// still referenced.
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		crossCheckRecordingsWithLocalAndServerForThisUser = recordingsDatabaseHandler.getAllRecordingUuidsThatArePublishedByUser(userId);
		
		getPublicRecordingsFromServer(pageNumber);
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(recordingsDatabaseHandler !=null){
			recordingsDatabaseHandler.closeDatabase();
		}
		recordingsDatabaseHandler = null;
	}

	/**
	 * Fetches one page of public recordings of the chosen category from the
	 * server and downloads the poster of each of them.
	 */
	private void getPublicRecordingsFromServer(int pageNumber) {
		String contentType = "text/plain";

		HttpParams httpParameters = new BasicHttpParams();
		// Connection attempts give up after 5 seconds, and reads after 120 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 1000 * 120);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);


		HttpGet httppost = new HttpGet(URI);
		httppost.setHeader("Content-Type", contentType);
		try {
			// Category, page number and page size travel as request headers rather than URL
			// parameters.
			httppost.setHeader("categoryslug", categoryToBrowse);
			httppost.setHeader("pageno", String.valueOf(pageNumber));
			httppost.setHeader("pagesize", String.valueOf(numberOfRecordingsPerPage));
			HttpResponse response;
			response = httpclient.execute(httppost);

			if (response != null) {
				String headersinfo = "Headers:\n";
				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
					// Header names are trimmed and compared case-insensitively. A non-numeric
					// value throws NumberFormatException, which the outer handler reports as
					// ERROR.
					if (header.getName().trim().equalsIgnoreCase("X-Total-Elements")) {
						totalRecordingsInThisCategory = Integer.parseInt(header.getValue());
					}
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
				Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						// Only the first line of the body is read, so the JSON must arrive on one
						// line. An empty body or the literal null skips parsing and still reports
						// success with zero recordings.
						String responseJSONString = reader.readLine();
						boolean stopImporting = false;
						if (responseJSONString != null) {
							// parse the JSON String into JSON Objects
							if (!responseJSONString.equalsIgnoreCase("null")) {
								try {
									JSONObject allRecordingsJSONObj = new JSONObject(responseJSONString);
									// Without a presentationv2 key the page counts as empty, not
									// as an error.
									if (allRecordingsJSONObj.has("presentationv2")) {
										Gson gson = new Gson();
										Type collectionType = new TypeToken<List<Presentationv2>>() {
										}.getType();
										List<Presentationv2> postJSON = gson.fromJson(allRecordingsJSONObj.getString("presentationv2"), collectionType);
										for (Presentationv2 presentation : postJSON) {
											// Posters download one after another on this worker
											// thread, before the broadcast is sent.
											getPosterOfRecording(presentation);
											tillNowObtainedRecordings ++;
										}
									}
								}
								catch (JSONException e) {
									// Suppresses the success broadcast below, so ERROR is the only
									// broadcast sent for this response.
									stopImporting = true;
									e.printStackTrace();
									whatToDoNext(ERROR);
								}
							}
						}
						if (!stopImporting) {
							Log.d(LOG_TAG, "All recordings are laoded to the local DB. Total : " + totalRecordingsInThisCategory + "/ loaded successfully : " + tillNowObtainedRecordings);
							// The value 2 matches ALL_RECS in whatToDoNext's switch, so success
							// saves a sync record and sends OBTAINED_ALL_RECS as true.
							whatToDoNext(BROADCAST_PUBLISH_RESPONSE);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						whatToDoNext(ERROR);
					}
				}
				else {
					// Any status other than 200 is reported as ERROR without reading the body.
					whatToDoNext(ERROR);
				}
			}
		}
		catch (SocketTimeoutException e) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to SocketTimeoutException", e.getCause());
			e.printStackTrace();
			whatToDoNext(ERROR);
		}
		catch (ConnectTimeoutException e) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to ConnectTimeoutException", e.getCause());
			e.printStackTrace();
			whatToDoNext(ERROR);
		}
		catch (Exception ex) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to some other exception", ex.getCause());
			ex.printStackTrace();
			whatToDoNext(ERROR);
		}
		finally {
			// Releases the connections on every path; the client is created per call, so nothing
			// reuses it.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	
	
	private void getPosterOfRecording(Presentationv2 presentationv2){
		
		// Posters are stored per recording under PATH_TO_REPLAY_EXTERNAL_RECS/<uuid>/poster, and
		// missing folders are created first.
		File cacheDirectory = new File(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS+"/" + presentationv2.getUuid()+"/poster");
		if(!cacheDirectory.exists()){
			cacheDirectory.mkdirs();
		}
        try {
            // For uuid abc, width 640 and height 480 the request ends in
            // thumbnail/abc/640/480/poster. The image is saved as poster.png, replacing any
            // earlier file.
            URL url = new URL(POSTER_URI + presentationv2.getUuid()+"/"+presentationv2.getWidth()+"/"+presentationv2.getHeight()+"/poster");
            // Closes both streams, also when the copy fails.
            FileUtils.copyInputStreamToFile((InputStream)url.getContent(), new File(cacheDirectory+"/"+"poster"+".png"));

        } catch (Exception e) {
            // Failures are only printed, so one missing poster neither stops the page nor changes
            // the broadcast.
            e.printStackTrace();
        }
    
	}
	/**
	 * Records the sync state in the local DB and broadcasts the outcome
	 * for the given purpose.
	 */
	private void whatToDoNext(int purpose) {
		Intent localIntent = new Intent();
        localIntent.setAction("com.lanvevan.create.activities.intent.action.GET_USER_RECORDINGS_FROM_SERVER_RESPONSE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// SINGLE_REC only flags the intent and writes nothing to the database.
		switch (purpose) {
		case SINGLE_REC: {
			localIntent.putExtra(OBTAINED_SINGLE_REC, true);
			break;
		}
		case ALL_RECS: {
			SyncWithServer syncWithServer = new SyncWithServer();
			syncWithServer.setUserId(userId);
			syncWithServer.setLastSyncedOn(new Date());
			syncWithServer.setSyncStatus(3);
			recordingsDatabaseHandler.saveSyncWithServer(syncWithServer);
			localIntent.putExtra(OBTAINED_ALL_RECS, true);
			// Closed right after the write; onDestroy later closes the same handler again.
			recordingsDatabaseHandler.closeDatabase();
			break;
		}
		case ERROR:{
			// A new date is set only when there is no earlier record or it has no date; otherwise
			// the record saved here carries no date.
			SyncWithServer oldSyncWithServer = recordingsDatabaseHandler.getSyncWithServerByUserId(userId);
			SyncWithServer syncWithServer = new SyncWithServer();
			syncWithServer.setUserId(userId);
			if(oldSyncWithServer!=null){
				if(oldSyncWithServer.getLastSyncedOn()==null){
					syncWithServer.setLastSyncedOn(new Date());
				}
			}else{
				syncWithServer.setLastSyncedOn(new Date());
			}
			syncWithServer.setSyncStatus(3);
			recordingsDatabaseHandler.saveSyncWithServer(syncWithServer);
			localIntent.putExtra(OBTAINED_ALL_RECS, false);
			recordingsDatabaseHandler.closeDatabase();
			break;
		}
		}
		// Sent as an ordinary broadcast for every purpose, including SINGLE_REC.
		sendBroadcast(localIntent);
	}
}
