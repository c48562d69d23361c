package com.lanvevan.create.events;

/**
 * Receives the text the user searches recordings for.
 */
public interface SearchListener {

	public void searchForRecordings(String searchString);

}
