/*
 * Runs the main screen, a three-page flipper showing the user's stored recordings, paged public
 * recordings of a category or a search fetched from the server, or the user's playlists, with a
 * toggled left menu that picks among them and starts other screens. AsyncTasks, services and other
 * activities report back either through the Messenger around a static Handler, whose message codes
 * lead to the update methods below, or through three broadcast receivers registered in onResume
 * and unregistered in onPause. The database is opened in onResume and closed in onPause. Login
 * state is whether a stored preference string exists, read afresh on each check. Category trackers
 * are kept per category across switches, while a new search tracker is built on every search.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvevan.create.R;
import com.lanvevan.create.adapters.CategoriesMenuListAdapter;
import com.lanvevan.create.adapters.GlobalMenuListAdapter;
import com.lanvevan.create.adapters.OnPublicRecordingsDownloadedForSearchStringForAPageListener;
import com.lanvevan.create.adapters.RecordingsBrowserViewAdapter;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.InAppPurchase;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.events.DeletePlaylistListener;
import com.lanvevan.create.events.OnPublicRecordingsDownloadedForAPageListener;
import com.lanvevan.create.events.RefreshListener;
import com.lanvevan.create.events.SearchListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.inapp.InAppPurchaseManager;
import com.lanvevan.create.pojo.Playlists;
import com.lanvevan.create.pojo.PublicRecBrowsingCategoryTracker;
import com.lanvevan.create.pojo.PublicRecBrowsingSearchTracker;
import com.lanvevan.create.services.GetPosterOfRecordingService;
import com.lanvevan.create.services.GetRecordingsOfUserFromServerService;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.categories.GetCategoriesAsyncTask;
import com.lanvevan.create.utils.manage.playlists.AsyncDeletePlaylistTask;
import com.lanvevan.create.utils.manage.playlists.AsyncGetPlaylistOfUserTask;
import com.lanvevan.create.utils.manage.recordings.AsyncGetPublicRecordings;
import com.lanvevan.create.utils.manage.recordings.AsyncGetPublicRecordingsForSearchString;
import com.lanvevan.create.views.CustomPullToRefreshGridView;
import com.lanvevan.create.views.PlaylistsBrowserView;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Main screen, opened by FirstTimeLoadingActivity. Its flipper shows my recordings, the public
 * recordings of a category or of a search, or my playlists; the left menu switches between them
 * and opens the other screens.
 */
