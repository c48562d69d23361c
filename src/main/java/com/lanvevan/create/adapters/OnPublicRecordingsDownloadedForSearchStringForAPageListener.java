/*
 * Callback that receives one page of public recordings for a search string, along with the offset,
 * limit and total count.
 */
package com.lanvevan.create.adapters;

import com.lanvevan.create.dto.RecordingMeta;

import java.util.List;

public interface OnPublicRecordingsDownloadedForSearchStringForAPageListener {
	
	public void onPublicRecordingsDownloadedForPage(String searchString, int offset ,int limit, List<RecordingMeta> publicRecordings, int totalCount);

}
