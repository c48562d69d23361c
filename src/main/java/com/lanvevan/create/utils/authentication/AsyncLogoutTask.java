/*
 * Sends an HTTP DELETE to the logout endpoint with the token from the first argument appended to
 * the path, and logs the response headers, content type and status. doInBackground returns an
 * error text only when the connect or read timeout fires. Any response, whatever its status, and
 * any other exception give null. onPostExecute adds nothing beyond the base class, so no caller is
 * told the outcome.
 */
package com.lanvevan.create.utils.authentication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncLogoutTask extends AsyncTask<String, String, String>{

	public static final String URL = "https://provost.example/ws/user/auth-logout/";
	Context callerContext;

	/** Logging */
	private static String LOG_TAG = "AsyncLogoutTask";

	public AsyncLogoutTask(Context context){
		callerContext = context;
	}

	@Override
	protected String doInBackground(String... strings) {
		String TGTBody = strings[0];
		String errorMsg = null;

		//Sets connection timeout and socket timeout
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// The token is joined onto the path as it is, so it must already be valid in a URL path.
		HttpDelete httpDelete = new HttpDelete(URL + TGTBody);

		try {
			HttpResponse response = httpclient.execute(httpDelete);
			if (response != null){
				Header headers[] = response.getAllHeaders();
				String headersinfo = "Headers:\n";
				for (Header header : headers) {
					headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";               
				}          
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
				Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());
				response.getStatusLine().getStatusCode(); 
				// Returning from inside the try still runs the finally, so the connection manager
				// is shut down on this path too.
				return errorMsg;
			}
		}
		catch (SocketTimeoutException ste){
			errorMsg = "Can't logout due to SocketTimeoutException";
			Log.e("LOGOUT", errorMsg, ste.getCause());
			ste.printStackTrace();
		}
		catch (ConnectTimeoutException cte){
			errorMsg = "Can't logout due to ConnectTimeoutException";
			Log.e("LOGOUT", errorMsg, cte.getCause());
			cte.printStackTrace();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Reached only after a caught exception or a null response; a generic exception leaves
		// errorMsg null.
		return errorMsg;
	}

	@Override
	protected void onPostExecute(String errorMsg) {
		super.onPostExecute(errorMsg);
	}
}
