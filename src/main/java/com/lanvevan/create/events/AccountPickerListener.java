package com.lanvevan.create.events;

/**
 * Asks the screen to let the user pick a Google account. msg tells the user what the account is for.
 */
public interface AccountPickerListener {

	public void pickAnAccount(String msg);

}
