/*
 * Stand-in for com.google.android.gms.common.SignInButton (Google Play services, not served on
 * Maven Central): the "Sign in with Google" button of the login dialog, a frame holding one
 * TextView whose text the app replaces. The TextView is not clickable, so clicks reach the frame's
 * listener.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("Sign in");
		label.setGravity(Gravity.CENTER);
		addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setClickable(true);
	}
}
