/*
 * Robolectric tests drive the announcements, help, home and main screens, checking what they show,
 * which activities, dialogs and services they start, and what they leave in the default
 * preferences and the recordings database. Each test builds an activity, triggers clicks, fake
 * touches or WebView callbacks, then waits for the background work those start before asserting.
 * The get and post helpers open their own connections to the hosts the app talks to, so tests can
 * also see effects on the server side, such as a revoked ticket or a deleted presentation. The
 * fields are rebuilt before every test, and the one test that swaps the static announcement URL
 * restores it in a finally block.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.lanvevan.create.activities.AnnouncementsActivity;
import com.lanvevan.create.activities.DonationActivity;
import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.activities.HelpActivity;
import com.lanvevan.create.activities.HomeActivity;
import com.lanvevan.create.activities.MainActivity;
import com.lanvevan.create.activities.RecordingsBrowserActivity;
import com.lanvevan.create.dto.Announcement;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.services.PublishRecToServerService;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.announcement.GetAnnouncementAsyncTask;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/**
 * The screens outside the browser's own: announcements and help (opened from the browser's left
 * menu), the old home screen and the test screen (both started explicitly), against the stub server.
 */
public class OtherScreensTest extends AppTestSupport {

	/**
	 * Text the server's announcement carries; tests look for it inside the HTML the WebViews were
	 * given, not as an exact match.
	 */
	private static final String SERVER_TEXT = "Recordings can now be gathered into playlists.";
	private Application app;
	private SharedPreferences prefs;
	private RecordingsDatabaseHandler db;

	@Before
	public void startServer() {
		// Clears the stub server's state so that stored announcements, tickets or published
		// presentations from one test do not show up in the next.
		StubServer.reset();
		// Drops any SSO cookie a previous login stored, since the login flow reads its ticket from
		// the cookie jar.
		CookieManager.getInstance().removeAllCookie();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		db = new RecordingsDatabaseHandler(app);
	}

