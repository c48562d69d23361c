/*
 * Shows the details of one recording and runs the actions a user can take on it: publish, stop
 * publishing, sync then replay, stop syncing, delete, edit details, request a video conversion and
 * add to a playlist. A recording is either local, looked up by id in the recordings database, or
 * external, passed in as a parcelable under PUBLIC_REC_PARAM. Click handlers push integer task
 * codes onto whatToDoNextStack, and whatToDoNext takes the last code and runs it. Many tasks push
 * further codes and hand control to another step, such as authentication in onActivityResult, an
 * async task answering through RecordingDetailsActivityHandler, or a broadcast receiver, and that
 * step calls whatToDoNext again to continue the chain. The publish state (1 not published, 2
 * publishing, 3 published) and the sync state of the recording decide which layouts and buttons
 * reloadTheRecordingWidgets shows.
 */
package com.lanvevan.create.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.lanvevan.create.R;
import com.lanvevan.create.converter.ConversionStatus;
import com.lanvevan.create.converter.VideoQuality;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.ConversionRequestResponseDTO;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.RecordingConversionAllStatusDTO;
import com.lanvevan.create.dto.RecordingConversionDTO;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.ReplayFromServerExternalRec;
import com.lanvevan.create.events.AccountPickerListener;
import com.lanvevan.create.events.PasswordEnteredListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Dimension;
import com.lanvevan.create.services.GetRecordingFilesFromServerService;
import com.lanvevan.create.services.PublishRecToServerService;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.categories.GetCategoriesAsyncTask;
import com.lanvevan.create.utils.manage.recordings.AsyncDeleteRecordingTask;
import com.lanvevan.create.utils.manage.recordings.AsyncEditRecordingDetailsTask;
import com.lanvevan.create.utils.manage.recordings.AsyncGetPosterOfRecording;
import com.lanvevan.create.utils.manage.recordings.AsyncGetRecordingDetailsTask;
import com.lanvevan.create.utils.manage.recordings.AsyncVideoDownloadStatusTask;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;
import com.lanvevan.create.widgets.CustomProgressDialog;
import com.lanvevan.create.widgets.DownloadVideoDialogNewNew;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the screen, the activity receives passwords entered for private recordings, Google
 * account picks from the video dialog, and GoogleApiClient connection callbacks; all of these feed
 * back into the same task stack and handler.
 */
