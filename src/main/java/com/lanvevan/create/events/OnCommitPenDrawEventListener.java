package com.lanvevan.create.events;

import com.lanvevan.create.pojo.UncommittedEvent;

/**
 * Told when a pen stroke held back for undo must now be committed to the recording.
 */
public interface OnCommitPenDrawEventListener {

	public void onCommitNeeded(UncommittedEvent event);

}
