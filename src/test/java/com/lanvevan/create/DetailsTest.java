/*
 * Exercises the recording details screen under Robolectric against the in-process StubServer,
 * covering viewing, password-gated opening, editing, publishing, syncing files, deleting, sharing,
 * video conversion and playlist adding. Each test starts from a reset server and a seeded
 * category, builds a local row and folder with saveRec, and logs in by calling the SSO and token
 * endpoints and writing the preferences the app reads. It then opens the activity with the extras
 * the browser grid uses. Services the screen starts are not run by Robolectric, so tests take the
 * started intent from the shadow application and call onHandleIntent through runService. The main
 * looper is idled after clicks and broadcasts so posted work and dialogs exist before asserting,
 * and conditions that depend on background network tasks go through waitUntil.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvevan.create.activities.AuthenticateUserActivity;
import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.activities.PlaylistActivity;
import com.lanvevan.create.activities.RecordingDetailsActivity;
import com.lanvevan.create.activities.ReplayActivity;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.dto.Subscription;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Playlists;
import com.lanvevan.create.services.GetRecordingFilesFromServerService;
import com.lanvevan.create.services.PublishRecToServerService;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The jobs of the recording details screen, started as the browser starts it, against the stub
 * server.
 */
public class DetailsTest extends AppTestSupport {

	/** Alice's public recording in the stub server's data. */
	private static final String PYTHAGORAS = "3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01";
	/**
	 * Relative to the working directory; saveRec copies the events file and poster from the
	 * PYTHAGORAS subfolder so a local recording has real files to replay and show.
	 */
	private static final File SERVER_RECS = new File("stubs/server-data/recordings");

	/**
	 * Robolectric's application for the current test; it is replaced in start() so no test sees
	 * another's context.
	 */
	private Application app;
	/**
	 * Opened fresh on each test's application, so rows saved here belong to the same database the
	 * activity reads.
	 */
	private RecordingsDatabaseHandler db;
	/**
	 * Collects copies of the messages the screen sends to the Messenger the browser grid would
	 * pass; Message.obtain(msg) copies each one because the looper recycles the original after
	 * handling it.
	 */
	private final List<Message> browserMessages = new ArrayList<Message>();

	/**
	 * Runs before every test, so each test begins with the server data as shipped and one known
	 * category.
	 */
	@Before
	public void start() {
		// Reset comes first because tests change server state (a recording made private, edited or
		// deleted) and that must not leak into the next test.
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		// Opened before the category is saved and before saveRec, which looks the category up
		// through this handler.
		db = new RecordingsDatabaseHandler(app);
		// the category list the app downloads at start
		Category maths = new Category(1L, "Mathematics", "mathematics", false);
		// Both timestamps are set here before saveCategory stores the row.
		maths.setCreateTime(new Date());
		maths.setModificationTime(new Date());
		db.saveCategory(maths);
		// Robolectric's codec passes the bytes through: enough for the m4a the upload sends
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
	}

	/**
	 * Undoes the one static state a test sets directly, after every test.
	 */
	@After
	public void forgetPlaylists() {
		// Playlists is a singleton that lives across tests in the same JVM, so the list set in the
		// playlist test would otherwise show up in later ones.
		Playlists.getInstance().setPlaylistsList(null);
	}

	/**
	 * A published row is shown from local data at once and then refreshed from the server, with
	 * the server values written back into the row.
	 */
	@Test
	public void viewsARecordingAndRefreshesAPublishedOneFromTheServer() throws Exception {
		login("alice", "alice-pass");
		// The local title differs from the server's on purpose, so the wait below can tell when
		// the refresh has landed.
		RecordingMeta rec = saveRec("Old title", 3, PYTHAGORAS, 3);
		RecordingDetailsActivity a = open(rec);
		// The published status comes from the local row before any server answer; passing 3 as the
		// published argument gives this state.
		assertEquals(a.getString(R.string.published), text(a, R.id.publishedStatusTxt));

		// The title switches from "Old title" only when the server details arrive, so later
		// assertions run on refreshed data.
		waitUntil(() -> "Pythagoras in three strokes".equals(text(a, R.id.titleTxt)));
		assertEquals("Alice Archer", text(a, R.id.creatorTxt));
		assertEquals("00:03", text(a, R.id.durationTxt));
		assertEquals("Mathematics", text(a, R.id.categoryTxt));
		assertEquals("Public", text(a, R.id.visibilityTxt));
		assertEquals("A right triangle and a square on one of its sides.", text(a, R.id.descRecTxt));
		// The poster view has a drawable, taken from the poster.png that saveRec copied into the
		// folder.
		assertNotNull(((ImageView) a.findViewById(R.id.recPosterImgView)).getDrawable());
		// The refresh is written back to the database, not only to the views.
		assertEquals("Pythagoras in three strokes", db.getRecordingById(rec.getId()).getTitle());
		// The copy-link button is shown for this published recording.
		assertEquals(View.VISIBLE, a.findViewById(R.id.copyLinkBtn).getVisibility());
	}

