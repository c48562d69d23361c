package com.lanvevan.create.events;

/**
 * Told when a recording cannot be replayed. msg says why.
 */
public interface OnUnableToReplayEventListener {

	public void unableToReplay(String msg);

}
