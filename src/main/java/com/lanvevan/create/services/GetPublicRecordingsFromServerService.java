package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.SyncWithServer;
import com.lanvevan.create.entity.Presentationv2;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public presentations of the requested category are obtained from server
 * and stored in the local DB.
 * When completed the intent that called this service will be notified via a broadcast.
 */
public class GetPublicRecordingsFromServerService extends IntentService {
	public static final String URI = "https://api.example/ws/v3/presentation/browse";
	public static final String POSTER_URI = "https://api.example/ws/v2/presentation/thumbnail/";
	public static final String OBTAINED_ALL_RECS = "OBTAINED_ALL_RECS_FROM_USER";
	public static final String OBTAINED_SINGLE_REC = "OBTAINED_SINGLE_REC_FROM_USER";
	private static final int UPDATE_DB = 1;
	private static final int BROADCAST_PUBLISH_RESPONSE = 2;
	private static String LOG_TAG = "GetPublicRecordingsFromServerService";
	private List<String> crossCheckRecordingsWithLocalAndServerForThisUser;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	String TGTOfUser = null;
	
	private final int SINGLE_REC    = 1;
	private final int ALL_RECS		= 2;
	private final int ERROR         = 3;
	
	private Boolean isRecordingsObtainedForUser = false;
	private int totalRecordingsForThisUser = 0;
	private int tillNowObtainedRecordings = 0;
	private String categoryToBrowse = "";
	private final int numberOfRecordingsPerPage = 12;
	Integer userId = null;
	/*
	 * Constructor for this IntentService
	 * This calls the base class' constructor with default name for the worker thread
	 */
	public GetPublicRecordingsFromServerService() {
		super("GetPublicRecordingsFromServerService");
	}