	@Test
	public void announcementsShowDefaultThenStoreAndShowTheServersNewerOne() {
		// Child 1 of the switcher is the built-in default announcement, shown before the server
		// has answered.
		AnnouncementsActivity a = Robolectric.buildActivity(AnnouncementsActivity.class, new Intent(app, AnnouncementsActivity.class)).setup().get();
		assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.announcementsViewSwitcher)).getDisplayedChild());
		assertTrue(shownText(a).contains("Welcome to Create."));

		// The fetch runs in the background, so this polls until the newer announcement is both
		// stored and loaded into the WebView.
		waitUntil(() -> db.getCurrentAnnouncement() != null && shownText(a).contains(SERVER_TEXT));
		assertEquals(2.0f, db.getCurrentAnnouncement().getVersion(), 0f);
		// Exactly one child means the server's announcement replaced the default view rather than
		// being added next to it.
		assertEquals("replaced, not stacked", 1, ((android.view.ViewGroup) a.findViewById(R.id.announcementsParentView)).getChildCount());

		WebView web = webIn(a);
		// Returning true means the WebView does not follow the link itself; the activity hands it
		// to another app through an ACTION_VIEW intent.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://web.example/news"));
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://web.example/news", link.getDataString());

		// the stored one shows at once the next time
		AnnouncementsActivity again = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();
		assertTrue(shownText(again).contains(SERVER_TEXT));
		// Keeps the WebView showing the stored announcement so it can be compared after the fetch
		// finishes.
		WebView stored = webIn(again);
		waitForTasks();
		// The server still has version 2, the same as the stored one, so the fetch must leave the
		// existing view in place rather than rebuild it.
		assertEquals("same version: kept as shown", stored, webIn(again));
	}

	@Test
	public void announcementStaysWhenTheServerIsUnreachable() {
		Announcement old = new Announcement();
		old.setAnnouncementText("<p>Old news</p>");
		old.setVersion(1f);
		db.saveAnnouncement(old);
		String url = GetAnnouncementAsyncTask.URL;
		// Points the fetch at port 9 on a host that should give no answer; the finally block puts
		// the static URL back so later tests reach the server.
		GetAnnouncementAsyncTask.URL = "https://provost.example:9/ws/announcement";
		try {
			AnnouncementsActivity a = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();
			// Lets the failing fetch finish first, so the asserts below check the state after the
			// failure rather than before it.
			waitForTasks();
			assertTrue(shownText(a).contains("Old news"));
			assertEquals(1f, db.getCurrentAnnouncement().getVersion(), 0f);
		} finally {
			GetAnnouncementAsyncTask.URL = url;
		}
	}

	@Test
	public void helpFlipsFiveSlidesByButtonsAndFlingAndCancelCloses() {
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
		ViewFlipper flipper = (ViewFlipper) h.findViewById(R.id.helpViewFlipper);
		assertEquals(5, flipper.getChildCount());
		// The slide counter text starts with two spaces, so the expected strings include them.
		assertSlide(h, "Drawing Tools", "  (1/5)");
		h.findViewById(R.id.nxtBtnImageView).performClick();
		// The first two slides share a title, so only the counter tells them apart.
		assertSlide(h, "Drawing Tools", "  (2/5)");
		h.findViewById(R.id.nxtBtnImageView).performClick();
		assertSlide(h, "Drawing Board", "  (3/5)");
		// A drag from x=300 to x=200 moves left and shows the next slide; the reverse drag further
		// down goes back one.
		fling(flipper, 300, 200);
		assertSlide(h, "Recording Actions", "  (4/5)");
		fling(flipper, 300, 200);
		assertSlide(h, "Support Us", "  (5/5)");
		fling(flipper, 200, 300);
		assertSlide(h, "Recording Actions", "  (4/5)");
		h.findViewById(R.id.prevBtnImageView).performClick();
		assertSlide(h, "Drawing Board", "  (3/5)");
		h.findViewById(R.id.cancelHelpImageView).performClick();
		// The cancel button finishes the activity; isFinishing is true even though Robolectric
		// does not destroy it.
		assertTrue(h.isFinishing());
	}

	@Test
	public void homeListsRecordingsShowsTheAnnouncementAndOpensItsScreens() {
		RecordingMeta rec = saveRecording("Fractions");
		HomeActivity home = startHome();
		// Four categories and a stored announcement mean both background fetches started by the
		// home screen have finished.
		waitUntil(() -> db.getAllCategories().size() == 4 && db.getCurrentAnnouncement() != null);
		// The regex keeps only the text between the first <p> and the last </p> of the loaded
		// HTML.
		assertEquals(SERVER_TEXT, lastWelcome(home).replaceAll(".*<p>(.*)</p>.*", "$1"));
		assertEquals(home.getString(R.string.login), text(home, R.id.userLogInStatusTextView));

		View row = row(home);
		assertEquals("Fractions", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
		// The saved duration of 65000 ms is 65 seconds, shown as 1 minute and 5 seconds with
		// two-digit fields.
		assertEquals("01min 05sec", ((TextView) row.findViewById(R.id.recordingLengthTextView)).getText().toString());
		// An isPublished value of 1 is the not-yet-published state; the publish test shows that 2
		// makes this bar visible.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.publishProgressBar).getVisibility());
		row.findViewById(R.id.editImageView).performClick();
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), edit.getComponent().getClassName());
		// The extra named RECORDING_TITLE carries the recording's database id, not its title.
		assertEquals(rec.getId(), edit.getExtras().get("RECORDING_TITLE"));

		home.findViewById(R.id.createNewButton).performClick();
		assertEquals(DrawActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.howToImageView).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Menu items are picked by id: 4 opens the new browser screen and 2 the donation screen,
		// which is started for a result.
		shadowOf(home).clickMenuItem(4); // New Look
		assertEquals(RecordingsBrowserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(2); // Support Us
		assertEquals(DonationActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

		home.findViewById(R.id.goPremiumBtn).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void homeLogsInOnTheSsoPageAndLogsOut() {
		HomeActivity home = startHome();
		home.findViewById(R.id.userLogInStatusTextView).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		WebView sso = (WebView) login.findViewById(R.id.ssoWebView);
		assertEquals(GlobalConstants.SSO_LOGIN_URL, shadowOf(sso).getLastLoadedUrl());

		// the browser's part: the form is posted, its cookie kept, the page reported finished
		String page = "https://sso.example/login";
		// Does the browser's part of the login by posting the form itself and putting the returned
		// Set-Cookie into the cookie jar, where the app looks for the ticket.
		CookieManager.getInstance().setCookie(page, post(page, "username=alice&password=alice-pass").getHeaderField("Set-Cookie"));
		// Reporting the page as finished is what makes the app read the cookie, save the ticket
		// and close the dialog.
		shadowOf(sso).getWebViewClient().onPageFinished(sso, page);
		assertFalse(login.isShowing());
		String ticket = prefs.getString("CASTGC", null);
		assertTrue(ticket.startsWith("TGT-"));
		// The user's name arrives from a second background request, so the status text is polled
		// rather than read at once.
		waitUntil(() -> text(home, R.id.userLogInStatusTextView).equals(home.getString(R.string.logged_in) + " Alice Archer"));
		assertEquals(1, prefs.getInt("id", -1));

		shadowOf(home).clickMenuItem(1); // Log Out
		assertFalse(prefs.contains("CASTGC"));
		assertFalse(prefs.contains("id"));
		assertEquals(home.getString(R.string.login), text(home, R.id.userLogInStatusTextView));
		// Polls until the server answers 401 for the old ticket, which shows that the logout also
		// reached the server.
		waitUntil(() -> code(post("https://provost.example/ws/user/auth-token-check", ticket)) == 401);
	}

	@Test
	public void homePublishesThroughTheDescriptionDialogThenDeletesOnTheServer() throws Exception {
		logIn();
		RecordingMeta rec = saveRecording("Fractions");
		File dir = new File(GlobalConstants.PATH_TO_SAVED_RECS, rec.getId().toString());
		// Builds the recording's folder by hand with JSON, poster and resources subfolders but no
		// audio, so the first publish attempt fails.
		FileUtils.copyFile(new File("stubs/server-data/recordings/3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01/events.json"), new File(dir, "JSON/events.json"));
		FileUtils.copyFile(new File("stubs/server-data/recordings/3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01/poster.png"), new File(dir, "poster/poster.png"));
		new File(dir, "resources").mkdirs();
		HomeActivity home = startHome();

		// without its audio the publish fails: the user is told, the row can be published again
		Intent publish = publishFromRow(home);
		assertEquals(PublishRecToServerService.class.getName(), publish.getComponent().getClassName());
		// The service intent carries the full recording with the choices from the description
		// dialog: visibility from spinner position 2 and the default category.
		RecordingMeta sent = publish.getParcelableExtra("RECORDING");
		assertEquals(RecordingVisibility.PUBLIC, sent.getVisibility());
		assertEquals("other", sent.getCategory().getSlug());
		// While the upload runs, the recording is marked 2 and its row shows the progress bar.
		assertEquals(2, db.getRecordingById(rec.getId()).getIsPublished().intValue());
		assertEquals(View.VISIBLE, row(home).findViewById(R.id.publishProgressBar).getVisibility());
		runService(publish);
		// Publish Error dialogs are counted over every dialog shown so far, so the second attempt
		// is checked by comparing this count.
		long errors = publishErrors();
		assertTrue(errors > 0);
		// After the failure the mark goes back to 1 and the publish button is enabled again, so
		// the user can retry.
		assertEquals(1, db.getRecordingById(rec.getId()).getIsPublished().intValue());
		assertTrue(row(home).findViewById(R.id.convertToVideoImageView).isEnabled());

		// Writes a zero-filled audio file so the second attempt has every part it needs.
		FileUtils.writeByteArrayToFile(new File(dir, "audio/audio.wav"), new byte[44 + 16000]);
		runService(publishFromRow(home));
		assertEquals("progress updates are no error", errors, publishErrors());
		RecordingMeta published = db.getRecordingById(rec.getId());
		// A mark of 3 is the published state, and its publish button is disabled.
		assertEquals(3, published.getIsPublished().intValue());
		assertFalse(row(home).findViewById(R.id.convertToVideoImageView).isEnabled());
		String onServer = "https://api.example/rest/v1/presentation/" + published.getUuid();
		assertEquals(200, code(get(onServer)));
		// On a published row the edit button opens the share dialog instead of the editor.
		row(home).findViewById(R.id.editImageView).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.share), shadowOf(share).getTitle().toString());
		shadowOf(share).clickOnItem(0);
		assertEquals("http://www.facebook.com/sharer.php?u=http://studio.sketchcast.example/watch/" + published.getUuid(),
				shadowOf(home).getNextStartedActivity().getDataString());

		row(home).findViewById(R.id.deleteRecordingImageView).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(db.getRecordingById(rec.getId()));
		assertFalse(dir.exists());
		assertEquals(0, ((ListView) home.findViewById(R.id.recordingsListView)).getAdapter().getCount());
		// The server-side delete is polled until the presentation answers 404.
		waitUntil(() -> code(get(onServer)) == 404);
	}

	@Test
	public void homeWithoutNetworkRejectedTicketOrLoggedOut() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		saveRecording("Fractions");
		HomeActivity home = startHome();

		// a ticket the server refuses: publishing logs the user out and asks nothing more
		prefs.edit().putString("CASTGC", "TGT-forged").putLong("timeLoggedIn", System.currentTimeMillis()).commit();
		row(home).findViewById(R.id.convertToVideoImageView).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> !prefs.contains("CASTGC"));
		waitForTasks();
		// No visibility spinner on the latest dialog means the description dialog was never opened
		// after the refusal.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.visibilitySpinner));
		assertEquals(home.getString(R.string.login), text(home, R.id.userLogInStatusTextView));

		// deleting while logged out: removed here, the server cannot be told
		row(home).findViewById(R.id.deleteRecordingImageView).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Idles the main looper so the message dialog posted by the delete gets shown.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("You are not logged in so unable to delete from the server.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(db.getAllRecordings().isEmpty());

		// no network: publishing and logging in say so
		saveRecording("Decimals");
		// A null active network makes the app's connectivity check fail.
		shadowOf(cm).setActiveNetworkInfo(null);
		// A new home screen is started so its list holds the newly saved recording.
		home = startHome();
		row(home).findViewById(R.id.convertToVideoImageView).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Network Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		home.findViewById(R.id.userLogInStatusTextView).performClick();
		assertEquals("Network Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void mainScreenStartsDrawingAndItsLoginButtonOnlyReadsTheFields() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		main.findViewById(R.id.startRecording).performClick();
		assertEquals(DrawActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((EditText) main.findViewById(R.id.userEmailTxt)).setText("alice@users.example");
		((EditText) main.findViewById(R.id.userPasswordTxt)).setText("alice-pass");
		main.findViewById(R.id.loginBtn).performClick();
		// The login button starts no activity and stores no ticket; it only reads the two fields.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(prefs.contains("CASTGC"));
	}

	private HomeActivity startHome() {
		// Activity setup starts background fetches; waitForTasks lets those queued so far run
		// before the caller asserts.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
		waitForTasks();
		return home;
	}

	/** Publish on the row, confirmed; the ticket and categories are fetched, then the description dialog filled in. */
	private Intent publishFromRow(HomeActivity home) {
		row(home).findViewById(R.id.convertToVideoImageView).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The ticket check and the category fetch run in the background, so this polls until the
		// description dialog, recognised by its visibility spinner, is on screen.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.visibilitySpinner) != null);
		AlertDialog describe = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Fractions", ((EditText) describe.findViewById(R.id.titleTextView)).getText().toString());
		// The positive button starts out disabled; choosing a visibility below is done before
		// pressing it.
		assertFalse(describe.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((Spinner) describe.findViewById(R.id.visibilitySpinner)).setSelection(2);
		// Idling runs the spinner's selection callbacks, which fill the category choice checked
		// next.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Other", ((Spinner) describe.findViewById(R.id.categorySpinner)).getSelectedItem());
		press(describe, DialogInterface.BUTTON_POSITIVE);
		// The dialog starts the publish service on the application, so the intent is taken from
		// the application's shadow.
		return shadowOf(app).getNextStartedService();
	}

	private static void runService(Intent intent) throws Exception {
		// Robolectric only creates the service here; it does not run its work.
		PublishRecToServerService service = Robolectric.buildIntentService(PublishRecToServerService.class, intent).create().get();
		// onHandleIntent is looked up on the service class itself and made accessible so the
		// upload runs right here, on the test thread.
		Method handle = PublishRecToServerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Results the service posts to the main thread, such as dialogs and list updates, run only
		// once the looper is idled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static long publishErrors() {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && "Publish Error".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
	}

	private RecordingMeta saveRecording(String title) {
		RecordingMeta rec = new RecordingMeta();
		rec.setTitle(title);
		// 65000 ms, which the home list shows as 01min 05sec.
		rec.setDuration(65000L);
		rec.setWidth(1024);
		rec.setHeight(768);
		rec.setIsPublished(1);
		rec.setVisibility(RecordingVisibility.UNLISTED);
		rec.setUserId(0);
		db.saveRecording(rec);
		// Reads the row back by title to get the id the database assigned.
		return db.getRecordingByTitle(title);
	}

	private void logIn() {
		// Posts the credentials straight to the SSO host, skipping the login dialog.
		String cookie = post("https://sso.example/login", "username=alice&password=alice-pass").getHeaderField("Set-Cookie");
		// The regex keeps the CASTGC value up to the first semicolon; for example "CASTGC=TGT-1;
		// Path=/" gives "TGT-1". The login time marks the ticket as fresh.
		prefs.edit().putString("CASTGC", cookie.replaceAll("^CASTGC=([^;]*).*", "$1")).putLong("timeLoggedIn", System.currentTimeMillis())
				.putInt("id", 1).putString("firstName", "Alice").putString("lastName", "Archer").commit();
	}

	private static View row(HomeActivity home) {
		ListView list = (ListView) home.findViewById(R.id.recordingsListView);
		// Builds a new view for row 0 with no view to reuse, so it always reflects current data;
		// an empty list has no row 0.
		return list.getAdapter().getView(0, null, list);
	}

	private static WebView webIn(AnnouncementsActivity a) {
		// The announcement's WebView is the first child of the parent view, which the announcement
		// test checks holds a single child.
		return (WebView) ((android.view.ViewGroup) a.findViewById(R.id.announcementsParentView)).getChildAt(0);
	}

	private static String shownText(AnnouncementsActivity a) {
		// The HTML passed in the last loadDataWithBaseURL call, which is how these screens fill
		// their WebViews.
		return shadowOf(webIn(a)).getLastLoadDataWithBaseURL().data;
	}

	private static String lastWelcome(HomeActivity home) {
		return shadowOf((WebView) home.findViewById(R.id.welcomeWebView)).getLastLoadDataWithBaseURL().data;
	}

	private static void assertSlide(HelpActivity h, String title, String counter) {
		assertEquals(title, text(h.findViewById(R.id.helpTitleTextView)));
		assertEquals(counter, text(h.findViewById(R.id.slideCountTextView)));
	}

	/** The dialog's button listener runs from the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A quick horizontal swipe from x1 to x2 over the slides. */
	private static void fling(View v, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t so they form one gesture: down, a midpoint move
		// after 20 ms, and up after 40 ms, along the line y=100.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 100, 0));
	}

	/** Waits until the AsyncTasks started so far have run and answered. */
	private static void waitForTasks() {
		boolean[] done = new boolean[1];
		// The serial executor runs tasks in order, so this marker runs only after the tasks queued
		// ahead of it; tasks on other executors are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitUntil(() -> done[0]);
	}

	private static String text(HomeActivity home, int id) {
		return text(home.findViewById(id));
	}

	private static String text(Dialog dialog, int id) {
		return text(dialog.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int code(HttpURLConnection c) {
		try {
			// getResponseCode sends the request if it has not gone out yet; the IOException is
			// wrapped so the helper can be used inside lambdas.
			return c.getResponseCode();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static HttpURLConnection get(String url) {
		try {
			// openConnection does not connect yet; the request goes out as a GET when the caller
			// first reads the response.
			return (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static HttpURLConnection post(String url, String body) {
		HttpURLConnection c = get(url);
		// Enabling output turns the request into a POST; writing the body below sends it.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Returned unread so the caller can take the status code or headers, such as Set-Cookie.
		return c;
	}
}
