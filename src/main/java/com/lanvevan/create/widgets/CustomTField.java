/*
 * EditText that records the raw screen coordinates of the latest touch-down, which other code
 * reads through the getters. Every event is still passed on to normal EditText handling.
 */
package com.lanvevan.create.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomTField extends EditText {

	float pressedX = 0;
	float pressedY = 0;

	public CustomTField(Context context) {
		super(context);
	}

	public CustomTField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// remember the raw screen position where the touch started
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN updates the values, so move and up events leave them holding the
			// press position until the next press.
			pressedX = event.getRawX();
			pressedY = event.getRawY();
			break;
		}
		// Passing every event to the superclass keeps cursor placement, selection and focus
		// working.
		return super.onTouchEvent(event);
	}

	public float getPressedX() {
		return pressedX;
	}

	public void setPressedX(float pressedX) {
		// A value set here is overwritten by the next touch-down.
		this.pressedX = pressedX;
	}

	public float getPressedY() {
		return pressedY;
	}

	public void setPressedY(float pressedY) {
		this.pressedY = pressedY;
	}

}
