package com.lanvevan.create.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevan.create.R;

/**
 * A View containing a GridView which is used to display search results.
 */
public  abstract class CustomBrowserGridView extends LinearLayout {

	/**
	 * The Message (TextView) used to indicate that no items were found for the search query.
	 */
	TextView noItemsMsg;
	/**
	 * GridView used to display the search results to the user.
	 */
	GridView itemsGridView;
	/**
	 * ProgressBar used to indicate that the next page of search results is being loaded.
	 */
	ProgressBar loadingNextPageProgressBar;
	
	public CustomBrowserGridView(Context context) {
		super(context);
		initializeEverything();
	}
	
	public CustomBrowserGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeEverything();
	}
	
	/**
	 * Orientation is set before inflating so the inflated children stack vertically. inflate with
	 * a non-null root attaches the layout to this view and returns this view, so the lookups below
	 * search the children just added.
	 */
	private void initializeEverything() {
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater lInflater = LayoutInflater.from(getContext());
		
		View view = lInflater.inflate(R.layout.public_recordings_search_browser, this);
		
		noItemsMsg = (TextView)view.findViewById(R.id.publicRecsSearchNoRecordingsMsg);
		itemsGridView = (GridView)view.findViewById(R.id.publicRecordingsSearchGridView);
		loadingNextPageProgressBar = (ProgressBar)view.findViewById(R.id.loadingNextPageSearchSpinner);
		
	}

	public TextView getNoItemsMsg() {
		return noItemsMsg;
	}

	/**
	 * The setters only replace the field. The new view is not added to this layout, so the
	 * inflated view stays on screen.
	 */
	public void setNoItemsMsg(TextView noItemsMsg) {
		this.noItemsMsg = noItemsMsg;
	}

	public GridView getItemsGridView() {
		return itemsGridView;
	}

	public void setItemsGridView(GridView itemsGridView) {
		this.itemsGridView = itemsGridView;
	}

	public ProgressBar getLoadingNextPageProgressBar() {
		return loadingNextPageProgressBar;
	}

	public void setLoadingNextPageProgressBar(ProgressBar loadingNextPageProgressBar) {
		this.loadingNextPageProgressBar = loadingNextPageProgressBar;
	}
}
