/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services, not served on
 * Maven Central). Only the members the app calls.
 *
 * The token: getToken answers "token-for:<accountName>", whatever the scope, when an account of
 * type "com.google" with that name is on the device (Android's AccountManager). The app's server
 * replacement maps such a token back to the account. The app keeps it as "GOOG-token-for:<accountName>"
 * under the CASTGC preference and sends that as the user's ticket; the YouTube upload sends the
 * bare token as its one-time code. When no such account is on the device, getToken throws
 * GoogleAuthException. No token is cached, so clearToken has nothing to clear.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "token-for:" + accountName;
			}
		}
		throw new GoogleAuthException("No com.google account named " + accountName + " on this device");
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
