/*
 * Fetches the conversion status of one recording with a GET on the converter URL plus its uuid and
 * reports it to a Messenger. doInBackground reads the first body line of a 200 response as JSON.
 * When each key is present, it copies the conversions list (parsed by Gson with dates as longs),
 * email, ownerName and refreshTokenValid into a RecordingConversionAllStatusDTO. It stores
 * errorReason and recordingId in fields, which onPostExecute reads on the main thread to send a
 * Message with what 25, obj the DTO, arg1 the error code and arg2 the recording id. The DTO sent
 * is never null: failures deliver it empty or partly filled.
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
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.converter.VideoQuality;
import com.lanvevan.create.dto.RecordingConversionAllStatusDTO;
import com.lanvevan.create.dto.RecordingConversionDTO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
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
import org.json.JSONObject;

public class AsyncVideoDownloadStatusTask extends AsyncTask<Object, String, RecordingConversionAllStatusDTO> {

	/**
	 * Receives the single result Message; only the constructor sets it.
	 */
	private Messenger videoRequestMessenger;

	public AsyncVideoDownloadStatusTask(Messenger authenticateMessenger) {
		videoRequestMessenger = authenticateMessenger;
	}

	private static String LOG_TAG = AsyncVideoDownloadStatusTask.class
			.getSimpleName();

	public static final String URL = "https://api.videoservice.example/rest/v2/converter/";


	/**
	 * Codes set here: 0 none, 1 timeout, 2 any status other than 200 or another request error,
	 * 3 body read or parse failure.
	 */
	private int errorReason = 0; // 0 - no errors 1 - request timeout 2 - another error 

	/**
	 * Stays -1 only if doInBackground fails before reading its third argument.
	 */
	private int recordingId = -1;

	@Override
	protected RecordingConversionAllStatusDTO doInBackground(Object... objects) {


		// Arguments are positional: auth token String, uuid String, recording id Integer, then an
		// optional VideoQuality.
		String TGTBody =  (String) objects[0];
		String uuid = (String) objects[1];
		recordingId = (Integer) objects[2];
		String videoQuality = "";
		if (objects.length > 3) {
			videoQuality = ((VideoQuality) objects[3]).name();
		}

		// Created before the request so every path returns an object, at worst an empty one.
		RecordingConversionAllStatusDTO result = new RecordingConversionAllStatusDTO();


		String contentType = "application/json";

		HttpParams httpParameters = new BasicHttpParams();
		// 5 s to connect, 120 s to wait for data; exceeding either sets code 1.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 120000);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		String url = URL;

		url += uuid;

		// the quality is read but not sent with the status request
		videoQuality.length();

		HttpGet httpGetRec = new HttpGet(url);
		httpGetRec.setHeader("Content-Type", contentType);


		try {

			httpGetRec.setHeader("Auth-Token", TGTBody);

			HttpResponse response = httpclient.execute(httpGetRec);

			if (response != null) {

				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					headersinfo += "[" + header.getName() + " ] : ["
							+ header.getValue() + "]\n";
				}

				Log.d(LOG_TAG, headersinfo);

				Log.d(LOG_TAG, "Status Code: "
						+ response.getStatusLine().getStatusCode());
				
				// Only exactly 200 is parsed; any other status, such as 202, sends the empty DTO
				// with code 2.
				if (response.getStatusLine().getStatusCode() == 200) {

					try {
						
						BufferedReader statusReader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent(), "UTF-8"));

						String responseJSONString = statusReader.readLine();

						
						
						Log.d(LOG_TAG,"Response status: " + responseJSONString);
						
						// Each key is optional and a missing key leaves that DTO field unset.
						JSONObject statusesObj = new JSONObject(responseJSONString);
						
						if(statusesObj.has("conversions")){
							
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
							// The TypeToken keeps the element type List<RecordingConversionDTO>,
							// so Gson builds typed DTOs from the "conversions" string rather than
							// untyped maps.
							Type collectionType = new TypeToken<List<RecordingConversionDTO>>(){}.getType();
							List<RecordingConversionDTO> conversionStatusDTOs = gson.fromJson(statusesObj.getString("conversions"), collectionType);
							
							result.setConversions(conversionStatusDTOs);
							
						}
						
						if(statusesObj.has("email")){
							result.setEmail(statusesObj.getString("email"));
						}
						
						if(statusesObj.has("ownerName")){
							result.setOwnerName(statusesObj.getString("ownerName"));
						}
						
						
						if(statusesObj.has("refreshTokenValid")){
							result.setRefreshTokenValid(statusesObj.getBoolean("refreshTokenValid"));	
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Fields copied before the failure stay set in result, so the DTO can be
						// partly filled alongside code 3.
						this.errorReason = 3; // parsing error
					}

				} else {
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
			// Other exceptions are printed and reported as another error with an empty result.
			e.printStackTrace();
			this.errorReason = 2; // another error
		} finally {
			// Runs on every path and releases the client's connections.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	@Override
	protected void onPostExecute(
			RecordingConversionAllStatusDTO result) {
		super.onPostExecute(result);

		Message msg = Message.obtain();
		// Always 25, unlike the request task, which picks the code by request kind.
		msg.what = 25;
		msg.obj = result;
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
