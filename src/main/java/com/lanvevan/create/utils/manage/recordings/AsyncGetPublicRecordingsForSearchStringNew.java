/*
 * Searches one page of public recordings on an AsyncTask and posts the result as a Message to a
 * Messenger instead of calling a listener. The request follows the same path as the older search
 * task: the search URL is filled, the JSON reply is parsed into SearchedRecording objects, and
 * each one is converted to a RecordingMeta. The caller also passes a task id, which goes back in
 * arg2 so the receiver can match replies to requests. State written in doInBackground, such as the
 * page number, total, errorReason and task id, is read in onPostExecute on the UI thread to build
 * the message.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.SearchedRecording;
import com.lanvevan.create.pojo.PublicRecBrowsingTracker;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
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

public class AsyncGetPublicRecordingsForSearchStringNew extends
		AsyncTask<Object, String, List<RecordingMeta>> {
	/**
	 * This literal equals the older search task's simple class name, so both tasks log under one
	 * tag.
	 */
	private static String LOG_TAG = "AsyncGetPublicRecordingsForSearchString";

	private String searchString;

	private String URI =
			"https://recordings-server.example/ws/v1/search?q={searchString}&orderDirection={orderDirection}&fieldToOrder={fieldToOrder}&pgNumber={pageno}&pgSize={pagesize}";
	private int errorReason = -1;
	/**
	 * Stays -1 until doInBackground reads it from the third argument. It is returned as arg2 of
	 * the message.
	 */
	private int checkTaskId = -1;
	private int totalRecordingsInThisCategory = 0;
	private String orderDirection;
	private String fieldToOrder;

	// page size for recordings is constant.
	public static final int numberOfRecordingsPerPage = 20;

	private Messenger messenger;

	private int pageNumber;

	// prefix for poster uri.
	public static final String POSTER_URI =
			"https://recordings-server.example/ws/v2/presentation/thumbnail/";

	/**
	 * The messenger may be null, and then onPostExecute sends nothing.
	 */
	public AsyncGetPublicRecordingsForSearchStringNew(Messenger messenger) {
		this.messenger = messenger;
	}

	@Override
	protected List<RecordingMeta> doInBackground(Object... params) {
		// String searchString, String pageNumber, checkTaskId

		this.searchString = (String) params[0];

		// Argument 1 must be a String holding a number. Otherwise the cast or parseInt throws.
		pageNumber = Integer.parseInt((String) params[1]);

		// identifies this search task in the returned message.
		this.checkTaskId = CommonUtils.getIntFromObject(params[2]);

		List<SearchedRecording> presentationv2s =
				getPublicRecordingsFromServer(pageNumber);

		List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();
		// The server call returns null on any failure, and that leaves an empty list here.
		if (presentationv2s != null) {
			for (SearchedRecording presentation : presentationv2s) {

				RecordingMeta rec =
						formRecrdingMetaFromPresentation(presentation);

				recordings.add(rec);
			}
		}
		return recordings;

	}

	/**
	 * Returns null on failure. errorReason becomes 4 for timeouts and 3 for other exceptions while
	 * executing or parsing and for a non-200 status, and stays -1 for an unreadable body.
	 */
	private List<SearchedRecording>
			getPublicRecordingsFromServer(int pageNumber) {
		// presentations return list.
		List<SearchedRecording> presentations = null;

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
		// Replace search string, ordering, pageno and pagesize.

		this.orderDirection = "DESC";
		// The ordering is fixed at descending _score and is never taken from the arguments.
		this.fieldToOrder = "_score";

		try {
			// Form encoding turns "big data" into big+data, so query text cannot break the URL.
			// Java always supports UTF-8, so in practice the catch does not run.
			this.URI =
					URI.replace(
							"{searchString}", URLEncoder.encode(
									this.searchString, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		this.URI =
				URI.replace("{orderDirection}", this.orderDirection);
		this.URI = URI.replace("{fieldToOrder}", this.fieldToOrder);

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

			// Header names are trimmed and compared ignoring case. A non-numeric total throws
			// NumberFormatException, which the outer catch maps to errorReason 3.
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

				// Only the first line of the body is read, so the JSON must be on one line.
				responseJSONString = reader.readLine();
				if (responseJSONString == null) {
					return presentations;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return presentations;
			}

			try {
				// The literal text null, in any case, leaves the result null and errorReason at
				// -1.
				if (!responseJSONString.equalsIgnoreCase("null")) {
					Gson gson = new Gson();

					Type listType =
							new TypeToken<List<SearchedRecording>>() {}.getType();

					// The whole response line is logged at debug level before parsing.
					Log.d(LOG_TAG, responseJSONString);
					presentations =
							gson.fromJson(responseJSONString, listType);

				}
			} catch (Exception e1) {
				this.errorReason = 3;
				e1.printStackTrace();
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
			// Runs after every exit from the try, including early returns, and releases the
			// client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return presentations;
	}

	@Override
	protected void onPostExecute(List<RecordingMeta> result) {
		super.onPostExecute(result);
		if (result != null) {
			// result is never null, so a message goes out even on failure, and errorReason, in
			// arg1 and inside the tracker, gives the cause.
			PublicRecBrowsingTracker pt =
					new PublicRecBrowsingTracker(2, this.searchString,
							this.pageNumber, this.totalRecordingsInThisCategory,
							result, this.errorReason);

			// Message.obtain takes a Message from the shared pool. Once it is sent, the receiving
			// Handler owns it.
			Message msg = Message.obtain();
			// public recordings returned from server.
			msg.what = 27;
			msg.obj = pt;
			// arg1 repeats errorReason, so a receiver can check the outcome without casting obj.
			// arg2 carries the caller's task id.
			msg.arg1 = this.errorReason;
			msg.arg2 = this.checkTaskId;

			try {
				// Without a Messenger the result is dropped, and a RemoteException from send is
				// only printed.
				if (messenger != null)
					messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies one search hit into a new RecordingMeta and sets fixed values for the fields the hit
	 * lacks.
	 */
	private RecordingMeta formRecrdingMetaFromPresentation(
			SearchedRecording presentation) {
		RecordingMeta recording = new RecordingMeta();
		// set why this meta is created.
		recording.setIsExternalRecording(2);

		// The id String must be a decimal integer, or parseInt throws out of doInBackground.
		recording.setId(Integer.parseInt(presentation.getId()));
		recording.setTitle(presentation.getTitle());
		recording.setDescription(presentation.getDescription());
		recording.setDuration(presentation.getDuration());
		recording.setWidth(presentation.getWidth());
		// A missing width or height becomes 300. For example, width 640 with no height ends up as
		// 640 by 300.
		if (recording.getWidth() == null) {
			recording.setWidth(300);
		}

		recording.setHeight(presentation.getHeight());
		if (recording.getHeight() == null) {
			recording.setHeight(300);
		}

		recording.setIsPublished(3);
		recording.setUuid(presentation.getUuid());

		// Visibility is mapped by position, so both enum types must declare their constants in the
		// same order.
		RecordingVisibility rv =
				RecordingVisibility.values()[presentation
						.getVisibility().ordinal()];

		recording.setVisibility(rv);

		recording.setUserId(-1);
		recording.setUserFirstName(presentation.getOwnerName());

		// mark as already synced with the server.
		recording.setIsSyncedWithServer(1);

		// The creation time is read as milliseconds since the epoch.
		recording.setSavedOn(new Date(presentation.getCreateTime()));

		return recording;
	}
}
