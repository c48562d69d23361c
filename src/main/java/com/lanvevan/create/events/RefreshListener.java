package com.lanvevan.create.events;

/**
 * Told when the user pulls a list down far enough to refresh it.
 */
public interface RefreshListener {

	public void onRefresh();

}
