/*
 * Posts an email and password as a form to the authentication endpoint in the background and hands
 * the response to onPostExecute on the UI thread. On a 200 status it parses the first body line as
 * JSON, saves the user's names, two cookie values and the login time to the default
 * SharedPreferences, and messages the callee with what 2 and a Boolean. Every failure instead
 * shows a dialog, and the same message, carrying false, is sent once the user taps OK. The
 * isUserAuthenticated field carries the result from the branch taken to whatToDoNext.
 */
package com.lanvevan.create.utils.authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AsyncLoginRequestTask extends AsyncTask<String, String, HttpResponse> {

	public static final String URL = "https://provost.example/ws/user/authenticate";
	Context callerContext;
	Class destination;
	
	/** Logging */
	private static String LOG_TAG = "AsyncLoginRequestTask";

	private String username;
	private Messenger authenticateMessenger;
	/**
	 * Becomes true only on a 200 status, and alertUser resets it to false, so the value sent
	 * matches the last branch taken.
	 */
	private Boolean isUserAuthenticated = false;

	public AsyncLoginRequestTask(Context context, Messenger messenger){
		callerContext = context;
		authenticateMessenger = messenger;
	}

	@Override
	protected HttpResponse doInBackground(String... strings) {
		// Callers pass the email first and the password second; fewer than two arguments throws
		// before any request is made.
		String username = strings[0];
		String password = strings[1];

		String contentType = "application/x-www-form-urlencoded";
		//Sets connection timeout and socket timeout
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Reads may wait up to 120000 ms, while connecting is still capped at 5000 ms.
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost httppost = new HttpPost(URL);

		HttpResponse response = null;

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("email", username));
		pairs.add(new BasicNameValuePair("password", password));

		httppost.setHeader("Content-Type", contentType);
		try {
			// UrlEncodedFormEntity percent-encodes the email and password fields with UTF-8 to
			// match the form content type set above.
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			response = httpclient.execute(httppost);
			// The response is parked in UserSessionSingleton; onPostExecute reads the one returned
			// by this call from its argument.
			UserSessionSingleton.getInstance().setHttpResponse(response);
		}
		catch (SocketTimeoutException ste){
			Log.e("LOGIN", "Can't authenticate due to SocketTimeoutException", ste.getCause());
			ste.printStackTrace();
		}
		catch (ConnectTimeoutException cte){
			Log.e("LOGIN", "Can't authenticate due to ConnectTimeoutException", cte.getCause());
			cte.printStackTrace();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		// Null after any caught exception; onPostExecute treats that as a failed attempt and shows
		// the retry dialog.
		return response;
	}

	@Override
	protected void onPostExecute(HttpResponse response){
		super.onPostExecute(response);

		if (response != null){
			Header headers[] = response.getAllHeaders();
			String headersinfo = "Headers:\n";
			for (Header header : headers) {
				// Session cookies are not written to the log
				String value = "Set-Cookie".equalsIgnoreCase(header.getName()) ? "<redacted>" : header.getValue();
				headersinfo += "[" + header.getName() + " ] : [" + value + "]\n";               
			}          
			Log.d(LOG_TAG, headersinfo);
			Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
			Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

			// Any other status, server errors included, is reported to the user as wrong
			// credentials.
			if (response.getStatusLine().getStatusCode() == 200) {
				// Set before parsing so that a successful parse sends true; if parsing throws,
				// alertUser flips it back to false.
				isUserAuthenticated = true;
				//Authentication successful
				//Parse response and write to sharedpreferences
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));
					String responseJSONString;
					try {
						// Only the first line of the body is parsed, so the server's JSON must be
						// on one line.
						responseJSONString = reader.readLine();
					} finally {
						reader.close();
					}
					JSONObject responseJSONObj = null;
					responseJSONObj = new JSONObject(responseJSONString);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(callerContext.getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();
					// Each key read here must be present; a missing one throws into the catch
					// below before commit, so nothing from this response is saved.
					String userName = responseJSONObj.getString("userName");
					editor.putString("username", userName);
					editor.putString("firstName", responseJSONObj.getString("firstName"));
					editor.putString("lastName", responseJSONObj.getString("lastName"));
					editor.putString("jsessionid", responseJSONObj.getString("jsessioncookie"));
					editor.putString("springrememberme", responseJSONObj.getString("remembermecookie")); 

					//saves the login start time
					Time serverTime = new Time();
					serverTime.setToNow();
					// Records the current time in milliseconds under timeLoggedIn, the same key
					// AsyncValidateTGTTask refreshes.
					editor.putLong("timeLoggedIn", serverTime.toMillis(true));
					editor.commit();

					// Success notifies the callee at once; the failure paths notify only after the
					// dialog is closed.
					whatToDoNext();

				} catch (Exception e) {
					e.printStackTrace();
					alertUser("Error authenticating! Please check your internet connection...");
				}
			}
			else {
				alertUser("Username or password is not correct...");
			}
		}
		else{
			alertUser("Error authenticating! Please try again...");
		}
	}

	/**
	 * Show an error dialog and notify the callee once it is dismissed
	 * @param msg
	 */
	private void alertUser(String msg){
		isUserAuthenticated = false;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(callerContext);
		alertDialogBuilder.setTitle("Login");

		//configure alerts
		alertDialogBuilder.setMessage(msg).setCancelable(false).setNeutralButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				whatToDoNext();
			}
		});

		//create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		//show alert dialog
		alertDialog.show();          
	}

	/**
	 * Message back result to callee
	 */
	private void whatToDoNext() {
		//Pass the authentication result as message object
		Message msg = Message.obtain();
		msg.what = 2;
		// obj carries a Boolean, which the handler for what 2 reads as the result.
		msg.obj = isUserAuthenticated;
		try {
			authenticateMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
