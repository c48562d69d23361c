package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.ReplayFromServerExternalRec;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.Resource;
import com.lanvevan.present.dto.shared.ResourceImage;
import com.lanvevan.present.dto.shared.ResourceShape;
import com.lanvevan.present.dto.shared.ResourceVideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one recording per intent on the IntentService worker thread. Steps: GET the
 * presentation for its signed events URL, download events.json, POST the resource map to get file
 * URLs, download each file, save the sync status, then broadcast the result.
 */
public class GetRecordingFilesFromServerService extends IntentService {

	private static String LOG_TAG = 
		GetRecordingFilesFromServerService.class.getSimpleName();	

	public static final String RECORDING_PASSWORD = "RECORDING_PASSWORD";

	/**
	 * object representation of recording, obtained from json received from server
	 */
	Recording recording = null;

	/**
	 * URL of json file of recording, obtained from server response
	 */
	String urlForJSON = null;
	/**
	 * uuid of recording to be downloaded from server
	 */
	private String uuidOfRecording = null;
	/**
	 * password of recording to be downloaded from server,
	 * specified to obtain a recording to be replayed that was marked password protected
	 */
	private String passwordOfRecordingIfAny = null;
	/**
	 * path of the folder where the recording files need to be stored
	 */
	private String pathToRec;
	/**
	 * used to hold whether downloading recording that needs to be replayed
	 */
	private boolean downloadingToReplayExternalRecording = false;
	/**
	 * holding recording's meta object to be updated when files have been downloaded
	 */
	RecordingMeta recordingMeta;

	/**
	 * db to save a replayFromServerExternalRec object when a recording is downloaded to be replayed
	 */
	private RecordingsDatabaseHandler recordingsDatabaseHandler;

	/**
	 * the hashmap to be supplied in http post to the server to obtain urls of resources of recordings
	 */
	HashMap<String, String> resourcesRequestHashMap = new HashMap<String, String>();

	/**
	 * REST api to download the presentation json from the server
	 */
	private String URI = 
		"https://server.example/rest/v1/presentation/{uuid}";

	/**
	 * REST api to get the downloadable urls needed to download a recording's resources from the server
	 */
	private String RESOURCES_URI = 
		"https://server.example/rest/v1/presentation/{uuid}/resources?secured=true";

	/**
	 * the server id of the recording just downloaded
	 */
	private Long recordingServerId = 0L;
	/**
	 * the server title of the recording just downloaded
	 */
	private String recordingServerTitle = null;

	/**
	 * checker to find out if download has failed because recording was deleted on server
	 */
	private boolean isRecDeletedAndCantDownload = false;
	/**
	 * specifies what could be the reason of unsuccessful downloading recording from server
	 */
	private int errorReason = -1;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public GetRecordingFilesFromServerService() {
		super("GetRecordingFilesFromServerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The fields hold per-intent state, so they are reset before each intent is processed.
		errorReason = -1;
		downloadingToReplayExternalRecording = false;
		resourcesRequestHashMap.clear();
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);

		Bundle bundle = intent.getExtras();
		downloadingToReplayExternalRecording = 
			intent.getBooleanExtra("EXTERNAL_REC", false);

		passwordOfRecordingIfAny = intent.getStringExtra("REC_PASSWORD");

		/**
		 * if the recording is not an external recording,
		 * obtain recordingMeta object from bundle supplied by the calling activity
		 * else obtain the uuid of the recording from bundle supplied by the activity
		 */
		if (downloadingToReplayExternalRecording){
			uuidOfRecording = intent.getStringExtra("RECORDING_UUID");
		} else {
			recordingMeta = bundle.getParcelable("RECORDING");

			if (recordingMeta != null){
				uuidOfRecording = recordingMeta.getUuid();
				// Local recordings are stored under their local id, not the server id.
				pathToRec = GlobalConstants.PATH_TO_SAVED_RECS + "/" + recordingMeta.getId();
				// For a locally known recording, the stored password replaces any REC_PASSWORD
				// extra read above.
				passwordOfRecordingIfAny = recordingMeta.getPassword();
			}
		}

		// Reset both templates on every intent. These fields outlive a single intent, so without
		// the reset the {uuid} placeholder would already be replaced and a second "?accessKey="
		// could be appended to the previous URL.
		URI = "https://server.example/rest/v1/presentation/{uuid}";
		RESOURCES_URI = "https://server.example/rest/v1/" + 
			"presentation/{uuid}/resources?secured=true";

		URI = URI.replace("{uuid}", uuidOfRecording);
		RESOURCES_URI = RESOURCES_URI.replace("{uuid}", uuidOfRecording);
		isRecDeletedAndCantDownload = false;

		/**
		 * get the downloadable url of recording's json from server
		 */
		getRecordingJSONURL();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		recordingsDatabaseHandler = null;
	}

