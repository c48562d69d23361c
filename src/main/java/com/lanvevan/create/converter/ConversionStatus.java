/*
 * States a conversion request can report, from not requested through queued, processing, finished
 * or error, plus waiting for YouTube upload.
 */
package com.lanvevan.create.converter;

public enum ConversionStatus {

	FINISHED,
	PROCESSING,
	ERROR,
	IN_QUEUE,
	NOT_REQUESTED,
	IN_YOUTUBE_UPLOAD_QUEUE
}
