/*
 * Runs the home screen: it lists saved recordings from the local database, shows an announcement
 * page, handles SSO login and logout, offers a one-time premium purchase, and starts background
 * publishing of a recording. Background tasks, the list adapter and the purchase manager post to
 * one Handler, which picks its reaction by message code. A broadcast receiver reloads the list
 * when a publish service reports back. A pending-step code in whatToDoNext chains the asynchronous
 * steps of a publish: check the stored CASTGC, validate it or log in, fetch categories, then open
 * the publish dialog. The database is opened and closed with the activity lifecycle, and login
 * details live in the default shared preferences.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.StrikethroughSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.adapters.RecordingsListAdapter;
import com.lanvevan.create.dto.Announcement;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.InAppPurchase;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.inapp.InAppPurchaseManager;
import com.lanvevan.create.services.PublishRecToServerService;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.announcement.GetAnnouncementAsyncTask;
import com.lanvevan.create.utils.authentication.AsyncLoginRequestTask;
import com.lanvevan.create.utils.authentication.AsyncLogoutTask;
import com.lanvevan.create.utils.authentication.AsyncValidateTGTTask;
import com.lanvevan.create.utils.authentication.NewAsyncLoginRequestTask;
import com.lanvevan.create.utils.categories.GetCategoriesAsyncTask;
import com.lanvevan.create.utils.manage.recordings.AsyncDeleteRecordingTask;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.Recording;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.XMLReader;

/**
 * State here is shared across callbacks on the main thread: whatToDoNext, recordingToBePublished
 * and categoriesList are set by one handler message and read by a later one, so any change to a
 * step must keep that order.
 */
public class HomeActivity extends Activity {

	// Progress dialog
	private ProgressDialog progressDialog;
	// Login dialog view
	private View loginDialogView;
	// Decide what to do after authentication
	private int whatToDoNext;
	// ListView showing saved recordings
	private ListView recordingsListView;
	// Adapter for recordings list
	private RecordingsListAdapter recordingsListAdapter;
	// Button to create new recording
	private Button createNewRecordingButton;
	// Menu constants
	private static final int LOGOUT_MENU_ID = Menu.FIRST;
	/**
	 * Options menu ids matched in onOptionsItemSelected; Menu.FIRST is 1, so these are 2 and 3,
	 * after logout's 1.
	 */
	private static final int DONATE_MENU_ID = Menu.FIRST + 1;
	private static final int HOW_TO_MENU_ID = Menu.FIRST + 2;

	// Next-step codes
	private static final int AUTHENTICATE_USER = 1;
	/**
	 * Codes stored in whatToDoNext and dispatched by whatToDoNext(). Zero means no step is
	 * pending, so every code must be non-zero and distinct, including the two declared further
	 * down.
	 */
	private static final int PUBLISH_REC_TO_SERVER = 2;
	private static final int LOGOUT_USER = 3;

	// New look menu
	private static final int NEW_LOOK_MENU_ID = Menu.FIRST + 3;

	/**
	 * These share the value space of the step codes above, not the menu ids, so 4 may also equal a
	 * menu id without conflict.
	 */
	private static final int DONATION_FROM_USER = 4;
	private static final int GET_CATEGORIES_FROM_SERVER = 5;

	// User email
	private TextView userEmailTextView;
	// User password
	private TextView userPasswordTextView;
	/**
	 * Hidden inside the login dialog; it loads the SSO page, and its client reads the CASTGC
	 * cookie each time a page finishes loading.
	 */
	private WebView ssoWebView;
	// Recording to be published
	private RecordingMeta recordingToBePublished = null;
	// General dialog
	private AlertDialog loginDialog;

	// Sign up image
	private ImageView signUpImageView;

	// Intent filter
	private IntentFilter intentFilter;

	// Receiver, when recording is published
	private PublishRecordingReceiver publishRecordingReceiver;

	// Map of recording ids to their publish service intents
	private Map<Integer, Intent> publishRecToServiceIntents = new HashMap<Integer, Intent>();

	// Boolean to check whether title is OK
	private boolean isTitleOK = false;

	// Boolean to check whether visibility is OK
	private boolean isVisbilityOK = false;

	// Database handler to work with recordings and sqlite db
	private RecordingsDatabaseHandler recordingsDatabaseHandler;

	// Text view to show login status
	private TextView userLogInStatusTextView;

	// Handler to deal with messages from AsyncTasks
	private Handler handler;

	private TextView welcomeTextView;

	/**
	 * Shows the announcement HTML: the stored copy or the bundled default at start, replaced when
	 * a different version arrives from the server.
	 */
	private WebView welcomeWebView;

	// How to image view
	private ImageView howToImageView;

	// Announcement HTML text
	private String announcementHTMLText;

	/**
	 * Created in checkForInAppPurchasesMade and cleared in avoidMemoryLeaks; onActivityResult
	 * forwards billing results to it only while it is non-null.
	 */
	private InAppPurchaseManager inAppPurchaseManager;

	// Views for premium go
	private View goPremiumLayout;
	/**
	 * Opens the premium purchase dialog; calculateTabletSize enlarges its text on screens of 7
	 * inches or more.
	 */
	private Button goPremiumBtn;

	// Categories list for recordings
	private List<Category> categoriesList;

	// Categories from server
	private List<com.lanvevan.create.entity.Category> categoriesListFromServer;

	// Tag handler for strike-through tags
	private class CustomTagHandler implements Html.TagHandler {

		/**
		 * The platform Html parser calls this for tags it does not handle itself. Both tag names
		 * lead to the same strike-through processing; the first is compared ignoring case, the
		 * second exactly.
		 */
		@Override
		public void handleTag(boolean opening, String tag, Editable output,
				XMLReader xmlReader) {
			if (tag.equalsIgnoreCase("strikess") || tag.equals("s"))
				processStrike(opening, output);
		}

