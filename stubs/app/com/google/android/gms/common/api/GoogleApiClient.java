/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services, not served
 * on Maven Central). Only the members the app calls, plus getAccountName and clearDefaultAccount,
 * through which the stand-in's Plus.AccountApi reaches the client.
 *
 * The client signs in to an account of type "com.google" in Android's AccountManager: the one
 * named with Builder.setAccountName, else the first such account on the device (the default
 * account), unless Plus.AccountApi.clearDefaultAccount has cleared it. As with the real client,
 * connect() answers later on the main thread and isConnecting() stays true until then. It calls
 * onConnected when the account is on the device, else onConnectionFailed with a ConnectionResult
 * that has no resolution: SIGN_IN_REQUIRED when no account is chosen, INVALID_ACCOUNT when the
 * named one is not on the device. The APIs and scopes added are not used.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;
		private String accountName;
		private ConnectionCallbacks connectionCallbacks;
		private OnConnectionFailedListener connectionFailedListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setAccountName(String accountName) {
			this.accountName = accountName;
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
			this.connectionCallbacks = connectionCallbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener connectionFailedListener) {
			this.connectionFailedListener = connectionFailedListener;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String accountName;
	private boolean defaultAccountCleared = false;
	private boolean connecting = false;
	private boolean connected = false;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		accountName = builder.accountName;
		connectionCallbacks = builder.connectionCallbacks;
		connectionFailedListener = builder.connectionFailedListener;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishConnecting();
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	/** The account the client signs in to; null while none is chosen. */
	public String getAccountName() {
		return accountName;
	}

	/** Forgets the account, so the next connect fails until an account is named again. */
	public void clearDefaultAccount() {
		accountName = null;
		defaultAccountCleared = true;
	}

	private void finishConnecting() {
		// disconnect() called since connect() cancels it
		if (!connecting) {
			return;
		}
		connecting = false;
		Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accountName == null && !defaultAccountCleared && googleAccounts.length > 0) {
			accountName = googleAccounts[0].name;
		}
		if (accountName == null) {
			connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
			return;
		}
		for (Account account : googleAccounts) {
			if (account.name.equals(accountName)) {
				connected = true;
				connectionCallbacks.onConnected(null);
				return;
			}
		}
		connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.INVALID_ACCOUNT, null));
	}
}
