/*
 * Fetches the current announcement with an HTTP GET on a background thread and reports it to the
 * caller through a Messenger. doInBackground returns the first line of a 200 response body, or
 * null on any other status or failure. onPostExecute, on the UI thread, parses that line as JSON
 * into the announcement field, and then whatToDoNext sends it. Each run that reaches onPostExecute
 * sends one message with what 12, whose obj is the Announcement or null.
 */
package com.lanvevan.create.utils.announcement;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanvevan.create.dto.Announcement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This task will pull Create updated announcement from the servers. 
 * Messenger passed to it will be notified by the result.
 *
 */
public class GetAnnouncementAsyncTask extends AsyncTask<String, String, String> {
	
	private Messenger announcementMessenger;
	
	//URL from which announcement should be obtained
	public static String URL = "https://provost.example/ws/announcement";
	
	/** Logging */
	private static String LOG_TAG = "GetAnnouncementAsyncTask";
	
	//Announcement object
	private Announcement announcement = null;
	
	/**
	 * Constructor
	 * @param announcementMessenger from callee
	 */
	public GetAnnouncementAsyncTask(Messenger announcementMessenger){
		this.announcementMessenger = announcementMessenger;
	}

	@Override
	protected String doInBackground(String... strings) {
		// Sets connection timeout and socket timeout
		HttpParams httpParameters = new BasicHttpParams();
		// Connecting gives up after 5000 ms and a stalled read after 60000 ms; either timeout
		// lands in its catch below and the result stays null.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Instantiate http client and get
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(URL);

		String responseJSONString = null;
		try {
			HttpResponse response = httpclient.execute(httpGet);
			if (response != null){
				Header headers[] = response.getAllHeaders();
				String headersinfo = "Headers:\n";
				for (Header header : headers) {
					headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
				}
				
				if (response.getStatusLine().getStatusCode() == 200) {
					// Declared outside the try so the finally can close it; closeQuietly also
					// accepts the null left when getContent throws before assignment.
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent(), "UTF-8"));
						// Only the first line is kept, so the JSON has to arrive on one line for
						// onPostExecute to parse it.
						responseJSONString = reader.readLine();                
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						IOUtils.closeQuietly(reader);
					}
				}
			}
		} catch (SocketTimeoutException ste){
			Log.e(LOG_TAG, "Can't get announcement due to SocketTimeoutException", ste.getCause());
			ste.printStackTrace();
		}
		catch (ConnectTimeoutException cte){
			Log.e(LOG_TAG, "Can't get announcement due to ConnectTimeoutException", cte.getCause());
			cte.printStackTrace();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// The body is read inside this try, so the connection manager is shut down only after
			// the read is done.
			httpclient.getConnectionManager().shutdown();
		}

		return responseJSONString;

	}
	
	@Override
	protected void onPostExecute(String response){
		super.onPostExecute(response);

		String responseJSONString = response;
		// A null here means a failed request, a non-200 status or an empty body; parsing is
		// skipped and the message goes out with a null obj.
		if (responseJSONString != null){
			JSONObject responseJSONObj = null;

			try {
				//Read response
				responseJSONObj = new JSONObject(responseJSONString);
				
				announcement = new Announcement();
				
				//Set announcement details object
				announcement.setAnnouncementText(responseJSONObj.getString("text"));
				// Both keys are required: a missing text or version throws, and the catch blocks
				// reset announcement to null. A version of 1.5 in the JSON is stored as 1.5f.
				announcement.setVersion((float)responseJSONObj.getDouble("version"));
								
			} catch (JSONException e) {
				announcement = null;
				e.printStackTrace();
			} catch (Exception e) {
				announcement = null;
				e.printStackTrace();
			}
		}
		
		// Runs on the parse-failure paths too, so the callee hears back once per completed task.
		whatToDoNext();
	}

	/**
	 * Message back result to callee
	 */
	private void whatToDoNext() {
		//Pass the announcement (or null) as message object
		Message msg = Message.obtain();
		msg.what = 12;
		msg.obj = announcement;
		try {
			announcementMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
