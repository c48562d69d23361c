package com.lanvevan.create.utils.authentication;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * 
 * This AysncTask can be used to perform the actual request for Google+ access token. 
 * Caller must pass the account name (email address) which has previously authorized this 
 * application for access as the task parameter.
 *
 */
public class AsyncGetGooglePlusAccessToken extends AsyncTask<String, Void, String>{

	/** Logging */
	private static String LOG_TAG = "AsyncGetGooglePlusAccessToken";

	/**
	 * Used both as the Context for GoogleAuthUtil and to launch the consent screen, so it must be
	 * an Activity.
	 */
	private Activity callerActivity;
	private Messenger messenger;
	private int errorReason = 0;

	/**
	 * 
	 * @param callerActivity - Activity slated to call this asyncTask from 
	 */
	public AsyncGetGooglePlusAccessToken(Activity callerActivity, Messenger messenger) {
		this.callerActivity = callerActivity;
		this.messenger = messenger;
	}	

	@Override
	protected String doInBackground(String... params) {
		String accessToken = null;
		String SCOPE = "oauth2:profile email";
		Bundle appActivities = new Bundle();
		appActivities.putString("request_visible_actions", callerActivity.toString());

		// The account name is the first parameter; calling execute with no arguments throws here.
		String accountName = params[0];  

		try {
			// Blocks on the network, which is why it runs in doInBackground.
			accessToken = GoogleAuthUtil.getToken(callerActivity, accountName, SCOPE);
		} catch (IOException transientEx) {
			transientEx.printStackTrace();
			accessToken = null;
		} catch (UserRecoverableAuthException e) {
			accessToken = null;
			e.printStackTrace();
			// The user must grant consent; the result is delivered to the caller's onActivityResult
			callerActivity.startActivityForResult(e.getIntent(), 999);
		} catch (GoogleAuthException authEx) {
			// This exception is non-recoverable.
			authEx.printStackTrace();
			accessToken = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return accessToken;
	}

	@Override
	protected void onPostExecute(String googlePlusAccessToken){
		super.onPostExecute(googlePlusAccessToken);
		
		//If a non-null access token has been obtained
		if (googlePlusAccessToken != null){
			// Stored with a "GOOG-" prefix, e.g. token "abc" is saved as "GOOG-abc".
			String castgcValue = "GOOG-" + googlePlusAccessToken;
			//Write access token to preference 
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(callerActivity.getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			
			//Store access token under CASTGC
			editor.putString("CASTGC", castgcValue);
			
			
			//Write time at which google+ access token was requested
			Time serverTime = new Time();
			serverTime.setToNow();
			// toMillis(true) ignores daylight saving when converting the current time to epoch
			// milliseconds.
			editor.putLong("user_gplus_access_tkn_request_time", serverTime.toMillis(true));
			editor.commit();
			// The messenger is notified only when a token was obtained; every failure path ends
			// without a message.
			whatToDoNext();
		}
	}
	
	/**
	 * Message back result to callee
	 */
	private void whatToDoNext() {
		Message msg = Message.obtain();
		// The message carries no token. The receiver finds it in preferences under "CASTGC".
		msg.what = 36;
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
