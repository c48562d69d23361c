/*
 * Stand-in for Google Play in-app billing's IabResult (the sample helper classes, not served on
 * Maven Central): the outcome of a billing call, a billing response code (0 is success) and a
 * message.
 */
package com.lanvevan.create.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
