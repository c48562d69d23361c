/*
 * Adds pull-to-refresh to a list. The first touch inserts a header above the list in its
 * LinearLayout parent. A downward drag of more than THRESHOLD pixels that begins with the first
 * row visible switches the header to a syncing spinner and calls the RefreshListener, and a
 * shorter drag shows a pull prompt. Events are only observed and are always passed on to ListView.
 * isRefreshing stays true from startRefresh until refreshCompleted, which keeps the header visible
 * and blocks new pulls.
 */
package com.lanvevan.create.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.events.RefreshListener;

public class CustomPullToRefreshListView extends ListView {
    private boolean canRefresh = false;
    private boolean isRefreshing = false;
    private TextView headerRefreshTxt;
    private ProgressBar headerRefreshProgressBar;
	private float initialScrollY;
	private LayoutInflater inflater;
	private View headerView;
	private RefreshListener refreshListener;
	/**
	 * Compared with the raw pixel difference of the event Y values: down at y=50 and a move to
	 * y=260 gives 210, which is over the limit.
	 */
	private float THRESHOLD = 200;
	/**
	 * Keeps notifyUserToPull to once per gesture.
	 */
	private boolean alreadyNotified = false;

    public CustomPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeEverything(context);
    }
 
    public CustomPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeEverything(context);
    }
 
    public CustomPullToRefreshListView(Context context) {
        super(context);
        initializeEverything(context);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch(ev.getAction()){
        	case MotionEvent.ACTION_DOWN:
                if (getParent() instanceof LinearLayout) { //This is just in case the viewgroup parent is not a linearlayout. Safety check for code
                    LinearLayout parentView = (LinearLayout)getParent();
                    if (parentView.getChildCount() == 1) { //But refresh header is not added yet
                        // Index 0 keeps the header above the list; a parent that already had other
                        // children never gets the header.
                        parentView.addView(headerView, 0);
                    }
                    if (!isRefreshing) {
                        resetRefreshHeader();
                    }
                }
                initialScrollY = y;
                // A pull counts only if the gesture began at the top; this is cleared again on
                // ACTION_UP.
                canRefresh = getFirstVisiblePosition() == 0;
        		break;
        	case MotionEvent.ACTION_UP:
        		canRefresh = false;
        		alreadyNotified = false;
        		// Leaves the syncing header in place while a refresh is still running.
        		if (!isRefreshing) {
        			resetRefreshHeader();
        		}
        		break;
        	case MotionEvent.ACTION_MOVE:
        		if (canRefresh && !isRefreshing) {
        			// Once startRefresh sets isRefreshing, later moves in the same gesture are
        			// skipped, so one pull triggers one refresh.
        			if (y-initialScrollY > THRESHOLD) {
            			startRefresh();
            		} else if (!alreadyNotified) {
    					alreadyNotified = true;
    					notifyUserToPull();
    				}
    			}
        		break;
        }
        return super.onTouchEvent(ev);
    }
    
    private void initializeEverything(Context context) {
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated unattached so it can be added to the parent layout on the first touch.
    	headerView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
    	
    	headerRefreshTxt = (TextView)headerView.findViewById(R.id.refreshingTxt);
    	headerRefreshProgressBar = (ProgressBar)headerView.findViewById(R.id.refreshingProgressBar);   	
    }
    
    private void startRefresh() {
    	isRefreshing = true;
    	headerRefreshTxt.setText(getResources().getString(R.string.syncing));
    	headerRefreshProgressBar.setVisibility(View.VISIBLE);
    	showRefreshHeader();
    	// No null check here, so a listener must be set before a pull can reach this point.
    	refreshListener.onRefresh();
    }
    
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
