package com.lanvevan.create.activities;

import android.app.Activity;

/**
 * Screen where a recording is made.
 */
public class DrawActivity extends Activity {

	public static final float DEFAULT_PEN_WIDTH = 8;
	public static boolean stylusOnlyMode = false;
}
