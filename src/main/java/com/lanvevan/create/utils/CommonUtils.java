/*
 * Static helpers shared across the app: duration and timestamp formatting between device-local
 * time and the server's UTC text, mapping server Presentationv2 objects into RecordingMeta, a scan
 * for characters in a blocked set, and a process-wide thumbnail bitmap cache. The rest builds
 * dialogs: a share chooser that mixes installed ACTION_SEND handlers with web-share fallbacks, a
 * playlist picker that hands the choice to AsyncAddToPlaylistTask, and a reusable password prompt.
 * The only shared state is the static LruCache, created lazily by getBitmapLruCache and emptied,
 * not discarded, by clearLruCache. The dialog helpers create and show views and toasts, so they
 * belong on the UI thread as Android requires.
 */
package com.lanvevan.create.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvevan.create.R;
import com.lanvevan.create.activities.PlaylistActivity;
import com.lanvevan.create.adapters.PlaylistOptionsMenuListAdapter;
import com.lanvevan.create.adapters.RecordingsBrowserViewAdapter;
import com.lanvevan.create.adapters.ShareMenuAdapter;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingConversionDTO;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.entity.Category;
import com.lanvevan.create.events.PasswordEnteredListener;
import com.lanvevan.create.pojo.Playlists;
import com.lanvevan.create.utils.manage.playlists.AsyncAddToPlaylistTask;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 *  Details
 *      - A common place for all util functions used across the app
 *      
 */
public class CommonUtils
{
	/** For holding parsed bitmap objects of recording thumbnail (for display on screen) */
	static LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache;

	/**
	 * Generates a randomstring of - 25 chars
	 */
	public static String getRandomString()
	{
		// Each of the 25 characters is nextInt(96) + 32, a code from 32 to 127 inclusive; a new
		// unseeded Random is made on every call.
		Random gen = new Random();
		StringBuilder rndmStrBuilder = new StringBuilder();
		for (int i = 0; i < 25; i++)
		{
			char tempChar = (char) (gen.nextInt(96) + 32);
			rndmStrBuilder.append(tempChar);
		}
		return rndmStrBuilder.toString();
	}

	/**
	 * This method takes in a duration in milliseconds and retuns the time form of the duration.  
	 */
	public static String convertDurationToTimeFormat(long milliseconds)
	{
		long totalTime = milliseconds;
		// The whole-second count is split into parts; 3,725,000 ms is 3725 s, giving seconds 5,
		// minutes 2 and hours 1. Hours are taken modulo 24, so whole days are dropped: 90,000,000
		// ms (25 h) yields hours 1.
		int seconds = (int) (totalTime / 1000) % 60;
		int minutes = (int) ((totalTime / 1000) / 60) % 60;
		int hours = (int) ((totalTime / 1000) / 60 / 60) % 24;
		String durationText = "";
		// The hour field appears only when non-zero, so 3,725,000 ms gives "01:02:05" while 65,000
		// ms gives "01:05"; minutes and seconds are always two digits.
		if (hours > 0)
		{
			durationText += String.format("%02d", hours)
					+ ":";
		}
		durationText += String.format("%02d", minutes)
				+ ":" + String.format("%02d", seconds);

		return durationText;
	}
	
	/**
	 * Same as the two-argument form with minutes always shown, so 30,000 ms reads "0 min 30 sec".
	 */
	public static String convertDurationToTimeFormat_hh_hr_mm_min_ss_sec(long milliseconds)
	{
		return convertDurationToTimeFormat_hh_hr_mm_min_ss_sec_with_no_zeroes(milliseconds, true);
	}
	
	/**
	 * Builds text such as "1 hr 2 min 5 sec" from 3,725,000 ms, using the same modulo-24 split as
	 * above. Hours and seconds appear only when non-zero, minutes when non-zero or when
	 * allowMinutesToBeZero is true; with it false, 3,605,000 ms gives "1 hr 5 sec". A dropped
	 * seconds part leaves a trailing space, as in "1 hr 2 min " for 3,720,000 ms, and zero input
	 * with the flag false gives an empty string.
	 */
	public static String convertDurationToTimeFormat_hh_hr_mm_min_ss_sec_with_no_zeroes(long milliseconds, boolean allowMinutesToBeZero)
	{
		long totalTime = milliseconds;
		int seconds = (int) (totalTime / 1000) % 60;
		int minutes = (int) ((totalTime / 1000) / 60) % 60;
		int hours = (int) ((totalTime / 1000) / 60 / 60) % 24;
		String durationText = "";
		if (hours > 0)
			durationText += String.format(hours > 10 ? "%02d" : "%1d", hours)
					+ " hr ";
		if (allowMinutesToBeZero || minutes > 0)
			durationText += String.format(minutes > 10 ? "%02d" : "%1d", minutes)
					+ " min ";
		if (seconds > 0)
			durationText += String.format(seconds > 10 ? "%02d" : "%1d", seconds)
					+ " sec";

		return durationText;
	}

