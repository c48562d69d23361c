/*
 * Drives donation, the one-time premium purchase and subscription checks through DonationActivity
 * and InAppPurchaseManager. It reads the outcomes from the dialogs they show, the messages the
 * manager posts to a Messenger, and the rows in RecordingsDatabaseHandler.
 * IabHelper.setTestPurchase decides which receipts billing reports, and storeHolds asks a fresh
 * IabHelper whether a receipt is still owned, which is how consumption is checked.
 * InAppPurchaseManager matches subscription receipts against the "id" in the default shared
 * preferences, so logIn or putInt("id") must come before the checks that depend on it. Background
 * work is awaited with waitForTasks or waitUntil, and main-looper work with an explicit idle.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvevan.create.activities.DonationActivity;
import com.lanvevan.create.dto.InAppPurchase;
import com.lanvevan.create.inapp.InAppPurchaseManager;
import com.lanvevan.create.util.IabHelper;
import com.lanvevan.create.util.Purchase;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Donation, the one-time premium purchase and the subscription status, driven as the browser and
 * HomeActivity drive them; the billing stand-in answers unpaid unless a test sets a purchase.
 */
public class PremiumTest extends AppTestSupport {

	/**
	 * SKU of the one-time premium product, and the only entry in the product list each manager is
	 * built with.
	 */
	private static final String ONE_TIME = "lanvevan.create.premium.onetime";

	private Activity host;
	private RecordingsDatabaseHandler db;
	/**
	 * Copies of the messages the manager's Messenger delivers, in arrival order; tests read index
	 * 0, and JUnit gives each test a new instance, so the list starts empty.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	/** The last manager made, held as an activity holds its own: its tasks answer it through weak references. */
	private InAppPurchaseManager lastManager;

	@Before
	public void startHost() {
		// setup() takes the host through create, start and resume, so it can start activities for
		// result and own dialogs.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		db = new RecordingsDatabaseHandler(host);
	}

	@Test
	public void donateUnpaidThenPaidThenCancel() {
		// This is set before the screen opens, so an owned, unconsumed donation receipt must be
		// consumed during start-up; storeHolds then confirms it is gone.
		IabHelper.setTestPurchase(purchase("lanvevan.create.donate.10usd", null));
		DonationActivity donation = openDonation();
		assertFalse("a donation left unconsumed is consumed when the screen opens", storeHolds("lanvevan.create.donate.10usd"));

		// The purchase fails here: the error dialog shows, the result is RESULT_CANCELED, and the
		// screen stays open for another try.
		donation.findViewById(R.id.donateBtn).performClick();
		assertEquals("Payment Failed. Please try again.", latestMessage());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(donation).getResultCode());
		assertFalse(donation.isFinishing());

		IabHelper.setTestPurchase(purchase("lanvevan.create.donate.5usd", null));
		((Spinner) donation.findViewById(R.id.donationOptionsSpinner)).setSelection(2);
		// The spinner's new selection reaches its listener only after the main looper runs, so
		// idling first makes that option the one donated by the click.
		shadowOf(Looper.getMainLooper()).idle();
		donation.findViewById(R.id.donateBtn).performClick();
		assertEquals("Thank you for extending your support!", latestMessage());
		assertEquals(Activity.RESULT_OK, shadowOf(donation).getResultCode());
		// A successful donation is consumed at once, so the store no longer reports the receipt.
		assertFalse("the donation is consumed", storeHolds("lanvevan.create.donate.5usd"));

