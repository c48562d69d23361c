/*
 * Turns the items of an already-loaded playlist into RecordingMeta objects and posts them to a
 * Messenger. doInBackground makes no network call: it maps each item's embedded presentation
 * through CommonUtils and keeps the item order. A private helper can instead fetch one
 * presentation by id over HTTP and map it the same way, recording failures in errorReason.
 * onPostExecute sends the list with the playlist id so the receiver can match it to the request.
 */
package com.lanvevan.create.utils.manage.playlists;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncGetPlaylistRecordings extends AsyncTask<Object, String, List<RecordingMeta>> {

	/**
	 * The presentation id is appended directly to this base, for example id "abc" requests
	 * GET_REC_URL + "abc".
	 */
	public static final String GET_REC_URL = "https://service.example/ws/v3/presentation/";
	public static final String POSTER_URI = "https://service.example/ws/v2/presentation/thumbnail/";
	public static final int numberOfRecordingsPerPage = 20;

	private static String LOG_TAG = "AsyncGetPlaylistRecordings";
	private PlaylistDTOParcelable playlist;
	private Messenger messenger;
	// 0 no error, 1 server unreachable, 2 request rejected by server, 3 unexpected error
	private int errorReason = 0;
	/**
	 * The playlist id as int, returned in arg2; like any intValue narrowing, ids beyond the int
	 * range wrap.
	 */
	private int checkTaskId;

	public AsyncGetPlaylistRecordings(Messenger msg) {
		messenger = msg;
	}

	@Override
	protected List<RecordingMeta> doInBackground(Object... params) {
		// Stored in a field as well as used locally; params[0] must be a PlaylistDTOParcelable
		// with a non-null id.
		playlist = (PlaylistDTOParcelable) params[0];

		checkTaskId = playlist.getId().intValue();

		if (params.length > 1) {
			String TGT = (String) params[1];
		}

		// One entry per item in item order, so duplicate items give duplicate entries; a playlist
		// with no items yields an empty list, which is still sent.
		List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();
		for (PlaylistItemDTOParcelable playlistItem : playlist.getItems()) {
			// Nothing on this path sets errorReason, so replies from doInBackground always carry
			// 0.
			RecordingMeta recording = CommonUtils.formRecrdingMetaFromPresentationWithIdAlsoAdded(playlistItem.getPresentation()); 
			recordings.add(recording);
		}

		return recordings;
	}

	/**
	 * Returns null on 404, on any other non-200 status, on an empty or unreadable body and on
	 * parse failure. errorReason is 2 for non-404 rejections, 3 for parse errors and 1 for
	 * timeouts, while 404 and a read failure leave it unchanged.
	 */
	private RecordingMeta getRecordingMetaForUUID(String id, String TGT) {
		RecordingMeta recording = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		final String FORM_PARAM_CONTENT_TYPE = "application/x-www-form-urlencoded";
		final String FORM_PARAM_CONTENT_TYPE_GET = "application/json";
		// The id is concatenated without URL encoding, so it must already be valid in a URI path.
		HttpGet httpGetRec = new HttpGet(GET_REC_URL + id);

		httpGetRec.setHeader("Content-Type", FORM_PARAM_CONTENT_TYPE);
		httpGetRec.setHeader("Accept", FORM_PARAM_CONTENT_TYPE_GET);

		// Execute
		try {
			HttpResponse response = httpclient.execute(httpGetRec);
			if (response != null) {
				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					headersinfo += "[" + header.getName() + " ] : ["
							+ header.getValue() + "]\n";
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG,
						"Content Type: "
								+ response.getEntity().getContentType());
				Log.d(LOG_TAG,
						"Status Code: " + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseJSONString = null;
					try {
						// get response
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent(), "UTF-8"));
						responseJSONString = reader.readLine();
						Log.d(LOG_TAG, responseJSONString);
					} catch (Exception e) {
						// A failure while reading the body is only logged; errorReason keeps its
						// value and the method returns null.
						e.printStackTrace();
					}
					if (responseJSONString != null) {
						try {
							Gson gson = new Gson();

							Presentationv2 presentation = gson.fromJson(
									responseJSONString, Presentationv2.class);
							// Gson returns null for a JSON null literal, and in that case
							// recording stays null with no error code.
							if (presentation != null) {
								recording = CommonUtils.formRecrdingMetaFromPresentationWithIdAlsoAdded(presentation);
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorReason = 3;
						}
					}
				} else if (response.getStatusLine().getStatusCode() == 404) {
					// do nothing, just return null
				} else {
					errorReason = 2;
				}

			}

		} catch (SocketTimeoutException ste) {
			Log.e(LOG_TAG, "Can't get details due to SocketTimeoutException",
					ste.getCause());
			ste.printStackTrace();
			errorReason = 1;
		} catch (ConnectTimeoutException cte) {
			Log.e(LOG_TAG, "Can't get details due to ConnectTimeoutException",
					cte.getCause());
			cte.printStackTrace();
			errorReason = 1;
		} catch (Exception e) {
			e.printStackTrace();
			errorReason = 3;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return recording;
	}

	@Override
	protected void onPostExecute(List<RecordingMeta> result) {
		super.onPostExecute(result);

		// Nothing is sent for a null result or a null messenger; doInBackground here returns a
		// list even when it is empty.
		if (result != null) {

			Message msg = Message.obtain();
			// What 33 marks this reply, and arg2 lets the receiver match it to the playlist that
			// was requested.
			msg.what = 33;
			msg.obj = result;
			msg.arg1 = errorReason;
			msg.arg2 = checkTaskId;
			try {
				if (messenger != null) {
					messenger.send(msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

}
