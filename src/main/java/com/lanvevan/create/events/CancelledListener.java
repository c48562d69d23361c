package com.lanvevan.create.events;

/**
 * Told when the user closes a dialog without confirming it.
 */
public interface CancelledListener {

	public void onCancelled();

}