	/**
	 * Converts {@link Date} depicting {@code ext_timestamp_data} into local scenario 
	 * 
	 * For example, {@code Date}  {@code Tue Mar 05 15:23:25 GMT+05:30 2013} 
	 * formed from {@code ext_timestamp_data} {@code 1362473605000} (captured in GMT) 
	 * would get will be formatted as a string: {@code Mar 05, 2013} (consider local time zone is GMT+5:30)
	 * @param date
	 * @return
	 */
	public static String convertTimeStampToDateFormat(Date date)
	{
		/* Note: It retrieves local time zone from system's settings. */
		String timeString = (String) DateFormat.format("MMM dd, yyyy", date);

		return timeString;
	}
	
	/**
	 * Reads a server time with no zone suffix as UTC and rewrites it in the same pattern in the
	 * device's time zone; with the device at GMT+05:30, "2014-01-04T14:54:05" becomes
	 * "2014-01-04T20:24:05". Text that cannot be parsed is logged and null is returned, so callers
	 * must handle null.
	 */
	public static String convertUTCTimeFromServerToDeviceLocalTimeZoneTime(String utcTimeString)
	{
		String localTimeString = null;
		Date utcDate = null;
		try
		{
			SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			utcDate = sourceFormat.parse(utcTimeString);
			// No time zone is set on destFormat, so SimpleDateFormat uses the default zone, which
			// on Android follows the device setting.
			SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			localTimeString = destFormat.format(utcDate);
		}
		catch (ParseException e)
		{e.printStackTrace();}
		
		return localTimeString;
	}
	
	/**
	 * Notes:
	 * 
	 * 1. Converts the date to UTC to create custom time string in the format:
	 * yyyy-MM-dd'T'HH:mm:ss for each request.
	 * 
	 * 2. Example input: datetime in device local time as in:  "Sat Jan 04 20:24:05 GMT+05:30 2014"
	 * Example output: "2014-01-04T14:54:05Z"
	 * 
	 * @param date
	 * @return
	 */
	public static String convertDateToSeverTimeFormat(Date date)
	{
		// The pattern emits no zone, so the literal "Z" appended below is what marks the text as
		// UTC.
		SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String serverTimeString = dateFormat.format(date);
		return serverTimeString+"Z";
	}
	
	/**
	 * Converts {@code Presentation} obj form the web into {@link RecordingMeta}
	 * obj and returns
	 * 
	 * @param presentation
	 * @return
	 */
	public static RecordingMeta formRecrdingMetaFromPresentationWithIdAlsoAdded(Presentationv2 presentation)
	{
		// Builds the base mapping, then stamps the server id and sets the external-recording flag
		// to 2, the value showShareMenu reads as public when choosing share text. Null input
		// returns null.
		RecordingMeta recording_meta = null;
		if (presentation != null)
		{
			recording_meta = formRecrdingMetaFromPresentation(presentation);
			recording_meta.setId(presentation.getId().intValue());
			recording_meta.setIsExternalRecording(2);
		}

		return recording_meta;
	}

