/*
 * Drives RecordingsBrowserActivity against the stub server and checks its grids, menus and
 * dialogs, and the activities and services it starts. Tests set up state directly: local
 * recordings go through RecordingsDatabaseHandler, logins are written to preferences as
 * AuthenticateUserActivity would write them, and server playlists and published recordings are
 * created with HTTP requests. Robolectric does not run started IntentServices, so nextService
 * picks the intent and runService calls onHandleIntent on the test thread. Background loading is
 * awaited with waitUntil, and startBrowser waits for the four categories whenever a network is
 * present.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvevan.create.activities.AnnouncementsActivity;
import com.lanvevan.create.activities.AuthenticateUserActivity;
import com.lanvevan.create.activities.DonationActivity;
import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.activities.FirstTimeLoadingActivity;
import com.lanvevan.create.activities.HelpActivity;
import com.lanvevan.create.activities.PlaylistActivity;
import com.lanvevan.create.activities.RecordingDetailsActivity;
import com.lanvevan.create.activities.RecordingsBrowserActivity;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Playlists;
import com.lanvevan.create.services.GetPosterOfRecordingService;
import com.lanvevan.create.services.GetRecordingsOfUserFromServerService;
import com.lanvevan.create.services.PublishRecToServerService;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.views.PlaylistsBrowserView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The main screen, RecordingsBrowserActivity, started with the intent FirstTimeLoadingActivity
 * sends, against the stub server (users alice/alice-pass, id 1, and bob; categories mathematics,
 * science, languages, other; a public recording in mathematics and one in science).
 */
public class BrowserTest extends AppTestSupport {

	/**
	 * The stub server's folder for the data's public recording. Its poster and files are copied or
	 * uploaded, and its folder name serves as the recording's uuid in playlist items.
	 */
	private static final File PYTHAGORAS = new File("stubs/server-data/recordings/3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01");

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Created again before each test and used both to seed recordings and to read them back.
	 */
	private RecordingsDatabaseHandler db;

	@Before
	public void resetServer() {
		StubServer.reset();
		// The bitmap cache lives outside the activity, so it is cleared here and the poster wait
		// below sees only this test's entries.
		CommonUtils.clearLruCache();
		db = new RecordingsDatabaseHandler(app);
	}

	@Test
	public void myRecordingsShowPostersOpenDetailsAndOfferTheirOptions() throws Exception {
		ActivityController<RecordingsBrowserActivity> c = startBrowser();
		RecordingsBrowserActivity a = c.get();
		// With no saved recordings, the empty message shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.noRecordingsMsg).getVisibility());

		// A local recording with published state 3 and user id 0. Its poster is copied into the
		// recording's poster folder, where the grid looks for it.
		RecordingMeta rec = saveRecording("Circles", 3, 0);
		FileUtils.copyFile(new File(PYTHAGORAS, "poster.png"), new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + rec.getId() + "/poster/poster.png"));
		// Pausing and resuming makes the grid read the database again, so the recording just saved
		// shows up.
		c.pause().resume();
		GridView grid = (GridView) a.findViewById(R.id.recordingsGridView);
		assertEquals(View.GONE, a.findViewById(R.id.noRecordingsMsg).getVisibility());
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("Circles", ((TextView) item.findViewById(R.id.recTitleTxtView)).getText().toString());
		// The poster loads in the background into the bitmap cache, keyed by the recording id as a
		// string.
		waitUntil(() -> CommonUtils.getBitmapLruCache(app).get(rec.getId().toString()) != null);

