/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services, not served
 * on Maven Central): the failure GoogleAuthUtil.getToken reports when no token can be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
