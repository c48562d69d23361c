package com.lanvevan.create.events;

/**
 * Receives the scroll state of a list (AbsListView.OnScrollListener.SCROLL_STATE_*) each time it
 * changes.
 */
public interface ScrollStateChangedListener {

	public void scrollStateChanged(int scrollState);

}
