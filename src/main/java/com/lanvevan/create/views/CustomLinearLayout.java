/*
 * Lets a fling listener see every touch event headed for this layout's children without taking any
 * of them away.
 */
package com.lanvevan.create.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lanvevan.create.events.FlingGestureListener;

public class CustomLinearLayout extends LinearLayout {
	FlingGestureListener flingGestureListener;

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The listener must be set before the first touch arrives, since it is called here without
		// a null check.
		flingGestureListener.onTouch(this, ev);
		// Returning false never intercepts, so children still receive the full gesture.
		return false;
	}

	public FlingGestureListener getFlingGestureListener() {
		return flingGestureListener;
	}

	public void setFlingGestureListener(FlingGestureListener flingListener) {
		this.flingGestureListener = flingListener;
	}
}
