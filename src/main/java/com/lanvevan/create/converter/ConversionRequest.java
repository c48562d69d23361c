/*
 * Holds the parameters of a video conversion request and implements Serializable so they can be
 * passed and stored as one object: recording uuid, title, quality name, watermark flag, Google
 * tokens, account id, YouTube upload settings and the recipients to tell on completion. The
 * setters for the fields the main constructor takes return this for chaining, while the setters
 * for the other fields return nothing. The no-argument constructor leaves every field at its
 * default, so completionRecipients stays null until set.
 */
package com.lanvevan.create.converter;

import java.io.Serializable;

public class ConversionRequest implements Serializable {

	private String uuid;
	private String title;
	private String qualityName;
	private boolean watermark;
	private boolean isAccessToken;
	private String google_oauth_access_token;
	private String google_refresh_token;
	private Long systemAccountId;
	private boolean uploadToYoutube;
	private String youtbeDescription;
	private String youtubeClientApp;
	private String youtubePrivacyStatus;
	private Recipient[] completionRecipients;
	
	public ConversionRequest() {
		
	}
	
	/**
	 * Passing no recipients makes the varargs an empty array rather than null; refresh token,
	 * account id and YouTube settings must be set separately.
	 */
	public ConversionRequest(String uuid, String title, String qualityName,
			boolean watermark, String google_oauth_access_token,
			Recipient... recipients) {
		setUuid(uuid);
		setTitle(title);
		setQualityName(qualityName);
		setWatermark(watermark);
		// Goes through a deprecated setter; a refresh token is set separately through
		// setGoogle_refresh_token.
		setGoogle_oauth_access_token(google_oauth_access_token);
		this.setCompletionRecipients(recipients);
	}
	
	public String getUuid() {
		return uuid;
	}

	public String getQualityName() {
		return qualityName;
	}

	/**
	 * Returns this so calls can be chained, as in new ConversionRequest().setUuid(u).setTitle(t).
	 */
	public ConversionRequest setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public ConversionRequest setQualityName(String qualityName) {
		this.qualityName = qualityName;
		return this;
	}

	/**
	 * Returns the stored array itself, so changes by a caller show in this request.
	 */
	public Recipient[] getCompletionRecipients() {
		return completionRecipients;
	}

	public ConversionRequest setCompletionRecipients(
			Recipient[] completionRecipients) {
		this.completionRecipients = completionRecipients;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public ConversionRequest setTitle(String title) {
		this.title = title;
		return this;
	}

	public boolean isWatermark() {
		return watermark;
	}

	public ConversionRequest setWatermark(boolean watermark) {
		this.watermark = watermark;
		return this;
	}

	@Deprecated
	public String getGoogle_oauth_access_token() {
		return google_oauth_access_token;
	}

	@Deprecated
	public ConversionRequest setGoogle_oauth_access_token(
			String google_oauth_access_token) {
		this.google_oauth_access_token = google_oauth_access_token;
		return this;
	}

	@Deprecated
	public boolean isAccessToken() {
		return isAccessToken;
	}

	@Deprecated
	public void setAccessToken(boolean isAccessToken) {
		this.isAccessToken = isAccessToken;
	}

	public String getGoogle_refresh_token() {
		return google_refresh_token;
	}

	/**
	 * Returns void, so it cannot be chained like the fields above.
	 */
	public void setGoogle_refresh_token(String google_refresh_token) {
		this.google_refresh_token = google_refresh_token;
	}

	public Long getSystemAccountId() {
		return systemAccountId;
	}

	public void setSystemAccountId(Long systemAccountId) {
		this.systemAccountId = systemAccountId;
	}

	public boolean isUploadToYoutube() {
		return uploadToYoutube;
	}

	public void setUploadToYoutube(boolean uploadToYoutube) {
		this.uploadToYoutube = uploadToYoutube;
	}

	public String getYoutbeDescription() {
		return youtbeDescription;
	}

	public void setYoutbeDescription(String youtbeDescription) {
		this.youtbeDescription = youtbeDescription;
	}

	public String getYoutubeClientApp() {
		return youtubeClientApp;
	}

	public void setYoutubeClientApp(String youtubeClientApp) {
		this.youtubeClientApp = youtubeClientApp;
	}

	public String getYoutubePrivacyStatus() {
		return youtubePrivacyStatus;
	}

	public void setYoutubePrivacyStatus(String youtubePrivacyStatus) {
		this.youtubePrivacyStatus = youtubePrivacyStatus;
	}	
}