@SuppressWarnings("deprecation")
public class RecordingDetailsActivity extends Activity implements PasswordEnteredListener, AccountPickerListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String LOG_TAG = "RecordingDetailsActivity.class";
	/**
	 * Extras key for an external recording; when a parcelable is found under it, isPublicRecording
	 * is set, and paths, database tables, replay extras and deletion all switch to the external
	 * variant.
	 */
	public static final String PUBLIC_REC_PARAM = "PUBLIC_REC_OBJECT";
	
	/**
	 * Task codes dispatched by whatToDoNext; all values are distinct, so one switch can tell them
	 * apart. AUTHENTICATE_USER also serves as the request code for AuthenticateUserActivity in
	 * onActivityResult.
	 */
	private static final int AUTHENTICATE_USER = 1;
	private static final int PUBLISH_REC_TO_SERVER = 2;
	private static final int POST_REC_DETAILS_TO_SERVER = 3;
	private static final int GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_REC = 5;
	private static final int GET_CATEGORIES_FROM_SERVER_TO_EDIT_DETAILS = 6;
	private static final int DELETE_REC = 7;
	private static final int GET_DETAILS_FROM_SERVER = 8;
	private static final int REPLAY_REC_TASK = 9;
	private static final int EDIT_REC_DETAILS_TASK = 10;
	private static final int DELETE_REC_TASK = 11;
	private static final int SYNC_REC_TASK = 12;
	private static final int DOWNLOAD_VIDEO_REC_TASK = 13;
	private static final int DOWNLOAD_VIDEO_STATUS_REC_TASK = 14;
	private static final int ADD_TO_PLAYLIST_TASK = 15;
	
	/**
	 * Modes for createAlertDialogForDescription and getCategoriesFromServer: EDIT_JUST_DETAILS
	 * queues POST_REC_DETAILS_TO_SERVER and an update request, while PUBLISH_REC queues
	 * PUBLISH_REC_TO_SERVER and starts the publish service.
	 */
	public static final int EDIT_JUST_DETAILS = 1;
	public static final int PUBLISH_REC = 2;
	
	/**
	 * Request code for the account chooser. It shares the value 2 with PUBLISH_REC_TO_SERVER, but
	 * request codes and task codes are never compared with each other.
	 */
	static final int PICK_ACCOUNT_REQUEST = 2;
	
	
	/**
	 * Filled by handler message 11. The description dialog lists these names in the same order, so
	 * the positive button can index this list with the category spinner position.
	 */
	private List<Category> categoriesList;	
	
	/**
	 * Both flags are reset to true whenever the description dialog is built. The title watcher
	 * enables the positive button only when both are true.
	 */
	private boolean isTitleOK = false;
	private boolean isVisbilityOK = false;
	
	
	// UI elements
	ImageView recPosterImgView;
	TextView recTitleTxt;
	TextView recCreatorTxt;
	TextView recDurationTxt;
	TextView recPublishedOnTxt;
	TextView recPublishedStatusTxt;
	TextView recCategoryTxt;
	TextView recVisibilityTxt;
	TextView recDescriptionTxt;
	TextView publishHelperMsg;
	Button editRecDetailsBtn;
	
	Button backToHomeBtn;
	ImageView recEditBtn;
	ImageView recCopyLinkBtn;
	ImageView recReplayBtn;
	ImageView recShareBtn;
	ImageView recDeleteBtn;
	ImageView stopPublishingRecBtn;
	ImageView stopSyncingRecBtn;
	ImageView recVideoDownloadBtn;
	ImageView addToBtn;
	
	ProgressBar recProgressBar;
	TextView recProgressTxtView;
	TextView recUploadPercentageTxt;
	TextView recUploadStatusMsgTxt;
	TextView recUploadRemainingTimeTxt;
	ProgressBar recUploadProgressBar;
	
	private View rootLayout;
	private View recPublishedOrNotPublishedLayout;
	private View recPublishingLayout;
	private View recDeletingLayout;
	private View recSynchingLayout;
	private View recSyncNotificationLayout;
	private View recUploadStatusLayout;
	
	/**
	 * Last upload progress from the publish broadcasts. It is cached so reloadTheRecordingWidgets
	 * can redraw the publishing layout, and it is saved in onSaveInstanceState so it survives
	 * recreation.
	 */
	private int uploadProgressPrcnt = 0;
	private long uploadProgressTime= 0;
	private String uploadProgressStatusMsg = null;
	
	
	/**
	 * Each filter and receiver is created lazily once and then reused on every registration. The
	 * catch blocks in onPause and onDestroy null the receivers so that the next registration
	 * builds new ones.
	 */
	private IntentFilter publishIntentFilter;
	private PublishRecordingReceiver publishRecordingReceiver;
	
	private IntentFilter syncIntentFilter;
	private SyncingRecordingReceiver syncingRecordingReceiver;
	
	/**
	 * Messenger handed in by the launching screen under "MESSENGER". It receives the started
	 * service intents, with what 17 for publish and 18 for sync and the recording id in arg1, and
	 * it is forwarded to DrawActivity.
	 */
	private Messenger messengerFromBrwoserActivity;
	
	/**
	 * For local recordings this object is re-read from the database by id on every reload. For
	 * external recordings it lives only in memory and in the saved state, and only its sync status
	 * is refreshed from the external-recordings table.
	 */
	private RecordingMeta recording;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	
	/**
	 * At most one progress dialog is referenced at a time: every site that shows one first
	 * dismisses the previous one. Both dialogs are dismissed in avoidMemoryLeaks.
	 */
	private AlertDialog pwdDialog;
	private AlertDialog progressDialog;
	
	/**
	 * Every async task gets a Messenger that wraps this handler, so its replies are processed on
	 * the main thread in RecordingDetailsActivityHandler.handleMessage.
	 */
	private RecordingDetailsActivityHandler handler = new RecordingDetailsActivityHandler(this);
	
	/**
	 * Kept so that stopService can target the running service. They can arrive in the extras when
	 * the screen is opened while a publish or sync is already running, and syncRecording and the
	 * publish dialog replace them.
	 */
	private Intent publishToServerIntent = null;
	private Intent syncFromServerIntent = null;

	/**
	 * Optional "PURPOSE" extra ("PUBLISH", "DELETE" or "DOWNLOAD_VIDEO", compared ignoring case)
	 * that starts that action right after loading. It is not stored in the saved state, so a
	 * recreated activity does not repeat the action.
	 */
	private String purposeToCallThisActivity = null;
	
	/**
	 * True only when the recording came in under PUBLIC_REC_PARAM (or was restored as such). It
	 * selects the external poster directory, the external sync table, uuid-based replay and sync,
	 * and deletion without a database row.
	 */
	private boolean isPublicRecording = false;
	/**
	 * When false, reloadTheRecordingWidgets hides the whole root layout. It starts false for
	 * private external recordings and becomes true once handler message 16 delivers the details.
	 */
	private boolean isAuthorised = true;
	/**
	 * Password typed into the password dialog. It is attached to the details request and to the
	 * sync service intent for external recordings, and it is kept in the saved state.
	 */
	private String passwordIfAny;
	
	/**
	 * Set when a Google account is picked and passed with the next upload request to the video
	 * dialog. It is cleared once a one-time code has been delivered.
	 */
	private boolean forceNewAuthCode = false;
	
	/**
	 * Rebuilt each time conversion statuses arrive (message 25). It also receives the account and
	 * one-time code for an upload from AsyncGetGoogleRefreshToken.
	 */
	DownloadVideoDialogNewNew downloadVideoDialog = null;
	
	
	/**
	 * List used as a stack of tasks to run in sequence (after user is logged in)
	 */
	private List<Integer> whatToDoNextStack;
	
	/**
	 * Local path of the currently clicked recording
	 */
	String dirPathToRecClicked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, otherwise the platform throws
		// an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recording_details);
		
		try {
			// Views, the database handler and the task stack must exist before the intent is
			// handled, because handling reloads widgets and may queue tasks. Any exception is only
			// printed, so the screen still opens.
			initializeEverything();
			handleIncomingIntentOrBundle(savedInstanceState, null, true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Handles the incoming intent (or the saved state) of RecordingDetailsActivity, called from
	 * onCreate and onNewIntent
	 * @param savedInstanceState
	 * @param incomingIntent
	 * @param shouldRecreateHandlers
	 */
	private void handleIncomingIntentOrBundle(Bundle savedInstanceState, Intent incomingIntent, boolean shouldRecreateHandlers) {
		
		try {
			// A null bundle means a fresh launch or onNewIntent, and the extras are read.
			// Otherwise the state written by onSaveInstanceState is restored.
			if (savedInstanceState == null) {
				// Reset so that the private flag of a previous recording cannot hide a newly
				// delivered one. Only a private external recording sets it back to false below.
				isAuthorised = true;

				Intent intent;
				if (incomingIntent != null) {
					intent = incomingIntent;
				} else {
					intent = getIntent();
				}
				
				purposeToCallThisActivity = intent.getStringExtra("PURPOSE");
				
				Bundle bundle = intent.getExtras();
				
				if (bundle != null) {
					// The messenger and the two service intents are absent on a normal open and
					// stay null in that case.
					messengerFromBrwoserActivity =  (Messenger) bundle.getParcelable("MESSENGER");
					
					publishToServerIntent =  (Intent) bundle.getParcelable("RECORDING_PUBLISH_INTENT");
					syncFromServerIntent =  (Intent) bundle.getParcelable("RECORDING_SYNC_INTENT");
					
					// Check if this downloaded external recording
					recording = (RecordingMeta) bundle.getParcelable(PUBLIC_REC_PARAM);
				}
				
				// An external recording that is private stays hidden until the server confirms
				// access, which may first require a password through handler message 16.
				if (recording != null) {
					isPublicRecording = true;
					
					if (recording.getVisibility() == RecordingVisibility.PRIVATE) {
						isAuthorised = false;
					}
				} else {
					isPublicRecording = false;
					// A missing "RECORDING_ID" gives -1. getRecording then finds nothing, shows an
					// error toast and finishes the activity; it also sets dirPathToRecClicked for
					// a recording that is found.
					getRecording(intent.getIntExtra("RECORDING_ID", -1));
				}
				
				
			} else {
				// Restoring brings back the recording, access flags, password and upload progress
				// only. The caller's messenger and service intents are not in the bundle.
				isPublicRecording = savedInstanceState.getBoolean("isPublicRecording");
				recording = savedInstanceState.getParcelable("recordingBeforeGotKilled");
				
				isAuthorised = savedInstanceState.getBoolean("isAuthorised");
				
				passwordIfAny = savedInstanceState.getString("passwordIfAny");
				
				uploadProgressPrcnt = savedInstanceState.getInt("uploadProgressPrcnt", 0);
				uploadProgressTime = savedInstanceState.getLong("uploadProgressTime", 0);
				// If nothing was saved under the message key, the queued-for-publish text is used
				// as the default.
				uploadProgressStatusMsg = savedInstanceState.getString("uploadProgressStatusMsg", getResources().getString(R.string.queued_for_publish));
			}
			
			// onNewIntent passes false because the listeners set here read fields at click time,
			// so the existing ones keep working with the new recording.
			if (shouldRecreateHandlers) {
				createHanlders();
			}
			// Runs before the receivers and purpose actions so that dirPathToRecClicked and the
			// widgets match the recording those steps use.
			reloadRecording();
			
			registerPublishReceiver();
			registerSyncReceiver();
			
			
			// The three purpose strings differ, so at most one branch runs. A purpose action
			// replaces the automatic details refresh done in the else branch.
			if (purposeToCallThisActivity != null) {
				if (purposeToCallThisActivity.equalsIgnoreCase("PUBLISH")) {
					publishRecording();
				}
				if (purposeToCallThisActivity.equalsIgnoreCase("DELETE")) {
					deleteRecording();
				}
				if (purposeToCallThisActivity.equalsIgnoreCase("DOWNLOAD_VIDEO")) {
					// The button is clicked from code so that the connectivity check inside its
					// listener runs before the task is queued.
					recVideoDownloadBtn.performClick();
				}
			} else {
				// Published
				if (recording != null && recording.getIsPublished() == 3) {
					// While this flag is true, taps that queue tasks only show a progress dialog.
					// The queued task runs when message 16 clears the flag and calls whatToDoNext.
					isDefaultUpdating = true;
					updateRecDetailsFromServerIfAlreadyPublished();
				}
			}
			
			// Load thumbnail for public recording if required
			if (isPublicRecording) {
				DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
				// Target size is half the screen. For example, on a 1080x1920 screen a stored
				// poster 500 px wide is below 540 - 10 = 530, so a larger one is fetched. A
				// missing poster file also triggers the fetch.
				int outWidth = displaymetrics.widthPixels/2;
				int outHeight = displaymetrics.heightPixels/2;
				
				Dimension recordingPosterDimension = BitmapLoader.getDimensionsOfBitmapOfImageResource(new File(dirPathToRecClicked+"/poster/"+"poster.png"));
				if (recordingPosterDimension == null || recordingPosterDimension.getWidth() < (outWidth-10) || recordingPosterDimension.getHeight() < (outHeight-10)) {
					new AsyncGetPosterOfRecording(new Messenger(handler)).execute(recording, (GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS+"/"+recording.getId()+"/poster"), outWidth, outHeight);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recording_details, menu);
		return true;
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Check the incoming recording id
		int recordingIdInIncomingIntent = intent.getIntExtra("RECORDING_ID", -1);
		
		// An intent for the recording already shown is ignored. Otherwise the automatic-refresh
		// flag and the queued tasks are dropped so they cannot act on the new recording.
		if (recording == null || recordingIdInIncomingIntent != recording.getId()) {
			isDefaultUpdating = false;
			
			if (whatToDoNextStack != null) {
				whatToDoNextStack.clear();
			}
			
			handleIncomingIntentOrBundle(null, intent, false);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// onPause has usually unregistered both receivers already. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, and the catch then just
		// nulls the fields.
		try {
			if (publishRecordingReceiver != null) {
				unregisterReceiver(publishRecordingReceiver);
			}
			
			if (syncingRecordingReceiver != null) {
				unregisterReceiver(syncingRecordingReceiver);
			}
		} catch (Exception e) {
			publishRecordingReceiver = null;
			syncingRecordingReceiver = null;
		}
		
		avoidMemoryLeaks();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here must match those read in the restore branch of
		// handleIncomingIntentOrBundle.
		savedInstanceState.putParcelable("recordingBeforeGotKilled", recording);
		savedInstanceState.putBoolean("isPublicRecording", isPublicRecording);
		
		savedInstanceState.putBoolean("isAuthorised", isAuthorised);
		savedInstanceState.putString("passwordIfAny", passwordIfAny);
		
		savedInstanceState.putInt("uploadProgressPrcnt", uploadProgressPrcnt);
		savedInstanceState.putLong("uploadProgressTime", uploadProgressTime);
		savedInstanceState.putString("uploadProgressStatusMsg", uploadProgressStatusMsg);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The database is closed whenever the screen leaves the foreground. Code that needs it
		// later reopens it through isDatabaseOpen checks.
		if (recordingsDatabaseHandler != null) {
    		recordingsDatabaseHandler.closeDatabase();
    	}
		
		// While paused, no publish or sync broadcasts are received. onResume reloads the recording
		// to catch up on changes made meanwhile.
		try {
			if (publishRecordingReceiver != null) {
				unregisterReceiver(publishRecordingReceiver);
			}
			
			if (syncingRecordingReceiver != null) {
				unregisterReceiver(syncingRecordingReceiver);
			}
		} catch (Exception e) {
			publishRecordingReceiver = null;
			syncingRecordingReceiver = null;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The database is reopened, and the recording is reloaded when its state could have
		// changed while away: not published, syncing, or a stored publish state that differs from
		// the one in memory.
		if (recordingsDatabaseHandler != null){
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			
			RecordingMeta tmpRec = null;
			if (recording != null) {
				tmpRec = recordingsDatabaseHandler.getRecordingById(recording.getId());
			}
			
			
			if (recording != null && 
					(recording.getIsPublished() == 1 || 
					recording.getIsSyncedWithServer() == 2 || 
					(tmpRec != null && tmpRec.getIsPublished() != recording.getIsPublished()))) {
				reloadRecording();
			}
		}

		// For external recordings, the two preference entries keyed by uuid are removed and the
		// sync status is re-read from the external table. A missing row counts as 1.
		if (isPublicRecording && recording.getUuid() != null) {
			removeParamFromSharedPreferences("SyncRecSuccessUuid_"+recording.getUuid());
			removeParamFromSharedPreferences("SyncRecErrorUuid_"+recording.getUuid());

			// Check to see if the recording already existed
			ReplayFromServerExternalRec replayFromServerExternalRec = recordingsDatabaseHandler.getReplayFromServerExternalRecByUuid(recording.getUuid());
			if (replayFromServerExternalRec != null) {
				recording.setIsSyncedWithServer(replayFromServerExternalRec.getSyncStatus());
			} else {
				recording.setIsSyncedWithServer(1);
			}
			
			reloadRecording();
		}
		
		registerPublishReceiver();
		registerSyncReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		
		// The Google client is connected only for a video-upload flow and is disconnected whenever
		// the activity stops.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only a change to landscape redraws the widgets, which recomputes the poster size from
		// the new screen metrics.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (recording != null) {
				reloadTheRecordingWidgets();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case AUTHENTICATE_USER:
			if (resultCode == Activity.RESULT_OK) {
				// On success the queued chain continues. On failure it is dropped and a dialog is
				// shown for error codes 1 and 5 (network) or 4 (authentication); any other code
				// gives no dialog.
				if (data.getBooleanExtra("userAuthenticated", false)) {
					whatToDoNext();
				} else {
					whatToDoNextStack.clear();
					
					if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 1) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
						.setTitle(getResources().getString(R.string.title_network_error))
						.setMessage(Html.fromHtml(getResources().getString(R.string.error_general_no_internet_connectivity)))
						.setPositiveButton(getResources().getString(R.string.ok), null);
				    
				        notPublishedDialog.show();
					} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 5) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
						.setTitle(getResources().getString(R.string.title_network_error))
						.setMessage(Html.fromHtml(getResources().getString(R.string.error_connect_to_server)))
						.setPositiveButton(getResources().getString(R.string.ok), null);
				    
				        notPublishedDialog.show();
					} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 4) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
						.setTitle(getResources().getString(R.string.error))
						.setMessage(Html.fromHtml(getResources().getString(R.string.error_authenticate_user)))
						.setPositiveButton(getResources().getString(R.string.ok), null);
				    
				        notPublishedDialog.show();
					}
				}
			} else {
				// The sign-in screen was left without RESULT_OK, so none of the queued tasks run.
				whatToDoNextStack.clear();
			}
			break;

		case PICK_ACCOUNT_REQUEST:
			if (resultCode == RESULT_OK) {
			    String accountNamePicked = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			    
			    // Create the google api client
			    
			    forceNewAuthCode = true;
			    
				// Builds or reuses a client for the picked account, then either fetches the auth
				// code at once or connects first. forceNewAuthCode marks the next upload request
				// as using a newly picked account.
				buildGoogleAPIClient(accountNamePicked);
				confirmApiClientIsConnected();

			}
			break;
			
		// Google Play Services error resolution
		case 999:
			// Result of the resolution started in onConnectionFailed with request code 999. A new
			// connect is made only when the client is neither connected nor connecting.
			if (resultCode == RESULT_OK) {
	            Log.i(LOG_TAG, "Error resolution success.");
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
			break;
			
		// YouTube authorization error resolution
		case 1000:
            // Result of the consent screen started from AsyncGetGoogleRefreshToken with request
            // code 1000. On RESULT_OK the code is requested again for the same account.
            Log.i(LOG_TAG, "Error resolution success for YT.");
            
			if (resultCode == RESULT_OK) {
				new AsyncGetGoogleRefreshToken().execute(accountNamePickedForYoutube);
            }

			break;
		}
	}
	
	
	private void avoidMemoryLeaks() {
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		// The handler is nulled after closing, so every later method that checks for null skips
		// the database instead of reopening it.
		recordingsDatabaseHandler = null;
		
		
		// Dialogs still showing when the activity is destroyed would leak its window, so each one
		// is dismissed here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (downloadVideoDialog != null && downloadVideoDialog.getDialog() != null) {
			downloadVideoDialog.getDialog().dismiss();
		}
		
		if (pwdDialog != null && pwdDialog.isShowing()) {
			pwdDialog.dismiss();
		}
		
	}
	
	
	private void initializeEverything() {
		isDefaultUpdating = false;
		
		// One database handler per activity instance. onPause and onStop close it, and later calls
		// reopen it on demand.
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		
		// The task list starts empty for each activity instance and is not part of the saved
		// state.
		whatToDoNextStack = new ArrayList<Integer>();
		
		backToHomeBtn = (Button) findViewById(R.id.backToHomeBtn);
		
		recPosterImgView = (ImageView) findViewById(R.id.recPosterImgView);
		recTitleTxt = (TextView) findViewById(R.id.titleTxt);
		recCreatorTxt = (TextView) findViewById(R.id.creatorTxt);
		recDurationTxt = (TextView) findViewById(R.id.durationTxt);
		recPublishedOnTxt = (TextView) findViewById(R.id.publishedOnTxt);
		recPublishedStatusTxt = (TextView) findViewById(R.id.publishedStatusTxt);
		recCategoryTxt = (TextView) findViewById(R.id.categoryTxt);
		recVisibilityTxt = (TextView) findViewById(R.id.visibilityTxt);
		recDescriptionTxt = (TextView) findViewById(R.id.descRecTxt);
		editRecDetailsBtn = (Button) findViewById(R.id.editRecDetailsBtn);
		
		publishHelperMsg = (TextView) findViewById(R.id.publishHelperMsg);
		
		recUploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgressBar);
		recUploadPercentageTxt = (TextView) findViewById(R.id.uploadPercentage);
		recUploadStatusMsgTxt = (TextView) findViewById(R.id.uploadStatusMsgTxt);
		recUploadRemainingTimeTxt = (TextView) findViewById(R.id.uploadRemainingTimeTxt);
		
		recProgressBar = (ProgressBar) findViewById(R.id.recProgressBar);
		recProgressTxtView = (TextView) findViewById(R.id.recProgressTxtView);
		recEditBtn = (ImageView) findViewById(R.id.editRecBtn);
		recCopyLinkBtn = (ImageView) findViewById(R.id.copyLinkBtn);
		recReplayBtn = (ImageView) findViewById(R.id.replayRecBtn);
		recShareBtn = (ImageView) findViewById(R.id.shareRecBtn);
		recDeleteBtn = (ImageView) findViewById(R.id.deleteRecBtn);
		stopPublishingRecBtn = (ImageView) findViewById(R.id.stopPublishingRecBtn);
		stopSyncingRecBtn = (ImageView) findViewById(R.id.stopSyncingRecBtn);
		recVideoDownloadBtn = (ImageView) findViewById(R.id.dwnldVideoRecBtn);
		addToBtn = (ImageView) findViewById(R.id.addToBtn);
		
		rootLayout = findViewById(R.id.rootLayout);
		
		recDeletingLayout = findViewById(R.id.recDeletingLayout);
		recPublishedOrNotPublishedLayout = findViewById(R.id.recPublishedOrNotPublishedLayout);
		recPublishingLayout = findViewById(R.id.recPublishingLayout);
		recSynchingLayout = findViewById(R.id.recSynchingLayout);
		recSyncNotificationLayout = findViewById(R.id.recSyncNotificationLayout);
		
		recUploadStatusLayout = findViewById(R.id.uploadStatusLayout);
		
		// Setting uploadind progress-bar max to 100
		recUploadProgressBar.setMax(100);
		
		// Setting the initial status message of upload progress
		uploadProgressStatusMsg = getResources().getString(R.string.queued_for_publish);
		// The status text starts as the queued message until the first publish broadcast with an
		// upload update replaces it. The upload bar's maximum of 100 matches the percentages those
		// broadcasts carry.
		recUploadStatusMsgTxt.setText(uploadProgressStatusMsg);
	}
	
	/**
	 * Redraws every widget from the current recording. Layouts and buttons are picked by publish
	 * state, then by sync state for published recordings, followed by the poster, creator,
	 * duration, date, category, visibility and description.
	 */
	private void reloadTheRecordingWidgets() {
		// INVISIBLE keeps the layout in place while hiding all details until access is confirmed.
		if (!isAuthorised) {
			rootLayout.setVisibility(View.INVISIBLE);
			
		} else {
			rootLayout.setVisibility(View.VISIBLE);
			// Download and add-to-playlist start hidden and disabled. Only the published case
			// turns them on again, and only for local recordings.
			recVideoDownloadBtn.setVisibility(View.GONE);
			recVideoDownloadBtn.setEnabled(false);
			
			addToBtn.setVisibility(View.GONE);
			addToBtn.setEnabled(false);
			
			switch (recording.getIsPublished()) {
			// Not published
			case 1:
				recPublishedStatusTxt.setText(getResources().getString(R.string.not_published));
				recPublishedStatusTxt.setTextColor(getResources().getColor(R.color.LENSOORED));
				recEditBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit_rec));
				recEditBtn.setVisibility(View.VISIBLE);
				recEditBtn.setEnabled(true);
				
				recCopyLinkBtn.setVisibility(View.GONE);
				recCopyLinkBtn.setEnabled(false);
				
				recPublishedOrNotPublishedLayout.setVisibility(View.VISIBLE);
				recPublishingLayout.setVisibility(View.GONE);
				recSynchingLayout.setVisibility(View.GONE);
				recDeletingLayout.setVisibility(View.GONE);
				
				// In the not-published state the share button shows the publish icon; its listener
				// starts a publish for state 1 instead of sharing.
				recShareBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_publish_rec));
				editRecDetailsBtn.setVisibility(View.GONE);
				
				publishHelperMsg.setText(getResources().getString(R.string.publish_to_share));
				publishHelperMsg.setVisibility(View.VISIBLE);
				
				break;
			// Publishing
			case 2:
				recPublishedStatusTxt.setText(getResources().getString(R.string.publishing));
				recPublishedStatusTxt.setTextColor(getResources().getColor(R.color.LENSOOORANGE));
				recEditBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit_rec_off));
				recEditBtn.setVisibility(View.GONE);
				recEditBtn.setEnabled(false);
				
				recPublishedOrNotPublishedLayout.setVisibility(View.GONE);
				recPublishingLayout.setVisibility(View.VISIBLE);
				recSynchingLayout.setVisibility(View.GONE);
				recDeletingLayout.setVisibility(View.GONE);
				
				// The publishing layout is drawn from the cached progress fields, so a reload in
				// the middle of an upload keeps the last reported percentage and time.
				recUploadProgressBar.setProgress(uploadProgressPrcnt);
				recUploadPercentageTxt.setText(uploadProgressPrcnt+"%");
				recUploadRemainingTimeTxt.setText(CommonUtils.convertDurationToTimeFormat_hh_hr_mm_min_ss_sec_with_no_zeroes(uploadProgressTime, false)+getResources().getString(R.string.more)+"...");
				
				recUploadStatusMsgTxt.setText(uploadProgressStatusMsg);
				
				// The remaining-time line is shown only while the status text equals the
				// uploading-files string (compared ignoring case); for every other status it is
				// hidden but keeps its space.
				if (uploadProgressStatusMsg.equalsIgnoreCase(getResources().getString(R.string.uploading_files))) {
					recUploadRemainingTimeTxt.setVisibility(View.VISIBLE);
				} else {
					recUploadRemainingTimeTxt.setVisibility(View.INVISIBLE);
				}
				
				editRecDetailsBtn.setVisibility(View.GONE);
				
				publishHelperMsg.setVisibility(View.GONE);
				
				break;
			// Published
			case 3:
				recPublishedStatusTxt.setText(getResources().getString(R.string.published));
				recPublishedStatusTxt.setTextColor(getResources().getColor(R.color.LENSOOGREEN));
				recEditBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit_rec_off));
				recEditBtn.setVisibility(View.GONE);
				recEditBtn.setEnabled(false);
				
				recCopyLinkBtn.setVisibility(View.VISIBLE);
				recCopyLinkBtn.setEnabled(true);
				recVideoDownloadBtn.setVisibility(View.VISIBLE);
				recVideoDownloadBtn.setEnabled(true);
				addToBtn.setVisibility(View.VISIBLE);
				addToBtn.setEnabled(true);
				
				// Edit-details is shown for any published recording; the external branch below
				// hides it again together with delete, download and add-to.
				editRecDetailsBtn.setVisibility(View.VISIBLE);
				
				publishHelperMsg.setVisibility(View.GONE);
				
				// Hide the delete button in case of external recordings
				if (isPublicRecording) {
					recDeleteBtn.setVisibility(View.GONE);
					recDeleteBtn.setEnabled(false);
					
					recVideoDownloadBtn.setVisibility(View.GONE);
					recVideoDownloadBtn.setEnabled(false);
					addToBtn.setVisibility(View.GONE);
					addToBtn.setEnabled(false);
					
					editRecDetailsBtn.setVisibility(View.GONE);
					editRecDetailsBtn.setEnabled(false);
				}
				
				// Sync states 0 and 1 show the normal layout. State 2 shows the syncing layout
				// with its stop button. State 3 also shows the normal layout but with the replay
				// icon.
				if (recording.getIsSyncedWithServer() == 1 || recording.getIsSyncedWithServer() == 0) {
					recPublishedOrNotPublishedLayout.setVisibility(View.VISIBLE);
					recPublishingLayout.setVisibility(View.GONE);
					recSynchingLayout.setVisibility(View.GONE);
					recDeletingLayout.setVisibility(View.GONE);
				} else if (recording.getIsSyncedWithServer() == 2) {
					// Syncing
					recPublishedOrNotPublishedLayout.setVisibility(View.GONE);
					recPublishingLayout.setVisibility(View.GONE);
					recSynchingLayout.setVisibility(View.VISIBLE);
					recDeletingLayout.setVisibility(View.GONE);
					
				} else if (recording.getIsSyncedWithServer() == 3) {
					// Synced
					recReplayBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_replay_rec));
					
					recPublishedOrNotPublishedLayout.setVisibility(View.VISIBLE);
					recPublishingLayout.setVisibility(View.GONE);
					recSynchingLayout.setVisibility(View.GONE);
					recDeletingLayout.setVisibility(View.GONE);
				}
				
				recShareBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_rec));
				break;
			default:
				break;
			}
			
			String posterLocation = dirPathToRecClicked+"/poster/"+"poster.png";
			DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
			// The poster is scaled to width/2.2 and height/2.4 of the screen. For example,
			// 1080x1920 gives a 490x800 view, since both values are truncated to int.
			Bitmap bmp = BitmapLoader.scaleImageToThumbnailSize(posterLocation, (int)(displaymetrics.widthPixels/2.2), (int)(displaymetrics.heightPixels/2.4), displaymetrics.widthPixels/2);		
			recPosterImgView.getLayoutParams().width = (int)(displaymetrics.widthPixels/2.2);
			recPosterImgView.getLayoutParams().height = (int)(displaymetrics.heightPixels/2.4);
			recPosterImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// If no bitmap can be loaded, a placeholder icon is shown with FIT_CENTER instead of
			// the CENTER_CROP used for real posters.
			if (bmp != null) {
				recPosterImgView.setImageBitmap(bmp);
			} else {
				recPosterImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				recPosterImgView.setImageDrawable(getResources().getDrawable(R.drawable.icon_no_rec_thumbnail));
			}
			recTitleTxt.setText(recording.getTitle());
			
			// Joins whichever name parts exist. For example, a null first name and last name "Lee"
			// give " Lee". When both are null the result is empty and is replaced by one space
			// below.
			String creatorName = "";
			String firstName = recording.getUserFirstName();
			String lastName = recording.getUserLastName();
			
			if (firstName != null) {
				creatorName = firstName;
			}
			if (lastName != null) {
				creatorName += " "+lastName;
			}
			creatorName = creatorName.trim().length() == 0 ? " " : creatorName;
			
			recCreatorTxt.setText(creatorName);
			
			recDurationTxt.setText(CommonUtils.convertDurationToTimeFormat(recording.getDuration()));
			recPublishedOnTxt.setText(CommonUtils.convertTimeStampToDateFormat(recording.getSavedOn()));
			
			// Without a category a single space is shown instead of a name.
			recCategoryTxt.setText(recording.getCategory() == null ? " " : recording.getCategory().getName());
			recVisibilityTxt.setText(" ");
			if (recording.getIsPublished() == 3) {
				// Only published recordings show visibility. The enum name is turned into title
				// case, so PRIVATE becomes "Private".
				recVisibilityTxt.setText(recording.getVisibility().name().substring(0, 1)+recording.getVisibility().name().substring(1).toLowerCase());
			}
			
			// An empty description or the literal "No Description" (ignoring case) counts as none:
			// the placeholder text is set, but the view is hidden.
			if (recording.getDescription().trim().length() > 0 && !recording.getDescription().equalsIgnoreCase("No Description")) {
				recDescriptionTxt.setText(recording.getDescription());
				recDescriptionTxt.setTypeface(null, Typeface.NORMAL);
				recDescriptionTxt.setTextColor(getResources().getColor(R.color.DARK_GREY));
				
				recDescriptionTxt.setVisibility(View.VISIBLE);
			} else {
				recDescriptionTxt.setText(getResources().getString(R.string.no_description));
				recDescriptionTxt.setTypeface(null, Typeface.ITALIC);
				recDescriptionTxt.setTextColor(getResources().getColor(R.color.DARKER_GREY));
				
				recDescriptionTxt.setVisibility(View.GONE);
			}
		}
	}
	
	private void createHanlders() {
		
		// Every listener reads recording and the other fields at click time, so the same listeners
		// serve a recording swapped in by onNewIntent.
		backToHomeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		editRecDetailsBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Editing details is offered only after publishing. The task is queued so that it
				// waits behind any automatic details refresh that is still running.
				if (recording.getIsPublished() == 3) {
					// Everything happens inside the EDIT_REC_DETAILS_TASK handler
					whatToDoNextStack.add(EDIT_REC_DETAILS_TASK);
					checkForIsDefaultUpdatingAndMoveOnToNextTask();
				}
			}
		});
		
		recEditBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (recording.getIsPublished() != 3) {
					Intent intent = new Intent(RecordingDetailsActivity.this,DrawActivity.class);
                    // The recording id is passed under the "RECORDING_TITLE" key. This screen is
                    // finished after DrawActivity opens, so returning does not show stale details.
                    intent.putExtra("RECORDING_TITLE", recording.getId());
                    if (messengerFromBrwoserActivity != null) {
                    	intent.putExtra("MESSENGER", messengerFromBrwoserActivity);
                    }
                    startActivity(intent);
                    
                    finish();
				}
			}
		});
		
		recReplayBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replay starts directly when the files are synced (3) or the recording was never
				// published (1). In sync state 1 of a published recording, SYNC_REC_TASK downloads
				// the files first and then queues the replay.
				if (recording.getIsSyncedWithServer() == 3 || recording.getIsPublished() == 1) {
					// Everything happens inside the REPLAY_REC_TASK handler
					whatToDoNextStack.add(REPLAY_REC_TASK);
					checkForIsDefaultUpdatingAndMoveOnToNextTask();
				} else if (recording.getIsSyncedWithServer() == 1) {
					// Everything happens inside the SYNC_REC_TASK handler
					whatToDoNextStack.add(SYNC_REC_TASK);
					checkForIsDefaultUpdatingAndMoveOnToNextTask();
				}
			}
		});
		
		recShareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Published recordings open the share menu. Otherwise only state 1 starts a
				// publish, so a tap during publishing (2) does nothing.
				if (recording.getIsPublished() == 3) {
					CommonUtils.showShareMenu(RecordingDetailsActivity.this, recording);
				} else if (recording.getIsPublished() != 2 && 
						recording.getIsPublished() == 1) {
					publishRecording();
				}
			}
		});
		
		recCopyLinkBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (recording.getIsPublished() == 3) {
					// The watch link is built from the recording's uuid, which only a published
					// recording has, and is placed on the clipboard as plain text.
					String recording_link = "http://recordings.example/watch/"+recording.getUuid();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("LC_Recording", recording_link);
					clipboard.setPrimaryClip(clip);
					
					Toast toast = Toast.makeText(RecordingDetailsActivity.this, getResources().getString(R.string.copy_link_to_clipboard), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		
		stopPublishingRecBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stop buttons act only in the matching in-progress state, publish state 2 or
				// sync state 2, and then ask for confirmation.
				if (recording.getIsPublished() == 2) {
					forceStopPublishingRecording();
				}
			}
		});
		
		stopSyncingRecBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (recording.getIsSyncedWithServer() == 2) {
					forceStopSyncingRecording();
				}
			}
		});
		
		recDeleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Everything happens inside the DELETE_REC_TASK handler
				whatToDoNextStack.add(DELETE_REC_TASK);
				checkForIsDefaultUpdatingAndMoveOnToNextTask();
			}
		});
		
		recDescriptionTxt.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	// While a finger is down on the description, the parent ScrollView is told not to
		    	// intercept touches, so the description can scroll by itself; lifting the finger
		    	// hands scrolling back to the parent.
		    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    		((ScrollView) findViewById(R.id.recInfoScrollView)).requestDisallowInterceptTouchEvent(true);
		    	}
		    	if (event.getAction() == MotionEvent.ACTION_UP) {
		    		((ScrollView) findViewById(R.id.recInfoScrollView)).requestDisallowInterceptTouchEvent(false);
		    	}
		        // Returning false lets the description view still process the event itself.
		        return false;
		    }
		});
		
		recVideoDownloadBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both network buttons check connectivity before queuing, so without a connection
				// no sign-in or server call is started.
				if (!isConnectedToInternet()) {
					AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
					.setTitle(getResources().getString(R.string.title_network_error))
					.setMessage(CommonUtils.getErrorReasonMsg(RecordingDetailsActivity.this, 4, getResources().getString(R.string.error_download_video)))
					.setPositiveButton(getResources().getString(R.string.ok), null);
			    
			        noInternetDialog.show();
				} else {
					// Everything happens inside the DOWNLOAD_VIDEO_REC_TASK handler
					whatToDoNextStack.add(DOWNLOAD_VIDEO_REC_TASK);
					checkForIsDefaultUpdatingAndMoveOnToNextTask();
				}
			}
		});
		
		addToBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isConnectedToInternet()) {
					AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
					.setTitle(getResources().getString(R.string.title_network_error))
					.setMessage(CommonUtils.getErrorReasonMsg(RecordingDetailsActivity.this, 4, getResources().getString(R.string.error_add_recording_to_playlist)))
					.setPositiveButton(getResources().getString(R.string.ok), null);
			    
			        noInternetDialog.show();
				} else {
					// Everything happens inside the ADD_TO_PLAYLIST_TASK handler
					whatToDoNextStack.add(ADD_TO_PLAYLIST_TASK);
					checkForIsDefaultUpdatingAndMoveOnToNextTask();
				}
			}
		});
		
	}

	
	private void getRecording(Integer recordingId) {
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			// The current recording is replaced by the stored row. If no row exists, the error
			// helper finishes the activity; if the handler is null, nothing changes.
			recording = recordingsDatabaseHandler.getRecordingById(recordingId);
			if (recording == null) {
				errorInOpeningRecording();
			} else {
				dirPathToRecClicked = GlobalConstants.PATH_TO_SAVED_RECS+"/"+recording.getId();
			}
		}
	}
	
	
	/**
	 * True while the automatic details refresh started at launch is pending. It is cleared by
	 * handler message 16, by onNewIntent, by initializeEverything, and when no login token exists
	 * for a local recording.
	 */
	private boolean isDefaultUpdating = false;
	
	private void checkForIsDefaultUpdatingAndMoveOnToNextTask() {
		// While the refresh is pending, the new task stays on the stack under a non-cancellable
		// progress dialog. Message 16 dismisses the dialog and calls whatToDoNext to run it.
		if (isDefaultUpdating) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// No cancellation possible
			progressDialog = CustomProgressDialog.show(RecordingDetailsActivity.this, "", getResources().getString(R.string.retrieving), true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		} else {
			whatToDoNext();
		}
	}
	
	private void startReplay() {
		Intent replayIntent = new Intent(RecordingDetailsActivity.this, ReplayActivity.class);
    	replayIntent.putExtra("totalPages", 3);
        
    	// An external recording is replayed by uuid only. A local one needs its directory path, id
    	// and title.
    	if (isPublicRecording) {
    		replayIntent.putExtra("PUBLIC_REC_UUID", recording.getUuid());
    	} else {
    		replayIntent.putExtra("recordingPath", dirPathToRecClicked);
			replayIntent.putExtra("recordingId", recording.getId());
			replayIntent.putExtra("recordingTitle", recording.getTitle());
    	}
    	
		replayIntent.putExtra("fromHomeScreen", true);
		startActivity(replayIntent);
	}
	
	/**
	 * Refreshes a published recording from the server, then continues the task chain through
	 * handler message 16. For a recording that is not published, the refresh is skipped and the
	 * next task runs at once.
	 */
	private void updateRecDetailsFromServerIfAlreadyPublished() {
		// If the rec is already published, fetch its details from the server
		if (recording.getIsPublished() == 3) {
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// The automatic refresh runs without a visible dialog. A user-started refresh shows
			// one unless the password dialog is already on screen.
			if (!isDefaultUpdating) {
				if (pwdDialog == null || !pwdDialog.isShowing()) {
					// No cancellation possible
					progressDialog = CustomProgressDialog.show(RecordingDetailsActivity.this, "", getResources().getString(R.string.retrieving), true);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
				}
			}
			
			// The stored login token (the "CASTGC" preference) goes with the request. External
			// recordings are fetched even without it, together with any password entered.
			String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
			
			if (isPublicRecording) {
				if (passwordIfAny != null) {
					recording.setPassword(passwordIfAny);
				}
				new AsyncGetRecordingDetailsTask(RecordingDetailsActivity.this, new Messenger(handler)).execute(recording, TGTOfUser);
			} else {
				if (TGTOfUser != null) {
					new AsyncGetRecordingDetailsTask(RecordingDetailsActivity.this, new Messenger(handler)).execute(recording, TGTOfUser);
				} else {
					// A local recording without a token sends no request. The flag is cleared so
					// later taps run directly, but the queued tasks stay until the next
					// whatToDoNext call.
					isDefaultUpdating = false;
				}
			}
		} else {
			whatToDoNext();
		}
	}
	
	
	private void removeParamFromSharedPreferences(String paramName) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();

		editor.remove(paramName);
		// commit writes synchronously, so the entries are already gone when the following code
		// reads the recording state.
		editor.commit();
	}
	
	private void postSyncing(boolean isSynced, int errorReason) {
		if (!isSynced) {
			reloadRecording();
			// A missing error reason (-1) is reported as reason 1. The recording is reloaded first
			// so the syncing layout is replaced before the alert shows.
			handleErrorReason(errorReason==-1?1:errorReason, String.format(getResources().getString(R.string.error_download_files_rec), recording.getTitle()));
		} else {
			reloadRecording();
			
			// After a successful sync the chain continues; for a replay-triggered sync this runs
			// the REPLAY_REC_TASK pushed by SYNC_REC_TASK.
			if (whatToDoNextStack != null && !whatToDoNextStack.isEmpty()) {
				whatToDoNext();
			}
		}
	}
	
	private void registerPublishReceiver() {
		if (publishIntentFilter == null) {
			// The action string has to match the one the publish service broadcasts. Without the
			// DEFAULT category added, broadcasts that carry it would not match this filter.
			publishIntentFilter = new IntentFilter("com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE");
			publishIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}
		
		if (publishRecordingReceiver == null) {
			publishRecordingReceiver = new PublishRecordingReceiver();
		}
		// Registered on every call from handleIncomingIntentOrBundle and onResume; onPause and
		// onDestroy undo it.
		registerReceiver(publishRecordingReceiver, publishIntentFilter);
	}
	
	private void registerSyncReceiver() {
		if (syncIntentFilter == null) {
			syncIntentFilter = new IntentFilter("com.lanvevan.create.activities.intent.action.SYNC_RECORDING_RESPONSE");
			syncIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}
		
		if (syncingRecordingReceiver == null) {
			syncingRecordingReceiver = new SyncingRecordingReceiver();
		}
		registerReceiver(syncingRecordingReceiver, syncIntentFilter);
	}
	
	private class PublishRecordingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPublished = intent.getBooleanExtra("IS_PUBLISHED", false);
			String recPublishedTitle = intent.getStringExtra("REC_TITLE");
			int recPubId = intent.getIntExtra("REC_ID", -1);
			int errorReason = intent.getIntExtra("ERROR_REASON", -1);
			
			boolean uploadStatusUpdate = intent.getBooleanExtra("UPLOAD_STATUS_UPDATE", false);
			String uploadProgressStatusMsg = intent.getStringExtra("UPLOAD_PROGRESS_MSG");
			int uploadProgress = intent.getIntExtra("UPLOAD_PROGRESS_PRCNT", 0);
			long uploadProgressTime = intent.getLongExtra("UPLOAD_PROGRESS_TIME", 0);
			
			// Broadcasts for other recordings are ignored by comparing REC_ID with the shown
			// recording's id.
			if (recPubId == recording.getId()) {
				if (uploadStatusUpdate) {
					// The local variables shadow the fields, so the fields are written through the
					// outer-class reference. Progress updates change the widgets directly without
					// a reload.
					uploadProgressPrcnt = uploadProgress;
					RecordingDetailsActivity.this.uploadProgressTime = uploadProgressTime;
					
					RecordingDetailsActivity.this.uploadProgressStatusMsg = uploadProgressStatusMsg;
					
					recUploadProgressBar.setProgress(uploadProgress);
					recUploadPercentageTxt.setText(uploadProgress+"%");
					
					recUploadStatusMsgTxt.setText(uploadProgressStatusMsg);
					recUploadRemainingTimeTxt.setText(CommonUtils.convertDurationToTimeFormat_hh_hr_mm_min_ss_sec_with_no_zeroes(uploadProgressTime, false)+getResources().getString(R.string.more)+"...");
					
					if (uploadProgressStatusMsg.equalsIgnoreCase(getResources().getString(R.string.uploading_files))) {
						recUploadRemainingTimeTxt.setVisibility(View.VISIBLE);
					} else {
						recUploadRemainingTimeTxt.setVisibility(View.INVISIBLE);
					}
				} else {
					// A final result reloads from storage so the new publish state is shown, for
					// example the copy-link button after success. A failure also shows an error
					// dialog built from the reason code and title.
					if (!isPublished) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
						.setTitle(getResources().getString(R.string.title_publish_error))
						.setMessage(CommonUtils.getErrorReasonMsg(RecordingDetailsActivity.this, errorReason, String.format(getResources().getString(R.string.error_publish_rec), recPublishedTitle)))
						.setPositiveButton(getResources().getString(R.string.ok), null);
				    
				        notPublishedDialog.show();
				        
				        reloadRecording();
					} else {
						// Recording has been published; reloading enables Copy the Link
						reloadRecording();
					}
				}
			}
		}
		
	}
	
	private class SyncingRecordingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSynced = intent.getBooleanExtra("IS_SYNCED", false);
			
			int recSyncedId = intent.getIntExtra("REC_ID", -1);
			
			String recSyncedUuId = intent.getStringExtra("REC_UUID");
			String recSyncedTitle = intent.getStringExtra("REC_TITLE");
			int errorReason = intent.getIntExtra("ERROR_REASON", -1);
			
			// Two kinds of broadcast arrive on the same action: local syncs are matched by REC_ID,
			// and downloads of external recordings (EXTERNAL_REC) by REC_UUID.
			boolean downloadingToReplayExternalRecording = intent.getBooleanExtra("EXTERNAL_REC", false);
			
			if (!downloadingToReplayExternalRecording && recSyncedId == recording.getId()) {
				postSyncing(isSynced, errorReason);
			}
	
			if (downloadingToReplayExternalRecording) {
				if (recSyncedUuId != null && recSyncedUuId.equalsIgnoreCase(recording.getUuid())) {
					removeParamFromSharedPreferences("SyncRecSuccessUuid_"+recording.getUuid());
					removeParamFromSharedPreferences("SyncRecErrorUuid_"+recording.getUuid());
					
					// The external recording is marked synced in memory and its preference entries
					// are removed before postSyncing reloads the widgets and continues the queue.
					recording.setIsSyncedWithServer(3);
					postSyncing(isSynced, errorReason);
				}
			}
		}
		
	}
	
	/**
	 * Shown while the server delete runs. A reload that follows a failed delete brings back the
	 * normal layouts.
	 */
	public void showDeletingLayout() {
		recDeletingLayout.setVisibility(View.VISIBLE);
		recPublishedOrNotPublishedLayout.setVisibility(View.GONE);
		recPublishingLayout.setVisibility(View.GONE);
		recSynchingLayout.setVisibility(View.GONE);
	}
	
	/**
	 * For replay functionality if the recording is not synced
	 */
	private void syncRecording() {
		if (!isConnectedToInternet()) {
			AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
			.setTitle(getResources().getString(R.string.title_network_error))
			.setMessage(CommonUtils.getErrorReasonMsg(RecordingDetailsActivity.this, 4, getResources().getString(R.string.error_sync)))
			.setPositiveButton(getResources().getString(R.string.ok), null);
	    
	        noInternetDialog.show();
		} else {
			// The syncing state is stored before the service starts, in the external table or the
			// recordings table, so reloads and onResume show the syncing layout at once.
			recording.setIsSyncedWithServer(2);
			if (isPublicRecording) {
				ReplayFromServerExternalRec replayFromServerExternalRec = new ReplayFromServerExternalRec();
				replayFromServerExternalRec.setRecUuid(recording.getUuid());
				replayFromServerExternalRec.setSyncStatus(recording.getIsSyncedWithServer());
				recordingsDatabaseHandler.saveReplayFromServerExternalRec(replayFromServerExternalRec);
			} else {
				updateRecordingInDB(recording, false);
			}
			
			// External recordings are fetched by uuid, plus the password if one was entered. Local
			// ones send the whole recording and tell the caller through its messenger (what 18).
			syncFromServerIntent = new Intent(this, GetRecordingFilesFromServerService.class);
			
			if (isPublicRecording) {
				syncFromServerIntent.putExtra("EXTERNAL_REC", true);
				syncFromServerIntent.putExtra("RECORDING_UUID", recording.getUuid());
				if (passwordIfAny != null) {
					syncFromServerIntent.putExtra("REC_PASSWORD", passwordIfAny);
				}
			} else {
				syncFromServerIntent.putExtra("RECORDING", recording);
				
				if (messengerFromBrwoserActivity != null) {
		            Message msg = Message.obtain();
		            msg.what = 18;
		            msg.obj = syncFromServerIntent;
		            msg.arg1 = recording.getId();
		            try {
						messengerFromBrwoserActivity.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
		        }
			}
			
			// reloadRecording after starting the service redraws the widgets in the syncing state,
			// which shows the stop button.
			startService(syncFromServerIntent);
			reloadRecording();
		}
	}
	
	/**
	 * The confirm button stops the sync; cancel only closes the dialog.
	 */
	private void forceStopSyncingRecording() {
		AlertDialog confirmPublishDialog = new CustomAlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.title_stop_syncing))
			.setMessage(String.format(getResources().getString(R.string.confirm_stop_syncing_rec), recording.getTitle()))
			.setPositiveButton(getResources().getString(R.string.stop_downloading), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					stopSyncingRecording();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
		
		confirmPublishDialog.show();
	}
	
	private void stopSyncingRecording() {
		
		if (syncFromServerIntent != null) {
			stopService(syncFromServerIntent);
		}
		
		// The shown recording goes back to sync state 1. For an external recording its table row
		// is updated too.
		recording.setIsSyncedWithServer(1);
		updateRecordingInDB(recording, false);
		
		if (isPublicRecording) {
			ReplayFromServerExternalRec replayFromServerExternalRec = new ReplayFromServerExternalRec();
			replayFromServerExternalRec.setRecUuid(recording.getUuid());
			replayFromServerExternalRec.setSyncStatus(recording.getIsSyncedWithServer());
			recordingsDatabaseHandler.saveReplayFromServerExternalRec(replayFromServerExternalRec);
		}
		
		
		// Every local recording still in sync state 2 is reset to 1, and any audio file in the
		// four listed formats is deleted from its audio folder. External rows in state 2 are reset
		// as well.
		List<RecordingMeta> recordingsSyncing = recordingsDatabaseHandler.getAllRecordingsBySyncStatus(2);
		for (RecordingMeta recordingSyncing : recordingsSyncing) {
			recordingSyncing.setIsSyncedWithServer(1);
			recordingsDatabaseHandler.saveRecording(recordingSyncing, false);

			File mp3File = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingSyncing.getId()+"/audio/"+"audio.mp3");
			if (mp3File.exists()) {
				mp3File.delete();
			}
			
			File oggFile = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingSyncing.getId()+"/audio/"+"audio.ogg");
			if (oggFile.exists()) {
				oggFile.delete();
			}
			
			File aacFile = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingSyncing.getId()+"/audio/"+"audio.aac");
			if (aacFile.exists()) {
				aacFile.delete();
			}
			
			File m4aFile = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingSyncing.getId()+"/audio/"+"audio.m4a");
			if (m4aFile.exists()) {
				m4aFile.delete();
			}
			
		}

		List<ReplayFromServerExternalRec> extRecordingsSyncing = recordingsDatabaseHandler.getAllReplayFromServerExternalRecsBySyncStatus(2);
		for (ReplayFromServerExternalRec recordingSyncing : extRecordingsSyncing) {
			recordingSyncing.setSyncStatus(1);
			recordingsDatabaseHandler.saveReplayFromServerExternalRec(recordingSyncing);
		}
		
		reloadRecording();
	}
	
	/**
	 * Asks for confirmation. A never-published recording is removed locally only; otherwise the
	 * server delete is queued behind a sign-in.
	 */
	private void deleteRecording() {
		AlertDialog confirmDeleteDialog = new CustomAlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.title_delete))
			.setMessage(String.format(getResources().getString(R.string.confirm_delete), recording.getTitle()))
			.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (recording.getIsPublished() == 1) {
						deleteRecordingFromLocalDB();
					} else {
						// The stack is read from its end, so GET_DETAILS_FROM_SERVER runs first
						// and DELETE_REC after it once the details arrive.
						whatToDoNextStack.add(DELETE_REC);
						whatToDoNextStack.add(GET_DETAILS_FROM_SERVER);
						
						makeSureUserIsLoggedIn(3);
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					whatToDoNextStack.clear();
				}
			}).create();
		
		confirmDeleteDialog.show();
	}
	
	private void deleteRecordingFromLocalDB() {
		// External recordings have only a downloaded directory named by uuid and no database row.
		// Local ones lose their directory named by id and, if the database is open, their row.
		// Both paths finish the activity.
		if (isPublicRecording) {
			FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS, recording.getUuid());
		} else {
			FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_SAVED_RECS, recording.getId().toString());
			
			if (recordingsDatabaseHandler != null && recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.deleteRecording(recording);
			}
		}
		finish();
	}
	
	
	private void checkStatusOfExistingConversionsIfAny() {
		String TGTBody = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
		// Without a login token nothing is requested. Otherwise the status task replies with
		// message 25, which opens the video dialog.
		if (TGTBody != null) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// No cancellation possible
			progressDialog = CustomProgressDialog.show(RecordingDetailsActivity.this, "", getResources().getString(R.string.loading), true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			
			
			new AsyncVideoDownloadStatusTask(new Messenger(handler)).execute(TGTBody, recording.getUuid(), recording.getId());
		}
	}
	
	private void createDialogForDownloadVideo(RecordingConversionAllStatusDTO recordingConversionAllStatusDTO) {
		// The user id defaults to -1000 when none is stored, and that value is passed to the
		// subscription lookup as is.
		Integer userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1000);
		
		// The dialog is only built while the database is open, because its constructor reads the
		// subscription state. An older dialog is closed and replaced.
		if (recordingsDatabaseHandler != null && recordingsDatabaseHandler.isDatabaseOpen()) {
			if (downloadVideoDialog != null) {
				if (downloadVideoDialog.getDialog() != null && downloadVideoDialog.getDialog().isShowing()) {
					downloadVideoDialog.getDialog().dismiss();
				}
				downloadVideoDialog = null;
			}
			downloadVideoDialog = new DownloadVideoDialogNewNew(this, recording, recordingConversionAllStatusDTO, new Messenger(handler), recordingsDatabaseHandler.isSubscriptionActiveForUser(userId));
			// The dialog calls pickAnAccount on this activity when it needs a Google account for
			// an upload.
			downloadVideoDialog.setAccountPickerListener(this);
			downloadVideoDialog.showDialog();
		}
	}
	
	private void publishRecording() {
		AlertDialog confirmPublishDialog = new CustomAlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.title_publish))
			.setMessage(String.format(getResources().getString(R.string.confirm_publish), recording.getTitle()))
			.setPositiveButton(getResources().getString(R.string.publish), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Traced through the stack: after sign-in, GET_DETAILS_FROM_SERVER runs first;
					// for an unpublished recording it moves straight on to
					// GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_REC. That pushes
					// PUBLISH_REC_TO_SERVER, and message 11 then opens the publish dialog.
					whatToDoNextStack.add(new Integer(GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_REC));
					whatToDoNextStack.add(new Integer(GET_DETAILS_FROM_SERVER));
					
					makeSureUserIsLoggedIn(2);
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					whatToDoNextStack.clear();
				}
			}).create();
		
		confirmPublishDialog.show();
	}
	
	
	/**
	 * The confirm button stops the publish; cancel only closes the dialog.
	 */
	private void forceStopPublishingRecording() {
		AlertDialog confirmPublishDialog = new CustomAlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.title_stop_publishing))
			.setMessage(String.format(getResources().getString(R.string.confirm_stop_publishing_rec), recording.getTitle()))
			.setPositiveButton(getResources().getString(R.string.title_stop_publishing), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					stopPublishingRecording();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
		
		confirmPublishDialog.show();
	}
	
	private void stopPublishingRecording() {
		if (publishToServerIntent != null) {
			stopService(publishToServerIntent);
		}
		
		// As with syncing, every local recording stuck in publish state 2 goes back to 1, and any
		// audio file in the four listed formats is removed from its folder.
		List<RecordingMeta> recordingsPublishing = recordingsDatabaseHandler.getAllRecordingsByPublishStatus(2);
		for (RecordingMeta recordingPublishing : recordingsPublishing) {
			recordingPublishing.setIsPublished(1);
			recordingsDatabaseHandler.saveRecording(recordingPublishing, false);

			File mp3File = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingPublishing.getId()+"/audio/"+"audio.mp3");
			if (mp3File.exists()) {
				mp3File.delete();
			}
			
			File oggFile = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingPublishing.getId()+"/audio/"+"audio.ogg");
			if (oggFile.exists()) {
				oggFile.delete();
			}
			
			File aacFile = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingPublishing.getId()+"/audio/"+"audio.aac");
			if (aacFile.exists()) {
				aacFile.delete();
			}
			
			File m4aFile = new File(GlobalConstants.PATH_TO_SAVED_RECS+"/"+recordingPublishing.getId()+"/audio/"+"audio.m4a");
			if (m4aFile.exists()) {
				m4aFile.delete();
			}
			
		}
		
		reloadRecording();
	}

	
	private void reloadRecording() {
		if (!isPublicRecording) {
			// Local recordings are re-read from the database, which can finish the activity if the
			// row is gone. The recording must be non-null here.
			getRecording(recording.getId());
		} else {
			// External recordings use the replay directory named by id, and their sync status
			// comes from the external table, defaulting to 1 when no row exists.
			dirPathToRecClicked = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS+"/"+recording.getId(); 
			if (recordingsDatabaseHandler != null){
				if (!recordingsDatabaseHandler.isDatabaseOpen()) {
					recordingsDatabaseHandler.openDatabase();
				}
				
				// Check to see if the recording already existed
				ReplayFromServerExternalRec replayFromServerExternalRec = recordingsDatabaseHandler.getReplayFromServerExternalRecByUuid(recording.getUuid());
				if (replayFromServerExternalRec != null) {
					recording.setIsSyncedWithServer(replayFromServerExternalRec.getSyncStatus());
				} else {
					recording.setIsSyncedWithServer(1);
				}
			}
		}
		
		if (recording != null) {
			reloadTheRecordingWidgets();
		}
	}
	
	/**
	 * External recordings have no row in the recordings table, so both overloads skip saving for
	 * them. The second overload forwards whether the saved-on time should be updated.
	 */
	private void updateRecordingInDB(RecordingMeta rec) {
		if (!isPublicRecording) {
			recordingsDatabaseHandler.saveRecording(rec);
		}
	}
	
	private void updateRecordingInDB(RecordingMeta rec, boolean shouldUpdateSavedOn) {
		if (!isPublicRecording) {
			recordingsDatabaseHandler.saveRecording(rec, shouldUpdateSavedOn);
		}
	}
	
	
	/**
	 * Builds the publish or edit dialog. Fields are pre-filled from a published recording,
	 * categories come from categoriesList, and the visibility choices depend on premium status.
	 * The positive button writes the inputs into recording and then updates the server or starts
	 * the publish service.
	 */
	private void createAlertDialogForDescription(int purpose) {
		LayoutInflater inflater = LayoutInflater.from(RecordingDetailsActivity.this);
		
		View descDialogView = inflater.inflate(R.layout.dialog_description, null);
		
		// xml elements
		EditText titleTextView = (EditText) descDialogView.findViewById(R.id.titleTextView);
		View passwordLayout = (View) descDialogView.findViewById(R.id.recPasswordLayout);
		EditText passwordTextView = (EditText) descDialogView.findViewById(R.id.recPasswordTxt);
		EditText descTextView = (EditText) descDialogView.findViewById(R.id.rec_descText);
		TextView recTitleVerifyText = (TextView) descDialogView.findViewById(R.id.recDescVerifyText);
		ImageView recTitleVerifyImage = (ImageView) descDialogView.findViewById(R.id.recDescVerifyImage);
		
		Spinner categorySpinner = (Spinner) descDialogView.findViewById(R.id.categorySpinner);
		Spinner visibilitySpinner = (Spinner) descDialogView.findViewById(R.id.visibilitySpinner);
		
		boolean isPremiumUser = false;
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			
			Integer userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1000);
			// A user counts as premium with the one-time in-app product or an active subscription.
			// Without an open database handler, the user is treated as not premium.
			isPremiumUser = recordingsDatabaseHandler.isInAppProductPurchased("lanvevan.create.premium.onetime") || recordingsDatabaseHandler.isSubscriptionActiveForUser(userId);
		}
		
		
		// Initialize elements
		isTitleOK = true;
		// Both checks start as passed, so the positive button is enabled until the title is
		// cleared.
		isVisbilityOK = true;
		
		titleTextView.setText(recording.getTitle());
		
		// Description and password are pre-filled only for published recordings; an unpublished
		// one starts with its title alone.
		if (recording.getIsPublished() == 3) {
			descTextView.setText(recording.getDescription());
			
			if (recording.getVisibility() == RecordingVisibility.PRIVATE) {
				if (recording.getPassword() != null) {
					passwordTextView.setText(recording.getPassword());
				}
			}
		}
		

        // The current category is matched by name, ignoring case. When nothing matches, the last
        // entry is selected; for example, with three categories and no match, index 2.
        int currentRecCategory = -1;
        List<String> categories = new ArrayList<String>();
		if (categoriesList != null) {
			for (Category cat : categoriesList) {
				categories.add(cat.getName());
				if (recording.getIsPublished() == 3) {
					if (recording.getCategory() != null && cat.getName().equalsIgnoreCase(recording.getCategory().getName())) {
						currentRecCategory = categories.size()-1;
					}
				}
			}
		}
		
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(RecordingDetailsActivity.this, android.R.layout.simple_spinner_item, categories);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);
		
		if (currentRecCategory == -1) {
			currentRecCategory = categories.size()-1;
		}
		categorySpinner.setSelection(currentRecCategory);
		
		
		// All visibilities are offered when the published recording is already private or the user
		// is premium; otherwise PRIVATE is left out. The current visibility's position is recorded
		// when it appears.
		int currentRecVisibility = -1;
		final List<String> visibilityList = new ArrayList<String>();
		for (RecordingVisibility rv : RecordingVisibility.values()) {
			if (recording.getIsPublished() == 3 && recording.getVisibility() != null && recording.getVisibility().name().equalsIgnoreCase(RecordingVisibility.PRIVATE.name())) {
				// Enable premium features if the recording is already private
				visibilityList.add(rv.name());
				
				if (recording.getIsPublished() == 3) {
					if (rv.name().equalsIgnoreCase(recording.getVisibility().name())) {
						currentRecVisibility = visibilityList.size()-1;
					}
				}
				
			} else if (isPremiumUser) {
				visibilityList.add(rv.name());
				
				if (recording.getIsPublished() == 3) {
					if (recording.getVisibility() != null && rv.name().equalsIgnoreCase(recording.getVisibility().name())) {
						currentRecVisibility = visibilityList.size()-1;
					}
				}
			} else if (rv != RecordingVisibility.PRIVATE) {
				visibilityList.add(rv.name());
				
				if (recording.getIsPublished() == 3) {
					if (recording.getVisibility() != null && rv.name().equalsIgnoreCase(recording.getVisibility().name())) {
						currentRecVisibility = visibilityList.size()-1;
					}
				}
			}
		}
		
		ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<String>(RecordingDetailsActivity.this, android.R.layout.simple_spinner_item, visibilityList);
		visibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		visibilitySpinner.setAdapter(visibilityAdapter);
		// When the current visibility is not in the list, PUBLIC is preselected through its index
		// in the list.
		visibilitySpinner.setSelection(currentRecVisibility == -1 ? visibilityList.indexOf(RecordingVisibility.PUBLIC.name()) : currentRecVisibility);
		
		
		// Show password layout in case the current recording is private
		if (currentRecVisibility != -1 && RecordingVisibility.getByName(visibilityList.get(currentRecVisibility)) == RecordingVisibility.PRIVATE) {
			passwordLayout.setVisibility(View.VISIBLE);
		} else {
			passwordLayout.setVisibility(View.GONE);
		}
		
		
		
		String btnText = "";
		String titleTxt = "";
		if (purpose == RecordingDetailsActivity.EDIT_JUST_DETAILS) {
			btnText = getResources().getString(R.string.udpate);
			titleTxt = getResources().getString(R.string.edit_details);
		} else if (purpose == RecordingDetailsActivity.PUBLISH_REC) {
			btnText = getResources().getString(R.string.publish);
			titleTxt = getResources().getString(R.string.publish);
		}
		final AlertDialog descDialog = new CustomAlertDialogBuilder(this)
					.setTitle(titleTxt)
					.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The stored copy is read before the in-memory recording is changed,
							// so the publish branch can check the state from before this dialog.
							RecordingMeta recToBePublishedTemp = recordingsDatabaseHandler.getRecordingById(recording.getId());
							
							recording.setTitle(titleTextView.getText().toString().trim());
							
							recording.setDescription(descTextView.getText().toString().trim());
							
							// An unpublished recording is marked publishing (2) before it is saved
							// and handed to the service.
							if (recording.getIsPublished() != 3) {
								recording.setIsPublished(2);
							}
							
							recording.setVisibility(RecordingVisibility.getByName(visibilityList.get(visibilitySpinner.getSelectedItemPosition())));
							
							recording.setPassword(passwordTextView.getText().toString().trim());
							
							// The spinner was filled from categoriesList in the same order, so the
							// selected position indexes that list directly.
							recording.setCategory(categoriesList.get(categorySpinner.getSelectedItemPosition()));
							
							// Get display dimensions
							Display display = getWindowManager().getDefaultDisplay();
							int widthOfScreen, heightOfScreen;
							// Display.getSize is used from API 13 on; older versions fall back to
							// the deprecated width and height getters.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								Point size = new Point();
								display.getSize(size);
								widthOfScreen = size.x;
								heightOfScreen = size.y;
							} else {
								widthOfScreen = display.getWidth();
								heightOfScreen = display.getHeight();
							}
							
							switch (purpose) {
							case EDIT_JUST_DETAILS:
								
								   // No cancellation possible
							    if (progressDialog != null) {
							    	progressDialog.dismiss();
							    }
							    // The edit task replies with message 15, which dismisses this
							    // dialog, saves on success and reloads.
							    progressDialog = CustomProgressDialog.show(RecordingDetailsActivity.this, "", getResources().getString(R.string.updating), true);
							    progressDialog.setCancelable(false);
							    progressDialog.setCanceledOnTouchOutside(false);
							    
								new AsyncEditRecordingDetailsTask(RecordingDetailsActivity.this, new Messenger(handler), categoriesList).execute(recording, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null));
								break;
								
							case PUBLISH_REC:
								
								// Publishing starts only when the stored state is 1. A recording
								// already publishing or published just gets an alert.
								if (recToBePublishedTemp.getIsPublished() == 1) {
									// this method updates the local DB
									updateRecordingInDB(recording);
									
									publishToServerIntent = new Intent(RecordingDetailsActivity.this, PublishRecToServerService.class);
									
									publishToServerIntent.putExtra("RECORDING", recording);

									// Next to the recording, the service gets the one-time premium
									// flag, the screen size and keyboard presence as strings, and
									// the app version name and code. A failed package lookup
									// leaves out only the version extras.
									publishToServerIntent.putExtra("IS_PREMIUM", recordingsDatabaseHandler.isInAppProductPurchased("lanvevan.create.premium.onetime"));
									
									publishToServerIntent.putExtra("DISPLAY_WIDTH", Integer.toString(widthOfScreen));
									publishToServerIntent.putExtra("DISPLAY_HEIGHT", Integer.toString(heightOfScreen));
									publishToServerIntent.putExtra("HRDWARE_KEYBOARD", Boolean.toString(getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS));

									try {
										publishToServerIntent.putExtra("APP_VERSION_NAME", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
										publishToServerIntent.putExtra("APP_VERSION_CODE", Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									startService(publishToServerIntent);
									
									// The caller receives the running publish intent (what 17)
									// with the recording id.
									if (messengerFromBrwoserActivity != null) {
							            Message msg = Message.obtain();
							            msg.what = 17;
							            msg.obj = publishToServerIntent;
							            msg.arg1 = recording.getId();
							            try {
											messengerFromBrwoserActivity.send(msg);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
							        }
									
									// Progress is reset so the publishing layout starts at 0%
									// instead of values left from an earlier upload.
									uploadProgressPrcnt = 0;
									uploadProgressTime = 0;
									
									reloadRecording();
									
								} else {
									alertUser(getResources().getString(R.string.msg_rec_already_publishing_or_published));
								}
								break;

							default:
								break;
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancelling drops every remaining queued task of this chain.
							whatToDoNextStack.clear();
						}
					}).create();

		descDialog.setView(descDialogView);
		// The dialog opens with the soft keyboard hidden.
		descDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		titleTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { /* NO-OP */ }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* NO-OP */ }
			
			@Override
			public void afterTextChanged(Editable s) {
				String tempRecDesc = s.toString().trim();
				
				// A title that is empty after trimming disables the positive button and shows the
				// error text. Any non-empty title re-enables the button when both checks are true.
				if (tempRecDesc.length() > 0) {
					recTitleVerifyText.setText("");
					recTitleVerifyImage.setImageDrawable(getResources().getDrawable(R.drawable.rec_title_ok));
					isTitleOK = true;
					
					if (isTitleOK && isVisbilityOK) {
						descDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				} else {
					recTitleVerifyText.setText(getResources().getString(R.string.error_empty));
					isTitleOK = false;
					
					recTitleVerifyImage.setImageDrawable(getResources().getDrawable(R.drawable.rec_title_not_ok));
					descDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				
			}
		});
		
		visibilitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (RecordingVisibility.getByName(visibilityList.get(visibilitySpinner.getSelectedItemPosition())) == RecordingVisibility.PRIVATE) {
					// Choosing PRIVATE brings back the stored password only if the recording is
					// already private; otherwise the field starts empty. Any other choice hides
					// and clears it, so the recording is saved with an empty password.
					if (recording.getVisibility() == RecordingVisibility.PRIVATE && recording.getPassword() != null) {
						passwordTextView.setText(recording.getPassword());
					} else {
						passwordTextView.setText("");
					}
					passwordLayout.setVisibility(View.VISIBLE);
				} else {
					passwordLayout.setVisibility(View.GONE);
					passwordTextView.setText("");
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		descDialog.show();
	}
	
	
	private void updateDbWithCategoriesFromServer(List<Category> catList) {
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			
			// Stored categories are replaced only when the server returned at least one; a null or
			// empty list keeps the old ones.
			if (catList != null && !catList.isEmpty()) {
				// delete all old existing categories
				recordingsDatabaseHandler.clearAllCategories();
				
				// save the new ones
				for (Category cat : catList) {
					recordingsDatabaseHandler.saveCategory(cat);
				}
			}
		}
	}
	
	
	private void getCategoriesFromServer(int purpose) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The follow-up task is pushed before fetching, so message 11 with arg1 1 can continue
		// straight into the matching dialog.
		switch (purpose) {
		case RecordingDetailsActivity.EDIT_JUST_DETAILS:
			whatToDoNextStack.add(new Integer(POST_REC_DETAILS_TO_SERVER));
			break;
		case RecordingDetailsActivity.PUBLISH_REC:
			whatToDoNextStack.add(new Integer(PUBLISH_REC_TO_SERVER));
			break;
		default:
			break;
		}
		
		progressDialog = CustomProgressDialog.show(RecordingDetailsActivity.this, "", getResources().getString(R.string.contacting_server), true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		// fetch from server
		Messenger categoriesMessenger = new Messenger(handler);
		// The recording id goes with the request; the handler drops replies whose arg2 is not the
		// current id.
		new GetCategoriesAsyncTask(categoriesMessenger, false).execute(recording.getId());
	}
	
	
	private void makeSureUserIsLoggedIn(int purpose) {
        // The purpose value (1, 2 or 3) is passed through unchanged. The result returns to
        // onActivityResult under AUTHENTICATE_USER.
        Intent bookIntent = new Intent();
        bookIntent.setClass(RecordingDetailsActivity.this, AuthenticateUserActivity.class);
        bookIntent.putExtra("userAuthenticationCallerPurpose", purpose);
        
        // Make the call for an activity result
        startActivityForResult(bookIntent, AUTHENTICATE_USER);
	}
	
	
	
	private boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// Without an active network, or with one that is not connected, the result is false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}
	
	private void alertUser(String msg) {
		// No dialog is created once the activity is finishing, so alerts raised during teardown
		// are dropped.
		if (!isFinishing()) {
			AlertDialog alertDialog = new CustomAlertDialogBuilder(this, 5)
				.setMessage(msg).create();
			alertDialog.show();
		}
	}
	
	private void handleVideoConversionRequestError(int what) {
		// Reports the failure to the video dialog as an ERROR-status conversion, with the quality
		// chosen by the message code. Nothing happens unless that dialog is on screen.
		if (downloadVideoDialog != null && downloadVideoDialog.getDialog() != null && downloadVideoDialog.getDialog().isShowing()) {
			RecordingConversionDTO recordingConversionDTO = new RecordingConversionDTO();
			recordingConversionDTO.setStatus(ConversionStatus.ERROR);
			switch (what) {
			case 22:
				recordingConversionDTO.setVideoQuality(VideoQuality.VQ480);
				break;
			case 23:
				recordingConversionDTO.setVideoQuality(VideoQuality.VQ1080);
				break;
			case 24:
				recordingConversionDTO.setVideoQuality(VideoQuality.VQ1080);
				break;
			default:
				break;
			}
			downloadVideoDialog.updateButtons(recordingConversionDTO, what);
		}
	}
	
	private void alertUserWithToastMsg(String msg) {
		Toast toast = Toast.makeText(RecordingDetailsActivity.this, msg , Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.show();
	}
	/**
	 * The server no longer has the recording, so the local copy is deleted as well, which finishes
	 * the activity.
	 */
	private void handleRecordingAlreadyDeletedOnServer() {
		Toast toast = Toast.makeText(RecordingDetailsActivity.this, getResources().getString(R.string.msg_rec_already_deleted) , Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		// Now delete the recording
		deleteRecordingFromLocalDB();
	}
	
	/**
	 * Called when the id matches no stored recording; the screen closes after the toast.
	 */
	private void errorInOpeningRecording() {
		Toast toast = Toast.makeText(RecordingDetailsActivity.this, getResources().getString(R.string.error_opening_rec) , Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		finish();
	}
	
	
	private void handleErrorReason(int errorReason, String task) {
		alertUser(CommonUtils.getErrorReasonMsg(this, errorReason, task));
	}
	
	
	/**
	 * Runs the task at the end of the list. Each case removes its own code before acting, so tasks
	 * that push follow-ups leave those for later calls. For example, DOWNLOAD_VIDEO_REC_TASK
	 * becomes [DOWNLOAD_VIDEO_STATUS_REC_TASK, GET_DETAILS_FROM_SERVER]; after sign-in the details
	 * are fetched, and message 16 then runs the status check.
	 */
	private void whatToDoNext() {
		// Peek the next task and remove it from the stack before running it
		if (whatToDoNextStack != null && !whatToDoNextStack.isEmpty()) {
			
			// Get an element from the end of the list
			switch (whatToDoNextStack.get(whatToDoNextStack.size()-1)) {
			// This code is only removed; no work is attached to it.
			case AUTHENTICATE_USER:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				
				break;
		
			case GET_CATEGORIES_FROM_SERVER_TO_EDIT_DETAILS:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				getCategoriesFromServer(EDIT_JUST_DETAILS);
				break;
				
			case GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_REC:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				getCategoriesFromServer(PUBLISH_REC);
				break;
				
			case POST_REC_DETAILS_TO_SERVER:
				// last element from the stack
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				createAlertDialogForDescription(EDIT_JUST_DETAILS);
				break;
				
			case PUBLISH_REC_TO_SERVER:
				// last element from the stack
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				createAlertDialogForDescription(PUBLISH_REC);
				break;
			
			case DELETE_REC:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				
				// Deleting on the server needs the login token. The task replies with message 14,
				// which deletes locally on success and reloads otherwise.
				String TGTBody = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
				if (TGTBody != null) {
					showDeletingLayout();
					new AsyncDeleteRecordingTask(this, new Messenger(handler)).execute(TGTBody, recording.getUuid(), recording.getId());
				} else {
					alertUser(getResources().getString(R.string.error_delete_not_logged_in));
				}
				
				break;
				
			case GET_DETAILS_FROM_SERVER:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				updateRecDetailsFromServerIfAlreadyPublished();
				break;
				
			case REPLAY_REC_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				startReplay();
				break;
				
			case EDIT_REC_DETAILS_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);

				// The details refresh is pushed last, so it runs first after sign-in; the category
				// fetch, then the edit dialog, follow in that order.
				whatToDoNextStack.add(new Integer(GET_CATEGORIES_FROM_SERVER_TO_EDIT_DETAILS));
				whatToDoNextStack.add(new Integer(GET_DETAILS_FROM_SERVER)); // Add into this task - GET_DETAILS_FROM_SERVER
				makeSureUserIsLoggedIn(RecordingDetailsActivity.EDIT_JUST_DETAILS);
				
				break;
				
			case DELETE_REC_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				deleteRecording();
				break;
				
			case SYNC_REC_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				// Replay is queued under the sync, so postSyncing runs it once the files have
				// arrived.
				whatToDoNextStack.add(REPLAY_REC_TASK);
				
				syncRecording();
				break;
				
			case DOWNLOAD_VIDEO_REC_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				// Same pattern as editing: sign in, refresh the details, then check existing
				// conversions and show the dialog.
				whatToDoNextStack.add(DOWNLOAD_VIDEO_STATUS_REC_TASK);
				whatToDoNextStack.add(GET_DETAILS_FROM_SERVER);
				
				makeSureUserIsLoggedIn(3);
				break;
				
			case DOWNLOAD_VIDEO_STATUS_REC_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				
				checkStatusOfExistingConversionsIfAny();
				break;
				
			case ADD_TO_PLAYLIST_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size()-1);
				
				// The result comes back as handler message 35.
				CommonUtils.addToPlaylist(this, recording, new Messenger(handler), recording.getId(), null);
				break;
				
			default:
				break;
			}
		}
	}
	

	@Override
	public void onPasswordEntered(String password, int purpose) { 
		// Purpose 1 matches the password dialog created for handler message 16, so the entered
		// password goes straight into a new details request.
		if (purpose == 1) {
			passwordIfAny = password;
			// Asked for because the server holds it private, even if listed as public: the retry
			// then sends the password as access key.
			recording.setVisibility(RecordingVisibility.PRIVATE);
			
			updateRecDetailsFromServerIfAlreadyPublished();
		}
	}
	
	@Override
	public void onCancelled() {
		// A cancelled password leaves no access: an alert and a second dialog with the same text
		// are shown, and the OK button of the second one closes the screen.
		alertUser(getResources().getString(R.string.error_password_download_files));
		AlertDialog.Builder unableToOpenDialog = new CustomAlertDialogBuilder(RecordingDetailsActivity.this)
			.setMessage(getResources().getString(R.string.error_password_download_files))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            		RecordingDetailsActivity.this.finish();
	            }
	         });
	            
	    unableToOpenDialog.show();
			
	}
	

    