	/**
	 * Converts {@code Presentation} obj form the web into {@link RecordingMeta}
	 * obj and returns, does not add id
	 * 
	 * Note: Not touching two fields: "Extposted" and "exttype"
	 * 
	 * @param presentation
	 * @return
	 */
	public static RecordingMeta formRecrdingMetaFromPresentation(Presentationv2 presentation)
	{
		RecordingMeta recording_meta = null;
		if (presentation != null)
		{
			// Width and height fall back to 300 each when the server leaves them null, so later
			// code always gets numbers.
			recording_meta = new RecordingMeta();
			recording_meta.setTitle(presentation.getTitle());
			recording_meta.setDescription(presentation.getDescription());
			recording_meta.setDuration(presentation.getDuration());
			recording_meta.setWidth(presentation.getWidth());
			if (recording_meta.getWidth() == null)
				recording_meta.setWidth(300);
			recording_meta.setHeight(presentation.getHeight());
			if (recording_meta.getHeight() == null)
				recording_meta.setHeight(300);
			recording_meta.setIsPublished(3);
			recording_meta.setUuid(presentation.getUuid());
			// Visibility is mapped by ordinal, so this holds only while RecordingVisibility and
			// the enum returned by getVisibility() declare their constants in the same order; an
			// ordinal past the end of RecordingVisibility throws ArrayIndexOutOfBoundsException.
			recording_meta.setVisibility(RecordingVisibility.values()[presentation.getVisibility().ordinal()]);
			recording_meta.setPassword(presentation.getAccessToken());
			/* Use the first category only */
			if (presentation.getCategories() != null && !presentation.getCategories().isEmpty())
			{
				// The server entity Category and the dto Category share a simple name, so the dto
				// one is written fully qualified; id, name, slug, removed flag, both times and
				// version are copied across.
				Category serverCategory = (Category) presentation.getCategories().get(0);
				
				com.lanvevan.create.dto.Category cat = new com.lanvevan.create.dto.Category(
						serverCategory.getId(), serverCategory.getName(), serverCategory.getSlug(),
						serverCategory.getRemoved());
				cat.setCreateTime(serverCategory.getCreateTime());
				cat.setModificationTime(serverCategory.getModificationTime());
				cat.setVersion(serverCategory.getVersion());
				recording_meta.setCategory(cat);				
			}

			// Without a creator, the user id is -1 and only the first name is filled, from
			// getLanvevanUserName().
			if (presentation.getCreator() != null)
			{
				recording_meta.setUserId(presentation.getCreator().getId().intValue());
				recording_meta.setUserFirstName(presentation.getCreator().getFirstName());
				recording_meta.setUserLastName(presentation.getCreator().getLastName());
			}
			else
			{
				recording_meta.setUserId(-1);
				recording_meta.setUserFirstName(presentation.getLanvevanUserName());
			}

			recording_meta.setIsSyncedWithServer(1);
			recording_meta.setSavedOn(presentation.getModificationTime());
		}

		return recording_meta;
	}
	
	/**
	 * Returns {start, end}, the inclusive char indexes of the first matching character, or null
	 * when none is found (including for an empty string). end is start + 1 when the match is a
	 * surrogate pair or a character followed by the keycap mark (U+20E3).
	 */
	public static int[] containsIllegalCharacters(String textString)
	{
		// Scans left to right and stops at the first hit; toBeReplaced is reset to {i, i} on each
		// pass, so after the break it holds the span of that hit, and single characters in the
		// listed ranges or values give start == end.
		int nameLength = textString.length();
		int [] toBeReplaced = new int [2];
		boolean illegalCharacterFound = false;
		for (int i = 0; i < nameLength; i++)
		{
			char hs = textString.charAt(i);
			toBeReplaced [0] = i;
			toBeReplaced [1] = i;
		    if( 0xd800 <= hs && hs <= 0xdbff && i + 1 < nameLength )
		    {
		        char ls = textString.charAt(i + 1);
		        int uc = ((hs - 0xd800)*0x400) + (ls - 0xdc00) + 0x10000;
		        if (0x1D000 <= uc && uc <= 0x1F77F) //(surrogate)
		        {
		        	toBeReplaced [1] = i + 1;
		        	illegalCharacterFound = true;
		        }
		    }
		    else if (i + 1 < nameLength && textString.charAt(i + 1) == 8419)
		    {
		    	if (textString.charAt(i + 1) == 8419)
		    	{
		    		toBeReplaced [1] = i + 1;
		        	illegalCharacterFound = true;
		    	}
		    }
		    else if (0x2100 <= hs && hs <= 0x27FF) //(non-surrogate = single utf char)
		    {
		    	illegalCharacterFound = true;
		    }
		    else if (0x2B05 <= hs && hs <= 0x2B07)
		    {
		    	illegalCharacterFound = true;
		    }
		    else if (0x2934 <= hs && hs <= 0x2935)
		    {
		    	illegalCharacterFound = true;
		    }
		    else if (0x3297 <= hs && hs <= 0x3299)
		    {
		    	illegalCharacterFound = true;
		    }
		    else if (  (hs == 0xA9 || hs == 0xAE   || hs == 0x303D || hs == 0x3030
	                     || hs == 0x2B55 || hs == 0x2B1C || hs == 0x2B1B
	                     || hs == 0x2B50  ))
		    {
		    	illegalCharacterFound = true;		
		    }
		    
		    if (illegalCharacterFound)
		    {
		    	break;
		    }
		}
		
		if (!illegalCharacterFound)
		{
			toBeReplaced = null;	
		}
		
		return toBeReplaced;
	}
	
