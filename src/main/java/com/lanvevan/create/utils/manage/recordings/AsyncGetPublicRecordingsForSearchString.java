/*
 * Runs a full-text search for one page of public recordings on an AsyncTask and reports the hits
 * to a listener. doInBackground takes the search string and page number.
 * getPublicRecordingsFromServer fills the search URL, ordered by _score descending at 20 per page,
 * and parses the JSON reply into SearchedRecording objects. formRecrdingMetaFromPresentation then
 * converts each hit to a RecordingMeta. Fields written on the worker thread, such as the total
 * from X-Total-Elements and errorReason, are read in onPostExecute on the UI thread. A failed
 * request yields an empty list, so the listener still runs and receives the error code.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.adapters.OnPublicRecordingsDownloadedForSearchStringForAPageListener;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.SearchedRecording;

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

public class AsyncGetPublicRecordingsForSearchString extends
		AsyncTask<Object, String, List<RecordingMeta>> {
	private static String LOG_TAG = AsyncGetPublicRecordingsForSearchString.class
			.getSimpleName();

	private String searchString;

	/**
	 * The placeholders of this template are replaced in place during the request, so once it runs,
	 * the field holds the concrete URL.
	 */
	private String URI =
			"https://recordings-server.example/ws/v1/search?q={searchString}&orderDirection={orderDirection}&fieldToOrder={fieldToOrder}&pgNumber={pageno}&pgSize={pagesize}";
	private int errorReason = -1;
	/**
	 * Holds the search's total hit count from the X-Total-Elements header, or 0 when that header
	 * is missing.
	 */
	private int totalRecordingsInThisCategory = 0;
	private String orderDirection;
	private String fieldToOrder;

	// page size for recordings is constant.
	public static final int numberOfRecordingsPerPage = 20;

	private OnPublicRecordingsDownloadedForSearchStringForAPageListener
			onPublicRecordingsDownloadedForSearchStringForAPageListener;

	private int pageNumber;

	// prefix for poster uri.
	public static final String POSTER_URI =
			"https://recordings-server.example/ws/v2/presentation/thumbnail/";

	/**
	 * onPostExecute calls this listener without a null check, so it must not be null.
	 */
	public AsyncGetPublicRecordingsForSearchString(
			OnPublicRecordingsDownloadedForSearchStringForAPageListener onPublicRecordingsDownloadedForSearchStringForAPageListener) {
		this.onPublicRecordingsDownloadedForSearchStringForAPageListener =
				onPublicRecordingsDownloadedForSearchStringForAPageListener;
	}

	@Override
	protected List<RecordingMeta> doInBackground(Object... params) {
		// String searchString, String pageNumber

		this.searchString = (String) params[0];

		// Argument 1 must be a String holding a number. Otherwise the cast or parseInt throws.
		pageNumber = Integer.parseInt((String) params[1]);

		List<SearchedRecording> presentationv2s =
				getPublicRecordingsFromServer(pageNumber);

		List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();
		// The server call returns null on any failure, and that leaves this list empty.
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
	 * executing, a non-200 status or an unparseable body, and stays -1 for an unreadable body.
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
		// The ordering is fixed here and never taken from the task's arguments.
		this.fieldToOrder = "_score";

		try {
			// URLEncoder uses form encoding, so "big data" becomes big+data, and any & or = in the
			// query cannot split the URL. Java always supports UTF-8, so the catch is not reached
			// in practice. If it were, the placeholder would stay in the URL.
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
			// NumberFormatException, and the outer catch maps it to errorReason 3.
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

				// Only the first line is read, so the JSON array must come on one line.
				responseJSONString = reader.readLine();
				if (responseJSONString == null) {
					return presentations;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return presentations;
			}

			try {
				// A body that is the literal text null gives null with errorReason still -1.
				if (!responseJSONString.equalsIgnoreCase("null")) {
					// This uses a default Gson, unlike the category browse task, which takes its
					// instance from CommonUtils.
					Gson gson = new Gson();

					Type listType =
							new TypeToken<List<SearchedRecording>>() {}.getType();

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
			// Runs after every path through the try, early returns included, and releases the
			// client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return presentations;
	}

	@Override
	protected void onPostExecute(List<RecordingMeta> result) {
		super.onPostExecute(result);
		// Only the page callback is made here. Unlike the category browse task, there is no
		// onComplete call.
		if (result != null) {
			this.onPublicRecordingsDownloadedForSearchStringForAPageListener
					.onPublicRecordingsDownloadedForPage(
							this.searchString,
							this.totalRecordingsInThisCategory,
							pageNumber, result, this.errorReason);
		}
	}

	/**
	 * Copies one search hit into a new RecordingMeta and sets fixed values for the fields the hit
	 * does not supply.
	 */
	private RecordingMeta formRecrdingMetaFromPresentation(
			SearchedRecording presentation) {
		RecordingMeta recording = new RecordingMeta();
		// set why this meta is created.
		recording.setIsExternalRecording(2);

		// The hit's id is a String and must be a decimal integer. Otherwise parseInt throws out of
		// doInBackground.
		recording.setId(Integer.parseInt(presentation.getId()));
		recording.setTitle(presentation.getTitle());
		recording.setDescription(presentation.getDescription());
		recording.setDuration(presentation.getDuration());
		recording.setWidth(presentation.getWidth());
		// A missing width or height falls back to 300, so a hit with width 640 and no height ends
		// up as 640 by 300.
		if (recording.getWidth() == null) {
			recording.setWidth(300);
		}

		recording.setHeight(presentation.getHeight());
		if (recording.getHeight() == null) {
			recording.setHeight(300);
		}

		recording.setIsPublished(3);
		recording.setUuid(presentation.getUuid());

		// Visibility is mapped by position, so both enum types must list their constants in the
		// same order. An ordinal past the end of RecordingVisibility throws
		// ArrayIndexOutOfBoundsException.
		RecordingVisibility rv =
				RecordingVisibility.values()[presentation
						.getVisibility().ordinal()];

		recording.setVisibility(rv);

		recording.setUserId(-1);
		recording.setUserFirstName(presentation.getOwnerName());

		// mark as already synced with the server.
		recording.setIsSyncedWithServer(1);

		// Date(long) reads the creation time as milliseconds since the epoch.
		recording.setSavedOn(new Date(presentation.getCreateTime()));

		return recording;
	}
}
