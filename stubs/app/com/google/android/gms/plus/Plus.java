/*
 * Stand-in for com.google.android.gms.plus.Plus (Google Play services, not served on Maven
 * Central): the Plus API handle and scopes the app adds to its GoogleApiClient, and the account
 * and people calls it makes on a connected client. The stand-in has no profiles, so
 * getCurrentPerson answers null, as the real call does when no profile information is available.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final Object API = new Object();
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final String SCOPE_PLUS_PROFILE = "https://www.googleapis.com/auth/plus.me";

	private Plus() {
	}

	public static final class AccountApi {

		private AccountApi() {
		}

		public static void clearDefaultAccount(GoogleApiClient googleApiClient) {
			googleApiClient.clearDefaultAccount();
		}

		public static String getAccountName(GoogleApiClient googleApiClient) {
			return googleApiClient.getAccountName();
		}
	}

	public static final class PeopleApi {

		private PeopleApi() {
		}

		public static Person getCurrentPerson(GoogleApiClient googleApiClient) {
			return null;
		}
	}
}
