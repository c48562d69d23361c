/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not served on
 * Maven Central): why a GoogleApiClient could not connect. The stand-in's client gives no
 * resolution, so hasResolution() is false for every result it reports.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

	/** No account is chosen for the client. */
	public static final int SIGN_IN_REQUIRED = 4;
	/** The client's account is not on the device. */
	public static final int INVALID_ACCOUNT = 5;

	private final int errorCode;
	private final PendingIntent resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public PendingIntent getResolution() {
		return resolution;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
