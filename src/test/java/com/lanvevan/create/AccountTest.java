/*
 * Drives AuthenticateUserActivity through each way a caller starts it. It checks what the activity
 * stores in the default shared preferences, what its result intent says, and which dialog it
 * shows. Each test starts from a reset stub server and empty cookies, on top of the clock and
 * folder reset in AppTestSupport. The helpers build the activity and drain the main looper, find
 * views inside the dialogs, and post forms to the stub server over HttpURLConnection to get
 * tickets the way a browser would. The test waits with waitUntil wherever the activity answers
 * from background work.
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvevan.create.activities.AuthenticateUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/**
 * Log in (SSO page, Google), stay logged in (stored ticket) and log out, through
 * AuthenticateUserActivity started as its callers start it, against the stub server. WebView loads
 * nothing under Robolectric, so the tests do the browser's part: they post to the SSO page, put the
 * cookie it sets into CookieManager and tell the page's WebViewClient that the page finished.
 */
public class AccountTest extends AppTestSupport {

	/**
	 * This is the URL the login dialog's WebView must load first, compared exactly with its query
	 * string. It is also the URL under which the logout test sets and checks the cookie.
	 */
	private static final String SSO_LOGIN_URL = "https://sso.example/login?google=false";
	/**
	 * The activity's store for the ticket and the user's details. It is read back after each flow
	 * and seeded directly when a test needs a prior login.
	 */
	private SharedPreferences prefs;

