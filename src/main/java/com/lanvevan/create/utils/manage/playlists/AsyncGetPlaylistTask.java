/*
 * Loads one playlist by its uuid with an HTTP GET on a background thread, optionally
 * authenticated, and posts it with an error code and the caller's task id to a Messenger. The
 * arguments are the uuid, a task id in any form CommonUtils.getIntFromObject accepts, and an
 * optional token third. A Gson with a Date adapter decodes a single-line JSON body. doInBackground
 * writes errorReason and checkTaskId, and whatToDoNext reads them after onPostExecute on the main
 * thread.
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
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.DateAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncGetPlaylistTask extends AsyncTask<Object, String, PlaylistDTOParcelable> {

	private static String LOG_TAG = "AsyncGetPlaylistTask";
	private final String GET_URL = "https://service.example/rest/v1/playlist/{uuid}";

	private Messenger messenger;
	private boolean isRemovedOnServer = false;
	/**
	 * Stays -1 until doInBackground reads the caller's id from params[1].
	 */
	private int checkTaskId = -1;
	private String playlistUuid = null;
	// 0 no error, 1 server unreachable, 2 request rejected by server, 3 unexpected error or not found
	private int errorReason = 0;

	public AsyncGetPlaylistTask(Messenger messenger) {
		this.messenger = messenger;
	}

	@Override
	protected PlaylistDTOParcelable doInBackground(Object... params) {

		// The uuid must be non-null: String.replace throws NullPointerException for a null
		// replacement, and the URL is built outside the try.
		playlistUuid = (String) params[0];

		// Unlike the sibling tasks, the id echoed in arg2 comes from the caller, not from the
		// playlist.
		checkTaskId = CommonUtils.getIntFromObject(params[1]);
		String TGTOfUser = null;
		// the auth token is optional and comes third
		if (params.length > 2) {
			TGTOfUser = (String) params[2];
		}
		PlaylistDTOParcelable playlist = null;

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
		// The uuid replaces the placeholder literally, for example "abc-1" gives
		// .../playlist/abc-1; it is not encoded, so characters that are illegal in a URI make the
		// HttpGet constructor throw outside the try.
		HttpGet httpGetRec = new HttpGet(GET_URL.replace("{uuid}", playlistUuid));

		httpGetRec.setHeader("Content-Type", FORM_PARAM_CONTENT_TYPE);
		httpGetRec.setHeader("Accept", FORM_PARAM_CONTENT_TYPE_GET);
		if (TGTOfUser != null) {
			httpGetRec.setHeader("Auth-Token", TGTOfUser);
		}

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
								new InputStreamReader(response
										.getEntity().getContent(), "UTF-8"));
						// Only the first line of the body is read, so the reply must be
						// single-line JSON.
						responseJSONString = reader.readLine();
						Log.d(LOG_TAG, String.valueOf(responseJSONString));
					} catch (Exception e) {
						e.printStackTrace();
						// When the body cannot be read, responseJSONString stays null, parsing is
						// skipped and the result is null with code 3.
						errorReason = 3;
					}
					if (responseJSONString != null) {
						try {
							GsonBuilder builder = new GsonBuilder();

							builder.registerTypeAdapter(Date.class, new DateAdapter());
							Gson gson = builder.create();
							// A JSON null literal parses to null without an exception, so the
							// result can be null while errorReason is 0.
							playlist = gson.fromJson(
									responseJSONString, PlaylistDTOParcelable.class);

						} catch (Exception e) {
							e.printStackTrace();
							errorReason = 3;
						}
					}
				} else if (response.getStatusLine().getStatusCode() == 404) {
					// A missing playlist shares code 3 with unexpected errors, so receivers cannot
					// tell the two apart from arg1 alone.
					errorReason = 3;
				} else {
					// Every other non-200 status, including authorization failures, counts as
					// rejected.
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
		} catch (UnknownHostException uhe) {
			Log.e(LOG_TAG, "Can't get details due to UnknownHostException",
					uhe.getCause());
			uhe.printStackTrace();
			errorReason = 1;
		} catch (Exception e) {
			e.printStackTrace();
			errorReason = 3;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		// Non-null only when a 200 body parsed to an object.
		return playlist;
	}

	@Override
	protected void onPostExecute(PlaylistDTOParcelable result) {
		super.onPostExecute(result);

		whatToDoNext(result);
	}

	private void whatToDoNext(PlaylistDTOParcelable result) {

		Message msg = Message.obtain();
		// What 31 marks this reply; arg2 carries the caller's task id as given.
		msg.what = 31;
		msg.obj = result;
		msg.arg1 = errorReason;
		msg.arg2 = checkTaskId;

		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
}
