/*
 * Adds pull-to-refresh to a grid. On the first touch a header is inserted above the grid in its
 * LinearLayout parent. A downward drag longer than THRESHOLD pixels that starts with the first
 * item visible shows a syncing spinner and calls the RefreshListener, while a shorter drag shows a
 * pull prompt instead. Every touch event still goes on to GridView. The refreshing state lasts
 * until the owner calls refreshCompleted, and meanwhile the header stays up and no new pull is
 * detected.
 */
package com.lanvevan.create.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.events.RefreshListener;

public class CustomPullToRefreshGridView extends GridView {
    private boolean canRefresh = false;
    private boolean isRefreshing = false;
    private TextView headerRefreshTxt;
    private ProgressBar headerRefreshProgressBar;
	private float initialScrollY;
	private LayoutInflater inflater;
	private View headerView;
	private RefreshListener refreshListener;
	/**
	 * Raw pixels, not density-scaled: a press at y=100 dragged to y=320 gives 220 and refreshes,
	 * while a drag to y=250 gives 150 and only shows the prompt.
	 */
	private float THRESHOLD = 200;
	/**
	 * Limits the prompt to one update per gesture; it is cleared on ACTION_UP.
	 */
	private boolean alreadyNotified = false;

    public CustomPullToRefreshGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeEverything(context);
    }
 
    public CustomPullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeEverything(context);
    }
 
    public CustomPullToRefreshGridView(Context context) {
        super(context);
        initializeEverything(context);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch(ev.getAction()){
        	case MotionEvent.ACTION_DOWN:
                if (getParent() instanceof LinearLayout) { //This is just in case the viewgroup parent is not a linearlayout. Safety check
                    LinearLayout parentView = (LinearLayout)getParent();
                    if (parentView.getChildCount() == 1) { //But refresh header is not added yet
                        // Index 0 places the header above the grid; if the parent already had
                        // other children, the header is never attached.
                        parentView.addView(headerView, 0);
                    }
                    if (!isRefreshing) {
                        resetRefreshHeader();
                    }
                }
                initialScrollY = y;
                // Only gestures that start at the top of the grid can refresh, so scrolling back
                // up from the middle of the grid does not.
                canRefresh = getFirstVisiblePosition() == 0;
        		break;
        	case MotionEvent.ACTION_MOVE:
        		if (!canRefresh) {
        		} else if (!isRefreshing) { //canRefresh is true
            		// After startRefresh sets isRefreshing, the gesture's remaining moves are
            		// ignored, so the listener fires once per pull.
            		if (y-initialScrollY > THRESHOLD) {
            			startRefresh();
            		} else if (!alreadyNotified) {
    					alreadyNotified = true;
    					notifyUserToPull();
    				}
        		}
        		break;
        	case MotionEvent.ACTION_UP:
            	canRefresh = false;
            	alreadyNotified = false;
        		if (!isRefreshing) {
        			resetRefreshHeader();
        		}
        		break;
        }
        return super.onTouchEvent(ev);
    }
    
    private void initializeEverything(Context context) {
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated without attaching, so it can be inserted into the parent layout on the first
    	// touch.
    	headerView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
    	
    	headerRefreshTxt = (TextView)headerView.findViewById(R.id.refreshingTxt);
    	headerRefreshProgressBar = (ProgressBar)headerView.findViewById(R.id.refreshingProgressBar);   	
    }
    
    private void startRefresh() {
    	isRefreshing = true;
    	headerRefreshTxt.setText(getResources().getString(R.string.syncing));
    	headerRefreshProgressBar.setVisibility(View.VISIBLE);
    	showRefreshHeader();
    	// Called without a null check, so setRefreshListener must run before the user can pull.
    	refreshListener.onRefresh();
    }
    
    /**
     * The only place isRefreshing is cleared, so the owner must call it when its refresh work
     * ends.
     */
    public void refreshCompleted() {
    	isRefreshing = false;
    	resetRefreshHeader();
    }
    
    public void resetRefreshHeader() {
    	headerView.setVisibility(View.GONE);
    	headerRefreshProgressBar.setVisibility(View.GONE);
    }
    
    public void showRefreshHeader() {
    	headerView.setVisibility(View.VISIBLE);
    }
    
    private void notifyUserToPull() {
    	headerRefreshProgressBar.setVisibility(View.GONE);
    	headerRefreshTxt.setText(getResources().getString(R.string.pull_to_sync));
    	showRefreshHeader();
    }

	public RefreshListener getRefreshListener() {
		return this.refreshListener;
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}    
}
