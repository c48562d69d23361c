/*
 * Sends a conversion request for one recording on a background thread and reports the outcome to a
 * Messenger. doInBackground builds a POST URL from the ConversionRequest's uuid, quality and
 * YouTube flags. It sends that URL with an auth token and an optional Google auth code, then
 * parses an "Accepted" response body into a ConversionRequestResponseDTO. It stores recordingId,
 * conversionRequest and errorReason in fields, which onPostExecute reads on the main thread to
 * build one Message: what by request kind, arg1 the error code, arg2 the recording id and obj the
 * DTO, which is null on any failure.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanvevan.create.converter.ConversionRequest;
import com.lanvevan.create.converter.VideoQuality;
import com.lanvevan.create.dto.ConversionRequestResponseDTO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AsyncVideoDownloadRequestTask extends AsyncTask<Object, String, ConversionRequestResponseDTO> {

	/**
	 * Receives the single result Message; only the constructor sets it.
	 */
	private Messenger videoRequestMessenger;

	public AsyncVideoDownloadRequestTask(Messenger authenticateMessenger) {
		videoRequestMessenger = authenticateMessenger;
	}

	private static String LOG_TAG = AsyncVideoDownloadRequestTask.class
			.getSimpleName();

	public static final String URL = "https://api.videoservice.example/rest/v2/converter/";


	private int recordingId = -1;
	/**
	 * Codes set by doInBackground: 0 none, 1 connect or read timeout, 2 other failure, 6 a 401 on
	 * a YouTube upload, 7 that 401 with status PRIVATE_YOUTUBE_CHANNEL.
	 */
	private int errorReason = 0; // 0 - no errors 1 - request timeout 2 - another error 
	
	/**
	 * Set in doInBackground and read again in onPostExecute to pick msg.what.
	 */
	ConversionRequest conversionRequest = null;

	@Override
	protected ConversionRequestResponseDTO doInBackground(Object... objects) {


		// Arguments are positional: auth token String, recording id Integer, ConversionRequest,
		// then an optional Boolean; a missing or wrongly typed argument throws here, before the
		// try block.
		String TGTBody =  (String) objects[0];
		recordingId = (Integer) objects[1];
		conversionRequest = (ConversionRequest) objects[2];
		boolean forceNewAuthCode = false;
		if (objects.length > 3) {
			forceNewAuthCode = (Boolean) objects[3];
		}


		ConversionRequestResponseDTO conversionRequestResponseDTO = null;

		String contentType = "application/json";

		HttpParams httpParameters = new BasicHttpParams();
		// 5 s to connect, 120 s to wait for data; exceeding either reaches the timeout catches and
		// sets code 1.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 120000);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		String url = URL;

		// Example: uuid "abc", quality name "q", upload and force flags set gives URL +
		// "abc?quality=q&is_youtube_upload=true&youtube_use_new_auth_code=true"; the upload
		// parameter is only added when true.
		url += conversionRequest.getUuid();
		url += "?quality=" + conversionRequest.getQualityName();
		if (conversionRequest.isUploadToYoutube()) {
			url += "&is_youtube_upload=" + conversionRequest.isUploadToYoutube();
		}
		
		if (forceNewAuthCode) {
			url += "&youtube_use_new_auth_code=true";
		}

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-Type", contentType);


		try {

			httppost.setHeader("Auth-Token", TGTBody);
			// The Google code header is sent only for YouTube uploads with a non-empty token.
			if (conversionRequest.isUploadToYoutube()
					&& conversionRequest.getGoogle_refresh_token() != null
					&& !conversionRequest.getGoogle_refresh_token().isEmpty()) {
				httppost.setHeader("Google-Auth-Code",
						conversionRequest.getGoogle_refresh_token());
			}

			HttpResponse response = httpclient.execute(httppost);

			if (response != null) {

				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					headersinfo += "[" + header.getName() + " ] : ["
							+ header.getValue() + "]\n";
				}

				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG, "Content Type: "
						+ response.getEntity().getContentType());
				Log.d(LOG_TAG, "Status Code: "
						+ response.getStatusLine().getStatusCode());

				// Success is decided by the reason phrase "Accepted", not the numeric status, so
				// any other phrase takes the else branch.
				if (response.getStatusLine().getReasonPhrase() != null
						&& response.getStatusLine().getReasonPhrase()
								.equalsIgnoreCase("Accepted")) {

					try {
						BufferedReader statusReader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent(), "UTF-8"));

						// Only the first body line is parsed, so the JSON must arrive on one line.
						String responseJSONString = statusReader.readLine();

						GsonBuilder builder = new GsonBuilder();

						// Register an adapter to manage the date types as long
						// values
						builder.registerTypeAdapter(Date.class,
								new JsonDeserializer<Date>() {
									public Date deserialize(JsonElement json,
											Type typeOfT,
											JsonDeserializationContext context)
											throws JsonParseException {
										// The long is read as milliseconds since the epoch.
										return new Date(json
												.getAsJsonPrimitive()
												.getAsLong());
									}
								});

						Gson gson = builder.create();

						conversionRequestResponseDTO = gson.fromJson(
								responseJSONString,
								ConversionRequestResponseDTO.class);

					} catch (Exception e) {
						// A body that cannot be read or parsed is printed: errorReason becomes
						// 2 and the result is null.
						e.printStackTrace();
						this.errorReason = 2; // another error
					}

				} else {
					
					// A 401 for a YouTube upload returns early with code 6, or 7 when the body
					// marks a private channel; every other non-Accepted response gets code 2.
					if (response.getStatusLine().getStatusCode() == 401 && conversionRequest.isUploadToYoutube()) {
						this.errorReason = 6; // 6 unauthorized exception

						if (response.getEntity() != null && response.getEntity().getContent() != null) {
							BufferedReader statusReader = new BufferedReader(
									new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

							String responseJSONString = statusReader.readLine();
							if (responseJSONString != null && !responseJSONString.isEmpty()) {
								JSONObject jsonObject = new JSONObject(responseJSONString);
								if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("PRIVATE_YOUTUBE_CHANNEL")) {
									this.errorReason = 7; // user has private youtube channel or unknow, cant upload to youtube
								}
							}
						}
						
						// The DTO is still null here; the finally block still runs.
						return conversionRequestResponseDTO;
					}
					
					
					this.errorReason = 2; // another error
							
				}

			}

		} catch (SocketTimeoutException e) {
			Log.e("LOG_TAG", "", e.getCause());
			e.printStackTrace();
			this.errorReason = 1; // timeout error
		} catch (ConnectTimeoutException e) {
			Log.e("LOG_TAG", "", e.getCause());
			e.printStackTrace();
			this.errorReason = 1; // timeout error
		} catch (Exception e) {
			// Other failures are printed; code 0 becomes 2, while 6 is kept if the 401
			// body failed to parse.
			e.printStackTrace();
			if (this.errorReason == 0) {
				this.errorReason = 2; // another error
			}
		} finally {
			// Runs on every path, including the early 401 return, so the client's connections are
			// released.
			httpclient.getConnectionManager().shutdown();
		}

		return conversionRequestResponseDTO;
	}

	@Override
	protected void onPostExecute(
			ConversionRequestResponseDTO conversionRequestResponseDTO) {
		super.onPostExecute(conversionRequestResponseDTO);

		// Runs on the main thread with doInBackground's return value; the YouTube check comes
		// first, so an upload sends 24 whatever its quality, else 22 for VQ480 and 23 for VQ1080.
		Message msg = Message.obtain();
		if (conversionRequest.isUploadToYoutube()) {
			msg.what = 24;
		} else if (VideoQuality.getByName(conversionRequest.getQualityName()) == VideoQuality.VQ480) {
			msg.what = 22;
		} else if (VideoQuality.getByName(conversionRequest.getQualityName()) == VideoQuality.VQ1080) {
			msg.what = 23;
		}
		msg.obj = conversionRequestResponseDTO;
		// error code
		msg.arg1 = this.errorReason;
		// recording id
		msg.arg2 = this.recordingId;

		try {
			videoRequestMessenger.send(msg);
		} catch (RemoteException e) {
			// A failed send is only printed, so the caller gets no result.
			e.printStackTrace();
		}

	}

}
