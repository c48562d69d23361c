package com.lanvevan.create.events;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives every touch event a layout sees, to detect fling gestures on it.
 */
public interface FlingGestureListener {

	public boolean onTouch(View v, MotionEvent event);

}
