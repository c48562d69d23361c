/*
 * Runs the startup chores, then hands off to the recordings browser. onResume starts
 * PerformCleaningAndMaintenanceWork, which tidies the saved-recordings and replay-external folders
 * off the main thread. When it finishes, it starts UpdateDetailsOfPublishedRecordingsFromServer to
 * rewrite already-published recordings. That task sets arePublishedRecordingsUpdationCompleted and
 * calls doneWithLoading, which restarts interrupted publishing, opens RecordingsBrowserActivity
 * with the resulting service intents and finishes. One RecordingsDatabaseHandler is shared by the
 * lifecycle callbacks, both tasks and the message handler, and each user reopens it when it is
 * closed. Each maintenance step saves a status in the database and is skipped on later launches
 * once that status is stored.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.Window;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.services.PublishRecToServerService;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.categories.GetCategoriesAsyncTask;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.Recording;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FirstTimeLoadingActivity extends Activity {

	/**
	 * Guards onResume so the maintenance chain starts only on the first resume of this instance,
	 * not on every return to the screen.
	 */
	private boolean firstTimeLoading = true;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	/**
	 * Receives category replies (what 11) and recording replies (what 16) through a Messenger; it
	 * is created with the activity on the main thread, so its messages are handled there.
	 */
	private FirstTimeLoadingActivityHandler handler = new FirstTimeLoadingActivityHandler(this);

	private boolean areCategoriesObtainedCompleted = false;
	/**
	 * This is the only flag doneWithLoading checks; onPause also keeps the database open until it
	 * is true, because the background tasks still use it.
	 */
	private boolean arePublishedRecordingsUpdationCompleted = false;
	private boolean isUserValidationCompleted = true;

	/**
	 * Case 16 of the handler counts replies in tillNowUpdatedPublishedRecs and treats the update
	 * as complete once that count equals this total.
	 */
	private int totalPublishedRecs = 0;
	private int tillNowUpdatedPublishedRecs = 0;

	/**
	 * Filled by resumePublishingOfKilledRecordings with one service intent per restarted recording
	 * and passed to the browser under the republishIntents extra.
	 */
	private ArrayList<Intent> recsPublishIntents = new ArrayList<Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_first_time_loading);
		intializeEverything();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.first_time_loading, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onPause may have closed the database while the other activity was in front, so it is
		// reopened before anything here uses it.
		if (recordingsDatabaseHandler != null && !recordingsDatabaseHandler.isDatabaseOpen()) {
			recordingsDatabaseHandler.openDatabase();
		}
		switch (requestCode) {
		// Request code 1 is the one validateUser passes when starting AuthenticateUserActivity;
		// the result code and data are not inspected, so any return counts as validation done.
		case 1:
			isUserValidationCompleted = true;
			doneWithLoading();
			break;

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Returning false removes the idle handler after its first call, so it runs once per
		// onStart and does no work.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The database stays open until the published-recordings update has finished, because the
		// background tasks keep using it after the screen is paused.
		if (recordingsDatabaseHandler != null && arePublishedRecordingsUpdationCompleted) {
			recordingsDatabaseHandler.closeDatabase();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (recordingsDatabaseHandler != null && !recordingsDatabaseHandler.isDatabaseOpen()) {
			recordingsDatabaseHandler.openDatabase();
		}
		// Starts the maintenance chain only once; later resumes just reopen the database.
		if (firstTimeLoading) {
			firstTimeLoading = false;
			new PerformCleaningAndMaintenanceWork().execute();
		}
		firstTimeLoading = false;
	}

	/**
	 * Left empty so the back key cannot leave the screen while loading is in progress.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		avoidMemoryLeaks();
	}

	/**
	 * Method to initialize the local variables of the activity
	 */
	private void intializeEverything() {
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		File createRecordingRootDir = new File(GlobalConstants.PATH_TO_APP_ROOT);
		if (!createRecordingRootDir.exists()) {
			createRecordingRootDir.mkdirs();
		}
		// createNewFile returns false without error when .nomedia already exists, so repeating
		// this on each launch changes nothing; the file marks the folder for media scanners to
		// skip.
		File noMediaFile = new File(createRecordingRootDir, ".nomedia");
		try {
			noMediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to clean the saved recordings folder. (Rename invalid folders and delete the ones with no
	 * records in the database).
	 */
	private void performCleaningOfSavedRecsFolder() {
		try {
			if (recordingsDatabaseHandler != null) {
				if (!recordingsDatabaseHandler.isDatabaseOpen()) {
					recordingsDatabaseHandler.openDatabase();
				}
				// The whole pass is skipped once the cleanRecFolderNames status is saved; an
				// exception reaching the outer catch leaves the status unsaved, so the pass runs
				// again next launch.
				if (!recordingsDatabaseHandler.isMaintenanceTaskDone("cleanRecFolderNames")) {
					File dirForAllSavedRecordings = new File(GlobalConstants.PATH_TO_SAVED_RECS);
					if (dirForAllSavedRecordings != null && dirForAllSavedRecordings.exists()) {
						for (File recDir : dirForAllSavedRecordings.listFiles()) {
							if (recDir.isDirectory()) {
								// Folders are kept under their database id; a non-numeric name is
								// treated as a recording title and handled in the else branch.
								boolean isDirNameInteger = true;
								Integer recCleanId = -1;
								try {
									recCleanId = Integer.valueOf(recDir.getName());
								} catch (NumberFormatException nfe) {
									isDirNameInteger = false;
								}
								if (isDirNameInteger) {
									// Failures while reading or decoding one folder are swallowed
									// by the inner catch, so the loop moves on to the next folder.
									try {
										// A numeric folder without JSON/events.json is deleted in
										// the else branch below.
										File jsonFile = new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + recCleanId
												+ "/JSON/" + "events.json");
										if (jsonFile.exists()) {
											FileInputStream in = new FileInputStream(jsonFile);
											InputStreamReader inputStreamReader = new InputStreamReader(in);
											BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
											String line;
											StringBuilder sb = new StringBuilder();
											try {
												while ((line = bufferedReader.readLine()) != null) {
													sb.append(line);
												}
											} finally {
												bufferedReader.close();
											}
											Jsonizer jsonizer = new JsonizerImpl();
											Recording recToBeCleaned = jsonizer.decodeRecording(sb.toString());
											// A numeric folder whose recording title equals its
											// name, e.g. folder 12 holding a recording titled 12,
											// is still named by title, so it is looked up by title
											// and then renamed to that record's id or deleted.
											if (recToBeCleaned.getTitle().equalsIgnoreCase(recCleanId.toString())) {
												RecordingMeta cleanRec = recordingsDatabaseHandler
														.getRecordingByTitle(recDir.getName());
												if (cleanRec != null) {
													recDir.renameTo(new File(GlobalConstants.PATH_TO_SAVED_RECS + "/"
															+ cleanRec.getId().toString()));
												} else {
													FilesManager.deleteRecordingDir(
															GlobalConstants.PATH_TO_SAVED_RECS, recDir.getName());
												}
											} else {
												// Otherwise the name is taken as an id, and the
												// folder is kept only if that id exists in the
												// database.
												RecordingMeta cleanRec = recordingsDatabaseHandler
														.getRecordingById(recCleanId);
												if (cleanRec == null) {
													FilesManager.deleteRecordingDir(
															GlobalConstants.PATH_TO_SAVED_RECS, recDir.getName());
												}
											}
										} else {
											FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_SAVED_RECS,
													recDir.getName());
										}
									} catch (Exception e) {
									}
								} else {
									// A title-named folder such as My Lesson that matches a record
									// with id 7 is renamed to PATH_TO_SAVED_RECS/7; with no match,
									// the folder is deleted.
									RecordingMeta cleanRec = recordingsDatabaseHandler
											.getRecordingByTitle(recDir.getName());
									if (cleanRec != null) {
										recDir.renameTo(new File(GlobalConstants.PATH_TO_SAVED_RECS + "/"
												+ cleanRec.getId().toString()));
									} else {
										FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_SAVED_RECS,
												recDir.getName());
									}
								}
							}
						}
					}
					recordingsDatabaseHandler.saveMaintenanceTaskStatus("cleanRecFolderNames", true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method to delete the directories and files in the 'Replay External Recordings' folder.
	 */
	private void performCleaningOfReplayExternalRecsFolder() {
		try {
			if (recordingsDatabaseHandler != null) {
				if (!recordingsDatabaseHandler.isDatabaseOpen()) {
					recordingsDatabaseHandler.openDatabase();
				}
				// Removes every subdirectory and loose file under the replay-external folder, then
				// records the task so it is not repeated.
				if (!recordingsDatabaseHandler.isMaintenanceTaskDone("cleanReplayExternalRecsFolder")) {
					File dirForReplayExternalRecordings = new File(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS);
					if (dirForReplayExternalRecordings != null && dirForReplayExternalRecordings.exists()) {
						for (File recDir : dirForReplayExternalRecordings.listFiles()) {
							if (recDir.isDirectory()) {
								FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS,
										recDir.getName());
							} else if (recDir.isFile()) {
								recDir.delete();
							}
						}
					}
					recordingsDatabaseHandler.saveMaintenanceTaskStatus("cleanReplayExternalRecsFolder", true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method to update the user ids of already published recordings (done once, as a maintenance task).
	 */
	private void updateDetailsOfPublishedRecordingsFromServer() {
		try {
			if (recordingsDatabaseHandler != null) {
				if (!recordingsDatabaseHandler.isDatabaseOpen()) {
					recordingsDatabaseHandler.openDatabase();
				}
				if (!recordingsDatabaseHandler.isMaintenanceTaskDone("updateOldPublishedRecsUserIds")) {

					// fetch all the recordings having publish status 3,
					// set their user ids to -999 and keep the publish status as 3
					List<RecordingMeta> publishedRecs = recordingsDatabaseHandler
							.getAllRecordingsByPublishStatus(3);
					// Each recording with publish status 3 gets user id -999, keeps sync status 3
					// and is saved back through the handler.
					for (RecordingMeta rec : publishedRecs) {
						rec.setUserId(-999);
						rec.setIsSyncedWithServer(3);
						recordingsDatabaseHandler.saveRecording(rec, false);
					}

					recordingsDatabaseHandler.saveMaintenanceTaskStatus("updateOldPublishedRecsUserIds", true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method to request the categories from the server
	 */
	private void updateCategoriesFromServer() {
		// Offline, the categories step is marked complete at once; online, GetCategoriesAsyncTask
		// replies through the handler as case 11.
		if (isConnectedToInternet()) {
			Messenger categoriesMessenger = new Messenger(handler);
			GetCategoriesAsyncTask categoriesReceiver = new GetCategoriesAsyncTask(categoriesMessenger, true);
			categoriesReceiver.execute();
		} else {
			areCategoriesObtainedCompleted = true;
			doneWithLoading();
		}
	}

	/**
	 * Method to update the local DB with the categories fetched from the server
	 */
	private void updateDbWithCategoriesFromServer(List<Category> catList) {
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			// A null or empty list leaves the stored categories untouched, while a non-empty one
			// replaces them all; the step is marked complete either way.
			if (catList != null && !catList.isEmpty()) {
				recordingsDatabaseHandler.clearAllCategories();
				for (Category cat : catList) {
					recordingsDatabaseHandler.saveCategory(cat);
				}
			}
		}
		areCategoriesObtainedCompleted = true;
		doneWithLoading();
	}

	/**
	 * Method to validate user asynchronously
	 */
	private void validateUser() {
		// Offline, validation is marked done; online, AuthenticateUserActivity is started with
		// option 1, and its return arrives in onActivityResult with request code 1.
		if (isConnectedToInternet()) {
			Intent userStatusValidIntent = new Intent();
			userStatusValidIntent.putExtra("userAuthenticationOption", 1);
			userStatusValidIntent.setClass(this, AuthenticateUserActivity.class);
			startActivityForResult(userStatusValidIntent, 1);
		} else {
			isUserValidationCompleted = true;
			doneWithLoading();
		}
	}

	/**
	 * Method to check if the user is connected to internet
	 */
	private boolean isConnectedToInternet() {
		ConnectivityManager CManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo NInfo = CManager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return (NInfo != null && NInfo.isConnected());
	}

	/**
	 * A place where we notice the completion of all the async tasks called from this activity
	 */
	private void doneWithLoading() {
		// Calls made before the published-recordings flag is set return without doing anything;
		// finish removes this screen so the browser does not come back to it.
		if (arePublishedRecordingsUpdationCompleted) {
			resumePublishingOfKilledRecordings();
			Intent viewCreateRecordingsIntent = new Intent(this, RecordingsBrowserActivity.class);
			viewCreateRecordingsIntent
					.putParcelableArrayListExtra("com.lanvevan.create.republishIntents", recsPublishIntents);
			startActivity(viewCreateRecordingsIntent);
			finish();
		}
	}

	/**
	 * Method to avoid memory leaks
	 */
	private void avoidMemoryLeaks() {
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		// UpdateDetailsOfPublishedRecordingsFromServer checks for this null so it does not
		// navigate after the screen is destroyed.
		recordingsDatabaseHandler = null;
	}

	/**
	 * AsyncTask to perform the recording data cleaning-chores
	 */
	private class PerformCleaningAndMaintenanceWork extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			performCleaningOfSavedRecsFolder();
			performCleaningOfReplayExternalRecsFolder();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Chaining from onPostExecute orders the work: the published-recordings update starts
			// only after both folder cleanups have finished.
			new UpdateDetailsOfPublishedRecordingsFromServer().execute();
		}
	}

	/**
	 * AsyncTask to carry out the startup work of updating the user ids for published recordings
	 */
	private class UpdateDetailsOfPublishedRecordingsFromServer extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			updateDetailsOfPublishedRecordingsFromServer();
			// Always reports true; failures inside updateDetailsOfPublishedRecordingsFromServer
			// are caught and logged there.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onDestroy has nulled the handler when the screen is gone; onPause keeps the
			// database open until this flag is set.
			if (recordingsDatabaseHandler == null) {
				return;
			}
			arePublishedRecordingsUpdationCompleted = true;
			doneWithLoading();
		}
	}

	/**
	 * Method to resume publishing of recordings (in case the publishing part was being done left when the app was
	 * killed last time)
	 */
	private void resumePublishingOfKilledRecordings() {
		// Reset on each call so intents do not pile up; if CASTGC is missing from preferences, the
		// list stays empty.
		recsPublishIntents = new ArrayList<Intent>();
		int widthOfScreen = 0, heightOfScreen = 0;

		String check = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
		if (check != null) {
			Display display = getWindowManager().getDefaultDisplay();
			// Display.getSize needs API 13 (HONEYCOMB_MR2); older devices fall back to getWidth
			// and getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				widthOfScreen = size.x;
				heightOfScreen = size.y;
			} else {
				widthOfScreen = display.getWidth(); // deprecated
				heightOfScreen = display.getHeight(); // deprecated
			}
			// A missing id defaults to -1 and is passed to the query as the user.
			Integer userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1);
			// Fetches this user's recordings in publish status 2; the -1 and savedOn arguments are
			// passed as given.
			List<RecordingMeta> recsToResumePublishing = recordingsDatabaseHandler.getAllRecordingsByPublishStatusByUser(
					2, -1, "savedOn",
					userId);
			if (recsToResumePublishing != null) {
				for (RecordingMeta rec : recsToResumePublishing) {
					Intent publishToServerIntent = new Intent(this, PublishRecToServerService.class);
					publishToServerIntent.putExtra("RECORDING", rec);
					// The premium flag comes from the stored purchase record for the one-time
					// product.
					publishToServerIntent.putExtra("IS_PREMIUM",
							recordingsDatabaseHandler
									.isInAppProductPurchased("lanvevan.create.premium.onetime"));
					// Screen size and keyboard presence travel as strings; for example, a 720 by
					// 1280 screen gives DISPLAY_WIDTH "720" and DISPLAY_HEIGHT "1280".
					publishToServerIntent.putExtra("DISPLAY_WIDTH", Integer.toString(widthOfScreen));
					publishToServerIntent.putExtra("DISPLAY_HEIGHT", Integer.toString(heightOfScreen));
					publishToServerIntent.putExtra("HRDWARE_KEYBOARD",
							Boolean.toString(getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS));
					// If the package lookup fails, the intent is still sent, just without the
					// version extras.
					try {
						publishToServerIntent.putExtra("APP_VERSION_NAME",
								getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
						publishToServerIntent.putExtra("APP_VERSION_CODE", Integer.toString(
								getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					startService(publishToServerIntent);
					// Kept after starting so the browser receives the same intents that were sent
					// to PublishRecToServerService.
					recsPublishIntents.add(publishToServerIntent);
				}
			}
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static class FirstTimeLoadingActivityHandler extends Handler {
		private final WeakReference<FirstTimeLoadingActivity> mActivity;

		public FirstTimeLoadingActivityHandler(FirstTimeLoadingActivity firstTimeLoadingActivity) {
			mActivity = new WeakReference<FirstTimeLoadingActivity>(firstTimeLoadingActivity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FirstTimeLoadingActivity firstTimeLoadingActivity = mActivity.get();
			if (firstTimeLoadingActivity != null) {
				Object msgObj = msg.obj;
				switch (msg.what) {
				case 11:
					// Case 11 carries the category list; a null or empty list only marks the step
					// complete.
					if (msgObj != null && !((List<Category>) msgObj).isEmpty()) {
						firstTimeLoadingActivity.updateDbWithCategoriesFromServer((List<Category>) msgObj);
					} else {
						firstTimeLoadingActivity.areCategoriesObtainedCompleted = true;
						firstTimeLoadingActivity.doneWithLoading();
					}
					break;
				case 16:
					// Case 16 saves a returned RecordingMeta, reopening the database if needed,
					// and counts the reply even when the object is not a RecordingMeta.
					if (msgObj instanceof RecordingMeta) {
						if (firstTimeLoadingActivity.recordingsDatabaseHandler != null) {
							if (!firstTimeLoadingActivity.recordingsDatabaseHandler.isDatabaseOpen()) {
								firstTimeLoadingActivity.recordingsDatabaseHandler.openDatabase();
							}
							firstTimeLoadingActivity.recordingsDatabaseHandler.saveRecording((RecordingMeta) msgObj,
									false);
						}
					}
					firstTimeLoadingActivity.tillNowUpdatedPublishedRecs++;
					// When the count reaches totalPublishedRecs, e.g. the third of 3 replies, the
					// update is marked complete and navigation is attempted.
					if (firstTimeLoadingActivity.totalPublishedRecs == firstTimeLoadingActivity.tillNowUpdatedPublishedRecs) {
						firstTimeLoadingActivity.arePublishedRecordingsUpdationCompleted = true;
						firstTimeLoadingActivity.doneWithLoading();
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
