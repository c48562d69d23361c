/*
 * Shows one playlist and lets it be created, edited, reordered, extended, shared and deleted.
 * Server work runs in async tasks that report back to PlaylistActivityHandler through Messengers.
 * onCreate picks a start path from the intent: a link opens a read-only view, an id and uuid pair
 * loads an existing playlist, and the create flag or an incoming recording starts a new one under
 * a dummy id. Multi-step actions are queued as integer codes on whatToDoNextStack, and
 * whatToDoNext runs the newest one; login results and handler replies call it again to continue
 * the chain. Local edits change playlist and the parallel playlistRecordings list, and
 * preProcessing keeps a snapshot that Reset and Cancel restore.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvevan.create.R;
import com.lanvevan.create.adapters.PlaylistItemOptionsMenuClickListener;
import com.lanvevan.create.adapters.PlaylistRecordingsViewAdapter;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.events.CancelledListener;
import com.lanvevan.create.events.CreatePlaylistListener;
import com.lanvevan.create.events.DragAndReArrangedListener;
import com.lanvevan.create.events.ScrollStateChangedListener;
import com.lanvevan.create.events.UpdatePlaylistDetailsListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Playlists;
import com.lanvevan.create.pojo.PublicRecBrowsingTracker;
import com.lanvevan.create.services.GetPosterOfRecordingService;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.categories.GetCategoriesAsyncTask;
import com.lanvevan.create.utils.manage.playlists.AsyncAddToPlaylistTask;
import com.lanvevan.create.utils.manage.playlists.AsyncCreatePlaylistTask;
import com.lanvevan.create.utils.manage.playlists.AsyncDeletePlaylistTask;
import com.lanvevan.create.utils.manage.playlists.AsyncEditPlaylistTask;
import com.lanvevan.create.utils.manage.playlists.AsyncGetPlaylistRecordings;
import com.lanvevan.create.utils.manage.playlists.AsyncGetPlaylistTask;
import com.lanvevan.create.views.CustomDragArrangeLinearLayout;
import com.lanvevan.create.views.CustomSearchGridView;
import com.lanvevan.create.views.DynamicListView;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;
import com.lanvevan.create.widgets.CustomProgressDialog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements every listener interface so that the details form, the drag list, the item popups and
 * scroll tracking all call back into this one activity, which owns the shared playlist state they
 * change.
 */
