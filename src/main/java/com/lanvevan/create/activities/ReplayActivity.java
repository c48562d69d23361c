/*
 * Plays back a recording: a background task decodes events.json and checks the resource files,
 * then a 50 ms timer advances a seek bar sized to the narration audio, and each tick runs the
 * events now due through DrawViewReplay or a VideoView. Recordings come from a local path in the
 * intent, from a URI or UUID that GetRecordingFilesFromServerService downloads, its result
 * arriving by broadcast or as SharedPreferences flags, or from a playlist. Pen events, image
 * states and backgrounds are kept per page id and swapped on EventSetActivePage. Seeking forward
 * runs events up to the target; seeking back over 100 ms replays from the start.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.lanvevan.create.R;
import com.lanvevan.create.adapters.ReplayPlaylistItemsAdapter;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.ReplayFromServerExternalRec;
import com.lanvevan.create.events.OnCommitPenDrawEventListener;
import com.lanvevan.create.events.OnUnableToReplayEventListener;
import com.lanvevan.create.events.PasswordEnteredListener;
import com.lanvevan.create.events.WrongResourceIdBugFixListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Dimension;
import com.lanvevan.create.pojo.ImageResourceState;
import com.lanvevan.create.pojo.ReplayTracker;
import com.lanvevan.create.pojo.ResourceState;
import com.lanvevan.create.pojo.UncommittedEvent;
import com.lanvevan.create.pojo.VideoResourceState;
import com.lanvevan.create.services.GetRecordingFilesFromServerService;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.SpeechRecorderAndPlayer;
import com.lanvevan.create.utils.manage.recordings.AsyncGetRecordingDetailsTask;
import com.lanvevan.create.views.DrawViewReplay;
import com.lanvevan.create.widgets.CustomProgressDialog;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.EventClearAllImages;
import com.lanvevan.present.dto.shared.EventClearAllPenDraw;
import com.lanvevan.present.dto.shared.EventClearPage;
import com.lanvevan.present.dto.shared.EventClearPath;
import com.lanvevan.present.dto.shared.EventClearResource;
import com.lanvevan.present.dto.shared.EventCreateImage;
import com.lanvevan.present.dto.shared.EventCreatePage;
import com.lanvevan.present.dto.shared.EventCreateShape;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.EventCreateVideo;
import com.lanvevan.present.dto.shared.EventLaserPointer;
import com.lanvevan.present.dto.shared.EventPdfEnd;
import com.lanvevan.present.dto.shared.EventPdfStart;
import com.lanvevan.present.dto.shared.EventPenDraw;
import com.lanvevan.present.dto.shared.EventPenErase;
import com.lanvevan.present.dto.shared.EventSetActivePage;
import com.lanvevan.present.dto.shared.EventTransformImage;
import com.lanvevan.present.dto.shared.EventTransformPage;
import com.lanvevan.present.dto.shared.EventTransformShape;
import com.lanvevan.present.dto.shared.EventTransformText;
import com.lanvevan.present.dto.shared.EventTransformVideo;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.PageBackgroundType;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.Resource;
import com.lanvevan.present.dto.shared.ResourceImage;
import com.lanvevan.present.dto.shared.ResourceShape;
import com.lanvevan.present.dto.shared.ResourceVideo;
import com.lanvevan.present.dto.shared.SequencePen;
import com.lanvevan.present.dto.shared.SequenceTransformShape;
import com.lanvevan.present.dto.shared.SequenceTransformText;
import com.lanvevan.present.dto.shared.SequenceTransformVideo;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class ReplayActivity extends Activity implements OnCommitPenDrawEventListener,
        OnUnableToReplayEventListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PasswordEnteredListener, WrongResourceIdBugFixListener {

    /**
     * Intent extra carrying a recording UUID. When present, the recording is treated as type 2 and
     * is loaded at once if a synced copy is recorded in the database; otherwise it is downloaded
     * first.
     */
    public static final String PUBLIC_REC_UUID_PARAM = "PUBLIC_REC_UUID";

    /**
     * Stays null until a recording has loaded and newPageInitializations looks it up. Cleanup code
     * touches it only when anyProblemToReplayTheRecording is false, and that flag is cleared on
     * the same success path.
     */
    private DrawViewReplay activeDrawView;
    private VideoView activeVideoView;
    private SeekBar replaySeekBar;
    private ImageButton playButton, pauseButton;
    private Button backToRecBtn;
    private TextView recTitleTxt;
    private DrawerLayout replayDrawerLayout;
    private ListView replayPlaylistItemListView;
    private ReplayPlaylistItemsAdapter replayPlaylistItemsAdapter;
    /**
     * replayTimer ticks the seek bar every 50 ms once play is first pressed. topBarAnimationTimer
     * holds the pending 3000 ms task from animateTopBar and is cancelled on touch or teardown.
     */
    private Timer replayTimer, topBarAnimationTimer;
    private TimerTask replayTimerTask;
    private Handler handler;
    private Animation slideDown, slideUp;
    private View topBar, replayRightDrawerView, replayBoardAndControlsView;
    private ToggleButton replayRightDrawerBtn;
    /**
     * One dialog is reused for the downloading, opening and preparing messages, so each new
     * message first dismisses or replaces the dialog that is showing.
     */
    private AlertDialog recProgressDialog;
    private AlertDialog pwdDialog;
    /**
     * Shown while a seek is being caught up. The replay loop dismisses it once no due event is
     * left before the seek target.
     */
    private ProgressDialog busySeekingDialog;
    private LayoutInflater inflater;
    /**
     * Only sizes the wait before auto-play in GetRecordingAndEverythingRelated: 700 ms per page.
     */
    private int totalPages;
    /**
     * The active page starts at 1 and resetAllBitmapsAndResources sets it back to 1. The retained
     * page id is -1 when none is set. LoadBitmapsAsyncTask sets it to the page activated next, and
     * clearBitmapsForImageResourcesOfCurrentPage skips that page.
     */
    private int currentActivePageId = 1, pageIdForWhichBitmapsNeedToBeRetained = -1;
    /**
     * Progress at which events were last run. The seek handler compares it with the new target to
     * choose between running forward, resetting, or doing nothing.
     */
    private int prevSeekBarProgress;
    /**
     * waitingForVideoToLoad freezes both the timer and the replay loop until onPrepared clears it.
     * seekVideoToCurrentPosition marks a seek target that falls inside the visible video. The page
     * flag is set in newPageInitializations and cleared by the draw view's loading callback.
     */
    private boolean waitingForVideoToLoad, seekVideoToCurrentPosition, waitingForAPageToBeInitialized;
    /**
     * seekFromUser makes onPrepared seek the video to the bar position. seekUserTouchInProgress
     * freezes ticks and the replay loop while the thumb is dragged. busyPerformingTasksForSeek
     * keeps the seek dialog up until the events have caught up.
     */
    private boolean seekFromUser, seekUserTouchInProgress, busyPerformingTasksForSeek;
    private long seekToPosition;
    private String dirPathToRecording;
    private List<Event> events;
    /**
     * Recent pen strokes that are not yet merged into a page's committed list. onCommitNeeded
     * trims the stack before each push, so it never holds more than 16. EventClearPath pops the
     * newest stroke.
     */
    private Stack<UncommittedEvent> uncommittedPenEvents;
    /**
     * Committed pen draw and erase events for each page id. They are used to repaint the pen
     * bitmap when a page becomes active again, and EventClearAllPenDraw clears them.
     */
    private HashMap<Integer, ArrayList<Event>> penDrawAndEraseEventsForPages;
    /**
     * Image states saved when a page is left and restored when it is activated again. A null entry
     * means the page has no saved state.
     */
    private HashMap<Integer, ArrayList<ResourceState>> pagesImageResourceStates;
    /**
     * Six floats for each page: background resource id (-1 for none), x, y, colour, width and
     * height. EventCreatePage writes the entry, and the entry must exist before EventSetActivePage
     * or an image EventTransformPage reads it.
     */
    private HashMap<Integer, ArrayList<Float>> pagesBgs;
    /**
     * Resource id mapped to its decoded object: a Bitmap for images or an SVG for shapes. Image
     * entries are null while unloaded in the per-page format. The same map is handed to the draw
     * view.
     */
    private HashMap<Integer, Object> resources;
	/**
	 * Image resources grouped by the page id they belong to. The map is filled only when every
	 * image resource carries a page id.
	 */
	private HashMap<Integer, ArrayList<ResourceImage>> pagesBackgroundResources;
    private Recording recording;//recording will get its data from JSON
    /**
     * Replay cursor: index of the current event, step within that event's sequence, the ms time of
     * the next task compared with the seek bar progress, and a flag for all events done.
     */
    private ReplayTracker replayTracker;
    private SpeechRecorderAndPlayer speechRecorderAndPlayer;
    private boolean isReplayPaused, isReplayFinished, isUnderReplayMode;
    /**
     * Set once any image resource has no page id. All bitmaps are then decoded up front, and
     * per-page loading and releasing are skipped.
     */
    private boolean isOldJson = false;
    private RecordingsDatabaseHandler recordingsDatabaseHandler;
    /**
     * Holds the autoboxed id from the intent; the -1 default is turned into null.
     */
    private Object recordingId = null;
    /**
     * Recording time in ms at which the visible video started, or -1 when none is shown. The seek
     * bar position minus this value gives the video position.
     */
    private long latestVideoStartTime = -1;
    private boolean isVideoViewPrepared;
    private boolean isFromHomeScreen = false;
    private ReplayActivityHandler replayActivityHandler = new ReplayActivityHandler(this);

    /**
     * Scale from recording coordinates to view pixels. Both factors are always equal, which keeps
     * the aspect ratio.
     */
    private float adjustX = 1.0f, adjustY = 1.0f;
    /**
     * Pen canvas size captured the first time dimensions are computed. Later recordings in a
     * playlist are scaled into the same box.
     */
    private Dimension originalDimensionsOfDrawView = null;
    /**
     * Stays true until GetRecordingAndEverythingRelated succeeds. It decides whether closing runs
     * closeReplay or only avoidMemoryLeaks, and whether cleanup may touch the draw view.
     */
    private boolean anyProblemToReplayTheRecording = true;
    /**
     * UUIDs that have reached getRecording in this activity. Listed UUIDs skip the server
     * authorisation request when their synced copy is opened again.
     */
    private List<String> alreadyAuthorisedUuids;
    private RecordingMeta currentlyReplayingRecording;
    private boolean isReplayingAPlaylist = false;
    private List<RecordingMeta> recordingsListToBePlayed = null;
    private Intent syncFromServerIntent = null;
    /**
     * Makes getRecording run once per recording. playRecording and the resource id rewrite reset
     * it to load again.
     */
    private boolean replayAlreadyPrepared;

    private SyncingRecordingReceiver syncingRecordingReceiver;
    private IntentFilter syncIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title request above must come before setContentView, since Android rejects window
        // features requested after content is added.
        setContentView(R.layout.activity_replay);
        recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
        alreadyAuthorisedUuids = new ArrayList<String>();
        currentlyReplayingRecording = new RecordingMeta();
        replayAlreadyPrepared = false;
        isReplayingAPlaylist = false;
        Intent intent = getIntent();
        isFromHomeScreen = intent.getBooleanExtra("fromHomeScreen", false);
        // With the default of 3 pages, the player waits 2100 ms after loading before pressing
        // play.
        totalPages = intent.getIntExtra("totalPages", 3);//default is 3 pages
        // Register this if you want to receive replies to your syncing requests
    	registerSyncReceiver();
        // The views, the player and the maps must exist before a recording is loaded below
        initializeEverything();
        // Listeners are attached only after initializeEverything, because they dereference the
        // animations and views it looks up.
        createHandlers();

    	// Check whether the activity was launched via external URI or not
        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            String host = data.getHost();
            // Check if it is a proper URI or not
            if ((scheme != null && scheme.equalsIgnoreCase("lensoocreate") && host != null && host.equalsIgnoreCase("watch"))
                    || (host != null && host.equalsIgnoreCase("replay.app.example"))
                    || (host != null && host.equalsIgnoreCase("download.app.example"))
                    ) {
                // Any accepted URI marks the recording as type 2, fetched by UUID, and sets
                // isFromHomeScreen. Files are then read from the folders without the temp segment.
                currentlyReplayingRecording.setIsExternalRecording(2);
                isFromHomeScreen = true;
                // Get the Recording UUID
                List<String> params = data.getPathSegments();
                // The last path segment is taken as the UUID. A URI without path segments is
                // accepted but starts no load.
                if (params != null && !params.isEmpty()) {
                    currentlyReplayingRecording.setUuid(params.get(params.size() - 1));
                    if (currentlyReplayingRecording.getUuid() == null) {
                        anyProblemToReplayTheRecording = true;
                        unableToReplay(getResources().getString(R.string.error_replay_files_missing));
                    }
                    else {
                        // A synced copy is loaded directly only when its UUID was already
                        // authorised here; otherwise the server is asked first. A copy not yet
                        // synced is downloaded, and the result reaches SyncingRecordingReceiver.
                        if (recordingsDatabaseHandler.isReplayFromServerExternalRecAlreadySynced(
                                currentlyReplayingRecording.getUuid())) {
                        	// If recording is already synced, there's no need to synchronize again
                        	if (alreadyAuthorisedUuids.contains(currentlyReplayingRecording.getUuid())){
                        		getRecording();
                        	}
                        	else {
                        		checkIfPrivateAndIsAuthorised(null);
                        	}
                        }
                        else {
                            syncRecording(null);
                        }
                    }
                }
            }
        }
        
        // Unlike the URI path, a UUID passed as an extra skips the authorisation request when its
        // copy is already synced.
        if (intent.getStringExtra(PUBLIC_REC_UUID_PARAM) != null) {
        	currentlyReplayingRecording.setIsExternalRecording(2);
            isFromHomeScreen = true;
        	currentlyReplayingRecording.setUuid(intent.getStringExtra(PUBLIC_REC_UUID_PARAM));
        	if (recordingsDatabaseHandler.isReplayFromServerExternalRecAlreadySynced(
                    currentlyReplayingRecording.getUuid())) {
	        	getRecording();
        	}
        	else {
                syncRecording(null);
            }
        }

        // Playlist mode: the first item becomes the current recording and every item is passed to
        // downloadRecordingFilesFromServer. Downloads for later items can therefore start while
        // the first one plays.
        if (intent.getBooleanExtra("PLAYLIST", false)) {
            isReplayingAPlaylist = true;
            String playlistTitle = intent.getStringExtra("PLAYLIST_TITLE");
            String playlistCreator = intent.getStringExtra("PLAYLIST_CREATOR");
            ((TextView) findViewById(R.id.replayPlaylistTitle)).setText((playlistTitle == null) ? " " : playlistTitle);
            ((TextView) findViewById(R.id.replayPlaylistCreator))
                                            .setText((playlistCreator == null) ? " " : playlistCreator);
            recordingsListToBePlayed = intent.getParcelableArrayListExtra("PLAYLIST_RECS");
            initializePlaylistRightDrawer();
            handleListOfRecordingsToBePlayed(recordingsListToBePlayed);
        }
        else {
            // Type 1 is the only case where the path, id and title come from the intent. The URI
            // and UUID paths above set type 2 and skip this branch.
            if (currentlyReplayingRecording.getIsExternalRecording() == 1) {
                dirPathToRecording = intent.getStringExtra("recordingPath");
                recordingId = intent.getIntExtra("recordingId", -1);
                // getIntExtra returns an int that is boxed into the Object field, so the cast is
                // to Integer.
                if ((Integer) recordingId == -1) {
                    recordingId = null;
                }
                currentlyReplayingRecording.setId(recordingId == null ? null : (Integer) recordingId);
                currentlyReplayingRecording.setTitle(intent.getStringExtra("recordingTitle"));
                getRecording();
            }
        }
        
        // The drawer and its toggle exist only for playlists; otherwise the drawer is locked shut
        // so it cannot be swiped open.
        if (isReplayingAPlaylist) {
        	replayRightDrawerBtn.setVisibility(View.VISIBLE);
            replayDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else {
        	replayRightDrawerBtn.setVisibility(View.GONE);
            replayDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Short toast placed 100 px above the bottom edge.
     */
    private void alertUserWithToastMsg(String msg) {
        Toast toast = (Toast.makeText(ReplayActivity.this, msg, Toast.LENGTH_SHORT));
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }

    /**
     * Binds the playlist to the drawer list. It does nothing outside playlist mode or when the
     * intent carried no list.
     */
    private void initializePlaylistRightDrawer() {
        if (isReplayingAPlaylist && recordingsListToBePlayed != null) {
            replayPlaylistItemsAdapter = new ReplayPlaylistItemsAdapter(this);
            replayPlaylistItemsAdapter.setRecordingsList(recordingsListToBePlayed);
            replayPlaylistItemListView.setAdapter(replayPlaylistItemsAdapter);
        }
    }

    /**
     * A null list loads nothing. Only the first item is copied into currentlyReplayingRecording;
     * the others are only handed to the download logic.
     */
    private void handleListOfRecordingsToBePlayed(List<RecordingMeta> recordings) {
        if (recordings != null) {
            isFromHomeScreen = true;
            for (RecordingMeta recording : recordings) {
                if (recordings.indexOf(recording) == 0) {
                    currentlyReplayingRecording.setId(recording.getId());
                    currentlyReplayingRecording.setUuid(recording.getUuid());
                    currentlyReplayingRecording.setTitle(recording.getTitle());
                    currentlyReplayingRecording.setIsExternalRecording(recording.getIsExternalRecording());
                }
                downloadRecordingFilesFromServer(recording);
            }
        }
    }

    /**
     * Acts on the stored sync status of one recording. Status 3 loads it, status 2 only shows
     * progress, and any other status needs a network connection, stores status 2 and starts the
     * download service. Only the recording that is currently playing gets a dialog or a load;
     * other playlist items only have their download started.
     */
    private void downloadRecordingFilesFromServer(RecordingMeta recording) {
        if (recording.getIsExternalRecording() == 1) {
            if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                // The path is set only for the current recording, because getRecording passes
                // dirPathToRecording to the loader.
                dirPathToRecording = GlobalConstants.PATH_TO_SAVED_RECS + "/" + recording.getId();
            }
            RecordingMeta latestVersionOfThisRecordingFromDb =
                    recordingsDatabaseHandler.getRecordingById(recording.getId());
            // The list entry came from the intent, so its sync status is replaced by the value now
            // stored in the database before the branches below compare it.
            recording.setIsSyncedWithServer(latestVersionOfThisRecordingFromDb.getIsSyncedWithServer());
            // Status 3 loads the recording, but only if it is the one selected for playing. Other
            // playlist items wait until onCompletedReplay or a click selects them.
            if (recording.getIsSyncedWithServer() == 3) {
                if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                    getRecording();
                }
            }
            else if (recording.getIsSyncedWithServer() == 2) {
                if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                    String msg = getResources().getString(R.string.downloading_files);
                    if (isReplayingAPlaylist) {
                        msg = getResources().getString(R.string.now_playing) + " '"
                                + recording.getTitle() + "'. "
                                + getResources().getString(R.string.downloading_files);
                    }
                    recProgressDialog = CustomProgressDialog.show(this, "",
                            msg, true);
                    recProgressDialog.setCancelable(false);
                    recProgressDialog.setCanceledOnTouchOutside(false);
                }
            }
            else {
                // Any other status needs a connection; without one the user gets the download
                // error and the activity finishes on OK.
                if (!isConnectedToInternet()) {
                    notifyUserUnableToLoadReplay();
                }
                else {
                    // Status 2 is saved before the service starts, so a later call for the same
                    // recording takes the waiting branch instead of starting a second download.
                    recording.setIsSyncedWithServer(2);
                    recordingsDatabaseHandler.saveRecording(recording, false);
                    syncFromServerIntent = new Intent(this, GetRecordingFilesFromServerService.class);
                    syncFromServerIntent.putExtra("RECORDING", recording);
                    startService(syncFromServerIntent);
                    if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                        String msg = getResources().getString(R.string.downloading_files);
                        if (isReplayingAPlaylist) {
                            msg = getResources().getString(R.string.now_playing) + " '"
                                    + recording.getTitle() + "'. "
                                    + getResources().getString(R.string.downloading_files);
                        }
                        recProgressDialog = CustomProgressDialog.show(this, "",
                                msg, true);
                        recProgressDialog.setCancelable(false);
                        recProgressDialog.setCanceledOnTouchOutside(false);
                    }
                }
            }
        }
        else if (recording.getIsExternalRecording() == 2) {
            // Type 2 recordings are tracked by UUID in a separate table, with their own sync
            // status.
            ReplayFromServerExternalRec replayFromServerExternalRec =
                    recordingsDatabaseHandler.getReplayFromServerExternalRecByUuid(recording.getUuid());
            // With no stored row, or a row with status 1, the download is started.
            if (replayFromServerExternalRec == null ||
                    replayFromServerExternalRec.getSyncStatus() == 1) {
                if (!isConnectedToInternet()) {
                    notifyUserUnableToLoadReplay();
                }
                else {
                    // A new row with status 2 is saved before the service starts, so later calls
                    // for this UUID only show the progress dialog.
                    replayFromServerExternalRec = new ReplayFromServerExternalRec();
                    replayFromServerExternalRec.setRecUuid(recording.getUuid());
                    replayFromServerExternalRec.setSyncStatus(2);
                    recordingsDatabaseHandler.saveReplayFromServerExternalRec(replayFromServerExternalRec);
                    syncFromServerIntent = new Intent(this, GetRecordingFilesFromServerService.class);
                    syncFromServerIntent.putExtra("EXTERNAL_REC", true);
                    syncFromServerIntent.putExtra("RECORDING_UUID", recording.getUuid());
                    startService(syncFromServerIntent);
                    if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                        String msg = getResources().getString(R.string.downloading_files);
                        if (isReplayingAPlaylist) {
                            msg = getResources().getString(R.string.now_playing) + " '"
                                    + recording.getTitle() + "'. "
                                    + getResources().getString(R.string.downloading_files);
                        }
                        recProgressDialog = CustomProgressDialog.show(this, "",
                                msg, true);
                        recProgressDialog.setCancelable(false);
                        recProgressDialog.setCanceledOnTouchOutside(false);
                    }
                }
            }
            else if (replayFromServerExternalRec.getSyncStatus() == 3) {
                if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                    if (alreadyAuthorisedUuids.contains(currentlyReplayingRecording.getUuid())) {
                        getRecording();
                    }
                    else {
                        checkIfPrivateAndIsAuthorised(null);
                    }
                }
            }
            else if (replayFromServerExternalRec.getSyncStatus() == 2) {
                if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                    String msg = getResources().getString(R.string.downloading_files);
                    if (isReplayingAPlaylist) {
                        msg = getResources().getString(R.string.now_playing) + " '"
                                + recording.getTitle() + "'. "
                                + getResources().getString(R.string.downloading_files);
                    }
                    recProgressDialog = CustomProgressDialog.show(this, "",
                            msg, true);
                    recProgressDialog.setCancelable(false);
                    recProgressDialog.setCanceledOnTouchOutside(false);
                }
            }
        }
    }

    /**
     * Runs when the seek bar reaches its maximum. In a playlist it finds the current item by UUID
     * and starts the next one; after the last item nothing more happens.
     */
    private void onCompletedReplay() {
        if (isReplayingAPlaylist && recordingsListToBePlayed != null) {
            for (RecordingMeta recording : recordingsListToBePlayed) {
                if (recording.getUuid().equals(currentlyReplayingRecording.getUuid())) {
                    int indexOfCurrentlyPlayedRecording = recordingsListToBePlayed.indexOf(recording);
                    if (indexOfCurrentlyPlayedRecording != recordingsListToBePlayed.size() - 1) {
                        RecordingMeta nextRecordingInTheList =
                                recordingsListToBePlayed.get(indexOfCurrentlyPlayedRecording + 1);
                        currentlyReplayingRecording.setId(nextRecordingInTheList.getId());
                        currentlyReplayingRecording.setUuid(nextRecordingInTheList.getUuid());
                        currentlyReplayingRecording.setTitle(nextRecordingInTheList.getTitle());
                        currentlyReplayingRecording.setIsExternalRecording(
                                                            nextRecordingInTheList.getIsExternalRecording());
                        // The board is hidden until the delayed runnable in
                        // GetRecordingAndEverythingRelated shows the next recording.
                        replayBoardAndControlsView.setVisibility(View.INVISIBLE);
                        playRecording(nextRecordingInTheList);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Switches the playlist to another item: highlights it, clears the previous drawing and
     * cursor, and gives the next recording fresh resource maps. The draw view keeps the old map
     * until newPageInitializations hands it the new one. Only used in playlist mode, where the
     * adapter and list exist.
     */
    private void playRecording(RecordingMeta recording) {
        replayPlaylistItemsAdapter.setSelectedItemPosition(
                recordingsListToBePlayed.indexOf(recording));
        replayPlaylistItemsAdapter.notifyDataSetChanged();
        // Cleared so the getRecording reached through downloadRecordingFilesFromServer loads the
        // new item.
        replayAlreadyPrepared = false;
        resetAllBitmapsAndResources();
        resources = new HashMap<Integer, Object>();
        pagesBackgroundResources = new HashMap<Integer, ArrayList<ResourceImage>>();
        // Local recordings live in a folder named by id; getRecording replaces this path for type
        // 2 recordings.
        dirPathToRecording = GlobalConstants.PATH_TO_SAVED_RECS + "/" + recording.getId();
        if (currentlyReplayingRecording.getTitle() != null) {
            recTitleTxt.setText(currentlyReplayingRecording.getTitle());
        }
        downloadRecordingFilesFromServer(recording);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_replay, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recordingsDatabaseHandler != null)
            recordingsDatabaseHandler.closeDatabase();
        // Pausing here means the play button is shown on return. The timer keeps ticking but does
        // nothing while isReplayPaused holds.
        if(speechRecorderAndPlayer.getSpeechPlayer() != null)
            pauseReplay();

        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // catch then drops the receiver so registerSyncReceiver builds a new one.
        try {
            if (syncingRecordingReceiver != null) {
                this.unregisterReceiver(syncingRecordingReceiver);
            }
    	}
    	catch (Exception e) {
    		syncingRecordingReceiver = null;
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database is closed in onPause and onStop, so it is reopened on every return.
        if (recordingsDatabaseHandler != null && !recordingsDatabaseHandler.isDatabaseOpen()) {
            recordingsDatabaseHandler.openDatabase();
        }
        // Register to receive the broadcasts from the downloading service
        registerSyncReceiver();
        // A sync result that arrived while this activity was not listening is left in SharedPreferences
        // Pick it up, replay or report the error, and remove the respective shared preferences
        if (currentlyReplayingRecording.getIsExternalRecording() == 2 &&
                currentlyReplayingRecording.getUuid() != null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // A success flag loads the recording; an error flag closes the progress dialog and
            // shows the download error. Both flags are removed afterwards, so each stored result
            // is acted on once.
            if (preferences.getBoolean("SyncRecSuccessUuid_" + currentlyReplayingRecording.getUuid(), false)) {
                getRecording();
            }
            else if (preferences.getBoolean("SyncRecErrorUuid_" + currentlyReplayingRecording.getUuid(), false)) {
                if (recProgressDialog != null && recProgressDialog.isShowing()) {
                    recProgressDialog.dismiss();
                }
                notifyUserUnableToLoadReplay();
            }
            removeParamFromSharedPreferences("SyncRecSuccessUuid_" + currentlyReplayingRecording.getUuid());
            removeParamFromSharedPreferences("SyncRecErrorUuid_" + currentlyReplayingRecording.getUuid());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closed here too, since onPause may be skipped before onStop only on some paths; the null
        // check covers teardown, which sets the handler to null.
        if (recordingsDatabaseHandler != null)
            recordingsDatabaseHandler.closeDatabase();
    }

    private void initializeEverything() {
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
        anyProblemToReplayTheRecording = true;
        topBar = findViewById(R.id.topBarReplay);
        backToRecBtn = (Button) findViewById(R.id.backToRecButton);
        recTitleTxt = (TextView) findViewById(R.id.replayRectitleTxt);
        replayDrawerLayout = (DrawerLayout) findViewById(R.id.replayDrawerLayout);
        replayPlaylistItemListView = (ListView) findViewById(R.id.replayPlaylistView);
        replayRightDrawerView = findViewById(R.id.replayRightDrawerView);
        replayRightDrawerBtn = (ToggleButton) findViewById(R.id.replayRightDrawerBtn);
        playButton = (ImageButton) findViewById(R.id.playButton);
        pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        replaySeekBar = (SeekBar) findViewById(R.id.replaySeekBar);
        inflater = LayoutInflater.from(this);

        // An empty placeholder recording lets the audio player be built now.
        // GetRecordingAndEverythingRelated replaces it, and the events, once the JSON is decoded.
        recording = new Recording();
        speechRecorderAndPlayer = new SpeechRecorderAndPlayer(recording);
        events = recording.getEvents();
        handler = new Handler();
        replayTracker = new ReplayTracker();
        isReplayPaused = false;
        isReplayFinished = false;
        isUnderReplayMode = false;
        waitingForAPageToBeInitialized = false;
        // Per-page state maps start empty; resetAllBitmapsAndResources clears the first three but
        // keeps the map objects.
        penDrawAndEraseEventsForPages = new HashMap<Integer, ArrayList<Event>>();
        pagesImageResourceStates = new HashMap<Integer, ArrayList<ResourceState>>();
        resources = new HashMap<Integer, Object>();
        pagesBgs = new HashMap<Integer, ArrayList<Float>>();
        pagesBackgroundResources = new HashMap<Integer, ArrayList<ResourceImage>>();
        uncommittedPenEvents = new Stack<UncommittedEvent>();

        // Controls are visible but disabled, with pause hidden. The play button is enabled just
        // before the automatic click, and that click enables all three controls.
        displayReplayControls(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        replaySeekBar.setEnabled(true);
        enableReplayControls(false);
    }


    @Override
    public void onBackPressed() {
       // super.onBackPressed finishes the activity, but the rest of this method still runs.
       // Cleanup depends on whether a recording had loaded.
       super.onBackPressed();
        if (!anyProblemToReplayTheRecording) {
            closeReplay();
        }
        else {
            avoidMemoryLeaks();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	try {
            if (syncingRecordingReceiver != null) {
                this.unregisterReceiver(syncingRecordingReceiver);
            }
    	}
    	catch (Exception e) {
    		syncingRecordingReceiver = null;
    	}
        // Both steps touch the draw view only after a successful load, because activeDrawView
        // stays null otherwise.
        avoidMemoryLeaks();
        destroyAllBitmaps();
    }

    /**
     * Closes the database and drops its handler, cancels both timers and dismisses every dialog.
     * After a successful load it also clears the drawing, cursor and resource maps. It can run
     * twice, from closeReplay and then onDestroy, because each step checks for null or tests a
     * flag first.
     */
    private void avoidMemoryLeaks() {
        {
        	if (recordingsDatabaseHandler != null) {
                recordingsDatabaseHandler.closeDatabase();
            }
            // Set to null after closing; onPause and onStop check for null before using it.
            recordingsDatabaseHandler = null;

            if (replayTimer != null) {
                replayTimer.cancel();
            }
            if (topBarAnimationTimer != null) {
                topBarAnimationTimer.cancel();
            }
            if (recProgressDialog != null && recProgressDialog.isShowing()) {
                recProgressDialog.dismiss();
            }
            if (busySeekingDialog != null && busySeekingDialog.isShowing()) {
                busySeekingDialog.dismiss();
            }
            if (pwdDialog != null && pwdDialog.isShowing()) {
                pwdDialog.dismiss();
            }

            if (!anyProblemToReplayTheRecording) {
                resetAllBitmapsAndResources();
                if (activeDrawView.getAllResources() != null) {
                    activeDrawView.getAllResources().clear();
                }
                resources.clear();
            }
        }
    }

    /**
     * Releases the pen and undo bitmaps of the draw view. Each canvas is dropped before its bitmap
     * is recycled and nulled, so nothing keeps drawing into recycled memory.
     */
    private void destroyAllBitmaps() {
        if (!anyProblemToReplayTheRecording) {
            activeDrawView.setmCanvas(null);
            
            if(activeDrawView.getmPenBitmap()!=null)
            	activeDrawView.getmPenBitmap().recycle();
            
            activeDrawView.setmPenBitmap(null);


            activeDrawView.setmRedoUndoPenCanvas(null);
            
            if(activeDrawView.getmRedoUndoPenBitmap()!=null)
            	activeDrawView.getmRedoUndoPenBitmap().recycle();
            
            activeDrawView.setmRedoUndoPenBitmap(null);
        }
    }

    private void createHandlers() {
        // The slide-in shows the top bar and, once finished, schedules the delayed task in
        // animateTopBar.
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                topBar.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                animateTopBar();
            }
        });

        slideUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                topBar.setVisibility(View.GONE);
            }
        });

        // Same cleanup as the back key.
        backToRecBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!anyProblemToReplayTheRecording) {
                    closeReplay();
                }
                else {
                    avoidMemoryLeaks();
                }
                finish();
            }
        });

        // The first press, or the first after a finished replay, resets the drawing, cancels any
        // old timer, starts and prepares the audio, and builds a new seek bar timer. Later presses
        // only resume the audio player and the video.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Keep the screen on during replay
            	if (activeDrawView != null) {
            		activeDrawView.setKeepScreenOn(true);
            	}
                if (!isUnderReplayMode) {
                    resetAllBitmapsAndResources();
                    if (replayTimer != null) {
                        replayTimer.cancel();
                    }
                    // The player is started and prepared before prepareReplaySeekBar, which reads
                    // its duration to set the seek bar maximum.
                    speechRecorderAndPlayer.startSpeechPlaying();
                    speechRecorderAndPlayer.prepareSpeechPlayer(isFromHomeScreen);
                    prepareReplaySeekBar();
                }

                isReplayPaused = false;

                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

                // On a fresh start loopSpeechPlaying is used; when resuming inside a replay, the
                // existing player is restarted where it was paused.
                if (!isUnderReplayMode) {
                    speechRecorderAndPlayer.loopSpeechPlaying(isFromHomeScreen);
                }
                else {
                    speechRecorderAndPlayer.getSpeechPlayer().start();
                }

                if (activeVideoView != null) {
                    activeVideoView.start();
                }
                // toggleReplayStatus sets this back to false when a replay finishes, so the next
                // press starts from the beginning.
                isUnderReplayMode = true;
                enableReplayControls(true);

                topBar.getVisibility();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pauseReplay();
            	if (activeDrawView != null) {
            		activeDrawView.setKeepScreenOn(false);
            	}
            }
        });
        
        // Switching items marks the current replay finished so timer ticks stop running its
        // events. The audio is stopped before playRecording loads the chosen recording.
        replayPlaylistItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecordingMeta recording = (RecordingMeta) parent.getAdapter().getItem(position);
                isReplayFinished = true;
                pauseReplay();
                speechRecorderAndPlayer.stopSpeechPlaying();
                toggleReplayStatus();
                replayDrawerLayout.closeDrawer(replayRightDrawerView);
                currentlyReplayingRecording.setId(recording.getId());
                currentlyReplayingRecording.setUuid(recording.getUuid());
                currentlyReplayingRecording.setTitle(recording.getTitle());
                currentlyReplayingRecording.setIsExternalRecording(recording.getIsExternalRecording());
                playRecording(recording);
			}
		});
        
        // The toggle opens or closes the drawer and swaps its icon. The drawer listener below
        // keeps the toggle in step when the drawer is swiped.
        replayRightDrawerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (replayRightDrawerBtn.isChecked()){
					replayDrawerLayout.openDrawer(replayRightDrawerView);
					replayRightDrawerBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rec_browser_menu_on_btn));
				} else{
					replayDrawerLayout.closeDrawer(replayRightDrawerView);
					replayRightDrawerBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rec_browser_menu_btn));
				}
			}
		});
        
        replayDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerOpened(View v) {
				if (v.equals(replayRightDrawerView)){
					replayRightDrawerBtn.setChecked(true);
					replayRightDrawerBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rec_browser_menu_on_btn));
				}
			}
			
			@Override
			public void onDrawerClosed(View v) {
				if (v.equals(replayRightDrawerView)){
					replayRightDrawerBtn.setChecked(false);
					replayRightDrawerBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_rec_browser_menu_btn));
				}
			}
		});
    }

    // Remove shared preferences
    private void removeParamFromSharedPreferences(String paramName) {
        // commit writes synchronously, so the flag is gone before anything reads preferences
        // again.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(paramName);
        editor.commit();
    }

    // In the case the download of a recording from server fails
    private void notifyUserUnableToLoadReplay() {
        // Uses reason 1, the default that CommonUtils turns into the generic download error text.
        notifyUserUnableToLoadReplay(1);
    }

    /**
     * Modal error whose OK button finishes the activity. CommonUtils chooses the message from the
     * reason, with the download error string passed as the fallback text.
     */
    private void notifyUserUnableToLoadReplay(int errorReason) {
        AlertDialog.Builder notPublishedDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.title_replay_error))
                .setMessage(CommonUtils.getErrorReasonMsg(this, errorReason, getResources().getString(R.string.error_replay_download_files)))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                anyProblemToReplayTheRecording = true;
                                finish();
                            }
                        });
        notPublishedDialog.show();
    }

    // Register and receive callbacks from the source that you might request to sync recordings
    private void registerSyncReceiver() {    	 
    	 // The filter and the receiver are built once and reused, so later registrations use the
    	 // same receiver object.
    	 if (syncIntentFilter == null) {
    		 syncIntentFilter = new IntentFilter("com.lanvevan.create.activities.intent.action.SYNC_RECORDING_RESPONSE");
             syncIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	 }
    	 if (syncingRecordingReceiver == null) {
    		 syncingRecordingReceiver = new SyncingRecordingReceiver();
    	 }
         registerReceiver(syncingRecordingReceiver, syncIntentFilter);
    }
    
    // Check if there's internet connectivity and if yes, sync recordings
    // Pass on the password too, if any, that was entered by the user for opening a private recording
    private void syncRecording(String passwordIfAny) {
        // Starts the download service for the current UUID, adding the password when the user
        // entered one, and shows a progress dialog. The result comes back to
        // SyncingRecordingReceiver, which dismisses that dialog.
        if (!isConnectedToInternet()) {
            notifyUserUnableToLoadReplay();
        }
        else {
            syncFromServerIntent = new Intent(this, GetRecordingFilesFromServerService.class);
            syncFromServerIntent.putExtra("EXTERNAL_REC", true);
            syncFromServerIntent.putExtra("RECORDING_UUID", currentlyReplayingRecording.getUuid());
            if (passwordIfAny != null) {
                syncFromServerIntent.putExtra("REC_PASSWORD", passwordIfAny);
            }
            startService(syncFromServerIntent);
            recProgressDialog = CustomProgressDialog.show(this, "",
                    getResources().getString(R.string.downloading_files), true);
            recProgressDialog.setCancelable(false);
            recProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    // Check if the user is authorised to play a recording, used in the case of private recordings
    private void checkIfPrivateAndIsAuthorised(String passwordIfAny) {
        // Asks the server for the recording's details before a synced copy is opened. A non-empty
        // password marks the request as private. The reply reaches ReplayActivityHandler, which
        // either shows a password prompt or loads the recording.
        if (!isConnectedToInternet()) {
            notifyUserUnableToLoadReplay();
        }
        else {
            // Make a call to server to see if the user is authorised
            RecordingMeta tempRecForChecking = new RecordingMeta();
            tempRecForChecking.setUuid(currentlyReplayingRecording.getUuid());
            // Try and check with password, if any
            if (passwordIfAny != null && !passwordIfAny.isEmpty()) {
                tempRecForChecking.setVisibility(RecordingVisibility.PRIVATE);
                tempRecForChecking.setPassword(passwordIfAny);
            }
            
            // A stored CASTGC token, when present, is passed as a second argument; without it only
            // the recording is sent.
            String TGTOfUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("CASTGC", null);
            if (TGTOfUser != null) {
                // The reply is delivered as a Message through this Messenger to the handler, which
                // holds the activity only weakly.
                new AsyncGetRecordingDetailsTask(this, new Messenger(replayActivityHandler))
                        .execute(tempRecForChecking, TGTOfUser);
            }
            else {
            	new AsyncGetRecordingDetailsTask(this, new Messenger(replayActivityHandler))
                .execute(tempRecForChecking);
            }
            if (recProgressDialog != null && recProgressDialog.isShowing()) {
                recProgressDialog.dismiss();
            }
            // The opening dialog is not shown over a password prompt that is already visible.
            if (pwdDialog == null || !pwdDialog.isShowing()) {
                recProgressDialog = CustomProgressDialog.show(this, "",
                        getResources().getString(R.string.opening), true);
                recProgressDialog.setCancelable(false);
                recProgressDialog.setCanceledOnTouchOutside(false);
            }
        }
    }

    // Check whether there's a valid network connection
    private boolean isConnectedToInternet() {
        // True only when an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Order matters: the audio and video are paused first, isReplayFinished stops timer ticks from
     * running events, then resources are released and the audio is stopped.
     */
    private void closeReplay() {
        pauseReplay();
        isReplayFinished = true;
        avoidMemoryLeaks();
        speechRecorderAndPlayer.stopSpeechPlaying();
    }

    /**
     * Wires the draw view to the decoded recording and the shared resources map, sets its scale
     * and listeners, and hides the video view until EventCreateVideo shows it. It runs only after
     * a successful load.
     */
    private void newPageInitializations() {
        waitingForAPageToBeInitialized = true;
        replayBoardAndControlsView = findViewById(R.id.replayBoardAndControlsLayout);
        activeDrawView = (DrawViewReplay) findViewById(R.id.drawViewReplay);
        activeDrawView.setRecording(recording);
        activeDrawView.setAllResources(resources);
        activeDrawView.setCanDraw(false);
        
        activeDrawView.setOnCommitPenDrawEventListener(this);
        activeDrawView.setOnUnableToReplayEventListener(this);
        activeDrawView.setWrongResourceIdBugFixListener(this);
        // Reads the decoded recording's width and height, so it must run after
        // GetRecordingAndEverythingRelated has replaced the placeholder recording.
        determineTheReplayDimensions();
        
        activeDrawView.setOnLoadingCompletionListener(new DrawViewReplay.OnLoadingCompletionListener() {
			
			@Override
			public void onLoadingCompleted(boolean resourceFilesLoadedCorrectly, int pageWidth, int pageHeight) {
				waitingForAPageToBeInitialized = false;
			}
		});

        activeVideoView = (VideoView) findViewById(R.id.videoViewReplay);
        activeVideoView.setVisibility(View.INVISIBLE);
        activeVideoView.setOnPreparedListener(this);
    }

    /**
     * Fits the recording into the pen canvas while keeping its aspect ratio. Width is tried first,
     * height when that overflows. For a 1600x900 canvas and a 1280x960 recording: 1600/1280 = 1.25
     * gives height 1200, which is over 900, so the scale becomes 900/960 = 0.9375 and the board is
     * 1200x900.
     */
    private void determineTheReplayDimensions() {
        try {
            // Captured once, so later recordings are fitted into the first canvas size rather than
            // into an already shrunken view.
            if (originalDimensionsOfDrawView == null) {
                originalDimensionsOfDrawView = new Dimension(activeDrawView.getmPenCanvas().getWidth(), activeDrawView.getmPenCanvas().getHeight());
            }
            adjustX = originalDimensionsOfDrawView.getWidth() * 1.0f / recording.getWidth();
            adjustY = adjustX;
            int newHeight = (int) (recording.getHeight() * adjustY);

            // Width-limited case: a 800x400 recording in that canvas scales by 2 to 1600x800 and
            // keeps the width factor.
            if (newHeight > originalDimensionsOfDrawView.getHeight()) {
                adjustY = (originalDimensionsOfDrawView.getHeight() * 1.0f / recording.getHeight());
                adjustX = adjustY;
            }

            int newWidth = (int) (recording.getWidth() * adjustX);
            newHeight = (int) (recording.getHeight() * adjustY);

            // The background layout and the draw view both get the scaled size, so images and
            // strokes line up with the page.
            RelativeLayout bgRelativeLayout = (RelativeLayout) findViewById(R.id.bgRelativeLayout);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) bgRelativeLayout.getLayoutParams();
            rlp.width = newWidth;
            rlp.height = newHeight;
            bgRelativeLayout.setLayoutParams(rlp);
            bgRelativeLayout.invalidate();
            ((View) bgRelativeLayout.getParent()).invalidate();

            activeDrawView.getLayoutParams().width = newWidth;
            activeDrawView.getLayoutParams().height = newHeight;
            activeDrawView.invalidate();
            // The draw view gets the same factors used here for the video view, so both scale
            // recorded coordinates alike.
            activeDrawView.setAdjustX(adjustX);
            activeDrawView.setAdjustY(adjustY);
            activeDrawView.setActualWidthNeeded(newWidth);
            activeDrawView.setActualHeightNeeded(newHeight);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayReplayControls(int visibilityOption) {
        playButton.setVisibility(visibilityOption);
        pauseButton.setVisibility(visibilityOption);
        replaySeekBar.setVisibility(visibilityOption);
    }

    private void enableReplayControls(boolean isEnabled) {
        playButton.setEnabled(isEnabled);
        pauseButton.setEnabled(isEnabled);
        replaySeekBar.setEnabled(isEnabled);
    }

    /**
     * Pauses the video and the audio and shows the play button. The 50 ms timer keeps running but
     * skips its work while isReplayPaused holds.
     */
    private void pauseReplay() {
        if (activeVideoView != null && activeVideoView.isPlaying()) {
            activeVideoView.pause();
        }
        if (speechRecorderAndPlayer.getSpeechPlayer() != null)
            speechRecorderAndPlayer.getSpeechPlayer().pause();

        isReplayPaused = true;

        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Registers a new page: an empty pen list, no saved image states, and a background entry with
     * id -1, or with the image resource id when the page uses an image background. The colour is
     * applied at once. Like the other single-step events, it then moves the cursor to the next
     * event.
     */
    private void performEventCreatePage(
            EventCreatePage eventCreatePage,
            ReplayTracker replayTracker, boolean computeTimeGap) {

        activeDrawView.setBgColor(eventCreatePage.getColor());
        penDrawAndEraseEventsForPages.put(eventCreatePage.getPageID(), new ArrayList<Event>());
        // These entries are reset first; the background entry is replaced below.
        pagesImageResourceStates.put(eventCreatePage.getPageID(), null);
        pagesBgs.put(eventCreatePage.getPageID(), null);

        ArrayList<Float> bgsTemp = new ArrayList<Float>();
        bgsTemp.add(-1f);
        bgsTemp.add(eventCreatePage.getX());
        bgsTemp.add(eventCreatePage.getY());
        bgsTemp.add(Float.valueOf(eventCreatePage.getColor()));
        bgsTemp.add(Float.valueOf(eventCreatePage.getWidth()));
        bgsTemp.add(Float.valueOf(eventCreatePage.getHeight()));

        // A missing image resource opens the error dialog inside getResourceFromRecordingResources
        // and leaves the solid-colour entry.
        if (eventCreatePage.getBackgroundType() == PageBackgroundType.image) {

            ResourceImage ri = (ResourceImage) getResourceFromRecordingResources(eventCreatePage.getResourceID());
            if (ri != null) {
                bgsTemp.clear();
                bgsTemp.add(Float.valueOf(ri.getId()));
                bgsTemp.add(eventCreatePage.getX());
                bgsTemp.add(eventCreatePage.getY());
                bgsTemp.add(Float.valueOf(eventCreatePage.getColor()));
                bgsTemp.add(Float.valueOf(eventCreatePage.getWidth()));
                bgsTemp.add(Float.valueOf(eventCreatePage.getHeight()));
            }
        }
        pagesBgs.put(eventCreatePage.getPageID(), bgsTemp);


        // Single-step event: no sub-steps inside it.
        replayTracker.setMaxEventSubTaskCounter(
                0);

        // The next task time becomes the next event's start time. For start times 0, 1200 and 3400
        // with the cursor at 1, the next time is 3400, and the loop waits until progress reaches
        // it. The last event instead sets the all-done flag. The counter moves on either way.
        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Saves the outgoing page's image states and background, then loads the target page's
     * committed pen strokes, image states and background into the draw view. The target page must
     * have a background entry from EventCreatePage, or reading it fails. In the per-page format,
     * images of other pages are released and the target page's images are decoded in the
     * background.
     */
    private void performEventSetActivePage(
            EventSetActivePage eventSetActivePage,
            ReplayTracker replayTracker, boolean computeTimeGap) {

        // The current page's image states are saved even when the same page is activated again.
        pagesImageResourceStates.put(currentActivePageId, activeDrawView.getImageResources());

        if (currentActivePageId != eventSetActivePage.getPageID()) {
            ArrayList<Float> bgsTemp = new ArrayList<Float>();
            // Read from the draw view before currentActivePageId changes, so the outgoing page
            // keeps the background as last drawn, including transforms.
            bgsTemp.add((float) activeDrawView.getBgResourceId());
            bgsTemp.add(activeDrawView.getBgImageX());
            bgsTemp.add(activeDrawView.getBgImageY());
            bgsTemp.add((float) activeDrawView.getBgColor());
            bgsTemp.add(activeDrawView.getBgImageWidth());
            bgsTemp.add(activeDrawView.getBgImageHeight());
            pagesBgs.put(currentActivePageId, bgsTemp);
            
            // Per-page format only: the background id is cleared and other pages' bitmaps are
            // released, except the page marked as activated next.
            if (!isOldJson){
                activeDrawView.setBgResourceId(-1);
            	clearBitmapsForImageResourcesOfCurrentPage(currentActivePageId);
            }
        }

        currentActivePageId = eventSetActivePage.getPageID();
        activeDrawView.setActivePageNumber(currentActivePageId);
        
        // The draw view shares the same uncommitted stack, so strokes still pending stay visible
        // on the undo canvas across page switches.
        activeDrawView.setUncommittedPenEvents(uncommittedPenEvents);
        activeDrawView.updatemPenBitmapWithTheCommittedPenDrawsOfThisPage(
                penDrawAndEraseEventsForPages.get(currentActivePageId));
        
        // A page with no saved states, or one removed by EventClearPage, starts with an empty
        // image list.
        if (pagesImageResourceStates.get(currentActivePageId) != null) {
            activeDrawView.setImageResources(pagesImageResourceStates.get(currentActivePageId));
        }
        else {
            activeDrawView.setImageResources(new ArrayList<>());
        }
        // The bitmaps are decoded on an AsyncTask, so this returns before they are in the
        // resources map. The event is passed along so the page activated next is preloaded too.
        if (!isOldJson){
        	loadBitmapsForImageResourcesOfCurrentPage(currentActivePageId, eventSetActivePage);
        }
        
        // Indexes follow the layout of pagesBgs: 1 and 2 are x and y, 4 and 5 width and height, 0
        // the resource id, 3 the colour.
        activeDrawView.setBgImageX(
                pagesBgs.get(currentActivePageId).get(1));

        activeDrawView.setBgImageY(
                pagesBgs.get(currentActivePageId).get(2));

        activeDrawView.setBgImageWidth(
                pagesBgs.get(currentActivePageId).get(4));

        activeDrawView.setBgImageHeight(
                pagesBgs.get(currentActivePageId).get(5));

        activeDrawView.setBgResourceId(pagesBgs.get(currentActivePageId).get(0).intValue());

        activeDrawView.setBgColor(pagesBgs.get(currentActivePageId).get(3).intValue());
        // Repaints the undo canvas from the uncommitted stack over the page just restored.
        activeDrawView.refreshRedoUndoCanvas();
        

        replayTracker.setMaxEventSubTaskCounter(
                0);

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Changes the page background. An image background stores a new six-value entry for the
     * event's page and applies the entry of the active page. A solid background only resets the
     * offset and clears the resource id; its colour is already set from the event.
     */
    private void performEventTransformPage(
            EventTransformPage eventTransformPage,
            ReplayTracker replayTracker, boolean computeTimeGap) {

        activeDrawView.setBgColor(eventTransformPage.getColor());

        if (eventTransformPage.getBackgroundType() == PageBackgroundType.image) {

            ResourceImage ri = (ResourceImage) getResourceFromRecordingResources(eventTransformPage.getResourceID());
            if (ri != null) {

                ArrayList<Float> bgsTemp = new ArrayList<Float>();

                bgsTemp.add(Float.valueOf(ri.getId()));
                bgsTemp.add(eventTransformPage.getX());
                bgsTemp.add(eventTransformPage.getY());
                bgsTemp.add(Float.valueOf(eventTransformPage.getColor()));
                bgsTemp.add(Float.valueOf(eventTransformPage.getWidth()));
                bgsTemp.add(Float.valueOf(eventTransformPage.getHeight()));

                // Nothing is stored when the resource id is unknown, and
                // getResourceFromRecordingResources has already shown the error dialog.
                pagesBgs.put(eventTransformPage.getPageID(), bgsTemp);
            }

            activeDrawView.setBgImageX(pagesBgs.get(currentActivePageId).get(1));
            activeDrawView.setBgImageY(pagesBgs.get(currentActivePageId).get(2));
            activeDrawView.setBgImageWidth(pagesBgs.get(currentActivePageId).get(4));
            activeDrawView.setBgImageHeight(pagesBgs.get(currentActivePageId).get(5));
            activeDrawView.setBgResourceId(pagesBgs.get(currentActivePageId).get(0).intValue());

        }
        else if (eventTransformPage.getBackgroundType() == PageBackgroundType.solid) {
            activeDrawView.setBgImageX(0f);
            activeDrawView.setBgImageY(0f);
            activeDrawView.setBgResourceId(-1);
        }




        replayTracker.setMaxEventSubTaskCounter(
                0);

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Drops the saved image states and the background entry of the page. Its committed pen strokes
     * stay in penDrawAndEraseEventsForPages.
     */
    private void performEventClearPage(EventClearPage eventClearPage, ReplayTracker replayTracker, boolean computeTimeGap) {
        pagesImageResourceStates.remove(eventClearPage.getPageID());
        pagesBgs.remove(eventClearPage.getPageID());

        replayTracker.setMaxEventSubTaskCounter(0);

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Removes the newest uncommitted stroke and repaints the undo canvas. Strokes already
     * committed into the page bitmap cannot be removed this way, and an empty stack pops nothing.
     */
    private void performEventClearPath(EventClearPath eventClearPath, ReplayTracker replayTracker, boolean computeTimeGap) {
        if (uncommittedPenEvents.size() > 0) {
            uncommittedPenEvents.pop();
        }
        activeDrawView.refreshRedoUndoCanvas();
        replayTracker.setMaxEventSubTaskCounter(
                0);

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Shows a video that is still running at the current progress. The audio is paused and
     * waitingForVideoToLoad stops ticks until onPrepared starts both again. The duration comes
     * from the file's metadata: a video starting at 5000 ms and lasting 8000 ms still plays at
     * progress 12000, and onPrepared seeks it to 7000; at 14000 it is skipped and the audio
     * resumes.
     */
    public void performEventCreateVideo(EventCreateVideo eventCreateVideo, ReplayTracker replayTracker, boolean computeTimeGap) {

        waitingForVideoToLoad = true;
        speechRecorderAndPlayer.getSpeechPlayer().pause();

        replayTracker.setMaxEventSubTaskCounter(
                0);

        ResourceVideo ri = (ResourceVideo) getResourceFromRecordingResources(eventCreateVideo.getResourceID());

        if (ri != null) {

            // The retriever is released in finally, so the native resource is freed whether or not
            // reading metadata throws.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            String videoDuration;
            try {
                mediaMetadataRetriever.setDataSource(
                        dirPathToRecording + "/resources" + (isFromHomeScreen ? "" : "/temp") + "/" + ri.getMpegFile());
                videoDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }
            finally {
                try {
                    mediaMetadataRetriever.release();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ((eventCreateVideo.getStartTime() + Long.valueOf(videoDuration)) >= replaySeekBar.getProgress()) {
                VideoResourceState vrs = new VideoResourceState(
                        ri,
                        eventCreateVideo.getX() * adjustX,
                        eventCreateVideo.getY() * adjustY,
                        0,
                        eventCreateVideo.getWidth() * adjustX,
                        eventCreateVideo.getHeight() * adjustY,
                        0f,
                        false,
                        new Stack<>()
                );

                // prepared resets until onPrepared; the start time is what seeks and
                // onSeekComplete use to map the video position to the bar.
                isVideoViewPrepared = false;
                latestVideoStartTime = eventCreateVideo.getStartTime();

                activeVideoView.setX(eventCreateVideo.getX() * adjustX);
                activeVideoView.setY(eventCreateVideo.getY() * adjustY);

                ViewGroup.LayoutParams lp = activeVideoView.getLayoutParams();
                lp.width = (int) (eventCreateVideo.getWidth() * adjustX);
                lp.height = (int) (eventCreateVideo.getHeight() * adjustY);
                activeVideoView.setLayoutParams(lp);
                ((View) activeVideoView.getParent()).invalidate();

                activeVideoView.setVisibility(View.VISIBLE);
                activeVideoView.setVideoPath(dirPathToRecording + "/resources" + (isFromHomeScreen ? "" : "/temp") + "/" + ri.getMpegFile());
            }
            else { // Video need not be played here
                // Nothing to show, so the wait is lifted at once and audio resumes unless the user
                // paused.
                waitingForVideoToLoad = false;
                if (!isReplayPaused) {
                    speechRecorderAndPlayer.getSpeechPlayer().start();
                }
            }

            if (computeTimeGap) {
                if (replayTracker.getCurrentEventCounter() <
                        recording.getEvents().size() - 1) {
                    replayTracker.
                            setStartTimeForNextTask(
                                    recording.getEvents().get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
                }
                else {
                    replayTracker.setAreAllEventsPerformed(true);
                }
            }

            replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
            replayTracker.setCurrentEventSubTaskCounter(0);
        }
    }

    /**
     * Moves through the event's transform sequence one step per call. A step's getT is compared
     * with progress like an event start time. With three steps, calls at steps 0 and 1 schedule
     * the next step's time; the call at step 2 schedules the next event's start and resets the
     * step to 0. The last step of the last event sets the all-done flag.
     */
    public void performEventTransformVideo(EventTransformVideo eventTransformVideo, ReplayTracker replayTracker, boolean computeTimeGap) {

        List<SequenceTransformVideo> seqTrnsfrmVideosList;

        seqTrnsfrmVideosList = eventTransformVideo.getSequence();
        int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
        int eventCounter = replayTracker.getCurrentEventCounter();
        long timeGapForNextTask = 0;
        // The step count is kept on the cursor as its maximum step index, for example 2 for three
        // steps.
        int maxTaskCounter = seqTrnsfrmVideosList.size() - 1;
        transformTheVideo(seqTrnsfrmVideosList, subTaskCounter, null);

        if (computeTimeGap) {
            if (eventCounter == recording.getEvents().size() - 1 && subTaskCounter == maxTaskCounter) {
                replayTracker.setAreAllEventsPerformed(true);
            }
            else {
                timeGapForNextTask = 0;
                if (subTaskCounter < seqTrnsfrmVideosList.size() - 1) {
                    timeGapForNextTask = seqTrnsfrmVideosList.get(subTaskCounter + 1).getT();
                    subTaskCounter++;
                }
                else if (eventCounter < recording.getEvents().size() - 1) {
                    timeGapForNextTask = recording.getEvents().get(eventCounter + 1).getStartTime();
                    subTaskCounter = 0;
                    eventCounter++;
                }
            }
        }
        replayTracker.setCurrentEventCounter(eventCounter);
        replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
        replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
        replayTracker.setStartTimeForNextTask(timeGapForNextTask);
    }

    /**
     * Places the video view at the step's position and size, scaled by the same factors as the
     * board, then asks the parent to redraw.
     */
    private void transformTheVideo(List<SequenceTransformVideo> seqTrnsfrmVideos, final int pointCounter, ImageResourceState irs) {
        float currentX, currentY, currentWidth, currentHeight;

        currentX = (seqTrnsfrmVideos.get(pointCounter).getX() * adjustX);
        currentY
                = (seqTrnsfrmVideos.get(pointCounter).getY() * adjustY);
        currentWidth = (seqTrnsfrmVideos.get(pointCounter).getWidth() * adjustX);
        currentHeight = (seqTrnsfrmVideos.get(pointCounter).getHeight() * adjustY);
        seqTrnsfrmVideos.get(pointCounter).getRotation().floatValue();

        activeVideoView.setX(currentX);
        activeVideoView.setY(currentY);
        ViewGroup.LayoutParams lp = activeVideoView.getLayoutParams();
        lp.width = (int) currentWidth;
        lp.height = (int) currentHeight;
        activeVideoView.setLayoutParams(lp);
        ((View) activeVideoView.getParent()).invalidate();
    }

    /**
     * Clears a video resource: playback is stopped only after the view reached onPrepared, the
     * view is hidden, and the start time is reset to -1 so seeks no longer map to it.
     */
    public void performEventClearResource(EventClearResource eventClearResource, ReplayTracker replayTracker, boolean computeTimeGap) {
        replayTracker.setMaxEventSubTaskCounter(
                0);
        if (isVideoViewPrepared) {
            activeVideoView.stopPlayback();
        }
        activeVideoView.setVisibility(View.INVISIBLE);
        ((View) activeVideoView.getParent()).invalidate();

        latestVideoStartTime = -1;
        isVideoViewPrepared = false;

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                recording.getEvents().get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Marker event: only moves the cursor, with no visible change.
     */
    private void performEventPdfStart(
            EventPdfStart eventPdfStart,
            ReplayTracker replayTracker, boolean computeTimeGap) {

        replayTracker.setMaxEventSubTaskCounter(
                0);

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Marker event: only moves the cursor, like EventPdfStart.
     */
    private void performEventPdfEnd(
            EventPdfEnd eventPdfEnd,
            ReplayTracker replayTracker, boolean computeTimeGap) {

        replayTracker.setMaxEventSubTaskCounter(
                0);

        if (computeTimeGap) {
            if (replayTracker.getCurrentEventCounter() <
                    recording.getEvents().size() - 1) {
                replayTracker.
                        setStartTimeForNextTask(
                                events.get(replayTracker.getCurrentEventCounter() + 1).getStartTime());
            }
            else {
                replayTracker.setAreAllEventsPerformed(true);
            }
        }
        replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
        replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Direction 1 runs every event due at the current progress; direction 2 resets to the start
     * and, when paused, runs forward at once, since paused ticks do nothing. While playing, the
     * next timer tick catches up instead.
     */
    private void replay(int replayDirection) {

        switch (replayDirection) {
            // The loop stops when the next task lies after the progress, the replay has finished,
            // all events are done, a video is loading, or the user is dragging the thumb. An empty
            // event list never enters it.
            case 1:
                // START -> OVERLAPPING EVENTS
                while (
                        replayTracker.getStartTimeForNextTask() <= replaySeekBar.getProgress() &&
                                !isReplayFinished &&
                                !replayTracker.isAreAllEventsPerformed() &&
                                !waitingForVideoToLoad
                                && !seekUserTouchInProgress
                                && (replayTracker.getCurrentEventCounter() <= events.size() - 1 && !isReplayFinished)
                ) {
                    if (isReplayFinished) {
                        isReplayFinished = false;
                        toggleReplayStatus();
                    }

                    // No branch moves the cursor here; each perform call receives replayTracker,
                    // and the activity's own perform methods move it to the next event or step.
                    Event currentEvent = events.get(replayTracker.getCurrentEventCounter());
                    // Erase mode is set from the event type before dispatch, so the draw view
                    // paints or clears with the right mode.
                    if ((currentEvent instanceof EventPenErase)) {
                        activeDrawView.setEraseMode(true);
                    }
                    else {
                        activeDrawView.setEraseMode(false);
                    }

                    // Pending strokes are committed into the page list first, so they are cleared
                    // with the rest rather than left on the undo stack.
                    if (currentEvent instanceof EventClearAllPenDraw) {
                        manageAllUncommittedEvents();
                        penDrawAndEraseEventsForPages.get(
                                ((EventClearAllPenDraw) currentEvent).getPageId()).clear();
                        activeDrawView.performEventClearAllPenDraw(
                                (EventClearAllPenDraw) currentEvent,
                                replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventLaserPointer) {
                        activeDrawView.performEventLaserPointer(
                                (EventLaserPointer) currentEvent,
                                replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventPenDraw) {
                        activeDrawView.performEventPenDraw(
                                (EventPenDraw) currentEvent,
                                replayTracker, true, replaySeekBar.getProgress());
                        continue;
                    }
                    if (currentEvent instanceof EventPenErase) {
                        activeDrawView.performEventPenErase(
                                (EventPenErase) currentEvent,
                                replayTracker, true, replaySeekBar.getProgress());
                        continue;
                    }

                    if (currentEvent instanceof EventCreateImage) {
                        activeDrawView.performEventCreateImage((EventCreateImage) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventTransformImage) {
                        activeDrawView.performEventTransformImage((EventTransformImage) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventCreateShape) {
                        activeDrawView.performEventCreateShape((EventCreateShape) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventTransformShape) {
                        activeDrawView.performEventTransformShape((EventTransformShape) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventCreateText) {
                        activeDrawView.performEventCreateText((EventCreateText) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventTransformText) {
                        activeDrawView.performEventTransformText((EventTransformText) currentEvent, replayTracker, true);
                        continue;
                    }

                    if (currentEvent instanceof EventCreateVideo) {
                        performEventCreateVideo((EventCreateVideo) currentEvent, replayTracker, true);
                        continue;
                    }

                    if (currentEvent instanceof EventTransformVideo) {
                        performEventTransformVideo((EventTransformVideo) currentEvent, replayTracker, true);
                        continue;
                    }

                    if (currentEvent instanceof EventClearPath) {
                        performEventClearPath((EventClearPath) currentEvent, replayTracker, true);
                        continue;
                    }

                    if (currentEvent instanceof EventClearResource) {
                        // Videos live in the activity's VideoView, so clearing one is handled
                        // here; any other resource is cleared by the draw view.
                        if (getResourceFromRecordingResources(((EventClearResource) currentEvent).getResourceId()) instanceof ResourceVideo) {
                            performEventClearResource((EventClearResource) currentEvent, replayTracker, true);
                            continue;
                        }
                        else {
                            activeDrawView.performEventClearResource((EventClearResource) currentEvent, replayTracker, true);
                            continue;
                        }
                    }
                    // As with clearing pen draws, pending strokes are committed before the draw
                    // view clears all images.
                    if (currentEvent instanceof EventClearAllImages) {
                        manageAllUncommittedEvents();
                        activeDrawView.performEventClearAllResources(
                                (EventClearAllImages) currentEvent,
                                replayTracker, true);
                        continue;
                    }

                    if (currentEvent instanceof EventPdfStart) {
                        performEventPdfStart((EventPdfStart) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventPdfEnd) {
                        performEventPdfEnd((EventPdfEnd) currentEvent, replayTracker, true);
                        continue;
                    }


                    if (currentEvent instanceof EventCreatePage) {
                        performEventCreatePage((EventCreatePage) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventSetActivePage) {
                        performEventSetActivePage((EventSetActivePage) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventTransformPage) {
                        performEventTransformPage((EventTransformPage) currentEvent, replayTracker, true);
                        continue;
                    }
                    if (currentEvent instanceof EventClearPage) {
                        performEventClearPage((EventClearPage) currentEvent, replayTracker, true);
                        continue;
                    }
                    unableToReplay(getResources().getString(R.string.error_replay_new_version));
                    // An event this version cannot replay ends the replay of events; the loop stops.
                    replayTracker.setAreAllEventsPerformed(true);
                }
                // END -> OVERLAPPING EVENTS
                if (busyPerformingTasksForSeek && (
                        replayTracker.getStartTimeForNextTask() > replaySeekBar.getProgress() ||
                                replayTracker.isAreAllEventsPerformed()
                )) {
                    // The seek dialog closes once the replay has caught up: the next task lies
                    // after the target or nothing is left.
                    if (busySeekingDialog != null && busySeekingDialog.isShowing()) {
                        busySeekingDialog.dismiss();
                    }
                    busyPerformingTasksForSeek = false;
                }
                // One redraw per call, after all due events have run.
                activeDrawView.invalidate();
                break;

            case 2:
                resetAllBitmapsAndResources();
                if (isReplayPaused)
                    replay(1);
                break;
        }
    }

    /**
     * Returns to the state before any event ran: page 1, an empty uncommitted stack, a cleared
     * draw view, empty per-page maps, a zeroed cursor and a hidden video. The resources map is
     * kept, so replaying from the start reuses bitmaps and SVGs already decoded.
     */
    private void resetAllBitmapsAndResources() {
        currentActivePageId = 1;
        pageIdForWhichBitmapsNeedToBeRetained = -1;

        uncommittedPenEvents = new Stack<UncommittedEvent>();

        if (activeDrawView != null) {
            activeDrawView.setLaserMode(false);
            activeDrawView.clearAllImages();
            activeDrawView.clearCanvas();
            activeDrawView.getImageResources().clear();
            activeDrawView.setBgResourceId(-1);
            activeDrawView.invalidate();
        }

        penDrawAndEraseEventsForPages.clear();
        pagesImageResourceStates.clear();
        pagesBgs.clear();

        if (replayTracker != null) {
            replayTracker.setCurrentEventCounter(0);
            replayTracker.setCurrentEventSubTaskCounter(0);
            replayTracker.setMaxEventSubTaskCounter(0);
            replayTracker.setStartTimeForNextTask(0);
            replayTracker.setAreAllEventsPerformed(false);
        }

        isReplayFinished = false;

        if (activeVideoView != null) {
            if (activeVideoView.isPlaying() || isVideoViewPrepared) {
                activeVideoView.stopPlayback();
            }
            activeVideoView.setVisibility(View.INVISIBLE);
            ((View) activeVideoView.getParent()).invalidate();
        }
        latestVideoStartTime = -1;
        isVideoViewPrepared = false;
        waitingForVideoToLoad = false;
        seekVideoToCurrentPosition = false;
    }

    public void replayCompleted(int whatCompleted) {
    }

    /**
     * Seek bar progress counts milliseconds. The maximum is the audio duration plus 200, so a
     * 60000 ms narration gives 60200. A timer on the UI thread adds 50 every 50 ms while playing,
     * no video is loading and no drag is active, then runs the due events.
     */
    private void prepareReplaySeekBar() {

        replaySeekBar.setProgress(0);

        replaySeekBar.setMax(speechRecorderAndPlayer.getSpeechPlayer().getDuration() + 200);

        replayTimer = new Timer();

        replayTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReplayPaused &&
                                !waitingForVideoToLoad && !seekUserTouchInProgress) {
                            replaySeekBar.incrementProgressBy(50);
                            int currentSeekProgress = replaySeekBar.getProgress();
                            if (!isReplayFinished) {
                                replay(1);
                                // prevSeekBarProgress follows the bar only while the replay runs,
                                // so a later seek is measured from where events were last run.
                                prevSeekBarProgress = currentSeekProgress;
                            }
                        }
                    }
                });
            }
        };

        // Fixed-rate scheduling from now; the task itself posts to the UI thread because views and
        // the replay loop are touched there.
        replayTimer.scheduleAtFixedRate(replayTimerTask, 0, 50);


        replaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            	// Acts unless the replay has finished and the thumb was left at the maximum.
            	if (!isReplayFinished || seekBar.getProgress() < seekBar.getMax()) {
                    busyPerformingTasksForSeek = true;
            		if (busySeekingDialog != null && busySeekingDialog.isShowing()) {
                        busySeekingDialog.dismiss();
                    }
                    busySeekingDialog =
                            new ProgressDialog(ReplayActivity.this);
                    busySeekingDialog.setCancelable(false);
                    busySeekingDialog.setCanceledOnTouchOutside(false);
                    // The seek work runs in onShow so the modal dialog is visible before the work
                    // begins. seekUserTouchInProgress is cleared only here, keeping ticks and the
                    // loop frozen until then.
                    busySeekingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            recProgressDialog.setOnShowListener(null);
                            seekUserTouchInProgress = false;
                            int currentProgress;
                            boolean fromUser;
                            currentProgress = seekBar.getProgress();
                            fromUser = true;

                            if (fromUser) {
                                seekFromUser = true;
                                seekToPosition = currentProgress;

                                // Video at the target: with a video that started at 5000 ms and
                                // lasts 8000, a target of 3000 hides it, and a target of 9000
                                // seeks it to 4000. onSeekComplete then moves the audio and the
                                // bar to match.
                                if (activeVideoView != null &&
                                        (activeVideoView.isPlaying() || latestVideoStartTime >= 0)) {
                                    if (latestVideoStartTime > currentProgress) {
                                        if (isVideoViewPrepared) {
                                            activeVideoView.stopPlayback();
                                        }
                                        activeVideoView.setVisibility(View.INVISIBLE);
                                        ((View) activeVideoView.getParent()).invalidate();
                                        latestVideoStartTime = -1;
                                    }
                                    else if ((latestVideoStartTime + activeVideoView.getDuration()) > currentProgress) {
                                        seekVideoToCurrentPosition = true;
                                    }
                                }
                                // Forward seek: while playing, the next tick runs the due events;
                                // while paused no tick will, so replay(1) runs them now. Then
                                // either the video or the audio is moved to the target.
                                if (prevSeekBarProgress < currentProgress) {//to scale to current progress
                                    if (!isReplayFinished) {
                                        if (isReplayPaused) {
                                            replay(1);
                                        }
                                        if (seekVideoToCurrentPosition) {
                                            seekVideoToCurrentPosition = false;
                                            activeVideoView.start();
                                            activeVideoView.seekTo((int) (currentProgress - latestVideoStartTime));
                                        }
                                        else {
                                            speechRecorderAndPlayer.getSpeechPlayer().seekTo(currentProgress);
                                        }
                                        prevSeekBarProgress = currentProgress;
                                    }
                                }
                                else if(prevSeekBarProgress-currentProgress >100){
                                    // Backward by more than 100 ms: everything is reset and
                                    // replayed up to the target. From 30000 to 20000 replays,
                                    // while 30000 to 29950 falls to the branch below.
                                    isReplayFinished=false;
                                    toggleReplayStatus();
                                    replay(2);
                                    if(seekVideoToCurrentPosition){
                                        seekVideoToCurrentPosition=false;
                                        activeVideoView.start();
                                        activeVideoView.seekTo((int)(currentProgress-latestVideoStartTime));
                                    }
                                    else
                                        speechRecorderAndPlayer.getSpeechPlayer().seekTo(currentProgress);
                                    prevSeekBarProgress=currentProgress;
                                }
                                else {
                                    // A small backward move runs nothing; the position is only
                                    // recorded and the dialog closed.
                                    prevSeekBarProgress = currentProgress;
                                    if (busySeekingDialog != null && busySeekingDialog.isShowing()) {
                                        busySeekingDialog.dismiss();
                                    }
                                    busyPerformingTasksForSeek = false;
                                }
                            }
                        }

                    });
                    busySeekingDialog.show();
                    // The dialog's content is replaced with a bare spinner after it is shown.
                    busySeekingDialog.setContentView(new ProgressBar(ReplayActivity.this));
            	}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Freezes ticks and the replay loop while the thumb moves; it is cleared in the
                // onShow above.
                seekUserTouchInProgress = true;
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, int currentProgress, boolean fromUser) {

                // Only reaching the maximum matters here: remaining events run, the replay is
                // marked finished and paused, and a playlist moves to its next item.
                if (currentProgress == seekBar.getMax()) {
                    seekUserTouchInProgress = false;
                    replay(1);
                    isReplayFinished = true;
                    pauseReplay();
                    toggleReplayStatus();
                    prevSeekBarProgress = currentProgress;
                    onCompletedReplay();
                }
            }
        });
    }

    /**
     * isUnderReplayMode is the inverse of isReplayFinished, so after a finish the play button
     * starts over from the beginning.
     */
    private void toggleReplayStatus() {
        if (isReplayFinished) {
            isUnderReplayMode = false;
        }
        else {
            isUnderReplayMode = true;
        }
    }

    private void alertUser(String msg) {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(msg).create().show();
    }

    private void getRecording() {

        // Runs once per recording, whatever path calls it first. For type 2 it needs a stored row
        // for the UUID, whose server id names both the folder and the id used for the audio.
        if (!replayAlreadyPrepared) {
        	replayAlreadyPrepared = true;
            
            if (currentlyReplayingRecording.getIsExternalRecording() == 2) {
            	ReplayFromServerExternalRec replayFromServerExternalRec =
            			recordingsDatabaseHandler.getReplayFromServerExternalRecByUuid(
            					currentlyReplayingRecording.getUuid());
            	
                dirPathToRecording = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/" +
                		replayFromServerExternalRec.getRecServerId();
                currentlyReplayingRecording.setId(replayFromServerExternalRec.getRecServerId().intValue());
                currentlyReplayingRecording.setTitle(replayFromServerExternalRec.getRecServerTitle());
            }

            if (recProgressDialog != null && recProgressDialog.isShowing()) {
                recProgressDialog.dismiss();
            }
            String msg = getResources().getString(R.string.preparing_replay);
            if (isReplayingAPlaylist) {
                msg = getResources().getString(R.string.now_playing) + " '"
                        + currentlyReplayingRecording.getTitle() + "'. "
                        + getResources().getString(R.string.preparing_replay);
            }
            recProgressDialog = CustomProgressDialog.show(this, "",
                    msg, true);
            recProgressDialog.setCancelable(false);
            recProgressDialog.setCanceledOnTouchOutside(false);
            
            // Reaching this point counts as authorised, so later opens of this UUID skip the
            // server request.
            if (!alreadyAuthorisedUuids.contains(currentlyReplayingRecording.getUuid())){
        		alreadyAuthorisedUuids.add(currentlyReplayingRecording.getUuid());
        	}
            
            // Decoding and file checks run off the UI thread; onPostExecute starts playback or
            // reports missing files.
            new GetRecordingAndEverythingRelated().execute(
                    new String[]{
                            dirPathToRecording
                    });
        }
    }


    /**
     * Linear search by id, treating two null ids as equal. When nothing matches, the error dialog
     * opens and null is returned, so callers must handle null.
     */
    private Resource getResourceFromRecordingResources(Integer resourceId) {
        for (Resource res : recording.getResources()) {
            if (res.getId() == null ? resourceId == null : res.getId().equals(resourceId)) {
                return res;
            }
        }

        unableToReplay(getResources().getString(R.string.error_replay_files_missing));
        return null;
    }

    /**
     * Checks that every image, shape and video file exists, returning false at the first one
     * missing. Old-format images are decoded now. Per-page images get a null slot and are grouped
     * by page, and page 1 is loaded at the end. Shapes are parsed into SVG objects. Runs on the
     * loader's background thread.
     */
    private boolean obtainAllResources() {
        ResourceImage ri;
        ResourceShape rs;
        ResourceVideo rv;
        SVG svg;

        if (recording.getResources() != null) {

            for (Resource r : recording.getResources()) {

                if (r instanceof ResourceImage) {
                    ri = (ResourceImage) r;
                    if (!checkIfResourceFileExistsInLocalMemory(ri.getFilename())) {
                        return false;
                    }
                    // Once set, every later image in this loop is decoded immediately instead of
                    // being grouped by page.
                    if (ri.getPageID() == null) {
                        isOldJson = true;
                    }
                    if (isOldJson) {

                        resources.put(ri.getId(), getBitmapOfImageResource(ri));
                    }
                    else { // new JSON: bitmaps are loaded per page

                        resources.put(ri.getId(), null);
                        if (pagesBackgroundResources.get(r.getPageID()) == null) {
                            pagesBackgroundResources.put(r.getPageID(), new ArrayList<ResourceImage>());
                        }
                        pagesBackgroundResources.get(r.getPageID()).add(ri);
                    }

                }
                if (r instanceof ResourceShape) {
                    ri = null;
                    rs = (ResourceShape) r;
                    if (!checkIfResourceFileExistsInLocalMemory(rs.getFilename())) {
                        return false;
                    }
                    FileInputStream svgInputStream = null;
                    try {
                        svgInputStream = new FileInputStream(dirPathToRecording + "/resources" + (isFromHomeScreen ? "" : "/temp") + "/" + rs.getFilename());
                        svg = SVG.getFromInputStream(
                                svgInputStream);
                        // A file that cannot be opened or parsed is only logged; the shape is left
                        // out of the map and loading still succeeds.
                        resources.put(rs.getId(), svg);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (SVGParseException e) {
                        e.printStackTrace();
                    }
                    finally {
                        IOUtils.closeQuietly(svgInputStream);
                    }
                }
                // Videos are only checked for existence; they are opened later through the
                // VideoView by path.
                if (r instanceof ResourceVideo) {
                    ri = null;
                    rv = (ResourceVideo) r;

                    if (!checkIfResourceFileExistsInLocalMemory(rv.getMpegFile())) {
                        return false;
                    }
                }
            }
            if (!isOldJson) {
                loadBitmapsForImageResourcesOfCurrentPage(1, null);
            }
        }
        return true;
    }

	/**
	 * Resource files live under the recording directory as resources/name, or resources/temp/name
	 * when not opened from the home screen. For directory D and file a.png that is
	 * D/resources/a.png or D/resources/temp/a.png.
	 */
	private boolean checkIfResourceFileExistsInLocalMemory(String fileName) {
		boolean resourceFileExists;
		File file = new File(dirPathToRecording + "/resources" +
        		(isFromHomeScreen ? "" : "/temp") + "/" + fileName);
        resourceFileExists = (file != null && file.exists());
		return resourceFileExists;
	}

    /**
     * The bitmaps of the given page are decoded on a background AsyncTask. When an
     * EventSetActivePage is passed, the page activated after it is preloaded too.
     */
    private void loadBitmapsForImageResourcesOfCurrentPage(Integer pageIdToBeLoaded, Event eventSetActivePage) {
        new LoadBitmapsAsyncTask().execute(pageIdToBeLoaded, eventSetActivePage);
    }

    /**
     * Drops image bitmaps of pages other than the retained one by putting null in the resources
     * map. loadBitmaps decodes them again when those pages are loaded. Nothing is recycled here.
     */
    private void clearBitmapsForImageResourcesOfCurrentPage(int pageIdToBeCleaned) {
        if (pagesBackgroundResources != null && !pagesBackgroundResources.isEmpty()) {
            // release the bitmaps of the other pages, except the one that comes next
    		for (int pgCntr = 1; pgCntr < pagesBackgroundResources.size(); pgCntr++) {
            	if (pgCntr != pageIdForWhichBitmapsNeedToBeRetained) {
            		ArrayList<ResourceImage> bgResList = pagesBackgroundResources.get(pgCntr);
            		if (bgResList != null) {
                		for (ResourceImage ri : bgResList) {
                			if (ri != null) {
                				Object r = resources.get(ri.getId());
                                resources.put(ri.getId(), null);
                            }
                		}
                	}
            	}
            }
        }
    }

    /**
     * Decodes only entries that are still null, so a page already loaded, or retained, is not
     * decoded twice.
     */
    private void loadBitmaps(int pageIdToBeLoaded) {
        if (pagesBackgroundResources != null && !pagesBackgroundResources.isEmpty()) {
            ArrayList<ResourceImage> bgResList = pagesBackgroundResources.get(pageIdToBeLoaded);
            if (bgResList != null) {
                for (ResourceImage ri : bgResList) {
                    if (ri != null) {
                        if (resources.get(ri.getId()) == null) {
                            resources.put(ri.getId(), getBitmapOfImageResource(ri));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Up to three decode attempts; the result is null when the file is missing or every attempt
     * fails.
     */
    private Bitmap getBitmapOfImageResource(ResourceImage ri) {
        Bitmap imgBmp;
        File imgFile = new File(
                dirPathToRecording + "/resources" + (isFromHomeScreen ? "" : "/temp") + "/" + ri.getFilename());
        imgBmp = null;
        if (imgFile.exists()) {
            for (int tries = 1; tries <= 3; tries++) {
                imgBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (imgBmp != null) {
                    return imgBmp;
                }
            }
        }
        return imgBmp;
    }

    /**
     * Called by the draw view when a stroke needs committing. Only pen draw and erase events are
     * stacked. With 16 pending, the oldest (index 0, the bottom of the stack) is added to its
     * page's list and drawn into the pen bitmap, and then the new stroke is pushed, so 16 remain.
     */
    @Override
    public void onCommitNeeded(UncommittedEvent event) {
        Event e = events.get(replayTracker.getCurrentEventCounter());
        if (e instanceof EventPenDraw || e instanceof EventPenErase) {
        	if (uncommittedPenEvents.size() > 15) {
        		UncommittedEvent ue = uncommittedPenEvents.remove(0);
	            if (ue.getEvent() instanceof EventPenDraw) {
	                penDrawAndEraseEventsForPages.get(ue.getPageId()).add(ue.getEvent());
	                activeDrawView.commitPenDraw(ue);
	            }
	            else if (ue.getEvent() instanceof EventPenErase) {
	                penDrawAndEraseEventsForPages.get(ue.getPageId()).add(ue.getEvent());
	                activeDrawView.commitPenDraw(ue);
	            }
	
            }
            // The stroke is tagged with the page active now, so a later commit goes to that page's
            // list even after a page switch.
            UncommittedEvent uNew = new UncommittedEvent(currentActivePageId, e);
            uncommittedPenEvents.push(uNew);
            activeDrawView.updateRedoUndoCanvas(uNew);
        }
    }

    /**
     * Commits every pending stroke in stack order, oldest first, into its page's list and the pen
     * bitmap, and empties the stack through the iterator.
     */
    public void manageAllUncommittedEvents() {
        
        if (!uncommittedPenEvents.isEmpty()) {
    		UncommittedEvent ue;
    			for (Iterator<UncommittedEvent> it = uncommittedPenEvents.iterator(); it.hasNext(); ) {
    				ue = it.next();
        			if (ue.getEvent() instanceof EventPenDraw) {
        	            penDrawAndEraseEventsForPages.get(ue.getPageId()).add(ue.getEvent());
        	            activeDrawView.commitPenDraw(ue);
        	        } else if (ue.getEvent() instanceof EventPenErase) {
        	        	penDrawAndEraseEventsForPages.get(ue.getPageId()).add(ue.getEvent());
        	        	activeDrawView.commitPenDraw(ue);
        	        }
        			it.remove();
    			}
        }
    }

    /**
     * Draws a pen stroke onto the given bitmap with round joins and caps. The path is drawn when
     * the last point is reached, so a one-point sequence draws nothing, and an empty sequence
     * fails on its first point.
     */
    private void redoEventPenDraw(EventPenDraw eventPenDraw, Bitmap bmp) {

        List<SequencePen> sequencePens;

        Canvas canvas = new Canvas(bmp);
        sequencePens = eventPenDraw.getSequence();
        Paint paint = new Paint();

        paint.setXfermode(null);
        paint.setColor(eventPenDraw.getStrokeColor());
        paint.setStrokeWidth(eventPenDraw.getStrokeWeight().floatValue());
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Path path = new Path();
        path.moveTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());

        for (int p = 0; p < sequencePens.size(); p++) {
            if (p > 0) {
                float prevX = sequencePens.get(p - 1).getX();
                float prevY = sequencePens.get(p - 1).getY();
                // Points are joined by quadratic curves: each previous point is the control and
                // the midpoint to the current point is the end. Example: (10,20) then (30,40) ends
                // the segment at (20,30). A line to the last point ends the stroke.
                path.quadTo(prevX,
                        prevY,
                        (sequencePens.get(p).getX() + prevX) / 2,
                        (sequencePens.get(p).getY() + prevY) / 2
                );
                if (p == sequencePens.size() - 1) {
                    path.lineTo(sequencePens.get(p).getX(), sequencePens.get(p).getY());
                    try {
                        canvas.drawPath(path, paint);
                        path.reset();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same path as the draw overload, but with a CLEAR transfer mode, so the stroke makes pixels
     * of the bitmap transparent instead of painting them.
     */
    private void redoEventPenDraw(EventPenErase eventPenErase, Bitmap bmp) {

        List<SequencePen> sequencePens;

        Canvas canvas = new Canvas(bmp);
        sequencePens = eventPenErase.getSequence();
        Paint paint = new Paint();

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(eventPenErase.getStrokeWeight().floatValue());
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Path path = new Path();
        path.moveTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());

        for (int p = 0; p < sequencePens.size(); p++) {
            if (p > 0) {
                float prevX = sequencePens.get(p - 1).getX();
                float prevY = sequencePens.get(p - 1).getY();
                path.quadTo(prevX,
                        prevY,
                        (sequencePens.get(p).getX() + prevX) / 2,
                        (sequencePens.get(p).getY() + prevY) / 2
                );
                if (p == sequencePens.size() - 1) {
                    path.lineTo(sequencePens.get(p).getX(), sequencePens.get(p).getY());
                    try {
                        canvas.drawPath(path, paint);
                        path.reset();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Registered per player, so onSeekComplete fires for the seeks issued below.
        mp.setOnSeekCompleteListener(this);

        isVideoViewPrepared = true;
        // Only a video that EventCreateVideo is waiting for resumes the replay. Audio restarts
        // unless paused, and the video jumps to where the bar already is: start 5000 and progress
        // 7300 give a seek to 2300.
        if (waitingForVideoToLoad) {
            waitingForVideoToLoad = false;

            if (!isReplayPaused) speechRecorderAndPlayer.getSpeechPlayer().start();
            activeVideoView.start();
            if (seekFromUser || latestVideoStartTime < replaySeekBar.getProgress()) {
                activeVideoView.seekTo((int) (replaySeekBar.getProgress() - latestVideoStartTime));
                seekFromUser = false;
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        activeVideoView.pause();

        int videoPosition = activeVideoView.getCurrentPosition();
        // The audio and the bar are both set to the video's start time plus its position, for
        // example 5000 + 2300 = 7300, which keeps audio, video and events in step.
        speechRecorderAndPlayer.getSpeechPlayer().seekTo((int) latestVideoStartTime + videoPosition);
        if (!isReplayPaused) {
            activeVideoView.start();
        }
        replaySeekBar.setProgress((int) latestVideoStartTime + videoPosition);

        // While paused no tick runs events, so events made due by the new position are run here.
        if (isReplayPaused && replayTracker.getStartTimeForNextTask() <= replaySeekBar.getProgress() &&
                !replayTracker.isAreAllEventsPerformed()) {
            replay(1);
        }
    }
    
    /**
     * Decodes the images of one page in the background. If an EventSetActivePage is given, the
     * first EventSetActivePage after it in the event list names the page to preload and mark as
     * retained.
     */
    private class LoadBitmapsAsyncTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            Integer pageIdToBeLoaded = (Integer) params[0];
            
            loadBitmaps(pageIdToBeLoaded);
            
            // Also preload the bitmaps of the page that is activated next
            Event currSetActivePageEvent = (Event) params[1];
            if (currSetActivePageEvent != null) {
                Event e;
            	// indexOf finds the event object in the list, and the scan starts right after it.
            	for (int i = recording.getEvents().indexOf(currSetActivePageEvent) + 1; i < recording.getEvents().size(); i++) {
                	e = recording.getEvents().get(i);
                	if (e instanceof EventSetActivePage) {
                		pageIdForWhichBitmapsNeedToBeRetained = ((EventSetActivePage) e).getPageID();
                		loadBitmaps(pageIdForWhichBitmapsNeedToBeRetained);
                		break;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Pauses and shows an error dialog. OK closes the replay and the activity, except in a
     * playlist, where the dialog only closes and the list can go on.
     */
    @Override
    public void unableToReplay(String msg) {
        pauseReplay();
         AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.title_replay_error))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isReplayingAPlaylist) {
                                closeReplay();
                                finish();
                                }
                            }
                        });
        noInternetDialog.show();
    }

    /**
     * A touch cancels the pending hide of a visible top bar. All touches are consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                topBar.getVisibility();
                if (topBar.getVisibility() == View.VISIBLE && topBarAnimationTimer != null) {
                    topBarAnimationTimer.cancel();
                }
                break;
        }
        return true;
    }

    /**
     * Schedules a one-shot task 3000 ms later on the UI thread. Any earlier timer is cancelled
     * first, so at most one task from this method is pending.
     */
    private void animateTopBar() {
        if (topBarAnimationTimer != null) {
            topBarAnimationTimer.cancel();
        }
        topBarAnimationTimer = new Timer();
        topBarAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        topBar.getVisibility();
                    }
                });
            }
        }, 3000);
    }

    @Override
	public void onPasswordEntered(String password, int purpose) {
		switch (purpose) {
		// Purpose 1 comes from the prompt opened by ReplayActivityHandler: the details request is
		// sent again with the password.
		case 1:
			
			// Check the recording details again, now with the password
			checkIfPrivateAndIsAuthorised(password);
			break;

		// Purpose 2 comes from the prompt opened by SyncingRecordingReceiver: the download starts
		// again with the password.
		case 2:
			
            // Finally sync the recording
            syncRecording(password);
			break;
		}
	}

	@Override
	public void onCancelled() {
        // Cancelling the prompt ends in the error dialog, which finishes the activity outside
        // playlist mode.
        unableToReplay(getResources().getString(R.string.error_password_download_files));
	}

    @Override
    public void onCaught() {
        // Called through the listener registered on the draw view in newPageInitializations; the
        // recording is rewritten and reloaded.
        alertUserWithToastMsg(getResources().getString(R.string.error_corrupt_rec_json));
        fixForCastingBugInAndroidApp();
    }

    /**
     * Makes every resource id equal its index in the resources list. For ids 0, 7, 2, the resource
     * at index 1 has id 7: text and shape events referring to 7, with their sequences, are changed
     * to 1, and the resource then gets id 1. The result is saved back to events.json, and the
     * recording is reset and loaded again.
     */
    private void fixForCastingBugInAndroidApp() {

        HashMap<Integer, Resource> resourcesWithWrongIds = new HashMap<Integer, Resource>();
        // go through each resource
        for (Resource r : recording.getResources()) {
            // Mismatched resources are keyed by their old id, which is what the events still refer
            // to.
            if (r.getId() != recording.getResources().indexOf(r)) {
                // the resource has a wrong id
                resourcesWithWrongIds.put(r.getId(), r);
            }
        }
        // now go through each event and fix the wrong ids
        Integer correctId;
        // Only text and shape events are rewritten; the transform events' sequences carry the id
        // as well.
        for (Event e : recording.getEvents()) {
            if (e instanceof EventCreateText) {
                if (resourcesWithWrongIds.containsKey(((EventCreateText) e).getResourceID())) {
                    correctId = recording.getResources().indexOf
                            (resourcesWithWrongIds.get(((EventCreateText) e).getResourceID()));
                    ((EventCreateText) e).setResourceID(correctId);
                }
            }
            else if (e instanceof EventTransformText) {
                if (resourcesWithWrongIds.containsKey(((EventTransformText) e).getResourceID())) {
                    correctId = recording.getResources().indexOf
                             (resourcesWithWrongIds.get(((EventTransformText) e).getResourceID()));
                    ((EventTransformText) e).setResourceID(correctId);
                    // must also check its sequences
                    for (SequenceTransformText sequence : ((EventTransformText) e).getSequence()) {
                        sequence.setResourceID(correctId);
                    }
                }
            }
            else if (e instanceof EventCreateShape) {
                if (resourcesWithWrongIds.containsKey(((EventCreateShape) e).getResourceID())) {
                    correctId = recording.getResources().indexOf
                            (resourcesWithWrongIds.get(((EventCreateShape) e).getResourceID()));
                    ((EventCreateShape) e).setResourceID(correctId);
                }
            }
            else if (e instanceof EventTransformShape) {
                if (resourcesWithWrongIds.containsKey(((EventTransformShape) e).getResourceID())) {
                    correctId = recording.getResources().indexOf
                            (resourcesWithWrongIds.get(((EventTransformShape) e).getResourceID()));
                    ((EventTransformShape) e).setResourceID(correctId);
                    // must also check its sequences
                    for (SequenceTransformShape sequence : ((EventTransformShape) e).getSequence()) {
                        sequence.setResourceID(correctId);
                    }
                }
            }
        }
        // finally, change the old resources with the correct indexed ids
        Map.Entry<Integer, Resource> pair;
        for (Iterator<Map.Entry<Integer, Resource>> it = resourcesWithWrongIds.entrySet().iterator();
                it.hasNext(); ) {
            pair = it.next();
            Resource r = pair.getValue();
            // Resource ids change only after the events, because the lookups above use the old
            // ids.
            r.setId(recording.getResources().indexOf(r));
        }
        // now that every corrupted JSON is rectified, proceed
        // Let the JSON be fixed for subsequent uses
        Jsonizer jsonizer = new JsonizerImpl();
        // Written to the same JSON path the loader reads, so the next load sees the new ids.
        String jsonRecording = jsonizer.encodeRecording(recording);
        String path = dirPathToRecording + "/JSON" +
                                (isFromHomeScreen ? "" : "/temp") + "/" + "events.json";
        try {
            File JSONDirForThisRecording = new File(dirPathToRecording + "/JSON" +
                    (isFromHomeScreen ? "" : "/temp"));
            if (!JSONDirForThisRecording.exists()) {
                JSONDirForThisRecording.mkdirs();
            }

            FileOutputStream fos =
                    new FileOutputStream(JSONDirForThisRecording.getAbsolutePath() + "/" + "events.json");
            fos.write(jsonRecording.getBytes());
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        alertUserWithToastMsg(getResources().getString(R.string.rec_fixed));
        // Full restart: audio stopped, drawing and cursor reset, fresh resource maps and
        // replayAlreadyPrepared cleared so getRecording loads again.
        isReplayFinished = true;
        pauseReplay();
        speechRecorderAndPlayer.stopSpeechPlaying();
        toggleReplayStatus();
        replayAlreadyPrepared = false;
        resetAllBitmapsAndResources();
        resources = new HashMap<Integer, Object>();
        pagesBackgroundResources = new HashMap<Integer, ArrayList<ResourceImage>>();
        getRecording();
    }

    /**
     * Loads one recording in the background: reads events.json under params[0]/JSON, or JSON/temp,
     * decodes it, repoints the audio player, and checks and loads the resource files. Any
     * exception yields false.
     */
    private class GetRecordingAndEverythingRelated
            extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Determine and build the recording

            Boolean allFilesForThisRecordingArePresent = false;
            try {
                FileInputStream in = new FileInputStream(new File(
                        params[0] + "/JSON"
                        + (isFromHomeScreen ? "" : "/temp") + "/" + "events.json"));
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined without separators before
                // decoding.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();

                Jsonizer jsonizer = new JsonizerImpl();
                recording = jsonizer.decodeRecording(sb.toString());
                events = recording.getEvents();
                speechRecorderAndPlayer.setRecording(recording);
                // Type 2 recordings pass an extra true when the audio folder is set up.
                if (currentlyReplayingRecording.getIsExternalRecording() == 2) {
                    speechRecorderAndPlayer.setAudioDir(currentlyReplayingRecording.getId(), isFromHomeScreen, true);
                }
                else {
                    speechRecorderAndPlayer.setAudioDir(currentlyReplayingRecording.getId(), isFromHomeScreen);
                }
                allFilesForThisRecordingArePresent = obtainAllResources();
            }
            catch (FileNotFoundException e) {
                allFilesForThisRecordingArePresent = false;
                e.printStackTrace();
            }
            catch (IOException e) {
                allFilesForThisRecordingArePresent = false;
                e.printStackTrace();
        	}
        	catch (Exception e) {
        		allFilesForThisRecordingArePresent = false;
        		e.printStackTrace();
        	}
            return allFilesForThisRecordingArePresent;
        }

        // onPostExecute is run on the UI thread
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success, controls and board appear after a wait of 700 ms per page, for example
            // 2100 ms for 3 pages. The automatic play click then starts a fresh replay.
            if (result) {
                anyProblemToReplayTheRecording = false;
                if (currentlyReplayingRecording.getTitle() != null) {
                    recTitleTxt.setText(currentlyReplayingRecording.getTitle());
                }
                newPageInitializations();
                
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recProgressDialog.dismiss();
                        replayBoardAndControlsView.setVisibility((View.VISIBLE));
                        playButton.setEnabled(true);
                        playButton.performClick();
                    }
                }, totalPages * 700);
            }
            else {
                // On failure the flag stays true, so closing skips draw-view cleanup, and the
                // error dialog reports missing files.
                anyProblemToReplayTheRecording = true;
                if (recProgressDialog != null) {
                    recProgressDialog.dismiss();
                }
                unableToReplay(getResources().getString(R.string.error_replay_files_missing));
            }
        }
    }

    // Handles the result of the recording details check
    private static class ReplayActivityHandler extends Handler {
        /**
         * A weak reference, so a reply arriving after the activity is gone does not keep it in
         * memory; such replies are dropped.
         */
        private final WeakReference<ReplayActivity> mActivity;

        public ReplayActivityHandler(ReplayActivity replayActivity) {
            mActivity = new WeakReference<ReplayActivity>(replayActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReplayActivity replayActivity = mActivity.get();
            // Only RecordingMeta replies for the UUID currently being opened are handled.
            if (replayActivity != null &&
                    replayActivity.currentlyReplayingRecording != null &&
                    msg.obj != null &&
                    msg.obj instanceof RecordingMeta &&
                    TextUtils.equals(((RecordingMeta) msg.obj).getUuid(), replayActivity.currentlyReplayingRecording.getUuid())) {
                Object msgObj = msg.obj;
                switch (msg.what) {


                    // The opening dialog is closed first. arg1 8 opens a password prompt with
                    // purpose 1, arg1 3 does nothing more, and any other value closes a prompt
                    // that is open and loads the recording.
                    case 16:
                        if (replayActivity.recProgressDialog != null && replayActivity.recProgressDialog.isShowing()) {
                            replayActivity.recProgressDialog.dismiss();
                        }
                        if (msgObj != null && msgObj instanceof RecordingMeta && msg.arg1 != 3) {
                            if (msg.arg1 == 8) {
                                // A password is needed
                                replayActivity.pwdDialog = CommonUtils.createPasswordDialog(
                                        replayActivity, replayActivity.pwdDialog, replayActivity,
                                        replayActivity.currentlyReplayingRecording.getTitle(),
                                        1);
                            }
                            else {
                                if (replayActivity.pwdDialog != null && replayActivity.pwdDialog.isShowing()) {
                                    replayActivity.pwdDialog.dismiss();
                                }
                                //Now get the recording
                                replayActivity.getRecording();
                            }
                        }
                        break;

                    default:
                        break;
                }

            }

        }
    }
    
    /**
     * Receives the download service's results for a recording. The progress dialog is dismissed
     * for any broadcast, but only a UUID matching the current recording, compared without case, is
     * acted on.
     */
    private class SyncingRecordingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	boolean isSynced = intent.getBooleanExtra("IS_SYNCED", false);
        	boolean isRecDeletedAndCantDownload = intent.getBooleanExtra("REC_CANT_DOWNLOAD_IS_DELETED", false);
        	String recSyncedUuId = intent.getStringExtra("REC_UUID");
            int errorReason = intent.getIntExtra("ERROR_REASON", -1);
        	boolean downloadingToReplayExternalRecording = intent.getBooleanExtra("EXTERNAL_REC", false);
        	boolean passwordNeeded = intent.getBooleanExtra("PASSWORD_NEEDED", false);

        	if (recProgressDialog != null && recProgressDialog.isShowing()) {
        		recProgressDialog.dismiss();
        	}
        	
        	//Check if the UUID matches
        	if (recSyncedUuId != null && recSyncedUuId.equalsIgnoreCase(currentlyReplayingRecording.getUuid())) {
        		// A live result was received, so any stored result flags for this UUID are removed
        		// and onResume will not act on them again.
        		if (downloadingToReplayExternalRecording) {
        			removeParamFromSharedPreferences("SyncRecSuccessUuid_" +
                            currentlyReplayingRecording.getUuid());
        			removeParamFromSharedPreferences("SyncRecErrorUuid_" +
                            currentlyReplayingRecording.getUuid());
        		}
        		// A password prompt with purpose 2 restarts the download with the password; the
        		// other outcomes are only handled when no password is needed.
        		if (passwordNeeded) {
        			pwdDialog = CommonUtils.createPasswordDialog(
        					ReplayActivity.this, pwdDialog, ReplayActivity.this, currentlyReplayingRecording.getTitle(),
                            2);
        		}
        		else {
        			
    	    		// Deleted recordings get a plain alert that does not finish the activity; a
    	    		// successful sync closes any prompt and loads.
    	    		if (isRecDeletedAndCantDownload) {
    	    			// The recording is deleted and cannot download
    	    			alertUser(getResources().getString(R.string.error_replay_recording_not_available));
    	    		}
    	    		else if (isSynced) {
            			// The recording is successfully synced
    	    			if (pwdDialog != null && pwdDialog.isShowing()) {
    	    				pwdDialog.dismiss();
    	    			}
    	    			getRecording();
            		}
            		else {
            			// Alert the user that the recording wasn't downloaded properly
                        // For an unavailable recording, alert with appropriate message
                        if (errorReason == 5) {
                            // Reason 5 is passed on to choose its own message; other failures use
                            // the default reason.
                            notifyUserUnableToLoadReplay(errorReason);
                        }
                        else {
                            notifyUserUnableToLoadReplay();
                        }
            		}
        		}
        	}
		}
    }
}