		/**
		 * Works in two passes: an opening tag places a zero-length marker span at the current end
		 * of the output, and the closing tag replaces the newest marker with a real span covering
		 * the text appended since.
		 */
		private void processStrike(boolean opening, Editable output) {
			int len = output.length();
			if (opening) {
				// SPAN_MARK_MARK is the flag getLast searches for, so this flag is what marks a
				// span as still open.
				output.setSpan(new StrikethroughSpan(), len, len,
						Spannable.SPAN_MARK_MARK);
			} else {
				// With nested tags the newest open marker belongs to the innermost tag, so each
				// close pairs with its own opening.
				Object obj = getLast(output, StrikethroughSpan.class);
				int where = output.getSpanStart(obj);
				output.removeSpan(obj);
				// An empty element, with nothing appended between its tags, leaves no span at all.
				if (where != len)
					output.setSpan(new StrikethroughSpan(), where, len,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Last strike-through span still marked as open
		private Object getLast(Editable text, Class kind) {
			Object result = null;
			Object[] spans = text.getSpans(0, text.length(), kind);
			if (spans.length != 0) {
				// Walks from the end so the most recently added open marker wins; null is returned
				// when no span carries the marker flag.
				for (int i = spans.length; i > 0; i--) {
					if (text.getSpanFlags(spans[i - 1]) == Spannable.SPAN_MARK_MARK) {
						result = spans[i - 1];
						break;
					}
				}
			}
			return result;
		}
	}

	// Decodes base64-encoded inline images
	private class CustomImageGetter implements ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			// Drops everything up to and including the first comma, such as a data-URI header;
			// with no comma indexOf gives -1, so the whole string is decoded.
			String base64 = source.substring(source.indexOf(",") + 1);
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Drawable drawable = new BitmapDrawable(getResources(), bitmap);
			// Bounds must be set or the drawable draws with empty bounds; the intrinsic size comes
			// from the bitmap and the resources' density.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The steps below depend on their order: intializeEverything finds the views and builds
		// the adapter that createHandlers wires up, and createHandlers assigns handler, which the
		// announcement fetch, purchase manager and category refresh wrap in Messengers.
		setContentView(R.layout.activity_home);

		//Intialize everything
		intializeEverything();
		// Create handlers and receivers
		createHandlers();
		// Check login status
		checkIfTGTForUserExistsAndIsNotExpired();

		//Perform clean up of recordings folder
		performCleaningAndMaintenanceWork();
		
		// Check user status
		updateUserLoginStatusText();

		// Check announcement message text
		checkAnnouncementText();

		// Must follow intializeEverything, which finds goPremiumBtn that this restyles.
		calculateTabletSize();

		checkForInAppPurchasesMade();

		// onPause unregisters this receiver and onResume registers it again.
		registerPublishReceiver();
		
		updateCategoriesFromServer();

	}
	
	/**
	 * Passes true to the task, unlike getCategoriesFromServer, which passes false and also shows a
	 * progress dialog; the reply reaches handler as a categories message.
	 */
	private void updateCategoriesFromServer(){
		Messenger categoriesMessenger = new Messenger(handler);
		new GetCategoriesAsyncTask(categoriesMessenger,true).execute();
	}
	
	/**
	 * Replaces the stored categories wholesale: all rows are cleared and each category saved in
	 * list order. A null or empty list leaves the stored ones untouched, so a failed fetch never
	 * wipes them.
	 */
	private void updateDbWithCategoriesFromServer(List<Category> catList){
		if(recordingsDatabaseHandler != null){
			if(!recordingsDatabaseHandler.isDatabaseOpen()){
				recordingsDatabaseHandler.openDatabase();
			}
			if(catList != null && !catList.isEmpty()){
				recordingsDatabaseHandler.clearAllCategories();
				Iterator<Category> i = catList.iterator();
				while(i.hasNext()){
					recordingsDatabaseHandler.saveCategory(i.next());
				}
			}
		}
		
	}

	/**
	 * Method to check if TGT exists and is not expired
	 * @return true if a TGT with a login time of at most 180 days ago exists
	 */
	private boolean checkIfTGTForUserExistsAndIsNotExpired(){
		
		// Starts true and is cleared by each failing case: no stored CASTGC, no positive login
		// time, or a login older than 180 days.
		boolean CASTGCExists = true;
				
		// Parse CASTGC cookie
		String check = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("CASTGC", null);
		if (check != null) {
			Long timeLoggedIn = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getLong("timeLoggedIn", 0L);
			if(timeLoggedIn > 0){
                Time now = new Time();
                now.setToNow();
                long milliTimeNow = now.toMillis(true);
                // Whole days elapsed, truncated by the int cast: a login 180.9 days ago counts as
                // 180 and passes, while 181 days exceeds the limit.
                int daysPassed = (int)((milliTimeNow - timeLoggedIn) / (1000 * 60 * 60 * 24));
                if(daysPassed>180){
                	CASTGCExists = false;
                	// Only the expired case logs out; a missing login time returns false but
                	// leaves the stored values in place.
                	logoutUser();
                }
			} else {
				CASTGCExists = false;
			}
			
		} else {
			CASTGCExists = false;
		}
		
		return CASTGCExists;
	}
	
	/****** Creating Options Menu *********/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Items get fixed titles; their ids are the constants matched in onOptionsItemSelected.
		menu.add(0, LOGOUT_MENU_ID, 0, "Log Out");
		menu.add(0, DONATE_MENU_ID, 0, "Support Us");
		menu.add(0, NEW_LOOK_MENU_ID, 0, "New Look");

		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Options menu selection handler
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case LOGOUT_MENU_ID:
			// Logout and donation go through whatToDoNext() so they share the dispatch used to
			// resume steps after authentication; the dispatch resets the code before acting.
			whatToDoNext = LOGOUT_USER;
			whatToDoNext();
			break;

		case DONATE_MENU_ID:
			whatToDoNext = DONATION_FROM_USER;
			whatToDoNext();
			break;

		case NEW_LOOK_MENU_ID:
			// Clears any pending step so a later handler reply does not resume it after leaving
			// this screen.
			whatToDoNext = 0;

			goToActivity(RecordingsBrowserActivity.class);

			break;

		default:
			// Unknown ids go to the superclass, whose result is returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// In-app billing result
		case 1111:
			// The manager is null until checkForInAppPurchasesMade runs, and the result is dropped
			// then; other request codes, including the donation's 1, only reach the superclass.
			if (inAppPurchaseManager != null) {
				inAppPurchaseManager.handleResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * On resume handler
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The database is closed in onPause and onStop, so it is reopened before the list reloads.
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			// Get new recordings
			recordingsListAdapter.setRecordingsList(recordingsDatabaseHandler
					.getAllRecordings());
			// Reloading from the database on each resume keeps the rows in line with the stored
			// state on return.
			recordingsListAdapter.notifyDataSetChanged();

			// The premium state is reapplied on every resume from the purchase recorded in the
			// database.
			if (recordingsDatabaseHandler
					.isInAppProductPurchased("lanvevan.create.premium.onetime")) {
				activatePremiumOneTimeFeatures();
			}
		}

		// The result is ignored; the call runs for its side effect of logging out a login older
		// than 180 days.
		checkIfTGTForUserExistsAndIsNotExpired();
		// onPause unregisters the receiver, so it is registered again here.
		registerPublishReceiver();
	}

