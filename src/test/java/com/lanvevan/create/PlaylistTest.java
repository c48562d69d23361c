/*
 * Drives the playlist screen end to end under Robolectric against a local stub HTTP server,
 * checking both what the screen shows and what the server stores. Each test first logs a user in
 * through the SSO endpoint, seeds server playlists or local recordings, then builds
 * PlaylistActivity and works its views. Whenever the activity asks for a login, the test must
 * answer it with passLogin or refuseLogin before anything else moves on. The ViewFlipper child
 * read by screen() tells the stage: 0 until the login is answered, 1 the details form, 2 the
 * playlist view and 3 the recording picker. After each click or result the main looper is idled,
 * and background work is awaited with waitUntil.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvevan.create.activities.AuthenticateUserActivity;
import com.lanvevan.create.activities.PlaylistActivity;
import com.lanvevan.create.activities.RecordingDetailsActivity;
import com.lanvevan.create.activities.ReplayActivity;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Playlists;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.authentication.NewAsyncLoginRequestTask;
import com.lanvevan.create.utils.manage.playlists.AsyncGetPlaylistOfUserTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Every test runs at one fixed landscape, medium-density configuration with Robolectric's native
 * graphics, so the row positions that drag() measures and the thumbnail bitmap come from real
 * layout and decoding.
 */
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistTest extends AppTestSupport {

	// public recordings of the stub server's data: Alice's and Bob's
	private static final String PYTHAGORAS = "3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01";
	/**
	 * These uuids are used both to seed server playlists and local recordings and as the expected
	 * values in serverItems comparisons, where their order matters.
	 */
	private static final String WATER = "8d2e4f60-1a3b-4c5d-8e7f-9a0b1c2d3e02";

	/**
	 * This is the app's own context, so the default SharedPreferences below are the ones the
	 * activity and the login task read and write.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * login() stores the CASTGC ticket here and then waits for the login task to add timeLoggedIn.
	 * Clearing these prefs logs the user out.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Runs before every test, so each test starts with no session and an empty in-memory playlist
	 * list.
	 */
	@Before
	public void serverAndSession() {
		// The server is reset first, so playlists and deletions from an earlier test cannot show
		// up in the next one.
		StubServer.reset();
		prefs.edit().clear().commit();
		// Clearing the Playlists singleton matters because the "Add to" dialog offers whatever
		// playlists it holds. Only loadMyPlaylistsAsTheBrowserDoes fills it again.
		Playlists.getInstance().setPlaylistsList(null);
	}

	/**
	 * Covers the full "new playlist" path: login prompt, details form, recording picker, create
	 * call, and the flip to the playlist view.
	 */
	@Test
	public void createPlaylistFromMyPublishedRecordings() throws Exception {
		String alice = login("alice", "alice-pass");
		// The published local recording has a server uuid and goes into the picker. The
		// unpublished one has no uuid and must not appear, which is why the grid below holds
		// exactly one item.
		saveRecording("Pythagoras, my copy", PYTHAGORAS, 3, 1);
		saveRecording("Not published yet", null, 1, 1);

		PlaylistActivity a = Robolectric.buildActivity(PlaylistActivity.class,
				new Intent(app, PlaylistActivity.class).putExtra("PLAYLIST_NEW_PARAM", true)).setup().get();
		passLogin(a);
		waitUntil(() -> screen(a) == 1);
		// Done stays disabled until a title has been typed.
		assertFalse(a.findViewById(R.id.playlistEditDetailsDoneBtn).isEnabled());
		((EditText) a.findViewById(R.id.titleTextView)).setText("Geometry");
		((EditText) a.findViewById(R.id.rec_descText)).setText("Right angles");
		((Spinner) a.findViewById(R.id.playlistDetailsCategorySpinner)).setSelection(0);
		click(a, R.id.playlistEditDetailsDoneBtn);

		assertEquals(3, screen(a));
		GridView grid = (GridView) a.findViewById(R.id.publicRecordingsSearchGridView);
		assertEquals(1, grid.getAdapter().getCount());
		// Selects the one picker item. Done then sends the create request.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		click(a, R.id.selectionsDoneBtn);
		waitUntil(() -> "Playlist created".equals(ShadowToast.getTextOfLatestToast()));

		JsonArray all = myPlaylists(alice);
		assertEquals(1, all.size());
		JsonObject p = all.get(0).getAsJsonObject();
		assertEquals("Geometry", p.get("title").getAsString());
		assertEquals("Right angles", p.get("description").getAsString());
		assertEquals("PUBLIC", p.get("visibility").getAsString());
		assertEquals("mathematics", p.getAsJsonArray("categories").get(0).getAsJsonObject().get("slug").getAsString());
		// The server playlist holds exactly the chosen recording at itemOrder 0.
		assertEquals(List.of(PYTHAGORAS), serverItems(p.get("uuid").getAsString(), alice));
		assertEquals(2, screen(a));
		assertEquals("Geometry", text(a, R.id.playListTitleTxt));
		// The row shows the local copy's title, not the server's title for the same uuid. So the
		// list is built from the local recording.
		assertEquals(List.of("Pythagoras, my copy"), rowTitles(a));
	}

	/**
	 * Starting from a recording skips the picker: the recording is preselected, and Done on the
	 * details form creates the playlist straight away.
	 */
	@Test
	public void newPlaylistFromARecordingStartsWithIt() throws Exception {
		String alice = login("alice", "alice-pass");
		RecordingMeta rec = saveRecording("Pythagoras, my copy", PYTHAGORAS, 3, 1);
		// A bare Activity is enough as the host, because the test only needs it to show the dialog
		// and to record the started intent.
		Activity details = Robolectric.buildActivity(Activity.class).setup().get();
		CommonUtils.addToPlaylist(details, rec, new Messenger(new Handler(Looper.getMainLooper())), rec.getId(), null);
		ListView choices = dialogList();
		assertEquals("New playlist", ((TextView) choices.getAdapter().getView(0, null, choices)
				.findViewById(R.id.menuItemText)).getText().toString());
		// Row 0 is "New playlist". Clicking it starts PlaylistActivity from the host, and that
		// intent is taken from the host's shadow below.
		choices.performItemClick(null, 0, 0);

		PlaylistActivity a = Robolectric.buildActivity(PlaylistActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		passLogin(a);
		waitUntil(() -> screen(a) == 1);
		// For a new playlist the button reads "Done". Editing an existing one shows "Update" (see
		// editDetailsIsSaved).
		assertEquals("Done", text(a, R.id.playlistEditDetailsDoneBtn));
		((EditText) a.findViewById(R.id.titleTextView)).setText("One proof");
		click(a, R.id.playlistEditDetailsDoneBtn);
		waitUntil(() -> "Playlist created".equals(ShadowToast.getTextOfLatestToast()));

		JsonObject p = myPlaylists(alice).get(0).getAsJsonObject();
		assertEquals("One proof", p.get("title").getAsString());
		assertEquals(List.of(PYTHAGORAS), serverItems(p.get("uuid").getAsString(), alice));
		// The count text is built from the item count, here 1.
		assertEquals("1 recordings", text(a, R.id.numOfRecordingsTxt));
	}

	/**
	 * The seeded order is WATER then PYTHAGORAS, and both the rows and the thumbnail must follow
	 * that order.
	 */
	@Test
	public void openPlaylistShowsItsDetailsAndItemsInOrder() throws Exception {
		String alice = login("alice", "alice-pass");
		PlaylistActivity a = open(serverPost(alice, "Geometry and water", WATER, PYTHAGORAS));

		assertEquals(2, screen(a));
		assertEquals("Geometry and water", text(a, R.id.playListTitleTxt));
		assertEquals("Alice Archer", text(a, R.id.creatorTxt));
		assertEquals("2 recordings", text(a, R.id.numOfRecordingsTxt));
		// The expected value comes from the app's own formatter applied to the stub's 7000 ms
		// total, so the test does not hard-code the formatted string.
		assertEquals(CommonUtils.convertDurationToTimeFormat_hh_hr_mm_min_ss_sec(7000), text(a, R.id.totalDurationTxt));
		// "Science" and the description come from the fixed body that serverPost sends.
		assertEquals("Science", text(a, R.id.categoryTxt));
		assertEquals("Public", text(a, R.id.visibilityTxt));
		assertEquals("About shapes and rain", text(a, R.id.descTxt));
		assertEquals(List.of("The water cycle", "Pythagoras in three strokes"), rowTitles(a));
		// the thumbnail is the first recording's poster, fetched into the public recordings folder
		waitUntil(() -> new File(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/2/poster/poster.png").isFile());
		ImageView thumbnail = (ImageView) a.findViewById(R.id.playlistThumnailImg);
		// The poster is written to disk first and set on the view afterwards, so the test waits
		// for the file and then for the drawable.
		waitUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * A logged-out user opens a playlist from a link and sees it read-only. A link to a deleted
	 * playlist closes the screen with a toast.
	 */
	@Test
	public void playlistLinkOpensReadOnlyAndADeletedOneCloses() throws Exception {
		String alice = login("alice", "alice-pass");
		String uuid = serverPost(alice, "Shared", PYTHAGORAS).get("uuid").getAsString();
		// Clearing prefs logs the user out. The ticket string is still kept, for the DELETE call
		// below.
		prefs.edit().clear().commit();

		// The assertion that follows proves the manifest sends this custom-scheme link to
		// PlaylistActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lensoocreate://playlist/" + uuid));
		assertEquals(PlaylistActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		PlaylistActivity a = Robolectric.buildActivity(PlaylistActivity.class, link).setup().get();
		// No login is answered here. Viewing works without a session, so the screen goes straight
		// to the playlist view.
		waitUntil(() -> screen(a) == 2);
		assertEquals("Shared", text(a, R.id.playListTitleTxt));
		assertEquals(View.GONE, a.findViewById(R.id.playlisteditDetailsBtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.playlistAddVideoBtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.playlistDeleteBtn).getVisibility());
		// In read-only mode the drag handle is INVISIBLE rather than GONE, so the row keeps its
		// layout.
		assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.rearrangeItemsImg).getVisibility());

		call("DELETE", "http://api.example/rest/v1/playlist/" + uuid, alice, null);
		// An https share-style link is also accepted. Once the server returns nothing for the
		// uuid, the activity finishes.
		PlaylistActivity gone = Robolectric.buildActivity(PlaylistActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/playlist/" + uuid))).setup().get();
		waitUntil(gone::isFinishing);
		assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Editing asks for a login, opens the form filled with the current values, and saves through
	 * an update call, covering the offline path first.
	 */
	@Test
	public void editDetailsIsSaved() throws Exception {
		String alice = login("alice", "alice-pass");
		JsonObject p = serverPost(alice, "Geometry", PYTHAGORAS);
		PlaylistActivity a = open(p);

		click(a, R.id.playlisteditDetailsBtn);
		passLogin(a);
		waitUntil(() -> screen(a) == 1);
		assertEquals("Geometry", text(a, R.id.titleTextView));
		assertEquals("Update", text(a, R.id.playlistEditDetailsDoneBtn));
		((EditText) a.findViewById(R.id.titleTextView)).setText("Triangles");

		// offline, the user is told so and is not left behind the updating dialog
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored before the second attempt.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		click(a, R.id.playlistEditDetailsDoneBtn);
		Dialog noNetwork = ShadowDialog.getLatestDialog();
		// The expected message is built with the app's own error helper, so only the wording
		// source is shared.
		assertEquals(CommonUtils.getErrorReasonMsg(app, 4, app.getString(R.string.error_edit)), dialogText(noNetwork, R.id.customDialogMsg));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d == noNetwork || !d.isShowing());
		noNetwork.dismiss();

		shadowOf(cm).setActiveNetworkInfo(online);
		// The same form content is submitted again, this time online.
		click(a, R.id.playlistEditDetailsDoneBtn);
		waitUntil(() -> "Playlist updated".equals(ShadowToast.getTextOfLatestToast()));

		// The new title is checked on the server and in the playlist view after the flip back to
		// screen 2.
		assertEquals("Triangles", serverGet(p.get("uuid").getAsString(), alice).get("title").getAsString());
		assertEquals(2, screen(a));
		assertEquals("Triangles", text(a, R.id.playListTitleTxt));
	}

	/**
	 * Shows that picker additions go to the server at once, while a removal stays local until Done
	 * is pressed.
	 */
	@Test
	public void addRecordingsAndRemoveOneAreSaved() throws Exception {
		String bob = login("bob", "bob-pass");
		// Bob's local copy of WATER is the only picker item. PYTHAGORAS is already in the playlist
		// and has no local copy here.
		saveRecording("My water cycle", WATER, 3, 2);
		JsonObject p = serverPost(bob, "Mixed", PYTHAGORAS);
		String uuid = p.get("uuid").getAsString();
		PlaylistActivity a = open(p);

		click(a, R.id.playlistAddVideoBtn);
		assertEquals(3, screen(a));
		GridView grid = (GridView) a.findViewById(R.id.publicRecordingsSearchGridView);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		click(a, R.id.selectionsDoneBtn);
		waitUntil(() -> "Playlist updated".equals(ShadowToast.getTextOfLatestToast()));
		// The added recording is appended after the existing item.
		assertEquals(List.of(PYTHAGORAS, WATER), serverItems(uuid, bob));
		assertEquals(List.of("Pythagoras in three strokes", "My water cycle"), rowTitles(a));

		// Item 4 of the popup removes the row from the list only. The server still has both items
		// until finalDoneBtn is pressed.
		itemMenu(a, 0, 4); // Remove
		assertEquals(List.of("My water cycle"), rowTitles(a));
		// The latest toast is already "Playlist updated" from the addition. Without this reset the
		// wait below would pass at once.
		ShadowToast.reset();
		click(a, R.id.finalDoneBtn);
		waitUntil(() -> "Playlist updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(WATER), serverItems(uuid, bob));
	}

	/**
	 * Rearranging is local. Reset restores the last loaded order, and only Done sends the order to
	 * the server.
	 */
	@Test
	public void dragReordersItemsResetRestoresAndDoneSavesTheOrder() throws Exception {
		String alice = login("alice", "alice-pass");
		String uuid = serverPost(alice, "Two", PYTHAGORAS, WATER).get("uuid").getAsString();
		PlaylistActivity a = open(serverGet(uuid, alice));

		// Dragging row 1 onto row 0 swaps the two rows, which shows the Reset button.
		drag(a, 1, 0);
		assertEquals(List.of("The water cycle", "Pythagoras in three strokes"), rowTitles(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.finalResetBtn).getVisibility());
		click(a, R.id.finalResetBtn);
		assertEquals(List.of("Pythagoras in three strokes", "The water cycle"), rowTitles(a));
		// After a reset there is nothing to save, so Done is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.finalDoneBtn).getVisibility());

		// a reset after a removal brings the item back for the next save too
		itemMenu(a, 1, 4);
		click(a, R.id.finalResetBtn);
		drag(a, 1, 0);
		click(a, R.id.finalDoneBtn);
		waitUntil(() -> "Playlist updated".equals(ShadowToast.getTextOfLatestToast()));
		// The saved order is the dragged one, with both items present.
		assertEquals(List.of(WATER, PYTHAGORAS), serverItems(uuid, alice));
	}

	/**
	 * Delete asks for confirmation, then a login, then finishes the screen once the server has
	 * removed the playlist.
	 */
	@Test
	public void deletePlaylist() throws Exception {
		String alice = login("alice", "alice-pass");
		JsonObject p = serverPost(alice, "Old", PYTHAGORAS);
		PlaylistActivity a = open(p);

		click(a, R.id.playlistDeleteBtn);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation quotes the playlist title.
		assertEquals("Are you sure you want to delete 'Old'?", dialogText(confirm, R.id.customDialogMsg));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		passLogin(a);
		waitUntil(a::isFinishing);
		assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast());
		// call() returns null for any non-200 answer, so a deleted playlist reads as null.
		assertNull(serverGet(p.get("uuid").getAsString(), alice));
	}

	@Test
	public void shareAndCopyLink() throws Exception {
		String alice = login("alice", "alice-pass");
		JsonObject p = serverPost(alice, "Geometry", PYTHAGORAS);
		PlaylistActivity a = open(p);

		// Opens the share chooser, which lists at least three targets.
		click(a, R.id.playlistShareBtn);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(share.isShowing());
		assertEquals("Share", shadowOf(share).getTitle().toString());
		assertTrue(share.getListView().getAdapter().getCount() >= 3); // Facebook, Twitter, LinkedIn rows at least
		share.dismiss();

		click(a, R.id.playlistCopylinkBtn);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied link is the share URL built from the playlist uuid.
		assertEquals("http://share.example/playlist/" + p.get("uuid").getAsString(),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Link copied to the clipboard", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Play all hands the whole playlist to ReplayActivity through intent extras, with the
	 * recordings in item order.
	 */
	@Test
	public void playAllStartsTheReplayOfTheItemsInOrder() throws Exception {
		String alice = login("alice", "alice-pass");
		PlaylistActivity a = open(serverPost(alice, "Two", WATER, PYTHAGORAS));

		click(a, R.id.playAllLayout);
		Intent replay = shadowOf(a).getNextStartedActivity();
		assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
		assertTrue(replay.getBooleanExtra("PLAYLIST", false));
		assertEquals("Two", replay.getStringExtra("PLAYLIST_TITLE"));
		assertEquals("Alice Archer", replay.getStringExtra("PLAYLIST_CREATOR"));
		// The page total is whatever the stub's recordings add up to for this playlist.
		assertEquals(3, replay.getIntExtra("totalPages", 0));
		List<RecordingMeta> recs = replay.getParcelableArrayListExtra("PLAYLIST_RECS");
		// The parcelled recordings keep the playlist order: WATER first.
		assertEquals(List.of(WATER, PYTHAGORAS), List.of(recs.get(0).getUuid(), recs.get(1).getUuid()));
	}

	/**
	 * A row opens server details when there is no local copy, or the local recording when one
	 * exists. Its menu can add the recording to another playlist.
	 */
	@Test
	public void itemOpensItsDetailsOrIsAddedToAnotherPlaylist() throws Exception {
		String alice = login("alice", "alice-pass");
		RecordingMeta mine = saveRecording("Pythagoras, my copy", PYTHAGORAS, 3, 1);
		JsonObject current = serverPost(alice, "Current", WATER, PYTHAGORAS);
		JsonObject other = serverPost(alice, "Other", PYTHAGORAS);
		// Fills the Playlists singleton so the "Add to" dialog has playlists to offer.
		loadMyPlaylistsAsTheBrowserDoes(alice);
		PlaylistActivity a = open(current);

		ListView list = (ListView) a.findViewById(R.id.playlistItemsListView);
		list.performItemClick(row(a, 0), 0, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
		// WATER has no local copy here, so the details screen gets the public recording object.
		assertEquals(WATER, ((RecordingMeta) details.getParcelableExtra("PUBLIC_REC_OBJECT")).getUuid());
		list.performItemClick(row(a, 1), 1, 1);
		// PYTHAGORAS has a local copy, so its local database id is passed instead.
		assertEquals(mine.getId().intValue(), shadowOf(a).getNextStartedActivity().getIntExtra("RECORDING_ID", -1));

		itemMenu(a, 0, 3); // Add to
		ListView choices = dialogList();
		// Two choices: "New playlist" plus "Other". The open playlist is not offered.
		assertEquals(2, choices.getAdapter().getCount()); // "New playlist" and the other playlist
		// Choosing row 1 adds WATER to "Other", after its existing item.
		choices.performItemClick(null, 1, 1);
		waitUntil(() -> "Recording added to the playlist".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(PYTHAGORAS, WATER), serverItems(other.get("uuid").getAsString(), alice));
		// The open playlist is unchanged.
		assertEquals(List.of(WATER, PYTHAGORAS), serverItems(current.get("uuid").getAsString(), alice));
	}

	/**
	 * A refused login stops both creation and deletion, and nothing changes on the server.
	 */
	@Test
	public void withoutLoginNothingIsCreatedOrDeleted() throws Exception {
		String alice = login("alice", "alice-pass");
		JsonObject p = serverPost(alice, "Kept", PYTHAGORAS);

		PlaylistActivity create = Robolectric.buildActivity(PlaylistActivity.class,
				new Intent(app, PlaylistActivity.class).putExtra("PLAYLIST_NEW_PARAM", true)).setup().get();
		// A refused login with error 1 shows the network-error dialog, and the screen stays at 0.
		refuseLogin(create, 1);
		assertEquals(app.getString(R.string.title_network_error),
				dialogText(ShadowAlertDialog.getLatestAlertDialog(), R.id.customDialogTitle));
		assertEquals(0, screen(create));

		PlaylistActivity a = open(p);
		click(a, R.id.playlistDeleteBtn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After a refused login the activity stays open and the playlist is still on the server.
		refuseLogin(a, -1);
		assertFalse(a.isFinishing());
		assertNotNull(serverGet(p.get("uuid").getAsString(), alice));
		// The test user still owns exactly one playlist, the one seeded above.
		assertEquals(1, myPlaylists(alice).size());
	}

	/**
	 * Bob's session edits and deletes Alice's playlist. The server refuses both, and the screen
	 * must keep the old values.
	 */
	@Test
	public void serverRefusingAnEditOrADeleteKeepsWhatWasShown() throws Exception {
		String alice = login("alice", "alice-pass");
		JsonObject p = serverPost(alice, "Alice's", PYTHAGORAS);
		// This replaces the session, because login() clears prefs before storing the new ticket.
		login("bob", "bob-pass");
		PlaylistActivity a = open(p);

		click(a, R.id.playlisteditDetailsBtn);
		passLogin(a);
		waitUntil(() -> screen(a) == 1);
		((EditText) a.findViewById(R.id.titleTextView)).setText("Bob's now");
		((EditText) a.findViewById(R.id.rec_descText)).setText("taken");
		click(a, R.id.playlistEditDetailsDoneBtn);
		// On refusal the form flips back to the playlist view and shows an error dialog built with
		// code 2.
		waitUntil(() -> screen(a) == 2);
		assertEquals(CommonUtils.getErrorReasonMsg(app, 2, app.getString(R.string.error_update_playlist)),
				dialogText(ShadowAlertDialog.getLatestAlertDialog(), R.id.customDialogMsg));
		assertEquals("Alice's", text(a, R.id.playListTitleTxt));
		// The title and description typed into the form are dropped, and the old ones stay shown.
		assertEquals("About shapes and rain", text(a, R.id.descTxt));

		click(a, R.id.playlistDeleteBtn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		passLogin(a);
		// This is the progress dialog shown while deleting. Once it closes, the refused delete has
		// been handled.
		Dialog deleting = ShadowDialog.getLatestDialog();
		waitUntil(() -> !deleting.isShowing());
		assertFalse(a.isFinishing());
		assertEquals("Alice's", text(a, R.id.playListTitleTxt));
		// The server still holds the original title, read with Alice's ticket.
		assertEquals("Alice's", serverGet(p.get("uuid").getAsString(), alice).get("title").getAsString());
	}

	// ---- helpers

	/** Logs in as the app does: the SSO page's ticket is stored, then the login task fills in the user. */
	private String login(String name, String password) throws Exception {
		// Posts the username and password as a form to the SSO login URL. The answer must be 200.
		HttpURLConnection c = (HttpURLConnection) new URL("http://sso.example/login").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + name + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie");
		// Takes the text between "CASTGC=" and the first ';', so "CASTGC=abc; Path=/" gives "abc".
		// The header must start with that name.
		String ticket = cookie.substring("CASTGC=".length(), cookie.indexOf(';'));
		// Clearing first drops any earlier user's session before the new ticket is stored.
		prefs.edit().clear().putString("CASTGC", ticket).commit();
		new NewAsyncLoginRequestTask(app, new Messenger(new Handler(Looper.getMainLooper()))).execute(ticket);
		// The login task signals completion by storing timeLoggedIn.
		waitUntil(() -> prefs.contains("timeLoggedIn"));
		// The ticket is also the Auth-Token for the direct server calls below.
		return ticket;
	}

	/** Answers the login screen as it answers for a valid stored ticket. */
	private static void passLogin(Activity a) {
		answerLogin(a, true, -1);
	}

	/** Answers the login screen as it answers when it cannot log the user in. */
	private static void refuseLogin(Activity a, int error) {
		answerLogin(a, false, error);
	}

	/**
	 * Fails if the activity has not started AuthenticateUserActivity for a result by the time the
	 * looper is idle.
	 */
	private static void answerLogin(Activity a, boolean authenticated, int error) {
		// The first idle lets the activity's pending startActivityForResult run. The second idle
		// lets the work triggered by onActivityResult run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent auth = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AuthenticateUserActivity.class.getName(), auth.getComponent().getClassName());
		// The extras mirror what the login screen returns: whether the user is authenticated, plus
		// an error code (-1 when there is none).
		Intent result = new Intent().putExtra("userAuthenticated", authenticated).putExtra("errorReturnedByAuthIfAny", error);
		shadowOf(a).receiveResult(auth, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Saves a local recording with a fixed 3000 ms duration and public visibility. It is then read
	 * back by id, so the caller gets the stored row with its database id.
	 */
	private RecordingMeta saveRecording(String title, String uuid, int isPublished, int userId) {
		RecordingMeta rec = new RecordingMeta();
		rec.setTitle(title);
		rec.setDescription("");
		rec.setDuration(3000L);
		rec.setUuid(uuid);
		rec.setIsPublished(isPublished);
		rec.setVisibility(RecordingVisibility.PUBLIC);
		rec.setUserId(userId);
		RecordingsDatabaseHandler db = new RecordingsDatabaseHandler(app);
		return db.getRecordingById(db.saveRecording(rec).getId());
	}

	/** What the browser does for "My playlists": the user's playlists go into the Playlists list. */
	@SuppressWarnings("unchecked")
	private static void loadMyPlaylistsAsTheBrowserDoes(String ticket) {
		// The list is only a completion flag that the handler and the lambda can both reach.
		List<Boolean> done = new ArrayList<>();
		new AsyncGetPlaylistOfUserTask(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The task posts the user's playlists as msg.obj. They go into the same singleton
				// the "Add to" dialog reads.
				Playlists.getInstance().setPlaylistsList((List<PlaylistDTOParcelable>) msg.obj);
				done.add(true);
			}
		})).execute(ticket);
		waitUntil(() -> !done.isEmpty());
	}

	/** Opens the playlist as the browser's playlists grid does. */
	private static PlaylistActivity open(JsonObject p) {
		// The uuid and the numeric id are both passed, as the browser's grid does.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
				.putExtra("PLAYLIST_UUID_PARAM", p.get("uuid").getAsString())
				.putExtra("PLAYLIST_ID_PARAM", p.get("id").getAsLong());
		PlaylistActivity a = Robolectric.buildActivity(PlaylistActivity.class, i).setup().get();
		// Returns once the playlist view is shown or the activity has finished, for example for a
		// deleted playlist.
		waitUntil(() -> screen(a) != 0 || a.isFinishing());
		return a;
	}

	private static int screen(Activity a) {
		return ((ViewFlipper) a.findViewById(R.id.gridViewSwitcher)).getDisplayedChild();
	}

	private static void click(Activity a, int id) {
		// performClick returns true only if a click listener ran, so a view with no listener fails
		// the test here.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the adapter's items, not the child views, so rows scrolled off screen are included.
	 * Each item must be a RecordingMeta.
	 */
	private static List<String> rowTitles(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.playlistItemsListView);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((RecordingMeta) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.playlistItemsListView);
		// Idling first lets the list lay out its children. getChildAt counts from the first
		// visible row, so an off-screen position gives null.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row's options button and picks an item of its popup (3 Add to, 4 Remove). */
	private static void itemMenu(Activity a, int position, int itemId) {
		row(a, position).findViewById(R.id.recOptionsBtn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(itemId);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the drag handle of a row, moves the finger onto another row and lifts it. */
	private static void drag(Activity a, int from, int to) {
		ListView list = (ListView) a.findViewById(R.id.playlistItemsListView);
		View handle = row(a, from).findViewById(R.id.rearrangeItemsImg);
		int[] listAt = new int[2], handleAt = new int[2];
		list.getLocationInWindow(listAt);
		handle.getLocationInWindow(handleAt);
		// This is the handle centre in list coordinates. A handle at window (900, 300) that is
		// 40x40, in a list at (0, 100), gives x = 920 and y = 220.
		float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
		float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
		View target = row(a, to);
		// getTop is already relative to the list, so no window offset is needed for the target.
		float toY = target.getTop() + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView dialogList() {
		// The app's custom dialog puts its ListView as the first child of the body.
		ViewGroup body = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.customDialogBody);
		return (ListView) body.getChildAt(0);
	}

	/**
	 * Posts a playlist with a fixed description, public visibility and one "Science" category. It
	 * returns the server's JSON, or null on a non-200 answer.
	 */
	private static JsonObject serverPost(String ticket, String title, String... uuids) throws Exception {
		JsonObject p = new JsonObject();
		p.addProperty("title", title);
		p.addProperty("description", "About shapes and rain");
		p.addProperty("visibility", "PUBLIC");
		JsonArray cats = new JsonArray();
		JsonObject science = new JsonObject();
		science.addProperty("id", 2);
		science.addProperty("name", "Science");
		science.addProperty("slug", "science");
		cats.add(science);
		p.add("categories", cats);
		JsonArray items = new JsonArray();
		for (int i = 0; i < uuids.length; i++) {
			JsonObject item = new JsonObject(), ref = new JsonObject();
			ref.addProperty("uuid", uuids[i]);
			// itemOrder follows the argument order: (WATER, PYTHAGORAS) gives WATER at 0 and
			// PYTHAGORAS at 1.
			item.addProperty("itemOrder", i);
			item.add("presentation", ref);
			items.add(item);
		}
		p.add("items", items);
		return call("POST", "http://api.example/rest/v1/playlist/", ticket, p.toString());
	}

	private static JsonObject serverGet(String uuid, String ticket) throws Exception {
		return call("GET", "http://api.example/rest/v1/playlist/" + uuid, ticket, null);
	}

	/** The playlist's recordings in their itemOrder. */
	private static List<String> serverItems(String uuid, String ticket) throws Exception {
		// The result array has one slot per server item, and each uuid goes into the slot at its
		// itemOrder. Items at orders 1 and 0 still come out in 0, 1 order.
		String[] uuids = new String[serverGet(uuid, ticket).getAsJsonArray("items").size()];
		for (JsonElement e : serverGet(uuid, ticket).getAsJsonArray("items"))
			uuids[e.getAsJsonObject().get("itemOrder").getAsInt()] = e.getAsJsonObject().getAsJsonObject("presentation")
					.get("uuid").getAsString();
		// itemOrder values must be 0 to n-1 without duplicates. An out-of-range order throws, and
		// an empty slot makes List.of throw.
		return List.of(uuids);
	}

	private static JsonArray myPlaylists(String ticket) throws Exception {
		// Lists the ticket owner's playlists. A non-200 answer makes getInputStream throw, so an
		// error fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/rest/v1/playlist/mine").openConnection();
		c.setRequestProperty("Auth-Token", ticket);
		try (InputStream in = c.getInputStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonArray.class);
		}
	}

	private static JsonObject call(String method, String url, String ticket, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Auth-Token", ticket);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Non-200 answers come back as null, which serverGet relies on for deleted playlists.
		if (c.getResponseCode() != 200)
			return null;
		try (InputStream in = c.getInputStream()) {
			String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// A body that is not a JSON object, such as an empty DELETE answer, gives an empty
			// JsonObject, so callers can tell success from failure.
			return s.startsWith("{") ? new Gson().fromJson(s, JsonObject.class) : new JsonObject();
		}
	}
}