public class RecordingsBrowserActivity extends Activity implements SearchListener, RefreshListener,
		DeletePlaylistListener, OnPublicRecordingsDownloadedForAPageListener,
		OnPublicRecordingsDownloadedForSearchStringForAPageListener {

	// children of recBrowserViewSwitcher
	private static final int MY_RECORDINGS = 0;
	/**
	 * Category browsing and searches share this one child; which of them it shows follows from
	 * whichever tracker field is non-null.
	 */
	private static final int PUBLIC_RECORDINGS = 1;
	private static final int MY_PLAYLISTS = 2;

	// rows of the left menu, in the order of array/global_menu_list_row_texts
	private static final int SEARCH_ROW = 0;
	/**
	 * These values are compared with the clicked position in the menu's click listener, so they
	 * must stay in step with the adapter's row order; SEARCH_ROW is used only to highlight the
	 * row.
	 */
	private static final int RECORDINGS_ROW = 1;
	private static final int BROWSE_ROW = 2;
	private static final int PLAYLISTS_ROW = 3;
	private static final int ANNOUNCEMENTS_ROW = 4;
	private static final int HOW_TO_ROW = 5;
	private static final int PREMIUM_ROW = 6;
	private static final int SUPPORT_US_ROW = 7;

	// request codes
	private static final int DONATION_FROM_USER = 1;
	private static final int AUTHENTICATE_USER = 2;
	/**
	 * Handed to the purchase manager in onActivityResult together with the request code itself.
	 */
	private static final int IN_APP_PURCHASE = 1111;

	// tasks handed to AuthenticateUserActivity, which sends them back with its result
	private static final int LOGIN_USER = 1;
	/**
	 * Sent as latestTaskOfCallingActivity; onActivityResult compares the value sent back with
	 * LOGOUT_USER to clear the cached playlists.
	 */
	private static final int LOGOUT_USER = 2;

	// Database handler to work with recordings and sqlite db
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	// Handler to deal with messages from AsyncTasks and other screens
	private RecordingsBrowserActivityHandler handler = new RecordingsBrowserActivityHandler(this);
	// Messenger of the handler, handed to AsyncTasks and other screens
	private Messenger messenger = new Messenger(handler);

	// Left menu
	private View recBrowserLeftDrawerView;
	// Name of the user logged in
	private TextView userNameTxt;
	// Button to log in or out
	private TextView userLoginBtn;
	// Adapter for the rows of the left menu
	private GlobalMenuListAdapter globalMenuListAdapter;
	// Adapter for the categories of the left menu
	private CategoriesMenuListAdapter categoriesMenuListAdapter;

	// Switches between my recordings, public recordings and my playlists
	private ViewFlipper recBrowserViewSwitcher;
	// Title of what is shown
	private TextView recBrowserTitle;
	// Message shown when there are no recordings of mine
	private TextView noRecordingsMsg;
	// Grid of my recordings, pulled down to sync them
	private CustomPullToRefreshGridView recordingsGridView;
	// Adapter for my recordings
	private RecordingsBrowserViewAdapter myRecordingsAdapter;

	// Category or search shown in the public grid
	private TextView categoryTitleTxt;
	// Message shown when a category or search has no recordings
	private TextView publicRecsNoRecordingsMsg;
	// Grid of public recordings
	private GridView publicRecordingsGridView;
	// Spinner shown while the next page loads
	private ProgressBar loadingNextPageSpinner;
	// Adapter for public recordings
	private RecordingsBrowserViewAdapter publicRecordingsAdapter;

	// Grid of my playlists
	private PlaylistsBrowserView playlistsBrowserView;
	// Message shown when there are no playlists
	private TextView noPlaylstsMsg;

	/**
	 * Pages of each category already browsed, by the category's server id. Only one of
	 * currentCategoryTracker and searchTracker is set: the one the public grid shows.
	 */
	private HashMap<Long, PublicRecBrowsingCategoryTracker> categoryTrackers = new HashMap<Long, PublicRecBrowsingCategoryTracker>();
	// Category shown in the public grid
	private PublicRecBrowsingCategoryTracker currentCategoryTracker;
	// Search shown in the public grid
	private PublicRecBrowsingSearchTracker searchTracker;
	// The next page of the public grid is being loaded
	private boolean isLoadingNextPage = false;

	// In-app purchases of premium
	private InAppPurchaseManager inAppPurchaseManager;

	// Receiver, when recording is published
	private BroadcastReceiver publishRecordingReceiver;
	// Receiver, when my recordings are synced with the server
	private BroadcastReceiver userRecordingsReceiver;
	// Receiver, when posters of public recordings are downloaded
	private BroadcastReceiver postersReceiver;

	/**
	 * Publish and sync service intents by recording id, handed to RecordingDetailsActivity so that
	 * its stop buttons can stop the running services.
	 */
	private HashMap<Integer, Intent> publishIntents = new HashMap<Integer, Intent>();
	// Sync service intents by recording id
	private HashMap<Integer, Intent> syncIntents = new HashMap<Integer, Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before any content is set, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recordings_browser);
		// Every view field and the database handler are set here, before onResume first uses them.
		initializeEverything();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recordings_browser, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause closes the database, so it is reopened before the reloads below read it.
		if (!recordingsDatabaseHandler.isDatabaseOpen()) {
			recordingsDatabaseHandler.openDatabase();
		}
		updateUserInfo();
		// The section shown is reloaded, since the other screens may have changed it.
		if (recBrowserViewSwitcher.getDisplayedChild() == MY_RECORDINGS) {
			loadMyRecordings();
		} else if (recBrowserViewSwitcher.getDisplayedChild() == MY_PLAYLISTS) {
			loadMyPlaylists();
		}
		// Registered last, after the grids are refreshed; each receiver registered here is
		// unregistered in onPause, which keeps the pairs balanced across pause and resume.
		registerReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No broadcasts reach the screen while it is paused; the reloads in onResume bring the
		// grids up to date instead.
		unregisterReceiver(publishRecordingReceiver);
		unregisterReceiver(userRecordingsReceiver);
		unregisterReceiver(postersReceiver);
		recordingsDatabaseHandler.closeDatabase();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager is created at the end of initializeEverything, so it may be absent if setup
		// did not get that far.
		if (inAppPurchaseManager != null) {
			inAppPurchaseManager.clearEverything();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case AUTHENTICATE_USER:
			// Only RESULT_OK is handled; a cancelled login or logout leaves the screen as it was.
			if (resultCode == Activity.RESULT_OK) {
				// On return, the platform calls onActivityResult before onResume, so the database
				// may still be closed from onPause.
				if (!recordingsDatabaseHandler.isDatabaseOpen()) {
					recordingsDatabaseHandler.openDatabase();
				}
				updateUserInfo();
				loadMyRecordings();
				// The branches are tried in order and at most one runs; among the error codes, 1
				// and 5 show network dialogs, 4 shows an alert, and any other value shows nothing.
				if (data.getBooleanExtra("userAuthenticated", false)) {
					// also fills the playlists that "Add to playlist" offers
					loadMyPlaylists();
				} else if (data.getIntExtra("latestTaskOfCallingActivity", -1) == LOGOUT_USER) {
					// Drops the cached playlists of the user who just logged out; loadMyPlaylists
					// then finds no login and shows only the no-playlists message.
					Playlists.getInstance().setPlaylistsList(null);
					loadMyPlaylists();
				} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 1) {
					createNoNetworkDialog(getResources().getString(R.string.error_general_no_internet_connectivity));
				} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 5) {
					createNoNetworkDialog(getResources().getString(R.string.error_connect_to_server));
				} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 4) {
					alertUser(getResources().getString(R.string.error_authenticate_user));
				}
			}
			break;

		// In-app billing result
		case IN_APP_PURCHASE:
			// The purchase result is passed on unchanged, request code included.
			if (inAppPurchaseManager != null) {
				inAppPurchaseManager.handleResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * The database handler is made first because the categories adapter is filled from it below;
	 * the screen's pixel size is passed to both grid adapters.
	 */
	private void initializeEverything() {
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// left menu
		recBrowserLeftDrawerView = findViewById(R.id.recBrowserLeftDrawerView);
		findViewById(R.id.recBrowserLeftDrawerBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button both opens and closes the menu, by flipping between VISIBLE and
				// GONE.
				recBrowserLeftDrawerView.setVisibility(recBrowserLeftDrawerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		userNameTxt = (TextView) findViewById(R.id.userNameTxt);
		userLoginBtn = (TextView) findViewById(R.id.userLoginBtn);
		userLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent authenticateIntent = new Intent(RecordingsBrowserActivity.this, AuthenticateUserActivity.class);
				// The extras depend on whether a login value is stored: a logged-in user is sent
				// to log out, anyone else to log in.
				if (getTGTOfUser() != null) {
					authenticateIntent.putExtra("userAuthenticationOption", 2);
					authenticateIntent.putExtra("latestTaskOfCallingActivity", LOGOUT_USER);
				} else {
					authenticateIntent.putExtra("userAuthenticationCallerPurpose", 4);
					authenticateIntent.putExtra("latestTaskOfCallingActivity", LOGIN_USER);
				}
				// The answer comes back to the AUTHENTICATE_USER case of onActivityResult.
				startActivityForResult(authenticateIntent, AUTHENTICATE_USER);
			}
		});

		ListView allMenuItems = (ListView) findViewById(R.id.allMenuItems);
		globalMenuListAdapter = new GlobalMenuListAdapter(this, this);
		// The menu starts on the recordings row, matching the flipper's first child.
		globalMenuListAdapter.setRowItemSelected(RECORDINGS_ROW);
		allMenuItems.setAdapter(globalMenuListAdapter);
		allMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case RECORDINGS_ROW:
					showMyRecordings();
					break;
				case BROWSE_ROW:
					// Opens the first category, and does nothing if no categories have been stored
					// yet.
					if (categoriesMenuListAdapter.getCount() > 0) {
						browseCategory(0);
					}
					break;
				case PLAYLISTS_ROW:
					showMyPlaylists();
					break;
				case ANNOUNCEMENTS_ROW:
					startActivity(new Intent(RecordingsBrowserActivity.this, AnnouncementsActivity.class));
					break;
				case HOW_TO_ROW:
					startActivity(new Intent(RecordingsBrowserActivity.this, HelpActivity.class));
					break;
				case PREMIUM_ROW:
					createGoPremiumDialog();
					break;
				case SUPPORT_US_ROW:
					// The result code is given, but onActivityResult has no branch for
					// DONATION_FROM_USER.
					startActivityForResult(new Intent(RecordingsBrowserActivity.this, DonationActivity.class), DONATION_FROM_USER);
					break;
				default:
					// the search row searches through its own box
					break;
				}
			}
		});

		// The categories must be set before the list is attached, since getCount reads them.
		ListView categoriesMenuItems = (ListView) findViewById(R.id.categoriesMenuItems);
		categoriesMenuListAdapter = new CategoriesMenuListAdapter(this);
		categoriesMenuListAdapter.setCategories(recordingsDatabaseHandler.getAllCategories());
		categoriesMenuItems.setAdapter(categoriesMenuListAdapter);
		categoriesMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the categories adapter directly, so it stays valid only
				// while that adapter's list is the one on screen.
				browseCategory(position);
			}
		});

		// my recordings
		recBrowserViewSwitcher = (ViewFlipper) findViewById(R.id.recBrowserViewSwitcher);
		recBrowserTitle = (TextView) findViewById(R.id.recBrowserTitle);
		noRecordingsMsg = (TextView) findViewById(R.id.noRecordingsMsg);
		recordingsGridView = (CustomPullToRefreshGridView) findViewById(R.id.recordingsGridView);
		myRecordingsAdapter = new RecordingsBrowserViewAdapter(this, dm.widthPixels, dm.heightPixels,
				RecordingsBrowserViewAdapter.REC_BROWSER_GRID_VIEW, messenger, false);
		// The column count comes from a resource, so it can differ by screen configuration.
		recordingsGridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
		recordingsGridView.setAdapter(myRecordingsAdapter);
		recordingsGridView.setRefreshListener(this);
		recordingsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// My recordings are opened by id, together with any running publish or sync
				// service intents.
				openRecordingDetails((RecordingMeta) myRecordingsAdapter.getItem(position));
			}
		});
		recordingsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passes scroll state to the adapter so that thumbnail loading pauses during a
				// fling.
				setScrolling(myRecordingsAdapter, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// public recordings of a category or a search
		categoryTitleTxt = (TextView) findViewById(R.id.categoryTitleTxt);
		publicRecsNoRecordingsMsg = (TextView) findViewById(R.id.publicRecsNoRecordingsMsg);
		loadingNextPageSpinner = (ProgressBar) findViewById(R.id.loadingNextPageSpinner);
		publicRecordingsGridView = (GridView) findViewById(R.id.publicRecordingsGridView);
		publicRecordingsAdapter = new RecordingsBrowserViewAdapter(this, dm.widthPixels, dm.heightPixels,
				RecordingsBrowserViewAdapter.REC_BROWSER_GRID_VIEW, messenger, true);
		publicRecordingsGridView.setAdapter(publicRecordingsAdapter);
		publicRecordingsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(RecordingsBrowserActivity.this, RecordingDetailsActivity.class);
				// Unlike my recordings, the whole RecordingMeta is passed, under PUBLIC_REC_PARAM.
				intent.putExtra(RecordingDetailsActivity.PUBLIC_REC_PARAM, (RecordingMeta) publicRecordingsAdapter.getItem(position));
				intent.putExtra("MESSENGER", messenger);
				startActivity(intent);
			}
		});
		publicRecordingsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				setScrolling(publicRecordingsAdapter, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// the next page is asked for once the last item shows
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoadingNextPage) {
					// For example, with 20 items, first visible 14 and 6 visible, 14 + 6 = 20
					// triggers the call; the total > 0 check keeps an empty grid from firing, and
					// the flag stops the many onScroll calls during one load from asking again.
					getNextPageOfPublicRecordings();
				}
			}
		});

		// my playlists; the view opens PlaylistActivity itself
		noPlaylstsMsg = (TextView) findViewById(R.id.noPlaylstsMsg);
		playlistsBrowserView = (PlaylistsBrowserView) findViewById(R.id.playlistsBrowserView);
		// Deletion requests come back through onDeletePlaylist; the results come back as handler
		// messages.
		playlistsBrowserView.setDeletePlaylistListener(this);
		playlistsBrowserView.setMessenger(messenger);

		findViewById(R.id.createNewRecBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RecordingsBrowserActivity.this, DrawActivity.class));
			}
		});

		// Publish intents handed in by the starting screen are filed by recording id so
		// openRecordingDetails can pass them on; each must carry a RECORDING parcelable, since its
		// id is read without a check.
		ArrayList<Intent> republishIntents = getIntent().getParcelableArrayListExtra(
				"com.lanvevan.create.republishIntents");
		if (republishIntents != null) {
			for (Intent intent : republishIntents) {
				publishIntents.put(((RecordingMeta) intent.getParcelableExtra("RECORDING")).getId(), intent);
			}
		}

		// The receivers are built once here but registered only in onResume.
		createReceivers();

		// FirstTimeLoadingActivity does not fetch the categories, so they are refreshed here.
		if (isConnectedToInternet()) {
			// The answer reaches the handler, which stores it through
			// updateDbWithCategoriesFromServer; offline, the menu keeps the categories already
			// read from the database.
			new GetCategoriesAsyncTask(messenger, true).execute();
		}

		// Last, because the manager needs the database handler and the messenger, both already
		// set.
		checkForInAppPurchasesMade();
	}

	/**
	 * Thumbnails are not loaded during a fling; the visible ones are loaded once it ends.
	 */
	private void setScrolling(RecordingsBrowserViewAdapter adapter, int scrollState) {
		// Every state other than a fling, touch scrolling and idle included, turns loading back on
		// and loads the visible items.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			adapter.setScrolling(true);
		} else {
			adapter.setScrolling(false);
			adapter.loadImagesForVisbileItems();
		}
	}

	private String getTGTOfUser() {
		// A null result means logged out everywhere in this screen.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
	}

	/**
	 * Shows the logged-in user's name, and whether the button logs in or out.
	 */
	private void updateUserInfo() {
		if (getTGTOfUser() != null) {
			// Missing names read as empty, so a stored first name "Ann" with no last name shows as
			// "Ann ".
			String firstname = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("firstName", "");
			String lastname = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lastName", "");
			userNameTxt.setText(firstname + " " + lastname);
			userLoginBtn.setText(R.string.logout);
		} else {
			userNameTxt.setText(R.string.login_text);
			userLoginBtn.setText(R.string.login);
		}
	}

	private void showMyRecordings() {
		globalMenuListAdapter.setRowItemSelected(RECORDINGS_ROW);
		// -1 clears the category highlight.
		categoriesMenuListAdapter.setRowItemSelected(-1);
		// Loaded before the switch, so the grid is already filled when it appears.
		loadMyRecordings();
		recBrowserViewSwitcher.setDisplayedChild(MY_RECORDINGS);
		recBrowserTitle.setText(R.string.my_recs);
	}

	/**
	 * Lists the recordings of the logged-in user, and those made while logged out.
	 */
	private void loadMyRecordings() {
		// userId stays null when logged out; a logged-in user with no stored id gets 0.
		Integer userId = null;
		if (getTGTOfUser() != null) {
			userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("id", 0);
		}
		myRecordingsAdapter.setRecordingsList(recordingsDatabaseHandler.getAllRecordingsByUser(-1,
				RecordingsDatabaseHandler.SAVED_ON, userId));
		myRecordingsAdapter.notifyDataSetChanged();
		// Shown only when the reloaded list has no recordings.
		noRecordingsMsg.setVisibility(myRecordingsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void openRecordingDetails(RecordingMeta recording) {
		Intent intent = new Intent(this, RecordingDetailsActivity.class);
		intent.putExtra("RECORDING_ID", recording.getId().intValue());
		intent.putExtra("MESSENGER", messenger);
		// An extra is added only when a service intent is on file for this recording.
		if (publishIntents.get(recording.getId()) != null) {
			intent.putExtra("RECORDING_PUBLISH_INTENT", publishIntents.get(recording.getId()));
		}
		if (syncIntents.get(recording.getId()) != null) {
			intent.putExtra("RECORDING_SYNC_INTENT", syncIntents.get(recording.getId()));
		}
		startActivity(intent);
	}

	/**
	 * Pulling the grid down syncs my recordings from the server; the user recordings receiver
	 * ends the refresh.
	 */
	@Override
	public void onRefresh() {
		String TGTOfUser = getTGTOfUser();
		// Both early exits end the refresh themselves, because no service runs whose broadcast
		// would end it.
		if (TGTOfUser == null) {
			recordingsGridView.refreshCompleted();
			alertUser(getResources().getString(R.string.login_to_see_recordings));
		} else if (!isConnectedToInternet()) {
			recordingsGridView.refreshCompleted();
			createNoNetworkDialog(CommonUtils.getErrorReasonMsg(this, 4, getResources().getString(R.string.error_sync_recs)));
		} else {
			Intent syncIntent = new Intent(this, GetRecordingsOfUserFromServerService.class);
			syncIntent.putExtra("TGT", TGTOfUser);
			syncIntent.putExtra("USERID", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", 0));
			// The service answers through userRecordingsReceiver, which also ends the
			// pull-to-refresh.
			startService(syncIntent);
		}
	}

	/**
	 * Trackers are kept per category id, so returning to a category shows its loaded pages and
	 * page number with no new request; only an empty list is fetched again.
	 */
	private void browseCategory(int position) {
		Category category = (Category) categoriesMenuListAdapter.getItem(position);
		globalMenuListAdapter.setRowItemSelected(BROWSE_ROW);
		categoriesMenuListAdapter.setRowItemSelected(position);

		// Clearing the search tracker makes paging and the search callback follow the category
		// from here on.
		searchTracker = null;
		currentCategoryTracker = categoryTrackers.get(category.getId());
		if (currentCategoryTracker == null) {
			currentCategoryTracker = new PublicRecBrowsingCategoryTracker(category);
			categoryTrackers.put(category.getId(), currentCategoryTracker);
		}

		recBrowserTitle.setText(R.string.browse);
		// The adapter is given the tracker's own list, so pages later added to it show after
		// notifyDataSetChanged.
		showPublicRecordings(category.getName(), currentCategoryTracker.getRecordings());
		if (currentCategoryTracker.getRecordings().isEmpty()) {
			getPublicRecordingsOfCategory(currentCategoryTracker);
		}
	}

	@Override
	public void searchForRecordings(String searchString) {
		// An empty string is ignored, and the text must not be null.
		if (searchString.length() == 0) {
			return;
		}
		globalMenuListAdapter.setRowItemSelected(SEARCH_ROW);
		categoriesMenuListAdapter.setRowItemSelected(-1);

		currentCategoryTracker = null;
		// A fresh tracker is made every time, even for the same text, so earlier results and page
		// numbers are dropped.
		searchTracker = new PublicRecBrowsingSearchTracker(searchString);

		recBrowserTitle.setText(R.string.search);
		showPublicRecordings(searchString, searchTracker.getRecordings());
		// Unlike a category, a search always asks the server for its first page.
		getPublicRecordingsForSearchString(searchTracker);
	}

	private void showPublicRecordings(String title, List<RecordingMeta> recordings) {
		categoryTitleTxt.setText(title);
		publicRecordingsAdapter.setRecordingsList(recordings);
		publicRecordingsAdapter.notifyDataSetChanged();
		// Hidden while loading; the callbacks show it again if nothing comes back.
		publicRecsNoRecordingsMsg.setVisibility(View.GONE);
		recBrowserViewSwitcher.setDisplayedChild(PUBLIC_RECORDINGS);
	}

	private void getPublicRecordingsOfCategory(PublicRecBrowsingCategoryTracker tracker) {
		// The flag is set before the task starts so onScroll cannot ask again; onComplete clears
		// it for categories.
		isLoadingNextPage = true;
		loadingNextPageSpinner.setVisibility(View.VISIBLE);
		// The page number goes as a string, together with the thumbnail size the server should
		// use.
		new AsyncGetPublicRecordings(this).execute(tracker.getCategory(), String.valueOf(tracker.getCurrentPageNumber()),
				publicRecordingsAdapter.getThumbnailWidth(), publicRecordingsAdapter.getThumbnailHeight());
	}

	private void getPublicRecordingsForSearchString(PublicRecBrowsingSearchTracker tracker) {
		// For searches, the flag is cleared in the search callback.
		isLoadingNextPage = true;
		loadingNextPageSpinner.setVisibility(View.VISIBLE);
		new AsyncGetPublicRecordingsForSearchString(this).execute(tracker.getSearchString(),
				String.valueOf(tracker.getCurrentPageNumber()));
	}

	/**
	 * Pages hold 20 recordings and count from 0, so a next page exists while (page+1)*20 is below
	 * the total.
	 */
	private void getNextPageOfPublicRecordings() {
		if (currentCategoryTracker != null) {
			// For example, at page 1 of 45 recordings with 20 per page, 40 < 45, so page 2 is
			// loaded; at page 2, 60 is not below 45, so paging stops.
			if ((currentCategoryTracker.getCurrentPageNumber() + 1) * AsyncGetPublicRecordings.numberOfRecordingsPerPage
					< currentCategoryTracker.getTotalNumOfRecordingsInCurrentCategory()) {
				currentCategoryTracker.setCurrentPageNumber(currentCategoryTracker.getCurrentPageNumber() + 1);
				getPublicRecordingsOfCategory(currentCategoryTracker);
			}
		} else if (searchTracker != null) {
			if ((searchTracker.getCurrentPageNumber() + 1) * AsyncGetPublicRecordingsForSearchString.numberOfRecordingsPerPage
					< searchTracker.getTotalNumOfRecordings()) {
				searchTracker.setCurrentPageNumber(searchTracker.getCurrentPageNumber() + 1);
				getPublicRecordingsForSearchString(searchTracker);
			}
		}
	}

	@Override
	public void onPublicRecordingsDownloadedForPage(Category category, int totalCount, int pageNumber,
			List<RecordingMeta> publicRecordings, int errorReason) {
		// The tracker is found by the answer's category, not the one shown, so a page arriving
		// after a switch still goes into its own category's list.
		PublicRecBrowsingCategoryTracker tracker = categoryTrackers.get(category.getId());
		if (errorReason > 0) {
			// the failed page is asked for again on the next scroll to the end
			tracker.setCurrentPageNumber(Math.max(0, pageNumber - 1));
			alertUser(CommonUtils.getErrorReasonMsg(this, errorReason, getResources().getString(R.string.error_browse)));
			return;
		}
		// The total is refreshed with every page, and getNextPageOfPublicRecordings checks it.
		tracker.setTotalNumOfRecordingsInCurrentCategory(totalCount);
		tracker.getRecordings().addAll(publicRecordings);
		// A page for a category no longer shown is stored but not redrawn.
		if (tracker == currentCategoryTracker) {
			publicRecordingsAdapter.notifyDataSetChanged();
		}
		// Posters are fetched only for the recordings of this page.
		downloadPostersOfRecordings(publicRecordings);
	}

	@Override
	public void onComplete(Category category, int pageNumber) {
		// Clears the loading state whether or not the page failed.
		isLoadingNextPage = false;
		loadingNextPageSpinner.setVisibility(View.GONE);
		// The empty message is shown only while a category, not a search, is on screen.
		if (currentCategoryTracker != null && currentCategoryTracker.getRecordings().isEmpty()) {
			publicRecsNoRecordingsMsg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The caller passes (searchString, total, page, recordings, errorReason).
	 */
	@Override
	public void onPublicRecordingsDownloadedForPage(String searchString, int totalCount, int pageNumber,
			List<RecordingMeta> publicRecordings, int errorReason) {
		// Cleared before the check below, so even an answer to an earlier search frees paging.
		isLoadingNextPage = false;
		loadingNextPageSpinner.setVisibility(View.GONE);
		if (searchTracker == null || !searchTracker.getSearchString().equals(searchString)) {
			// the answer to an earlier search
			return;
		}
		if (errorReason > 0) {
			searchTracker.setCurrentPageNumber(Math.max(0, pageNumber - 1));
			alertUser(CommonUtils.getErrorReasonMsg(this, errorReason, getResources().getString(R.string.error_search)));
		} else {
			searchTracker.setTotalNumOfRecordings(totalCount);
			searchTracker.getRecordings().addAll(publicRecordings);
			publicRecordingsAdapter.notifyDataSetChanged();
			downloadPostersOfRecordings(publicRecordings);
		}
		// Set after errors too, so a first page that fails still shows the empty message.
		publicRecsNoRecordingsMsg.setVisibility(searchTracker.getRecordings().isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void downloadPostersOfRecordings(List<RecordingMeta> recordings) {
		if (!recordings.isEmpty()) {
			Intent postersIntent = new Intent(this, GetPosterOfRecordingService.class);
			// Copied into an ArrayList because the intent extra needs that type.
			postersIntent.putParcelableArrayListExtra("RECS_LIST_FOR_POSTERS", new ArrayList<RecordingMeta>(recordings));
			// Posters are stored under the external recordings path, at the thumbnail size of the
			// public grid.
			postersIntent.putExtra("REC_POSTER_PARENT_PATH", GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS);
			postersIntent.putExtra("REC_POSTER_WIDTH", publicRecordingsAdapter.getThumbnailWidth());
			postersIntent.putExtra("REC_POSTER_HEIGHT", publicRecordingsAdapter.getThumbnailHeight());
			startService(postersIntent);
		}
	}

	private void showMyPlaylists() {
		globalMenuListAdapter.setRowItemSelected(PLAYLISTS_ROW);
		categoriesMenuListAdapter.setRowItemSelected(-1);
		// The switch comes first so the loading state set by loadMyPlaylists is what appears.
		recBrowserViewSwitcher.setDisplayedChild(MY_PLAYLISTS);
		recBrowserTitle.setText(R.string.my_playlists);
		loadMyPlaylists();
	}

	private void loadMyPlaylists() {
		String TGTOfUser = getTGTOfUser();
		// Logged out, only the message shows and nothing is fetched.
		if (TGTOfUser == null) {
			noPlaylstsMsg.setVisibility(View.VISIBLE);
			playlistsBrowserView.setVisibility(View.GONE);
		} else {
			noPlaylstsMsg.setVisibility(View.GONE);
			playlistsBrowserView.setVisibility(View.VISIBLE);
			playlistsBrowserView.setLoading();
			// The answer arrives as handler message 34.
			new AsyncGetPlaylistOfUserTask(messenger).execute(TGTOfUser);
		}
	}

	@Override
	public void onDeletePlaylist(PlaylistDTOParcelable playlist) {
		// The result arrives as message 32, which reloads the playlists on success.
		new AsyncDeletePlaylistTask(messenger).execute(getTGTOfUser(), playlist.getUuid(), playlist.getId());
	}

	private void checkForInAppPurchasesMade() {
		ArrayList<String> sKUsToBeChecked = new ArrayList<String>();
		// A purchase already stored unlocks the features at once and its SKU is left out, so the
		// manager is given only the SKUs it still has to check.
		if (recordingsDatabaseHandler.isInAppProductPurchased("lanvevan.create.premium.onetime")) {
			activatePremiumOneTimeFeatures();
		} else {
			sKUsToBeChecked.add("lanvevan.create.premium.onetime");
		}

		inAppPurchaseManager = new InAppPurchaseManager(this, sKUsToBeChecked, recordingsDatabaseHandler, messenger);
	}

	private void handleInAppProductPurchased(InAppPurchase inAppPurchase) {
		// Only a purchase flagged 1 for the one-time premium SKU unlocks the features.
		if (inAppPurchase.getIsPurchased() == 1 && inAppPurchase.getInAppProductSKU().equals("lanvevan.create.premium.onetime")) {
			activatePremiumOneTimeFeatures();
		}
	}

	private void activatePremiumOneTimeFeatures() {
		// A static shared by the whole app, so other screens see the new limit too.
		GlobalConstants.RECORDING_TIME_LIMIT = 30;
	}

	private void createGoPremiumDialog() {
		View goOneTimePremiumDialogView = LayoutInflater.from(this).inflate(R.layout.premium_go_one_time, null);

		AlertDialog goOneTimePremiumDialog = new AlertDialog.Builder(this)
				.setNegativeButton(getResources().getString(R.string.go_premium), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inAppPurchaseManager.initiatePurchase("lanvevan.create.premium.onetime", "inapp");
					}
				}).setPositiveButton(getResources().getString(R.string.cancel), null).create();

		goOneTimePremiumDialog.setView(goOneTimePremiumDialogView);
		goOneTimePremiumDialog.show();
	}

	private void updateDbWithCategoriesFromServer(List<Category> catList) {
		// The categories answer can arrive after onPause closed the database, so it is opened here
		// first.
		if (!recordingsDatabaseHandler.isDatabaseOpen()) {
			recordingsDatabaseHandler.openDatabase();
		}
		// A null or empty server list leaves the stored categories untouched.
		if (catList != null && !catList.isEmpty()) {
			// The stored categories are replaced as a whole by the server list, in the order it
			// gives.
			recordingsDatabaseHandler.clearAllCategories();
			Iterator<Category> i = catList.iterator();
			while (i.hasNext()) {
				recordingsDatabaseHandler.saveCategory(i.next());
			}
			// Read back from the database, so the menu shows what was stored.
			categoriesMenuListAdapter.setCategories(recordingsDatabaseHandler.getAllCategories());
			categoriesMenuListAdapter.notifyDataSetChanged();
		}
	}

	private void createReceivers() {
		publishRecordingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Progress updates carry UPLOAD_STATUS_UPDATE; only the final answer changes the grid.
				if (!intent.getBooleanExtra("UPLOAD_STATUS_UPDATE", false)) {
					// With no REC_ID, -1 is used, which removes nothing.
					publishIntents.remove(intent.getIntExtra("REC_ID", -1));
					loadMyRecordings();
				}
			}
		};

		userRecordingsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloaded on every broadcast, partial ones too; the refresh ends only when
				// OBTAINED_ALL_RECS is present, and a false value also shows the sync error.
				loadMyRecordings();
				if (intent.hasExtra(GetRecordingsOfUserFromServerService.OBTAINED_ALL_RECS)) {
					recordingsGridView.refreshCompleted();
					if (!intent.getBooleanExtra(GetRecordingsOfUserFromServerService.OBTAINED_ALL_RECS, false)) {
						alertUser(getResources().getString(R.string.error_sync_recs));
					}
				}
			}
		};

		postersReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A redraw lets the public grid pick up the posters just saved.
				publicRecordingsAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Every sender adds the default category, so each filter does too.
	 */
	private void registerReceivers() {
		IntentFilter publishFilter = new IntentFilter("com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE");
		publishFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(publishRecordingReceiver, publishFilter);

		IntentFilter userRecordingsFilter = new IntentFilter("com.lanvevan.create.activities.intent.action.GET_USER_RECORDINGS_FROM_SERVER_RESPONSE");
		userRecordingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(userRecordingsReceiver, userRecordingsFilter);

		IntentFilter postersFilter = new IntentFilter("com.lanvevan.create.activities.intent.action.GET_POSTERS_OF_RECORDINGS_FROM_SERVER");
		postersFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(postersReceiver, postersFilter);
	}

	private boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Connected means an active network exists and reports isConnected; having no active
		// network counts as offline.
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}

	private void alertUser(String msg) {
		// No dialog is shown while finishing, because the window may already be gone.
		if (!isFinishing()) {
			AlertDialog alertDialog = new CustomAlertDialogBuilder(this, 5)
					.setMessage(Html.fromHtml(msg)).setPositiveButton(getResources().getString(R.string.ok), null).create();
			alertDialog.show();
		}
	}

	private void createNoNetworkDialog(String msg) {
		AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.title_network_error))
				.setMessage(Html.fromHtml(msg))
				.setPositiveButton(getResources().getString(R.string.ok), null);
		noInternetDialog.show();
	}

	private void alertUserWithToastMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		// Shown near the bottom, raised by 100 pixels.
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.show();
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed activity alive.
	 */
	private static class RecordingsBrowserActivityHandler extends Handler {
		private final WeakReference<RecordingsBrowserActivity> mActivity;

		public RecordingsBrowserActivityHandler(RecordingsBrowserActivity recordingsBrowserActivity) {
			mActivity = new WeakReference<RecordingsBrowserActivity>(recordingsBrowserActivity);
		}

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the activity has been collected, the reference is null and the message is
			// dropped.
			RecordingsBrowserActivity recordingsBrowserActivity = mActivity.get();
			if (recordingsBrowserActivity != null) {
				switch (msg.what) {
				// categories received
				case 11:
					recordingsBrowserActivity.updateDbWithCategoriesFromServer((List<Category>) msg.obj);
					break;
				// in-app product purchased
				case 13:
					if (msg.obj instanceof InAppPurchase) {
						recordingsBrowserActivity.handleInAppProductPurchased((InAppPurchase) msg.obj);
					}
					break;
				// publish and sync intents started by RecordingDetailsActivity
				case 17:
					recordingsBrowserActivity.publishIntents.put(msg.arg1, (Intent) msg.obj);
					break;
				case 18:
					recordingsBrowserActivity.syncIntents.put(msg.arg1, (Intent) msg.obj);
					break;
				// playlist deleted
				case 32:
					// msg.obj must be a Boolean; a false one is shown with the error reason from
					// arg1.
					if ((Boolean) msg.obj) {
						recordingsBrowserActivity.loadMyPlaylists();
					} else {
						recordingsBrowserActivity.alertUser(CommonUtils.getErrorReasonMsg(recordingsBrowserActivity, msg.arg1,
								recordingsBrowserActivity.getResources().getString(R.string.error_delete_playlist)));
					}
					break;
				// playlists of the user
				case 34:
					// Only arg1 0 replaces the cached list; on an error the view gets whatever
					// list was cached before, which may be null after a logout.
					if (msg.arg1 == 0) {
						Playlists.getInstance().setPlaylistsList((List<PlaylistDTOParcelable>) msg.obj);
					}
					recordingsBrowserActivity.playlistsBrowserView.setPlaylists(Playlists.getInstance().getPlaylistsList());
					if (msg.arg1 > 0) {
						recordingsBrowserActivity.alertUser(CommonUtils.getErrorReasonMsg(recordingsBrowserActivity, msg.arg1,
								recordingsBrowserActivity.getResources().getString(R.string.error_load_playlists)));
					}
					break;
				// recording added to a playlist through the grid's options menu
				case 35:
					// arg1 6 gets its own message and other positive codes a general one; with 0,
					// a toast appears only if msg.obj is set, and otherwise nothing is shown.
					if (msg.arg1 == 6) {
						recordingsBrowserActivity.alertUser(recordingsBrowserActivity.getResources().getString(R.string.error_add_recording_to_playlist_not_found));
					} else if (msg.arg1 > 0) {
						recordingsBrowserActivity.alertUser(CommonUtils.getErrorReasonMsg(recordingsBrowserActivity, msg.arg1,
								recordingsBrowserActivity.getResources().getString(R.string.error_add_recording_to_playlist)));
					} else if (msg.obj != null) {
						recordingsBrowserActivity.alertUserWithToastMsg(recordingsBrowserActivity.getResources().getString(R.string.rec_added_to_playlist));
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
