package com.lanvevan.create.events;

/**
 * Receives the password typed in the password dialog, with the purpose the dialog was opened for,
 * or onCancelled when the user closes it.
 */
public interface PasswordEnteredListener {

	public void onPasswordEntered(String password, int purpose);

	public void onCancelled();

}
