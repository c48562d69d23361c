/*
 * Posts a login body to the auth-token endpoint on a background thread and, on a 200 response,
 * saves the user's profile fields and login time to the default shared preferences. doInBackground
 * sets the isUserAuthenticated field. AsyncTask then runs onPostExecute on the main thread, and
 * whatToDoNext sends that flag to the caller's Messenger as message 2.
 */
package com.lanvevan.create.utils.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NewAsyncLoginRequestTask extends AsyncTask<String, String, String> {
	public static final String URL = "https://api.service.example/ws/user/auth-token";

	private static String LOG_TAG = "AsyncLoginRequestTask";

	Context callerContext;
	Class destination;

	private String username;
	private Boolean isUserAuthenticated = false;
	private int errorReason = 0;

	private Messenger authenticateMessenger;

	public NewAsyncLoginRequestTask(Context context, Messenger messenger) {
		callerContext = context;
		authenticateMessenger = messenger;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the first argument is read, and it is sent unchanged as the request body, so it
		// must already be form-urlencoded to match the header set below.
		String TGTBody = params[0];
		HttpResponse response;
		String errorMsg = null;
		String contentType = "application/x-www-form-urlencoded";
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);		
		HttpPost httppost = new HttpPost(URL);
		httppost.setHeader("Content-Type", contentType);

		try {
			StringEntity entity = new StringEntity(TGTBody);
			httppost.setEntity(entity);
			
			response = httpclient.execute(httppost);
			// The response is handed to UserSessionSingleton before any null or status check, so
			// failed responses reach it too.
			UserSessionSingleton.getInstance().setHttpResponse(response);
			if (response != null) {
				String headersinfo = "Headers:\n";
				for(Header h: response.getAllHeaders()) {
					// cookie values carry the session and are kept out of the log
					String value = "Set-Cookie".equalsIgnoreCase(h.getName()) ? "***" : h.getValue();
					headersinfo += "[" + h.getName() + " ] : [" + value + "]\n";
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
				Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());


				// Any other status, such as 401 or 500, returns the incorrect-credentials text at
				// once, and the finally block still runs before that return completes.
				if(response.getStatusLine().getStatusCode() == 200) {
					// The flag is set before parsing and cleared in the catch below if reading or
					// parsing fails, so a 200 with a bad body counts as not authenticated.
					isUserAuthenticated = true;
					try {
						BufferedReader reader =
								new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

						String responseJSONString;
						try {
							// Only the first line of the body is read, so the JSON object must
							// arrive on a single line or the parse below fails.
							responseJSONString = reader.readLine();
						} finally {
							reader.close();
						}
						JSONObject responseJSONObj = new JSONObject(responseJSONString);

						SharedPreferences.Editor editor =
								PreferenceManager.getDefaultSharedPreferences(callerContext.getApplicationContext()).edit();

						editor.putString("email", responseJSONObj.getString("email"));
						editor.putString("firstName", responseJSONObj.getString("firstName"));
						editor.putString("lastName", responseJSONObj.getString("lastName"));
						// The id is read as a string and then parsed, so a non-integer id throws
						// NumberFormatException, which the catch turns into a failed login.
						editor.putInt("id", Integer.parseInt(responseJSONObj.getString("id")));
						Time now = new Time();
						now.setToNow();
						// toMillis(true) gives the current time in epoch milliseconds, ignoring
						// the daylight-saving flag.
						editor.putLong("timeLoggedIn", now.toMillis(true));
						editor.putString("syncRecsForThisUser", "true");

						// Nothing is stored until commit, so an exception on any earlier key
						// leaves the saved profile untouched.
						editor.commit();
					} catch (Exception e) {
						isUserAuthenticated = false;
						errorMsg = "Error authenticating! Please try again...";
						e.printStackTrace();
					}
				}
				else {
					isUserAuthenticated = false;
					return "Username or password is not correct...";
				}
			}
			else {
				isUserAuthenticated = false;
				errorMsg = "Error authenticating! Please try again...";
			}

		} catch (SocketTimeoutException ste) {
			errorReason = 1;
			isUserAuthenticated = false;
			errorMsg = "Can't authenticate due to SocketTimeoutException";
			Log.e("LOGIN", errorMsg, ste.getCause());
			ste.printStackTrace();
		} catch (ConnectTimeoutException cte) {
			errorReason = 1;
			isUserAuthenticated = false;
			errorMsg = "Can't authenticate due to ConnectTimeoutException";
			Log.e("LOGIN", errorMsg, cte.getCause());
			cte.printStackTrace();
		} catch (Exception e) {
			errorReason = 1;
			isUserAuthenticated = false;
			e.printStackTrace();
		} finally {
			// Shutting the connection manager down releases the client's connections on every
			// path, including the early return.
			httpclient.getConnectionManager().shutdown();
		}

		return errorMsg;
	}       


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		whatToDoNext();
	}

	private void whatToDoNext() {
		// A pooled Message is used: what is 2 and obj is the boxed flag, so the receiving handler
		// must cast obj to Boolean.
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = isUserAuthenticated;
		try {
			// If the receiver is gone, send throws RemoteException, which is only printed, and the
			// caller gets no result.
			authenticateMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
