/*
 * The activity shows a dialog-sized screen where the user picks one of four donation amounts and
 * pays through the IabHelper billing helper. Setup starts in onCreate. When it succeeds, a sweep
 * walks the donation list from last to first and consumes any purchase still held for each SKU.
 * The sweep bounces between onQueryInventoryFinished and onConsumeFinished through
 * consumeOldPurchasesCounter and consumingOldPurchases. The donate button launches a purchase
 * tagged with a fresh random payload, which onIabPurchaseFinished checks before consuming the
 * item.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanvevan.create.R;
import com.lanvevan.create.util.IabHelper;
import com.lanvevan.create.util.IabResult;
import com.lanvevan.create.util.Inventory;
import com.lanvevan.create.util.Purchase;
import com.lanvevan.create.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DonationActivity extends Activity implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, AdapterView.OnItemSelectedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener {

	final private String LOG_TAG = "Donation";
	/**
	 * Static, so it is shared by all instances, but initializeEverything rebuilds it on each
	 * onCreate; spinner positions index straight into it, so its order must match the adapter's.
	 */
	private static List<Donation> donationOptions;
	/**
	 * Set to the first option in initializeEverything so the donate button works before the user
	 * touches the spinner.
	 */
	private Donation donationOptionSelected = null;

	/**
	 * A new value is generated for each purchase in donationInitiated; onIabPurchaseFinished
	 * rejects a purchase whose payload differs from it.
	 */
	private String developerPayloadRandomString = null;
	private Spinner donationOptionsSpinner;
	/**
	 * Number of donation options the sweep has not yet checked; while it is -1, before setup
	 * succeeds, onQueryInventoryFinished takes its else branch and does nothing but clear
	 * consumingOldPurchases.
	 */
	private int consumeOldPurchasesCounter = -1;
	/**
	 * While true, onConsumeFinished moves the sweep on to the next option after each consumption.
	 */
	private boolean consumingOldPurchases;

	IabHelper donationHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_donation);

		setDimensionsOfThisActivityDialog();
		initializeEverything();
		// Canceled by default, so leaving by the back key reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		donationHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup reports back through onIabSetupFinished; donationHelper must be assigned before
		// onActivityResult can run.
		donationHelper.startSetup(this);

	} // end of the method

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_donation, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The purchase flow returns here, and the helper turns the result into a call to
		// onIabPurchaseFinished.
		donationHelper.handleActivityResult(requestCode, resultCode, data);

	} // end of the method

	private void closeThisActivity() {

		finish();

	} // end of the method

	private void setDimensionsOfThisActivityDialog() {

		Display display = getWindowManager().getDefaultDisplay();
		int heightOfScreen;

		// Display.getSize exists from API 13; older versions fall back to getWidth and getHeight.
		// Only the height is used below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

			Point size = new Point();
			display.getSize(size);
			int widthOfScreen = size.x;
			heightOfScreen = size.y;

		} else {

			int widthOfScreen = display.getWidth();
			heightOfScreen = display.getHeight();

		} // end of else statement

		LinearLayout filePickerLayout = (LinearLayout) findViewById(R.id.donationLayout);
		// The layout takes 60% of the screen height, e.g. 1280 px gives 768 px.
		filePickerLayout.getLayoutParams().height = (int) (heightOfScreen * 0.6);

	} // end of the method

	/**
	 * Pairs the label shown in the spinner with the SKU sent to the billing helper.
	 */
	private class Donation {

		private String field;
		private String SKU;

		public Donation(String field, String SKU) {

			this.field = field;
			this.SKU = SKU;

		}

		public String getField() {
			return field;
		}

		public String getSKU() {
			return SKU;
		}

	}

	private void initializeEverything() {

		// The order of these entries is the spinner order; onItemSelected maps a position back by
		// index.
		donationOptions = new ArrayList<DonationActivity.Donation>();
		donationOptions.add(new Donation("1 USD", "lanvevan.create.donate.1usd"));
		donationOptions.add(new Donation("2 USD", "lanvevan.create.donate.2usd"));
		donationOptions.add(new Donation("5 USD", "lanvevan.create.donate.5usd"));
		donationOptions.add(new Donation("10 USD", "lanvevan.create.donate.10usd"));
		donationOptionSelected = donationOptions.get(0);
		donationOptionsSpinner = (Spinner) findViewById(R.id.donationOptionsSpinner);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getDonationOptionsFields());
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		donationOptionsSpinner.setAdapter(dataAdapter);
		donationOptionsSpinner.setOnItemSelectedListener(this);

		findViewById(R.id.donateBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {

				if (donationOptionSelected != null) {
					donationInitiated(donationOptionSelected.getSKU());
				} // end of if statement

			} // end of the method

		});

		findViewById(R.id.donateCancelBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {

				// Leaving through this button reports RESULT_OK to the caller.
				setResult(RESULT_OK);
				closeThisActivity();

			} // end of the method

		});

	} // end of the method

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {

		// Checks run in order: failure, unknown SKU, payload mismatch. Only a purchase that passes
		// all three is consumed.
		if (result.isFailure()) {

			// Handle error
			Log.d(LOG_TAG, "Purchase is not successfull : " + info);

			// 7: item already owned, 1: user canceled
			if (result.getResponse() == 7) {
				alertUser("You have already bought this upgrade.");
			} else if (result.getResponse() != 1) {
				alertUser("Payment Failed. Please try again.");
			} // end of else-if statement

			setResult(RESULT_CANCELED);

		} else if (!getDonationOptionsSKUs().contains(info.getSku())) {

			Log.d(LOG_TAG, "Wrong SKU item : " + info);
			setResult(RESULT_CANCELED);
			alertUser("Error occurred in processing the donation!");

		} else if (!info.getDeveloperPayload().equals(developerPayloadRandomString)) {

			Log.d(LOG_TAG, "Wrong developer payload : " + info);
			setResult(RESULT_CANCELED);
			alertUser("Error occurred in processing the donation!");

		} else {

			Log.d(LOG_TAG, "Purchase is successfull : " + info);
			consumeTheDonation(result, info);

			// The thank-you dialog is shown while consumption is still running asynchronously.
			AlertDialog.Builder donationAckldgmntDialog = new AlertDialog.Builder(DonationActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Support").setMessage("Thank you for extending your support!").setPositiveButton("OK", null);
			donationAckldgmntDialog.create().show();

		} // end of else statement

	} // end of the method

	@Override
	public void onIabSetupFinished(IabResult result) {

		if (!result.isSuccess()) {

			// Oh noes, there was a problem.
			Log.d(LOG_TAG, "IabSetup is not successfull");
			alertUser("Error occured in initiating donation options. Please try again.");
			setResult(RESULT_CANCELED);

		} else {

			// Consume already purchased items, if there any
			Log.d(LOG_TAG, "IabSetup is successfull");
			// With four options the sweep checks index 3 first, then 2, 1 and 0; each step issues
			// a new query answered in onQueryInventoryFinished.
			consumeOldPurchasesCounter = donationOptions.size();
			consumingOldPurchases = true;
			donationHelper.queryInventoryAsync(DonationActivity.this);

		} // end of else statement

	} // end of the method

	private void getDonationOptions() {

	} // end of the method

	/**
	 * Built in the same order as donationOptions, so index i here matches index i there; the
	 * spinner relies on this.
	 */
	private List<String> getDonationOptionsFields() {

		List<String> donationFields = new ArrayList<String>();
		for (Donation d : donationOptions) {
			donationFields.add(d.getField());
		} // end of for-each statement
		return donationFields;

	} // end of the method

	/**
	 * Used by onIabPurchaseFinished to reject a purchase whose SKU is not one of the offered
	 * donations.
	 */
	private List<String> getDonationOptionsSKUs() {

		List<String> donationSKUs = new ArrayList<String>();
		for (Donation d : donationOptions) {
			donationSKUs.add(d.getSKU());
		} // end of for-each statement
		return donationSKUs;

	} // end of the method

	private void consumeTheDonation(final IabResult result, final Purchase info) {

		Log.d(LOG_TAG, "Consuming the item immediately after purchase! " + info);
		// The result arrives in onConsumeFinished; RESULT_OK is set here without waiting for it.
		donationHelper.consumeAsync(info, DonationActivity.this);
		setResult(RESULT_OK);

	} // end of the method

	private void startAcceptingDonations() {

		donationHelper.queryInventoryAsync(true, DonationActivity.this);

	} // end of the method

	private void donationInitiated(String donationAmtSKU) {

		developerPayloadRandomString = CommonUtils.getRandomString();
		Log.d(LOG_TAG, "Purchase initiated for the item with sku: " + donationAmtSKU);
		// Uses request code 1 and a quantity-style argument of 1; the outcome is routed through
		// onActivityResult to onIabPurchaseFinished.
		donationHelper.launchPurchaseFlow(DonationActivity.this, donationAmtSKU, 1, DonationActivity.this, developerPayloadRandomString);

	} // end of the method

	private void alertUser(String msg) {

		AlertDialog alert = new AlertDialog.Builder(DonationActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(msg).create();
		alert.show();

	} // end of the method

	@Override
	protected void onDestroy() {

		if (donationHelper != null)
			donationHelper.dispose();
		// Nulling the field after dispose keeps later code from using a released helper.
		donationHelper = null;

		super.onDestroy();

	}	// end of the method

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// The spinner position indexes donationOptions directly, which holds because the adapter
		// was built from it in the same order.
		donationOptionSelected = donationOptions.get(pos);

	} // end of the method

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {

		// Example with a counter of 4: index 3 is checked. If a purchase is held, it is consumed
		// and onConsumeFinished decrements the counter and queries again. Otherwise the counter is
		// decremented here and the query repeats. Once the counter reaches 0, the else branch ends
		// the sweep.
		if (consumeOldPurchasesCounter > 0) {

			Donation d = donationOptions.get(consumeOldPurchasesCounter - 1);
			Purchase p = inv.getPurchase(d.getSKU());
			if (p != null) {
				Log.d(LOG_TAG, "Consuming the item with sku: " + d.getSKU());
				donationHelper.consumeAsync(inv.getPurchase(d.getSKU()), DonationActivity.this);
			} else if (consumingOldPurchases) {
				consumeOldPurchasesCounter--;
				donationHelper.queryInventoryAsync(DonationActivity.this);
			}

		} else {
			consumingOldPurchases = false;
		} // end of else statement

	} // end of the method

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {

		if (result.isSuccess()) {
			Log.d(LOG_TAG, "Successfully consumed the item : " + purchase);
		} else {
			Log.d(LOG_TAG, "Error in consumption of the item : " + purchase);
		} // end of else statement

		// Advances the sweep whether or not consumption succeeded, so one failing item cannot
		// stall the loop.
		if (consumingOldPurchases) {
			consumeOldPurchasesCounter--;
			donationHelper.queryInventoryAsync(DonationActivity.this);
		} // end of if statement

	} // end of the method

}	// end of the class