	/**
	 * A recording listed from the server whose owner has since made it private needs its password
	 * before anything is shown.
	 */
	@Test
	public void aPrivatePublicRecordingAsksForItsPasswordAndDownloadsItsPoster() throws Exception {
		// Changes the server first, so the screen meets the private state on its first request.
		madePrivateByItsOwner();
		// Opened from a listed object already marked PRIVATE, as the grid passes it.
		RecordingDetailsActivity a = openListed(RecordingVisibility.PRIVATE);
		// The whole layout stays hidden until a password is accepted.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rootLayout).getVisibility());

		// Waits until the shown dialog holds the password field, so a dialog shown earlier cannot
		// be taken by mistake.
		AlertDialog pwd = dialogWith(R.id.recPasswordTxt);
		((EditText) pwd.findViewById(R.id.recPasswordTxt)).setText("wrong");
		// A wrong password is sent first to check that it is refused.
		press(pwd, AlertDialog.BUTTON_POSITIVE);
		// Waits for the positive button to be enabled again, taken here as the sign that the check
		// has come back.
		waitUntil(() -> pwd.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// After the refusal the content is still hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rootLayout).getVisibility());
		((EditText) pwd.findViewById(R.id.recPasswordTxt)).setText("secret");
		// The right password, as set by madePrivateByItsOwner.
		press(pwd, AlertDialog.BUTTON_POSITIVE);
		// The dialog closes only after the server accepts the password.
		waitUntil(() -> !pwd.isShowing());
		// Content becomes visible and is filled from the server's answer.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rootLayout).getVisibility());
		assertEquals("Alice Archer", text(a, R.id.creatorTxt));
		assertEquals("Private", text(a, R.id.visibilityTxt));
		// The delete button is gone on this screen opened from a listed object.
		assertEquals(View.GONE, a.findViewById(R.id.deleteRecBtn).getVisibility());
		// The poster is downloaded under the external recordings folder, in the subfolder named by
		// id 1 that openListed set.
		waitUntil(() -> new File(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS, "1/poster/poster.png").length() > 0);
	}

	/**
	 * The listed visibility is stale here: the screen still asks for the password because the
	 * server refuses access without it.
	 */
	@Test
	public void aRecordingListedAsPublicButMadePrivateSinceOpensWithItsPassword() throws Exception {
		madePrivateByItsOwner();
		RecordingDetailsActivity a = openListed(RecordingVisibility.PUBLIC);
		AlertDialog pwd = dialogWith(R.id.recPasswordTxt);
		((EditText) pwd.findViewById(R.id.recPasswordTxt)).setText("wrong");
		// A wrong password is pressed first to check the dialog's reaction to a refusal.
		press(pwd, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> pwd.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// A refused password leaves the dialog open for another try.
		assertTrue(pwd.isShowing());
		((EditText) pwd.findViewById(R.id.recPasswordTxt)).setText("secret");
		press(pwd, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> !pwd.isShowing());
		assertEquals("Alice Archer", text(a, R.id.creatorTxt));
		assertEquals("Private", text(a, R.id.visibilityTxt));
	}

	/**
	 * Editing details sends them to the server and saves the row only after the server has them.
	 */
	@Test
	public void editsTheDetailsOnTheServerAndSavesTheRow() throws Exception {
		// The ticket is kept to read the server's copy at the end.
		String alice = login("alice", "alice-pass");
		RecordingMeta rec = saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3);
		RecordingDetailsActivity a = open(rec);
		// Editing starts only after the server details have arrived.
		waitUntil(() -> "Alice Archer".equals(text(a, R.id.creatorTxt)));
		// The edit button asks for the login screen first; loggedIn answers it.
		a.findViewById(R.id.editRecDetailsBtn).performClick();
		loggedIn(a);
		// The edit form is found by its title field.
		AlertDialog form = dialogWith(R.id.titleTextView);
		((EditText) form.findViewById(R.id.titleTextView)).setText("Pythagoras revisited");
		((Spinner) form.findViewById(R.id.categorySpinner)).setSelection(1);
		// Saving the form sends the new title and the category at spinner position 1.
		press(form, AlertDialog.BUTTON_POSITIVE);

		// The row's title changes only after the server has answered.
		waitUntil(() -> "Pythagoras revisited".equals(db.getRecordingById(rec.getId()).getTitle()));
		// Spinner position 1 is stored in the row as the category named Science.
		assertEquals("Science", db.getRecordingById(rec.getId()).getCategory().getName());
		assertEquals("Pythagoras revisited", text(a, R.id.titleTxt));
		// Reads the server's copy with the owner's ticket.
		String onServer = http("GET", "http://api.example/rest/v1/presentation/" + PYTHAGORAS, alice, null);
		// The server holds the new title and the chosen category's slug, and the body is shown on
		// failure.
		assertTrue(onServer, onServer.contains("\"title\":\"Pythagoras revisited\"") && onServer.contains("\"slug\":\"science\""));
	}

	/**
	 * The PRIVATE option depends on a subscription row in the local database.
	 */
	@Test
	public void privateVisibilityIsOfferedOnlyToPremiumUsers() throws Exception {
		login("alice", "alice-pass");
		// An unpublished row (published 1, no uuid, synced 0) so the share button leads to the
		// publish form.
		RecordingDetailsActivity a = open(saveRec("Triangles", 1, null, 0));
		AlertDialog form = openPublishForm(a);
		// Without a subscription only two visibilities are offered.
		assertEquals(List.of("UNLISTED", "PUBLIC"), items((Spinner) form.findViewById(R.id.visibilitySpinner)));
		// Cancels this form, so the next open builds a new one.
		press(form, AlertDialog.BUTTON_NEGATIVE);

		// A subscription row saved with the given arguments is enough for the next form to offer
		// PRIVATE.
		db.saveSubscription(new Subscription(1, true, null, "monthly", "google", "order-1"));
		// Reopening builds the form again, which takes in the newly saved subscription.
		form = openPublishForm(a);
		// With the subscription, PRIVATE is listed before the other two.
		assertEquals(List.of("PRIVATE", "UNLISTED", "PUBLIC"), items((Spinner) form.findViewById(R.id.visibilitySpinner)));
	}

	/**
	 * Publishing is followed from the form through the service run by hand to the row, the server
	 * and the notification.
	 */
	@Test
	public void publishConvertsTheAudioUploadsItAndMarksTheRowPublished() throws Exception {
		String alice = login("alice", "alice-pass");
		RecordingMeta rec = saveRec("Triangles", 1, null, 0);
		RecordingDetailsActivity a = open(rec);
		// Returns the service intent that the form's positive button started.
		Intent service = publish(a);
		// getBooleanExtra's default is true, so a false result means the screen put the extra with
		// false for this user without a subscription.
		assertFalse(service.getBooleanExtra("IS_PREMIUM", true));
		// The status shows publishing as soon as the service is started, before it runs.
		assertEquals(a.getString(R.string.publishing), text(a, R.id.publishedStatusTxt));
		// The first message sent to the browser's messenger carries what code 17.
		assertEquals(17, browserMessages.get(0).what);
		// the upload's progress, as the service broadcasts it, shows the time left
		app.sendBroadcast(new Intent("com.lanvevan.create.activities.intent.action.PUBLISH_RECORDING_RESPONSE")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("REC_ID", rec.getId()).putExtra("UPLOAD_STATUS_UPDATE", true)
				.putExtra("UPLOAD_PROGRESS_MSG", a.getString(R.string.uploading_files)).putExtra("UPLOAD_PROGRESS_TIME", 6000L));
		// Idling the main looper delivers the broadcast to the screen's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// A progress broadcast with a time left makes the remaining-time text visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.uploadRemainingTimeTxt).getVisibility());

		// The service runs synchronously here, so the following checks see its finished effects.
		runService(PublishRecToServerService.class, service);
		// The row is read again from the database, since the service writes to it.
		RecordingMeta row = db.getRecordingById(rec.getId());
		// The service leaves the row with published 3 and user id 1.
		assertEquals(3, row.getIsPublished().intValue());
		assertEquals(1, row.getUserId().intValue());
		// No audio.m4a is left in the recording's audio folder after the upload.
		assertFalse(new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId() + "/audio/audio.m4a").exists());
		// The uuid the server assigned is read from the row, then fetched with the owner's ticket.
		String onServer = http("GET", "http://api.example/rest/v1/presentation/" + row.getUuid(), alice, null);
		assertTrue(onServer, onServer.contains("\"title\":\"Triangles\""));
		// Delivers the service's final broadcast to the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.published), text(a, R.id.publishedStatusTxt));
		// Exactly one notification has been posted.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	/**
	 * Cancelling a started publish stops the service and returns the row and status to
	 * unpublished.
	 */
	@Test
	public void stopPublishingReturnsTheRecordingToUnpublished() throws Exception {
		login("alice", "alice-pass");
		RecordingMeta rec = saveRec("Triangles", 1, null, 0);
		RecordingDetailsActivity a = open(rec);
		// Only the started service is needed; it is not run.
		publish(a);
		a.findViewById(R.id.stopPublishingRecBtn).performClick();
		// The stop button asks for confirmation first.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The stop request is recorded by the shadow application against the publish service.
		assertEquals(PublishRecToServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The row goes back to 1, the value saveRec gives unpublished rows.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsPublished().intValue());
		assertEquals(a.getString(R.string.not_published), text(a, R.id.publishedStatusTxt));
	}

	/**
	 * A failed publish leaves the row unpublished and shows one error, including when the audio is
	 * missing before conversion.
	 */
	@Test
	public void aFailedPublishLeavesTheRecordingUnpublishedAndIsReportedOnce() throws Exception {
		login("alice", "alice-pass");
		RecordingMeta rec = saveRec("Triangles", 1, null, 0);
		RecordingDetailsActivity a = open(rec);
		Intent service = publish(a);
		// Clears the server's tickets, so the service's upload is refused.
		StubServer.reset(); // the server no longer knows the ticket: 401
		runService(PublishRecToServerService.class, service);
		// Lets the failure broadcast reach the screen and its dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// The row is returned to unpublished after the failure.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsPublished().intValue());
		assertEquals(a.getString(R.string.not_published), text(a, R.id.publishedStatusTxt));
		// The error dialog's message starts with the recording's title.
		TextView message = (TextView) dialog().findViewById(R.id.customDialogMsg);
		assertTrue(message.getText().toString().startsWith("Unable to publish 'Triangles'. "));

		// no audio to convert: the failure is reported once
		login("alice", "alice-pass");
		// Logs in again first because the reset above dropped the ticket, then starts a second
		// publish.
		service = publish(a);
		// Removing audio.wav after the service intent is started makes the service fail before it
		// sends anything.
		new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId() + "/audio/audio.wav").delete();
		// Counts the final broadcasts, those carrying IS_PUBLISHED, so the check below sees
		// exactly one new one.
		int before = finalPublishBroadcasts();
		runService(PublishRecToServerService.class, service);
		assertEquals(before + 1, finalPublishBroadcasts());
		// The row stays unpublished after this failure too.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsPublished().intValue());
	}

