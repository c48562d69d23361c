package com.lanvevan.create.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.InAppPurchase;
import com.lanvevan.create.dto.Subscription;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.util.IabHelper;
import com.lanvevan.create.util.IabResult;
import com.lanvevan.create.util.Inventory;
import com.lanvevan.create.util.Purchase;
import com.lanvevan.create.util.SkuDetails;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.subscription.AsyncCreateSubscriptionOnServerTask;
import com.lanvevan.create.utils.subscription.AsyncGetSubscriptionStatusTask;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InAppPurchaseManager implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {
    
    private final String TAG = "IN_APP_PURCHASE";
    private RecordingsDatabaseHandler recordingsDatabaseHandler;
    private IabHelper mIabHelper;
    private Activity purchasingActivity;
    private ArrayList<String> SKUsToBeChecked;
    private boolean isInAppBillingSetupSuccessfull;
    private String SKUToBePurchased;
    private Messenger messenger;
    public static final String DEVELOPER_PAYLOAD_PREFIX = "com_lanvevan_create_userId_";

    
    private String developerPayloadRandomString = null;
    private Inventory localInventoryForLaterQuerying = null;

    
    public InAppPurchaseManager(Activity purchasingActivity, ArrayList<String> SKUsToBeChecked, RecordingsDatabaseHandler recordingsDatabaseHandler, Messenger messenger) {
        
        this.purchasingActivity = purchasingActivity;
        this.SKUsToBeChecked = SKUsToBeChecked;
        this.recordingsDatabaseHandler = recordingsDatabaseHandler;
        this.messenger = messenger;
        isInAppBillingSetupSuccessfull = false;
        mIabHelper = new IabHelper(purchasingActivity, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAum0hLfWeWnHMJvzprw+p2TUsQNhC78ATShg7fKZWkzEtBnK0FLT11I9PrX9dwWGToi/HfnaLGMImK52l1ePe/WpBR2kbaAo8Fr7hQMNu4b1Q9dCRTsVCI9S9WLNdTdpAJx4ABvyn6xUUSKMYjbPVI72sjv/TW/+3gzNos7nQBw4zGTN6j7t0l1To/LFXI3evun+jhUrl50J+gm1RrWKVsVjpaBkVHTQLTjS3M31xE0WKCfooLVPvDCJ8EQqgl91o/Wwbukt3++C7+s1dutpfH/6fChl7iyeijAuJKNi9YWiJyTRdN7rbA3uCXVSnsfCErcOnWZ71sLOltqX0bRRADwIDAQAB");
        mIabHelper.startSetup(this);
    }

    /**
     * function to initiate the purchase
     * @param SKUToBePurchased  this is the SKU in the play store
     * @param purchaseType  this can be "inapp" or "subs"
     */
    public void initiatePurchase(String SKUToBePurchased, String purchaseType) {

        if(isInAppBillingSetupSuccessfull) {
            
            this.SKUToBePurchased = SKUToBePurchased;
            Integer userId = PreferenceManager.getDefaultSharedPreferences(purchasingActivity.getApplicationContext()).getInt("id", -1);
            developerPayloadRandomString = DEVELOPER_PAYLOAD_PREFIX + userId.toString();

            try {
                if(purchaseType.equalsIgnoreCase("inapp"))
                    mIabHelper.launchPurchaseFlow(purchasingActivity, SKUToBePurchased, 1111, this, developerPayloadRandomString);
                else if(purchaseType.equalsIgnoreCase("subs"))
                    mIabHelper.launchSubscriptionPurchaseFlow(purchasingActivity, SKUToBePurchased, 1111, this , developerPayloadRandomString);
            }
            catch(IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
        else {
            alertUser(purchasingActivity.getResources().getString(R.string.error_inapp_billing_setup));
        }
        
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        
        if (result.isFailure()) {
            // Handle failure
            Log.e(TAG, "Failed to query inventory: " + result);
        } 
        else {

            if(inv != null && isConnectedToInternet())
            {
                localInventoryForLaterQuerying = inv;

                if(inv.hasDetails("premium_yearly_offer")) {

                    SkuDetails skuDetailsSubYearlyOffer = inv.getSkuDetails("premium_yearly_offer");

                    if(skuDetailsSubYearlyOffer != null) {

                        if(skuDetailsSubYearlyOffer.getDescription().contains("INACTIVE"))
                            GlobalConstants.isSubscriptionYearlyOfferPeriodActive = false;
                        else
                            GlobalConstants.isSubscriptionYearlyOfferPeriodActive = true;

                        if((purchasingActivity != null) && purchasingActivity.getApplicationContext() != null) {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(purchasingActivity.getApplicationContext());

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("com.lanvevan.create.sub.yearly.offer", GlobalConstants.isSubscriptionYearlyOfferPeriodActive);
                            editor.commit();
                        }

                        if(messenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 37;

                            try {
                                messenger.send(msg);
                            }
                            catch(RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                if(SKUsToBeChecked != null && !SKUsToBeChecked.isEmpty()) {
                    for(String inAppSKU : SKUsToBeChecked) {
                        if (!inAppSKU.equalsIgnoreCase("premium_monthly") && !inAppSKU.equalsIgnoreCase("premium_yearly") && !inAppSKU.equalsIgnoreCase("premium_yearly_offer")) {
                            checkIfInAppProductIsAlreadyPurchasedAndUpdate(inv, inAppSKU);
                        }
                    }
                }

                // the subscriptions are skipped above: their status is asked from the server
                getSubscriptionStatusFromServer();

            }
            else
            {
                Log.d(TAG, "Internet Connectivity is not there, so we are not sure about the results.");
            }

        }

    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
        
        if (result.isFailure()) {

            Log.d(TAG, "Purchase failed : InApp Product SKU: " + SKUToBePurchased + " ; result: " + result + " ; purchase: " + info);

            // there are few important errors

            if(result.getResponse() == 7) { // item already owned
                alertUser(purchasingActivity.getResources().getString(R.string.error_already_bought_upgrade));
            }
            else if(result.getResponse() != -1005) { // if the user has pressed "Cancel" button, we don't want to alert the user
                alertUser(purchasingActivity.getResources().getString(R.string.error_payment_failed));
            }

            return;
        }
        
        if (!info.getSku().equals(SKUToBePurchased)) {
            // the purchase is for a different SKU, so ignore it
            return;
        }

        // internal verification went ok, then update the database and inform the user and success alert to the user
        Log.d(TAG, "Purchase succesfull : InApp Product SKU: " + SKUToBePurchased + " ; result: " + result + " ; purchase: " + info);

        if(info != null) {
            // print for debugging purpose
            try {
                Log.d(TAG, "Item Type : " + info.getItemType());
                Log.d(TAG, "Order id : " + info.getOrderId());
                Log.d(TAG, "Package Name : " + info.getPackageName());
                Log.d(TAG, "SKU : " + info.getSku());
                Log.d(TAG, "Purchase Time : " + info.getPurchaseTime());
                Log.d(TAG, "Item Type : " + info.getItemType());
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // we are here, which means the verification has gone through and it is valid. 
        updateInAppProductPurchaseStatus(SKUToBePurchased, true, info, true);
        alertUser(purchasingActivity.getResources().getString(R.string.payment_successful));  // intimate the user
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        if(result.isSuccess()) {
            Log.d(TAG, "In app billing setup is successfull! ");
            isInAppBillingSetupSuccessfull = true;
            mIabHelper.queryInventoryAsync(true, SKUsToBeChecked, this);
        }
        else {
            Log.d(TAG, "In app billing setup is not successfull! " + result);
            isInAppBillingSetupSuccessfull = false;
        }

    }
    
    /**
     * function to check the validity of the purchase. 
     * The purchase is invalid in case any of the following conditions are true:
     * 1. The inventory has no purchase for the given SKU.
     * 2. For a subscription check, no user is logged in, or the developer payload in the receipt belongs to a different user.
     * 3. The SKU is premium_monthly and there is a yearly subscription whose developer payload matches the logged in user.
     * @param inv
     * @param inAppProductSKU
     * @return
     */
    public boolean checkIfPurchaseIsValid(Inventory inv, String inAppProductSKU) {
        
        boolean result = false; 
        
        Purchase purchaseDetails = inv.getPurchase(inAppProductSKU);

        Integer userId = PreferenceManager.getDefaultSharedPreferences(purchasingActivity.getApplicationContext()).getInt("id", -1);

        if (purchaseDetails != null) {

            if (inAppProductSKU.equalsIgnoreCase("premium_monthly") || inv.hasPurchase("premium_yearly") || inv.hasPurchase("premium_yearly_offer")) {

                if(userId == -1) {
                    // no logged in user, so the receipt cannot be matched to a user
                    result = false;
                }
                else {
                    // check if there is a receipt for any of the other subscription different from the one for which the user is trying to subscribe now

                    String developerPayLoadForCurrentLoggedInUser = DEVELOPER_PAYLOAD_PREFIX + userId.toString();
                    if(purchaseDetails != null) {
                        String developerPayLoad = purchaseDetails.getDeveloperPayload();

                        if(developerPayLoad == null || developerPayLoad.isEmpty())
                            result = true;
                        else if(developerPayLoad.equals(developerPayLoadForCurrentLoggedInUser)) {  // user matches
                            // only for premium_monthly the yearly subscriptions have to be checked as well
                            if(inAppProductSKU.equalsIgnoreCase("premium_monthly") && (inv.hasPurchase("premium_yearly") || inv.hasPurchase("premium_yearly_offer"))) {
                                // check if there is a premium_yearly for the same user. If yes, invalid
                                Purchase purchaseDetailsSubscriptionYearly = inv.getPurchase("premium_yearly"); // check if there is a yearly subscription
                                if (purchaseDetailsSubscriptionYearly == null) {
                                    purchaseDetailsSubscriptionYearly = inv.getPurchase("premium_yearly_offer"); // check if there is a yearly subscription
                                }
                                if(purchaseDetailsSubscriptionYearly != null) {
                                    developerPayLoad = purchaseDetailsSubscriptionYearly.getDeveloperPayload();

                                    if(developerPayLoad == null || developerPayLoad.isEmpty())
                                        result = true;
                                    else if(developerPayLoad.equals(developerPayLoadForCurrentLoggedInUser)) { // There is a yearly subscription for the same user.
                                        result = false;
                                    }
                                    else {
                                        result = true; // There is a yearly subscription for some other user. so return true.
                                    }

                                }
                                else {
                                    // purchaseDetailsSubscriptionYearly is null. So the product requested is valid
                                    result = true;
                                }
                            }
                            else {
                                // there is no other subscription. So the product requested is valid
                                result = true;
                            }
                        }
                        else
                            result = false;
                    }

                }

            }
            else {
                result = true;  // there is no other subscription. So the product requested is valid
            }
        }
        else
            result = false;
        
        
        return result;
    }
    
    private void checkIfInAppProductIsAlreadyPurchasedAndUpdate(Inventory inv, String inAppProductSKU) {
        
        Purchase purchaseDetails = inv.getPurchase(inAppProductSKU);
        
        if(purchaseDetails != null) {
            Log.d(TAG, inAppProductSKU + " is purchased.");

            // check for the validity of the receipt
            if(checkIfPurchaseIsValid(inv, inAppProductSKU)) {

                // this is a valid purchase, so update the database
                updateInAppProductPurchaseStatus(inAppProductSKU, true, purchaseDetails, (inAppProductSKU.equalsIgnoreCase("premium_monthly") || inAppProductSKU.equalsIgnoreCase("premium_yearly") || inAppProductSKU.equalsIgnoreCase("premium_yearly_offer")));
            }
            
        }
        else {
            Log.d(TAG, inAppProductSKU + " is not purchased");

            // this is not a purchase, so update the database
            updateInAppProductPurchaseStatus(inAppProductSKU, false, purchaseDetails, (inAppProductSKU.equalsIgnoreCase("premium_monthly") || inAppProductSKU.equalsIgnoreCase("premium_yearly") || inAppProductSKU.equalsIgnoreCase("premium_yearly_offer")));
        }
        
    }
    
    private void updateInAppProductPurchaseStatus(String inAppProductSKUPurchased, boolean isBought, Purchase purchaseDetails, boolean updateUserId) {
        Integer userId = PreferenceManager.getDefaultSharedPreferences(purchasingActivity.getApplicationContext()).getInt("id", -1);
        InAppPurchase inAppPurchase = null;

        if(recordingsDatabaseHandler != null) {
            if(!recordingsDatabaseHandler.isDatabaseOpen())
                recordingsDatabaseHandler.openDatabase();

            if(isBought) {
                inAppPurchase = new InAppPurchase(-1, inAppProductSKUPurchased, isBought?1:0);

                if(purchaseDetails != null) {
                    inAppPurchase.setOrderId(purchaseDetails.getOrderId());
                    inAppPurchase.setToken(purchaseDetails.getToken());
                }
                
                if(updateUserId && userId != -1) {
                    inAppPurchase.setUserId(userId);
                }

                if(recordingsDatabaseHandler != null)
                    recordingsDatabaseHandler.saveInAppPurchase(inAppPurchase);

                // also store subscription Status in the database
                if(inAppProductSKUPurchased.equalsIgnoreCase("premium_monthly") || inAppProductSKUPurchased.equalsIgnoreCase("premium_yearly") || inAppProductSKUPurchased.equalsIgnoreCase("premium_yearly_offer")) {
                    Subscription subscription = new Subscription();
                    subscription.setActive(isBought);
                    if(inAppProductSKUPurchased.equalsIgnoreCase("premium_monthly")) {
                        subscription.setSubscriptionPeriod("MONTH");
                    }
                    else if(inAppProductSKUPurchased.equalsIgnoreCase("premium_yearly") || inAppProductSKUPurchased.equalsIgnoreCase("premium_yearly_offer")) {
                        subscription.setSubscriptionPeriod("YEAR");
                    }
                    subscription.setUserId(userId);
                    recordingsDatabaseHandler.saveSubscription(subscription);
                }
                
                // post a message so the UI can be updated
                if(messenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 13;
                    msg.obj = inAppPurchase;

                    try {
                        messenger.send(msg);
                    }
                    catch(RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    private void getSubscriptionStatusFromServer() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(purchasingActivity.getApplicationContext());
        String TGTOfUser = settings.getString("CASTGC", null);

        if(TGTOfUser != null) {
            Integer userId = settings.getInt("id", -1);
            new AsyncGetSubscriptionStatusTask(new Messenger(new SubscriptionHandler(this))).execute(userId, TGTOfUser);
        }
    }

    private void handleSubscriptionStatusFromServer(Subscription subscription) {
        if(subscription != null) {
            // the server's answer is the status of the user's subscription
            if(recordingsDatabaseHandler != null) {
                if(!recordingsDatabaseHandler.isDatabaseOpen())
                    recordingsDatabaseHandler.openDatabase();
                recordingsDatabaseHandler.saveSubscription(subscription);
            }
        }
        else if(localInventoryForLaterQuerying != null) {
            // the server knows no subscription: a valid receipt of one in the inventory is sent to it
            for(String subscriptionSKU : new String[] { "premium_monthly", "premium_yearly", "premium_yearly_offer" }) {
                if(checkIfPurchaseIsValid(localInventoryForLaterQuerying, subscriptionSKU)) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(purchasingActivity.getApplicationContext());
                    Purchase receipt = localInventoryForLaterQuerying.getPurchase(subscriptionSKU);
                    InAppPurchase inAppPurchase = new InAppPurchase(-1, subscriptionSKU, 1, settings.getInt("id", -1), receipt.getOrderId(), receipt.getToken());
                    new AsyncCreateSubscriptionOnServerTask(purchasingActivity, new Messenger(new SubscriptionHandler(this))).execute(inAppPurchase, settings.getString("CASTGC", null));
                    break;
                }
            }
        }
    }

    private void handleSubscriptionCreatedOnServer(Subscription subscription, int isSubscriptionAlreadyInUse) {
        // a subscription the server accepted has been stored by the task; a refused one is not a subscription
        if(subscription == null) {
            if(isSubscriptionAlreadyInUse == 1)
                alertUser(purchasingActivity.getResources().getString(R.string.msg_subscribe_as_another_user));
            else
                alertUser(purchasingActivity.getResources().getString(R.string.error_processing_purchase));
        }
    }

    /**
     * Receives the answers of the subscription tasks; they are dropped once clearEverything has run.
     */
    private static class SubscriptionHandler extends Handler {
        private final WeakReference<InAppPurchaseManager> mInAppPurchaseManager;

        public SubscriptionHandler(InAppPurchaseManager inAppPurchaseManager) {
            mInAppPurchaseManager = new WeakReference<InAppPurchaseManager>(inAppPurchaseManager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            InAppPurchaseManager inAppPurchaseManager = mInAppPurchaseManager.get();
            if(inAppPurchaseManager != null && inAppPurchaseManager.mIabHelper != null) {
                switch(msg.what) {
                // subscription status
                case 20:
                    inAppPurchaseManager.handleSubscriptionStatusFromServer((Subscription) msg.obj);
                    break;
                // subscription created on server
                case 21:
                    inAppPurchaseManager.handleSubscriptionCreatedOnServer((Subscription) msg.obj, msg.arg1);
                    break;
                }
            }
        }
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        
        mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    private boolean isConnectedToInternet() {
        boolean result = false;
        
        ConnectivityManager conMgr =  (ConnectivityManager)purchasingActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
           result = true;
        }
        return result;
    }
    
    private void alertUser(String msg) {
        
        LayoutInflater layoutInflater = LayoutInflater.from(purchasingActivity);
        View inAppPurchaseNotificationView = layoutInflater.inflate(R.layout.in_app_purchase_notification, null);
        AlertDialog inAppPurchaseNotificationViewDialog = new CustomAlertDialogBuilder(purchasingActivity).create();
        TextView purchaseNotificationTxtView = (TextView)inAppPurchaseNotificationView.findViewById(R.id.purchaseNotificationTxtView);
        purchaseNotificationTxtView.setText(msg);
        inAppPurchaseNotificationViewDialog.setView(inAppPurchaseNotificationView);
        inAppPurchaseNotificationViewDialog.show();

    }
    
    public void clearEverything() {

        localInventoryForLaterQuerying = null;
        if(mIabHelper != null)
            mIabHelper.dispose();
        mIabHelper = null;
    }

    public Inventory getLocalInventoryForLaterQuerying() {
        return localInventoryForLaterQuerying;
    }
}
