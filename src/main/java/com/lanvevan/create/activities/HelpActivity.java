/*
 * Shows the help slides in a ViewFlipper, moved forward and back by the arrow images or a
 * horizontal fling, with slide animations that match the direction. After every move, updateTitle
 * reads the displayed child index to set the section title and a position counter; the cancel
 * image finishes the screen.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvevan.create.R;

public class HelpActivity extends Activity {

	ViewFlipper helpViewFlipper;
	ImageView nextBtn, previousBtn, cancelBtn;
	TextView helpTitle, slideCounter;

	Animation slideInNxt, slideOutNxt, slideInPrev, slideOutPrev;
	GestureDetector gestureDetector;
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener;

	/**
	 * Child indices of the flipper's slides in layout order; updateTitle maps them to titles, and
	 * both tools slides share one title.
	 */
	private final int DRAWING_TOOLS_SCREEN_1 = 0;
	private final int DRAWING_TOOLS_SCREEN_2 = 1;
	private final int DRAWING_BOARD_SCREEN = 2;
	private final int RECORDING_ACTIONS_SCREEN = 3;
	private final int DONATE_SCREEN = 4;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		initializeEverything();
		createHandlers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

	private void initializeEverything() {
		helpViewFlipper = (ViewFlipper) findViewById(R.id.helpViewFlipper);
		nextBtn = (ImageView) findViewById(R.id.nxtBtnImageView);
		previousBtn = (ImageView) findViewById(R.id.prevBtnImageView);
		cancelBtn = (ImageView) findViewById(R.id.cancelHelpImageView);
		helpTitle = (TextView) findViewById(R.id.helpTitleTextView);
		slideCounter = (TextView) findViewById(R.id.slideCountTextView);

		slideInNxt = AnimationUtils.loadAnimation(this, R.anim.slide_in_next);
		slideOutNxt = AnimationUtils.loadAnimation(this, R.anim.slide_out_next);
		slideInPrev = AnimationUtils.loadAnimation(this, R.anim.slide_in_prev);
		slideOutPrev = AnimationUtils.loadAnimation(this, R.anim.slide_out_prev);

		gestureDetector = new GestureDetector(this, new HelpViewerGestureListener());

		// Set here because updateTitle runs only after the first move; it matches slide 0.
		helpTitle.setText("Drawing Tools");
	}

	private void createHandlers() {
		nextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				swipeLeft();
			}
		});
		previousBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				swipeRight();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		helpViewFlipper.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true consumes every event, including the initial down, which the
				// gesture detector needs in order to see the whole gesture and report a fling.
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

	}

	private void swipeLeft() {
		helpViewFlipper.setInAnimation(slideInNxt);
		helpViewFlipper.setOutAnimation(slideOutNxt);
		// showNext wraps from the last slide back to the first, and showPrevious wraps the other
		// way.
		helpViewFlipper.showNext();
		updateTitle();
	}

	private void swipeRight() {
		helpViewFlipper.setInAnimation(slideInPrev);
		helpViewFlipper.setOutAnimation(slideOutPrev);
		helpViewFlipper.showPrevious();
		updateTitle();
	}

	private void updateTitle() {
		switch (helpViewFlipper.getDisplayedChild()) {
		case DRAWING_TOOLS_SCREEN_1:
			helpTitle.setText("Drawing Tools");
			break;
		case DRAWING_TOOLS_SCREEN_2:
			helpTitle.setText("Drawing Tools");
			break;
		case DRAWING_BOARD_SCREEN:
			helpTitle.setText("Drawing Board");
			break;
		case RECORDING_ACTIONS_SCREEN:
			helpTitle.setText("Recording Actions");
			break;
		case DONATE_SCREEN:
			helpTitle.setText("Support Us");
			break;
		}
		// The counter is one-based, e.g. child index 2 of 5 shows (3/5).
		slideCounter.setText("  (" + (helpViewFlipper.getDisplayedChild() + 1) + "/" + helpViewFlipper.getChildCount()
				+ ")");
	}

	// Gesture detector
	private class HelpViewerGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Horizontal travel in pixels that a fling needs before it changes slide; vertical
		 * movement and velocity are ignored.
		 */
		private int SWIPE_MIN_DISTANCE = 50;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A finger moving left, e.g. from x 300 to 200 (100 > 50), goes to the next slide;
				// moving right by more than 50 goes back; shorter flings return false.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
					swipeLeft();
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
					swipeRight();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

}
