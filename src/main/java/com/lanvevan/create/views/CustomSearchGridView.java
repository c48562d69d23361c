/*
 * Shows public recordings in a grid for a browse, text or UUID search held in a
 * PublicRecBrowsingTracker, loads further pages in the background and lets the user toggle
 * recordings into a selection. setMessenger should come before setPublicRecBrowsingTracker,
 * because a tracker with no recordings triggers a fetch through async tasks that are given the
 * messenger. updateRecordings appends a fetched page to the tracker when it matches the current
 * search and then refreshes the grid. Dragging up near the end of the grid requests the next page,
 * and isLoadingNextPage allows only one request at a time. Selections are kept both in the
 * adapter's UUID-to-Boolean map and in selectedRecordings.
 */
package com.lanvevan.create.views;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.adapters.RecordingsBrowserViewAdapter;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.pojo.PublicRecBrowsingTracker;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.manage.recordings.AsyncGetPublicRecordingsForSearchStringNew;
import com.lanvevan.create.utils.manage.recordings.AsyncGetPublicRecordingsNew;
import com.lanvevan.create.utils.manage.recordings.AsyncGetRecordingDetailsByUUIDTask;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomSearchGridView extends LinearLayout implements View.OnTouchListener, AbsListView.OnScrollListener {

	/**
	 * The next-page check is armed once the last visible position is within this many items of the
	 * end: with 40 recordings and the last visible at 31, 40-31=9 arms it.
	 */
	private static final int LOAD_NEXT_PAGE_THRESHOLD = 10;
	/**
	 * Upward drag in raw pixels a gesture needs before the next page is requested.
	 */
	private final float FLING_NEXT_PAGE_THRESHOLD = 50;
	
	private RecordingsBrowserViewAdapter publicRecordingsGridViewAdapter;	
	private TextView noRecordingsMsg;
	private GridView recsGridView;
	private float initialScrollY;
	/**
	 * True when the current gesture may request the next page; set on ACTION_DOWN at the last item
	 * or during a move near the end, and cleared on ACTION_UP.
	 */
	private boolean loadNextPageRecs = false;
	/**
	 * True while a fetch is outstanding; cleared by showPublicRecsForSearchString and refreshGrid.
	 */
	private boolean isLoadingNextPage = false;
	/**
	 * Allows at most one next-page check per gesture, even if the drag keeps passing the
	 * threshold.
	 */
	private boolean isLoadNextPageFlingThresholdReached = false;
	private ProgressBar loadingNextPageProgressBar;
	private PublicRecBrowsingTracker publicRecBrowsingTracker;
	private List<RecordingMeta> selectedRecordings;
	private Messenger messenger;
	/**
	 * Passed unchanged to every async task started here.
	 */
	private int checkTaskId = -1;
	
	public CustomSearchGridView(Context context) {
		super(context);
		initializeEverything();
		createHandlers();
	}
	
	public CustomSearchGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeEverything();
		createHandlers();
	}

	private void initializeEverything() {
		inflate(getContext(),R.layout.public_recordings_search_browser,this);
		noRecordingsMsg = (TextView) findViewById(R.id.publicRecsSearchNoRecordingsMsg);
		recsGridView = (GridView) findViewById(R.id.publicRecordingsSearchGridView);
		loadingNextPageProgressBar = (ProgressBar) findViewById(R.id.loadingNextPageSearchSpinner);
		recsGridView.setOnTouchListener(this);
		recsGridView.setOnScrollListener(this);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		publicRecordingsGridViewAdapter = new RecordingsBrowserViewAdapter(getContext(), displayMetrics.widthPixels, displayMetrics.heightPixels, 1, messenger, true); 
		selectedRecordings = new ArrayList<RecordingMeta>();
		noRecordingsMsg.setVisibility(View.VISIBLE);
	}
	
	public void reset() {
		publicRecordingsGridViewAdapter.setRecordingsList(new ArrayList<RecordingMeta>());
		publicRecordingsGridViewAdapter.notifyDataSetChanged();
		selectedRecordings = new ArrayList<RecordingMeta>();
	}
	
	private void createHandlers() {
		recsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RecordingMeta recording = (RecordingMeta)(((GridView)parent).getAdapter()).getItem(position);
				// The adapter's map is keyed by UUID; a missing entry counts as unselected.
				Boolean selection = publicRecordingsGridViewAdapter.getSelectionsOfRecordings().get(recording.getUuid());
				ImageView selectionStatusImg = (ImageView)v.findViewById(R.id.selectionStatusImg);
				// Matched by UUID, because the list may hold a different RecordingMeta instance
				// for the same recording, such as a playlist entry added by
				// prepareForNewSelections.
				RecordingMeta recInSelectedRecordings = checkIfRecordingIsAlreadyExists(recording);
				// A selected item toggles off (plus icon, no border, removed from the list);
				// otherwise it toggles on with the minus icon and blue border and is added only
				// once.
				if (selection!=null && (selection==true)) {
					selectionStatusImg.setImageDrawable((CustomSearchGridView.this).getResources().getDrawable(R.drawable.icon_plus_on));
					v.setBackgroundResource(0);
					if (recInSelectedRecordings!=null)
						selectedRecordings.remove(recInSelectedRecordings);
					selection = false;
				} else {
					selectionStatusImg.setImageDrawable((CustomSearchGridView.this).getResources().getDrawable(R.drawable.icon_minus_on));
					v.setBackgroundResource(R.drawable.bg_rect_lanvevan_new_blue_border);
					if (recInSelectedRecordings==null)
						selectedRecordings.add(recording);
					selection = true;
				}
				publicRecordingsGridViewAdapter.getSelectionsOfRecordings().put(recording.getUuid(), selection);
			}
		});
	}
	
	private RecordingMeta checkIfRecordingIsAlreadyExists(RecordingMeta recording) {
		for (RecordingMeta rec : selectedRecordings) {
			if (rec.getUuid().equals(recording.getUuid()))
				return rec;
		}
		return null;
	}
	
	private void showPublicRecsForSearchString(PublicRecBrowsingTracker publicRecBrowsingTrackerNew) {
		isLoadingNextPage = false;
		loadingNextPageProgressBar.setVisibility(View.GONE);
		// The current tracker is kept when the new one describes the same search, so its loaded
		// recordings and page number survive; otherwise the new tracker replaces it.
		if (publicRecBrowsingTracker == null || !checkIfSearchObjectEqual(publicRecBrowsingTrackerNew))
			publicRecBrowsingTracker = publicRecBrowsingTrackerNew;
		List<RecordingMeta> recordingsInThisCategory = publicRecBrowsingTracker.getRecordings();
		if (recordingsInThisCategory==null || recordingsInThisCategory.isEmpty()) {
			recsGridView.setVisibility(View.GONE);
			// For purpose 3 an empty result just shows the message; every other purpose fetches
			// the tracker's current page.
			if (publicRecBrowsingTracker.getSearchPurpose() == 3)
				noRecordingsMsg.setVisibility(View.VISIBLE);
			else
				getRecordingsForSearchObjectForPage(publicRecBrowsingTracker.getCurrentPageNumber());
		} else {
			recsGridView.setVisibility(View.VISIBLE);
			noRecordingsMsg.setVisibility(View.GONE);
		}
		recsGridView.setAdapter(publicRecordingsGridViewAdapter);
		publicRecordingsGridViewAdapter.setRecordingsList(recordingsInThisCategory);
		publicRecordingsGridViewAdapter.notifyDataSetChanged();
	}
	
	private boolean checkIfSearchObjectEqual(PublicRecBrowsingTracker publicRecBrowsingTrackerCompare) {
		// Purpose 1 compares search objects by identity and purpose 2 compares strings ignoring
		// case; any other purpose, including 4, counts as a new search.
		if (publicRecBrowsingTrackerCompare.getSearchPurpose()==publicRecBrowsingTracker.getSearchPurpose()) {
			switch (publicRecBrowsingTrackerCompare.getSearchPurpose()) {
			case 1:
				if (publicRecBrowsingTrackerCompare.getSearchObject()==(publicRecBrowsingTracker.getSearchObject()))
					return true;
				break;
			case 2:
				if (((String)publicRecBrowsingTrackerCompare.getSearchObject()).equalsIgnoreCase(((String)publicRecBrowsingTracker.getSearchObject())))
					return true;
				break;
			default:
				return false;
			}
		}
		return false;
	}
	
	// Search purposes: 1 browse a category, 2 search by text, 4 get a recording by its UUID
	private void getRecordingsForSearchObjectForPage(int pageNumber) {
    	if (isConnectedToInternet()) {
        	// While a fetch is outstanding, repeated calls start no second task.
        	if (!isLoadingNextPage) {
        		isLoadingNextPage = true;
        		noRecordingsMsg.setVisibility(View.GONE);
        		// The spinner is shown here only for an initial load; for later pages onTouch
        		// shows it once the user reaches the last item.
        		if (publicRecBrowsingTracker.getRecordings() == null || publicRecBrowsingTracker.getRecordings().isEmpty())
            		loadingNextPageProgressBar.setVisibility(View.VISIBLE);
				switch (publicRecBrowsingTracker.getSearchPurpose()) {
				case 1:
					new AsyncGetPublicRecordingsNew( messenger ).execute( publicRecBrowsingTracker.getSearchObject(), String.valueOf( pageNumber ), checkTaskId );
					break;
				case 2:
							new AsyncGetPublicRecordingsForSearchStringNew( messenger ).execute( publicRecBrowsingTracker.getSearchObject(), String.valueOf( pageNumber ), checkTaskId );
					break;
				case 4:
					// Purpose 4 also passes the "CASTGC" value from the default shared
					// preferences, or null when none is stored.
					String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("CASTGC", null);
					new AsyncGetRecordingDetailsByUUIDTask( messenger ).execute( publicRecBrowsingTracker.getSearchObject(), checkTaskId, TGTOfUser );
					break;
				}
			}
    	} else {
	        // Offline, isLoadingNextPage stays false, so onTouch does not advance the page number
	        // and the same page is tried again on the next drag.
	        switch (publicRecBrowsingTracker.getSearchPurpose()) {
			case 1:
				createNoNetworkDialog(CommonUtils.getErrorReasonMsg( getContext(), 4, getResources().getString( R.string.error_browse ) ) );
				break;
			case 2:
				createNoNetworkDialog(CommonUtils.getErrorReasonMsg( getContext(), 4, getResources().getString( R.string.error_search ) ) );
				break;
			case 4:
				createNoNetworkDialog(CommonUtils.getErrorReasonMsg( getContext(), 4, getResources().getString( R.string.error_get_recording_for_link ) ) );
				break;
			}
		}
	}
	
	private boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);					
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Online only when an active network exists and reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private void createNoNetworkDialog(String msg) {
		AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(getContext())
				.setTitle(getResources().getString(R.string.title_network_error))
				.setMessage(msg)
				.setPositiveButton(getResources().getString(R.string.ok), null);
		noInternetDialog.show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		float y = ev.getY();
		switch(ev.getAction()){
        	case MotionEvent.ACTION_DOWN:
        		isLoadNextPageFlingThresholdReached = false;
        		initialScrollY = y;
        		// A gesture is eligible for paging from the start only when it begins with the
        		// last loaded item visible.
        		if (v instanceof GridView)
        			loadNextPageRecs = ((GridView)v).getLastVisiblePosition() == publicRecordingsGridViewAdapter.getRecordingsList().size()-1;
        		break;
        	case MotionEvent.ACTION_UP:
        		loadNextPageRecs = false;
        		isLoadNextPageFlingThresholdReached = false;
        		break;
        	case MotionEvent.ACTION_MOVE:
        		if (loadNextPageRecs) {
        			if (!isLoadingNextPage) {
        				// The finger must have moved up by more than the threshold: initialScrollY
        				// 400 and y 330 gives 70, which is over 50.
        				if (initialScrollY-y > FLING_NEXT_PAGE_THRESHOLD) {
	    					if (!isLoadNextPageFlingThresholdReached) {
	    						// Requests only while more recordings remain, counting 20 per
	    						// page: at page 2 with 70 in total, 3*20=60 < 70 and page 3 is
	    						// requested; with 60 in total nothing is requested.
	    						if ((publicRecBrowsingTracker.getCurrentPageNumber()+1)*20 < publicRecBrowsingTracker.getTotalNumOfRecordings()) {
		    						int nextPageNumber = publicRecBrowsingTracker.getCurrentPageNumber()+1;
		    						getRecordingsForSearchObjectForPage(nextPageNumber);
		    						// The page number advances only when the call set
		    						// isLoadingNextPage, which does not happen offline.
		    						if (isLoadingNextPage)
		    							publicRecBrowsingTracker.setCurrentPageNumber(nextPageNumber);
		    			    	}
	    					}
    						// Set even when no page is left, so the rest of the gesture makes no
    						// further checks.
    						isLoadNextPageFlingThresholdReached = true;
    					}
        			}
        		}
        		// Arms paging mid-gesture once the user has scrolled within
        		// LOAD_NEXT_PAGE_THRESHOLD items of the end.
        		if (publicRecordingsGridViewAdapter.getRecordingsList().size()-((GridView)v).getLastVisiblePosition() <= LOAD_NEXT_PAGE_THRESHOLD)
        			loadNextPageRecs = true;
        		// While a page is loading, the spinner appears as soon as the last item is on
        		// screen.
        		if (isLoadingNextPage) {
        			if (((GridView)v).getLastVisiblePosition() == publicRecordingsGridViewAdapter.getRecordingsList().size()-1) {
	    				loadingNextPageProgressBar.setVisibility(View.VISIBLE);
        			}
        		}
        		break;
        }
		// Returning false leaves scrolling and item clicks to the GridView.
		return false;
	}
	
	public void updateRecordings(PublicRecBrowsingTracker publicRecBrowsingTracker) {
		// Results are appended only for the current search: same purpose and, except for purpose
		// 3, an equal search object. Results for any other search are dropped.
		if (this.publicRecBrowsingTracker.getSearchPurpose()==publicRecBrowsingTracker.getSearchPurpose()
				&& (this.publicRecBrowsingTracker.getSearchPurpose()==3 || this.publicRecBrowsingTracker.getSearchObject().equals(publicRecBrowsingTracker.getSearchObject()))) {
			if (this.publicRecBrowsingTracker.getRecordings() == null)
				this.publicRecBrowsingTracker.setRecordings(new ArrayList<RecordingMeta>());
			this.publicRecBrowsingTracker.getRecordings().addAll(publicRecBrowsingTracker.getRecordings());
			// The adapter is pointed at the tracker's own list, so later appends go into the list
			// it shows.
			publicRecordingsGridViewAdapter.setRecordingsList(this.publicRecBrowsingTracker.getRecordings());
			refreshGrid();
		}
	}
	
	public void refreshGrid() {
		isLoadingNextPage = false;
		loadingNextPageProgressBar.setVisibility(View.GONE);
		// Requires the tracker and its recordings list to be non-null.
		if (publicRecBrowsingTracker.getRecordings().isEmpty()) {
			noRecordingsMsg.setText(getResources().getString(R.string.no_recordings));
			noRecordingsMsg.setVisibility(View.VISIBLE);
			recsGridView.setVisibility(View.GONE);
		} else {
			recsGridView.setVisibility(View.VISIBLE);
			noRecordingsMsg.setVisibility(View.GONE);
		}
		publicRecordingsGridViewAdapter.notifyDataSetChanged();
	}
	
	public void prepareForNewSelections(List<RecordingMeta> playlistRecordings) {
		if (selectedRecordings==null)
			selectedRecordings = new ArrayList<RecordingMeta>();
		getSelectedRecordings().clear();
		if (playlistRecordings!=null)
			getSelectedRecordings().addAll(playlistRecordings);
		// The map is rebuilt so marks from an earlier selection do not carry over, and each given
		// recording is then marked selected by UUID.
		publicRecordingsGridViewAdapter.setSelectionsOfRecordings(new HashMap<>());
		for (RecordingMeta rec : selectedRecordings) {
			publicRecordingsGridViewAdapter.getSelectionsOfRecordings().put(rec.getUuid(), true);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// During a fling the adapter is only told it is scrolling; on idle or touch scrolling,
		// visible items get their images loaded.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			((RecordingsBrowserViewAdapter) view.getAdapter()).setScrolling(true);
		} else {
			((RecordingsBrowserViewAdapter) view.getAdapter()).setScrolling(false);
			((RecordingsBrowserViewAdapter) view.getAdapter()).loadImagesForVisbileItems();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public Messenger getMessenger() {
		return messenger;
	}

	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

	public PublicRecBrowsingTracker getPublicRecBrowsingTracker() {
		return publicRecBrowsingTracker;
	}

	/**
	 * Goes through showPublicRecsForSearchString, which may keep the current tracker for the same
	 * search and may start a fetch.
	 */
	public void setPublicRecBrowsingTracker(PublicRecBrowsingTracker publicRecBrowsingTracker) {
		showPublicRecsForSearchString(publicRecBrowsingTracker);
	}

	public List<RecordingMeta> getSelectedRecordings() {
		return selectedRecordings;
	}

	public void setSelectedRecordings(List<RecordingMeta> selectedRecordings) {
		// The given list is stored directly, and item clicks then add to it and remove from it.
		this.selectedRecordings = selectedRecordings;
	}

	public int getCheckTaskId() {
		return checkTaskId;
	}

	public void setCheckTaskId(int checkTaskId) {
		this.checkTaskId = checkTaskId;
	}

	public RecordingsBrowserViewAdapter getPublicRecordingsGridViewAdapter() {
		return publicRecordingsGridViewAdapter;
	}

	public void setPublicRecordingsGridViewAdapter(
			RecordingsBrowserViewAdapter publicRecordingsGridViewAdapter) {
		this.publicRecordingsGridViewAdapter = publicRecordingsGridViewAdapter;
	}
}
