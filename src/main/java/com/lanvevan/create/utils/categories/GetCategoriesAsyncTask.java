/*
 * Fetches the category list with a GET on a background thread, and returns the raw single-line
 * body, or null on failure. On the main thread it turns that body into Category objects and fills
 * in default times and versions. whatToDoNext then sends the list to the caller's Messenger as
 * message 11, echoing the optional first execute argument and the justUpdate flag so the caller
 * can tell requests apart.
 */
package com.lanvevan.create.utils.categories;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoriesAsyncTask extends AsyncTask<Object, String, String> {
	public static final String URL = "https://api.service.example/ws/category/";

	private static String LOG_TAG = "GetCategoriesAsyncTask";

	private List<Category> categoriesList;
	private List<Category> categoriesListNew;
	private boolean justUpdate = false;
	private int checkId = -1;

	private Messenger categoriesMessenger;

	public GetCategoriesAsyncTask(Messenger messenger, Boolean isJustUpdate) {
		categoriesMessenger = messenger;
		justUpdate = isJustUpdate;
	}

	@Override
	protected String doInBackground(Object... params) {
		String responseJSONString = null;
		// The argument is optional; without it checkId stays -1, and that is what the caller
		// receives in arg2.
		if (params != null && params.length > 0)
			checkId = CommonUtils.getIntFromObject(params[0]);

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 5000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);		
		HttpGet httppost = new HttpGet(URL);

		HttpResponse res;
		try {
			res = httpclient.execute(httppost);

			if (res != null) {
				String headersinfo = "Headers:\n";
				// Both lists are created only once a response arrives, so if execute throws, the
				// message later carries a null obj rather than an empty list.
				categoriesList = new ArrayList<Category>();
				categoriesListNew = new ArrayList<Category>();
				for(Header h: res.getAllHeaders()) {
					headersinfo += "[" + h.getName() + " ] : [" + h.getValue() + "]\n";
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: " + res.getEntity().getContentType());
				Log.d(LOG_TAG, "Status Code: " + res.getStatusLine().getStatusCode());

				// A non-200 status leaves responseJSONString null, so onPostExecute skips parsing
				// but still sends the message.
				if(res.getStatusLine().getStatusCode() == 200) {
					BufferedReader reader = null;
					try {
						reader =
								new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));

						// Only the first line is read, so the reply must be one line of JSON.
						responseJSONString = reader.readLine();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// closeQuietly accepts the null reader left when getContent fails and
						// suppresses errors on close.
						IOUtils.closeQuietly(reader);
					}
				}
			}

		} catch (SocketTimeoutException ste) {
			Log.e(LOG_TAG, "Can't get categories due to SocketTimeoutException", ste.getCause());
			ste.printStackTrace();
		} catch (ConnectTimeoutException cte) {
			Log.e(LOG_TAG, "Can't get categories due to ConnectTimeoutException", cte.getCause());
			cte.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return responseJSONString;
	}    


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String responseJSONString = result;
		if (responseJSONString != null) {
			JSONObject responseJSONObj;
			JSONArray categoriesArray;
			try {			
				// The body must be an object holding a "category" array, and each element is
				// mapped to Category by Gson through its string form.
				responseJSONObj = new JSONObject(responseJSONString);
				categoriesArray = responseJSONObj.getJSONArray("category");
				for(int i =0;i<categoriesArray.length();i++) {
					JSONObject cat = categoriesArray.getJSONObject(i);
					Gson gson = new Gson();		
					Category catNew = gson.fromJson(cat.toString(), Category.class);
					// fill in times and version missing from the response
					if (catNew.getCreateTime() == null)
						if (catNew.getModificationTime() != null)
							catNew.setCreateTime(catNew.getModificationTime());
						else
							catNew.setCreateTime(new Date());
					// For example, a category with only modification time T gets create time T,
					// while one with neither gets the current date, and this check then copies
					// that same Date into its modification time.
					if (catNew.getModificationTime() == null)
						catNew.setModificationTime(catNew.getCreateTime());
					if (catNew.getVersion() == null)
						catNew.setVersion(0);
					// Elements are added one at a time, so an exception on a later element ends
					// the loop but still sends those already added.
					categoriesListNew.add(catNew);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		whatToDoNext();
	}

	private void whatToDoNext() {
		Message msg = Message.obtain();
		msg.what = 11;
		msg.obj = categoriesListNew;
		// arg1 is 0 for a just-update request and 1 otherwise.
		msg.arg1 = justUpdate ? 0 : 1;
		msg.arg2 = checkId;
		try {
			// A RemoteException is only printed, so the caller then gets no list.
			categoriesMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
