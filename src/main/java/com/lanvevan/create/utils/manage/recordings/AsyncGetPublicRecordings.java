/*
 * Downloads one page of public recordings for a category on an AsyncTask and hands them to a
 * listener. doInBackground reads the category, page number and poster size from its arguments.
 * getPublicRecordingsFromServer fills the URL template and parses the JSON reply into
 * Presentationv2 objects, and CommonUtils turns each one into a RecordingMeta. Fields set on the
 * worker thread, such as the total count and errorReason, are read back in onPostExecute on the UI
 * thread. doInBackground always returns a list, so after a failure the listener still runs, with
 * an empty list and the error code.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.events.OnPublicRecordingsDownloadedForAPageListener;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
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

public class AsyncGetPublicRecordings extends
		AsyncTask<Object, String, List<RecordingMeta>> {
	private static String LOG_TAG = AsyncGetPublicRecordings.class
			.getSimpleName();

	private Category categoryToBrowse;
	private Integer posterWidth;
	private Integer posterHeight;

	/**
	 * The placeholders of this template are replaced in place by getPublicRecordingsFromServer, so
	 * after one request the field holds the concrete URL and has no placeholders left.
	 */
	private String URI = "https://recordings-server.example/rest/v1/presentation/browse/{catslug}/{pageno}/{pagesize}";
	/**
	 * Set from the X-Total-Elements response header and left at 0 when that header is absent. For
	 * example, a value of 45 at 20 per page spans three pages.
	 */
	private int totalRecordingsInThisCategory = 0;
	private int tillNowObtainedRecordings = 0;

	// this task will set this attribute(error code) after it encounters/gets
	// any errors in getting recordings.
	private int errorReason = -1;

	// page size for recordings is constant.
	public static final int numberOfRecordingsPerPage = 20;

	private OnPublicRecordingsDownloadedForAPageListener
			onPublicRecordingsDownloadedForAPageListener;

	private int pageNumber;

	// prefix for poster uri.
	public static final String POSTER_URI =
			"https://recordings-server.example/ws/v2/presentation/thumbnail/";

	/**
	 * onPostExecute calls this listener on the UI thread without a null check, so it must not be
	 * null.
	 */
	public AsyncGetPublicRecordings(
			OnPublicRecordingsDownloadedForAPageListener
					onPublicRecordingsDownloadedForAPageListener) {
		this.onPublicRecordingsDownloadedForAPageListener =
				onPublicRecordingsDownloadedForAPageListener;
	}

	@Override
	protected List<RecordingMeta> doInBackground(Object... params) {
		// Category categoryToBrowse, String
		// pageNumber,Integer width,Integer height
		categoryToBrowse = (Category) params[0];
		// Argument 1 must be a String. Any other type fails the cast with ClassCastException, and
		// a non-numeric string throws NumberFormatException.
		pageNumber = Integer.parseInt((String) params[1]);

		// Arguments 2 and 3 must be Integer objects, or these casts throw.
		posterWidth = (Integer) params[2];
		posterHeight = (Integer) params[3];

		List<Presentationv2> presentationv2s =
				getPublicRecordingsFromServer(pageNumber);
		List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();
		// A null from the server call, which is what every failure returns, leaves the list empty
		// rather than null.
		if (presentationv2s != null) {
			for (Presentationv2 presentation : presentationv2s) {
				RecordingMeta rec =
						CommonUtils
								.formRecrdingMetaFromPresentationWithIdAlsoAdded(presentation);

				// A recording whose metadata has no category takes the category being browsed, so
				// every item returned has one.
				if (rec.getCategory() == null) {
					rec.setCategory(this.categoryToBrowse);
				}

				recordings.add(rec);
			}
		}
		return recordings;

	}

	/**
	 * Returns null, not an empty list, on every failure path. errorReason becomes 4 on connect or
	 * read timeouts and 3 on other exceptions while executing, a non-200 status or an unparseable
	 * body. A null response or an empty body leave it at -1.
	 */
	private List<Presentationv2>
			getPublicRecordingsFromServer(int pageNumber) {
		// presentations return list.
		List<Presentationv2> presentations = null;

		String contentType = "text/plain";
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000; // 5 seconds
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the
		// timeout for waiting for data.
		int timeoutSocket = 120000; // 2 minutes
		HttpConnectionParams
				.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Replace category slug and pageno and pagesize.
		this.URI = URI.replace("{catslug}", this.categoryToBrowse.getSlug());
		this.URI = URI.replace("{pageno}", String.valueOf(pageNumber));
		this.URI =
				URI.replace("{pagesize}",
						String.valueOf(numberOfRecordingsPerPage));

		HttpGet httppost = new HttpGet(this.URI);

		httppost.setHeader("Content-Type", contentType);

		try {

			// Execute and get the response.
			HttpResponse response = httpclient.execute(httppost);
			if (response == null) {
				return presentations;
			}

			String headersinfo = "Headers:\n";
			Header[] headers = response.getAllHeaders();

			// Header names are trimmed and compared ignoring case. A non-numeric X-Total-Elements
			// value throws NumberFormatException, which the outer catch turns into errorReason 3.
			// This loop runs before the status check, so the total can be set even on a non-200
			// reply.
			for (Header h : headers) {
				headersinfo =
						headersinfo + "[" + h.getName() + " ] : ["
								+ h.getValue() + "]" + "\n";
				if (h.getName().trim().equalsIgnoreCase("X-Total-Elements")) {
					this.totalRecordingsInThisCategory =
							Integer.parseInt(h.getValue());
				}
			}
			Log.d(LOG_TAG, headersinfo);

			Log.d(LOG_TAG,
					"Content Type: "
							+ response.getEntity().getContentType());
			Log.d(LOG_TAG, "Status Code: "
					+ response.getStatusLine().getStatusCode());

			// take status code and do things based on it.
			if (response.getStatusLine().getStatusCode() != 200) {
				this.errorReason = 3;
				return presentations;
			}

			String responseJSONString = null;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"));

				// Only the first line of the body is read, so the JSON array must arrive on a
				// single line.
				responseJSONString = reader.readLine();
				if (responseJSONString == null) {
					return presentations;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return presentations;
			}
			try {
				// A body that is the literal text null, in any case, yields null without setting
				// an error code.
				if (!responseJSONString.equalsIgnoreCase("null")) {
					Gson gson =
							CommonUtils.getGsonInstanceForDateTreatedAsLong();

					// The anonymous TypeToken subclass keeps the generic element type that erasure
					// would drop, so Gson builds Presentationv2 objects rather than maps.
					Type listType =
							new TypeToken<List<Presentationv2>>() {}
									.getType();
					presentations =
							gson.fromJson(responseJSONString, listType);

				}
			} catch (Exception e1) {
				e1.printStackTrace();
				this.errorReason = 3;
				return presentations;
			}

		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG,
					"Can't sync due to SocketTimeoutException",
					e.getCause());
			this.errorReason = 4;
			e.printStackTrace();
		} catch (final ConnectTimeoutException e) {
			Log.e(LOG_TAG,
					"Can't sync due to ConnectTimeoutException",
					e.getCause());
			this.errorReason = 4;
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Can't sync due to some other exception",
					e.getCause());
			this.errorReason = 3;
			e.printStackTrace();
		} finally {
			// Runs on every exit from the try, including the early returns, and releases the
			// client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return presentations;
	}

	@Override
	protected void onPostExecute(List<RecordingMeta> result) {
		super.onPostExecute(result);
		// The page callback runs first and onComplete second, both with the same category and
		// page.
		if (result != null) {
			this.onPublicRecordingsDownloadedForAPageListener
					.onPublicRecordingsDownloadedForPage(this.categoryToBrowse,
							this.totalRecordingsInThisCategory,
							this.pageNumber, result, this.errorReason);
			this.onPublicRecordingsDownloadedForAPageListener.onComplete(
					this.categoryToBrowse, this.pageNumber);
		}
	}

}