	/*
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService stops the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService reuses one instance for queued intents, so every per-request field is
		// reset here before the next fetch.
		categoryToBrowse = intent.getExtras().getString("CATEGORY_TO_BROWSE");
		isRecordingsObtainedForUser = false;
		totalRecordingsForThisUser = 0;
		tillNowObtainedRecordings = 0;
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		// Starts as every local published uuid for category 0. Uuids the server returns are
		// removed from it as they are parsed, and whatever is left is deleted at the end.
		crossCheckRecordingsWithLocalAndServerForThisUser = recordingsDatabaseHandler.getAllRecordingUuidsThatArePublishedByCategory(0);
		// Only page 1 is requested; nothing in this class asks for later pages.
		getRecordingsFromServerForThisUser(1);

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(recordingsDatabaseHandler!=null)
			recordingsDatabaseHandler.closeDatabase();
		recordingsDatabaseHandler = null;
	}

	private void getRecordingsFromServerForThisUser(int pageNumber) {

		String contentType = "text/plain";
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);		
		HttpGet httpGet = new HttpGet(URI);
		HttpResponse response;
		httpGet.setHeader("Content-Type", contentType);
		try {
			// setting the category to be searched
			httpGet.setHeader("categoryslug", categoryToBrowse);
			// setting the page to be fetched
			httpGet.setHeader("pageno", String.valueOf(pageNumber));
			// setting the number of recordings per page to be returned
			httpGet.setHeader("pagesize", String.valueOf(numberOfRecordingsPerPage));
			response = httpclient.execute(httpGet);
			
			if(response != null){
				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
				 // Getting total number of recordings present in the server
					if(header.getName().trim().equalsIgnoreCase("X-Total-Elements")) {
						// A non-numeric header throws here, and the outer catch turns the whole
						// request into an ERROR broadcast. The total is only used for logging.
						totalRecordingsForThisUser = Integer.parseInt(header.getValue());
					}
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
				Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());
				if( response.getStatusLine().getStatusCode() ==  200){
					try {						
						BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						// Only the first line of the body is read, so the JSON must arrive on one
						// line.
						String responseJSONString = reader.readLine();
						reader.close();
						boolean stopImporting = false;
						// An empty body or the literal "null" skips parsing and the leftover
						// deletion, but still ends in the success broadcast.
						if(responseJSONString!=null && !responseJSONString.equalsIgnoreCase("null")) {
							try {
								// The response is as follows: 
								/* 
								 *  { "presentationv2": {	 
								 *   	... some details including the uuid ... 
								 *  }
								 * }
								 * 
								 * If there are multiple recordings then this is returned as an array
								 * */
								JSONObject allRecordingsJSONObj = new JSONObject(responseJSONString);
								if(allRecordingsJSONObj.has("presentationv2")) {
									// The server sends an array for several recordings and a bare
									// object for one, so both shapes are checked.
									if(allRecordingsJSONObj.optJSONArray("presentationv2")!=null) { // some recordings are present
										JSONArray allRecordingsArray =  allRecordingsJSONObj.getJSONArray("presentationv2");
										// updating all the recordings one by one into local DB
										for(int i=0;i<allRecordingsArray.length();i++) {
											// getting recording from json and updating the local DB
											getRecordingFromJsonAndUpdateDatabase(allRecordingsArray.getJSONObject(i));
										}
									} else if(allRecordingsJSONObj.optJSONObject("presentationv2")!=null) { // just one recording
										JSONObject singleRecObj =  allRecordingsJSONObj.getJSONObject("presentationv2");
										getRecordingFromJsonAndUpdateDatabase(singleRecObj);
									}
									
									// recordings left in the list were not returned by the server
									// Runs only when the response has a "presentationv2" key and
									// this one page held every recording the server counts, so a
									// body without it or a longer listing never deletes local rows.
									if (tillNowObtainedRecordings >= totalRecordingsForThisUser) {
										for (String uuid : crossCheckRecordingsWithLocalAndServerForThisUser) {
											deleteRecordingFromLocalDB(uuid);
										}
									}
									
								}
							} catch (JSONException e) {
								stopImporting = true;
								e.printStackTrace();
								// stopImporting keeps the success broadcast below from following
								// this ERROR broadcast.
								whatToDoNext(ERROR);
							}
						}
						if(!stopImporting) {
							Log.d(LOG_TAG, "All recordings are laoded to the local DB. Total : " + totalRecordingsForThisUser + "/ loaded successfully : " +tillNowObtainedRecordings);
							whatToDoNext(BROADCAST_PUBLISH_RESPONSE);
						}
					}
					catch(Exception e){
						e.printStackTrace();
						whatToDoNext(ERROR);
					}
				} else {
					whatToDoNext(ERROR);
				}
			}
		} catch(SocketTimeoutException e) {
			// All three failure paths send the ERROR broadcast, which stores a sync row and closes
			// the database.
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to SocketTimeoutException", e.getCause());
			e.printStackTrace();
			whatToDoNext(ERROR);
		} catch(ConnectTimeoutException e) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to ConnectTimeoutException", e.getCause());
			e.printStackTrace();
			whatToDoNext(ERROR);
		} catch(Exception ex){
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to some other exception", ex.getCause());
			ex.printStackTrace();
			whatToDoNext(ERROR);
			
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Parses one server item and inserts, updates or deletes the matching local row. Failures are
	 * logged and swallowed, so one bad item does not stop the rest of the page.
	 */
	private void getRecordingFromJsonAndUpdateDatabase(JSONObject recordingInfoJSONObj) {
		if(recordingInfoJSONObj!=null) {
			Gson gson = new Gson();
			Presentationv2 presentationv = gson.fromJson(recordingInfoJSONObj.toString(), Presentationv2.class);
			RecordingMeta recording = new RecordingMeta();
			try {
				// The uuid is taken off the cross-check list before any other field is read. A
				// later parse failure therefore still keeps this recording out of the final
				// deletion.
				recording.setUuid(recordingInfoJSONObj.getString("uuid"));
				// removing this recording from the list of recordings that 
				// are present to cross-check with server at the end
				crossCheckRecordingsWithLocalAndServerForThisUser.remove(recording.getUuid());
				// getString turns a JSON boolean into "true" or "false". parseBoolean treats any
				// other value as not removed.
				boolean isRemovedOnServer = Boolean.parseBoolean(recordingInfoJSONObj.getString("removed"));
				//update the recording in local DB if the recording still exists on server
				// else delete from local DB
				if(isRemovedOnServer) {
					deleteRecordingFromLocalDB(recording.getUuid());
				} else {
					recording.setTitle(recordingInfoJSONObj.getString("title"));
					recording.setDuration(recordingInfoJSONObj.getLong("duration"));
					recording.setDescription(recordingInfoJSONObj.getString("description"));
					// convert UTC/Z time to local time
					//------------------------------------
					String dateString =  recordingInfoJSONObj.getString("modificationTime");
					// A trailing Z marks UTC. It is stripped, and the time is converted to the
					// device's time zone before parsing, so the parsed value is local time.
					if( dateString.endsWith("Z")) {
						//Remove the Z from the tail of time
						dateString = CommonUtils.convertUTCTimeFromServerToDeviceLocalTimeZoneTime(dateString.substring(0, dateString.length() - 1));
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					// Falls back to the current time when the string is null or does not match
					// yyyy-MM-dd'T'HH:mm:ss.
					Date convertedDate = new Date();
					if(dateString!=null) {
						try {
							convertedDate = dateFormat.parse(dateString);
						} catch (ParseException e) {
						  e.printStackTrace();
						}
					} 
					//------------------------------------
					recording.setSavedOn(convertedDate);
					// An unknown visibility name throws IllegalArgumentException. The generic
					// catch then skips this item without counting it.
					recording.setVisibility(RecordingVisibility.valueOf(recordingInfoJSONObj.getString("visibility")));
					/*
					 * block for category_JSON_Obj
					 */
					if(recordingInfoJSONObj.has("categories")) {
						JSONObject categoriesJSONObj =  recordingInfoJSONObj.getJSONObject("categories");
						Integer categoryId = categoriesJSONObj.getInt("id");
						String catName = categoriesJSONObj.getString("name");
						String catSlug = categoriesJSONObj.getString("slug");
						boolean catIsRemoved = Boolean.parseBoolean(categoriesJSONObj.getString("removed"));
						recording.setCategory(new Category(Long.valueOf(categoryId), catName, catSlug, catIsRemoved));
					}
					// creator details
					// the user who created the recording is added if present in the JSON
					if(recordingInfoJSONObj.has("creator")) {
						JSONObject creatorJSONObj =  recordingInfoJSONObj.getJSONObject("creator");
						int idCreator = creatorJSONObj.getInt("id"); 
						String firstNameCreator =  creatorJSONObj.getString("firstName");
						String lastNameCreator =  creatorJSONObj.getString("lastName");
						recording.setUserId(idCreator);
						recording.setUserFirstName(firstNameCreator);
						recording.setUserLastName(lastNameCreator);
						if(creatorJSONObj.has("systemAccounts")) {
							 JSONObject systemAccountsJSONObj = creatorJSONObj.getJSONObject("systemAccounts");
							 String emailCreator = systemAccountsJSONObj.getString("email");
							 recording.setUserEmail(emailCreator);
						 }
					} else {
						recording.setTitle(recordingInfoJSONObj.getString("title"));
					}
					recording.setWidth(recordingInfoJSONObj.getInt("width"));
					recording.setHeight(recordingInfoJSONObj.getInt("height"));
					// Every row written by this import is stored with published state 3.
					recording.setIsPublished(3);
					//---
					RecordingMeta existingRecordingWithThisUuid = recordingsDatabaseHandler.getRecordingByUuid(recording.getUuid());
					// if recording already exists only update the attributes
					// else insert the recording and set the isSyncedWithServer as 1
					if(existingRecordingWithThisUuid!=null) {
						// set the local Id to the newly created recording object and update the attributes with server data
						recording.setId(existingRecordingWithThisUuid.getId());
						// A stored sync state of 0 becomes 3, and any other value is kept. For
						// example, 1 stays 1.
						recording.setIsSyncedWithServer(existingRecordingWithThisUuid.getIsSyncedWithServer()==0? 3 : existingRecordingWithThisUuid.getIsSyncedWithServer());
						recordingsDatabaseHandler.saveRecording(recording, false);
					} else {
						recording.setIsSyncedWithServer(1);
						// The returned object is kept because the poster path built next uses its
						// local id.
						recording = recordingsDatabaseHandler.saveRecording(recording, false);
						// downloading the poster of the new recording
						getPosterOfRecording(recording);
						// Only new recordings trigger a per-item broadcast; updates to existing
						// rows send none.
						whatToDoNext(UPDATE_DB);
					}
				}
				// Counts removed and saved items alike. Items that threw are not counted.
				tillNowObtainedRecordings++;
			} catch (JSONException e) {
				isRecordingsObtainedForUser = false;
				// This exception can happen if Presentation JSON keys contain bad
				// information.
				e.printStackTrace();
			} catch (Exception e) {
				// They are two exceptions we want to catch here:
				// 1. The response JSON might contain false responses.
				// 2. Gson might break.
				isRecordingsObtainedForUser = false;
				e.printStackTrace();
			}
		}
	}

	

	/*
	 * method to get the poster from the server for a particular recordings
	 */
	private void getPosterOfRecording(RecordingMeta recording) {
		// Same <root>/<id>/poster layout that GetPosterOfRecordingService reads and writes.
		File f = new File(GlobalConstants.PATH_TO_SAVED_RECS +"/"+ recording.getId() + "/poster");
		if(!f.exists()) {
			f.mkdirs();
		}
		try {
	        URL url = new URL(POSTER_URI + recording.getUuid() + "/" +recording.getWidth()+"/"+recording.getHeight()+"/"+"poster");

	        // Closes both streams, also when the copy fails.
	        FileUtils.copyInputStreamToFile((InputStream) url.getContent(), new File(f + "/" + "poster.png"));
	    }
	    catch (Exception e) { 
	        e.printStackTrace();
	    }
	}
	
	private void deleteRecordingFromLocalDB(String uuid){
		RecordingMeta recToBeDeleted = recordingsDatabaseHandler.getRecordingByUuid(uuid);
		// if the recording is null then this implies that the recording 
		// has been already deleted from the local DB
		if(recToBeDeleted!=null) {
			// The recording's files are deleted first, then its database row.
			FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_SAVED_RECS, recToBeDeleted.getId().toString());
			recordingsDatabaseHandler.deleteRecording(recToBeDeleted);
		}
	}
	
	private void whatToDoNext(int purpose) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanvevan.create.activities.intent.action.GET_USER_RECORDINGS_FROM_SERVER_RESPONSE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		switch (purpose) {
		case UPDATE_DB :
			localIntent.putExtra(OBTAINED_SINGLE_REC, true);
			
			break;
		case BROADCAST_PUBLISH_RESPONSE : { 
			SyncWithServer syncWithServer = new SyncWithServer();
			syncWithServer.setUserId(userId);
			syncWithServer.setLastSyncedOn(new Date());
			syncWithServer.setSyncStatus(3);
			recordingsDatabaseHandler.saveSyncWithServer(syncWithServer);
			localIntent.putExtra(OBTAINED_ALL_RECS, true);
			// Closed right after the final write. onDestroy closes it again through its own null
			// check.
			recordingsDatabaseHandler.closeDatabase();
			break;
		}
		case ERROR : {
			SyncWithServer syncWithServer_old = recordingsDatabaseHandler.getSyncWithServerByUserId(userId);
			SyncWithServer syncWithServer = new SyncWithServer();
			syncWithServer.setUserId(userId);
			if(syncWithServer_old!=null) {
				// The new row gets the current time only when there is no previous row or the
				// previous one has no time. Otherwise lastSyncedOn is left unset here.
				if(syncWithServer_old.getLastSyncedOn() == null) {
					syncWithServer.setLastSyncedOn(new Date());
				}
			} else {
				syncWithServer.setLastSyncedOn(new Date());
			}
			syncWithServer.setSyncStatus(3);
			recordingsDatabaseHandler.saveSyncWithServer(syncWithServer);
			localIntent.putExtra(OBTAINED_ALL_RECS, false);
			recordingsDatabaseHandler.closeDatabase();
			break;
		}
		}
	    // Every purpose broadcasts on the same action. Only ERROR sets OBTAINED_ALL_RECS to false.
	    sendBroadcast(localIntent);
	}
}
