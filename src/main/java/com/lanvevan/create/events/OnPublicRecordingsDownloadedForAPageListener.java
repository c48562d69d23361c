package com.lanvevan.create.events;

import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.RecordingMeta;

import java.util.List;

/**
 * Delivers one page of public recordings of a category. totalCount counts all recordings of the
 * category, and errorReason is -1 when the page was fetched without error. onComplete follows once
 * the page is delivered.
 */
public interface OnPublicRecordingsDownloadedForAPageListener {

	public void onPublicRecordingsDownloadedForPage(Category category, int totalCount, int pageNumber,
			List<RecordingMeta> publicRecordings, int errorReason);

	public void onComplete(Category category, int pageNumber);

}