	/**
	 * used to get the downloadable url of recording's json to be downloaded, from the server
	 */
	private void getRecordingJSONURL(){
		if (passwordOfRecordingIfAny != null && !passwordOfRecordingIfAny.isEmpty()) {
			// Uri.encode keeps characters of the password such as '&' or '=' from breaking the
			// query string.
			URI = URI + "?accessKey=" + Uri.encode(passwordOfRecordingIfAny);
		}

		// Create a new HttpClient
		HttpParams httpParameters = new BasicHttpParams();
		// Connect timeout is 5000 ms and read timeout is 120000 ms. Either timeout ends in
		// unableToDownload.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 120000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpGet httppost = new HttpGet(URI);
		
		/**
		 * set auth token if there is any
		 */
		SharedPreferences sharedPrefs = PreferenceManager.
				getDefaultSharedPreferences(this.getApplicationContext());

			String TGTOfUser = 
				sharedPrefs.getString("CASTGC", null);
			if (TGTOfUser != null) {
				httppost.setHeader("Auth-Token", TGTOfUser);
			}

			try {
				// Execute HTTP Get Request
				HttpResponse response = httpclient.execute(httppost);
				if (response != null)
				{
					String headersinfo = "Headers:\n";
					for (Header header : response.getAllHeaders()) {
						headersinfo += 
							"[" + header.getName() + " ] : [" + header.getValue() +"]\n";
					}
					Log.d(LOG_TAG, headersinfo);
					Log.d(LOG_TAG, "Content Type: "+response.getEntity().getContentType()+"");
					Log.d(LOG_TAG, "Status Code: "+response.getStatusLine().getStatusCode()+"");



					if (response.getStatusLine().getStatusCode() == 200){
						try {
							BufferedReader in = new BufferedReader(
									new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							// The body is expected as JSON on a single line; only the first line
							// is parsed.
							String responseString = in.readLine();
							if (responseString != null) {
								Gson gson = CommonUtils.getGsonInstanceForDateTreatedAsLong();
								Presentationv2 presentation = gson.fromJson(responseString, 
										Presentationv2.class);
								if (presentation != null){
									recordingServerId = presentation.getId();
									recordingServerTitle = presentation.getTitle();
									urlForJSON = presentation.getSignedEventsFile();

									/**
									 * once the URL of the json has been obtained, initiate download of the files
									 */
									initiateDownloadOfRecordingFiles();		    				
								} else {
									unableToDownload();
								}
							} else {
								unableToDownload();
							}
						} catch (Exception e) {
							e.printStackTrace();
							unableToDownload();
						}
					} else if (response.getStatusLine().getStatusCode() == 401) {
						// A 401 sends only this PASSWORD_NEEDED broadcast, not the IS_SYNCED
						// broadcast from whatToDoNext, so the receiver can ask for a password and
						// start the service again.
						updateToNotSyncedStatus();

						// broadcast a message to indicate that the sync was unsuccessful and need a password to proceed
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanvevan.create.activities.intent.action.SYNC_RECORDING_RESPONSE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("REC_UUID", uuidOfRecording);
						broadcastIntent.putExtra("EXTERNAL_REC", downloadingToReplayExternalRecording);
						broadcastIntent.putExtra("PASSWORD_NEEDED", true);
						this.sendBroadcast(broadcastIntent);
					} else if (response.getStatusLine().getStatusCode() == 404) {
						// Set before unableToDownload so that whatToDoNext adds
						// REC_CANT_DOWNLOAD_IS_DELETED to the failure broadcast.
						isRecDeletedAndCantDownload = true;
						unableToDownload();
					} else {
						unableToDownload();
					}
				} else {
					unableToDownload();
				}
			} catch (SocketTimeoutException e) {
				Log.e(LOG_TAG, "Can't get response due to SocketTimeoutException", e.getCause());
				e.printStackTrace();
				unableToDownload();
			}catch (ConnectTimeoutException e) {
				Log.e(LOG_TAG, "Can't get response due to ConnectTimeoutException", e.getCause());
				e.printStackTrace();
				unableToDownload();
			} catch(Exception e) {
				e.printStackTrace();
				unableToDownload();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
	}

	/**
	 * initiates download of recording's json
	 */
	private void initiateDownloadOfRecordingFiles(){
		if (downloadingToReplayExternalRecording) {
			// External recordings are stored under the server id, which is only known once the
			// presentation response has been parsed. Example: server id 42 gives
			// PATH_TO_REPLAY_EXTERNAL_RECS + "/42".
			pathToRec = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/" + recordingServerId;
		}

		getRecordingJSONWithTheURLObtained(urlForJSON);
	}

	/**
	 * Does nothing when the URL is null. Otherwise downloads events.json, decodes it into
	 * recording, and then requests the resource URLs.
	 */
	private void getRecordingJSONWithTheURLObtained (String urlForFile) {
		try {
			if (urlForFile != null) {
				boolean isJsonFileGot =
						getFileWithTheURLObtained(urlForFile, "events.json", "JSON");

				if (isJsonFileGot) {
					// Same path that getFileWithTheURLObtained wrote to:
					// pathToRec/JSON/events.json.
					FileInputStream fIn = new FileInputStream(new File(pathToRec + "/" + 
							"JSON" + "/" + "events.json"));
					InputStreamReader inputStreamReader = new InputStreamReader(fIn);

					/**
					 * load the events.json file into a buffered reader and pass it to JsonizerImpl
					 * so that the reader can return the json object represented inside the file
					 */
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String line = null; 
					StringBuilder sb = new StringBuilder();

					// Lines are joined without newlines. JSON parsing does not depend on them.
					while((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}
					bufferedReader.close();

					Jsonizer jsonizer = new JsonizerImpl();

					/**
					 * decode the json to a recording object
					 */
					recording = jsonizer.decodeRecording(sb.toString());

					/**
					 * obtain urls of resources from the server
					 */
					getRecordingResourcesURLs();
				} else {
					Log.d(LOG_TAG, "Unable to get json file");
					unableToDownload();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			unableToDownload();
		}
	}

	/**
	 * Writes urlForFile to pathToRec/fileParentFolderName/fileName and creates the folder if
	 * needed. Returns false when the URL is null, the name escapes the folder, or any exception
	 * occurs.
	 */
	private boolean getFileWithTheURLObtained (String urlForFile, 
			String fileName, String fileParentFolderName) {
		boolean obtainedFile = false;
		if (urlForFile != null) {
			File thumbnailFolder = 
					new File(pathToRec + "/" + fileParentFolderName);
			if (!thumbnailFolder.exists()) {
				thumbnailFolder.mkdirs();
			}

			try {
				File outputFile = new File(thumbnailFolder + "/" + fileName);
				String folderPath = thumbnailFolder.getCanonicalPath() + File.separator;
				// A file name that comes from the recording's resources, such as "../x", could
				// resolve outside the target folder; such files are skipped and reported as not
				// obtained. The trailing separator keeps a sibling such as "resources2" from
				// passing a "resources" prefix test.
				if (!outputFile.getCanonicalPath().startsWith(folderPath)) {
					Log.d(LOG_TAG, "File name outside of recording folder: " + fileName);
					return false;
				}
				URL url = new URL(urlForFile);
				// Closes both streams, also when the copy fails; a failed close throws too, and
				// the catch then reports the file as not obtained.
				FileUtils.copyInputStreamToFile((InputStream) url.getContent(), outputFile);
				obtainedFile = true;
			} catch (Exception e) { 
				obtainedFile = false;
				e.printStackTrace();
			}
		}
		return obtainedFile;
	}

	/**
	 * obtain the urls needed to download resources of the recording
	 * by supplying a hashmap to the server
	 */
	private void getRecordingResourcesURLs(){
		/**
		 * the contract with the server to obtain a mp3 url: "AUDIO_MP3" : "audio.mp3"
		 */
		resourcesRequestHashMap.put("AUDIO_AAC", "audio.m4a");
		// The three audio keys are fixed. The response is matched on the same keys (ignoring case)
		// to choose the local audio file names.
		resourcesRequestHashMap.put("AUDIO_MP3", "audio.mp3");
		resourcesRequestHashMap.put("AUDIO_OGG", "audio.ogg");

		/**
		 * create the hashmap with resources' names and ids
		 * id of resource is supplied by the server to identify the resource file whose url is needed
		 * name of resources is IMPORTANT to be saved in the hashmap's value because the urls
		 * obtained from the server uses the names to return genuine downloadable resource specific url
		 */
		if (recording.getResources() != null){
			for (Resource r : recording.getResources()) {
				if (r instanceof ResourceImage) {
					ResourceImage ri = (ResourceImage) r;
					// Key is the resource id as a string; the value is the file name the resource
					// is saved under in the "resources" folder.
					resourcesRequestHashMap.put(ri.getId().toString(), ri.getFilename());
				}
				if (r instanceof ResourceShape) {
					ResourceShape ri = (ResourceShape) r;
					resourcesRequestHashMap.put(ri.getId().toString(), ri.getFilename());
				}
				if (r instanceof ResourceVideo) {
					ResourceVideo ri = (ResourceVideo) r;
					// For videos, the MPEG file name is the one requested and saved.
					resourcesRequestHashMap.put(ri.getId().toString(), ri.getMpegFile());
				}
			}
		}

		// The map becomes the JSON body of the POST, with resource ids or audio keys mapped to
		// file names.
		JSONObject requestMapJSONObject = new JSONObject(resourcesRequestHashMap);
		String contentType = "application/json";

		// Create a new HttpClient and Post Header
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 120000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String contentTypeGet = "application/json";

		HttpPost httppost = new HttpPost(RESOURCES_URI);
		httppost.setHeader("Content-Type", contentType);
		httppost.setHeader("Accept", contentTypeGet);

		try {
			/**
			 * attach the POST request with the JSONObject containing the hashmap
			 */
			httppost.setEntity(new StringEntity(requestMapJSONObject.toString()));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			if (response != null)
			{
				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					headersinfo += "[" + header.getName() + " ] : [" + header.getValue() +"]\n";
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: "+response.getEntity().getContentType()+"");
				Log.d(LOG_TAG, "Status Code: "+response.getStatusLine().getStatusCode()+"");

				if (response.getStatusLine().getStatusCode() == 200){
					try {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						// As with the presentation request, only the first line of the response is
						// parsed as JSON.
						String responseString = in.readLine();
						if (responseString != null) {
							JSONObject responseJSONObject = new JSONObject(responseString);
							/**
							 * pass the JSONObject containing the urls of resources obtained to get the resources
							 */
							getRecordingFilesWithTheURLsObtained(responseJSONObject);		    	    				
						} else {
							unableToDownload();
						}
					} catch (Exception e) {
						e.printStackTrace();
						unableToDownload();
					}
				} else {
					unableToDownload();
				}
			}
		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG, "Can't get files due to SocketTimeoutException", e.getCause());
			e.printStackTrace();
			unableToDownload();
		}catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, "Can't get files due to ConnectTimeoutException", e.getCause());
			e.printStackTrace();
			unableToDownload();
		} catch(Exception e) {
			e.printStackTrace();
			unableToDownload();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Using the JSONObject of urls, get resources from the server for the downloaded recording
	 * JSONObject key is the id of the resource file (audio item to be included)
	 * JSONObject value is the url of the resource on the server
	 * @param resourcesURLsJsonObject
	 */
	private void getRecordingFilesWithTheURLsObtained(JSONObject resourcesURLsJsonObject){
		/**
		 * keep track of how many audio, images, videos have been physically downloaded
		 */
		int filesPhysicallyDownloaded = 0;
		// Each key is either an audio key or a resource id from the request map.
		Iterator<String> itr = resourcesURLsJsonObject.keys();
		try {
			while(itr.hasNext()) {
				String key = itr.next();
				String urlForFile = resourcesURLsJsonObject.getString(key);

				/**
				 * audio items go to the audio folder, other resources to the resources folder
				 */
				if (key.equalsIgnoreCase("AUDIO_AAC")) {
					boolean obtainedAudioFile = getFileWithTheURLObtained(urlForFile, "audio.m4a", 
							"audio");
					if (obtainedAudioFile) {
						filesPhysicallyDownloaded++;
					}
				} else if (key.equalsIgnoreCase("AUDIO_MP3")) {
					boolean obtainedAudioFile = getFileWithTheURLObtained(urlForFile, "audio.mp3", 
							"audio");
					if (obtainedAudioFile) {
						filesPhysicallyDownloaded++;
					}
				} else if (key.equalsIgnoreCase("AUDIO_OGG")) {
					boolean obtainedAudioFile = getFileWithTheURLObtained(urlForFile, "audio.ogg", 
							"audio");
					if (obtainedAudioFile) {
						filesPhysicallyDownloaded++;
					}
				} else {
					// The response key must match a resource id sent in the request, because the
					// local file name is looked up by that key in resourcesRequestHashMap.
					boolean obtainedOtherResourceFile = getFileWithTheURLObtained(urlForFile, resourcesRequestHashMap.get(key), 
							"resources");
					if (obtainedOtherResourceFile) {
						filesPhysicallyDownloaded++;
					}
				}
			}

			/**
			 * check how many resources were physically downloaded
			 * if fewer files were downloaded than the server gave urls for, there was an error
			 */
			int numberOfResourcesNeeded = resourcesURLsJsonObject.length();
			if (filesPhysicallyDownloaded < numberOfResourcesNeeded) {
				unableToDownload();
				return;
			}

			/**
			 * was the task a successful sync from server?
			 * or was it for replaying an external recording?
			 */
			if (!downloadingToReplayExternalRecording) {
				// Status 3 is written after downloading, and updateToNotSyncedStatus writes 1 on
				// failure.
				recordingMeta.setIsSyncedWithServer(3);
				recordingMeta = recordingsDatabaseHandler.saveRecording(recordingMeta, false);
			} else if (downloadingToReplayExternalRecording && uuidOfRecording != null) {
				ReplayFromServerExternalRec replayFromServerExternalRec = new ReplayFromServerExternalRec();
				replayFromServerExternalRec.setRecUuid(uuidOfRecording);
				replayFromServerExternalRec.setRecServerId(recordingServerId);
				replayFromServerExternalRec.setRecServerTitle(recordingServerTitle);
				replayFromServerExternalRec.setSyncStatus(3);

				recordingsDatabaseHandler.saveReplayFromServerExternalRec(replayFromServerExternalRec);

			}

			whatToDoNext(true);
		} catch (JSONException e) {
			e.printStackTrace();
			unableToDownload();
		}
	}

	/**
	 * For an external recording, only the uuid and status are saved here, because the server id
	 * and title may not be known yet.
	 */
	private void updateToNotSyncedStatus(){
		if (!downloadingToReplayExternalRecording) {
			recordingMeta.setIsSyncedWithServer(1);
			recordingMeta = recordingsDatabaseHandler.
					saveRecording(recordingMeta, false);
		} else {
			ReplayFromServerExternalRec replayFromServerExternalRec = new ReplayFromServerExternalRec();
			replayFromServerExternalRec.setRecUuid(uuidOfRecording);
			replayFromServerExternalRec.setSyncStatus(1);

			recordingsDatabaseHandler.saveReplayFromServerExternalRec(replayFromServerExternalRec);
		}
	}

	private void unableToDownload(){
		updateToNotSyncedStatus();

		/**
		 * inform the activity about the unsuccessful sync
		 */
		whatToDoNext(false);
	}

	/**
	 * Closes the database before broadcasting. onHandleIntent creates a new handler for each
	 * intent, so the next intent is not affected.
	 */
	private void whatToDoNext(boolean isSynced){
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}

		if (downloadingToReplayExternalRecording && uuidOfRecording != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
					this.getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("SyncRecSuccessUuid_"+uuidOfRecording, isSynced);
			editor.putBoolean("SyncRecErrorUuid_"+uuidOfRecording, !isSynced);
			// commit() writes synchronously, so the per-uuid flags are stored before the broadcast
			// below reaches a receiver. Exactly one of the two flags is true.
			editor.commit();
		}

		/**
		 * inform the activity about the result of the sync
		 */
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanvevan.create.activities.intent.action.SYNC_RECORDING_RESPONSE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("IS_SYNCED", isSynced);
		if (!downloadingToReplayExternalRecording){
			// recordingMeta is only set for non-external recordings, so the id and title are added
			// only in that case.
			broadcastIntent.putExtra("REC_ID", recordingMeta.getId());
			broadcastIntent.putExtra("REC_TITLE", recordingMeta.getTitle());
		}
		broadcastIntent.putExtra("REC_UUID", uuidOfRecording);
		broadcastIntent.putExtra("EXTERNAL_REC", downloadingToReplayExternalRecording);
		if (isRecDeletedAndCantDownload) {
			broadcastIntent.putExtra("REC_CANT_DOWNLOAD_IS_DELETED", isRecDeletedAndCantDownload);
		}
		broadcastIntent.putExtra("ERROR_REASON", errorReason);
		this.sendBroadcast(broadcastIntent);
	}
}
