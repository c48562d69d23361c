/*
 * Fetches the playlists belonging to the user named by an auth token with an HTTP GET on a
 * background thread, then posts the list and an error code to a Messenger. doInBackground decodes
 * a JSON array into List<PlaylistDTOParcelable> with a Gson that has a Date adapter. It sets
 * errorReason, which whatToDoNext reads once onPostExecute passes it the list. The token is the
 * only argument, at params[0].
 */
package com.lanvevan.create.utils.manage.playlists;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.utils.DateAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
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

public class AsyncGetPlaylistOfUserTask extends AsyncTask<Object, String, List<PlaylistDTOParcelable>> {
	public static final String GET_URL = "https://service.example/rest/v1/playlist/mine";

	private static String LOG_TAG = "AsyncGetPlaylistOfUserTask";
	private long playlistId;
	private boolean isRemovedOnServer = false;
	private Messenger messenger;
	// 0 no error, 1 server unreachable, 2 request rejected by server, 3 unexpected error
	private int errorReason = 0;

	public AsyncGetPlaylistOfUserTask(Messenger messenger) {
		this.playlistId = -1l;
		this.messenger = messenger;
	}

	@Override
	protected List<PlaylistDTOParcelable> doInBackground(Object... params) {
		List<PlaylistDTOParcelable> playlistList = null;
		// params must hold at least one element; a null token is allowed and just omits the
		// Auth-Token header.
		String TGTOfUser = (String) params[0];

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

		// The GET carries no body, so the Content-Type header describes nothing sent; it is the
		// Accept header that asks for JSON.
		final String FORM_PARAM_CONTENT_TYPE = "application/x-www-form-urlencoded";
		final String FORM_PARAM_CONTENT_TYPE_GET = "application/json";
		HttpGet httpGetRec = new HttpGet(GET_URL);

		httpGetRec.setHeader("Content-Type", FORM_PARAM_CONTENT_TYPE);

		httpGetRec.setHeader("Accept", FORM_PARAM_CONTENT_TYPE_GET);
		if (TGTOfUser != null) {
			httpGetRec.setHeader("Auth-Token", TGTOfUser);
		}

		// Execute
		try {
			// Timeouts use the same 5 s connect and 120 s read limits as the sibling tasks.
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
				// Any status other than 200, for example 401 or 404, sets errorReason 2 and leaves
				// the list null.
				if (response.getStatusLine().getStatusCode() == 200) {
					try {
						// get response
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(response
										.getEntity().getContent(), "UTF-8"));
						// Only the first line is read; an empty body leaves the list null while
						// errorReason stays 0, so receivers can get null with no error.
						String responseJSONString = reader.readLine();
						Log.d(LOG_TAG, String.valueOf(responseJSONString));
						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(Date.class, new DateAdapter());
						Gson gson = builder.create();
						// The anonymous TypeToken subclass keeps the generic element type, which a
						// plain class literal cannot express; without it Gson would not build
						// PlaylistDTOParcelable elements.
						Type collectionType = new TypeToken<List<PlaylistDTOParcelable>>() {
						}.getType();
						playlistList = responseJSONString != null ? 
								(List<PlaylistDTOParcelable>) gson.fromJson(responseJSONString, collectionType)
								: playlistList;
						
					} catch (Exception e) {
						e.printStackTrace();
						// A malformed body sets 3 and the list stays null.
						errorReason = 3;
					}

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

		// Non-null only after a 200 body parsed; a JSON "[]" gives an empty list with errorReason
		// 0.
		return playlistList;
	}

	@Override
	protected void onPostExecute(List<PlaylistDTOParcelable> result) {
		super.onPostExecute(result);

		whatToDoNext(result);
	}

	private void whatToDoNext(List<PlaylistDTOParcelable> result) {

		Message msg = Message.obtain();
		// What 34 identifies this reply; arg2 is left unset because this request has no
		// per-playlist id.
		msg.what = 34;
		msg.obj = result;
		msg.arg1 = errorReason;

		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
}
