package com.lanvevan.create.global;

import android.os.Environment;

/**
 * Values shared by the whole app: the folders it keeps its files in, and a few settings that
 * screens change while it runs.
 */
public class GlobalConstants {

	// Every folder of the app lives under this one on the external storage.
	public static String PATH_TO_APP_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Create";

	// One folder per saved recording, named by its database id.
	public static String PATH_TO_SAVED_RECS = PATH_TO_APP_ROOT + "/Saved Recordings";

	// One folder per recording downloaded from the server for replay, named by its server id.
	public static String PATH_TO_REPLAY_EXTERNAL_RECS = PATH_TO_APP_ROOT + "/Replay External Recordings";

	// Work folder of the recording being drawn. It stays outside PATH_TO_SAVED_RECS, whose clean-up
	// deletes every folder that is not a saved recording.
	public static String PATH_TO_TEMP = PATH_TO_APP_ROOT + "/Temp";

	public static String SSO_LOGIN_URL = "https://sso.example/login?google=false";

	// Longest recording allowed, in minutes.
	public static int RECORDING_TIME_LIMIT = 15;

	public static boolean isSubscriptionYearlyOfferPeriodActive = false;
}
