package com.lanvevan.create.events;

/**
 * Told when a replayed event names a resource that is missing or of another kind.
 */
public interface WrongResourceIdBugFixListener {

	public void onCaught();

}