	/**
	 * On back pressed
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On destroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister receiver
		try {
			// Unregistering a receiver that is not registered throws, which the catch absorbs;
			// onPause may already have unregistered it.
			if (publishRecordingReceiver != null) {
				unregisterReceiver(publishRecordingReceiver);
			}
		} catch (Exception ex) {
			publishRecordingReceiver = null;
		}

		// Runs after the receiver is gone, so no late broadcast reaches the list reload once the
		// database handler is nulled.
		avoidMemoryLeaks();
	}

	/**
	 * On pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Close database
		if (recordingsDatabaseHandler != null) {
			// Pairs with the reopen in onResume; code that runs while paused reopens the database
			// first, as updateDbWithCategoriesFromServer and updateAnnouncement do.
			recordingsDatabaseHandler.closeDatabase();
		}
		// Unregister receiver
		unregisterReceiver(publishRecordingReceiver);
	}

	/**
	 * On stop
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Close database
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
	}

	/**
	 * Publish recordings receiver
	 */
	public class PublishRecordingReceiver extends BroadcastReceiver {
		/**
		 * Reports the outcome of a background publish. A missing IS_PUBLISHED extra counts as
		 * failure, except on progress updates (UPLOAD_STATUS_UPDATE). The list reloads either way,
		 * so each row's status matches the database.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPublished = intent.getBooleanExtra("IS_PUBLISHED", false);
			String recPublishedTitle = intent.getStringExtra("REC_TITLE");
			int errorReason = intent.getIntExtra("ERROR_REASON", -1);

			if (!isPublished && !intent.getBooleanExtra("UPLOAD_STATUS_UPDATE", false)) {

				String errMessage = "<b>Error!</b> <b>Recording "
						+ recPublishedTitle
						+ "</b> is not published. Please check your network connection.";

				// Built on the activity rather than the receiver's context, since a dialog needs
				// an activity window.
				AlertDialog.Builder notPublishedDialog = new AlertDialog.Builder(
						HomeActivity.this).setTitle("Publish Error")
						.setMessage(Html.fromHtml(errMessage))
						.setPositiveButton("OK", null);

				notPublishedDialog.show();

			}

			// Get new recordings
			recordingsListAdapter.setRecordingsList(recordingsDatabaseHandler
					.getAllRecordings());
			recordingsListAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Estimates the screen diagonal in inches from pixel counts and physical dpi per axis. For
	 * example 1280 by 800 pixels at 160 dpi both ways gives 8 and 5 inches, a diagonal near 9.43,
	 * so the large style is used; screens under 7 inches keep the layout's own style.
	 */
	private void calculateTabletSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		double sizeInches = Math.sqrt(dm.widthPixels / dm.xdpi
				* dm.widthPixels / dm.xdpi + dm.heightPixels / dm.ydpi
				* dm.heightPixels / dm.ydpi);

		if (sizeInches >= 9) {
			TextView goPremiumNoticeTxt = (TextView) findViewById(R.id.goPremiumNoticeTxtView);
			goPremiumNoticeTxt.setTextAppearance(this,
					android.R.attr.textAppearanceLarge);
			goPremiumBtn.setTextAppearance(this,
					android.R.attr.textAppearanceLarge);

		} else if (sizeInches >= 7) {
			TextView goPremiumNoticeTxt = (TextView) findViewById(R.id.goPremiumNoticeTxtView);
			goPremiumNoticeTxt.setTextAppearance(this,
					android.R.attr.textAppearanceMedium);
			goPremiumBtn.setTextAppearance(this,
					android.R.attr.textAppearanceMedium);
		}
	}

	/**
	 * Picks a recording time limit from the heap memory class: below 40 gives 5, 40 to 55
	 * inclusive gives 10, above 55 gives 15. For example a class of 48 sets 10. The three ranges
	 * cover every value, so exactly one branch writes the static.
	 */
	private void calculateMemorySizeAndRestrictTimeForRec() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();

		if (memoryClass < 40) {
			GlobalConstants.RECORDING_TIME_LIMIT = 5;
		}

		if (memoryClass <= 55 && memoryClass >= 40) {
			GlobalConstants.RECORDING_TIME_LIMIT = 10;
		}

		if (memoryClass > 55) {
			GlobalConstants.RECORDING_TIME_LIMIT = 15;
		}
	}

	/**
	 * Avoid memory leaks
	 */
	private void avoidMemoryLeaks() {
		// Clears the purchase manager and closes the database; the handler field is then nulled,
		// so later replies reaching null-checked code such as updateAnnouncement skip their
		// database work.
		if (inAppPurchaseManager != null) {
			inAppPurchaseManager.clearEverything();
		}
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		recordingsDatabaseHandler = null;
	}

	/**
	 * Initialize everything
	 */
	private void intializeEverything() {

		// Database handler
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);

		// User log in status
		userLogInStatusTextView = (TextView) findViewById(R.id.userLogInStatusTextView);

		// Welcome web view
		welcomeWebView = (WebView) findViewById(R.id.welcomeWebView);
		// Links in the announcement go through MyWebViewClient to other apps; JavaScript is
		// enabled for the announcement HTML.
		welcomeWebView.setWebViewClient(new MyWebViewClient());
		welcomeWebView.getSettings().setJavaScriptEnabled(true);
		welcomeWebView.setBackgroundColor(getResources().getColor(
				R.color.HALFWHITENEW));

		// How to image view
		howToImageView = (ImageView) findViewById(R.id.howToImageView);

		// Creating new recording button
		createNewRecordingButton = (Button) findViewById(R.id.createNewButton);

		// Recordings list view and list adapter
		recordingsListView = (ListView) findViewById(R.id.recordingsListView);
		// The adapter starts without a messenger; createHandlers attaches one once handler exists,
		// so the adapter can only post to the activity after that.
		recordingsListAdapter = new RecordingsListAdapter(recordingsDatabaseHandler.getAllRecordings(), null,
				this);
		recordingsListView.setAdapter(recordingsListAdapter);

		// Premium layout and go button
		goPremiumLayout = (View) findViewById(R.id.goPremiumLayout);
		goPremiumBtn = (Button) findViewById(R.id.goPremiumBtn);

		// Login dialog view
		loginDialogView = LayoutInflater.from(HomeActivity.this).inflate(
				R.layout.dialog_login, null);

		// The login view is inflated once and reused for every login; authenticateUserDialog
		// resets its fields each time.
		signUpImageView = (ImageView) loginDialogView
				.findViewById(R.id.signUpimageView);

		userEmailTextView = (EditText) loginDialogView
				.findViewById(R.id.userEmailText);
		userPasswordTextView = (EditText) loginDialogView
				.findViewById(R.id.userPasswordText);
		// Progress for hidden web view
		loginViewLoadingProgress = (ProgressBar) loginDialogView
				.findViewById(R.id.loginViewLoading);
		
		// SSO WebView
		ssoWebView = (WebView) loginDialogView.findViewById(R.id.ssoWebView);
		// JavaScript is on for the SSO page; the client that reads its cookies is set in
		// createHandlers.
		ssoWebView.getSettings().setJavaScriptEnabled(true);

		// Login dialog
		AlertDialog.Builder loginDialogBuilder = new AlertDialog.Builder(
				HomeActivity.this);
		loginDialogBuilder.setView(loginDialogView);
		// Created once and shown again on each login attempt, so dismissing it keeps the view for
		// reuse.
		loginDialog = loginDialogBuilder.create();

		// Initialize other things
		loginViewLoadingProgress.setVisibility(View.GONE);
		// The SSO view stays hidden until its page finishes loading, and the premium row until
		// checkForInAppPurchasesMade finds no purchase.
		ssoWebView.setVisibility(View.GONE);
		goPremiumLayout.setVisibility(View.GONE);
		