	@Before
	public void startServer() {
		// Each test starts from a reset stub server, and the tickets it checks are issued within
		// that same test.
		StubServer.reset();
		// android's Time.setToNow() reads Robolectric's clock, which starts at 1970: set it to the wall clock
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// CookieManager is shared by all tests, so it is emptied here. The logout test relies on
		// this when it checks that its cookie is gone.
		CookieManager.getInstance().removeAllCookie();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void ssoLoginFromTheBrowserStoresTheUserAndAnswersTheCaller() throws Exception {
		// Purpose 4 is the value the browser's login button sends, as BrowserTest shows. The task
		// number 7 has no meaning to the activity and must come back unchanged in the result.
		Intent fromBrowser = new Intent().putExtra("userAuthenticationCallerPurpose", 4).putExtra("latestTaskOfCallingActivity", 7);
		AuthenticateUserActivity auth = start(fromBrowser);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		// The WebView has only been told to load the SSO page; under Robolectric nothing is
		// fetched, so the next step posts the form by hand.
		assertEquals(SSO_LOGIN_URL, shadowOf(webView(login)).getLastLoadedUrl());

		// With the right password the stub server sets a CASTGC cookie. Once the page is reported
		// finished, the activity stores the ticket and the user's details in the background, which
		// is why the test waits until the activity finishes.
		browserPostsLogin(login, "alice", "alice-pass");
		waitUntil(auth::isFinishing);
		assertFalse(login.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		Intent result = shadowOf(auth).getResultIntent();
		assertTrue(result.getBooleanExtra("userAuthenticated", false));
		assertEquals(7, result.getIntExtra("latestTaskOfCallingActivity", 0));
		// Only the prefix is checked, because the ticket's value is issued by the server.
		assertTrue(prefs.getString("CASTGC", "").startsWith("TGT-"));
		assertEquals("alice@users.example", prefs.getString("email", null));
		assertEquals("Alice", prefs.getString("firstName", null));
		assertEquals("Archer", prefs.getString("lastName", null));
		// The id 1 is the stub server's number for this user. timeLoggedIn only needs to be
		// positive, and that holds because the clock was set to the wall clock beforehand.
		assertEquals(1, prefs.getInt("id", -1));
		assertTrue(prefs.getLong("timeLoggedIn", 0) > 0);
	}

	@Test
	public void loginPageWrongPasswordLinksAndLoadError() throws Exception {
		AuthenticateUserActivity auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 2));
		Dialog login = ShadowDialog.getLatestDialog();
		WebView web = webView(login);

		// wrong password: the page answers without a ticket, the dialog stays for another try
		browserPostsLogin(login, "alice", "wrong");
		// No cookie came back, so browserPostsLogin left CookieManager as it was and the activity
		// had no ticket to store.
		assertTrue(login.isShowing());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertNull(prefs.getString("CASTGC", null));
		assertFalse(auth.isFinishing());

		// terms and privacy reload without header; mail links go to a mail app
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Loading the privacy page as a resource makes the client reload it with header=false
		// appended.
		client.onLoadResource(web, "https://web.example/privacy");
		assertEquals("https://web.example/privacy?header=false", shadowOf(web).getLastLoadedUrl());
		// The mail link is not loaded in the WebView. The activity starts an intent that wraps, as
		// EXTRA_INTENT, an ACTION_SEND whose first EXTRA_EMAIL entry is the link's address.
		client.shouldOverrideUrlLoading(web, "mailto:help@site.example");
		Intent mail = shadowOf(auth).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// the login page fails to load: network message, OK closes
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "unreachable", SSO_LOGIN_URL);
		// An ERROR_CONNECT for the login URL dismisses the login dialog and opens a network error
		// dialog whose message begins with the login error text.
		assertFalse(login.isShowing());
		AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(auth.getString(R.string.title_network_error), text(network, R.id.customDialogTitle));
		assertTrue(text(network, R.id.customDialogMsg).startsWith(auth.getString(R.string.error_login)));
		// The click's effect is run through the main looper, so the looper is idled before the
		// test checks that the activity finished with RESULT_CANCELED.
		network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
	}

	@Test
	public void googleLoginAndSilentTokenRefresh() {
		Context app = RuntimeEnvironment.getApplication();
		// Adds the single account of the type the sign-in button uses. Its name later shows up as
		// both the stored account and the email.
		shadowOf(AccountManager.get(app)).addAccount(new Account("carol@mail.example", "com.google"));
		AuthenticateUserActivity auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 5));
		Dialog login = ShadowDialog.getLatestDialog();
		WebView web = webView(login);
		// The page-finished callback is fired by hand before the button is checked, since the
		// WebView loads nothing here.
		shadowOf(web).getWebViewClient().onPageFinished(web, SSO_LOGIN_URL);
		View google = login.findViewById(R.id.gPlusSignInButton);
		assertEquals(View.VISIBLE, google.getVisibility());
		// The button's first child is the TextView that holds its label.
		assertEquals(auth.getString(R.string.common_signin_button_text_long), ((TextView) ((android.view.ViewGroup) google).getChildAt(0)).getText().toString());

		google.performClick();
		waitUntil(auth::isFinishing);
		assertTrue(shadowOf(auth).getResultIntent().getBooleanExtra("userAuthenticated", false));
		// After this login, CASTGC holds the token the stub server returns for the account, not an
		// SSO ticket.
		assertEquals("GOOG-token-for:carol@mail.example", prefs.getString("CASTGC", null));
		assertEquals("carol@mail.example", prefs.getString("user_gplus_account", null));
		assertEquals("carol@mail.example", prefs.getString("email", null));

		// the app's start checks silently; a token older than 57 minutes is fetched again first
		long old = System.currentTimeMillis() - 2 * 3600 * 1000L;
		// Two hours back is 7,200,000 ms, well past the limit, so the silent check has to fetch
		// the token again before it answers.
		prefs.edit().putLong("user_gplus_access_tkn_request_time", old).commit();
		// The number of dialogs is noted here so the test can show that the silent check opens
		// none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// userAuthenticationOption 1 is the silent check; it carries no caller purpose.
		AuthenticateUserActivity check = start(new Intent().putExtra("userAuthenticationOption", 1));
		waitUntil(check::isFinishing);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(shadowOf(check).getResultIntent().getBooleanExtra("userAuthenticated", false));
		// A request time later than the backdated one shows that the token really was fetched
		// again.
		assertTrue(prefs.getLong("user_gplus_access_tkn_request_time", 0) > old);
	}

	@Test
	public void storedTicketIsValidatedAndKept() throws Exception {
		// A real ticket is taken from the stub server without the activity, then stored as if the
		// user had logged in ten days ago.
		String ticket = ssoTicket("bob", "bob-pass");
		// Ten days is 864,000,000 ms, well inside the 180-day limit tested below, so the activity
		// asks the server about the ticket.
		long loggedIn = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
		prefs.edit().putString("CASTGC", ticket).putLong("timeLoggedIn", loggedIn).putInt("id", 2).commit();

		AuthenticateUserActivity auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 1));
		// While the server is asked, a progress dialog shows the validating text.
		assertEquals(auth.getString(R.string.validating), text(ShadowDialog.getLatestDialog(), R.id.customProgressMessage));
		waitUntil(auth::isFinishing);
		assertTrue(shadowOf(auth).getResultIntent().getBooleanExtra("userAuthenticated", false));
		assertEquals(ticket, prefs.getString("CASTGC", null));
		// The ticket is kept and its login time is moved to now.
		assertTrue(prefs.getLong("timeLoggedIn", 0) > loggedIn);
	}

	@Test
	public void rejectedExpiredOrUntimedTicketLogsOutAndAsksAgain() throws Exception {
		// rejected by the server
		prefs.edit().putString("CASTGC", "TGT-forged").putLong("timeLoggedIn", System.currentTimeMillis()).putString("email", "x@users.example").commit();
		// Purpose 3 is used for all the cases in this test, each of which must end with the login
		// dialog shown.
		AuthenticateUserActivity auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 3));
		// The logout follows the server's answer on a background thread, so the test waits until
		// both the ticket and the email are gone.
		waitUntil(() -> prefs.getString("CASTGC", null) == null && !prefs.contains("email"));
		assertLoginDialogShows(auth);

		// older than 180 days: logged out without asking the server
		String ticket = ssoTicket("alice", "alice-pass");
		// 200 days is 17,280,000,000 ms. Because 1000L comes last, the multiplication is done in
		// long, while 200*24*3600*1000 in int would overflow.
		prefs.edit().putString("CASTGC", ticket).putLong("timeLoggedIn", System.currentTimeMillis() - 200 * 24 * 3600 * 1000L).commit();
		auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 3));
		// This is checked right after start with no wait, since no server answer is involved.
		assertNull(prefs.getString("CASTGC", null));
		assertLoginDialogShows(auth);

		// a ticket stored without a login time (the login call never answered)
		prefs.edit().putString("CASTGC", ssoTicket("alice", "alice-pass")).commit();
		// Only CASTGC is written here. The case relies on the logout above having removed
		// timeLoggedIn, which the logout test shows the logout does.
		auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 3));
		assertNull(prefs.getString("CASTGC", null));
		assertLoginDialogShows(auth);

		// the silent check answers "not logged in" without a dialog
		prefs.edit().putString("CASTGC", "TGT-forged").putLong("timeLoggedIn", System.currentTimeMillis()).commit();
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The same forged ticket, but with the silent option this time: no dialog is added, and
		// the ticket is still removed.
		AuthenticateUserActivity check = start(new Intent().putExtra("userAuthenticationOption", 1));
		waitUntil(check::isFinishing);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The default of true makes this check fail if the extra is missing, so the extra must be
		// present and false.
		assertFalse(shadowOf(check).getResultIntent().getBooleanExtra("userAuthenticated", true));
		assertNull(prefs.getString("CASTGC", null));
	}

	@Test
	public void logoutClearsTheUserAndEndsTheServerSession() throws Exception {
		String ticket = ssoTicket("alice", "alice-pass");
		// The SSO cookie is set as well, so the test can see the logout remove it.
		CookieManager.getInstance().setCookie(SSO_LOGIN_URL, "CASTGC=" + ticket + "; Path=/");
		prefs.edit().putString("CASTGC", ticket).putLong("timeLoggedIn", System.currentTimeMillis()).putInt("id", 1)
				.putString("email", "alice@users.example").putString("firstName", "Alice").putString("lastName", "Archer").commit();

		// Option 2 is logout. It finishes during start, without waiting for the server.
		AuthenticateUserActivity auth = start(new Intent().putExtra("userAuthenticationOption", 2));
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// The default of true means the check only passes if the result says false.
		assertFalse(shadowOf(auth).getResultIntent().getBooleanExtra("userAuthenticated", true));
		for (String key : new String[] {"CASTGC", "timeLoggedIn", "id", "email", "firstName", "lastName"})
			assertFalse(key, prefs.contains(key));
		assertNull(CookieManager.getInstance().getCookie(SSO_LOGIN_URL));
		// The server session ends after the activity has finished, so the test polls the token
		// check until the stub server rejects the ticket with 401.
		waitUntil(() -> post("https://provost.example/ws/user/auth-token-check", ticket) == 401);
	}

	@Test
	public void withoutNetworkTheCallerIsToldAndTheSilentCheckEnds() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the activity treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		AuthenticateUserActivity auth = start(new Intent().putExtra("userAuthenticationCallerPurpose", 2));
		AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
		// The caller is told through a dialog whose message begins with the error_publish text.
		assertTrue(text(network, R.id.customDialogMsg).startsWith(auth.getString(R.string.error_publish)));
		network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());

		// Offline, the silent check finishes at once and shows nothing new, so the latest dialog
		// is still the earlier network dialog.
		AuthenticateUserActivity check = start(new Intent().putExtra("userAuthenticationOption", 1));
		assertTrue(check.isFinishing());
		assertEquals(network, ShadowDialog.getLatestDialog());
	}

	/**
	 * Runs the activity through create, start and resume, then drains the main looper so that
	 * posted work, such as showing a dialog, is done before the test looks.
	 */
	private static AuthenticateUserActivity start(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), AuthenticateUserActivity.class);
		AuthenticateUserActivity activity = Robolectric.buildActivity(AuthenticateUserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Returns null if the dialog holds no view with that id, for instance the progress or network
	 * dialogs.
	 */
	private static WebView webView(Dialog loginDialog) {
		return (WebView) loginDialog.findViewById(R.id.ssoWebView);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The login dialog counts as shown only if it is the newest dialog, holds the WebView aimed at
	 * the SSO URL, and the activity is still running.
	 */
	private static void assertLoginDialogShows(AuthenticateUserActivity auth) {
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertNotNull(login.findViewById(R.id.ssoWebView));
		assertEquals(SSO_LOGIN_URL, shadowOf(webView(login)).getLastLoadedUrl());
		assertFalse(auth.isFinishing());
	}

	/** The browser's part: the SSO form is posted, its cookie kept, and the page reported finished. */
	private static void browserPostsLogin(Dialog login, String name, String password) throws IOException {
		WebView web = webView(login);
		String page = "https://sso.example/login";
		// The form goes to the login URL without its query string.
		HttpURLConnection c = form(page, "username=" + name + "&password=" + password);
		// Asking for the response code sends the request and reads the answer; the Set-Cookie
		// header can only be read after that.
		c.getResponseCode();
		// A wrong password brings no cookie back, so CookieManager is left as it was.
		if (c.getHeaderField("Set-Cookie") != null)
			CookieManager.getInstance().setCookie(page, c.getHeaderField("Set-Cookie"));
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
	}

	/**
	 * Gets a ticket without going through the activity, for tests that seed a stored login.
	 */
	private static String ssoTicket(String name, String password) throws IOException {
		String cookie = form("https://sso.example/login", "username=" + name + "&password=" + password).getHeaderField("Set-Cookie");
		// Keeps only the value between CASTGC= and the first semicolon: CASTGC=TGT-1; Path=/ gives
		// TGT-1. If the header does not start with CASTGC=, the whole header comes back unchanged;
		// if there is no header at all, a null pointer is thrown.
		return cookie.replaceAll("^CASTGC=([^;]*).*", "$1");
	}

	/**
	 * Wraps IOException in RuntimeException so the call can be used inside a waitUntil lambda.
	 */
	private static int post(String url, String body) {
		try {
			return form(url, body).getResponseCode();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the connection unread; the answer is fetched when the caller asks for the code or a
	 * header.
	 */
	private static HttpURLConnection form(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// try-with-resources closes the stream, which ends the body before the answer is read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}
}