		donation.findViewById(R.id.donateCancelBtn).performClick();
		assertTrue(donation.isFinishing());
	}

	@Test
	public void donationWithAnotherPayloadIsRefused() {
		DonationActivity donation = openDonation();
		// a receipt that does not carry the payload of this launch, e.g. an older one
		IabHelper.setTestPurchase(new Purchase("inapp", "lanvevan.create.donate.1usd", "order-1", "token-1", "com.lanvevan.create", 1L, null) {
			// The constructor was given a null payload; this override supplies the value the
			// donation check reads.
			@Override
			public String getDeveloperPayload() {
				return "payload-of-an-earlier-launch";
			}
		});
		donation.findViewById(R.id.donateBtn).performClick();
		assertEquals("Error occurred in processing the donation!", latestMessage());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(donation).getResultCode());
		// A refused receipt is left in the store instead of being consumed.
		assertTrue("not consumed", storeHolds("lanvevan.create.donate.1usd"));
	}

	@Test
	public void buyPremiumOneTime() {
		InAppPurchaseManager manager = newManager();
		// With no test purchase set, the flow fails, and the manager's notification dialog shows
		// the payment-failed text.
		manager.initiatePurchase(ONE_TIME, "inapp");
		assertEquals(host.getString(R.string.error_payment_failed), notification());
		// A cancelled result with no data must neither post a message nor unlock the product.
		manager.handleResult(1111, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("unpaid: no message", messages.isEmpty());
		assertFalse("unpaid stays locked", db.isInAppProductPurchased(ONE_TIME));

		IabHelper.setTestPurchase(purchase(ONE_TIME, null));
		manager.initiatePurchase(ONE_TIME, "inapp");
		assertEquals(host.getString(R.string.payment_successful), notification());
		shadowOf(Looper.getMainLooper()).idle();
		// The message with what 13 carries the stored InAppPurchase as obj; its order id is the
		// one purchase() builds, "order-" plus the SKU.
		assertEquals(13, messages.get(0).what);
		InAppPurchase bought = (InAppPurchase) messages.get(0).obj;
		assertEquals(ONE_TIME, bought.getInAppProductSKU());
		assertEquals(1, bought.getIsPurchased().intValue());
		assertEquals("order-" + ONE_TIME, bought.getOrderId());
		assertTrue(db.isInAppProductPurchased(ONE_TIME));
	}

	@Test
	public void ownedPremiumIsRestoredAtStartAndReceiptsOfOthersAreRefused() {
		IabHelper.setTestPurchase(purchase(ONE_TIME, null));
		// Building the manager is enough: at start it finds the owned one-time SKU, posts the same
		// message and marks the product in the database.
		newManager();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13, messages.get(0).what);
		assertTrue(db.isInAppProductPurchased(ONE_TIME));

		// subscription receipts count only for the logged-in user whose payload they carry
		IabHelper.setTestPurchase(purchase("premium_monthly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "2"));
		InAppPurchaseManager manager = newManager();
		// The payload is the prefix plus user id 2; with no "id" preference set, no user is logged
		// in, so no payload can match.
		assertFalse("no user logged in", manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_monthly"));
		PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("id", 1).commit();
		assertFalse("another user's payload", manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_monthly"));
		IabHelper.setTestPurchase(purchase("premium_monthly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "1"));
		// A new manager is built because its local inventory holds the receipts reported when it
		// was made.
		manager = newManager();
		assertTrue(manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_monthly"));
		assertFalse("no receipt", manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_yearly"));

		// a yearly subscription of the same user voids the monthly one, another user's does not
		IabHelper.setTestPurchase(purchase("premium_monthly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "1"),
				purchase("premium_yearly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "1"));
		manager = newManager();
		assertFalse("monthly voided", manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_monthly"));
		assertTrue(manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_yearly"));
		IabHelper.setTestPurchase(purchase("premium_monthly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "1"),
				purchase("premium_yearly_offer", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "2"));
		manager = newManager();
		assertTrue(manager.checkIfPurchaseIsValid(manager.getLocalInventoryForLaterQuerying(), "premium_monthly"));
	}

	@Test
	public void subscriptionStatusFromServer() {
		StubServer.ensureStarted();
		logIn();
		newManager();
		waitForTasks();
		assertNull("the server knows none", db.getSubscriptionByUser(1));
		assertFalse(db.isSubscriptionActiveForUser(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a receipt of another user is not sent to the server
		IabHelper.setTestPurchase(purchase("premium_yearly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "2"));
		newManager();
		// This waits twice, because waitForTasks covers only tasks queued before its marker, and a
		// task started from another task's answer lands after the first marker.
		waitForTasks();
		waitForTasks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the user's own receipt is sent; this server refuses to make subscriptions
		IabHelper.setTestPurchase(purchase("premium_yearly", InAppPurchaseManager.DEVELOPER_PAYLOAD_PREFIX + "1"));
		newManager();
		// The server's refusal surfaces as the error notification, and nothing is stored for user
		// 1.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(host.getString(R.string.error_processing_purchase), notification());
		assertFalse(db.isSubscriptionActiveForUser(1));
		assertNull(db.getSubscriptionByUser(1));
	}

	/**
	 * Each call replaces lastManager, which keeps only the newest manager reachable while its
	 * tasks run.
	 */
	private InAppPurchaseManager newManager() {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies msg, because the looper recycles the original after
				// handleMessage returns and would clear its fields.
				messages.add(Message.obtain(msg));
			}
		};
		lastManager = new InAppPurchaseManager(host, new ArrayList<String>(Arrays.asList(ONE_TIME)), db, new Messenger(handler));
		return lastManager;
	}

	/** As the browser's left menu starts it. */
	private DonationActivity openDonation() {
		// Starting from the host and taking the recorded intent gives exactly the intent the
		// screen would receive; Robolectric records the start instead of launching it.
		host.startActivityForResult(new Intent(host, DonationActivity.class), 1);
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(DonationActivity.class, intent).setup().get();
	}

	/** A ticket the stub server takes for alice, user 1. */
	private void logIn() {
		// "id" is the user number InAppPurchaseManager compares with the payload suffix; CASTGC
		// holds the ticket.
		PreferenceManager.getDefaultSharedPreferences(host).edit().putString("CASTGC", "GOOG-token-for:alice@users.example").putInt("id", 1).commit();
	}

	private static Purchase purchase(String sku, String payload) {
		// For example, purchase("premium_yearly", p) is a "subs" receipt with order id
		// "order-premium_yearly" and token "token-premium_yearly"; any SKU without the "premium_"
		// prefix gives "inapp", and the purchase time is the current clock.
		return new Purchase(sku.startsWith("premium_") ? "subs" : "inapp", sku, "order-" + sku, "token-" + sku, "com.lanvevan.create", System.currentTimeMillis(), payload);
	}

	private boolean storeHolds(String sku) {
		boolean[] holds = new boolean[1];
		// holds[0] is read as soon as queryInventoryAsync returns, so it reflects the store only
		// if the callback has already run; otherwise it stays false.
		new IabHelper(host, "key").queryInventoryAsync((result, inv) -> holds[0] = inv.hasPurchase(sku));
		return holds[0];
	}

	private static String latestMessage() {
		// Reads the plain message of the latest AlertDialog, whereas notification reads a TextView
		// in a custom layout.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The text of InAppPurchaseManager's notification dialog. */
	private static String notification() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(R.id.purchaseNotificationTxtView)).getText().toString();
	}

	/** Waits until the AsyncTasks started so far have finished and their answers are handled. */
	private static void waitForTasks() {
		// execute() queues tasks on the serial executor, so this empty task finishes only after
		// every task queued before it.
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}
}