	/**
	 * Replaying a recording whose files are not local starts the download service first, then
	 * replays once the files are in place.
	 */
	@Test
	public void downloadsAServerRecordingsFilesThenReplays() throws Exception {
		login("alice", "alice-pass");
		// Synced 1 makes saveRec write no files, so replay needs a download.
		RecordingMeta rec = saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 1);
		RecordingDetailsActivity a = open(rec);
		waitUntil(() -> "Alice Archer".equals(text(a, R.id.creatorTxt)));
		// With no local files, replay starts the download service rather than the replay screen.
		a.findViewById(R.id.replayRecBtn).performClick();
		assertEquals(GetRecordingFilesFromServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The syncing layout is shown while the download runs.
		assertEquals(View.VISIBLE, a.findViewById(R.id.recSynchingLayout).getVisibility());
		// The row's sync flag is 2 while downloading.
		assertEquals(2, db.getRecordingById(rec.getId()).getIsSyncedWithServer().intValue());

		a.findViewById(R.id.stopSyncingRecBtn).performClick();
		// The stop button asks for confirmation before stopping the service.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(shadowOf(app).getNextStoppedService());
		// Stopping puts the sync flag back to 1.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsSyncedWithServer().intValue());

		// A plain file named resources is created where the download needs a folder.
		File resources = new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId() + "/resources");
		// The parent folder must exist before createNewFile can make the file.
		resources.getParentFile().mkdirs();
		// createNewFile returns true only if the file did not exist, so this also proves the
		// folder was absent.
		assertTrue(resources.createNewFile()); // the image has no folder to go to, so its download fails
		a.findViewById(R.id.replayRecBtn).performClick();
		// Runs the download service for the intent the replay click started.
		runService(GetRecordingFilesFromServerService.class, shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		// After the failure the row's sync flag goes back to 1.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsSyncedWithServer().intValue());
		// The error dialog's message starts with the formatted download error for this title.
		assertTrue(((TextView) dialog().findViewById(R.id.customDialogMsg)).getText().toString()
				.startsWith(String.format(a.getString(R.string.error_download_files_rec), rec.getTitle())));
		// A failed download starts no replay.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Removes the blocking file so the next download can create the folder.
		assertTrue(resources.delete());

		// Replay is clicked again to start a new download now that nothing blocks it.
		a.findViewById(R.id.replayRecBtn).performClick();
		runService(GetRecordingFilesFromServerService.class, shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		// The downloaded events file is now in the recording's JSON folder.
		assertTrue(new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId() + "/JSON/events.json").isFile());
		Intent replay = shadowOf(a).getNextStartedActivity();
		assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
		// The replay screen gets the recording's local folder path.
		assertEquals(GlobalConstants.PATH_TO_SAVED_RECS + "/" + rec.getId(), replay.getStringExtra("recordingPath"));
	}