// Google Play Services
	@Override
	public void pickAnAccount(String msg) {
		// The chooser lists only "com.google" accounts and always asks, even when only one exists.
		// The result comes back under PICK_ACCOUNT_REQUEST.
		Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
		        new String[]{"com.google"}, true, msg, null, null, null);
		startActivityForResult(googlePicker, PICK_ACCOUNT_REQUEST);
	}
	    
	    
	
    /* Scopes represent the permissions that your app is requesting from a user. Pass
     * the scopes that your app needs in the SCOPES constant. These scopes appear on
     * the consent screen that the user sees when authorizing your app.
     */
    static final String PROFILE_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Both scopes are joined into the one server-auth-code scope string built in
     * AsyncGetGoogleRefreshToken.
     */
    static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";

    
    /**
     * Account used for the upload. It decides whether buildGoogleAPIClient makes a new client and
     * is sent to the video dialog with the code.
     */
    private String accountNamePickedForYoutube = null;
    
    /**
     * Built per picked account. It is disconnected in onStop and when another account is picked.
     */
    private GoogleApiClient mGoogleApiClient;
    
    
	private void confirmApiClientIsConnected() {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				// A connected client requests the code at once. Otherwise a progress dialog covers
				// the connection, and onConnected or onConnectionFailed dismisses it and
				// continues.
				new AsyncGetGoogleRefreshToken().execute(accountNamePickedForYoutube);
			} else {
				if (progressDialog != null) {
				    progressDialog.dismiss();
				}
				progressDialog = CustomProgressDialog.show(this, "", getResources().getString(R.string.processing), true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				
				mGoogleApiClient.connect();
			}
		}
	}
	

    

	private void buildGoogleAPIClient(String accountPicked) {
		// Google+ API 
		if (accountNamePickedForYoutube == null || !accountNamePickedForYoutube.equals(accountPicked)) {
			accountNamePickedForYoutube = accountPicked;
			
			// The client is rebuilt only when the account changes; picking the same account again
			// keeps the existing client and its connection.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
			
			mGoogleApiClient = null;
			mGoogleApiClient = new GoogleApiClient.Builder(this)
				.setAccountName(accountNamePickedForYoutube)
		        .addApi(Plus.API)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
		}
    }

    

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        Log.i(LOG_TAG, "GoogleApiClient connection failed: " + result.toString());

        if (progressDialog != null) {
        	progressDialog.dismiss();
		}
        
        // Without a resolution the platform error dialog is shown; otherwise the resolution
        // activity is started and its result comes back under request code 999.
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(
                    result.getErrorCode(), this, 0).show();
            return;
        }
        
        try {
            // Result comes back in onActivityResult with request code 999
            result.startResolutionForResult(this, 999);
        } catch (IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, "Exception while starting resolution activity", e);
        }
        
	}


	@Override
	public void onConnected(Bundle arg0) {
        Log.i(LOG_TAG, "GoogleApiClient connected");
        if (progressDialog != null) {
        	progressDialog.dismiss();
		}

        new AsyncGetGoogleRefreshToken().execute(accountNamePickedForYoutube);
	}


	/**
	 * A suspended connection only removes the progress dialog; no retry is started from here.
	 */
	@Override
	public void onConnectionSuspended(int arg0) {
        Log.i(LOG_TAG, "GoogleApiClient suspended");
        
        if (progressDialog != null) {
        	progressDialog.dismiss();
		}
        
	}

	
	
    
    /**
     * Asks GoogleAuthUtil, off the main thread, for a one-time server auth code for the picked
     * account. It hands the code to the video dialog in onPostExecute, or starts the consent
     * screen when the user must approve first.
     */
    private class AsyncGetGoogleRefreshToken extends AsyncTask<String, Void, String> {
    	@Override
		protected String doInBackground(String... params) {
    		String accessToken = null;
    		
    		// The "oauth2:server:client_id:...:api_scope:..." format requests a code for the
    		// server instead of an access token, covering the channel scope and the profile scope.
    		String two_scopes = "oauth2:server:client_id:"+"YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"+":api_scope:"+YOUTUBE_SCOPE+" "+PROFILE_SCOPE;
    		
            Bundle appActivities = new Bundle();
            appActivities.putString("request_visible_actions",
                                   "com.lanvevan.create.activities.AuthenticateUserActivity");
            
            String accountName = params[0];

            try {
                accessToken = GoogleAuthUtil.getToken(RecordingDetailsActivity.this, accountName, two_scopes);
                
                // The token is removed from the local token cache right after it is read, so each
                // request returns a new code instead of a cached one.
                GoogleAuthUtil.clearToken(RecordingDetailsActivity.this, accessToken);
                
            } catch (IOException transientEx) {
            	transientEx.printStackTrace();
                accessToken = null;
            } catch (UserRecoverableAuthException e) {
            	accessToken = null;
            	// Requesting an authorization code will always throw
                // UserRecoverableAuthException on the first call to GoogleAuthUtil.getToken
                // because the user must consent to offline access to their data.  After
                // consent is granted control is returned to your activity in onActivityResult
                // and the second call to GoogleAuthUtil.getToken will succeed.
            	
            	e.printStackTrace();
                startActivityForResult(e.getIntent(), 1000);
            } catch (GoogleAuthException authEx) {
            	authEx.printStackTrace();
            	accessToken = null;
            }catch (Exception e) {
            	e.printStackTrace();
            }
    		
    		return accessToken;
		}
		
		@Override
		protected void onPostExecute(String oneTimeAuthCode) {
			super.onPostExecute(oneTimeAuthCode);
			
			// A null result (any failure, or consent still pending) does nothing. A code is sent
			// with the account and the new-account flag, and the flag is then cleared.
			if (oneTimeAuthCode != null) {
				
				downloadVideoDialog.setYoutubeAccount(accountNamePickedForYoutube);
				downloadVideoDialog.initiateRequestToUploadToYoutube(oneTimeAuthCode, forceNewAuthCode);

				forceNewAuthCode = false;
			}
		}

	}


	
	/**
	 * A weak reference lets the activity be collected while messages are pending. Messages are
	 * dropped after that, or when arg2 is not the current recording's id, so replies meant for a
	 * recording replaced by onNewIntent are ignored.
	 */
	private static class RecordingDetailsActivityHandler extends Handler {
		private final WeakReference<RecordingDetailsActivity> mActivity; 
		
		public RecordingDetailsActivityHandler(RecordingDetailsActivity recordingDetailsActivity) {
			mActivity = new WeakReference<RecordingDetailsActivity>(recordingDetailsActivity);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			RecordingDetailsActivity recordingDetailsActivity = mActivity.get();
			if (recordingDetailsActivity != null && recordingDetailsActivity.recording != null) {
				if (msg.arg2 ==  recordingDetailsActivity.recording.getId()) {
					Object msgObj = msg.obj;
					
					// msg.what names the sender: 11 categories, 14 delete, 15 edit, 16 details, 19
					// reload request, 22-24 conversion requests, 25 conversion statuses, 35
					// playlist. msg.arg1 carries a status or error code.
					switch (msg.what) {
					// Categories received from server
					case 11:
						if (recordingDetailsActivity.progressDialog != null) {
						   recordingDetailsActivity.progressDialog.dismiss();
						}
						
						// arg1 1 means the categories were fetched for a queued chain; only then
						// does the chain continue or a failure get reported. Non-empty lists are
						// also written to the database.
						if (msgObj != null && !((List<Category>) msgObj).isEmpty()) {
							recordingDetailsActivity.categoriesList = (List<Category>) msgObj;
							recordingDetailsActivity.updateDbWithCategoriesFromServer((List<Category>) msgObj);
							
							if (msg.arg1 == 1) {
								recordingDetailsActivity.whatToDoNext();
							}
						} else {
							if (msg.arg1 == 1) {
								recordingDetailsActivity.alertUser(recordingDetailsActivity.getResources().getString(R.string.error_getting_categories));
							}
						}
						break;
						
					// Recording deleted on server
					case 14:
						// true means the server deleted it, so the local copy goes too and the
						// screen closes. Anything else reloads, which leaves the deleting layout.
						if (msgObj != null && (Boolean) msgObj) {
							recordingDetailsActivity.deleteRecordingFromLocalDB();
						} else {
							recordingDetailsActivity.reloadRecording();
						}
						break;
						
					// Recording details edited on server
					case 15:
						
						if (recordingDetailsActivity.progressDialog != null) {
						    recordingDetailsActivity.progressDialog.dismiss();
						}
						
						// arg1 3 means the server no longer has the recording. Otherwise true
						// saves the edited fields locally and false shows a toast; every branch
						// except deletion reloads afterwards.
						if (msg.arg1 == 3) {
							recordingDetailsActivity.handleRecordingAlreadyDeletedOnServer();
						} else if (msgObj != null) {
							if ((Boolean) msgObj) {
								if (recordingDetailsActivity.recordingsDatabaseHandler != null) {
									if (!recordingDetailsActivity.recordingsDatabaseHandler.isDatabaseOpen()) {
										recordingDetailsActivity.recordingsDatabaseHandler.openDatabase();
									}
									recordingDetailsActivity.updateRecordingInDB(recordingDetailsActivity.recording);
								}
							} else {
								recordingDetailsActivity.alertUserWithToastMsg(recordingDetailsActivity.getResources().getString(R.string.error_edit));
							}
						}
						recordingDetailsActivity.reloadRecording();
						break;
						
					// Recording details received from server
					case 16:
						if (recordingDetailsActivity.progressDialog != null) {
						   recordingDetailsActivity.progressDialog.dismiss();
						}
						// The details answer ends the automatic refresh, so tasks queued during it
						// run directly from now on.
						recordingDetailsActivity.isDefaultUpdating = false;
						
						if (msgObj != null && (msgObj instanceof RecordingMeta)) {
							// arg1 3: deleted on the server, so the local copy is removed. arg1 8:
							// a password is required, so the password dialog is opened with
							// purpose 1. Any other value is treated as success.
							if (msg.arg1 == 3) {
								if (recordingDetailsActivity.pwdDialog != null && recordingDetailsActivity.pwdDialog.isShowing()) {
									recordingDetailsActivity.pwdDialog.dismiss();
								}
								
								recordingDetailsActivity.isAuthorised = true;
								
								// Already deleted
								recordingDetailsActivity.handleRecordingAlreadyDeletedOnServer();
							} 
							
							else if (msg.arg1 == 8) {
								// create a dialog asking for password
								recordingDetailsActivity.pwdDialog = CommonUtils.createPasswordDialog(recordingDetailsActivity, recordingDetailsActivity.pwdDialog, recordingDetailsActivity, recordingDetailsActivity.recording.getTitle(), 1);
							} else {
								if (recordingDetailsActivity.pwdDialog != null && recordingDetailsActivity.pwdDialog.isShowing()) {
									recordingDetailsActivity.pwdDialog.dismiss();
								}
								
								recordingDetailsActivity.isAuthorised = true;
								
								if (recordingDetailsActivity.recordingsDatabaseHandler != null) {
									if (!recordingDetailsActivity.recordingsDatabaseHandler.isDatabaseOpen()) {
										recordingDetailsActivity.recordingsDatabaseHandler.openDatabase();
									}
									
									RecordingMeta recUpdated = (RecordingMeta) msgObj;
									// The fetched record keeps the local sync status, because the
									// server copy carries none. It is saved without changing the
									// saved-on time, and it replaces the in-memory copy only for
									// external recordings.
									recUpdated.setIsSyncedWithServer(recordingDetailsActivity.recording.getIsSyncedWithServer());
									
									
									recordingDetailsActivity.updateRecordingInDB(recUpdated, false);
									
									if (recordingDetailsActivity.isPublicRecording) {
										recordingDetailsActivity.recording = recUpdated;
									}
									
									recordingDetailsActivity.reloadRecording();
									
									// Continues with whatever the details fetch was queued in
									// front of, for example the category fetch of a publish.
									recordingDetailsActivity.whatToDoNext();
								}
							}
						}
						break;
						
					// A true payload only triggers a reload; false or null does nothing.
					case 19:
						if (msgObj != null && (Boolean) msgObj) {
							recordingDetailsActivity.reloadRecording();
						}
						break;
						
					// Video conversion request results
					case 22:
					case 23:
					case 24:
						// arg1 6 and 7 mark the stored upload authorisation invalid and ask for
						// another Google account. Other positive codes are errors. Zero or below
						// is a reply: an "Accepted" status updates the dialog buttons, and a null
						// payload counts as an error.
						if (msg.arg1 != 6 && msg.arg1 != 7) {
							if (msg.arg1 > 0) {
								recordingDetailsActivity.handleVideoConversionRequestError(msg.what);
								recordingDetailsActivity.handleErrorReason(msg.arg1, recordingDetailsActivity.getResources().getString(R.string.error_request_conv_to_video));
							} else {
								if (msgObj != null && msgObj instanceof ConversionRequestResponseDTO) {
									ConversionRequestResponseDTO conversionRequestResponseDTO = (ConversionRequestResponseDTO) msgObj;
									if (conversionRequestResponseDTO.getStatus() != null) {
										if (conversionRequestResponseDTO.getStatus().equalsIgnoreCase("Accepted")) {
											if (recordingDetailsActivity.downloadVideoDialog != null) {
												recordingDetailsActivity.downloadVideoDialog.updateButtons(conversionRequestResponseDTO.getEntity(), msg.what);
											}
										}
									}
								} else if (msgObj == null) {
									recordingDetailsActivity.handleVideoConversionRequestError(msg.what);
								}
							}
						} else {
							// YouTube token expired (6) or account credentials problem (7)
							if (recordingDetailsActivity.downloadVideoDialog != null) {
								// The video dialog must exist here, because its status object is
								// marked invalid before the account chooser opens.
								recordingDetailsActivity.downloadVideoDialog.getRecordingConversionAllStatusDTO().setRefreshTokenValid(false);
								recordingDetailsActivity.handleVideoConversionRequestError(msg.what);
								String userNotifyMsg = " ";
								if (msg.arg1 == 6) {
									userNotifyMsg = recordingDetailsActivity.getResources().getString(R.string.error_youtube_auth);
								} else if (msg.arg1 == 7) {
									userNotifyMsg = recordingDetailsActivity.getResources().getString(R.string.error_youtube_private_channel);
								}
								
								recordingDetailsActivity.pickAnAccount(userNotifyMsg+" "+recordingDetailsActivity.getResources().getString(R.string.youtube_account_picker_hint_text));
							}
						}
						break;
						
					// Status of video conversions received
					case 25:
						// The status payload is cast without a check and handed to the dialog
						// builder.
						if (recordingDetailsActivity.progressDialog != null) {
							recordingDetailsActivity.progressDialog.dismiss();
						}
						recordingDetailsActivity.createDialogForDownloadVideo((RecordingConversionAllStatusDTO) msgObj);
						
						break;	
						
					// Add recording to playlist result
					case 35:
						// A positive arg1 is an error, and 6 gets the not-found message. Otherwise
						// a returned playlist object confirms the add with a toast.
						if (msg.arg1 > 0) {
							if (msg.arg1 == 6) {
								recordingDetailsActivity.handleErrorReason(msg.arg1, recordingDetailsActivity.getResources().getString(R.string.error_add_recording_to_playlist_not_found));
							} else {
								recordingDetailsActivity.handleErrorReason(msg.arg1, recordingDetailsActivity.getResources().getString(R.string.error_add_recording_to_playlist));
							}
						} else {
							if (msgObj != null && msgObj instanceof PlaylistDTOParcelable) {
								recordingDetailsActivity.alertUserWithToastMsg(recordingDetailsActivity.getResources().getString(R.string.rec_added_to_playlist));
							}
						}
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
}
