/*
 * Checks a username and password against the server's form-login endpoint and reports the outcome
 * to the caller through a Messenger. onStartCommand takes the credentials and the Messenger from
 * the start intent and runs authenticateUser on a new thread. That method posts the form, keeps
 * the raw response in UserSessionSingleton and sends back a Message whose what is 2 and whose obj
 * is the Boolean result. The service is started, not bound, since onBind returns null.
 */
package com.lanvevan.create.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanvevan.create.utils.authentication.UserSessionSingleton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginService extends Service {
	public static final String URL = "https://www.studio.example/j_spring_security_check";
	private static String LOG_TAG = "LoginService";
	/**
	 * Written and then read by the worker thread as the reply payload.
	 */
	private Boolean loginSuccess = false;
	private String username;
	private String password;
	private Integer authenticateMessage;
	private Messenger authenticateUserMessenger;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent.getExtras();
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		// The caller passes its Messenger under this key, and the login result is sent to it.
		authenticateUserMessenger = (Messenger) extras.get("AUTHENTICATE_MESSENGER");

		if (username != null && password != null) {
			// the request may not run on the main thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					authenticateUser();
				}
			}).start();
		} else {
			// With missing credentials no thread starts and no reply is sent to the Messenger.
			Log.d(LOG_TAG, "Credentials: Null");
		}

		// Not restarted after its process dies: a restart would bring no intent, and so no
		// credentials or Messenger.
		return START_NOT_STICKY;
	}

	private void authenticateUser() {
		String contentType = "application/x-www-form-urlencoded";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL);
		Message msg = Message.obtain();
		msg.what = 2;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("j_username", username));
		pairs.add(new BasicNameValuePair("j_password", password));
		// Asks for the remember-me option along with the credentials.
		pairs.add(new BasicNameValuePair("_spring_security_remember_me", "true"));
		httppost.setHeader("Content-Type", contentType);

		try {
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// Stored before the status check, so the singleton holds the response even for a
			// failed login.
			UserSessionSingleton.getInstance().setHttpResponse(response);

			if (response != null) {
				String headersinfo = "Headers:\n";
				for (Header header : response.getAllHeaders()) {
					// session cookies are secrets and stay out of the log
					String value = header.getName().equalsIgnoreCase("Set-Cookie") ? "***"
							: header.getValue();
					headersinfo += "[" + header.getName() + " ] : ["
							+ value + "]\n";
				}
				Log.d(LOG_TAG, headersinfo);
				Log.d(LOG_TAG,
						"Content Type: "
								+ response.getEntity().getContentType());

				Log.d(LOG_TAG,
						"Status Code: "
								+ response.getStatusLine().getStatusCode());
				// Only HTTP 200 counts as success; any other status, a null response or an
				// exception yields false.
				if (response.getStatusLine().getStatusCode() == 200) {
					loginSuccess = true;
				} else {
					loginSuccess = false;
				}
			} else {
				loginSuccess = false;
			}
		} catch (Exception ex) {
			loginSuccess = false;
			ex.printStackTrace();
		}

		// The Boolean is sent whichever way the request ended, success or failure.
		msg.obj = loginSuccess;
		try {
			authenticateUserMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