	/**
	 * A published recording is deleted on the server after a login, then locally; an unpublished
	 * one opened for deletion from the grid menu is removed locally with no login.
	 */
	@Test
	public void deletesAPublishedRecordingOnTheServerThenHereAndAnUnpublishedOneHereOnly() throws Exception {
		login("alice", "alice-pass");
		RecordingMeta rec = saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3);
		RecordingDetailsActivity a = open(rec);
		waitUntil(() -> "Alice Archer".equals(text(a, R.id.creatorTxt)));
		a.findViewById(R.id.deleteRecBtn).performClick();
		// Deletion asks for confirmation, and the login screen is asked for only after it.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		loggedIn(a);
		// The screen finishes once the server delete and the local removal are done.
		waitUntil(a::isFinishing);
		assertNull(db.getRecordingById(rec.getId()));
		assertFalse(new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId().toString()).exists());
		// http returns the status code as text for a non-2xx answer, so the server no longer has
		// the recording.
		assertEquals("404", http("GET", "http://api.example/rest/v1/presentation/" + PYTHAGORAS, null, null));

		RecordingMeta local = saveRec("Triangles", 1, null, 0);
		// The DELETE purpose brings up the confirmation as soon as the screen opens.
		RecordingDetailsActivity b = open(local, "DELETE"); // the grid item's menu
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// An unpublished recording is removed at once on confirmation.
		assertTrue(b.isFinishing());
		// No login screen was asked for.
		assertNull(shadowOf(b).getNextStartedActivityForResult());
		assertNull(db.getRecordingById(local.getId()));
	}

	/**
	 * Opening a row whose recording is gone from the server removes the row and folder and closes
	 * the screen.
	 */
	@Test
	public void aRecordingAlreadyDeletedOnTheServerIsRemovedHereAndStaysRemoved() throws Exception {
		String alice = login("alice", "alice-pass");
		// The server's delete answers with the body "deleted".
		assertEquals("deleted", http("DELETE", "http://api.example/rest/v1/presentation/" + PYTHAGORAS, alice, null));
		RecordingMeta rec = saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3);
		RecordingDetailsActivity a = open(rec);
		// The screen closes itself once the server reports the recording missing.
		waitUntil(a::isFinishing);
		assertEquals(a.getString(R.string.msg_rec_already_deleted), ShadowToast.getTextOfLatestToast());
		// No rows remain in the database.
		assertEquals(0, db.getAllRecordings().size());
		assertFalse(new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId().toString()).exists());
	}

	/**
	 * A published recording can be shared and its link copied without a login.
	 */
	@Test
	public void sharesAPublishedRecordingAndCopiesItsLink() throws Exception {
		RecordingMeta rec = saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3);
		RecordingDetailsActivity a = open(rec);
		a.findViewById(R.id.shareRecBtn).performClick();
		// Share shows a list dialog of three targets.
		ListView apps = dialog().getListView();
		assertEquals(3, apps.getAdapter().getCount());
		// Picks the second target in the list.
		shadowOf(apps).performItemClick(1);
		Intent twitter = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		// The share link carries text and ends with the recording's watch link.
		assertTrue(twitter.getDataString(), twitter.getDataString().startsWith("http://twitter.com/share?text=")
				&& twitter.getDataString().endsWith("&url=http://app.example/watch/" + PYTHAGORAS));

		// Copying puts the link on the platform clipboard and shows a toast.
		a.findViewById(R.id.copyLinkBtn).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied link uses a different base from the one in the share link.
		assertEquals("http://recordings.example/watch/" + PYTHAGORAS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(a.getString(R.string.copy_link_to_clipboard), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Without a subscription only the SD conversion is offered; once converted, reopening offers a
	 * download through DownloadManager.
	 */
	@Test
	public void convertsToAVideoAndDownloadsItOnceFinished() throws Exception {
		String alice = login("alice", "alice-pass");
		// The DOWNLOAD_VIDEO purpose opens the video dialog straight away after a login.
		RecordingDetailsActivity a = open(saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3), "DOWNLOAD_VIDEO"); // the grid item's menu
		loggedIn(a);
		AlertDialog d = dialogWith(R.id.downloadVideoDialogViewFlipper);
		// The HD option is hidden for a user without a subscription.
		assertEquals(View.GONE, d.findViewById(R.id.downloadHDLayout).getVisibility());
		// The upload option is hidden as well for this user.
		assertEquals(View.GONE, d.findViewById(R.id.uploadToYoutubeLayout).getVisibility());
		TextView sd = (TextView) d.findViewById(R.id.downloadSDAction);
		assertEquals(a.getString(R.string.convert), sd.getText().toString());
		// Starting conversion turns the action into a disabled processing label.
		sd.performClick();
		// The extra message view becomes visible once the server has accepted the request.
		waitUntil(() -> d.findViewById(R.id.extraMsgTxtView).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.processing), sd.getText().toString());
		assertFalse(sd.isEnabled());

		// closed and opened again: the status task finds the video finished
		d.findViewById(R.id.customDialogCloseBtn).performClick();
		// Reopening runs the status request again, which now reports the video finished.
		TextView finished = (TextView) openVideoDialog(a).findViewById(R.id.downloadSDAction);
		assertEquals(a.getString(R.string.download), finished.getText().toString());
		finished.performClick();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// One request has been queued with the download manager.
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		// The download title is built from the recording's title and quality.
		assertEquals("LC_Pythagoras in three strokes_480p.mp4", shadowOf(request).getTitle().toString());
		String url = shadowOf(request).getUri().toString();
		// The download URI is the signed URL the server returns in its converter status.
		assertTrue(url, http("GET", "http://api.videoservice.example/rest/v2/converter/" + PYTHAGORAS, alice, null).contains("\"signedUrl\":\"" + url + "\""));
		// The signed URL is fetched with no ticket, and its body contains "no video".
		assertTrue(http("GET", url, null, null).contains("no video"));
	}

	/**
	 * A user with a subscription sees HD and upload options; uploading asks for an account and
	 * sends its name to the server.
	 */
	@Test
	public void aSubscriberUploadsToYoutubeWithTheAccountPicked() throws Exception {
		String alice = login("alice", "alice-pass");
		db.saveSubscription(new Subscription(1, true, null, "monthly", "google", "order-1"));
		// An account of the type the picker lists is added to the shadow account manager.
		shadowOf(AccountManager.get(app)).addAccount(new Account("alice.tube@mail.example", "com.google"));
		RecordingDetailsActivity a = open(saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3));
		AlertDialog d = openVideoDialog(a);
		// With a subscription the HD option is visible.
		assertEquals(View.VISIBLE, d.findViewById(R.id.downloadHDLayout).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.uploadToYoutubeLayout).getVisibility());

		d.findViewById(R.id.uploadToYoutubeAction).performClick();
		// Uploading starts an account picker for a result.
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// Answers the picker with the account name, as the platform picker does.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice.tube@mail.example"));
		// The server status changes once the screen has sent the upload request.
		waitUntil(() -> http("GET", "http://api.videoservice.example/rest/v2/converter/" + PYTHAGORAS, alice, null)
				.contains("\"youtubeStatus\":\"FINISHED\""));
		String status = http("GET", "http://api.videoservice.example/rest/v2/converter/" + PYTHAGORAS, alice, null);
		// The request carries HD quality and the picked account's email.
		assertTrue(status, status.contains("\"videoQuality\":\"VQ1080\"") && status.contains("\"email\":\"alice.tube@mail.example\""));
		// The upload action shows processing afterward.
		assertEquals(a.getString(R.string.processing), ((TextView) d.findViewById(R.id.uploadToYoutubeAction)).getText().toString());
	}

	/**
	 * The row tapped picks the playlist by its position in the shown list, which leaves out the
	 * current playlist, and row 0 creates a new playlist.
	 */
	@Test
	public void addsToThePlaylistTappedEvenFromAFilteredList() throws Exception {
		String alice = login("alice", "alice-pass");
		// Both playlists are created on the server and parsed into the app's parcelable type.
		PlaylistDTOParcelable geometry = playlist(alice, "Geometry"), proofs = playlist(alice, "Proofs");
		// The playlist dialog reads its rows from this singleton, which forgetPlaylists clears
		// after the test.
		Playlists.getInstance().setPlaylistsList(new ArrayList<PlaylistDTOParcelable>(List.of(geometry, proofs)));
		RecordingMeta rec = saveRec("Pythagoras in three strokes", 3, PYTHAGORAS, 3);
		RecordingDetailsActivity a = open(rec);
		waitUntil(() -> "Alice Archer".equals(text(a, R.id.creatorTxt)));
		a.findViewById(R.id.addToBtn).performClick();
		// Row 0 is the new-playlist entry, so row 1 is the first playlist, geometry.
		shadowOf(playlistRows()).performItemClick(1);
		waitUntil(() -> a.getString(R.string.rec_added_to_playlist).equals(ShadowToast.getTextOfLatestToast()));
		// The server's playlist now contains the recording.
		assertTrue(http("GET", "http://api.example/rest/v1/playlist/" + geometry.getUuid(), alice, null).contains(PYTHAGORAS));

		// a playlist screen leaves its own playlist out of the list
		CommonUtils.addToPlaylist(a, rec, new Messenger(new Handler(Looper.getMainLooper())), rec.getId(), geometry);
		// With geometry excluded by the addToPlaylist call above, row 1 is now proofs.
		shadowOf(playlistRows()).performItemClick(1);
		waitUntil(() -> http("GET", "http://api.example/rest/v1/playlist/" + proofs.getUuid(), alice, null).contains(PYTHAGORAS));

		a.findViewById(R.id.addToBtn).performClick();
		// Row 0 opens the playlist screen instead of adding.
		shadowOf(playlistRows()).performItemClick(0);
		Intent newPlaylist = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), newPlaylist.getComponent().getClassName());
		// The recording is passed to the playlist screen under ADD_RECORDING.
		assertEquals(PYTHAGORAS, ((RecordingMeta) newPlaylist.getParcelableExtra("ADD_RECORDING")).getUuid());
	}

	/**
	 * Editing an unpublished recording hands it to the drawing screen and closes the details.
	 */
	@Test
	public void editingAnUnpublishedRecordingOpensTheDrawingScreen() throws Exception {
		RecordingMeta rec = saveRec("Triangles", 1, null, 0);
		RecordingDetailsActivity a = open(rec);
		assertEquals(a.getString(R.string.not_published), text(a, R.id.publishedStatusTxt));
		a.findViewById(R.id.editRecBtn).performClick();
		Intent draw = shadowOf(a).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
		// The extra named RECORDING_TITLE carries the row id.
		assertEquals(rec.getId().intValue(), draw.getIntExtra("RECORDING_TITLE", -1));
		assertNotNull(draw.getParcelableExtra("MESSENGER"));
		// The details screen finishes after starting the drawing screen.
		assertTrue(a.isFinishing());
	}

	/**
	 * A refused or cancelled login sends nothing, and an id with no row closes the screen with a
	 * toast.
	 */
	@Test
	public void nothingIsSentWithoutALoginAndAMissingRecordingCloses() throws Exception {
		RecordingMeta rec = saveRec("Triangles", 1, null, 0);
		RecordingDetailsActivity a = open(rec);
		a.findViewById(R.id.shareRecBtn).performClick();
		// Confirming the share asks for the login screen, since no credentials are stored.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		// A failed login with error code 1 leads to the no-connectivity message.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("userAuthenticated", false).putExtra("errorReturnedByAuthIfAny", 1));
		TextView message = (TextView) dialog().findViewById(R.id.customDialogMsg);
		assertEquals(a.getString(R.string.error_general_no_internet_connectivity), message.getText().toString());
		a.findViewById(R.id.shareRecBtn).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		asked = shadowOf(a).getNextStartedActivityForResult();
		// A cancelled login carries no data at all.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither refused login started a service.
		assertNull(shadowOf(app).getNextStartedService());
		// The row is still unpublished.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsPublished().intValue());

		// No row has id 999, so loading the recording fails.
		Intent intent = new Intent(app, RecordingDetailsActivity.class).putExtra("RECORDING_ID", 999);
		RecordingDetailsActivity missing = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
		// The screen finishes during setup.
		assertTrue(missing.isFinishing());
		assertEquals(a.getString(R.string.error_opening_rec), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** A ticket from the stub server's SSO page, as the login page's cookie gives it. */
	private static String ticket(String name, String password) throws Exception {
		// Posts the credentials as a form body to the SSO login endpoint.
		HttpURLConnection c = (HttpURLConnection) new URL("http://sso.example/login").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + name + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		// Takes the CASTGC cookie value up to the first semicolon of the Set-Cookie header.
		Matcher m = Pattern.compile("CASTGC=([^;]+)").matcher(c.getHeaderField("Set-Cookie"));
		// Fails the test when no ticket was set.
		assertTrue(m.find());
		return m.group(1);
	}

	/** Logs in and stores what NewAsyncLoginRequestTask stores. */
	private String login(String name, String password) throws Exception {
		// The ticket is used twice: to fetch the account and to store as CASTGC.
		String ticket = ticket(name, password);
		// Exchanges the ticket for the account JSON.
		String account = http("POST", "http://api.service.example/ws/user/auth-token", null, ticket);
		// commit writes synchronously, so the activity built next reads these values; id is stored
		// as an int, so a missing id field makes parseInt throw.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CASTGC", ticket)
				.putString("email", field(account, "email")).putString("firstName", field(account, "firstName"))
				.putString("lastName", field(account, "lastName")).putInt("id", Integer.parseInt(field(account, "id")))
				.putLong("timeLoggedIn", System.currentTimeMillis()).commit();
		return ticket;
	}

	/**
	 * Takes a JSON field's value without a parser: an optional quote, then everything up to a
	 * quote, comma or brace, so {"id":7,"email":"a@b"} gives "7" for id and "a@b" for email;
	 * returns null when the field is missing.
	 */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	/** The body of a 2xx answer, else its status code. */
	private static String http(String method, String url, String ticket, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			// Bounds each read so a server that never answers fails the test instead of hanging
			// it.
			c.setReadTimeout(10000);
			// The Auth-Token header is set only when a ticket is given, so null makes an anonymous
			// request.
			if (ticket != null)
				c.setRequestProperty("Auth-Token", ticket);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				// The output stream is closed before the response code is read, which ends the
				// request body.
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// A status outside 200 to 299 returns its number as text instead of reading the error
			// stream.
			if (c.getResponseCode() / 100 != 2)
				return String.valueOf(c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be called from the lambdas given to
			// waitUntil.
			throw new IllegalStateException(e);
		}
	}

	private static PlaylistDTOParcelable playlist(String ticket, String title) {
		// The server's answer to the created playlist holds its uuid.
		String made = http("POST", "http://api.example/rest/v1/playlist", ticket, "{\"title\":\"" + title + "\",\"visibility\":\"PUBLIC\",\"items\":[]}");
		// Parses with the app's Gson, which reads dates as long values.
		return CommonUtils.getGsonInstanceForDateTreatedAsLong().fromJson(made, PlaylistDTOParcelable.class);
	}

	/** Alice makes her public recording private, with the password "secret". */
	private static void madePrivateByItsOwner() throws Exception {
		// Uses its own ticket instead of login, so no preferences are written and the test can
		// open the screen logged out.
		String made = http("PUT", "http://api.example/rest/v1/presentation", ticket("alice", "alice-pass"), "{\"uuid\":\"" + PYTHAGORAS
				+ "\",\"title\":\"Pythagoras\",\"description\":\"\",\"visibility\":\"PRIVATE\",\"accessToken\":\"secret\"}");
		// Checks the server stored the password before the screen opens; the body is shown on
		// failure.
		assertTrue(made, made.contains("\"accessToken\":\"secret\""));
	}

	/** Opens Alice's recording as the browser's grid opens a listed one, held here with this visibility. */
	private RecordingDetailsActivity openListed(RecordingVisibility visibility) {
		RecordingMeta rec = new RecordingMeta();
		// Id 1 is the folder name where the poster download is checked.
		rec.setId(1);
		rec.setUuid(PYTHAGORAS);
		rec.setTitle("Pythagoras");
		rec.setDescription("");
		rec.setDuration(3000L);
		rec.setIsPublished(3);
		// Set to 2, the value passed for a listed recording opened by the grid.
		rec.setIsExternalRecording(2);
		rec.setVisibility(visibility);
		rec.setSavedOn(new Date());
		// The object itself is passed under PUBLIC_REC_OBJECT instead of a row id.
		Intent intent = new Intent(app, RecordingDetailsActivity.class).putExtra("PUBLIC_REC_OBJECT", rec);
		// The same recording messenger as in open(RecordingMeta).
		intent.putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), msg -> browserMessages.add(Message.obtain(msg)))));
		return Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
	}

	/** A row and folder as a saved (and maybe published) recording leaves them. */
	private RecordingMeta saveRec(String title, int published, String uuid, int synced) throws Exception {
		// Published 3 leaves the row owned by user 1; any other value leaves user 0.
		RecordingMeta rec = new RecordingMeta();
		rec.setTitle(title);
		rec.setDescription("");
		rec.setDuration(3000L);
		rec.setWidth(1024);
		rec.setHeight(768);
		rec.setIsPublished(published);
		rec.setUuid(uuid);
		rec.setIsSyncedWithServer(synced);
		rec.setVisibility(RecordingVisibility.PUBLIC);
		// Needs the category saved in start().
		rec.setCategory(db.getCategoryByItsServerId(1L));
		rec.setUserId(published == 3 ? 1 : 0);
		rec.setSavedOn(new Date());
		// saveRecording gives the row its id, which names the folder below.
		db.saveRecording(rec);
		File dir = new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId().toString());
		// Synced 1 writes no files, which the download test relies on.
		if (synced != 1) {
			FileUtils.copyFile(new File(SERVER_RECS, PYTHAGORAS + "/events.json"), new File(dir, "JSON/events.json"));
			FileUtils.copyFile(new File(SERVER_RECS, PYTHAGORAS + "/poster.png"), new File(dir, "poster/poster.png"));
			// Creates the empty resources/temp folder alongside the copied files.
			new File(dir, "resources/temp").mkdirs();
			// A zero-filled audio.wav of 44 + 32000 bytes, the input the publish service converts.
			FileUtils.writeByteArrayToFile(new File(dir, "audio/audio.wav"), new byte[44 + 32000]);
		}
		return rec;
	}

	/** Opens the details as the browser's grid does. */
	private RecordingDetailsActivity open(RecordingMeta rec) {
		// Passes the row id as an int extra and a messenger into browserMessages.
		Intent intent = new Intent(app, RecordingDetailsActivity.class);
		intent.putExtra("RECORDING_ID", rec.getId().intValue());
		intent.putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), msg -> browserMessages.add(Message.obtain(msg)))));
		return Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
	}

	/** Opens the details as an item's menu in the browser's grid does. */
	private RecordingDetailsActivity open(RecordingMeta rec, String purpose) {
		// Adds the grid menu's PURPOSE and no messenger, so browserMessages gets nothing from this
		// screen.
		Intent intent = new Intent(app, RecordingDetailsActivity.class).putExtra("RECORDING_ID", rec.getId()).putExtra("PURPOSE", purpose);
		return Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
	}

	/** The login screen was asked for; the user logs in there (already stored by login()). */
	private void loggedIn(Activity a) {
		// Fails unless the screen asked for the login screen.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AuthenticateUserActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Answers with userAuthenticated true; the credentials must already be in preferences
		// through login().
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("userAuthenticated", true));
		// Lets the screen carry on with the work it held back for the login.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a shown dialog holding the view. */
	private static AlertDialog dialogWith(int id) {
		// Checks the latest dialog is showing and holds the view, so a confirmation shown before
		// the form is not returned.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private AlertDialog openPublishForm(RecordingDetailsActivity a) {
		// The share button on an unpublished row shows a confirmation first.
		a.findViewById(R.id.shareRecBtn).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The form appears only after the login is answered.
		loggedIn(a);
		return dialogWith(R.id.titleTextView);
	}

	/** Publishes from the form as it comes; answers the service intent started. */
	private Intent publish(RecordingDetailsActivity a) {
		// Presses publish with the form's default values.
		press(openPublishForm(a), AlertDialog.BUTTON_POSITIVE);
		// Takes the intent the publish started from the shadow application.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PublishRecToServerService.class.getName(), service.getComponent().getClassName());
		return service;
	}

	private AlertDialog openVideoDialog(RecordingDetailsActivity a) {
		// Waits for the server details before opening the dialog.
		waitUntil(() -> "Alice Archer".equals(text(a, R.id.creatorTxt)));
		a.findViewById(R.id.dwnldVideoRecBtn).performClick();
		// The video dialog is shown only after the login.
		loggedIn(a);
		return dialogWith(R.id.downloadVideoDialogViewFlipper);
	}

	private static ListView playlistRows() {
		// The playlist list is the first child of the custom dialog's body.
		return (ListView) ((ViewGroup) dialog().findViewById(R.id.customDialogBody)).getChildAt(0);
	}

	/** Runs a started IntentService's intent as the system would. */
	private static void runService(Class<? extends IntentService> cls, Intent intent) throws Exception {
		// create() runs the service's onCreate only; the intent is not handled.
		IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
		// onHandleIntent is protected, so reflection calls it with the same intent, on this
		// thread.
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	private int finalPublishBroadcasts() {
		int n = 0;
		// Counts only broadcasts carrying IS_PUBLISHED, the publish service's final result.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.hasExtra("IS_PUBLISHED"))
				n++;
		return n;
	}

	private static List<String> items(Spinner spinner) {
		List<String> l = new ArrayList<String>();
		// Reads the adapter's items as text, in display order.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			l.add(spinner.getAdapter().getItem(i).toString());
		return l;
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		// Idles first, so a dialog posted by the last action has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		// Idles after the click so handlers posted by the button run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
