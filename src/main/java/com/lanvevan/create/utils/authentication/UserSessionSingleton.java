package com.lanvevan.create.utils.authentication;

import org.apache.http.HttpResponse;

/**
 * Holds the response of the last login request, so that the task that sent it can read it back on
 * the UI thread.
 */
public class UserSessionSingleton {

	private static UserSessionSingleton instance;

	private HttpResponse httpResponse;

	private UserSessionSingleton() {
	}

	public static synchronized UserSessionSingleton getInstance() {
		if (instance == null) {
			instance = new UserSessionSingleton();
		}
		return instance;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}
}
