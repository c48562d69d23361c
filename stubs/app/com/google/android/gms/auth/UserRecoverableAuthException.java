/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services, not
 * served on Maven Central): a failure the user can mend on the screen its intent opens (consent).
 * The stand-in's GoogleAuthUtil never asks for consent, so it never throws this; the app catches it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
