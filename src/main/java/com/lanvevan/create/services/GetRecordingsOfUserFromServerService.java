/*
 * Fetches the signed-in user's recordings from the server's REST listing, mirrors them into the
 * local recordings database and tells listeners by broadcast. onHandleIntent resets the per-run
 * counters, opens the database and loads the uuids of the user's locally published recordings.
 * getRecordingsFromServerForThisUser then issues one GET with the user's token and hands each
 * parsed presentation to getRecordingFromJsonAndUpdateDatabase, which removes its uuid from that
 * list; local recordings whose uuids are left over are deleted afterwards. whatToDoNext saves a
 * sync entry and sends the result broadcast, and its ALL_RECS and ERROR cases close the database,
 * so they come last in a run.
 */
package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.SyncWithServer;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetRecordingsOfUserFromServerService extends IntentService {

	private static String LOG_TAG = "GetRecordingsOfUserFromServerService";
	public static final String URI = "https://provost.studio.example/rest/v1/presentation/mine";
	/**
	 * Token from the TGT extra, sent as the Auth-Token header of the listing request.
	 */
	String TGTOfUser = null;
	Integer userId = null;
	public static final String OBTAINED_ALL_RECS = "OBTAINED_ALL_RECS_FROM_USER";
	public static final String OBTAINED_SINGLE_REC = "OBTAINED_SINGLE_REC_FROM_USER";
	private final int SINGLE_REC = 1;
	private final int ALL_RECS = 2;

	private final int ERROR = 3;
	/**
	 * A newly inserted recording triggers a SINGLE_REC broadcast when the processed count before
	 * it is a multiple of this, e.g. 0, 16 or 32.
	 */
	private final int NUM_RECS_PER_REFRESH = 16;
	private Boolean isRecordingsObtainedForUser = false;
	/**
	 * Taken from the X-Total-Elements response header and read only by the completion log.
	 */
	private int totalRecordingsForThisUser = 0;
	/**
	 * Counts every non-null presentation processed, whether it was deleted, updated or inserted;
	 * drives the SINGLE_REC progress broadcast.
	 */
	private int tillNowObtainedRecordings = 0;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	/**
	 * Starts as the uuids of the user's published local recordings; each uuid seen in the server
	 * list is removed, and whatever remains is deleted after the list is processed.
	 */
	private List<String> crossCheckRecordingsWithLocalAndServerForThisUser;
	private final String ORDER = "DESC";
	private final String FIELD_FOR_ORDERING = "id";
	private final int numberOfRecordingsPerPage = 12;

	public GetRecordingsOfUserFromServerService() {
		super("GetRecordingsOfUserFromServerService");
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time, so the blocking HTTP
	 * call and database work stay off the main thread; the counters are reset because one instance
	 * may handle several queued intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		TGTOfUser = extras.getString("TGT");
		userId = extras.getInt("USERID");
		isRecordingsObtainedForUser = false;
		totalRecordingsForThisUser = 0;
		tillNowObtainedRecordings = 0;
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		crossCheckRecordingsWithLocalAndServerForThisUser = recordingsDatabaseHandler
				.getAllRecordingUuidsThatArePublishedByUser(userId);
		getRecordingsFromServerForThisUser(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// whatToDoNext may already have closed the database in this run; it is closed again on
		// teardown and the reference dropped.
		if (recordingsDatabaseHandler != null)
			recordingsDatabaseHandler.closeDatabase();
		recordingsDatabaseHandler = null;
	}

	/**
	 * Performs the single GET for the user's recordings and routes the outcome to whatToDoNext:
	 * ALL_RECS after a 200 response is processed, ERROR for a non-200 status, a parse failure or a
	 * network exception.
	 */
	private void getRecordingsFromServerForThisUser(final int pageNumber) {

		String contentType = "text/plain";
		HttpParams httpParameters = new BasicHttpParams();
		// Connect attempts give up after 5 s and reads after 120 s; the resulting timeouts are
		// caught below and reported as ERROR.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 120000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httppost = new HttpGet(URI);
		httppost.setHeader("Content-Type", contentType);
		try {
			httppost.setHeader("Auth-Token", TGTOfUser);

			HttpResponse response = httpclient.execute(httppost);
			if (response != null) {

				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					headersinfo += "[" + header.getName() + " ] : ["
							+ header.getValue() + "]\n";
					// A non-numeric header value throws NumberFormatException, which the outer
					// catch turns into ERROR.
					if (header.getName().trim()
							.equalsIgnoreCase("X-Total-Elements")) {
						totalRecordingsForThisUser = Integer.parseInt(header
								.getValue());
					}

				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG,
						"Content Type: "
								+ response.getEntity().getContentType());

				Log.d(LOG_TAG,
						"Status Code: "
								+ response.getStatusLine().getStatusCode());
				// Any status other than 200 is broadcast as ERROR and leaves the local database
				// untouched.
				if (response.getStatusLine().getStatusCode() == 200) {

					try {
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent(), "UTF-8"));

						// Only the first line of the body is read and parsed as the JSON array.
						String responseJSONString = bufferedReader.readLine();
						// Set when parsing fails, so the ERROR already broadcast is not followed
						// by an ALL_RECS broadcast.
						boolean handledException = false;
						if (responseJSONString != null) {

							try {
								Log.d(LOG_TAG, responseJSONString);

								// A literal "null" body counts as no data: nothing is saved or
								// deleted, but ALL_RECS is still sent.
								if (!responseJSONString
										.equalsIgnoreCase("null")) {

									Gson gson = CommonUtils
											.getGsonInstanceForDateTreatedAsLong();
									Type collectionType = new TypeToken<List<Presentationv2>>() {
									}.getType();
									List<Presentationv2> recListFromServer = gson
											.fromJson(responseJSONString,
													collectionType);

									// If the parse yields null, no uuid leaves the cross-check
									// list, so the loop below deletes every listed local
									// recording.
									if (recListFromServer != null) {
										for (Presentationv2 rec : recListFromServer) {
											getRecordingFromJsonAndUpdateDatabase(rec);
										}
									}

									// delete recordings that are no longer present for the user on the server from the local DB
									for (String uuid : crossCheckRecordingsWithLocalAndServerForThisUser)
										deleteRecordingFromLocalDB(uuid);

								}
							} catch (Exception e) {
								handledException = true;
								e.printStackTrace();
								whatToDoNext(ERROR);
							}
						}

						// Also reached when readLine returned null for an empty body, so an empty
						// response is reported as a complete sync.
						if (!handledException) {
							Log.d(LOG_TAG,
									"All recordings are laoded to the local DB. Total : "
											+ totalRecordingsForThisUser
											+ "/ loaded successfully : "
											+ tillNowObtainedRecordings);
							whatToDoNext(ALL_RECS);
						}

					} catch (Exception e) {
						e.printStackTrace();
						whatToDoNext(ERROR);
					}
				} else
					whatToDoNext(ERROR);
			}

		} catch (SocketTimeoutException e) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to SocketTimeoutException",
					e.getCause());
			e.printStackTrace();
			whatToDoNext(ERROR);
		} catch (ConnectTimeoutException e) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to ConnectTimeoutException",
					e.getCause());
			e.printStackTrace();
			whatToDoNext(ERROR);
		} catch (Exception ex) {
			isRecordingsObtainedForUser = false;
			Log.e(LOG_TAG, "Can't sync due to some other exception",
					ex.getCause());
			ex.printStackTrace();
			whatToDoNext(ERROR);
		} finally {
			// Releases the client's connections on every path, including after exceptions.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Applies one server presentation to the local DB: removed ones are deleted locally, known
	 * uuids are updated in place keeping their row id, and new ones are inserted with sync status
	 * 1 and get their poster downloaded. Any exception is printed and swallowed, so one bad entry
	 * does not stop the rest of the list.
	 */
	private void getRecordingFromJsonAndUpdateDatabase(Presentationv2 recordingfromJson) {
		RecordingMeta recToBeLoaded = null;

		try {
			if (recordingfromJson != null) {
				// Removing the uuid marks it as still present on the server, even when the entry
				// is flagged removed, so the final sweep does not handle it twice.
				crossCheckRecordingsWithLocalAndServerForThisUser
						.remove(recordingfromJson.getUuid());
				
				boolean isRemovedOnServer = recordingfromJson.getRemoved();

				
				if(isRemovedOnServer){
					deleteRecordingFromLocalDB(recordingfromJson.getUuid());
				}
				else{
					
				recToBeLoaded = CommonUtils
						.formRecrdingMetaFromPresentation(recordingfromJson);

				RecordingMeta previousRecordDetail = recordingsDatabaseHandler
						.getRecordingByUuid(recToBeLoaded.getUuid());
				if (previousRecordDetail != null) {
					/*
					 * Update the stored recording but keep its current sync
					 * status, unless that status is 0.
					 */
					recToBeLoaded.setId(previousRecordDetail.getId());
					// Example: a stored status of 0 is saved as 3, while a stored status of 2
					// stays 2.
					recToBeLoaded
							.setIsSyncedWithServer((previousRecordDetail
									.getIsSyncedWithServer() == 0) ? 3
									: previousRecordDetail
											.getIsSyncedWithServer());
					recordingsDatabaseHandler.saveRecording(recToBeLoaded,
							false);
				} else {
					// save the recording details of the Recordings
					recToBeLoaded
							.setIsSyncedWithServer(1);
					// The returned record is kept because the poster path below is built from its
					// id.
					recToBeLoaded = recordingsDatabaseHandler.saveRecording(
							recToBeLoaded, false);

					// save thumbnail
					getPosterOfRecording(recToBeLoaded);

					// inform the caller if buffer of 16 records are obtained
					if (tillNowObtainedRecordings % NUM_RECS_PER_REFRESH == 0) {
						whatToDoNext(SINGLE_REC);
					}

				}
				}
				tillNowObtainedRecordings ++;
			}
		} catch (Exception e) {
			isRecordingsObtainedForUser = false;
			e.printStackTrace();
		}

	}

	/**
	 * Downloads the poster addressed by the recording's uuid, width and height into
	 * PATH_TO_SAVED_RECS/<id>/poster/poster.png in 2 KB chunks. On failure both streams are closed
	 * and a partly written file is deleted; nothing is rethrown, so a missing poster does not fail
	 * the sync.
	 */
	private void getPosterOfRecording(RecordingMeta recToBeLoaded) {
		File path = new File(
				GlobalConstants.PATH_TO_SAVED_RECS + "/"
						+ recToBeLoaded.getId() + "/poster");
		// mkdirs also creates the id directory when it is missing.
		if (!path.exists())
			path.mkdirs();

		InputStream is = null;
		OutputStream os = null;
		try {
			is = (InputStream) new URL(
					"http://keratin.studio.example/ws/v2/presentation/thumbnail/"
							+ recToBeLoaded.getUuid() + "/"
							+ recToBeLoaded.getWidth() + "/"
							+ recToBeLoaded.getHeight() + "/poster")
					.getContent();
			os = new FileOutputStream(path + "/poster.png");

			byte[] b = new byte[2048];
			int length;

			while ((length = is.read(b)) != -1) {
				os.write(b, 0, length);
			}

			is.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			// A non-null output stream means the file was created and may hold partial data.
			if (os != null)
				new File(path, "poster.png").delete();
		}

	}

	/**
	 * Removes the recording's files directory, named by its row id, and then its DB row; an
	 * unknown uuid does nothing.
	 */
	private void deleteRecordingFromLocalDB(final String uuid) {
		RecordingMeta recToBeDeleted = recordingsDatabaseHandler
				.getRecordingByUuid(uuid);
		if (recToBeDeleted != null) {
			FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_SAVED_RECS,
					recToBeDeleted.getId().toString());
			recordingsDatabaseHandler.deleteRecording(recToBeDeleted);
		}
	}

	/**
	 * This method notifies any caller who listens to the intent.
	 * 
	 * This takes care of sending the result of the function
	 * "getRecordingsFromServer" back to the caller.
	 * 
	 * @param purpose
	 *            : to inform if stuff was done or not.
	 */
	private void whatToDoNext(int purpose) {

		// Every case sends this same action; receivers tell the cases apart by which boolean extra
		// is present and its value.
		Intent intentToBroadcast = new Intent();
		intentToBroadcast
				.setAction("com.lanvevan.create.activities.intent.action.GET_USER_RECORDINGS_FROM_SERVER_RESPONSE");
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		switch (purpose) {
		case SINGLE_REC:
			intentToBroadcast.putExtra(OBTAINED_SINGLE_REC, true);
			break;
		case ALL_RECS:
			// Success saves a sync entry with the current time and status 3 and then closes the
			// database.
			SyncWithServer syncWithServer = new SyncWithServer();
			syncWithServer.setUserId(userId);
			syncWithServer.setLastSyncedOn(new Date());
			syncWithServer
					.setSyncStatus(3);
			recordingsDatabaseHandler.saveSyncWithServer(syncWithServer);
			intentToBroadcast.putExtra(OBTAINED_ALL_RECS, true);
			recordingsDatabaseHandler.closeDatabase();
			break;
		// Failure also saves status 3 but sets the sync time only when there was no earlier entry
		// or it had no time; otherwise the new entry is saved without one. The false extra
		// separates this case from success.
		case ERROR:
			SyncWithServer syncWithServerOld = recordingsDatabaseHandler
			.getSyncWithServerByUserId(userId);
			
			syncWithServer = new SyncWithServer();
			syncWithServer.setUserId(userId);
			if(syncWithServerOld != null) {
				if (syncWithServerOld.getLastSyncedOn() == null){
					syncWithServer.setLastSyncedOn(new Date());
				}
			} else {
				syncWithServer.setLastSyncedOn(new Date());
			}
			syncWithServer
					.setSyncStatus(3);
			recordingsDatabaseHandler.saveSyncWithServer(syncWithServer);
			intentToBroadcast.putExtra(OBTAINED_ALL_RECS, false);
			recordingsDatabaseHandler.closeDatabase();
			break;
		}
		// Sent after any sync entry of this call has been saved.
		sendBroadcast(intentToBroadcast);

	}
}
