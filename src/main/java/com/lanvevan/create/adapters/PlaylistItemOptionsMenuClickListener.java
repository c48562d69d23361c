/*
 * Callback for a click on a playlist item's options menu, given the clicked view and the item's
 * metadata.
 */
package com.lanvevan.create.adapters;

import android.view.View;

import com.lanvevan.create.dto.RecordingMeta;

public interface PlaylistItemOptionsMenuClickListener {
	
	public void onOptionsMenuOnClicked(View v, RecordingMeta songMeta);

}