	/**
	 * Returns the instance of the {@link LruCache} object used to hold the parsed Bitmaps of recording thumbnails
	 * @param context
	 * @return
	 */
	public static LruCache<String, Bitmap> getBitmapLruCache(Context context)
	{
		// Created once on first use; later calls ignore context. Creation also writes the grid
		// column count from resources into
		// RecordingsBrowserViewAdapter.REC_BROWSER_GRID_NUM_COLUMNS, so that static holds the
		// value read on this first call.
		if (bitmapsOfRecThumbnailsCache == null)
		{
			RecordingsBrowserViewAdapter.REC_BROWSER_GRID_NUM_COLUMNS = 
					context.getResources().getInteger(R.integer.grid_columns);
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			// On a 1080 x 1920 screen with 3 columns: width = (int)(1080 / 3.2) = 337 and height =
			// (int)(337 * 1920 / 1080) = 599, keeping the screen's aspect ratio, so the cache gets
			// 337 * 599 * 4 * 3 * 3 * 2 / 1024 = 14193 kilobytes.
			int thumbnailWidth = (int) (displayMetrics.widthPixels / (RecordingsBrowserViewAdapter.REC_BROWSER_GRID_NUM_COLUMNS + 0.2));
			int thumbnailHeight = (int)(1.0 * thumbnailWidth * displayMetrics.heightPixels / 
                                            displayMetrics.widthPixels);
			/* the cache is sized in kilobytes */
			/* notes: pixel data is conserved at ARGB_8888 (4 bytes per pixel)
			          thumbnailWidth * thumbnailHeight * 4 * REC_BROWSER_GRID_NUM_COLUMNS * 3 (rows) * 2
			 */
			
			int cacheSize = thumbnailWidth * thumbnailHeight * 4 * 
					RecordingsBrowserViewAdapter.REC_BROWSER_GRID_NUM_COLUMNS * 3 * 2 / 1024;
			bitmapsOfRecThumbnailsCache = new LruCache<String, Bitmap>(cacheSize)
			{
				@Override
				protected int sizeOf(String key, Bitmap bitmap)
				{
					// Entries are weighed in kilobytes to match the max size unit; integer
					// division rounds down, so a bitmap under 1024 bytes weighs 0 and does not
					// count toward the limit.
					return (int)(bitmap.getByteCount()/1024);
				}
			};
		}
		return bitmapsOfRecThumbnailsCache;
	}
	
	public static void clearLruCache()
	{
		// Empties the cache but keeps the instance, so its size stays the one computed at
		// creation; before any cache exists this does nothing.
		if (bitmapsOfRecThumbnailsCache != null)
		{
			bitmapsOfRecThumbnailsCache.evictAll();
		}
	}
	
	/**
	 * Generic function used to display list of share options to the user for sharing either a recording or a playlist or a youtube link
	 * @param shareObject : Can be either one of either RecordingMeta or PlaylistDTOParcelable or RecordingConversionDTO
	 */
	public static void showShareMenu(Context context, Object shareObject)
	{
		// Builds a link for each supported type and forwards to the private overload; only
		// recordings can be marked public, when their external flag is 2. Any other object, null
		// included, shows nothing.
		if (shareObject instanceof RecordingMeta)
		{
			String recording_link = "http://app.example/watch/" + ((RecordingMeta)shareObject).getUuid();
			showShareMenu(context, shareObject, ((RecordingMeta)shareObject).getTitle(), ((RecordingMeta)shareObject).getUuid(), 
					recording_link, ((RecordingMeta)shareObject).getIsExternalRecording() == 2);
		}
		else if (shareObject instanceof PlaylistDTOParcelable)
		{
			String playlist_link = "http://app.example/playlist/" + ((PlaylistDTOParcelable)shareObject).getUuid();
			showShareMenu(context, shareObject, ((PlaylistDTOParcelable)shareObject).getTitle(), ((PlaylistDTOParcelable)shareObject).getUuid(), 
					playlist_link, false);
		}
		else if (shareObject instanceof RecordingConversionDTO)
		{
			String youtube_link = "http://www.youtube.com/watch?v=" + ((RecordingConversionDTO)shareObject).getYoutubeId();
			showShareMenu(context, shareObject, ((RecordingConversionDTO)shareObject).getTitle(), ((RecordingConversionDTO)shareObject).getUuid(), 
					youtube_link, false);
		}
	}
	
