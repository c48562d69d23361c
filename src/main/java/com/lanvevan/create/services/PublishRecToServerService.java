/*
 * Runs a recording's publish job on the IntentService worker thread. onHandleIntent reads the
 * recording and device details from the intent extras, converts the recorded WAV audio to M4A, and
 * then uploads the recording's files and metadata as one multipart POST. A conversion failure, or
 * any call of publishRecording, ends in whatToDoNext, which saves the publish state to the
 * database, deletes intermediate audio files and, unless the service is stopping, posts a
 * notification and broadcasts the result. Broadcasts with one action string report the start, the
 * upload progress and the end. onDestroy sets a stop flag that is checked between steps and aborts
 * a POST still waiting for its response; the conversion flags, uuid, errorMsg and the response are
 * shared between methods through instance fields.
 */
package com.lanvevan.create.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import com.lanvevan.create.R;
import com.lanvevan.create.activities.RecordingDetailsActivity;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.PCMToM4AConvertor;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishRecToServerService extends IntentService
{
	private static	String	LOG_TAG 			= 	"PublishRecToServerService";	
	/**
	 * The POST being built or sent; postToServer replaces it on each call, and onDestroy aborts it
	 * while no response has arrived.
	 */
	private	HttpPost			httpost; 
	private	RecordingMeta		recording			=	null;
	/**
	 * Outcome of the publish; whatToDoNext stores 3 or 1 as the recording's published state
	 * depending on it, and sends it in the final broadcast.
	 */
	private Boolean				isPublished			=	false;
	private boolean				isOggConverted		= 	false;
	private boolean				isAACConverted		= 	false;
	private boolean				isM4AConverted		=	false;
	/**
	 * Pending step for whatToDoNext, either UPDATE_DB or BROADCAST_PUBLISH_RESPONSE. It is reset
	 * to 0 as soon as that step starts, so 0 means nothing is pending.
	 */
	private int					whatToDoNext		=	0; 
	/**
	 * Filled from the server's success JSON in publishRecording and copied onto the recording
	 * before it is saved.
	 */
	private String				uuid				=	null;
	/**
	 * Optional accessToken from the success JSON; stays null when the reply has none.
	 */
	private String				password			=	null;
	/**
	 * Set only by onDestroy. It is checked before conversion, before publishing, just before the
	 * POST is executed and before the final broadcast, so later steps are skipped once the service
	 * is being destroyed.
	 */
	private boolean				stopPublsihing		= false;
	/**
	 * Last HTTP response. onDestroy reads it to tell whether the POST is still waiting,
	 * postToServer returns it, and publishRecording reads its status for the 500 case.
	 */
	HttpResponse		response			=	null;
	
	/**
	 * Device details from the intent extras, sent inside the deviceinfo JSON.
	 */
	private	String				displayWidth;
	private	String				displayHeight;
	private	String				hrdwareKeyboard;
	private String				appVersionName;
	private String				appVersionCode;
	/**
	 * Read with getBoolean, so it is false when the extra is absent; sent as the IS_PREMIUM part.
	 */
	private Boolean				isPremium;

	/**
	 * Reason code in the final broadcast. It stays -1 unless the POST throws (1), the server
	 * answers 500 (7) or it gives another non-200 status (2).
	 */
	private int					errorMsg			=	-1;
	
	public static final String URI 						= 	"https://api.example/rest/v1/presentation";
	public static final String JSESSIONIDFIELDNAME 		= 	"jsessionid";	
	public static final String SPRINGREMEMBERMEFIELDNAME = 	"springrememberme";
	public static final String	VIDEOFIELDNAME 			=	"video";
	public static final String	AUDIOFIELDNAME			=	"audio";
	public static final String	JSONFIELDNAME			=	"json";
	public static final String	IMAGEFILEDNAME			=	"image";
	public static final String	PRESENTATIONTITLEFILDNAME	=	"presentationTitle";
	public static final String	DURATIONFIELDNAME		=	"duration";
	public static final String	WIDTHFIELDNAME			=	"width";
	public static final String	HEIGHTFIELDNAME			=	"height";
	public static final String	VISIBILITYFIELDNAME		=	"visibility";
	public static final String	CATEGORYFIELDNAME		=	"categoryslug";
	public static final String  ACCESSTOKENFIELDNAME	=	"accessToken";
	public static final String	DESCRIPTIONFIELDNAME	= 	"description";
	public static final String  DEVICEINFOFIELDNAME		=	"deviceinfo";
	public static final String	ISPREMIUMFIELDNAME		=	"IS_PREMIUM";
	public static final String	AUTH_TICKET_FIELDNAME	=	"auth-ticket";
	
	private static final int UPDATE_DB 					= 	1;			// What to do=1, update DB
	private static final int BROADCAST_PUBLISH_RESPONSE	= 	2;			// What to do=2, broadcast the publish response

	/**
	 * Last percentage seen during upload; each new value is compared against it, so a broadcast
	 * goes out only when the whole-number percentage changes.
	 */
	private int					prevUploadProgressPercentage 	= 	0;
	
	public	PublishRecToServerService()
	{
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("PublishRecToServerService");
		
	}
	
	@Override
	public	void	onDestroy()
	{
		super.onDestroy();
		
		// Set the stop publish flag...
		stopPublsihing	=	true;
		
		// Abort only while a POST exists and execute has not yet returned a response.
		if(httpost!=null && response==null)
		{
			// Runs abort on a new thread instead of in onDestroy itself, and ignores any exception
			// it throws.
			Thread	t	=	new Thread()
			{
				public	void	run()
				{
					try
					{
						httpost.abort();
					}
					catch(Exception e)
					{
					}
				}
			};
			t.start();
		}
	}
	
	/**
	 * Builds the multipart request for the recording's files and metadata, sends it synchronously
	 * and returns the response field. That field stays null if the stop flag was set or a network
	 * exception occurred, and in that case errorMsg is 1. Needs recording and isPremium set by
	 * onHandleIntent, and audio.m4a produced by a conversion step.
	 */
	private	HttpResponse postToServer()
	{
		// All inputs live under PATH_TO_SAVED_RECS/<recording id>/, for example
		// <id>/audio/audio.m4a and <id>/poster/poster.png; every regular file in resources/ is
		// attached as well.
		String	jsonLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/JSON/"+"events.json";
   	 	String	audioOGGLocation=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.ogg";
   	 	String	audioM4ALocation=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.m4a";
   	 	String	posterLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/poster/"+"poster.png";
   	 	String	resourcesLocation=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/resources/";
	 	
   	 	File jsonFile 			= 	new File(jsonLocation);
		File audioOGGFile		= 	new File(audioOGGLocation);
		File audioM4AFile		=	new File(audioM4ALocation);
		File posterFile			=	new File(posterLocation);
    	File resourcesDir		=	new File(resourcesLocation);
	
		httpost				=	new HttpPost(URI);
    	// The Auth-Token header value comes from the CASTGC shared preference and is null when
    	// that key is missing.
    	String authCookie	=	PreferenceManager.getDefaultSharedPreferences(PublishRecToServerService.this).getString("CASTGC", null);
		httpost.setHeader("Auth-Token", authCookie);
		
		MultipartEntityBuilder	entity	=	MultipartEntityBuilder.create();
		// BROWSER_COMPATIBLE mode writes part headers the way browsers do.
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		// Add the audio file.......
		entity.addPart(AUDIOFIELDNAME, new FileBody(audioM4AFile));
		
		// Add the image file...	
		entity.addPart(IMAGEFILEDNAME, new FileBody(posterFile));
			
		// Now add the rest of the resources...
		File[]	resourceFiles	=	resourcesDir.listFiles();
		// listFiles returns null if resources/ is missing or is not a directory. The loop then
		// throws, and publishRecording catches it and leaves the recording unpublished.
		for(File file	:	resourceFiles)
		{
			// Check whether it is a file or not...
			if(file.isFile())
			{
				// Extract the file name...
				String	fName	=	file.getName();
				
				// Get the Extension...
				int		dotPos	=	fName.lastIndexOf(".");
				// Takes the text after the last dot and compares it ignoring case. clip.MP4 gives
				// MP4 and is sent as a video part; a name with no dot, such as notes, gives the
				// whole name and is sent as an image part. Subdirectories are skipped.
				String	fExt	=	fName.substring(dotPos+1, fName.length());
				
				if(fExt.equalsIgnoreCase("mp4"))
				{
					entity.addPart(VIDEOFIELDNAME, new FileBody(file));
				}
				else
				{
					entity.addPart(IMAGEFILEDNAME, new FileBody(file));	
				}
			}
		}
		
		// Add the JSON File...
		entity.addPart(JSONFIELDNAME, new FileBody(jsonFile));
		
		// ADD the rest of the data...
		try
		{
			// Title and description are encoded as UTF-8. If any call in this block throws, the
			// remaining text parts are left out, but the request is still built and sent.
			entity.addPart(PRESENTATIONTITLEFILDNAME, new StringBody(recording.getTitle().toString() , Charset.forName("UTF-8")));
			
			// Only logs whether UTF-8 is available; the result changes nothing.
			boolean utf8Supported = Charset.isSupported("UTF-8");
			
			if ( utf8Supported )
			{
				Log.d("UTF-8 support", "UTF-8 supported");
			}
			
			entity.addPart(DESCRIPTIONFIELDNAME, new StringBody (recording.getDescription(), Charset.forName("UTF-8")));
			entity.addPart(DURATIONFIELDNAME, new StringBody(recording.getDuration().toString()));
			entity.addPart(WIDTHFIELDNAME, new StringBody(recording.getWidth().toString()));
			entity.addPart(HEIGHTFIELDNAME, new StringBody(recording.getHeight().toString()));
			// Visibility is sent by its enum name and the category by its slug.
			entity.addPart(VISIBILITYFIELDNAME, new StringBody(recording.getVisibility().name()));
			entity.addPart(CATEGORYFIELDNAME, new StringBody(recording.getCategory().getSlug()));
			
			// The access token is sent only for PRIVATE recordings with a non-blank password; a
			// password made only of spaces is skipped.
			if(recording.getVisibility()==RecordingVisibility.PRIVATE)
			{
				// If applicable, add the access token...
				if(recording.getPassword()!=null && recording.getPassword().trim().length()!=0)
				{
					entity.addPart(ACCESSTOKENFIELDNAME, new StringBody(recording.getPassword()));
				}	
			}
		
			// Add the device info as well....
			entity.addPart(DEVICEINFOFIELDNAME, new StringBody(createDeviceInfoJSONString()));
			
			// Add the is premium flag as well...
			entity.addPart(ISPREMIUMFIELDNAME, new StringBody(isPremium.toString()));
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The entity is built once; ProgressiveEntity below delegates every method to it and only
		// wraps writeTo.
		final HttpEntity multiPartEntityBuilt = entity.build();
	
		// Upload Progress status
		
		prevUploadProgressPercentage			=	0;
		// Total body size, used as the denominator for the progress percentage and the
		// remaining-time estimate.
		final long totalsize					=	multiPartEntityBuilt.getContentLength();
		// Wrapper entity whose only change is that writeTo counts bytes as they are written and
		// broadcasts upload progress.
		class ProgressiveEntity implements HttpEntity {
	        @Override
	        public void consumeContent() throws IOException {
	        	multiPartEntityBuilt.consumeContent();
	        }

	        @Override
	        public InputStream getContent() throws IOException,
	                IllegalStateException {
	        	return multiPartEntityBuilt.getContent();
	        }

	        @Override
	        public Header getContentEncoding() {
	            return multiPartEntityBuilt.getContentEncoding();
	        }

	        @Override
	        public long getContentLength() {
	            return multiPartEntityBuilt.getContentLength();
	        }

	        @Override
	        public Header getContentType() {
	            return multiPartEntityBuilt.getContentType();
	        }

	        @Override
	        public boolean isChunked() {
	            return multiPartEntityBuilt.isChunked();
	        }

	        @Override
	        public boolean isRepeatable() {
	            return multiPartEntityBuilt.isRepeatable();
	        }

	        @Override
	        public boolean isStreaming() {
	            return multiPartEntityBuilt.isStreaming();
	        }

	        @Override
	        public void writeTo(OutputStream outstream) throws IOException
	        {
	            // Forwards each write overload straight to the wrapped stream, so
	            // FilterOutputStream's default of splitting array writes into single-byte writes
	            // does not apply.
	            class ProxyOutputStream extends FilterOutputStream {
	             long totalSent 		= 	0;
	             /**
	              * startTime is taken when the stream is created inside writeTo, so elapsed time
	              * covers only the body transfer.
	              */
	             long startTime 		=	System.currentTimeMillis();
	                 public ProxyOutputStream(OutputStream proxy) {
	                     super(proxy);
	                 }
	                 public void write(int idx) throws IOException {
	                     out.write(idx);
	                 }
	                 public void write(byte[] bts) throws IOException {
	                     out.write(bts);
	                 }
	                 public void write(byte[] bts, int st, int end) throws IOException {
	                     
	                     out.write(bts, st, end);
	                 }
	                 public void flush() throws IOException {
	                     out.flush();
	                 }
	                 public void close() throws IOException {
	                     out.close();
	                 }
	             }

	             // Tracks the bytes written and broadcasts the upload progress
	             class ProgressiveOutputStream extends ProxyOutputStream {
	                 public ProgressiveOutputStream(OutputStream proxy) {
	                     super(proxy);
	                 }
	                 /**
	                  * Only this overload counts bytes; its third argument is the byte count. For
	                  * example, totalsize 1000 and totalSent 250 after 500 ms give 25 percent and
	                  * an estimated (750 × 500) / 250 = 1500 ms remaining. The +1 on elapsed time
	                  * keeps it above zero.
	                  */
	                 public void write(byte[] bts, int st, int end) throws IOException
	                 {
	                	 totalSent						+= end;
	                     int		uploadProgressPercentage	=	(int) ((totalSent / (float) totalsize) * 100);
	                     long	elapsedTime					=	System.currentTimeMillis()-startTime+1;
	                     long	remainingToBeSent			=	totalsize - totalSent;
	                     long	remainingTime				=	(remainingToBeSent*elapsedTime)/totalSent;
	                     out.write(bts, st, end);
	                     
	                     // At 0 percent nothing is sent, because the previous value was reset to 0
	                     // before the upload.
	                     if(prevUploadProgressPercentage != uploadProgressPercentage)
	                     {
	                    	 // Send broadcast intent...
		             		Intent bcIntent 	= 	new Intent();
		            		bcIntent.setAction("com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE");
		            		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		bcIntent.putExtra("REC_ID",recording.getId());
		            		bcIntent.putExtra("UPLOAD_STATUS_UPDATE", true);
		            		// Progress extras carry the message, the percentage and the estimated
		            		// milliseconds left, under the same action as the start and final
		            		// broadcasts.
		            		bcIntent.putExtra("UPLOAD_PROGRESS_MSG",getResources().getString(R.string.uploading_files));		           		
		            		bcIntent.putExtra("UPLOAD_PROGRESS_PRCNT",uploadProgressPercentage);	
		            		bcIntent.putExtra("UPLOAD_PROGRESS_TIME", remainingTime);
		            		sendBroadcast(bcIntent);
	                     }
	                // Updated after every counted write, even when no broadcast was sent.
	                prevUploadProgressPercentage	=	uploadProgressPercentage;
	                 }
	             }

	             // The built entity writes the whole multipart body through the counting stream.
	             multiPartEntityBuilt.writeTo(new ProgressiveOutputStream(outstream));
	        }
	    };
	    ProgressiveEntity progressiveEntity = new ProgressiveEntity();
		httpost.setEntity(progressiveEntity);
    	
	    HttpParams httpParameters 	= 	new BasicHttpParams();
	    
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection 		= 	10000;
		// 10000 ms gives 10 seconds to connect.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		// Currently set to 30 minutes.
		int timeoutSocket 			= 	1800000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
		
		DefaultHttpClient httpClient 	= new DefaultHttpClient(httpParameters);
		
	    //Execute the HttpPost
		try
		{
			// The stop flag is checked once more just before the blocking send.
			if(!stopPublsihing)
			{
			
				// execute blocks until the response arrives. The body, and with it every progress
				// broadcast, is written during this call. The result goes into the field so
				// onDestroy can see that a response exists.
				response 				= 	httpClient.execute(httpost);
				
				if(response!=null)
				{
				   	 //	Parsing the recieved response.....
					String	headersinfo="Headers:\n";
					// Headers, content type and status are only logged; the body is left unread
					// for publishRecording.
					for(Header h:response.getAllHeaders())
					{
						headersinfo	+=	"["+h.getName() + " ] : ["+h.getValue()+"]\n";
					}
					
					Log.d(LOG_TAG,headersinfo);
					
					Log.d(LOG_TAG, "Content Type: "+response.getEntity().getContentType());
					
					Log.d(LOG_TAG,"Status Code: "+response.getStatusLine().getStatusCode());
				}
			
			}
		}
		catch (ClientProtocolException e)
		{
			// Each network exception below sets errorMsg to 1 and leaves no response, so
			// publishRecording reports a failure.
			errorMsg	=	1;
			Log.e(LOG_TAG, "Can't publsih due to ClientProtocolException", e.getCause());
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			errorMsg	=	1;
			Log.e(LOG_TAG, "Can't publsih due to SocketTimeoutException", e.getCause());
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e)
		{
			errorMsg	=	1;
			Log.e(LOG_TAG, "Can't publsih due to ConnectTimeoutException", e.getCause());
			e.printStackTrace();
		}
	    catch (IOException e)
	    {
	    	errorMsg	=	1;
	    	Log.e(LOG_TAG, "Can't publish due to IOException", e.getCause());
	        e.printStackTrace();
	    }
		return response;
	}
	
	
	/**
	 * Conversion and upload run one after the other on this worker thread; publishRecording runs
	 * only once isM4AConverted is true.
	 */
	@Override
	protected	void onHandleIntent(Intent intent)
	{	
    	Bundle			extras				= intent.getExtras();
    	
    	this.recording 						= (RecordingMeta)extras.getParcelable("RECORDING");
 	    displayWidth 						= extras.getString("DISPLAY_WIDTH");
		displayHeight 						= extras.getString("DISPLAY_HEIGHT");
		hrdwareKeyboard 					= extras.getString("HRDWARE_KEYBOARD");
		appVersionName 						= extras.getString("APP_VERSION_NAME");
		appVersionCode 						= extras.getString("APP_VERSION_CODE");
		isPremium							= extras.getBoolean("IS_PREMIUM");
		
		// Send broadcast intent...
		Intent bcIntent 	= 	new Intent();
		// First broadcast: it carries the processing-audio message but no percentage.
		bcIntent.setAction("com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("REC_ID",recording.getId());
		bcIntent.putExtra("UPLOAD_STATUS_UPDATE", true);
		bcIntent.putExtra("UPLOAD_PROGRESS_MSG",getResources().getString(R.string.processing_audio));
		sendBroadcast(bcIntent);
		
		// First convert the audio to m4a...
		if(!stopPublsihing)
		{
			// Below SDK 20 the WAV goes through AAC and then M4A using the converter services;
			// from 20 on, PCMToM4AConvertor converts it in one step. Both paths read
			// audio/audio.wav and write audio/audio.m4a.
			if(android.os.Build.VERSION.SDK_INT<20)
			{
				convertToAAC();
			}
			else
			{
				convertToM4AUsingInBuiltAndroidCodec();
			}
		}
		
		Log.d("publishing", "start");
		// Once converted, publish the recording; a failed conversion has already been reported
		if(!stopPublsihing && isM4AConverted)
		{
			publishRecording();
		}
		Log.d("publishing", "end");
	}
	
	/**
	 * Converts audio.raw to audio.ogg. If the raw file is missing or the conversion fails, the
	 * failure is saved and reported through whatToDoNext.
	 */
	private	void	convertToOGG()
	{
		String	audioOGGLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.ogg";
		String	audioRawLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.raw";
		
		File	rawFile				=	new File(audioRawLocation);

		if(rawFile.exists())
		{
			OGGAudioConverterService	oggAudioConverterService = new OGGAudioConverterService(audioRawLocation,audioOGGLocation);
			isOggConverted	=	oggAudioConverterService.convertToOGG();
		}
		
		// If the conversion was not successful.....
		if(isOggConverted==false)
		{
			isPublished		=	false;
			whatToDoNext	=	UPDATE_DB;
			whatToDoNext();
		}
	}
	
	/**
	 * First stage of the path below SDK 20. If audio.wav is missing or AAC conversion fails, the
	 * failure is saved and reported here. If AAC succeeds, convertToM4A reports any later failure
	 * itself, so each failure is reported once.
	 */
	private	void	convertToAAC()
	{
		String	audioAACLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.aac";
		String	audioRawLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.wav";
		
		File	rawFile				=	new File(audioRawLocation);

		if(rawFile.exists())
		{
			AACAudioConverterService	aacAudioConverterService = new AACAudioConverterService(audioRawLocation,audioAACLocation);
			isAACConverted	=	aacAudioConverterService.convertToAAC();
			
			if (isAACConverted) {
				convertToM4A();
			}
		}
		
		// If the conversion was not successful.....
		if(isAACConverted==false)
		{
			isPublished		=	false;
			whatToDoNext	=	UPDATE_DB;
			whatToDoNext();
		}
	}
	
	/**
	 * Wraps audio.aac into audio.m4a and sets isM4AConverted, which onHandleIntent checks before
	 * publishing.
	 */
	private	void	convertToM4A()
	{
		String	audioM4ALocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.m4a";
		String	audioAACLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.aac";
		
		File	aacFile				=	new File(audioAACLocation);

		if(aacFile.exists())
		{
			M4AAudioConverterService	m4aAudioConverterService = new M4AAudioConverterService(audioAACLocation,audioM4ALocation);
			isM4AConverted	=	m4aAudioConverterService.convertToM4A();
			
		}
		
		if(isM4AConverted==false)
		{
			isPublished		=	false;
			whatToDoNext	=	UPDATE_DB;
			whatToDoNext();
		}
	}

	
	/**
	 * One-step path for SDK 20 and above: audio.wav to audio.m4a with PCMToM4AConvertor. A missing
	 * WAV counts as a failure.
	 */
	private	void	convertToM4AUsingInBuiltAndroidCodec()
	{
		String	audioM4ALocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.m4a";
		String	audioRawLocation	=	GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.wav";
		
		File	rawFile				=	new File(audioRawLocation);

		if(rawFile.exists())
		{
			PCMToM4AConvertor	pcmToM4AConvertor = new PCMToM4AConvertor(audioRawLocation,audioM4ALocation);
			isM4AConverted	=	pcmToM4AConvertor.convertToM4A();
			
		}
		
		// If the conversion was not successful.....
		if(isM4AConverted==false)
		{
			isPublished		=	false;
			whatToDoNext	=	UPDATE_DB;
			whatToDoNext();
		}
	}

	
	/**
	 * Builds a JSON object with the single key deviceinfo, holding OS and build fields from
	 * android.os.Build plus the display, keyboard and app version extras. Returns null if any put
	 * throws JSONException.
	 */
	private	String	createDeviceInfoJSONString()
	{
		String	jsonString	=	null;
		try
		{
			//	Create the root Object.....
			JSONObject jRootObject = new JSONObject();
			
			//	Create a data Object which we will include in the root Object
			JSONObject jDeviceInfoObject = new JSONObject();
			//	Add key_value pairs to the data Object
			jDeviceInfoObject.put("OS_VERSION", 		android.os.Build.VERSION.RELEASE);
			jDeviceInfoObject.put("SDK_INT", 			android.os.Build.VERSION.SDK_INT);
			jDeviceInfoObject.put("OS", 				"Android");
			jDeviceInfoObject.put("APP_VERSION_NAME", 	appVersionName);
			jDeviceInfoObject.put("APP_VERSION_CODE", 	appVersionCode);
			jDeviceInfoObject.put("DISPLAY_WIDTH", 		displayWidth);
			jDeviceInfoObject.put("DISPLAY_HEIGHT", 	displayHeight);
			jDeviceInfoObject.put("HARDWARE_KEYBOARD_PRESENCE", 	hrdwareKeyboard);
			
			jDeviceInfoObject.put("BOARD", android.os.Build.BOARD);/*: The name of the underlying board, like "goldfish".*/
			jDeviceInfoObject.put("BOOTLOADER", android.os.Build.BOOTLOADER);/*: The system bootloader version number.*/
			jDeviceInfoObject.put("BRAND",android.os.Build.BRAND);/*: The consumer-visible brand with which the product/hardware will be associated, if any.*/
			jDeviceInfoObject.put("CPU_ABI",android.os.Build.CPU_ABI);/*: The name of the instruction set (CPU type + ABI convention) of native code.*/
			jDeviceInfoObject.put("CPU_ABI2",android.os.Build.CPU_ABI2);/*: The name of the second instruction set (CPU type + ABI convention) of native code.*/
			jDeviceInfoObject.put("DEVICE",android.os.Build.DEVICE);/*: The name of the industrial design.*/
			jDeviceInfoObject.put("DISPLAY",android.os.Build.DISPLAY);/*: A build ID string meant for displaying to the user*/
			jDeviceInfoObject.put("FINGERPRINT",android.os.Build.FINGERPRINT);/*: A string that uniquely identifies this build.*/
			jDeviceInfoObject.put("HARDWARE",android.os.Build.HARDWARE);/*: The name of the hardware (from the kernel command line or /proc).*/
			jDeviceInfoObject.put("ID",android.os.Build.ID);/*: Either a changelist number, or a label like "M4-rc20".*/
			jDeviceInfoObject.put("MANUFACTURER",android.os.Build.MANUFACTURER);/*: The manufacturer of the product/hardware.*/
			jDeviceInfoObject.put("MODEL",android.os.Build.MODEL);/*: The end-user-visible name for the end product.*/
			jDeviceInfoObject.put("PRODUCT",android.os.Build.PRODUCT);/*: The name of the overall product.*/
			jDeviceInfoObject.put("SERIAL",android.os.Build.SERIAL);/*: A hardware serial number, if available.*/
			jDeviceInfoObject.put("TAGS",android.os.Build.TAGS);/*: Comma-separated tags describing the build, like "unsigned,debug".*/
			jDeviceInfoObject.put("TYPE",android.os.Build.TYPE);/*: A string that indicates the build variant, such as "user" or "eng".*/
			
			jDeviceInfoObject.put("MICROPHONE_ID", 1);

			//	We add our data Object to the root Object
			jRootObject.put("deviceinfo", jDeviceInfoObject);	
			//	We get our Json as a string
			jsonString = jRootObject.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
		
		
	}
	
	/**
	 * Sends the POST and turns the reply into isPublished, uuid, password and errorMsg, then
	 * always hands off to whatToDoNext to save and report.
	 */
	private	void	publishRecording()
	{
		HttpResponse	result = null;
		
		// No upload happens unless the audio was converted to m4a.
		if(isM4AConverted) {
			// upload the files to server
			try
			{
				// Exceptions escaping postToServer, such as one from a missing resources
				// directory, leave result null and mark the recording unpublished.
				result	= postToServer();
			} catch (Exception e)
			{
				e.printStackTrace();
				isPublished		=	false;
			}
		
			// A reply that arrives after the stop flag was set is treated as a failure.
			if(result!=null && !stopPublsihing) {
					
				if (result.getStatusLine().getStatusCode() == 200) {
					isPublished			= true;
					
					try
					{
						// Only the first line of the body is parsed as JSON. getString throws when
						// uuid is absent, and the catch turns that into an unpublished result, as
						// it does for any read or parse error.
						BufferedReader reader 		= 	new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));
						String responseJSONString 	=  	reader.readLine();
						
						JSONObject responseJSONObj 				= 	new JSONObject(responseJSONString);
						uuid 			= 	responseJSONObj.getString("uuid");
						if (responseJSONObj.has("accessToken")) {
							password 	= 	responseJSONObj.getString("accessToken");
						}
						
						if(uuid==null) {
							isPublished		=	false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						isPublished		=	false;
					}
				} else if (response.getStatusLine().getStatusCode() == 500) {
					isPublished		=	false;
					errorMsg		=	7;
					Log.e(LOG_TAG, "Can't publsih bcoz not all the files are uploaded to server");
				} else {
					isPublished		=	false;
					errorMsg		=	2;
					Log.e(LOG_TAG, "Can't publsih due to some error on server");
				}
			}
			else{
				isPublished		=	false;
			}
		}
		
		Log.d("Published : ", " " +isPublished);

		whatToDoNext			=	UPDATE_DB;
		whatToDoNext();
	}
	
	
	/**
	 * Small state machine driven by the whatToDoNext field. UPDATE_DB saves the result and chains
	 * into BROADCAST_PUBLISH_RESPONSE unless the service is stopping. Callers set the field before
	 * calling, and any other value does nothing.
	 */
	private	void	whatToDoNext()
	{
		switch(whatToDoNext)
		{
			case	UPDATE_DB:
					
					// Update the DB...
					whatToDoNext	=	0;
					
					// The handler is closed right after the save.
					RecordingsDatabaseHandler	recordingsDatabaseHandler	=	new RecordingsDatabaseHandler(this);
					
					// On success the recording gets the user's id, names and email from shared
					// preferences (the id defaults to 0), published and synced states of 3, and
					// the uuid and password from the reply. On failure only the published state is
					// set, to 1.
					if(isPublished)
					{
						
						int 	userId						= 	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id",0);
						String 	firstname 					= 	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("firstName",null);
						String  lastname 					= 	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lastName",null);
						String 	email 						= 	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email",null);
						
						recording.setUserId(userId);
						recording.setUserFirstName(firstname);
						recording.setUserLastName(lastname);
						recording.setUserEmail(email);
						
						recording.setIsPublished(3);
						
						recording.setIsSyncedWithServer(3);
						recording.setUuid(uuid);
						recording.setPassword(password);
					}
					else
					{
						recording.setIsPublished(1);
					}
					
					// Update the record set...
					recordingsDatabaseHandler.saveRecording(recording);
					
					recordingsDatabaseHandler.closeDatabase();
					
					// Delete the intermediate audio ogg, aac and m4a files...
					File	oggFile			=	new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.ogg");
					// Intermediate audio files are deleted whether or not publishing succeeded;
					// audio.wav is not among them, so the source audio remains.
					if(oggFile.exists())	oggFile.delete();
					
					File aacFile			=	new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.aac");
					if(aacFile.exists())	aacFile.delete();
					
					File m4aFile			=	new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId()+"/audio/"+"audio.m4a");
					if(m4aFile.exists())	m4aFile.delete();
					
					// Once the DB is updated... might have to do something on the app...
					if(!stopPublsihing)
					{
						whatToDoNext	= BROADCAST_PUBLISH_RESPONSE;
						whatToDoNext();
					}
					break;
			case	BROADCAST_PUBLISH_RESPONSE:
					// Notification.Builder.build needs API 16, hence the version check; the
					// broadcast below goes out on every version.
					whatToDoNext		=	 0;
					//inform the app that the publish is completed.....
					if(android.os.Build.VERSION.SDK_INT >= 16)
						createNotification();
					
					Intent bcIntent 	= 	new Intent();
					bcIntent.setAction("com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Final broadcast: it has no UPLOAD_STATUS_UPDATE extra, and IS_PUBLISHED plus
					// ERROR_REASON tell the receiver the outcome.
					bcIntent.putExtra("IS_PUBLISHED",isPublished);
					bcIntent.putExtra("REC_TITLE",recording.getTitle());
					bcIntent.putExtra("REC_ID",recording.getId());
					bcIntent.putExtra("ERROR_REASON", errorMsg);
					sendBroadcast(bcIntent);
					break;
		}
	}
	
	/**
	 * Posts a notification that opens RecordingDetailsActivity for this recording; the text
	 * depends on isPublished.
	 */
	public void createNotification() 
	{   
		//Intent for Recording Details Activity...
	    Intent	recordingPublishIntent	=	new Intent(this, RecordingDetailsActivity.class);
	    
	    recordingPublishIntent.putExtra("RECORDING_ID", recording.getId());
	    recordingPublishIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
	    // RECORDING_ID extra. This matches notification id 0 below, where each new notification
	    // replaces the previous one.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, recordingPublishIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    String	notifyMsg;
	    		
	    if(isPublished)
	    {
	    	// The format string takes the title and may contain HTML, which Html.fromHtml renders
	    	// below.
	    	notifyMsg	=	String.format(getResources().getString(R.string.notify_rec_is_published), recording.getTitle());
	    }
	    else
	    {
	    	notifyMsg	=	String.format(getResources().getString(R.string.error_notify_rec_is_published), recording.getTitle());
	    }
	    	
	 // build the notification
	    Notification notification= new Notification.Builder(this)
	        .setContentTitle("Lanvevan Create Notification")
	        .setContentText(Html.fromHtml(notifyMsg))
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentIntent(pendingIntent).setAutoCancel(true).build();
	    
	    // Sound and lights are added to the defaults of the already built notification.
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
	    
	    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    notificationManager.notify( 0, notification); 
	}    

}