public class PlaylistActivity extends Activity implements CreatePlaylistListener,
		UpdatePlaylistDetailsListener, CancelledListener,
		DragAndReArrangedListener,
		CustomDragArrangeLinearLayout.DragableChildViewOnClickListener,
		CustomDragArrangeLinearLayout.OptionsMenuOnClickListener,
		PlaylistItemOptionsMenuClickListener,
		ScrollStateChangedListener {

	/**
	 * Key written by onSaveInstanceState. When onCreate finds it set, it finishes at once, so an
	 * instance recreated from saved state closes instead of rebuilding its screens.
	 */
	private static final String PLAYLIST_ACTIVITY_GOT_KILLED = "playlistactivitygotkilled";

	/**
	 * Intent extra keys read in onCreate: the uuid and id of a playlist to load, the create flag,
	 * a recording to start a new playlist with, and a flag that queues deletion once the playlist
	 * has loaded.
	 */
	public static final String PLAYLIST_UUID_PARAM = "PLAYLIST_UUID_PARAM";
	public static final String PLAYLIST_ID_PARAM = "PLAYLIST_ID_PARAM";
	public static final String PLAYLIST_NEW_PARAM = "PLAYLIST_NEW_PARAM";
	public static final String PLAYlIST_ADD_RECORDING_PARAM = "ADD_RECORDING";
	public static final String PLAYlIST_DELETE_PARAM = "PLAYLIST_DELETE_PARAM";

	/**
	 * Id given to a playlist that exists only on the device. It is also set as the grid's check
	 * task id and sent with the categories request. The handler drops any reply whose arg2 differs
	 * from the current playlist id.
	 */
	public static final Long NEW_PLAYLIST_DUMMY_ID = -99l;

	/**
	 * Stack codes for fetching categories before the create form or the edit form, and for
	 * starting deletion once a playlist opened with the delete flag has loaded.
	 */
	private static final int GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_PLAYLIST = 10;
	private static final int GET_CATEGORIES_FROM_SERVER_TO_EDIT_DETAILS = 11;
	private static final int DELETE_PLAYLIST_INITIATE_TASK = 12;

	/**
	 * Purpose codes for getCategoriesFromServer and show. They are a separate set from the stack
	 * codes below, even though the values 1 and 2 also appear there with other meanings.
	 */
	public static final int CREATE_PLAYLIST = 2;
	public static final int EDIT_JUST_DETAILS = 1;

	/**
	 * Stack codes dispatched by whatToDoNext. AUTHENTICATE_USER is also the request code given to
	 * startActivityForResult, which onActivityResult matches.
	 */
	private final int AUTHENTICATE_USER = 1;
	private final int GET_PLAYLIST_FROM_SERVER = 2;
	private final int GET_PLAYLIST_RECS_FROM_SERVER = 3;
	private final int EDIT_PLAYLIST_DETAILS_TASK = 5;
	private final int POST_PLAYLIST_TO_SERVER = 6;
	private final int POST_PLAYLIST_DETAILS_TO_SERVER = 7;
	private final int DELETE_PLAYLIST = 8;
	private final int CREATE_NEW_PLAYLIST = 9;

	/**
	 * Pending steps kept as a LIFO stack. whatToDoNext reads the last element, so the most
	 * recently added code runs first. The stack is cleared on cancel and on a failed or abandoned
	 * login.
	 */
	private List<Integer> whatToDoNextStack;

	/**
	 * Recordings in display order, kept parallel to playlist.getItems().
	 * updateItemsOrderInThePlaylist sets each item's order from its recording's index in this
	 * list.
	 */
	List<RecordingMeta> playlistRecordings = new ArrayList<RecordingMeta>();

	/**
	 * Copy of playlistRecordings taken by preProcessing after each server load, and put back by
	 * resetToPreviousState.
	 */
	List<RecordingMeta> playlistRecordingsBeforeUpdate = new ArrayList<RecordingMeta>();

	/**
	 * Playlist being shown or edited. Its uuid stays null until the server has created it, and
	 * that null decides between create and update when Done is pressed.
	 */
	PlaylistDTOParcelable playlist;
	/**
	 * Snapshot written by preProcessing. Its items list is a new ArrayList that holds the same
	 * item objects as playlist.
	 */
	PlaylistDTOParcelable playlistBeforeUpdate;

	DynamicListView playListItemsDraggableListView;

	TextView backBtn;
	TextView backLoadingBtn;

	TextView detailsDoneBtn;
	TextView detailsCancelBtn;

	View selectionLayout;
	View addVideoWidgetLayout;

	TextView playListTitle;
	ImageView thumbnailImg;
	TextView creatorTxt;
	TextView createdOnTxt;
	TextView numOfRecsText;
	TextView totalDurationTxt;
	TextView categoryTxt;
	TextView visibilityTxt;
	TextView descriptionTxt;

	View playAllView;
	View playlistActionsLayout;
	ImageView addVideoBtn;
	ImageView editPlaylistDetailsBtn;
	ImageView shareBtn;
	ImageView copyLinkBtn;
	ImageView deleteBtn;
	View searchLayout;

	ImageView showVideoOptionsImg;

	RadioGroup addVideoOptions;

	EditText byLinkTxt;
	Button byLinkDoneBtn;

	EditText bySearchTxt;
	ImageView bySearchDoneBtn;

	Spinner byCategorySpinner;

	View selectionHeader;
	TextView selectionDoneBtn;
	TextView selectionCancelBtn;

	TextView finalDoneBtn;
	TextView finalResetBtn;

	/**
	 * Switches among the four screens whose child indexes are the PLAYLIST_SCREEN_ constants.
	 */
	ViewFlipper gridViewSwitcher;

	TextView playlistEmptyMsgTxtView;

	/**
	 * Categories read from the database at start, then replaced by each non-empty server reply.
	 * Spinner positions in both the search bar and the details form index straight into this list.
	 */
	private List<Category> categoriesList = null;

	CustomSearchGridView customSearchGridView;

	/**
	 * True when the activity was opened from a playlist link. It makes the page read-only: edit,
	 * add and delete are hidden, drags are refused, popups lose add and remove, and the update bar
	 * is never shown.
	 */
	private boolean openedAplaylistLink = false;

	private RecordingsDatabaseHandler recordingsDatabaseHandler;

	/**
	 * Thumbnail size in pixels, recomputed in initializeEverything from the screen width. The
	 * background poster download also requests this size.
	 */
	float posterWidth = 200;
	float posterHeight = 200;

	/**
	 * Single handler that receives every async task reply. Each task gets its own new Messenger
	 * wrapping it.
	 */
	private PlaylistActivityHandler handler = new PlaylistActivityHandler(this);

	/**
	 * Only one progress dialog is tracked. Each caller dismisses the previous one before assigning
	 * a new one.
	 */
	private AlertDialog progressDialog;

	/**
	 * True while the first load of a playlist is in flight. It suppresses the progress dialog
	 * during that load and makes an edit request wait for the load reply before it runs.
	 */
	private boolean isDefaultUpdating = false;

	PlaylistRecordingsViewAdapter playListItemsAdapter;

	/**
	 * Child indexes of gridViewSwitcher. The layout must keep its children in this order.
	 */
	private static final int PLAYLIST_SCREEN_LOADING = 0;
	private static final int PLAYLIST_SCREEN_DETAILS = 1;
	private static final int PLAYLIST_SCREEN_PLAYLIST_PAGE = 2;
	private static final int PLAYLIST_SCREEN_ADD_RECORDINGS = 3;

	private Animation slideUp;
	private Animation slideDown;

	/**
	 * Validation state of the details form. Done is enabled only while both are true.
	 */
	private boolean isTitleOK = false;
	private boolean isVisbilityOK = false;

	private boolean selectionLayoutPushedDown = false;

	/**
	 * Recording handed in by the caller. When it is set, a new playlist is saved holding just this
	 * recording instead of opening the picker.
	 */
	RecordingMeta incomingRecording;

	/**
	 * Orders playlist items by ascending itemOrder; for example, orders 2, 0, 1 sort to 0, 1, 2.
	 */
	public class CustomComparator implements Comparator<PlaylistItemDTOParcelable> {
		@Override
		public int compare(PlaylistItemDTOParcelable o1, PlaylistItemDTOParcelable o2) {
			return o1.getItemOrder().compareTo(o2.getItemOrder());
		}
	}

	/**
	 * Static class that holds only a weak reference, so queued messages do not keep a finished
	 * activity alive. Replies that arrive after the activity is collected are dropped.
	 */
	private static class PlaylistActivityHandler extends Handler {

		private final WeakReference<PlaylistActivity> mActivity;

		public PlaylistActivityHandler(PlaylistActivity playlistActivity) {
			mActivity = new WeakReference<PlaylistActivity>(playlistActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			PlaylistActivity playlistActivity = mActivity.get();
			if (playlistActivity == null) {
				return;
			}

			/*
			 * The playlist id is passed as arg2 of the messages sent to this
			 * handler; messages for other playlists are ignored.
			 */
			if (msg.arg2 != playlistActivity.playlist.getId().longValue()) {
				return;
			}

			Object msgObj = msg.obj;

			switch (msg.what) {
			case 31: // playlist info from server
				playlistActivity.dismissProgressDialog();
				playlistActivity.isDefaultUpdating = false;
				// A positive arg1 is an error code. Code 3 takes the deleted-playlist path, which
				// toasts and finishes the activity; any other code shows an alert.
				if (msg.arg1 > 0) {
					if (msg.arg1 == 3) {
						playlistActivity.handlePlaylistAlreadyDeletedOnServer();
					} else {
						playlistActivity.handleErrorReason(
								msg.arg1,
								playlistActivity
										.getResources()
										.getString(
												R.string.error_get_playlist_info));
					}
				} else {
					// On success the server copy replaces the placeholder, recordings are rebuilt
					// from its items, a reset snapshot is taken, and the page is drawn. Then any
					// queued step runs, such as an edit that waited for this load or a delete from
					// the intent.
					if (msgObj != null) {
						if (msgObj instanceof PlaylistDTOParcelable) {
							playlistActivity.playlist = (PlaylistDTOParcelable) msgObj;
							playlistActivity
									.updatePlaylistRecordingsFromPresentationObjectsInItems();
							playlistActivity.preProcessing();
							playlistActivity.reloadPlaylist();
							playlistActivity.whatToDoNext();
						}
					} else {
						// A reply with no error and no object is treated as error 3 and closes the
						// activity.
						if (msgObj == null) {
							playlistActivity
									.handleErrorReason(
											3,
											playlistActivity
													.getResources()
													.getString(
															R.string.error_get_playlist_info));
							playlistActivity.finish();
						}
					}
				}
				break;

			case 33: // playlist recordings from server
				playlistActivity.dismissProgressDialog();
				playlistActivity.isDefaultUpdating = false;
				if (msg.arg1 > 0) {
					playlistActivity
							.handleErrorReason(
									msg.arg1,
									playlistActivity
											.getResources()
											.getString(
													R.string.error_get_recordings_in_playlist));
				} else {
					// The list replaces playlistRecordings as it is, and the queued steps
					// continue.
					if (msgObj != null && msgObj instanceof List) {
						playlistActivity.playlistRecordings = (List<RecordingMeta>) msgObj;
						playlistActivity.reloadPlaylist();
						playlistActivity.whatToDoNext();
					}
				}
				break;

			case 32: // playlist removed from server
				playlistActivity.dismissProgressDialog();
				// The object is a Boolean. True means the deletion went through, so the activity
				// closes; anything else redraws the page.
				if (msgObj != null && (Boolean) msgObj) {
					playlistActivity.handlePlaylistAlreadyDeletedOnServer();
				} else {
					playlistActivity.reloadPlaylist();
				}
				break;

			case 30: // playlist edited on server
				playlistActivity.dismissProgressDialog();
				// Error 3 closes the activity. Other errors alert and roll back to the snapshot,
				// so the page again matches the last server state.
				if (msg.arg1 > 0) {

					if (msg.arg1 == 3) {
						playlistActivity.handlePlaylistAlreadyDeletedOnServer();
					} else {
						playlistActivity
								.handleErrorReason(
										msg.arg1,
										playlistActivity
												.getResources()
												.getString(
														R.string.error_update_playlist));
						playlistActivity.resetToPreviousState();
					}

				} else {
					// On success the server copy replaces the local one, and recordings and the
					// snapshot are rebuilt, so a later Reset goes back to this saved state.
					if (msgObj != null
							&& msgObj instanceof PlaylistDTOParcelable) {
						playlistActivity
								.alertUserWithToastMsg(playlistActivity
										.getResources().getString(
												R.string.updated));
						playlistActivity.playlist = (PlaylistDTOParcelable) msgObj;
						playlistActivity
								.updatePlaylistRecordingsFromPresentationObjectsInItems();
						playlistActivity.preProcessing();
						playlistActivity.reloadPlaylist();
					}
				}

				// Whatever the outcome, the playlist page is shown again and Update and Reset are
				// hidden.
				if (playlistActivity.gridViewSwitcher.getDisplayedChild() != PLAYLIST_SCREEN_PLAYLIST_PAGE) {
					playlistActivity
							.gridViewSwitcher
							.setDisplayedChild(PLAYLIST_SCREEN_PLAYLIST_PAGE);
				}
				playlistActivity.showUpdateBtns(false);
				break;

			case 29: // new playlist created on server
				playlistActivity.dismissProgressDialog();
				// On failure the Done bar is shown again, so the create can be retried with the
				// same local playlist.
				if (msg.arg1 > 0) {
					playlistActivity
							.handleErrorReason(
									msg.arg1,
									playlistActivity
											.getResources()
											.getString(
													R.string.create_playlist));

					playlistActivity.showUpdateBtnsLayout();
				} else {
					if (msgObj != null
							&& msgObj instanceof PlaylistDTOParcelable) {
						playlistActivity.alertUserWithToastMsg(playlistActivity
								.getResources().getString(R.string.created));
						// The created playlist now has a uuid. reloadPlaylist therefore shows
						// share and copy link, and later Done presses update instead of create.
						// The local recording list is kept as it is.
						playlistActivity.playlist = (PlaylistDTOParcelable) msgObj;
						playlistActivity.preProcessing();
						playlistActivity.reloadPlaylist();
					} else {
						if (msgObj == null) {
							playlistActivity.showUpdateBtnsLayout();
						}
					}
				}
				break;

			case 26: // public recordings browsed
			case 27:
				// Browse results fill the picker grid, and a service is started to fetch posters
				// for the returned recordings. Failures and empty replies refresh the grid
				// instead.
				if (msg.arg1 > 0) {
					playlistActivity
							.handleErrorReason(
									msg.arg1,
									playlistActivity
											.getResources()
											.getString(
													R.string.error_get_recordings_for_search_criteria));
					playlistActivity.customSearchGridView.refreshGrid();
				} else {
					if (msgObj != null
							&& msgObj instanceof PublicRecBrowsingTracker) {
						PublicRecBrowsingTracker publicRecBrowsingTracker = (PublicRecBrowsingTracker) msgObj;
						playlistActivity.customSearchGridView
								.updateRecordings(publicRecBrowsingTracker);
						playlistActivity
								.downloadPostersOfRecordings(publicRecBrowsingTracker);
					} else {
						if (msgObj == null) {
							playlistActivity.customSearchGridView.refreshGrid();
						}
					}
				}
				break;
			case 28: // recording searched by link
				if (msg.arg1 > 0) {
					if (msg.arg1 == 3) {
						playlistActivity
								.alertUserWithToastMsg(playlistActivity
										.getResources()
										.getString(
												R.string.msg_no_recording_for_link));
					} else {
						playlistActivity
								.handleErrorReason(
										msg.arg1,
										playlistActivity
												.getResources()
												.getString(
														R.string.error_get_recording_for_link));
					}
					playlistActivity.customSearchGridView.refreshGrid();
				} else {
					// A link lookup returns one recording. It is wrapped in a tracker with search
					// purpose 4 and its uuid, the same form the link Done button builds, so the
					// grid shows only that recording.
					if (msgObj != null && msgObj instanceof RecordingMeta) {
						RecordingMeta rec = (RecordingMeta) msgObj;
						PublicRecBrowsingTracker publicRecBrowsingTracker = new PublicRecBrowsingTracker();
						publicRecBrowsingTracker.setSearchPurpose(4);
						publicRecBrowsingTracker.setSearchObject(rec.getUuid());
						publicRecBrowsingTracker
								.setRecordings(new ArrayList<RecordingMeta>());
						publicRecBrowsingTracker.getRecordings().add(rec);
						playlistActivity.customSearchGridView
								.updateRecordings(publicRecBrowsingTracker);
					} else {
						if (msgObj == null) {
							playlistActivity.customSearchGridView.refreshGrid();
						}
					}
				}
				break;
			case 11: // categories from server
				playlistActivity.dismissProgressDialog();
				// A non-empty list replaces the cached categories in memory and in the database.
				// The queued step continues only when arg1 is 1, and an empty list alerts only in
				// that same case.
				if (msgObj != null && !((List<Category>) msgObj).isEmpty()) {
					playlistActivity.categoriesList = (List<Category>) msgObj;
					playlistActivity
							.updateDbWithCategoriesFromServer((List<Category>) msgObj);
					if (msg.arg1 == 1) {
						playlistActivity.whatToDoNext();
					}
				} else {
					if (msg.arg1 == 1) {
						playlistActivity
								.alertUser(playlistActivity
										.getResources()
										.getString(
												R.string.error_getting_categories));
					}
				}
				break;

			case 35: // recording added to a playlist
				// Error 6 gets its own message. Success only shows a toast, because adding to
				// another playlist does not change this page.
				if (msg.arg1 > 0) {
					if (msg.arg1 == 6) {
						playlistActivity
								.handleErrorReason(
										msg.arg1,
										playlistActivity
												.getResources()
												.getString(
														R.string.error_add_recording_to_playlist_not_found));
					} else {
						playlistActivity
								.handleErrorReason(
										msg.arg1,
										playlistActivity
												.getResources()
												.getString(
														R.string.error_add_recording_to_playlist));
					}
				} else {
					if (msgObj != null
							&& msgObj instanceof PlaylistDTOParcelable) {
						playlistActivity
								.alertUserWithToastMsg(playlistActivity
										.getResources().getString(
												R.string.rec_added_to_playlist));
					}
				}
				break;

			case 19: // saved recordings loaded from the database
				// The object is a Boolean; true redraws the page from the current data.
				if (msgObj != null && ((Boolean) msgObj).booleanValue() == true) {
					playlistActivity.reloadPlaylist();
				}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_playiist);

		boolean isActivityKilledAndReopening = false;

		if (savedInstanceState != null) {
			isActivityKilledAndReopening = savedInstanceState
					.getBoolean(PLAYLIST_ACTIVITY_GOT_KILLED);
		}

		// A saved-state flag means this is a recreated instance, so it finishes instead of
		// restoring.
		if (isActivityKilledAndReopening) {
			finish();
		} else {

			Intent i = getIntent();

			Boolean isCreatePlaylist = false;
			incomingRecording = null;

			Bundle bundle = i.getExtras();
			if (bundle != null) {
				isCreatePlaylist = bundle.getBoolean(PLAYLIST_NEW_PARAM, false);
				incomingRecording = bundle.getParcelable(PLAYlIST_ADD_RECORDING_PARAM);
			}

			// Views, adapters and the database must exist before handlePlaylistLink runs, because
			// it touches the adapter and the buttons.
			initializeEverything();

			createHandlers();

			handlePlaylistLink(i);

			if (!openedAplaylistLink) {
				// New playlist: the dummy id is set, and the categories step is pushed before the
				// authentication screen opens. When that succeeds, onActivityResult calls
				// whatToDoNext, which fetches categories and then opens the create form.
				if (isCreatePlaylist) {
					playlist = new PlaylistDTOParcelable();
					playlist.setId(NEW_PLAYLIST_DUMMY_ID);
					customSearchGridView.setCheckTaskId((int) playlist.getId()
							.longValue());
					whatToDoNextStack.add(GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_PLAYLIST);
					makeSureUserIsLoggedIn(EDIT_PLAYLIST_DETAILS_TASK);
				} else {

					// Existing playlist: it loads silently behind the loading screen. The delete
					// flag queues a delete step, which whatToDoNext runs after the load reply.
					if (bundle.containsKey(PLAYLIST_UUID_PARAM)) {

						String incomingPlaylistUuid = bundle
								.getString(PLAYLIST_UUID_PARAM);
						Long incomingPlaylistId = bundle
								.getLong(PLAYLIST_ID_PARAM);

						if (incomingPlaylistUuid != null
								&& incomingPlaylistId != null) {
							isDefaultUpdating = true;
							playlist = new PlaylistDTOParcelable();
							playlist.setId(incomingPlaylistId);
							customSearchGridView
									.setCheckTaskId((int) playlist.getId()
											.longValue());

							if (bundle.containsKey(PLAYlIST_DELETE_PARAM)) {
								whatToDoNextStack.add(DELETE_PLAYLIST_INITIATE_TASK);
							}

							getPlaylistFromServer(incomingPlaylistUuid,
									incomingPlaylistId);
						} else {
							alertUserWithToastMsg(getResources().getString(
													R.string.error_opening_playlist));
							finish();
						}

					} else if(incomingRecording != null) {
						// Same start as the create flag, but incomingRecording later makes
						// createPlaylist save at once instead of opening the picker.
						playlist = new PlaylistDTOParcelable();
						playlist.setId(NEW_PLAYLIST_DUMMY_ID);
						customSearchGridView.setCheckTaskId((int) playlist.getId()
								.longValue());
						whatToDoNextStack.add(GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_PLAYLIST);
						makeSureUserIsLoggedIn(EDIT_PLAYLIST_DETAILS_TASK);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

	/**
	 * onCreate checks this flag, so any restart from saved state ends in finish.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(PLAYLIST_ACTIVITY_GOT_KILLED, true);
	}

	/**
	 * Reopens the database that onPause closed, since reloads look recordings up in it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
		}
	}

	/**
	 * The database is closed on every pause. The recording lookups and loadMyPublishedRecordings
	 * skip it while it is closed.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
	}

	/*
	 * Release the database and the progress dialog to avoid memory leaks
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		avoidMemoryLeaks();
	}

	/**
	 * Nulls the handler, so later callbacks skip the database after destruction.
	 */
	private void avoidMemoryLeaks() {
		if (recordingsDatabaseHandler != null) {
			recordingsDatabaseHandler.closeDatabase();
		}
		recordingsDatabaseHandler = null;
		dismissProgressDialog();
	}

	/**
	 * Dismissing a dialog whose window has gone can throw IllegalArgumentException; it is logged
	 * and ignored.
	 */
	private void dismissProgressDialog() {
		try {
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Handle an opened playlist link
	 */
	private void handlePlaylistLink(Intent i) {

		// Reset first, so an intent without a link leaves editing enabled.
		openedAplaylistLink = false;

		Uri data = i.getData();
		if (data != null) {

			String scheme = data.getScheme();
			String host = data.getHost();

			// Matches the app's own scheme with host playlist, or either web host with any scheme,
			// because && binds tighter than ||.
			if (scheme != null && scheme.equalsIgnoreCase("lensoocreate")
					&& host != null && host.equalsIgnoreCase("playlist")
					|| (host != null && host.equalsIgnoreCase("share.example"))|| (host != null && host.equalsIgnoreCase("links.example"))) {
				
				// Read-only mode: the adapter is told, and edit, add and delete are hidden.
				openedAplaylistLink = true;
				playListItemsAdapter.setOpenedAplaylistLink(openedAplaylistLink);

				editPlaylistDetailsBtn.setVisibility(View.GONE);
				addVideoBtn.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);

				// A link whose path has no segments starts no load, and the screen stays on
				// loading.
				List<String> params = data.getPathSegments();

				if (params != null && !params.isEmpty()) {

					// The last path segment is taken as the playlist uuid; for a path ending in
					// playlist/abc the uuid is abc.
					String incomingPlaylistUuid = params.get(params.size() - 1);
					if (incomingPlaylistUuid != null) {
						isDefaultUpdating = true;

						playlist = new PlaylistDTOParcelable();
						// Id -1 is used for a linked playlist, and the handler accepts only
						// replies whose arg2 equals it.
						playlist.setId(-1l);

						getPlaylistFromServer(incomingPlaylistUuid, -1l);

					} else {
						alertUserWithToastMsg(getResources().getString(
								R.string.error_opening_playlist));
						finish();
					}
				}
			}
		}
	}

	/**
	 * Finds every view, wires the adapters and Messengers, loads cached categories, sizes the
	 * thumbnail, and starts on the loading screen with the update bar hidden. It must run before
	 * createHandlers and handlePlaylistLink.
	 */
	private void initializeEverything() {

		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);

		whatToDoNextStack = new ArrayList<Integer>();

		backBtn = (TextView) findViewById(R.id.backToHomeBtn);
		backLoadingBtn = (TextView) findViewById(R.id.playlistLoadingBackBtn);

		detailsDoneBtn = (TextView) findViewById(R.id.playlistEditDetailsDoneBtn);
		detailsCancelBtn = (TextView) findViewById(R.id.playlistEditDetailsCancelBtn);

		selectionLayout = (View) findViewById(R.id.selectionLayout);
		addVideoWidgetLayout = (View) findViewById(R.id.addVideoWidget);

		playListTitle = (TextView) findViewById(R.id.playListTitleTxt);
		thumbnailImg = (ImageView) findViewById(R.id.playlistThumnailImg);
		creatorTxt = (TextView) findViewById(R.id.creatorTxt);
		createdOnTxt = (TextView) findViewById(R.id.createdOnTxt);
		numOfRecsText = (TextView) findViewById(R.id.numOfRecordingsTxt);
		totalDurationTxt = (TextView) findViewById(R.id.totalDurationTxt);
		categoryTxt = (TextView) findViewById(R.id.categoryTxt);
		visibilityTxt = (TextView) findViewById(R.id.visibilityTxt);
		descriptionTxt = (TextView) findViewById(R.id.descTxt);

		playAllView = (View) findViewById(R.id.playAllLayout);
		playlistActionsLayout = (View) findViewById(R.id.playlistActionsLayout);
		addVideoBtn = (ImageView) findViewById(R.id.playlistAddVideoBtn);
		editPlaylistDetailsBtn = (ImageView) findViewById(R.id.playlisteditDetailsBtn);
		shareBtn = (ImageView) findViewById(R.id.playlistShareBtn);
		copyLinkBtn = (ImageView) findViewById(R.id.playlistCopylinkBtn);
		deleteBtn = (ImageView) findViewById(R.id.playlistDeleteBtn);
		searchLayout = (View) findViewById(R.id.searchLayout);

		showVideoOptionsImg = (ImageView) findViewById(R.id.showAddVideoOptionsImg);
		addVideoOptions = (RadioGroup) findViewById(R.id.addVideoRadioGroup);

		byLinkTxt = (EditText) findViewById(R.id.linkEditText);
		byLinkDoneBtn = (Button) findViewById(R.id.doneLinkBtn);

		bySearchTxt = (EditText) findViewById(R.id.searchEditText);
		bySearchDoneBtn = (ImageView) findViewById(R.id.doneSearchBtn);

		byCategorySpinner = (Spinner) findViewById(R.id.categorySpinner);

		selectionHeader = (View) findViewById(R.id.selectionsHeader);
		selectionDoneBtn = (TextView) findViewById(R.id.selectionsDoneBtn);
		selectionCancelBtn = (TextView) findViewById(R.id.selectionCancelBtn);

		finalDoneBtn = (TextView) findViewById(R.id.finalDoneBtn);
		finalResetBtn = (TextView) findViewById(R.id.finalResetBtn);

		gridViewSwitcher = (ViewFlipper) findViewById(R.id.gridViewSwitcher);

		playListItemsDraggableListView = (DynamicListView) findViewById(R.id.playlistItemsListView);
		playlistEmptyMsgTxtView = (TextView) findViewById(R.id.playlistEmptyTxt);

		customSearchGridView = (CustomSearchGridView) findViewById(R.id.playlistCustomSrchGrid);
		// Grid replies reach the same handler. The check task id 1 is replaced by the playlist id
		// once one is known.
		customSearchGridView.setMessenger(new Messenger(handler));
		customSearchGridView.setCheckTaskId(1);
		customSearchGridView.getPublicRecordingsGridViewAdapter()
				.setShowItemsForSelectingPurpose(true);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		playListItemsAdapter = new PlaylistRecordingsViewAdapter(this,
				displayMetrics.widthPixels, displayMetrics.heightPixels,
				3, new Messenger(handler),
				true);

		playListItemsDraggableListView.setAdapter(playListItemsAdapter);

		// The list view and the adapter both report drags and item menus back to this activity.
		playListItemsDraggableListView
				.setDragAndReArrangedListener(PlaylistActivity.this);
		playListItemsAdapter
				.setDragAndReArrangedListener(PlaylistActivity.this);
		playListItemsAdapter
				.setPlaylistItemOptionsMenuClickListener(PlaylistActivity.this);
		playListItemsDraggableListView
				.setScrollStateChangedListener(PlaylistActivity.this);

		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			categoriesList = recordingsDatabaseHandler.getAllCategories();
		}

		// The last radio button, browse by category, is shown only when categories came from the
		// database. The spinner lists their names in list order, which the selection listener
		// relies on.
		if (categoriesList != null) {
			addVideoOptions.getChildAt(addVideoOptions.getChildCount() - 1)
					.setVisibility(View.VISIBLE);

			List<String> categoryNames = new ArrayList<String>();
			for (Category cat : categoriesList) {
				categoryNames.add(cat.getName());
			}

			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, categoryNames);
			categoryAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			byCategorySpinner.setAdapter(categoryAdapter);
		} else {
			addVideoOptions.getChildAt(addVideoOptions.getChildCount() - 1)
					.setVisibility(View.GONE);
		}

		// Placeholder animations; setSlides builds ones sized to the widget's measured height.
		slideUp = new TranslateAnimation(0, 0, 0, (float) -0.3);
		slideDown = new TranslateAnimation(0, 0, 0, (float) 0.3);

		slideUp.setDuration(1000);
		slideDown.setDuration(1000);

		((View) byLinkTxt.getParent()).setVisibility(View.VISIBLE);
		((View) byCategorySpinner.getParent()).setVisibility(View.GONE);
		((View) bySearchTxt.getParent()).setVisibility(View.GONE);

		// Thumbnail width is a percentage of half the screen width, and height is three quarters
		// of that. For a 1080-pixel screen and a resource value of 40, width is 1080 × 0.5 × 40 /
		// 100 = 216 and height is 162.
		posterWidth = displayMetrics.widthPixels
				* 0.5f
				* getResources().getInteger(
						R.integer.playlist_width_prcnt_thumbnail) / 100.0f;
		posterHeight = posterWidth * 3 / 4;

		gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_LOADING);

		showUpdateBtns(false);
	}

	/**
	 * Uses the measured height, so it gives 0 if called before layout.
	 */
	private void setSlides() {
		int height;

		height = addVideoWidgetLayout.getHeight();
		slideDown = new TranslateAnimation(0, 0, 0, height);
		slideUp = new TranslateAnimation(0, 0, 0, -height);
	}

	/**
	 * Attaches all click, selection and animation listeners. The fields set in
	 * initializeEverything must already exist.
	 */
	private void createHandlers() {

		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		backLoadingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		editPlaylistDetailsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit is queued rather than run directly, so if the first load is still in flight
				// it runs when the load reply calls whatToDoNext.
				whatToDoNextStack.add(EDIT_PLAYLIST_DETAILS_TASK);
				checkForIsDefaultUpdatingAndMoveOnToNextTask();
			}
		});

		addVideoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showVideoSlectionsPage();
			}
		});

		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.showShareMenu(PlaylistActivity.this, playlist);
			}
		});

		copyLinkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the public playlist link from the uuid. The button is shown only once a
				// uuid exists.
				String recording_link = "http://share.example/playlist/"
						+ playlist.getUuid();

				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("LC_Playlist",
						recording_link);
				clipboard.setPrimaryClip(clip);

				Toast toast = Toast.makeText(PlaylistActivity.this,
						getResources().getString(R.string.copy_link_to_clipboard),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog confirmDeleteDialog = new CustomAlertDialogBuilder(
						PlaylistActivity.this)
						.setTitle(
								PlaylistActivity.this.getResources().getString(
										R.string.title_delete))
						.setMessage(
								String.format(
										PlaylistActivity.this.getResources()
												.getString(R.string.confirm_delete),
										playlist.getTitle()))
						.setPositiveButton(
								PlaylistActivity.this.getResources().getString(
										R.string.delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Delete needs authentication first; onActivityResult then
										// runs DELETE_PLAYLIST from the stack.
										whatToDoNextStack.add(DELETE_PLAYLIST);
										makeSureUserIsLoggedIn(3);
									}
								})
						.setNegativeButton(
								PlaylistActivity.this.getResources().getString(
										R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancel drops all queued steps, including a delete queued
										// from the intent.
										whatToDoNextStack.clear();
									}
								}).create();
				confirmDeleteDialog.show();

			}
		});

		showVideoOptionsImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (addVideoWidgetLayout.getVisibility() == View.GONE) {
					addVideoWidgetLayout.setVisibility(View.VISIBLE);
					showVideoOptionsImg
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.icon_rec_browser_right_drawer_on_btn));
				} else {
					addVideoWidgetLayout.setVisibility(View.GONE);
					showVideoOptionsImg.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.icon_rec_browser_right_drawer_btn));
				}
			}
		});

		// Each option change empties the picker grid before showing the matching input.
		addVideoOptions
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						customSearchGridView
								.getPublicRecordingsGridViewAdapter()
								.setRecordingsList(new ArrayList<RecordingMeta>());
						customSearchGridView.getPublicRecordingsGridViewAdapter().notifyDataSetChanged();
						if (checkedId == R.id.radioMyRecs) {
							((View) byLinkTxt.getParent())
									.setVisibility(View.GONE);
							((View) byCategorySpinner.getParent())
									.setVisibility(View.GONE);
							((View) bySearchTxt.getParent())
									.setVisibility(View.GONE);

							loadMyPublishedRecordings();
						} else if (checkedId == R.id.radioLink) {
							((View) byLinkTxt.getParent())
									.setVisibility(View.VISIBLE);
							((View) byCategorySpinner.getParent())
									.setVisibility(View.GONE);
							((View) bySearchTxt.getParent())
									.setVisibility(View.GONE);

						} else if (checkedId == R.id.radioCategory) {
							((View) byLinkTxt.getParent())
									.setVisibility(View.GONE);
							((View) byCategorySpinner.getParent())
									.setVisibility(View.VISIBLE);
							((View) bySearchTxt.getParent())
									.setVisibility(View.GONE);

						} else if (checkedId == R.id.radioSearch) {
							((View) byLinkTxt.getParent())
									.setVisibility(View.GONE);
							((View) byCategorySpinner.getParent())
									.setVisibility(View.GONE);
							((View) bySearchTxt.getParent())
									.setVisibility(View.VISIBLE);
						}

					}
				});

		byLinkDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String recLinkToBeSearched = byLinkTxt.getText().toString()
						.trim();

				// trim never returns null, so only the empty check matters.
				if (recLinkToBeSearched != null
						&& recLinkToBeSearched.isEmpty()) {
					alertUserWithToastMsg(getResources().getString(
							R.string.error_valid_recording_link));
				} else {

					// Takes the text after watch/ up to the next slash or the end, so watch/abc/x
					// gives abc. Without watch/, indexOf gives -1 and start becomes 5. Text
					// shorter than five characters then gives an empty uuid and the error toast.
					String watchChk = "watch/";
					int start = recLinkToBeSearched.indexOf(watchChk)
							+ watchChk.length();
					int end = -1;
					int endingSlashIfAny = recLinkToBeSearched.indexOf('/',
							start);
					if (endingSlashIfAny == -1) {
						end = recLinkToBeSearched.length();
					} else {
						end = endingSlashIfAny;
					}

					String uuid = (start <= end) ? recLinkToBeSearched.substring(start, end) : "";
					if (uuid != null && uuid.length() > 0) {

						// Purpose 4 with a uuid is the link lookup form, and the grid runs the
						// search from this tracker.
						PublicRecBrowsingTracker publicRecBrowsingTracker = new PublicRecBrowsingTracker();
						publicRecBrowsingTracker.setSearchPurpose(4);
						publicRecBrowsingTracker.setSearchObject(uuid);
						customSearchGridView
								.setPublicRecBrowsingTracker(publicRecBrowsingTracker);
						pushUp();
					} else {
						alertUserWithToastMsg(getResources().getString(
								R.string.error_valid_recording_link));
					}
				}
			}
		});

		byCategorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// The spinner fires once when its adapter is attached. This flag skips that
					// first call, so no search starts during setup.
					private boolean firstTimeCategorySpinnerIsInititated = true;

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (!firstTimeCategorySpinnerIsInititated
								&& categoriesList != null) {
							// The position indexes categoriesList directly, which works because
							// the spinner names were built from that list in the same order.
							Category selectedCategory = categoriesList
									.get(position);

							PublicRecBrowsingTracker publicRecBrowsingTracker = new PublicRecBrowsingTracker();
							publicRecBrowsingTracker.setSearchPurpose(1);
							publicRecBrowsingTracker
									.setSearchObject(selectedCategory);
							customSearchGridView
									.setPublicRecBrowsingTracker(publicRecBrowsingTracker);
							pushUp();
						}
						if (firstTimeCategorySpinnerIsInititated) {
							firstTimeCategorySpinnerIsInititated = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		bySearchDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Blank search text is ignored without a message.
				String searchString = bySearchTxt.getText().toString().trim();
				if (searchString != null && !searchString.isEmpty()) {
					PublicRecBrowsingTracker publicRecBrowsingTracker = new PublicRecBrowsingTracker();
					publicRecBrowsingTracker.setSearchPurpose(2);
					publicRecBrowsingTracker.setSearchObject(searchString);
					customSearchGridView
							.setPublicRecBrowsingTracker(publicRecBrowsingTracker);
					pushUp();
				}
			}
		});

		selectionDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Selections replace the whole playlist contents and are saved at once through the
				// final Done button.
				updatePlayListRecordingsFromNewSelections(customSearchGridView
						.getSelectedRecordings());

				gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_PLAYLIST_PAGE);
				finalDoneBtn.performClick();
			}
		});

		selectionCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel returns to the page and redraws from the unchanged playlistRecordings.
				gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_PLAYLIST_PAGE);
				reloadPlaylist();
			}
		});

		playListItemsDraggableListView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						RecordingMeta recording = (RecordingMeta) parent.getAdapter().getItem(position);
						showRecordingItem(recording,true);
					}
				});

		slideDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// View animations do not move the real view, so each animation's end sets the
				// final position.
				searchLayout.setY(0);
			}
		});

		slideUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				searchLayout.setY(-addVideoWidgetLayout.getHeight());
			}
		});

		finalDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpdateBtns(false);

				// A missing uuid means the server has not created the playlist yet, so Done
				// creates it; otherwise Done updates it.
				if (playlist.getUuid() == null) {
					postNewPlaylistOntoServer(playlist);
				} else {
					updatePlaylistOntoServer(playlist);
				}

			}
		});

		finalResetBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				showUpdateBtns(false);

				// Reset restores the snapshot taken at the last server load.
				resetToPreviousState();
			}
		});
		
		playAllView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Replay gets the whole recording list. The cast needs playlistRecordings to be an
				// ArrayList.
				Intent replayIntent = new Intent(PlaylistActivity.this, ReplayActivity.class);
				
				replayIntent.putExtra("totalPages", 3);
				replayIntent.putExtra("PLAYLIST", true);
				replayIntent.putExtra("PLAYLIST_TITLE", PlaylistActivity.this.playlist.getTitle());
				if(PlaylistActivity.this.playlist.getCreator() != null)
					replayIntent.putExtra("PLAYLIST_CREATOR", PlaylistActivity.this.playlist.getCreator().getName());
				replayIntent.putParcelableArrayListExtra("PLAYLIST_RECS", (ArrayList<RecordingMeta>)PlaylistActivity.this.playlistRecordings);
				replayIntent.putExtra("fromHomeScreen", true);
				
				PlaylistActivity.this.startActivity(replayIntent);
			}
		});
	}

	/**
	 * Copies every field from the snapshot back into the same playlist object, so other holders of
	 * that object see the restored values. Items go into a new list, so later edits do not change
	 * the snapshot's list.
	 */
	private void resetToPreviousInfoState() {
		playlist.setId(playlistBeforeUpdate.getId());
		playlist.setTitle(playlistBeforeUpdate.getTitle());
		playlist.setDescription(playlistBeforeUpdate.getDescription());
		playlist.setVisibility(playlistBeforeUpdate.getVisibility());
		playlist.setCategories(playlistBeforeUpdate.getCategories());
		playlist.setItems(new ArrayList<PlaylistItemDTOParcelable>(playlistBeforeUpdate.getItems()));
		playlist.setUuid(playlistBeforeUpdate.getUuid());
		playlist.setCreator(playlistBeforeUpdate.getCreator());
		playlist.setLanguage(playlistBeforeUpdate.getLanguage());
		playlist.setCreateTime(playlistBeforeUpdate.getCreateTime());
		playlist.setModificationTime(playlistBeforeUpdate
				.getModificationTime());
		playlist.setIsRemoved(playlistBeforeUpdate.getIsRemoved());
		playlist.setVersion(playlistBeforeUpdate.getVersion());
	}

	/**
	 * Restores recordings as well, then recomputes item orders, because the snapshot shares item
	 * objects whose orders a drag may have changed. The page is then redrawn with the old
	 * thumbnail.
	 */
	private void resetToPreviousState() {

		resetToPreviousInfoState();

		if (playlistRecordings == null) {
			playlistRecordings = new ArrayList<RecordingMeta>();
		}

		playlistRecordings.clear();
		playlistRecordings.addAll(playlistRecordingsBeforeUpdate);

		updateItemsOrderInThePlaylist();

		setRecordingsList();

		loadThumbnailImage();

		reloadPlaylist();
	}

	/**
	 * Opens the picker with the current recordings preselected.
	 */
	private void showVideoSlectionsPage() {
		addVideoWidgetLayout.setVisibility(View.VISIBLE);
		showVideoOptionsImg.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_rec_browser_right_drawer_on_btn));
		customSearchGridView.reset();
		customSearchGridView
				.prepareForNewSelections(playlistRecordings);
		gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_ADD_RECORDINGS);
		currentlyAllowOnlyMyRecordingsSelections();
	}

	/*
	 * Currently allow only my recordings selections
	 */
	private void currentlyAllowOnlyMyRecordingsSelections() {
		// Hides the option drawer, so only the user's own recordings can be picked.
		showVideoOptionsImg.setVisibility(View.GONE);
		addVideoWidgetLayout.setVisibility(View.GONE);
		// Checking another button first makes the second check a real change. The listener then
		// reloads the user's recordings even when that button was already checked.
		addVideoOptions.check(R.id.radioLink);
		addVideoOptions.check(R.id.radioMyRecs);
	}

	/**
	 * The top bar shows either Update and Reset or Back, never both. The system back key is
	 * handled separately in onBackPressed.
	 */
	private void showUpdateBtns(boolean show) {
		finalDoneBtn.setVisibility((show) ? View.VISIBLE : View.GONE);
		finalResetBtn.setVisibility((show) ? View.VISIBLE : View.GONE);

		backBtn.setVisibility((!show) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored on the details form and on the picker, whose own Cancel buttons leave
		// them.
		if (gridViewSwitcher.getDisplayedChild() != PLAYLIST_SCREEN_ADD_RECORDINGS
				&& gridViewSwitcher.getDisplayedChild() != PLAYLIST_SCREEN_DETAILS) {
			super.onBackPressed();
		}
	}

	/**
	 * Shows the picker and starts the slide-down, recording that the layout was moved.
	 */
	private void pushDown() {
		gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_ADD_RECORDINGS);
		selectionLayout.startAnimation(slideDown);
		selectionLayoutPushedDown = true;
	}

	// Currently does nothing
	private void pushUp() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// Only the authentication result is handled. Success continues the queued chain; failure
		// clears the chain and shows a dialog for error codes 1, 5 and 4.
		case AUTHENTICATE_USER:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra("userAuthenticated", false)) {
					whatToDoNext();
				} else {
					whatToDoNextStack.clear();

					if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 1) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(
								this).setTitle(
								this.getResources().getString(
										R.string.title_network_error)).setMessage(
								Html.fromHtml(this.getResources().getString(
										R.string.error_general_no_internet_connectivity)))
								.setPositiveButton(
										this.getResources().getString(
												R.string.ok), null);
						notPublishedDialog.show();
					} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 5) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(
								this).setTitle(
								this.getResources().getString(
										R.string.title_network_error)).setMessage(
								Html.fromHtml(this.getResources().getString(
										R.string.error_connect_to_server)))
								.setPositiveButton(
										this.getResources().getString(
												R.string.ok), null);
						notPublishedDialog.show();
					} else if (data.getIntExtra("errorReturnedByAuthIfAny", -1) == 4) {
						AlertDialog.Builder notPublishedDialog = new CustomAlertDialogBuilder(
								this).setTitle(
								this.getResources().getString(R.string.error))
								.setMessage(
										Html.fromHtml(this
												.getResources()
												.getString(
														R.string.error_authenticate_user)))
								.setPositiveButton(
										this.getResources().getString(
												R.string.ok), null);
						notPublishedDialog.show();
					}
				}
			} else {
				// Leaving the authentication screen without OK drops the queued steps.
				whatToDoNextStack.clear();
			}
			break;
		}

	}

	private void loadMyPublishedRecordings() {
		pushUp();
		// The user id comes from preferences, or 0 if absent. The database is read only while
		// open; otherwise the grid gets an empty list.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		int userId = prefs.getInt("id", 0);

		List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();
		if (recordingsDatabaseHandler != null
				&& recordingsDatabaseHandler.isDatabaseOpen()) {
			recordings = recordingsDatabaseHandler
					.getAllRecordingsByPublishStatusByUser(
							3, -1,
							"savedOn", userId);
		}
		PublicRecBrowsingTracker publicRecBrowsingTracker = new PublicRecBrowsingTracker(
				3, null, -1, -1, recordings, -1);
		customSearchGridView
				.setPublicRecBrowsingTracker(publicRecBrowsingTracker);
	}

	/**
	 * The value stored under CASTGC may be null and is passed on as it is. Offline, a dialog is
	 * shown and no task starts.
	 */
	private void getPlaylistFromServer(String playlistUuid, Long playlistId) {
		if (isConnectedToInternet()) {
			String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(
					PlaylistActivity.this.getApplicationContext()).getString(
					"CASTGC", null);

			AsyncGetPlaylistTask getPlaylistTask = new AsyncGetPlaylistTask(
					new Messenger(handler));
			getPlaylistTask.execute(playlistUuid, playlistId, TGTOfUser);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// During the first silent load the loading screen takes the place of the dialog.
			if (!isDefaultUpdating) {
				progressDialog = CustomProgressDialog.show(this, "",
						this.getResources().getString(R.string.loading),
						true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}

		} else {
			createNoNetworkDialog(CommonUtils.getErrorReasonMsg(this,
					4,
					getResources().getString(R.string.error_load_playlist)));
		}
	}

	/**
	 * Fetches recordings for the current playlist, with the same stored value and dialog rules as
	 * getPlaylistFromServer.
	 */
	private void getRecordingsOfPlaylistFromServer() {
		if (isConnectedToInternet()) {
			String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(
					PlaylistActivity.this.getApplicationContext()).getString(
					"CASTGC", null);
			AsyncGetPlaylistRecordings getPlaylistRecordingsTask = new AsyncGetPlaylistRecordings(
					new Messenger(handler));
			getPlaylistRecordingsTask.execute(playlist, TGTOfUser);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (!isDefaultUpdating) {
				progressDialog = CustomProgressDialog.show(this, "",
						this.getResources().getString(R.string.loading),
						true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		} else {
			createNoNetworkDialog(CommonUtils.getErrorReasonMsg(this,
					4, getResources()
							.getString(R.string.error_load_playlist)));
		}
	}

	private void updatePlaylistOntoServer(PlaylistDTOParcelable playlist) {
		if (isConnectedToInternet()) {
			String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(
					PlaylistActivity.this.getApplicationContext()).getString(
					"CASTGC", null);
			AsyncEditPlaylistTask updatePlaylistTask = new AsyncEditPlaylistTask(
					new Messenger(handler));

			updatePlaylistTask.execute(playlist, TGTOfUser);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (!isDefaultUpdating) {
				progressDialog = CustomProgressDialog.show(
						this,
						"",
						this.getResources().getString(
								R.string.updating),
						true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		} else {
			// Offline, the dialog shown by updatePlaylistDetails is dismissed before the network
			// error appears.
			dismissProgressDialog();
			createNoNetworkDialog(CommonUtils.getErrorReasonMsg(this,
					4,
					getResources().getString(R.string.error_edit)));
		}
	}

	/**
	 * Used for playlists without a uuid, with the same stored value and dialog rules as the
	 * update.
	 */
	private void postNewPlaylistOntoServer(PlaylistDTOParcelable playlist) {
		if (isConnectedToInternet()) {
			String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(
					PlaylistActivity.this.getApplicationContext()).getString(
					"CASTGC", null);

			AsyncCreatePlaylistTask createNewPlaylist = new AsyncCreatePlaylistTask(
					new Messenger(handler));
			createNewPlaylist.execute(playlist, TGTOfUser);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (!isDefaultUpdating) {
				progressDialog = CustomProgressDialog.show(
						this,
						"",
						this.getResources().getString(
								R.string.creating),
						true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}

		} else {
			createNoNetworkDialog(CommonUtils.getErrorReasonMsg(this,
					4,
					getResources().getString(R.string.error_edit)));
		}
	}

	/**
	 * Queues the step that follows the fetch, then starts the fetch with the playlist id. The
	 * handler accepts the reply only if its arg2 equals that id, and it runs the queued step when
	 * arg1 is 1.
	 */
	private void getCategoriesFromServer(int purpose) {

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		switch (purpose) {
		case EDIT_JUST_DETAILS:
			whatToDoNextStack.add(POST_PLAYLIST_DETAILS_TO_SERVER);
			break;
		case CREATE_PLAYLIST:
			whatToDoNextStack.add(CREATE_NEW_PLAYLIST);
			break;
		}

		progressDialog = CustomProgressDialog.show(this, "", this
				.getResources().getString(R.string.contacting_server), true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		Messenger categoriesMessenger = new Messenger(handler);

		GetCategoriesAsyncTask getCategoriesFromServerTask = new GetCategoriesAsyncTask(
				categoriesMessenger, false);
		getCategoriesFromServerTask.execute(playlist.getId().intValue());
	}

	/**
	 * Starts the authentication screen with a purpose code. Its result arrives in onActivityResult
	 * under AUTHENTICATE_USER.
	 */
	private void makeSureUserIsLoggedIn(int purpose) {
		Intent bookIntent = new Intent();
		bookIntent.setClass(this, AuthenticateUserActivity.class);
		bookIntent.putExtra("userAuthenticationCallerPurpose", purpose);
		startActivityForResult(bookIntent, AUTHENTICATE_USER);
	}

	/**
	 * Clears items and recordings, then rebuilds both from the selection in order, giving orders
	 * 0, 1, 2 and so on. Since the items were just cleared, the exists check only drops repeats
	 * within the selection. Each new item carries only the presentation uuid.
	 */
	private void updatePlayListRecordingsFromNewSelections(
			List<RecordingMeta> recordingSelectionsNew) {

		if (playlist.getItems() == null) {
			playlist.setItems(new ArrayList<PlaylistItemDTOParcelable>());
		}

		playlist.getItems().clear();

		if (playlistRecordings == null) {
			playlistRecordings = new ArrayList<RecordingMeta>();
		}

		playlistRecordings.clear();

		for (RecordingMeta recording : recordingSelectionsNew) {
			if (!checkIfRecordingIsAlreadyExists(recording)) {
				PlaylistItemDTOParcelable playlistItem = new PlaylistItemDTOParcelable();

				Presentationv2 presentationv2 = new Presentationv2();
				presentationv2.setUuid(recording.getUuid());

				playlistItem.setPresentation(presentationv2);

				playlistItem.setItemOrder(playlist.getItems().size());

				playlist.getItems().add(playlistItem);
				playlistRecordings.add(recording);
			}
		}

		reloadPlaylist();
	}

	/**
	 * Compares uuids ignoring case.
	 */
	private boolean checkIfRecordingIsAlreadyExists(RecordingMeta recording) {
		if (playlist.getItems() != null) {
			for (PlaylistItemDTOParcelable playlistItem : playlist.getItems()) {
				if (playlistItem.getPresentation().getUuid()
						.equalsIgnoreCase(recording.getUuid()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Recordings whose external flag is 2 are passed as the whole object; any other value passes
	 * only the database id.
	 */
	private void showRecordingItem(RecordingMeta recMeta, boolean isPublicRec) {
		
		Intent recordingDetailIntent = new Intent(PlaylistActivity.this,RecordingDetailsActivity.class);
		if(recMeta.getIsExternalRecording().intValue() == 2) { 
			recordingDetailIntent.putExtra("PUBLIC_REC_OBJECT", recMeta);			
		} else {
			recordingDetailIntent.putExtra("RECORDING_ID", recMeta.getId());
		} 
		startActivity(recordingDetailIntent); 
	}

	/**
	 * Replaces the category table with the list. An empty or null list leaves the table untouched.
	 */
	private void updateDbWithCategoriesFromServer(List<Category> catList) {
		if (recordingsDatabaseHandler != null) {
			if (!recordingsDatabaseHandler.isDatabaseOpen()) {
				recordingsDatabaseHandler.openDatabase();
			}
			if (catList != null && !catList.isEmpty()) {
				recordingsDatabaseHandler.clearAllCategories();
				for (Category cat : catList) {
					recordingsDatabaseHandler.saveCategory(cat);
				}
			}
		}
	}

	/**
	 * Redraws the header, stats and list from playlist and playlistRecordings. Share, copy link
	 * and delete need a uuid, and delete also stays hidden in read-only mode. The loading screen
	 * gives way to the page only on the first redraw.
	 */
	private void reloadPlaylist() {
		if (playlist != null) {
			if (playlist.getUuid() == null) {
				shareBtn.setVisibility(View.GONE);
				copyLinkBtn.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);
			} else {
				shareBtn.setVisibility(View.VISIBLE);
				copyLinkBtn.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(openedAplaylistLink ? View.GONE : View.VISIBLE);
			}

			playListTitle.setText(playlist.getTitle());

			loadThumbnailImage();

			if (playlist.getCreator() != null) {
				String userFirstName = playlist.getCreator().getFirstName();
				String userLastName = playlist.getCreator().getLastName();

				String creator = "";

				if (userFirstName != null) {
					creator = userFirstName;
				}
				if (userLastName != null) {
					creator += " " + userLastName;
				}

				if (creator.trim().length() == 0) {
				}

				creatorTxt.setText(playlist.getCreator().getName());
			}
			if (playlist.getCreateTime() != null) {
				createdOnTxt.setText(CommonUtils
						.convertTimeStampToDateFormat(playlist.getCreateTime()));
			}

			// The count and total duration come from playlistRecordings, not from the items.
			numOfRecsText.setText(playlistRecordings.size() + " "
					+ getResources().getString(R.string.recordings));

			long totalDuration = 0;

			for (RecordingMeta rec : playlistRecordings) {
				totalDuration += rec.getDuration();
			}

			totalDurationTxt
					.setText(CommonUtils
							.convertDurationToTimeFormat_hh_hr_mm_min_ss_sec(totalDuration));

			// Only the first category is shown, or a space when there is none.
			categoryTxt
					.setText((playlist.getCategories() == null || playlist
							.getCategories().isEmpty()) ? " " : playlist
							.getCategories().get(0).getName());

			visibilityTxt.setText(" ");
			// Shows the enum name in sentence case, so PRIVATE becomes Private.
			if (playlist.getVisibility() != null) {
				visibilityTxt.setText(playlist.getVisibility().name()
						.substring(0, 1)
						+ playlist.getVisibility().name().substring(1)
								.toLowerCase());
			}

			descriptionTxt.setText(playlist.getDescription());

			setRecordingsList();

			if (gridViewSwitcher.getDisplayedChild() == PLAYLIST_SCREEN_LOADING) {
				gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_PLAYLIST_PAGE);
			}
		}
	}

	/**
	 * The list view and the adapter both get the same list instance. An empty or null list swaps
	 * in the empty message.
	 */
	private void setRecordingsList() {
		playListItemsDraggableListView
				.setRecordings((List<RecordingMeta>) playlistRecordings);

		playListItemsAdapter.setRecordingsList(playlistRecordings);
		playListItemsAdapter.notifyDataSetChanged();

		if (playlistRecordings == null || playlistRecordings.isEmpty()) {
			playlistEmptyMsgTxtView.setVisibility(View.VISIBLE);
			playListItemsDraggableListView.setVisibility(View.GONE);
		} else {
			playlistEmptyMsgTxtView.setVisibility(View.GONE);
			playListItemsDraggableListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first recording's poster is the playlist thumbnail, so reorders and removals call this
	 * again. Flags 2 and 1 pick different poster folders; any other value leaves no folder, and
	 * the path becomes /poster.png.
	 */
	private void loadThumbnailImage() {
		if (playlistRecordings != null) {
			RecordingMeta recFirst = null;

			if (!playlistRecordings.isEmpty()) {
				recFirst = playlistRecordings.get(0);
			}

			String pathToPosterFolder = null;

			if (recFirst != null) {

				if (recFirst.getIsExternalRecording().intValue() == 2) {
					pathToPosterFolder = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS
							+ "/" + recFirst.getId() + "/poster";
				} else if (recFirst.getIsExternalRecording().intValue() == 1) {
					pathToPosterFolder = GlobalConstants.PATH_TO_SAVED_RECS
							+ "/" + recFirst.getId() + "/poster";
				}
			}

			String posterLocation = ((pathToPosterFolder == null) ? ""
					: pathToPosterFolder)
					+ "/" + "poster.png";

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

			// Reads from disk on the main thread. If that fails, a placeholder is shown, and the
			// download starts in the background when both an id and a uuid exist.
			Bitmap bmp = BitmapLoader.scaleImageToThumbnailSize(
					posterLocation, (int) posterWidth, (int) posterHeight,
					(int) posterWidth);

			thumbnailImg.setScaleType(ScaleType.CENTER_CROP);
			if (bmp != null) {
				thumbnailImg.setImageBitmap(bmp);
			} else {
				thumbnailImg.setScaleType(ScaleType.FIT_CENTER);
				thumbnailImg.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_no_rec_thumbnail));

				if (recFirst != null && recFirst.getId() != null
						&& recFirst.getUuid() != null) {
					new LoadBitmapsAsyncTask(thumbnailImg).execute(
							recFirst.getId(), pathToPosterFolder,
							recFirst.getUuid());
				}
			}
			thumbnailImg.invalidate();
		}
	}

	/**
	 * Downloads the poster into <path>/poster.png and creates the folder if needed. It does
	 * network I/O, so it is called only from doInBackground. Any exception yields false. The copy
	 * goes to poster.png.part first, so a download cut short leaves no poster.png to be reused.
	 */
	private boolean getPosterOfRecording(String uuid, String path,
			Integer width, Integer height) {

		boolean result = false;
		File thumbnailFolder = new File(path);
		if (!thumbnailFolder.exists()) {
			thumbnailFolder.mkdirs();
		}

		try {
			File part = new File(thumbnailFolder, "poster.png.part");
			// Closes both streams, also when the copy fails.
			FileUtils.copyInputStreamToFile((InputStream) new URL(
					"http://api.example/ws/v2/presentation/thumbnail/" + uuid + "/" + width
							+ "/" + height + "/poster").getContent(), part);
			result = part.renameTo(new File(thumbnailFolder, "poster.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Called whenever the server reports the playlist gone, and closes the screen.
	 */
	private void handlePlaylistAlreadyDeletedOnServer() {
		Toast toast = Toast.makeText(PlaylistActivity.this,
				getResources().getString(R.string.playlist_deleted),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		PlaylistActivity.this.finish();
	}

	/**
	 * Posters go to the external replay folder at the grid's thumbnail size. Nothing starts for an
	 * empty result.
	 */
	private void downloadPostersOfRecordings(
			PublicRecBrowsingTracker publicRecBrowsingTracker) {

		if (publicRecBrowsingTracker.getRecordings() != null
				&& !publicRecBrowsingTracker.getRecordings().isEmpty()) {

			Intent publishToServerIntent = new Intent(this,
					GetPosterOfRecordingService.class);
			publishToServerIntent.putParcelableArrayListExtra(
					"RECS_LIST_FOR_POSTERS",
					(ArrayList<RecordingMeta>) publicRecBrowsingTracker
							.getRecordings());
			publishToServerIntent.putExtra(
					"REC_POSTER_PARENT_PATH",
					GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS);
			publishToServerIntent.putExtra("REC_POSTER_WIDTH",
					customSearchGridView.getPublicRecordingsGridViewAdapter().getThumbnailWidth());
			publishToServerIntent.putExtra("REC_POSTER_HEIGHT",
					customSearchGridView.getPublicRecordingsGridViewAdapter().getThumbnailHeight());
			startService(publishToServerIntent);
		}
	}

	/**
	 * Fetches the first recording's poster when it is missing and decodes it off the main thread.
	 * The view is held weakly, so a closed screen is not kept alive.
	 */
	private class LoadBitmapsAsyncTask extends
			AsyncTask<Object, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public LoadBitmapsAsyncTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Integer recId = CommonUtils.getIntFromObject(params[0]);
			String pathToRecPosterFolder = (String) params[1];
			String recUuid = (String) params[2];

			String pathToRecPosterImage = pathToRecPosterFolder + "/"
					+ "poster.png";

			File posterImageFile = new File(pathToRecPosterImage);

			boolean weHaveTheImageFile = false;

			// An existing file is used as it is. Otherwise the poster is downloaded and decoded
			// only if the rename to poster.png succeeded.
			if (!posterImageFile.exists()) {
				if (getPosterOfRecording(recUuid, pathToRecPosterFolder,
						(int) posterWidth, (int) posterHeight)) {
					weHaveTheImageFile = true;
				}
			} else {
				weHaveTheImageFile = true;
			}

			Bitmap bmp = null;

			if (weHaveTheImageFile) {
				bmp = BitmapLoader.scaleImageToThumbnailSize(
						pathToRecPosterImage, (int) posterWidth,
						(int) posterHeight, (int) posterWidth);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// If the view is gone the result is dropped. A null bitmap shows the placeholder.
			if (imageViewReference != null) {
				final ImageView recThumbnailImageView = imageViewReference
						.get();
				if (recThumbnailImageView != null) {
					if (bmp != null) {
						recThumbnailImageView.setScaleType(ScaleType.CENTER_CROP);
						recThumbnailImageView.setImageBitmap(bmp);
					} else {
						recThumbnailImageView.setScaleType(ScaleType.FIT_CENTER);
						recThumbnailImageView.setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_no_rec_thumbnail));
					}
					recThumbnailImageView.invalidate();
				}
			}
		}
	}

	/**
	 * While the first load runs, only a waiting dialog is shown, and the queued step stays on the
	 * stack for the load reply to run. Otherwise the step runs now.
	 */
	private void checkForIsDefaultUpdatingAndMoveOnToNextTask() {
		if (isDefaultUpdating) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = CustomProgressDialog.show(
					PlaylistActivity.this,
					"",
					PlaylistActivity.this.getResources().getString(
							R.string.retrieving), true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		} else {
			whatToDoNext();
		}
	}

	/**
	 * No dialog is opened once the activity is finishing, so handler replies that arrive during
	 * finish do not show one.
	 */
	private void alertUser(String msg) {
		if (!PlaylistActivity.this.isFinishing()) {
			AlertDialog.Builder alertDialogAreYouSure = new CustomAlertDialogBuilder(
					PlaylistActivity.this, 5)
					.setMessage(msg);

			AlertDialog alertAreYouSure = alertDialogAreYouSure.create();
			alertAreYouSure.show();
		}
	}

	private void alertUserWithToastMsg(String msg) {
		Toast toast = Toast
				.makeText(PlaylistActivity.this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.show();
	}

	/**
	 * Checks only that some network is connected, not that the server can be reached.
	 */
	private boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}

	private void createNoNetworkDialog(String msg) {

		AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(
				this).setTitle(
				this.getResources().getString(R.string.title_network_error))
				.setMessage(msg)
				.setPositiveButton(this.getResources().getString(R.string.ok),
						null);
		noInternetDialog.show();
	}

	private void handleErrorReason(int errorReason, String task) {
		alertUser(CommonUtils.getErrorReasonMsg(this, errorReason, task));
	}

	/**
	 * Peeks at the newest code and removes it before starting its step, so that step may push its
	 * own follow-up. DELETE_PLAYLIST and DELETE_PLAYLIST_INITIATE_TASK are not removed here. An
	 * empty or null stack does nothing.
	 */
	private void whatToDoNext() {

		if (whatToDoNextStack != null && !whatToDoNextStack.isEmpty()) {
			int whatToDoNext = whatToDoNextStack.get(whatToDoNextStack.size() - 1);

			switch (whatToDoNext) {
			case AUTHENTICATE_USER:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				break;
			case GET_PLAYLIST_RECS_FROM_SERVER:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				getRecordingsOfPlaylistFromServer();
				break;
			case GET_PLAYLIST_FROM_SERVER:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				getPlaylistFromServer(playlist.getUuid(), playlist.getId());
				break;
			// Edit expands into a categories step plus authentication. After authentication the
			// categories are fetched, which queues POST_PLAYLIST_DETAILS_TO_SERVER and then opens
			// the edit form.
			case EDIT_PLAYLIST_DETAILS_TASK:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				whatToDoNextStack.add(GET_CATEGORIES_FROM_SERVER_TO_EDIT_DETAILS);
				makeSureUserIsLoggedIn(AUTHENTICATE_USER);
				break;
			case POST_PLAYLIST_TO_SERVER:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				postNewPlaylistOntoServer(playlist);
				break;
			case DELETE_PLAYLIST:
				// Shows its own dialog and sends the uuid and id with the stored value; the code
				// stays on the stack.
				progressDialog = CustomProgressDialog.show(
						PlaylistActivity.this,
						"",
						PlaylistActivity.this.getResources().getString(
								R.string.deleting),
						true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);

				String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(
						PlaylistActivity.this.getApplicationContext())
						.getString("CASTGC", null);

				AsyncDeletePlaylistTask deletePlaylistFromServerTask = new AsyncDeletePlaylistTask(
						new Messenger(handler));
				deletePlaylistFromServerTask.execute(TGTOfUser,
						playlist.getUuid(), playlist.getId());
				break;
			case GET_CATEGORIES_FROM_SERVER_TO_EDIT_DETAILS:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				getCategoriesFromServer(EDIT_JUST_DETAILS);
				break;
			case GET_CATEGORIES_FROM_SERVER_TO_PUBLISH_PLAYLIST:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				getCategoriesFromServer(CREATE_PLAYLIST);
				break;
			case CREATE_NEW_PLAYLIST:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				showToCreate(PlaylistActivity.this, playlist, categoriesList, PlaylistActivity.this);
				break;
			case POST_PLAYLIST_DETAILS_TO_SERVER:
				whatToDoNextStack.remove(whatToDoNextStack.size() - 1);
				showToUpdate(PlaylistActivity.this, playlist, categoriesList, PlaylistActivity.this);
				break;
			case DELETE_PLAYLIST_INITIATE_TASK:
				// Opens the same confirm dialog a tap on delete shows.
				deleteBtn.performClick();
				break;
			}

		}
	}

	/**
	 * Cancelling the details form drops the queued tasks and restores the playlist from the
	 * snapshot.
	 */
	@Override
	public void onCancelled() {
		whatToDoNextStack.clear();
		resetToPreviousInfoState();
	}

	/**
	 * Called by Done on the edit form. updatePlaylistOntoServer dismisses this dialog and shows
	 * its own unless isDefaultUpdating is set.
	 */
	@Override
	public void updatePlaylistDetails(PlaylistDTOParcelable playlist) {

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = CustomProgressDialog.show(this, "", this
				.getResources().getString(R.string.updating), true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		updatePlaylistOntoServer(playlist);
	}

	/**
	 * Called by Done on the create form with the edited playlist. Without an incoming recording
	 * the picker opens so recordings can be chosen. With one, a one-item playlist is built and
	 * saved at once.
	 */
	@Override
	public void createPlaylist(PlaylistDTOParcelable playlist) {
		this.playlist = playlist;
		if(incomingRecording == null) {
			showVideoSlectionsPage();
			alertUserWithToastMsg(getResources().getString(
					R.string.add_recs_to_playlist));
		} else {
			gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_PLAYLIST_PAGE);		
			List<RecordingMeta> recordingSelectionsNew = new ArrayList<RecordingMeta>();
			recordingSelectionsNew.add(incomingRecording);
			updatePlayListRecordingsFromNewSelections(recordingSelectionsNew);
			finalDoneBtn.performClick();
		}
	}

	/**
	 * Drags are refused in read-only mode.
	 */
	@Override
	public void onStartDrag(int itemPosition) {
		if (!openedAplaylistLink) {
			playListItemsDraggableListView.dragTheItem(itemPosition);
		}
	}

	@Override
	public void onDraggedAndReArranged(List<?> reArrangedObjects) {
		// Takes the rearranged list as the new order and renumbers the items to match. The
		// thumbnail is refreshed because the first recording may have changed, and Update and
		// Reset appear; nothing is sent until Update.
		playlistRecordings = (List<RecordingMeta>) reArrangedObjects;
		updateItemsOrderInThePlaylist();
		loadThumbnailImage();
		showUpdateBtnsLayout();
	}

	/**
	 * Same routing as showRecordingItem: flag 2 passes the whole object, and other values pass the
	 * id.
	 */
	@Override
	public void onDragableChildViewClicked(
			CustomDragArrangeLinearLayout.DragableChildView dragableChildView) {
		
		Intent recordingDetailIntent = new Intent(PlaylistActivity.this,RecordingDetailsActivity.class);
		
		RecordingMeta recMeta = dragableChildView.getRecording();
 		if(recMeta.getIsExternalRecording().intValue() == 2) { 
			recordingDetailIntent.putExtra("PUBLIC_REC_OBJECT", recMeta);			
		} else {
			recordingDetailIntent.putExtra("RECORDING_ID", recMeta.getId());
		} 
		startActivity(recordingDetailIntent);
	}

	/**
	 * Builds playlistRecordings from the items after sorting them by order. It uses the user's
	 * saved copy from the database when there is one, and a copy formed from the presentation
	 * otherwise. An item without a presentation or uuid shows an error, finishes the activity and
	 * skips the rest.
	 */
	private void updatePlaylistRecordingsFromPresentationObjectsInItems() {
		playlistRecordings = new ArrayList<RecordingMeta>();

		Collections.sort(playlist.getItems(), new CustomComparator());

		boolean allGood = true;
		for (PlaylistItemDTOParcelable item : playlist.getItems()) {
			Presentationv2 p = item.getPresentation();

			RecordingMeta recording = null;
			if (p == null || p.getUuid() == null) {

				alertUserWithToastMsg(getResources().getString(
						R.string.error_opening_playlist_recs_missing));
				allGood = false;
				finish();

				break;
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				int userId = prefs.getInt("id", 0);
				
				if (recordingsDatabaseHandler != null
						&& recordingsDatabaseHandler.isDatabaseOpen()) {
					recording = recordingsDatabaseHandler
							.getRecordingByUuidByUser((String) p.getUuid(), userId);
				}

				if (recording == null) {
					recording = CommonUtils
							.formRecrdingMetaFromPresentationWithIdAlsoAdded(item
									.getPresentation());
				}

				// Inserting at the item's position in the sorted list keeps the recordings
				// parallel to the items.
				playlistRecordings.add(playlist.getItems().indexOf(item),
						recording);

			}

		}

		if (allGood) {

			updateItemsOrderInThePlaylist();

			setRecordingsList();
		}
	}

	/**
	 * Sets each item's order to the index of the recording with the same uuid; for recordings [B,
	 * A], item A gets 1 and B gets 0. Items with no matching recording keep their order.
	 */
	private void updateItemsOrderInThePlaylist() {
		for (PlaylistItemDTOParcelable item : playlist.getItems()) {
			for (RecordingMeta recordingMeta : playlistRecordings) {
				if (item.getPresentation() != null
						&& item.getPresentation().getUuid()
								.equals(recordingMeta.getUuid())) {
					item.setItemOrder(playlistRecordings
							.indexOf(recordingMeta));
					break;
				}
			}
		}
	}

	/**
	 * Menu for draggable child views. Only recordings whose published value is 3 get entries, and
	 * add-to and remove are left out in read-only mode.
	 */
	@Override
	public void onOptionsMenuOnClicked(View anchorView,
			final CustomDragArrangeLinearLayout.DragableChildView dragableChildView) {
		final RecordingMeta recording = dragableChildView.getRecording();
		PopupMenu recOptionsPopup = new PopupMenu(PlaylistActivity.this,
				anchorView);
		Menu menu = recOptionsPopup.getMenu();

		if (recording.getIsPublished()
				.intValue() == 3) {
			menu.add(0, 1, 0,
					PlaylistActivity.this.getResources().getString(R.string.share));
			menu.add(0, 2, 0,
					PlaylistActivity.this.getResources().getString(R.string.copy_link));
			if (!openedAplaylistLink) {
				menu.add(0, 3, 0,
						PlaylistActivity.this.getResources().getString(R.string.add_to));
			}
			if (!openedAplaylistLink) {
				menu.add(0, 4, 0,
						PlaylistActivity.this.getResources().getString(R.string.remove));
			}
		}

		recOptionsPopup
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 1:
							CommonUtils.showShareMenu(PlaylistActivity.this,
									recording);
							break;
						case 2:
							String recording_link = "http://share.example/watch/"
									+ recording.getUuid();

							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"LC_Recording", recording_link);
							clipboard.setPrimaryClip(clip);

							Toast toast = Toast.makeText(PlaylistActivity.this,
									getResources().getString(
											R.string.copy_link_to_clipboard),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						case 3:

							CommonUtils.addToPlaylist(PlaylistActivity.this,
									recording, new Messenger(handler),playlist.getId().intValue(),playlist);
							break;
						case 4:
							// Removal is local: the recording and its first matching item go,
							// orders are renumbered, and Update and Reset appear so the change can
							// be saved or undone.
							playlistRecordings
									.remove(dragableChildView.getRecording());
							Iterator<PlaylistItemDTOParcelable> itr = playlist.getItems().iterator();
							while(itr.hasNext()){
								PlaylistItemDTOParcelable itemDel = itr.next();
								if(itemDel.getPresentation().getUuid().equals(dragableChildView.getRecording().getUuid())){
									itr.remove();
									break;
								}
							}

							updateItemsOrderInThePlaylist();
							setRecordingsList();
							loadThumbnailImage();
							showUpdateBtnsLayout();
							break;
						}
						return true;
					}

				});
		recOptionsPopup.show();

	}

	/**
	 * Lists playlist titles with a new-playlist entry first.
	 */
	private void addToPlaylist(final RecordingMeta recording) {

		List<String> playlistTitles = new ArrayList<String>();
		for (PlaylistDTOParcelable playlist : Playlists.getInstance()
				.getPlaylistsList()) {
			if (playlist.getTitle() != null) {
				playlistTitles.add(playlist.getTitle());
			}
		}

		playlistTitles
				.add(0,
						"+ "
								+ getResources().getString(
										R.string.new_playlist));

		CharSequence[] playlistOptions = new CharSequence[playlistTitles.size()];
		playlistOptions = playlistTitles.toArray(playlistOptions);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				PlaylistActivity.this.getResources().getString(R.string.add_to_playlist))
		.setItems(playlistOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The new-playlist entry starts a fresh activity carrying the recording under the
				// add-recording key and closes this one.
				if (which == 0) {
					Intent playlistIntent = new Intent(PlaylistActivity.this,
							PlaylistActivity.class);
					playlistIntent.putExtra("ADD_RECORDING", recording);
					PlaylistActivity.this.startActivity(playlistIntent);					
					PlaylistActivity.this.finish();
				} else {
					PlaylistDTOParcelable playlistAddTo = (PlaylistDTOParcelable) Playlists
							.getInstance().getPlaylistsList().get(which);

					String TGTOfUser = PreferenceManager
							.getDefaultSharedPreferences(
									PlaylistActivity.this
											.getApplicationContext())
							.getString("CASTGC", null);

					if (TGTOfUser != null) {
						AsyncAddToPlaylistTask createNewPlaylist = new AsyncAddToPlaylistTask(
								new Messenger(handler));

						createNewPlaylist.execute(playlistAddTo.getUuid(),
								recording.getUuid(), playlist.getId(),
								TGTOfUser);
					}
				}
			}
		});
		builder.create().show();

	}

	/**
	 * Same menu as the overload above, for adapter rows.
	 */
	@Override
	public void onOptionsMenuOnClicked(View anchorView,
			final RecordingMeta recording) {
		PopupMenu recOptionsPopup = new PopupMenu(PlaylistActivity.this,
				anchorView);
		Menu menu = recOptionsPopup.getMenu();

		if (recording.getIsPublished()
				.intValue() == 3) {
			menu.add(0, 1, 0,
					PlaylistActivity.this.getResources().getString(R.string.share));
			menu.add(0, 2, 0,
					PlaylistActivity.this.getResources().getString(R.string.copy_link));
			if (!openedAplaylistLink) {
				menu.add(0, 3, 0,
						PlaylistActivity.this.getResources().getString(R.string.add_to));
			}
			if (!openedAplaylistLink) {
				menu.add(0, 4, 0,
						PlaylistActivity.this.getResources().getString(R.string.remove));
			}
		}

		recOptionsPopup
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 1:
							CommonUtils.showShareMenu(PlaylistActivity.this,
									recording);
							break;
						case 2:
							String recording_link = "http://share.example/watch/"
									+ recording.getUuid();

							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"LC_Recording", recording_link);
							clipboard.setPrimaryClip(clip);

							Toast toast = Toast.makeText(PlaylistActivity.this,
									getResources().getString(
											R.string.copy_link_to_clipboard),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						case 3:
							CommonUtils.addToPlaylist(PlaylistActivity.this,
									recording, new Messenger(handler),playlist.getId().intValue(),playlist);
							break;
						case 4:
							// Removal here also redraws the header through reloadPlaylist, so the
							// count and duration follow.
							playlistRecordings.remove(recording);
							Iterator<PlaylistItemDTOParcelable> itr = playlist.getItems().iterator();
							while(itr.hasNext()){
								PlaylistItemDTOParcelable itemDel = itr.next();
								if(itemDel.getPresentation().getUuid().equals(recording.getUuid())){
									itr.remove();
									break;
								}
								
							}
							updateItemsOrderInThePlaylist();
							setRecordingsList();
							loadThumbnailImage();
							reloadPlaylist();
							showUpdateBtnsLayout();
							break;
						}
						return true;
					}

				});
		recOptionsPopup.show();
	}

	/**
	 * Fetches categories and queues the create form.
	 */
	private void createNewPlaylist() {
		getCategoriesFromServer(CREATE_PLAYLIST);
	}

	/**
	 * Shows Update and Reset except in read-only mode. For a playlist without a uuid, Reset is
	 * hidden because no snapshot from a server load exists yet.
	 */
	private void showUpdateBtnsLayout() {
		if (!openedAplaylistLink) {
			showUpdateBtns(true);

			if (playlist.getUuid() == null) {
				if(incomingRecording != null) {
					finalDoneBtn.setText(getResources().getString(R.string.done));
				} else {
					finalDoneBtn.setText(getResources().getString(R.string.done));
				}
				finalResetBtn.setVisibility(View.GONE);
			} else {
				finalDoneBtn.setText(getResources().getString(R.string.udpate));
			}
		}
	}

	/**
	 * Takes the reset snapshot right after a server load. Fields are copied by reference, except
	 * items and recordings, which go into new lists holding the same objects.
	 */
	private void preProcessing() {
		playlistBeforeUpdate = new PlaylistDTOParcelable();
		playlistBeforeUpdate.setId(playlist.getId());
		playlistBeforeUpdate.setTitle(playlist.getTitle());
		playlistBeforeUpdate.setDescription(playlist.getDescription());
		playlistBeforeUpdate.setVisibility(playlist.getVisibility());
		playlistBeforeUpdate.setCategories(playlist.getCategories());
		playlistBeforeUpdate.setItems(new ArrayList<PlaylistItemDTOParcelable>(playlist.getItems()));
		playlistBeforeUpdate.setUuid(playlist.getUuid());
		playlistBeforeUpdate.setCreator(playlist.getCreator());
		playlistBeforeUpdate.setLanguage(playlist.getLanguage());
		playlistBeforeUpdate.setCreateTime(playlist.getCreateTime());
		playlistBeforeUpdate.setModificationTime(playlist
				.getModificationTime());
		playlistBeforeUpdate.setIsRemoved(playlist.getIsRemoved());
		playlistBeforeUpdate.setVersion(playlist.getVersion());

		playlistRecordingsBeforeUpdate = new ArrayList<RecordingMeta>();
		playlistRecordingsBeforeUpdate.addAll(playlistRecordings);
	}

	/**
	 * Both open the in-page details form, with the activity passed as every listener.
	 */
	private void showToCreate(Context context, PlaylistDTOParcelable playlist, List<Category> ctgriesList, Object listener) {
		show(context, playlist, ctgriesList, CREATE_PLAYLIST, (CreatePlaylistListener) listener, null, (CancelledListener) listener);
	}

	private void showToUpdate(Context context, PlaylistDTOParcelable playlist, List<Category> ctgriesList, Object listener) {
		show(context, playlist, ctgriesList, EDIT_JUST_DETAILS, null, (UpdatePlaylistDetailsListener) listener, (CancelledListener) listener);
	}

	/**
	 * Fills the details form from playlist and wires Done and Cancel for the given purpose. Done
	 * writes the form back into playlist and then calls createPlaylist or updatePlaylistDetails.
	 * The categoriesList parameter shadows the field.
	 */
	private void show(Context context, final PlaylistDTOParcelable playlist, final List<Category> categoriesList, final int purpose,
			final CreatePlaylistListener createPlaylistListener, final UpdatePlaylistDetailsListener updatePlaylistDetailsListener,
			final CancelledListener cancelledListener) {

		gridViewSwitcher.setDisplayedChild(PLAYLIST_SCREEN_DETAILS);

		View descDialogView = findViewById(R.id.playlistDetailsFormLayout);

		final EditText titleTextView = (EditText) descDialogView
				.findViewById(R.id.titleTextView);
		final EditText descTextView = (EditText) descDialogView
				.findViewById(R.id.rec_descText);
		final TextView recTitleVerifyText = (TextView) descDialogView
				.findViewById(R.id.recDescVerifyText);
		final ImageView recTitleVerifyImage = (ImageView) descDialogView
				.findViewById(R.id.recDescVerifyImage);

		final Spinner categorySpinner = (Spinner) descDialogView
				.findViewById(R.id.playlistDetailsCategorySpinner);

		final Spinner visibilitySpinner = (Spinner) descDialogView
				.findViewById(R.id.visibilitySpinner);

		// Both flags are reset on every show because the form starts from the playlist's existing
		// values. Done is enabled only for a title that is not blank; the title watcher re-checks
		// it on each edit.
		isTitleOK = playlist.getTitle() != null && playlist.getTitle().trim().length() > 0;
		isVisbilityOK = true;
		detailsDoneBtn.setEnabled(isTitleOK);

		titleTextView.setText(playlist.getTitle());
		descTextView.setText(playlist.getDescription());

		// Picks the spinner row whose name matches the first category, ignoring case. With no
		// match, the last row is used.
		int currentRecCategory = -1;

		List<String> categories = new ArrayList<String>();
		if (categoriesList != null) {
			for (Category cat : categoriesList) {
				categories.add(cat.getName());
				if (playlist.getCategories() != null
						&& !playlist.getCategories().isEmpty()
						&& playlist.getCategories().get(0) != null
						&& cat.getName().equalsIgnoreCase(
								playlist.getCategories().get(0).getName())) {
					currentRecCategory = (categories.size() - 1);
				} 
			}
		}

		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, categories);
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		categorySpinner.setAdapter(categoryAdapter);

		if (currentRecCategory == -1) {
			currentRecCategory = categories.size() - 1;
		}

		categorySpinner.setSelection(currentRecCategory);

		int currentRecVisibility = -1;

		List<String> visibilityList = new ArrayList<String>();

		// PRIVATE is left out of the choices. With no match, row 1 is preselected.
		for (RecordingVisibility rv : RecordingVisibility.values()) {
			if (rv != RecordingVisibility.PRIVATE) {
				visibilityList.add(rv.name());
				if (playlist.getVisibility() != null
						&& rv.name().equalsIgnoreCase(
								playlist.getVisibility().name())) {
					currentRecVisibility = (visibilityList.size() - 1);
				}
			}
		}

		ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, visibilityList);
		visibilityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		visibilitySpinner.setAdapter(visibilityAdapter);

		if (currentRecVisibility == -1) {
			currentRecVisibility = 1;
		}

		visibilitySpinner.setSelection(currentRecVisibility);

		String btnText = "";
		String titleText = "";

		if (purpose == EDIT_JUST_DETAILS) {
			btnText = getResources().getString(
					R.string.udpate);
			titleText = getResources().getString(R.string.edit_details);
		} else if (purpose == CREATE_PLAYLIST) {
			if(incomingRecording == null) {
			btnText = getResources().getString(
					R.string.add_recordings);
			} else {
			btnText = getResources().getString(R.string.done);
			}
			titleText = getResources().getString(
					R.string.create_playlist);
		}
		detailsDoneBtn.setText(btnText);

		// Each call rebinds the shared Done and Cancel buttons to this purpose and this form
		// state.
		detailsDoneBtn.setOnClickListener(null);
		detailsCancelBtn.setOnClickListener(null);

		detailsDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playlist.setTitle(titleTextView.getText().toString().trim());
				playlist.setDescription(descTextView.getText().toString()
						.trim());
				// Row p maps to values()[p + 1], which lines up with the list only while PRIVATE
				// is the first enum constant.
				playlist.setVisibility(RecordingVisibility.values()[visibilitySpinner
						.getSelectedItemPosition() + 1]);
				playlist.setCategories(new ArrayList<Category>());
				// The position indexes categoriesList directly. This relies on the spinner names
				// having been built from this same list in the same order. An empty list leaves
				// no category selected.
				if (categoriesList != null && categorySpinner.getSelectedItemPosition() >= 0) {
					playlist.getCategories().add(categoriesList.get(categorySpinner
							.getSelectedItemPosition()));
				}

				switch (purpose) {
				case EDIT_JUST_DETAILS:
					updatePlaylistDetails(playlist);
					break;
				case CREATE_PLAYLIST:
					createPlaylist(playlist);
					break;
				}

			}
		});
		detailsCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel on a playlist without a uuid closes the screen. On a saved one it drops
				// queued steps, restores the snapshot and returns to the page.
				if (playlist.getUuid() == null) {
					PlaylistActivity.this.finish();
				} else {
					onCancelled();
					gridViewSwitcher
							.setDisplayedChild(PLAYLIST_SCREEN_PLAYLIST_PAGE);
				}
			}
		});

		// Keeps the keyboard closed when the form appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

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
				// A blank title disables Done. A non-blank title enables it while visibility is
				// OK.
				String tempRecDesc = s.toString().trim();

				if (tempRecDesc.length() > 0) {

					recTitleVerifyText.setText("");
					recTitleVerifyImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.rec_title_ok));

					isTitleOK = true;

					if (isTitleOK && isVisbilityOK) {
						detailsDoneBtn.setEnabled(true);
					}

				} else {
					recTitleVerifyText.setText(getResources().getString(
							R.string.error_empty));
					isTitleOK = false;
					recTitleVerifyImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.rec_title_not_ok));

					detailsDoneBtn.setEnabled(false);
				}
			}
		});
	}

	/**
	 * During a fling the adapter holds back image loading. When the list slows or stops, it loads
	 * images for the rows on screen.
	 */
	@Override
	public void scrollStateChanged(int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			playListItemsAdapter.setScrolling(true);
		} else {
			playListItemsAdapter.setScrolling(false);
			playListItemsAdapter.loadImagesForVisbileItems();
		}
	}
}
