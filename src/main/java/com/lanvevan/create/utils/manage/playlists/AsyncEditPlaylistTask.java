/*
 * Sends one playlist to the server as JSON in an HTTP PUT on a background thread, then reports the
 * outcome through a Messenger. doInBackground expects the playlist at params[0] and the auth token
 * at params[1]. It serializes the playlist with a Gson that has date and item adapters, and on
 * status 200 it parses the reply with the same Gson. It writes errorReason and checkTaskId, which
 * whatToDoNext reads after onPostExecute hands it the result on the main thread.
 */
package com.lanvevan.create.utils.manage.playlists;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.utils.DateAdapter;
import com.lanvevan.create.utils.PlaylistItemAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncEditPlaylistTask extends AsyncTask<Object, String, PlaylistDTOParcelable> {

	private static String LOG_TAG = "AsyncEditPlaylistTask";
	private final String GET_URL = "https://service.example/rest/v1/playlist/";

	/**
	 * Gets one reply per run; whatToDoNext sends without a null check, so this must be non-null.
	 */
	private Messenger messenger;
	// 0 no error, 1 server unreachable, 2 request rejected by server, 3 unexpected error
	private int errorReason = 0;
	/**
	 * The playlist id narrowed to int and echoed in arg2 so the receiver can match the reply to
	 * its request; intValue wraps, so an id of 2147483648 arrives as -2147483648.
	 */
	private int checkTaskId;

	public AsyncEditPlaylistTask(Messenger messenger) {
		this.messenger = messenger;
	}

	@Override
	protected PlaylistDTOParcelable doInBackground(Object... params) {

		// The playlist id is read outside the try, so a missing playlist or a null id throws out
		// of doInBackground before any request is made.
		PlaylistDTOParcelable playlist = (PlaylistDTOParcelable) params[0];
		String TGTOfUser = (String) params[1];

		checkTaskId = playlist.getId().intValue();

		// The connection must open within 5 s and each read must finish within 120 s; exceeding
		// either lands in the timeout catches with errorReason 1.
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

		final String FORM_PARAM_CONTENT_TYPE = "application/json";
		HttpPut httpPost = new HttpPut(GET_URL);
		httpPost.setHeader("Content-Type", FORM_PARAM_CONTENT_TYPE);
		httpPost.setHeader("Auth-Token", TGTOfUser);
		try {
			GsonBuilder builder = new GsonBuilder();
			// The reply is parsed with this same Gson, so the Date and item adapters apply both
			// when sending and when reading.
			builder.registerTypeAdapter(Date.class, new DateAdapter());
			builder.registerTypeAdapter(PlaylistItemDTOParcelable.class, new PlaylistItemAdapter());
			Gson gson = builder.create();
			String playlistJson = gson.toJson(playlist);
			// Set value in the entity
			StringEntity entity = new StringEntity(playlistJson, "UTF-8");
			httpPost.setEntity(entity);

			// Execute
			HttpResponse response = httpclient.execute(httpPost);
			if (response != null) {
				// The header dump is debug logging only and does not affect the result.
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
				// Only 200 counts as success; 400, 409 and every other status all set errorReason
				// 2 and leave playlist as the object that was sent.
				if (response.getStatusLine().getStatusCode() == 200) {
					BufferedReader reader = null;
					try {
						// get response
						reader = new BufferedReader(
								new InputStreamReader(response
										.getEntity().getContent(), "UTF-8"));
						// Only the first line of the body is read, so the reply must be
						// single-line JSON; an empty body yields null here and the sent playlist
						// is kept.
						String responseJSONString = reader.readLine();
						Log.d(LOG_TAG, String.valueOf(responseJSONString));
						playlist = responseJSONString != null ? 
								gson.fromJson(responseJSONString, PlaylistDTOParcelable.class) : playlist;
					} catch (Exception e) {
						e.printStackTrace();
						// A parse failure keeps the sent playlist as the result, so only arg1
						// shows that the server's copy was not read.
						errorReason = 3;
					} finally {
						// closeQuietly ignores a null reader, which happens when getContent threw
						// before the reader was built.
						IOUtils.closeQuietly(reader);
					}

				} else if (response.getStatusLine().getStatusCode() == 400) {
					errorReason = 2;
				} else if (response.getStatusLine().getStatusCode() == 409) {
					errorReason = 2;
				} else {
					errorReason = 2;
				}
			}

		} catch (SocketTimeoutException ste) {
			Log.e(LOG_TAG, "Can't edit playlist status due to SocketTimeoutException",
					ste.getCause());
			ste.printStackTrace();
			errorReason = 1;
		} catch (ConnectTimeoutException cte) {
			Log.e(LOG_TAG, "Can't edit playlist status due to ConnectTimeoutException",
					cte.getCause());
			cte.printStackTrace();
			errorReason = 1;
		} catch (Exception e) {
			e.printStackTrace();
			errorReason = 3;
		} finally {
			// Runs on every path, including exceptions, so each task's client releases its
			// connections.
			httpclient.getConnectionManager().shutdown();
		}

		// This is the server's copy only after a parsed 200 reply; otherwise it is the playlist
		// that was passed in, so receivers must check arg1.
		return playlist;
	}

	@Override
	protected void onPostExecute(PlaylistDTOParcelable result) {
		super.onPostExecute(result);

		whatToDoNext(result);
	}

	private void whatToDoNext(PlaylistDTOParcelable result) {
		Message msg = Message.obtain();
		// What 30 tells this reply apart from the sibling tasks' replies (31, 33, 34); arg1
		// carries the error code and arg2 the playlist id.
		msg.what = 30;
		msg.obj = result;
		msg.arg1 = errorReason;
		msg.arg2 = checkTaskId;
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			// A failed send is only logged, and the reply is lost.
			e.printStackTrace();
		}

	}

}