		// A tap opens RecordingDetailsActivity with the database id and a Messenger that the
		// details screen can answer through.
		grid.performItemClick(item, 0, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(rec.getId().intValue(), details.getIntExtra("RECORDING_ID", -1));
		assertNotNull(details.getParcelableExtra("MESSENGER"));

		// a published recording is shared, linked, downloaded, deleted or added to a playlist
		PopupMenu popup = openOptions(item);
		// The menu items are found by fixed numeric ids; item 1 is not offered for this recording.
		Menu menu = popup.getMenu();
		assertNull(menu.findItem(1));
		assertEquals(a.getString(R.string.share), menu.findItem(3).getTitle().toString());
		assertNotNull(menu.findItem(5));
		assertNotNull(menu.findItem(7));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(4));
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying the link puts a watch URL on the clipboard, built from the uuid that
		// saveRecording gives, uuid-Circles.
		assertEquals("http://app.example/watch/uuid-Circles", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(6));
		// Delete passes the work to another activity, whose intent carries PURPOSE DELETE.
		assertEquals("DELETE", shadowOf(a).getNextStartedActivity().getStringExtra("PURPOSE"));
	}

	@Test
	public void pullingTheGridSyncsMyRecordingsFromTheServer() throws Exception {
		RecordingsBrowserActivity a = startBrowser().get();
		GridView grid = (GridView) a.findViewById(R.id.recordingsGridView);

		pull(grid);
		// While logged out, a pull only shows the login message and starts no service.
		assertEquals(a.getString(R.string.login_to_see_recordings), dialogMessage());
		assertNull(shadowOf(app).getNextStartedService());

		logInAlice();
		pull(grid);
		// The sync service gets the stored ticket and the user id as extras.
		Intent sync = nextService(GetRecordingsOfUserFromServerService.class);
		assertEquals(prefs.getString("CASTGC", null), sync.getStringExtra("TGT"));
		assertEquals(1, sync.getIntExtra("USERID", -1));
		// Running the service fetches the user's list from the server and stores it with its
		// poster. The idle inside runService then lets the grid reload.
		runService(sync);

		assertEquals(1, grid.getAdapter().getCount());
		RecordingMeta rec = (RecordingMeta) grid.getAdapter().getItem(0);
		assertEquals("Pythagoras in three strokes", rec.getTitle());
		// Recordings from the sync are marked synced with 1, unlike the 0 that saveRecording sets.
		assertEquals(1, rec.getIsSyncedWithServer().intValue());
		assertTrue(new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + rec.getId() + "/poster/poster.png").exists());
		assertEquals(View.GONE, a.findViewById(R.id.noRecordingsMsg).getVisibility());
	}

	@Test
	public void categoriesAreDownloadedAtStartIntoTheLeftMenu() {
		RecordingsBrowserActivity a = startBrowser().get();
		// startBrowser has already waited, so the four categories are in the database.
		assertEquals(4, db.getAllCategories().size());

		View drawer = a.findViewById(R.id.recBrowserLeftDrawerView);
		// The left drawer stays hidden until its button is pressed.
		assertEquals(View.GONE, drawer.getVisibility());
		a.findViewById(R.id.recBrowserLeftDrawerBtn).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		ListView categories = (ListView) a.findViewById(R.id.categoriesMenuItems);
		View row = categories.getAdapter().getView(0, null, categories);
		// The first row shows the mathematics category under the title Mathematics.
		assertEquals("Mathematics", ((TextView) row.findViewById(R.id.menuItemText)).getText().toString());
	}

	@Test
	public void aCategoryIsBrowsedPageByPageWithPosters() throws Exception {
		String ticket = logInAlice();
		// Publishes 21 recordings as the logged-in user. The preferences are then cleared so the
		// browser starts logged out while the recordings stay on the server.
		for (int i = 0; i < 21; i++) {
			publish(ticket, "Angles " + i, "mathematics");
		}
		prefs.edit().clear().commit();
		RecordingsBrowserActivity a = startBrowser().get();
		ListView categories = (ListView) a.findViewById(R.id.categoriesMenuItems);
		categories.performItemClick(null, 0, 0);
		GridView grid = (GridView) a.findViewById(R.id.publicRecordingsGridView);
		// A page holds 20 recordings. The 21 published ones plus the data's recording make 22, so
		// page 0 gives 20 and page 1 gives 2.
		waitUntil(() -> grid.getAdapter().getCount() == 20);
		assertEquals("Mathematics", ((TextView) a.findViewById(R.id.categoryTitleTxt)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.loadingNextPageSpinner).getVisibility());

		Intent posters = nextService(GetPosterOfRecordingService.class);
		// All 20 recordings of the page go to the poster service in one intent.
		assertEquals(20, posters.getParcelableArrayListExtra("RECS_LIST_FOR_POSTERS").size());
		runService(posters);
		RecordingMeta first = (RecordingMeta) grid.getAdapter().getItem(0);
		// The newest recording comes first, so Angles 20, the last one published, heads page 0.
		assertEquals("Angles 20", first.getTitle());
		assertTrue(new File(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/" + first.getId() + "/poster/poster.png").exists());

		// scrolling to the end asks for page 1, which ends with the data's recording
		grid.setSelection(19);
		// Page 1 adds Angles 0 and the data's recording, which brings the count to 22.
		waitUntil(() -> grid.getAdapter().getCount() == 22);
		RecordingMeta last = (RecordingMeta) grid.getAdapter().getItem(21);
		assertEquals("Pythagoras in three strokes", last.getTitle());
		// Selecting the new last item loads no further page, so the count stays at 22.
		grid.setSelection(21);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22, grid.getAdapter().getCount());

		// A public recording is opened by passing the whole RecordingMeta as a parcel, with its
		// external flag set to 2.
		grid.performItemClick(null, 21, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		RecordingMeta opened = details.getParcelableExtra(RecordingDetailsActivity.PUBLIC_REC_PARAM);
		assertEquals("3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01", opened.getUuid());
		assertEquals(2, opened.getIsExternalRecording().intValue());
	}

	@Test
	public void theSearchBoxSearchesPublicRecordings() {
		RecordingsBrowserActivity a = startBrowser().get();
		ListView menu = (ListView) a.findViewById(R.id.allMenuItems);
		TextView box = (TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.menuItemText);
		// Searching with an empty box leaves the flipper on its first view.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.recBrowserViewSwitcher)).getDisplayedChild());

		// The trailing space is trimmed, so the category title reads water.
		box.setText("water ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GridView grid = (GridView) a.findViewById(R.id.publicRecordingsGridView);
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("The water cycle", ((RecordingMeta) grid.getAdapter().getItem(0)).getTitle());
		assertEquals("water", ((TextView) a.findViewById(R.id.categoryTitleTxt)).getText().toString());
		assertEquals(a.getString(R.string.search), ((TextView) a.findViewById(R.id.recBrowserTitle)).getText().toString());
		// Search results also have their posters fetched by the service.
		assertNotNull(nextService(GetPosterOfRecordingService.class));

		box.setText("nothing-like-this");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// When nothing matches, the empty message shows and the grid stays empty.
		waitUntil(() -> a.findViewById(R.id.publicRecsNoRecordingsMsg).getVisibility() == View.VISIBLE);
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void myPlaylistsOpenAndDelete() throws Exception {
		RecordingsBrowserActivity a = startBrowser().get();
		ListView menu = (ListView) a.findViewById(R.id.allMenuItems);
		// Menu row 3 opens my playlists. While logged out it shows only the login message.
		menu.performItemClick(null, 3, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.noPlaylstsMsg).getVisibility());
		assertEquals(a.getString(R.string.login_to_see_playlists), ((TextView) a.findViewById(R.id.noPlaylstsMsg)).getText().toString());

		createPlaylist(logInAlice(), "Geometry");
		menu.performItemClick(null, 3, 0);
		PlaylistsBrowserView view = (PlaylistsBrowserView) a.findViewById(R.id.playlistsBrowserView);
		GridView grid = view.getItemsGridView();
		// There are two tiles: the first opens a new playlist and the second is the created one,
		// matching index 1 of the Playlists singleton.
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Geometry", Playlists.getInstance().getPlaylistsList().get(1).getTitle());
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals("Geometry", ((TextView) item.findViewById(R.id.recTitleTxtView)).getText().toString());

		grid.performItemClick(null, 0, 0);
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("PLAYLIST_NEW_PARAM", false));
		grid.performItemClick(null, 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), open.getComponent().getClassName());
		// The playlist is opened by the uuid taken from the shared Playlists list.
		assertEquals(Playlists.getInstance().getPlaylistsList().get(1).getUuid(), open.getStringExtra("PLAYLIST_UUID_PARAM"));

		// a published recording of mine is added to it from my grid's options
		RecordingMeta water = db.getRecordingById(saveRecording("Water", 3, 1).getId());
		// saveRecording gave this recording uuid-Water, so the uuid is replaced with one the
		// server knows before the recording is added.
		water.setUuid("8d2e4f60-1a3b-4c5d-8e7f-9a0b1c2d3e02");
		db.saveRecording(water, false);
		// Row 1 switches back to my recordings.
		menu.performItemClick(null, 1, 0);
		GridView mine = (GridView) a.findViewById(R.id.recordingsGridView);
		PopupMenu add = openOptions(mine.getAdapter().getView(0, null, mine));
		shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(add.getMenu().findItem(7));
		// The playlist choices are a ListView, the first child of the dialog's body; the test
		// picks the one at position 1.
		ListView choices = (ListView) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customDialogBody)).getChildAt(0);
		choices.performItemClick(null, 1, 0);
		// The add is only confirmed by a toast, which is waited for because it comes from
		// background work.
		waitUntil(() -> a.getString(R.string.rec_added_to_playlist).equals(ShadowToast.getTextOfLatestToast()));

		// In a playlist's options, item 4 deletes the playlist. After that the server lists no
		// playlists for the user.
		PopupMenu popup = openOptions(item);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(4));
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("[]", http("GET", "https://service.example/rest/v1/playlist/mine", prefs.getString("CASTGC", null), null, null));
	}

	@Test
	public void logInAndOutThroughAuthenticateUserActivity() throws Exception {
		// Two local recordings, of users 1 and 2, and a server playlist. The preferences are then
		// cleared so the browser starts logged out, while the ticket is kept to log in again.
		RecordingMeta mine = saveRecording("Alice's sketch", 1, 1);
		saveRecording("Bob's sketch", 1, 2);
		createPlaylist(logInAlice(), "Geometry");
		String ticket = prefs.getString("CASTGC", null);
		prefs.edit().clear().commit();

		RecordingsBrowserActivity a = startBrowser().get();
		GridView grid = (GridView) a.findViewById(R.id.recordingsGridView);
		TextView name = (TextView) a.findViewById(R.id.userNameTxt);
		TextView button = (TextView) a.findViewById(R.id.userLoginBtn);
		assertEquals(a.getString(R.string.login_text), name.getText().toString());
		// While logged out, my grid lists nothing, not even user 1's recording.
		assertEquals(0, grid.getAdapter().getCount());

		// The login button asks AuthenticateUserActivity with purpose 4. The test stores the login
		// itself and answers the way that activity does, echoing back the task number.
		button.performClick();
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AuthenticateUserActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(4, asked.intent.getIntExtra("userAuthenticationCallerPurpose", -1));
		storeLogin(ticket);
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("userAuthenticated", true)
				.putExtra("latestTaskOfCallingActivity", asked.intent.getIntExtra("latestTaskOfCallingActivity", -1))
				.putExtra("errorReturnedByAuthIfAny", -1));
		// After the answer the name is shown, the button switches to logout, and the grid lists
		// only user 1's recording.
		assertEquals("Alice Archer", name.getText().toString());
		assertEquals(a.getString(R.string.logout), button.getText().toString());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(mine.getId(), ((RecordingMeta) grid.getAdapter().getItem(0)).getId());
		// The playlists load in the background: the new-playlist tile plus Geometry.
		waitUntil(() -> Playlists.getInstance().getPlaylistsList().size() == 2);

		button.performClick();
		asked = shadowOf(a).getNextStartedActivityForResult();
		// Logout is asked for with option 2. The preferences are cleared here, as
		// AuthenticateUserActivity's logout would do.
		assertEquals(2, asked.intent.getIntExtra("userAuthenticationOption", -1));
		prefs.edit().clear().commit();
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("userAuthenticated", false)
				.putExtra("latestTaskOfCallingActivity", asked.intent.getIntExtra("latestTaskOfCallingActivity", -1))
				.putExtra("errorReturnedByAuthIfAny", -1));
		assertEquals(a.getString(R.string.login_text), name.getText().toString());
		assertEquals(a.getString(R.string.login), button.getText().toString());
		assertEquals(0, grid.getAdapter().getCount());
		// After logout, only the new-playlist tile remains.
		assertEquals(1, Playlists.getInstance().getPlaylistsList().size());
	}

	@Test
	public void theOtherMenuRowsOpenTheirScreens() {
		RecordingsBrowserActivity a = startBrowser().get();
		ListView menu = (ListView) a.findViewById(R.id.allMenuItems);
		// Rows 4, 5 and 7 open announcements, help and donation, the last with request code 1. The
		// create button starts DrawActivity with no extras.
		menu.performItemClick(null, 4, 0);
		assertEquals(AnnouncementsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(null, 5, 0);
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(null, 7, 0);
		IntentForResult donation = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DonationActivity.class.getName(), donation.intent.getComponent().getClassName());
		assertEquals(1, donation.requestCode);
		a.findViewById(R.id.createNewRecBtn).performClick();
		Intent draw = shadowOf(a).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
		assertNull(draw.getExtras());

		// Row 6 opens a dialog instead of a screen.
		menu.performItemClick(null, 6, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void publishAndSyncIntentsReachTheDetailsScreen() throws Exception {
		// With a stored login, the start screen starts a publish service for the recording in
		// published state 2, but not for the one in state 1.
		prefs.edit().putString("CASTGC", "TGT-any").putInt("id", 1).commit();
		RecordingMeta publishing = saveRecording("Publishing", 2, 1);
		RecordingMeta draft = saveRecording("Draft", 1, 1);
		// FirstTimeLoadingActivity finishes after starting the browser. Its intent is passed on so
		// that the browser receives what the start screen gathered.
		ActivityController<FirstTimeLoadingActivity> start = Robolectric.buildActivity(FirstTimeLoadingActivity.class).setup();
		waitUntil(() -> start.get().isFinishing());
		Intent republish = nextService(PublishRecToServerService.class);
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		RecordingsBrowserActivity a = startBrowser(next).get();
		GridView grid = (GridView) a.findViewById(R.id.recordingsGridView);

		Intent details = openMyRecording(a, grid, publishing);
		Intent handed = details.getParcelableExtra("RECORDING_PUBLISH_INTENT");
		// The details intent carries the same publish intent for that recording, and no sync
		// intent.
		assertEquals(republish.getComponent(), handed.getComponent());
		assertEquals(publishing.getId(), ((RecordingMeta) handed.getParcelableExtra("RECORDING")).getId());
		assertNull(details.getParcelableExtra("RECORDING_SYNC_INTENT"));

		// RecordingDetailsActivity sends back what it starts (17 publish, 18 sync)
		Messenger back = details.getParcelableExtra("MESSENGER");
		// Each message carries the recording id in arg1 and the intent in obj, as message builds
		// it.
		back.send(message(17, draft, new Intent(app, PublishRecToServerService.class)));
		back.send(message(18, draft, new Intent("sync")));
		// The messages are handled on the main looper, so it is idled before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		details = openMyRecording(a, grid, draft);
		assertNotNull(details.getParcelableExtra("RECORDING_PUBLISH_INTENT"));
		assertEquals("sync", ((Intent) details.getParcelableExtra("RECORDING_SYNC_INTENT")).getAction());

		// a progress broadcast keeps the intent; the final one drops it and reloads the grid
		RecordingMeta published = db.getRecordingById(publishing.getId());
		// The database is set to state 3 first, so the reload after the final broadcast shows that
		// state.
		published.setIsPublished(3);
		db.saveRecording(published, false);
		String action = "com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE";
		// This broadcast has only UPLOAD_STATUS_UPDATE, a progress report.
		app.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("REC_ID", publishing.getId()).putExtra("UPLOAD_STATUS_UPDATE", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(openMyRecording(a, grid, publishing).getParcelableExtra("RECORDING_PUBLISH_INTENT"));
		// This broadcast has IS_PUBLISHED, the final report.
		app.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("REC_ID", publishing.getId()).putExtra("IS_PUBLISHED", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(openMyRecording(a, grid, publishing).getParcelableExtra("RECORDING_PUBLISH_INTENT"));
		// The grid item now carries state 3 from the database.
		assertEquals(3, findIn(grid, publishing).getIsPublished().intValue());
	}

	@Test
	public void offlineRefusedOrUnreachableServerIsReported() throws Exception {
		RecordingsBrowserActivity a = startBrowser().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		// offline: no sync is tried, the stored categories stay
		prefs.edit().putString("CASTGC", "TGT-stale").putInt("id", 1).commit();
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// The current network info is kept so it can be restored for the next part of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
		pull((GridView) a.findViewById(R.id.recordingsGridView));
		// The message joins the sync error and the no-internet text with a single space.
		assertTrue(dialogMessage().startsWith(a.getString(R.string.error_sync_recs) + " " + a.getString(R.string.error_general_no_internet_connectivity)));
		assertNull(shadowOf(app).getNextStartedService());
		// A second browser started offline skips the category wait and lists the four categories
		// stored earlier.
		RecordingsBrowserActivity offline = startBrowser().get();
		assertEquals(4, ((ListView) offline.findViewById(R.id.categoriesMenuItems)).getAdapter().getCount());

		// the server refuses a ticket it does not know: the sync and the playlists report it
		shadowOf(cm).setActiveNetworkInfo(online);
		pull((GridView) a.findViewById(R.id.recordingsGridView));
		// During the service run, the server rejects the stale ticket.
		runService(nextService(GetRecordingsOfUserFromServerService.class));
		assertEquals(a.getString(R.string.error_sync_recs), dialogMessage());
		((ListView) a.findViewById(R.id.allMenuItems)).performItemClick(null, 3, 0);
		// The playlists fail in the background. The message begins with the playlist error and
		// ends with the server error text.
		waitUntil(() -> dialogMessage().startsWith(a.getString(R.string.error_load_playlists)));
		assertTrue(dialogMessage().endsWith(a.getString(R.string.error_general_lanvevan_server)));

		// the server cannot be reached: https fails when its certificate is not trusted
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// Pointing the trust store at a missing file makes https handshakes fail. The old value is
		// put back in the finally block whatever the result.
		System.setProperty("javax.net.ssl.trustStore", "/nonexistent");
		try {
			((ListView) a.findViewById(R.id.categoriesMenuItems)).performItemClick(null, 1, 0);
			// The spinner hides once the failed page load has ended.
			waitUntil(() -> a.findViewById(R.id.loadingNextPageSpinner).getVisibility() == View.GONE);
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
		assertEquals(a.getString(R.string.error_browse), dialogMessage());
		// The public grid's empty message shows after the failure.
		assertEquals(View.VISIBLE, a.findViewById(R.id.publicRecsNoRecordingsMsg).getVisibility());
	}

	// ---- helpers

	private ActivityController<RecordingsBrowserActivity> startBrowser() {
		// Starts with an empty republish list, the extra that FirstTimeLoadingActivity supplies.
		return startBrowser(new Intent(app, RecordingsBrowserActivity.class)
				.putParcelableArrayListExtra("com.lanvevan.create.republishIntents", new ArrayList<Intent>()));
	}

	/** Starts the browser and waits for the categories it fetches at start, when online. */
	private ActivityController<RecordingsBrowserActivity> startBrowser(Intent intent) {
		ActivityController<RecordingsBrowserActivity> c = Robolectric.buildActivity(RecordingsBrowserActivity.class, intent).setup();
		ListView categories = (ListView) c.get().findViewById(R.id.categoriesMenuItems);
		// Offline, no categories are fetched, so waiting would only end with the 20-second timeout
		// in waitUntil.
		if (((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
			waitUntil(() -> categories.getAdapter().getCount() == 4);
		}
		return c;
	}

	/**
	 * Saves a local, public, unsynced recording of 2000 ms with uuid- plus the title. The caller
	 * sets the published state and the user id, and the method returns the saved meta with its
	 * database id.
	 */
	private RecordingMeta saveRecording(String title, int published, int userId) {
		RecordingMeta rec = new RecordingMeta();
		rec.setTitle(title);
		rec.setDuration(2000L);
		rec.setIsPublished(published);
		rec.setVisibility(RecordingVisibility.PUBLIC);
		rec.setUuid("uuid-" + title);
		rec.setUserId(userId);
		rec.setIsSyncedWithServer(0);
		return db.saveRecording(rec);
	}

	private String logInAlice() throws IOException {
		// For this request http returns the CASTGC cookie value, which is the ticket.
		String ticket = http("POST", "https://sso.example/login", null, "application/x-www-form-urlencoded",
				"username=alice&password=alice-pass".getBytes(StandardCharsets.UTF_8));
		storeLogin(ticket);
		return ticket;
	}

	/** What a login through AuthenticateUserActivity stores. */
	private void storeLogin(String ticket) {
		// Uses the same keys that AccountTest checks after a login, with the stub server's details
		// for user 1.
		prefs.edit().putString("CASTGC", ticket).putInt("id", 1).putString("firstName", "Alice").putString("lastName", "Archer")
				.putString("email", "alice@users.example").putLong("timeLoggedIn", System.currentTimeMillis()).commit();
	}

	private static void createPlaylist(String ticket, String title) throws IOException {
		// The playlist holds one item, the data's recording, at order 0.
		http("POST", "https://service.example/rest/v1/playlist", ticket, "application/json", ("{\"title\":\"" + title
				+ "\",\"visibility\":\"PUBLIC\",\"items\":[{\"itemOrder\":0,\"presentation\":{\"uuid\":\"" + PYTHAGORAS.getName() + "\"}}]}")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static void publish(String ticket, String title, String slug) throws IOException {
		String boundary = "browsertestboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body is built by hand: seven text fields, then the data recording's three files,
		// each under the name file. Every part opens with --boundary and ends with CRLF, and a
		// closing --boundary-- ends the body.
		String[][] fields = {{"presentationTitle", title}, {"description", ""}, {"categoryslug", slug}, {"visibility", "PUBLIC"},
				{"duration", "1000"}, {"width", "1024"}, {"height", "768"}};
		for (String[] f : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (String file : new String[] {"events.json", "audio.m4a", "poster.png"}) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(new File(PYTHAGORAS, file).toPath()));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		http("POST", "https://api.example/rest/v1/presentation", ticket, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** A request to the stub server; answers the CASTGC cookie it sets, or else its body. */
	private static String http(String method, String url, String ticket, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (ticket != null) {
			// The ticket goes in the Auth-Token header.
			c.setRequestProperty("Auth-Token", ticket);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		// Any status other than 200 fails the test here.
		assertEquals(200, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie");
		// Takes the value after CASTGC= up to the next semicolon, wherever it sits in the header.
		// Without a cookie, the body is read as UTF-8 text.
		return cookie != null ? cookie.replaceAll(".*CASTGC=([^;]+).*", "$1") : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Drags the grid down from its top further than its threshold, as a pull to sync does. */
	private static void pull(GridView grid) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then move and up at y 300, a 290-pixel drag, with the event times 10 ms
		// apart.
		grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PopupMenu openOptions(View item) {
		// The options button inside the item opens a popup, which Robolectric records as the
		// latest one.
		item.findViewById(R.id.recOptionsBtn).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no alert dialog was shown, so polling in waitUntil never
		// throws and startsWith checks simply fail.
		return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.customDialogMsg)).getText().toString();
	}

	private Intent nextService(Class<?> service) {
		// Drains the started services in order and throws away those of other classes, so each
		// call uses them up. It throws when none match.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** Runs a started IntentService's intent on this thread, as its worker thread would. */
	private static void runService(Intent intent) throws Exception {
		// onHandleIntent is protected, so it is called by reflection after create. The main looper
		// is then idled for any results posted back.
		Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Message message(int what, RecordingMeta rec, Intent intent) {
		Message msg = Message.obtain();
		msg.what = what;
		// arg1 is the recording's database id, which the browser uses to find it.
		msg.arg1 = rec.getId();
		msg.obj = intent;
		return msg;
	}

	private static RecordingMeta findIn(GridView grid, RecordingMeta rec) {
		// Matches on the database id, because adapter positions change when the grid reloads.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((RecordingMeta) grid.getAdapter().getItem(i)).getId().equals(rec.getId())) {
				return (RecordingMeta) grid.getAdapter().getItem(i);
			}
		}
		throw new AssertionError(rec.getTitle() + " not listed");
	}

	/** Taps the recording in my grid and answers the intent it starts. */
	private static Intent openMyRecording(RecordingsBrowserActivity a, GridView grid, RecordingMeta rec) {
		// Clicks every item whose id matches, then returns the next started activity; that is null
		// when nothing matched and no other start is pending.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((RecordingMeta) grid.getAdapter().getItem(i)).getId().equals(rec.getId())) {
				grid.performItemClick(null, i, 0);
			}
		}
		return shadowOf(a).getNextStartedActivity();
	}
}