	/**
	 * Display list of share options to the user for sharing either a recording or a playlist or a youtube link
	 * @param shareObject : Can be either one of either RecordingMeta or PlaylistDTOParcelable or RecordingConversionDTO
	 * @param title
	 * @param uuid
	 * @param link
	 * @param isPublic : whether the shared object is public or not.
	 */
	private static void showShareMenu (final Context context, 
			final Object shareObject, final String title, final String uuid, final String link, final boolean isPublic)
	{
		final Resources res = context.getResources();
		boolean isFaceBookAdded = false;
		boolean isTwitterAdded = false;
		boolean isLinkedInAdded = false;
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// Lists every activity that accepts plain-text ACTION_SEND and records whether any package
		// name contains "facebook", "twitter" or "linkedin".
		List<ResolveInfo> eligibleAppsTemp = context.getPackageManager().queryIntentActivities(share,0);
		
		final List<Object> eligibleApps = new ArrayList<Object>();	
		for(ResolveInfo ri:eligibleAppsTemp)
		{
			if (ri.activityInfo.packageName.contains("facebook"))
				isFaceBookAdded = true;
			
			if (ri.activityInfo.packageName.contains("twitter"))
				isTwitterAdded = true;
			
			if (ri.activityInfo.packageName.contains("linkedin"))
				isLinkedInAdded = true;
			
			eligibleApps.add(ri);
		}
		
		/** Adding our custom apps if they not present*/
		if (isFaceBookAdded == false)
			eligibleApps.add(1);
		if (isTwitterAdded == false)
			eligibleApps.add(2);
		if (isLinkedInAdded == false)
			eligibleApps.add(3);
			
		// The adapter gets a mixed array: ResolveInfo entries for installed apps, then Integer
		// markers 1, 2 and 3 for each of those three services with no installed app. The click
		// handler below branches on which kind the tapped row holds.
		final ShareMenuAdapter shareMenuAdapter = new ShareMenuAdapter(context, R.layout.share_menu_row, eligibleApps.toArray());	
		String dTitle = context.getResources().getString(R.string.share);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context).setTitle(dTitle);
		alertBuilder.setAdapter(shareMenuAdapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int position)
			{
				boolean isToJustCopyLink = false;
				// A ResolveInfo is launched directly through an explicit ACTION_SEND; an Integer
				// opens a web share URL or, for 4, copies the link.
				Object obj = shareMenuAdapter.getItem(position);
				if ( obj instanceof ResolveInfo)
				{
					ResolveInfo info = (ResolveInfo) obj;
			    	Intent shareRecording = new Intent(Intent.ACTION_SEND);
					shareRecording.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					shareRecording.setType("text/plain");
					// Facebook gets the bare link; Twitter and LinkedIn get the formatted title
					// line, a space, then the link.
					if ( info.activityInfo.packageName.contains("facebook"))
					{
						shareRecording.putExtra(Intent.EXTRA_TEXT, link);
					}
					else if (info.activityInfo.packageName.contains("twitter") || 
							info.activityInfo.packageName.contains("linkedin"))
					{
						shareRecording.putExtra(Intent.EXTRA_TEXT, String.format(res.getString(
								R.string.share_recording_twitter), title) + " " + link);
					}
					else if ( info.activityInfo.packageName.contains("google.android.apps.plus") || 
							info.activityInfo.packageName.contains("google.android.gm"))
					{
						/** Setting subject*/
						String subject_text = "";
						/** Setting content*/
						String content_text = "";
						String passwordInfoIfAny = null;
						// A private recording with a password gets the password as an extra HTML
						// line; a public recording's content is then replaced by the public
						// template, which has no password line.
						if (shareObject instanceof RecordingMeta)
						{
							if (((RecordingMeta)shareObject).getVisibility() == RecordingVisibility.PRIVATE && 
									((RecordingMeta)shareObject).getPassword() != null)
								passwordInfoIfAny = "<br><br> Password: " + ((RecordingMeta)shareObject).getPassword();
							else
								passwordInfoIfAny = "";
							
							subject_text = String.format(res.getString(R.string.share_recording_subject), title);
							content_text = String.format(res.getString(R.string.share_recording_content), link, passwordInfoIfAny);
							if (isPublic)
								content_text = String.format(res.getString(R.string.share_public_recording_content), link);
						}
						else if (shareObject instanceof PlaylistDTOParcelable)
						{
							subject_text = String.format(res.getString(R.string.share_playlist_subject), title);
							content_text = String.format(res.getString(R.string.share_playlist_content), link);
						}
						else if (shareObject instanceof RecordingConversionDTO)
						{
							subject_text = String.format(res.getString(R.string.share_youtube_link_subject), title);
							content_text = String.format(res.getString(R.string.share_youtube_content), link);
						}
						
						shareRecording.putExtra(Intent.EXTRA_SUBJECT, subject_text);
						shareRecording.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content_text));
					}
					else
					{
						shareRecording.putExtra(Intent.EXTRA_TEXT, link);
					}
					// If the chosen app cannot be started, the error is logged and a toast is
					// shown instead of crashing.
					try
					{
						context.startActivity(shareRecording);
					} catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
						Toast.makeText(context, context.getResources().getString(R.string.error_applciation_not_found), 
								Toast.LENGTH_SHORT).show();
					}
				}
				else if (obj instanceof Integer)
				{
					Integer shareAppId = (Integer) obj;
					String customeShareUrl = null;
					switch (shareAppId)
					{
						// Markers map to web share pages: 1 Facebook, 2 Twitter, 3 LinkedIn; each
						// builds a URL that is opened below with ACTION_VIEW.
						case 1:
							// '#' is escaped as %23 so the link survives as one query parameter
							// value. The text with the title is percent-encoded.
							customeShareUrl = "http://www.facebook.com/sharer.php?u=" + link.replaceAll("#", "%23");
							break;
						case 2:
							String twitterText = "";
							if (shareObject instanceof RecordingMeta)
								twitterText = Uri.encode(String.format(res.getString(R.string.share_recording_twitter), title));
							else if (shareObject instanceof PlaylistDTOParcelable)
								twitterText = Uri.encode(String.format(res.getString(R.string.share_playlist_twitter), title));
							else if (shareObject instanceof RecordingConversionDTO)
								twitterText = Uri.encode(String.format(res.getString(R.string.share_youtube_twitter), title));
							
							// twitterText is already URI-encoded; only '#' is escaped in the link
							// itself.
							customeShareUrl = "http://twitter.com/share?text="+ twitterText +
									"&url=" + link.replaceAll("#", "%23");
							break;
						case 3:
							String linkedInText = "";
							if (shareObject instanceof RecordingMeta)
								linkedInText = Uri.encode(String.format(res.getString(R.string.share_recording_linkedIn), title));
							else if (shareObject instanceof PlaylistDTOParcelable)
								linkedInText = Uri.encode(String.format(res.getString(R.string.share_playlist_linkedIn), title));
							else if (shareObject instanceof RecordingConversionDTO)
								linkedInText = Uri.encode(String.format(res.getString(R.string.share_youtube_linkedIn), title));
							// The url parameter here is a fixed site address; the encoded summary
							// text is followed directly by the link with no separator.
							customeShareUrl = "http://www.linkedin.com/shareArticle?mini=true&url=http://app.example" +
									"&title=Sample%20App" +
									"&summary=" + linkedInText + link.replaceAll("#", "%23");							
							break;
						case 4:
							// Copying replaces opening a URL: the clip label depends on the object
							// type, and isToJustCopyLink skips the ACTION_VIEW launch below.
							isToJustCopyLink = true;
					        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
					        ClipData clip = null;
					        if (shareObject instanceof RecordingMeta)
					        	clip = ClipData.newPlainText("LC_Recording", link); 
					        else if (shareObject instanceof PlaylistDTOParcelable)
					        	clip = ClipData.newPlainText("LC_Playlist", link);
					        else if (shareObject instanceof RecordingConversionDTO)
					        	clip = ClipData.newPlainText("LC_Recording_Youtube_link", link);
					        clipboard.setPrimaryClip(clip);
					        
							Toast toast = Toast.makeText(context, context.getResources().getString(
									R.string.copy_link_to_clipboard), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						default:
							break;
					}
					// Markers 1 to 3 reach this launch with the URL built in their case.
					if (!isToJustCopyLink)
					{
						/** For the custom share options we just need to open the URL*/
						Intent customShareIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(customeShareUrl));
						try
						{
							context.startActivity(customShareIntent);
						} 
						catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
							Toast.makeText(context, context.getResources().getString(R.string.error_applciation_not_found), 
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	/**
	 * Generic function to add a recording to one of the playlists of user. 
	 * @param recording : The recording to add. 
	 * @param messenger : Messenger of the requested activity. 
	 * @param checkTaskId
	 * @param dontIncludePlaylist
	 */
	public static void addToPlaylist(final Context context, final RecordingMeta recording, 
			final Messenger messenger, final int checkTaskId, final PlaylistDTOParcelable dontIncludePlaylist)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate (R.layout.playlist_add_options, null);
		ListView playlistView = new ListView (context);
		final PlaylistOptionsMenuListAdapter playlistOptionsMenuListAdapter = new PlaylistOptionsMenuListAdapter(context);
		
		// Copies the Playlists list into a new ArrayList, so removing the excluded playlist below
		// leaves the singleton's list untouched.
		List<PlaylistDTOParcelable> playlists = new ArrayList<PlaylistDTOParcelable>();
		playlists.addAll(Playlists.getInstance().getPlaylistsList());
			
		/** Removing playlist if any need to be removed*/
		if (dontIncludePlaylist != null)
		{
			// Iterator.remove lets entries be dropped during the loop; every entry sharing the
			// excluded uuid is removed, and entries with a null uuid are kept.
			Iterator<PlaylistDTOParcelable> playlistsItr = playlists.iterator();
			while (playlistsItr.hasNext())
			{
				PlaylistDTOParcelable tmp = playlistsItr.next();
				if (tmp.getUuid() != null && tmp.getUuid().equals(dontIncludePlaylist.getUuid()))
				{
					playlistsItr.remove();
				}
			}
		}
		
		playlistOptionsMenuListAdapter.setPlaylists(playlists);
		
		playlistView.setAdapter(playlistOptionsMenuListAdapter);
		final AlertDialog fileConversionStatusDialog = 
				new CustomAlertDialogBuilder (context).setTitle(context.getResources().getString(R.string.add_to_playlist)).
					setView (playlistView).create ();
		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{	
				/** User is selecting add to new playlist */
				if (position == 0)
				{
					/** Open the playlist page*/
					Intent playlistIntent = new Intent(context, PlaylistActivity.class);
					// Position 0 is treated as the new-playlist row: PlaylistActivity opens with
					// the recording under the "ADD_RECORDING" extra.
					playlistIntent.putExtra("ADD_RECORDING", recording);
					context.startActivity(playlistIntent);
				}
				else
				{
					PlaylistDTOParcelable playlistAddTo = (PlaylistDTOParcelable)playlistOptionsMenuListAdapter.getItem(position);
					/** Shared preferences for the application */
					final SharedPreferences userDetailsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
							context.getApplicationContext());
					// The add request runs only when the "CASTGC" preference holds a value;
					// without it the dialog closes and nothing is sent. The task is built with the
					// caller's messenger and gets the playlist uuid, recording uuid, checkTaskId
					// and that value.
					String TGTOfUser = userDetailsSharedPreferences.getString("CASTGC", null);
					if (TGTOfUser != null)
					{
						AsyncAddToPlaylistTask asyncAddToPlaylistTask = 
								new AsyncAddToPlaylistTask(messenger);
						asyncAddToPlaylistTask.execute(playlistAddTo.getUuid(), recording.getUuid(),
								checkTaskId, TGTOfUser);
					}
					fileConversionStatusDialog.dismiss ();
				}
				fileConversionStatusDialog.dismiss();
			}
		});
		
		fileConversionStatusDialog.show ();
		
		/** Setting the height of the dialog.*/
		DisplayMetrics displayMetrics = context.getResources ().getDisplayMetrics ();
		// Set after show(), once the list is attached to the dialog window and has layout params;
		// 60% of a 1920 px screen is 1152 px.
		playlistView.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.6);
	}
	
	public static int getIntFromObject(Object o)
	{
		// Returns -1 for null or any type other than Integer or Long; a Long is narrowed by
		// intValue, so 4294967297L becomes 1.
		int i = -1;
		if (o != null)
		{
			if (o instanceof Integer)
				i = (Integer)o;
			else if (o instanceof Long)
				i = ((Long)o).intValue();
		}
		return i;
	}
	
	public static Gson getGsonInstanceForDateTreatedAsLong()
	{
		// A new Gson is built on every call, with DateAdapter registered for java.util.Date
		// fields.
		GsonBuilder builder = new GsonBuilder();
		/* custom adaptor for treating dates as long */
		builder.registerTypeAdapter(Date.class, new DateAdapter());
		return builder.create();
	}

	public static String getErrorReasonMsg(Context context, int errorReason, String task)
	{
		// The message starts as task and gains a suffix by code: 1, 2, 4 and 7 add a space and the
		// resource text, 5 appends its text with no space, 3 returns task unchanged, and any other
		// code, 6 included, replaces everything with a single space. For example, code 3 with
		// "Upload" returns "Upload".
		String errorMsg = task;
		switch (errorReason)
		{
			case 1:
				errorMsg += (" " + context.getResources().getString (R.string.error_general_slow_internet_connectivity));
				break;
			case 2:
				errorMsg += (" " + context.getResources().getString (R.string.error_general_lanvevan_server));
				break;
			case 3:
				break;
			case 4:
				errorMsg += (" " + context.getResources().getString (R.string.error_general_no_internet_connectivity));
				errorMsg = String.format (errorMsg);
				break;
			case 5:
				errorMsg += context.getResources().getString (R.string.error_pdf_pwd);
				break;
			case 7:
				errorMsg += (" " + context.getResources().getString (R.string.error_unable_to_publish_not_all_files_uploaded));		
				break;
			default:
				errorMsg = " ";
				break;
		}
		return errorMsg;
	}
	
	/**
	 * Creates a dialog with a text box for entering the password for a password protected recording action.
	 * @param context 
	 * @param pwdDialog
	 * @param passwordEnteredListener
	 * @param recTile
	 * @param purpose
	 * @return
	 */
	public static AlertDialog createPasswordDialog(final Context context, AlertDialog pwdDialog, 
			final PasswordEnteredListener passwordEnteredListener,
			final String recTile, final int purpose) 
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// Two modes. While the passed dialog is showing, it is reset for another try: OK
		// re-enabled, progress hidden, password field shaken. Otherwise a new dialog is built and
		// shown, so passing the returned dialog back in while it is still up selects the reset
		// path.
		if (pwdDialog != null && pwdDialog.isShowing())
		{
			if (pwdDialog.isShowing ())
			{
				pwdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				((ProgressBar)pwdDialog.findViewById (R.id.pwdCheckingProgress)).setVisibility (View.GONE);
				EditText pwdText = ((EditText)pwdDialog.findViewById (R.id.recPasswordTxt));
				Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
				pwdText.startAnimation(shake);
			}
		}
		else
		{
			View passwordDialogView = inflater.inflate(R.layout.dialog_recording_password, null);
			TextView recPasswordMsgTxt = ((TextView) passwordDialogView.findViewById(R.id.recPasswordMsgTxt));
			recPasswordMsgTxt.setText(String.format(context.getResources().getString(R.string.msg_password_needed),
					(recTile == null ? "" : ("'"+recTile+"'"))));
			// OK gets a null listener here; its real handler is attached after show(), below.
			pwdDialog = new CustomAlertDialogBuilder(context).setView(passwordDialogView)
				.setPositiveButton("OK", null).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						passwordEnteredListener.onCancelled();
					}
				})
				.create();
			((ProgressBar) passwordDialogView.findViewById (R.id.pwdCheckingProgress)).setVisibility (View.GONE);
			// show() must come before the lookups below, since an AlertDialog's buttons do not
			// exist until it is shown.
			pwdDialog.show();
		}
		
		final ProgressBar pwdCheckingProgress = (ProgressBar) pwdDialog.findViewById (R.id.pwdCheckingProgress);
		final EditText pwdText = ((EditText) pwdDialog.findViewById (R.id.recPasswordTxt));
		// Setting the OK button's own View.OnClickListener after show() bypasses the dialog's
		// click handling, so a tap does not close it. The tap disables the button, shows the
		// progress bar and passes the trimmed text and purpose to the listener. The button stays
		// disabled until this method is called again with the dialog or the dialog closes.
		Button b = pwdDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener (null);
		b.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {     
            	view.setEnabled(false);
            	pwdCheckingProgress.setVisibility (View.VISIBLE);
            	passwordEnteredListener.onPasswordEntered(pwdText.getText().toString().trim(), purpose);
            }
        });
		return pwdDialog;	
	}
}
