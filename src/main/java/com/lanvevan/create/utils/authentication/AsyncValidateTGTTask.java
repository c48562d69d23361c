/*
 * Posts a token as a plain-text body to the token-check endpoint in the background and reports the
 * outcome through a Messenger. doInBackground records the result in the isUserAuthenticated and
 * errorReason fields. On a 200 status it also refreshes timeLoggedIn in the default
 * SharedPreferences. onPostExecute then sends both fields in one message with what 2, the same
 * what value and Boolean obj that AsyncLoginRequestTask sends.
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

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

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

/**
 * 
 * This AsyncTask validates a TGT that is submitted to the servers 
 * in the request body. Messenger passed from callee will be used to 
 * notify on success or failure of the validation.
 *
 */
public class AsyncValidateTGTTask extends AsyncTask<String, String, String>{

	public static final String URL = "https://provost.example/ws/user/auth-token-check";
	Context callerContext;
	Class destination;

	/** Logging */
	private static String LOG_TAG = "AsyncValidateTGTTask";

	private String username;
	private Messenger authenticateMessenger;
	private Boolean isUserAuthenticated = false;
	/**
	 * Stays 0 for a 200 or 401 status. It becomes 4 for any other status or a null response, 5 for
	 * an unknown host, and 1 for timeouts and other exceptions.
	 */
	private int errorReason = 0;
		
	public AsyncValidateTGTTask(Context context, Messenger messenger){
		callerContext = context;
		authenticateMessenger = messenger;
	}

	@Override
	protected String doInBackground(String... strings) {
		String TGTBody = strings[0];

		String contentType = "text/plain";
		String errorMsg = null;

		//Sets connection timeout and socket timeout
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(URL);

		httppost.setHeader("Content-Type", contentType);
		try {
			httppost.setEntity(new StringEntity(TGTBody));
			HttpResponse response = httpclient.execute(httppost);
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
				int status = response.getStatusLine().getStatusCode(); 
				// These fields are written on the background thread and read in onPostExecute,
				// which AsyncTask runs only after doInBackground returns.
				if (status == 200) {
					isUserAuthenticated = true;
					try {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(callerContext.getApplicationContext());
						SharedPreferences.Editor editor = preferences.edit();

						//saves the login start time
						Time serverTime = new Time();
						serverTime.setToNow();
						editor.putLong("timeLoggedIn", serverTime.toMillis(true));
						// A failure while writing preferences is swallowed here, so the result
						// stays true even if timeLoggedIn was not refreshed.
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (status == 401){
					isUserAuthenticated = false;
				}
				else{
					isUserAuthenticated = false;
					errorReason = 4;
				}
			}
			else{
				isUserAuthenticated = false;
				errorReason = 4;
			}
		}
		catch(UnknownHostException uhe){
			isUserAuthenticated = false;
			errorReason = 5;
			errorMsg = "Can't authenticate due to UnknownHostException";
			Log.e("LOGIN", errorMsg, uhe.getCause());
			uhe.printStackTrace();
		}
		catch (SocketTimeoutException ste){
			isUserAuthenticated = false;
			errorReason = 1;
			errorMsg = "Can't authenticate due to SocketTimeoutException";
			Log.e("LOGIN", errorMsg, ste.getCause());
			ste.printStackTrace();
		}
		catch (ConnectTimeoutException cte){
			isUserAuthenticated = false;
			errorReason = 1;
			errorMsg = "Can't authenticate due to ConnectTimeoutException";
			Log.e("LOGIN", errorMsg, cte.getCause());
			cte.printStackTrace();
		}
		catch (Exception e1) {
			isUserAuthenticated = false;
			errorReason = 1;
			Log.e("LOGIN", "I am here", e1.getCause());
			e1.printStackTrace();
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
		// onPostExecute does not use the returned text; the result travels only through the two
		// fields.
		return errorMsg;
	}

	@Override
	protected void onPostExecute(String errorMsg) {
		super.onPostExecute(errorMsg);
		// Called on every completion, so the callee gets one message with the Boolean in obj and
		// the reason code in arg1.
		whatToDoNext();
	}

	/**
	 * Message back result to callee
	 */
	private void whatToDoNext() {
		//Pass the validation result as message object and the error reason as arg1
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = isUserAuthenticated;
		msg.arg1 = errorReason;
		try {
			authenticateMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