		whatToDoNext = 0;
	}

	/**
	 * Spinner inside the login dialog, shown while the SSO page loads and hidden when any page
	 * finishes.
	 */
	private ProgressBar loginViewLoadingProgress;

	/**
	 * Create handlers
	 */
	private void createHandlers() {

		userLogInStatusTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The status text is clickable only while logged out, as set in
				// updateUserLoginStatusText; clearing the step first means a manual login is not
				// followed by an old action.
				whatToDoNext = 0;
				authenticateUserDialog();

			}
		});

		createNewRecordingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToActivity(DrawActivity.class);
			}
		});

		howToImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToActivity(HelpActivity.class);
			}
		});

		goPremiumBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				createGoPremiumDialog();
			}
		});

		ssoWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on each finished page load: it reveals the page and then looks for a CASTGC
				// cookie for that URL.
				if (loginViewLoadingProgress != null) {
					loginViewLoadingProgress.setVisibility(View.GONE);
				}

				ssoWebView.setVisibility(View.VISIBLE);
				
				CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie(url);
				if (cookie != null) {
					// Cookies come back as one string of name=value pairs separated by semicolons.
					// For "a=1; CASTGC=abc" the second piece matches and its part after the first
					// equals sign, abc, becomes TGTBody; a piece with no equals sign leaves
					// TGTBody null.
					String[] cookieArray = cookie.split("[;]");
					for (String cookieBody : cookieArray) {
						if (cookieBody.contains("CASTGC")) {
							String TGTBody = null;
							String[] individualValues = cookieBody.split("[=]");
							if (individualValues != null
									&& individualValues.length > 1) {
								TGTBody = individualValues[1];
							}
							// Save user access token on drive
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = preferences
									.edit();
							// Stored before validation so the other methods find it under CASTGC
							// in the default preferences.
							editor.putString("CASTGC", TGTBody);
							editor.commit();
							
							if (loginDialog != null && loginDialog.isShowing()) {
								loginDialog.dismiss();
							}
								
							// Validate user
							authenticateUser(TGTBody);
							// Only the first cookie piece containing CASTGC is used.
							break;
						}
					}

				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error closes the dialog, but the user is alerted only when the failing
				// URL is the login page itself.
				if (loginDialog != null && loginDialog.isShowing()) {
					loginDialog.dismiss();
				}
				if (failingUrl.equalsIgnoreCase(GlobalConstants.SSO_LOGIN_URL)) {
					alertUser(CommonUtils.getErrorReasonMsg(HomeActivity.this,
							1, "login"));
				}
			}

		});

		// Runs on the main thread and receives whatever is posted to every Messenger built on it,
		// here and in the list adapter and purchase manager, choosing the reaction by msg.what.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				Object msgResponse = msg.obj;
				switch (msg.what) {

				// Result of login or TGT validation
				case 2:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					// A false result logs out and clears the pending step, so the whatToDoNext()
					// call below does nothing; a true result resumes whatever step was waiting.
					boolean isUserAuthenticated = ((Boolean) msgResponse)
							.booleanValue();
					if (isUserAuthenticated) {
						updateUserLoginStatusText();
					} else {
						logoutUser();
						whatToDoNext = 0;
					}
					whatToDoNext();
					break;

				// Publish request for a recording
				case 4:
					// Get categories
					whatToDoNext = GET_CATEGORIES_FROM_SERVER;
					//Check internet connection
					if (!isConnectedToInternet()) {

						AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(
								HomeActivity.this)
								.setTitle("Network Problem")
								.setMessage(
										CommonUtils
												.getErrorReasonMsg(HomeActivity.this, 4,
														"publish"))
								.setPositiveButton("OK", null); // Set OK
						// button
						noInternetDialog.show();
	
						return;
					}
					
					// Set recording
					recordingToBePublished = (RecordingMeta) msgResponse;
					// Validate TGT
					boolean validationOk = checkIfTGTForUserExistsAndIsNotExpired();
					// A missing or expired login opens the SSO dialog; otherwise the stored value
					// is checked with the server before continuing.
					if (!validationOk) {
						authenticateUserDialog();
					} else {
						String TGTBody = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"CASTGC", null);
						if (TGTBody != null) {
							validateTGT(TGTBody);
						} else {
							authenticateUserDialog();
						}
					}
					break;

				// Stop publishing a recording
				case 9:
					stopPublishingRecording((RecordingMeta) msgResponse);
					break;

				// Categories received
				case 11:
					// The progress dialog from getCategoriesFromServer closes whether or not
					// categories came back.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Collect all categories
					if(msgResponse != null && !((List<Category>)msgResponse).isEmpty()){
						// The reply is copied element by element into categoriesList, which the
						// publish dialog reads; its order sets the category spinner positions.
						categoriesListFromServer = (List<com.lanvevan.create.entity.Category>) msgResponse;
						
						categoriesList = new ArrayList<Category>();
						Iterator<com.lanvevan.create.entity.Category> i = categoriesListFromServer.iterator();
						while(i.hasNext()){
							com.lanvevan.create.entity.Category c = i.next();
							categoriesList.add((Category) c);
						}
						
						//Save categories to db
						updateDbWithCategoriesFromServer(categoriesList);
						
						// Only a reply whose arg1 is 1 resumes the pending step or shows the
						// error; other replies just store the categories.
						if (msg.arg1 == 1){
							whatToDoNext();
						}
							
						
					}else{
						if (msg.arg1 == 1)
							alertUser("Error occured in getting categories. Please try again!");
					}

					break;

				// Announcement received
				case 12:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					
					if(msgResponse != null){
						// updateAnnouncement saves and shows it only when the version differs; any
						// pending step is also resumed here.
						updateAnnouncement((Announcement)msgResponse);
						whatToDoNext();
					}
					
					break;

				// In-app product purchased
				case 13:
					// Payloads that are not InAppPurchase are ignored.
					if(msgResponse instanceof InAppPurchase)
						handleInAppProductPurchased((InAppPurchase)msgResponse);
					break;

				// Delete recording from server
				case 14:
					String TGTBody = PreferenceManager
					.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"CASTGC", null);
					if (TGTBody != null) {
						// The task gets a fresh Handler with no handleMessage, so its reply is not
						// acted on here; without a stored CASTGC the server copy cannot be
						// removed.
						new AsyncDeleteRecordingTask(HomeActivity.this, new Messenger(new Handler())).execute(TGTBody, ((RecordingMeta)msgResponse).getUuid(), ((RecordingMeta)msgResponse).getId());
					} else {
						alertUser("You are not logged in so unable to delete from the server.");
					}
					
					break;
				}

			}
		};
		// Attached last because handler is only assigned just above; the adapter can post to it
		// from here on.
		recordingsListAdapter.setMessenger(new Messenger(handler));
	}
	
	private void handleInAppProductPurchased(InAppPurchase inAppPurchase){
		
		// Both a purchased flag of 1 and the one-time premium SKU must match; anything else leaves
		// the offer visible.
		if(inAppPurchase.getIsPurchased() == 1 && inAppPurchase.getInAppProductSKU().equals("lanvevan.create.premium.onetime")){
			activatePremiumOneTimeFeatures();
		}
	}

	private void activatePremiumOneTimeFeatures() {
		// Hides the offer and raises the static recording time limit to 30, replacing any value
		// set before for the rest of the process.
		goPremiumLayout.setVisibility(View.GONE);
		GlobalConstants.RECORDING_TIME_LIMIT = 30;
	}

	private void createGoPremiumDialog() {

		View goOneTimePremiumDialogView = LayoutInflater.from(
				HomeActivity.this).inflate(R.layout.premium_go_one_time, null);

		// The negative button carries the purchase action and the positive one only closes; the
		// purchase result comes back through onActivityResult to the manager.
		AlertDialog goOneTimePremiumDialog = new AlertDialog.Builder(
				HomeActivity.this).setNegativeButton("Go Premium!",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (inAppPurchaseManager != null) {
							inAppPurchaseManager
									.initiatePurchase(
											"lanvevan.create.premium.onetime",
											"inapp");
						}
					}
				}).setPositiveButton("Later", null).create();

		goOneTimePremiumDialog.setView(goOneTimePremiumDialogView);
		goOneTimePremiumDialog.show();
	}

	// Opens links from the welcome page outside the app
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link the welcome page follows is handed to another app through ACTION_VIEW;
			// returning true stops the WebView from loading it itself.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}

	private void getCategoriesFromServer() {
		// Set before the fetch so that, when the categories reply resumes the pending step, the
		// publish dialog opens next.
		whatToDoNext = PUBLISH_REC_TO_SERVER;
		// Any earlier progress dialog is closed first so only one shows; this one cannot be
		// cancelled and stays until a categories reply closes it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, "", "Publishing...", true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// Start async task to get all categories
		Messenger categoriesMessenger = new Messenger(handler);
		new GetCategoriesAsyncTask(categoriesMessenger,false).execute();

	}

	/**
	 * Stops the service this activity started for the recording's id, if any, then resets every
	 * recording still at status 2 back to 1, not only the given one, and deletes its extracted
	 * audio in four formats. For id 7 the files sit under PATH_TO_SAVED_RECS/7/audio/.
	 */
	private void stopPublishingRecording(RecordingMeta r) {

		//Check if map is already empty
		if (publishRecToServiceIntents != null
				&& !publishRecToServiceIntents.isEmpty()) {
			
			//Check if the service intent exists
			if((publishRecToServiceIntents.get(r.getId())) != null){
				// Stop the service
				stopService(publishRecToServiceIntents.get(r.getId()));
			}
		}
		// Get those recordings whose publish status is still 2
		List<RecordingMeta> recordingsPublishing = recordingsDatabaseHandler
				.getAllRecordingsByPublishStatus(2);
		for (RecordingMeta recordingPublishing : recordingsPublishing) {
			// Set publish status to 1
			recordingPublishing.setIsPublished(1);
			recordingsDatabaseHandler.saveRecording(recordingPublishing);
			
			// delete leftover audio files
			File extractedAudioMp3 = new File(GlobalConstants.PATH_TO_SAVED_RECS
					+ "/" + recordingPublishing.getId() + "/audio/"
					+ "audio.mp3");
			// Each format is deleted only if present, so recordings with fewer extracted files are
			// handled.
			if (extractedAudioMp3.exists()) {
				extractedAudioMp3.delete();
			}
			File extractedAudioOgg = new File(GlobalConstants.PATH_TO_SAVED_RECS
					+ "/" + recordingPublishing.getId() + "/audio/"
					+ "audio.ogg");
			if (extractedAudioOgg.exists()) {
				extractedAudioOgg.delete();
			}
			File extractedAudioAac = new File(GlobalConstants.PATH_TO_SAVED_RECS
					+ "/" + recordingPublishing.getId() + "/audio/"
					+ "audio.aac");
			if (extractedAudioAac.exists()) {
				extractedAudioAac.delete();
			}
			File extractedAudioM4a = new File(GlobalConstants.PATH_TO_SAVED_RECS
					+ "/" + recordingPublishing.getId() + "/audio/"
					+ "audio.m4a");
			if (extractedAudioM4a.exists()) {
				extractedAudioM4a.delete();
			}
			

		}
		// Get new recordings
		recordingsListAdapter.setRecordingsList(recordingsDatabaseHandler
				.getAllRecordings());
		recordingsListAdapter.notifyDataSetChanged();
		return;
	}

	/**
	 * Filter and receiver are built once and reused, so the object unregistered in onPause and
	 * onDestroy is the one registered here; the filter matches the publish response action with
	 * the default category.
	 */
	private void registerPublishReceiver() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter(
					"com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}

		if (publishRecordingReceiver == null) {
			publishRecordingReceiver = new PublishRecordingReceiver();
		}

		registerReceiver(publishRecordingReceiver, intentFilter);
	}

	/**
	 * Authenticate user by opening a dialog with the SSO login page
	 * 
	 */
	private void authenticateUserDialog() {

		// Without a network the login dialog is not shown and the pending step is left as it was.
		if (!isConnectedToInternet()) {

			AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(
					HomeActivity.this).setTitle("Network Problem")
					.setMessage(
							CommonUtils.getErrorReasonMsg(HomeActivity.this, 4,
									"login"))
					.setPositiveButton("OK", null); // Set OK button
			noInternetDialog.show();

			return;
		}

		// Empty the user dialog fields
		userEmailTextView.setText("");
		userPasswordTextView.setText("");
		// Hide the email and password text fields, and show the loading
		// progress bar and load the WebView
		userEmailTextView.setVisibility(View.GONE);
		userPasswordTextView.setVisibility(View.GONE);
		signUpImageView.setVisibility(View.GONE);
		loginViewLoadingProgress.setVisibility(View.VISIBLE);
		ssoWebView.setVisibility(View.GONE);
		// Load SSO sign in page in WebView
		ssoWebView.loadUrl(GlobalConstants.SSO_LOGIN_URL);

		// The sign-up listener is set again on each call; it opens the sign-up site in another
		// app.
		signUpImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri
						.parse("http://www.inkcast.example"));
				startActivity(i);
			}
		});

		// Resize mode lets the dialog shrink for the keyboard so the SSO form stays reachable.
		loginDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		loginDialog.show();
	}

	/**
	 * Update announcement message text
	 */
	private void checkAnnouncementText() {

		// Check stored announcement
		Announcement currentAnnouncement = recordingsDatabaseHandler.getCurrentAnnouncement();
		// The stored announcement shows at once; the bundled default is used when nothing has been
		// stored yet.
		if(currentAnnouncement != null){
			// Load in welcome web view
			welcomeWebView.loadDataWithBaseURL(null,currentAnnouncement.getAnnouncementText(), "text/html", "UTF-8", null);
		}else{
			// will happen only first time
			welcomeWebView.loadDataWithBaseURL(null,loadDefaultAnnouncementText(), "text/html", "UTF-8", null);
		}
		
		// Also call Async Task to fetch the latest announcement
		Messenger announcementMessenger = new Messenger(handler);
		// The fetched announcement arrives later as a handler message and goes to
		// updateAnnouncement.
		GetAnnouncementAsyncTask getAnnouncementAsyncTask = new GetAnnouncementAsyncTask(announcementMessenger);

		getAnnouncementAsyncTask.execute();
		

	}
	
	/**
	 * When the database already records the purchase, premium is activated and the SKU list stays
	 * empty; otherwise the offer shows and the SKU is handed to the manager to check.
	 */
	private void checkForInAppPurchasesMade() {
		ArrayList<String> sKUsToBeChecked = new ArrayList<String>();
		if (recordingsDatabaseHandler
				.isInAppProductPurchased("lanvevan.create.premium.onetime")) {
			activatePremiumOneTimeFeatures();
		} else {
			goPremiumLayout.setVisibility(View.VISIBLE);
			sKUsToBeChecked.add("lanvevan.create.premium.onetime");
		}

		// The manager gets the database handler and a Messenger on handler, through which it can
		// post to this activity.
		inAppPurchaseManager = new InAppPurchaseManager(HomeActivity.this,
				sKUsToBeChecked, recordingsDatabaseHandler, new Messenger(
						handler));
	}

	private void updateAnnouncement(Announcement announcement){
		
		if(announcement.getAnnouncementText() != null){
			
			if(recordingsDatabaseHandler != null){
				if(!recordingsDatabaseHandler.isDatabaseOpen()){
					recordingsDatabaseHandler.openDatabase();
				}
				
				Announcement currentAnnouncement = recordingsDatabaseHandler.getCurrentAnnouncement();
				// Text-less announcements are skipped above, and an equal version is skipped here,
				// compared as floats: stored 1.0 and fetched 1.1 saves and shows the new text,
				// while fetched 1.0 changes nothing.
				if(currentAnnouncement == null || currentAnnouncement.getVersion().floatValue() != announcement.getVersion().floatValue()){
					if(currentAnnouncement != null){
						// Takes over the stored row's id so the saved announcement carries that id
						// rather than a new one.
						announcement.setId(currentAnnouncement.getId());
					}
					recordingsDatabaseHandler.saveAnnouncement(announcement);
					
					// Set text to web view
					welcomeWebView.loadDataWithBaseURL(null,announcement.getAnnouncementText(), "text/html", "UTF-8", null);
					
				}
			}
		}
		
	}
	/**
	 * Load default HTML text from the raw resources
	 * 
	 * @return the default announcement HTML
	 */
	private String loadDefaultAnnouncementText() {
		// readLine drops line breaks, so lines are joined without them; on a read error the text
		// read so far is returned.
		InputStream inputStream = getResources().openRawResource(
				R.raw.default_announcement);

		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		return builder.toString();
	}



	/**
	 * Update user login status
	 */
	private void updateUserLoginStatusText() {
		// Parse CASTGC cookie
		String check = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("CASTGC", null);
		// The stored CASTGC alone decides the logged-in state; the names come from other
		// preference keys.
		if (check != null) {
			String firstname = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getString("firstName", null);
			String lastname = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getString("lastName", null);

			userLogInStatusTextView.setText(getResources().getString(
					R.string.logged_in)  + " " + firstname  +  " " + lastname);
			// Not clickable while logged in, so the status text cannot reopen the login dialog.
			userLogInStatusTextView.setClickable(false);

		} else {
			userLogInStatusTextView.setText(getResources()
					.getString(R.string.login));
			userLogInStatusTextView.setClickable(true);
		}
	}

	/**
	 * Authenticate user using username and password from the dialog
	 */
	private void authenticateUser(String username, String password) {
		// Hand over all user info to the Asynctask
		Messenger authenticateMessenger = new Messenger(handler);
		// Username and password go to the login task, whose reply reaches handler; a cancelable
		// progress dialog shows meanwhile.
		new AsyncLoginRequestTask(HomeActivity.this, authenticateMessenger)
				.execute((new String[] { username, password }));
		progressDialog = ProgressDialog.show(this, "", "Logging in...", true);
		progressDialog.setCancelable(true);
		return;
	}

	/**
	 * Authenticate user using WebView
	 * 
	 * @param TGTBody
	 *            TGT string completely extracted from the cookie
	 */
	private void authenticateUser(String TGTBody) {
		// Hand over all user info to the Asynctask
		Messenger authenticateMessenger = new Messenger(handler);
		// The handler's login-result case closes the progress dialog shown below.
		new NewAsyncLoginRequestTask(HomeActivity.this, authenticateMessenger)
				.execute((new String[] { TGTBody }));
		progressDialog = ProgressDialog.show(this, "", "Logging in...", true);
		progressDialog.setCancelable(true);
	}

	private void validateTGT(String TGTBody) {
		// Hand over all user info to the AsyncTask
		Messenger authenticateMessenger = new Messenger(handler);
		// Checks an already stored CASTGC with the server; as with login, handler closes the
		// progress dialog when the reply arrives.
		new AsyncValidateTGTTask(HomeActivity.this, authenticateMessenger)
				.execute((new String[] { TGTBody }));
		progressDialog = ProgressDialog.show(this, "", "Validating...", true);
		progressDialog.setCancelable(true);
	}

	/**
	 * Logout user, if user is logged in
	 * 
	 */
	private void logoutUser() {
		// Clean up here
		CookieManager cookieManager = CookieManager.getInstance();
		// Order matters: forceLogout reads CASTGC from preferences, so it must run before the
		// editor below removes it; cookies are cleared first so the WebView no longer holds the
		// old value.
		cookieManager.removeAllCookie();
		performSSOLogout();
		forceLogout();
		// Remove all user info from the shared preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		// Every key a login may have stored is removed, so the status update below reads the
		// logged-out state.
		editor.remove("username");
		editor.remove("firstName");
		editor.remove("lastName");
		editor.remove("jsessionid");
		editor.remove("springrememberme");
		editor.remove("CASTGC");
		editor.remove("id");
		editor.remove("email");
		editor.remove("timeLoggedIn");

		editor.commit();
		updateUserLoginStatusText();
	}

	/**
	 * Perform SSO logout
	 */
	private void performSSOLogout() {
		if (ssoWebView != null) {
			// Loads the SSO logout page in the login WebView when it exists.
			ssoWebView.loadUrl("https://sso.inkcast.example/logout");
		}
	}

	/**
	 * Force logout for user token
	 */
	private void forceLogout() {
		String TGTBody = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("CASTGC", null);
		// Runs only with a stored CASTGC, which is passed to the logout task.
		if (TGTBody != null)
			new AsyncLogoutTask(HomeActivity.this)
					.execute((new String[] { TGTBody }));
	}

	/**
	 * To check if there's network connectivity
	 */
	private boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as offline.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();

	}

	/**
	 * Go to activity
	 * 
	 * @param activity
	 *            Activity class to go to
	 */
	private void goToActivity(Class activity) {
		Intent intent = new Intent(HomeActivity.this, activity);
		startActivity(intent);
	}

	/**
	 * Perform the pending next step
	 */
	private void whatToDoNext() {

		// Each case resets the code to 0 before acting, so a step runs once;
		// getCategoriesFromServer then sets its own next step, which must survive, so the reset
		// cannot move after the call. An unknown code, including 0, does nothing.
		switch (whatToDoNext) {

		case PUBLISH_REC_TO_SERVER:
			whatToDoNext = 0;
			createAlertDialogForDescription();
			break;
			
		case AUTHENTICATE_USER:
			whatToDoNext = 0;
			authenticateUserDialog();
			break;

		case LOGOUT_USER:
			whatToDoNext = 0;
			logoutUser();
			break;

		case DONATION_FROM_USER:
			whatToDoNext = 0;
			startDonationActivity();
			break;

		case GET_CATEGORIES_FROM_SERVER:
			whatToDoNext = 0;
			getCategoriesFromServer();
			break;
		}
	}
	
	private void startDonationActivity(){
		Intent intent = new Intent(HomeActivity.this, DonationActivity.class);
		// Request code 1 is not handled in onActivityResult beyond the superclass call.
		startActivityForResult(intent, 1); 
	}

	/**
	 * Create Alert Dialog for description and title
	 * 
	 * 
	 */
	private void createAlertDialogForDescription() {
		// Each call inflates a new dialog; it needs recordingToBePublished and, for the category
		// choice, categoriesList, both set earlier in the publish flow.
		View descDialogView = LayoutInflater.from(HomeActivity.this).inflate(
				R.layout.dialog_description, null);

		final EditText titleTextView = (EditText) descDialogView
				.findViewById(R.id.titleTextView);
		final EditText descTextView = (EditText) descDialogView
				.findViewById(R.id.rec_descText);
		final TextView recTitleVerifyText = (TextView) descDialogView
				.findViewById(R.id.recDescVerifyText);
		final ImageView recTitleVerifyImage = (ImageView) descDialogView
				.findViewById(R.id.recDescVerifyImage);
		final Spinner categorySpinner = (Spinner) descDialogView
				.findViewById(R.id.categorySpinner);
		final Spinner visibilitySpinner = (Spinner) descDialogView
				.findViewById(R.id.visibilitySpinner);
		// The title starts valid because it is prefilled below, and visibility invalid, so Publish
		// stays disabled until a visibility past position 0 is picked; the text watcher is added
		// after setText, so the prefill does not trigger it.
		isTitleOK = true;
		isVisbilityOK = false;
		titleTextView.setText(recordingToBePublished.getTitle());
		
		List<String> categories = new ArrayList<String>();
		if (categoriesList != null) {
			Iterator<Category> cats = categoriesList.iterator();
			while (cats.hasNext()) {
				Category cat = cats.next();
				// Blank names show as "Not Specified"; one entry per category keeps spinner
				// positions equal to indexes in categoriesList.
				if (cat.getName().trim().length() == 0) {
					categories.add("Not Specified");
				}else{
					categories.add(cat.getName());
				}
			}
		}

		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
				HomeActivity.this, android.R.layout.simple_spinner_item,
				categories);
        
        categoryAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner.setAdapter(categoryAdapter);
        // Preselects the last category.
        categorySpinner.setSelection(categories.size() - 1);

		List<String> visibilityList = new ArrayList<String>();
		// Entries follow RecordingVisibility.values() order, so a spinner position indexes
		// straight back into values(); PRIVATE is shown as the "Select one" prompt.
		for (RecordingVisibility rv : RecordingVisibility.values()) {
			if (rv == RecordingVisibility.PRIVATE) {
				visibilityList.add("Select one");
			} else {
				visibilityList.add(rv.name());
			}
		}

		ArrayAdapter<String> visibilitiesAdapter = new ArrayAdapter<String>(
				HomeActivity.this, android.R.layout.simple_spinner_item,
				visibilityList);
		visibilitiesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		visibilitySpinner.setAdapter(visibilitiesAdapter);

		final AlertDialog descDialog = new AlertDialog.Builder(HomeActivity.this)
				.setTitle("Publish")
				.setPositiveButton("Publish",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								//Check again if probably status has changed
								
								RecordingMeta recToBePublishedTemp = recordingsDatabaseHandler.getRecordingById(recordingToBePublished.getId());
								// Re-reads the stored status, which may have changed while the
								// dialog was open; only status 1 may start a publish, and 2 is
								// saved before the service starts, so a second attempt is refused.
								if (recToBePublishedTemp.getIsPublished() == 1) {
									
									recordingToBePublished.
									setTitle(titleTextView.getText().toString().trim());

									recordingToBePublished
											.setDescription(descTextView
													.getText().toString().trim());
									recordingToBePublished.setIsPublished(2);
									recordingToBePublished
											.setVisibility(RecordingVisibility
													.values()[visibilitySpinner
													.getSelectedItemPosition()]);
									
									// Relies on spinner positions lining up with categoriesList.
									recordingToBePublished
									.setCategory(categoriesList.get(categorySpinner.getSelectedItemPosition()));
									
									// Save the updated recording
									recordingsDatabaseHandler.saveRecording(recordingToBePublished);

									recordingsListAdapter.notifyDataSetChanged();

									Display display = getWindowManager()
											.getDefaultDisplay();
									int widthOfScreen;
									int heightOfScreen;

									// Display.getSize exists from API 13; older versions use the
									// width and height getters.
									if (Build.VERSION.SDK_INT >= 13) {
										Point size = new Point();
										display.getSize(size);
										widthOfScreen = size.x;
										heightOfScreen = size.y;
									} else {
										widthOfScreen = display.getWidth();
										heightOfScreen = display.getHeight();
									}

									// Initiate publish intent
									Intent publishToServerIntent = new Intent(
											HomeActivity.this,
											PublishRecToServerService.class);
									// Sizes, keyboard flag and version details travel as strings,
									// so the service reads them as strings.
									publishToServerIntent.putExtra("RECORDING",
											recordingToBePublished);
									publishToServerIntent.putExtra(
											"DISPLAY_WIDTH",
											Integer.toString(widthOfScreen));
									publishToServerIntent.putExtra(
											"DISPLAY_HEIGHT",
											Integer.toString(heightOfScreen));
									publishToServerIntent
											.putExtra(
													"HRDWARE_KEYBOARD",
													Boolean.toString(getResources()
															.getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS));
									try {
										// If the package lookup fails, the version extras not yet
										// added are left out and publishing still starts.
										publishToServerIntent.putExtra("APP_VERSION_NAME", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
										publishToServerIntent.putExtra("APP_VERSION_CODE", Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}

									// Keeping the intent by recording id lets
									// stopPublishingRecording stop this service later.
									startService(publishToServerIntent);

									// Add service to map
									publishRecToServiceIntents.put(recordingToBePublished.getId(), publishToServerIntent);
									
								} else {
									alertUser("This recording is either publishing or is already published!");
								}
											
								
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelling clears the pending step.
								whatToDoNext = 0;
							}
						}).create();

		descDialog.setView(descDialogView);
		// The keyboard stays hidden when the dialog opens.
		descDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Enable publishing only when title and visibility are valid
		titleTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// A title blank after trimming disables Publish at once; a non-blank one enables
				// it only if a visibility is chosen too.
				String tempRecDesc = s.toString().trim();
				if (tempRecDesc.length() > 0) {
					recTitleVerifyText.setText("");
					recTitleVerifyImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.rec_title_ok));
					isTitleOK = true;
					if (isTitleOK && isVisbilityOK)
						descDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(true);
				} else {
					recTitleVerifyText.setText("Can't be empty");
					isTitleOK = false;
					recTitleVerifyImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.rec_title_not_ok));
					descDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(false);
				}
			}
		});

		visibilitySpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Position 0 is the first values() entry and never counts as a choice.
						if (position > 0) {
							isVisbilityOK = true;
							if (isTitleOK && isVisbilityOK)
								descDialog.getButton(
										AlertDialog.BUTTON_POSITIVE).setEnabled(
										true);
						} else {
							isVisbilityOK = false;
							descDialog.getButton(AlertDialog.BUTTON_POSITIVE)
									.setEnabled(false);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		descDialog.show();
		// getButton returns null until the dialog is shown, so the button is disabled right after
		// show().
		descDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

	}

	/**
	 * Show alert message to user
	 * 
	 * @param msg
	 *            Message to show
	 */
	private void alertUser(String msg) {

		// Dark device-default theme and no buttons; back or a touch outside dismisses it.
		new AlertDialog.Builder(HomeActivity.this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(msg)
				.create().show();
	}
	
	/**
	 * Each folder under the saved-recordings path should be named by a recording id: title-named
	 * folders are renamed to that recording's id, and folders matching no recording are deleted.
	 * The task flag is saved only after the pass, so a throw before then leaves it unset and the
	 * pass repeats at the next start.
	 */
	private void performCleaningAndMaintenanceWork(){
		
		try {
			if (recordingsDatabaseHandler != null) {
				if (!recordingsDatabaseHandler.isDatabaseOpen()) {
					recordingsDatabaseHandler.openDatabase();
				}
				// Check whether clean up was already done
				if (!recordingsDatabaseHandler
						.isMaintenanceTaskDone("cleanRecFolderNames")) {
					
					// Check each recording folder
					File dirForAllSavedRecordings = new File(
							GlobalConstants.PATH_TO_SAVED_RECS);
					if (dirForAllSavedRecordings.exists()) {
						File[] recDirs = dirForAllSavedRecordings.listFiles();
						
						// Get each folder by loop
						for (File recDir : recDirs) {
							if (recDir.isDirectory()) {
								// For each directory or recording get recording
								// id
								boolean isDirNameInteger = true;
								// A name that parses as an integer is treated as an id folder, any
								// other as a title folder.
								Integer recCleanId = -1;
								try {
									recCleanId = Integer.valueOf(recDir.getName());
								} catch (NumberFormatException numberFormatException) {
									isDirNameInteger = false;
								}
	
								if (isDirNameInteger) {
									// Check for the events.json file
									try {
										File extractedMetaJson = new File(
												GlobalConstants.PATH_TO_SAVED_RECS
														+ "/" + recCleanId + "/JSON/"
														+ "events.json");
										// An id folder without JSON/events.json is deleted.
										if (extractedMetaJson.exists()) {
											FileInputStream fileIS = new FileInputStream(
													extractedMetaJson);
											InputStreamReader inputStreamReader = new InputStreamReader(
													fileIS);
											BufferedReader bufferedReader = new BufferedReader(
													inputStreamReader);
											StringBuilder sb = new StringBuilder();
											String line;
											while ((line = bufferedReader
													.readLine()) != null) {
												sb.append(line);
											}
	
											// Parse json
											Jsonizer jsonizer = new JsonizerImpl();
											Recording recToBeCleaned = jsonizer
													.decodeRecording(sb.toString());
											// A stored title equal to the folder name means the
											// folder was named after the title: folder "12"
											// holding a recording titled "12" is renamed to the id
											// of the database recording with that title, or
											// deleted when none has it.
											if (recToBeCleaned.getTitle()
													.equalsIgnoreCase(
															recCleanId.toString())) {
												// Title equals the folder name:
												// rename the folder to the id
												// of the matching recording
	
												RecordingMeta cleanRec = recordingsDatabaseHandler
														.getRecordingByTitle(recDir
																.getName());
												if (cleanRec != null) {
													recDir.renameTo(new File(
															GlobalConstants.PATH_TO_SAVED_RECS
																	+ "/"
																	+ cleanRec.getId()
																			.toString()));
												} else {
													FilesManager
															.deleteRecordingDir(
																	GlobalConstants.PATH_TO_SAVED_RECS,
																	recDir.getName());
												}
											} else {
	
												// Delete the folder if no
												// recording has this id
	
												if (recordingsDatabaseHandler
														.getRecordingById(recCleanId) == null) {
													// Otherwise the name counts as an id, and the folder
													// is deleted only when no recording has it; folder
													// 42 with no recording 42 is removed.
													FilesManager
															.deleteRecordingDir(
																	GlobalConstants.PATH_TO_SAVED_RECS,
																	recDir.getName());
												}
											}
										} else {
											FilesManager.deleteRecordingDir(
													GlobalConstants.PATH_TO_SAVED_RECS,
													recDir.getName());
										}
									} catch (Exception ex) {
	
									}
	
								} else {
									// A non-numeric name such as "Lesson" is looked up as a title:
									// if recording 7 has it the folder becomes "7", otherwise it
									// is deleted.
									String recTitle = recDir.getName();
									RecordingMeta cleanRec = recordingsDatabaseHandler
											.getRecordingByTitle(recTitle);
									if (cleanRec != null) {
										recDir.renameTo(new File(
												GlobalConstants.PATH_TO_SAVED_RECS
														+ "/"
														+ cleanRec.getId()
																.toString()));
									} else {
										FilesManager.deleteRecordingDir(
												GlobalConstants.PATH_TO_SAVED_RECS,
												recDir.getName());
									}
	
								}
	
							}
						}
					}
					
					// Saved only after every folder was visited, so the pass is skipped from the
					// next start on.
					recordingsDatabaseHandler.saveMaintenanceTaskStatus(
							"cleanRecFolderNames", true);
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		
	}

}
