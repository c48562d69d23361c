/*
 * Sends an in-app purchase to the server on a background thread, turns a 200 reply into an active
 * Subscription that is also saved to the local recordings database, and reports the outcome
 * through a Messenger. doInBackground expects params[0] to be an InAppPurchase and params[1] an
 * auth token string or null. A 409 status sets the isSubscriptionAlreadyInUse flag, and
 * onPostExecute forwards that flag as arg1 with the subscription, which is null when the call
 * fails. Network and parse errors are only logged, so the receiver sees only a null subscription.
 */
package com.lanvevan.create.utils.subscription;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanvevan.create.dto.InAppPurchase;
import com.lanvevan.create.dto.Subscription;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AsyncCreateSubscriptionOnServerTask extends AsyncTask<Object, String, Subscription> {


    public static final String GET_URL = "https://api.example/rest/v1/subscription/google";
    private static String LOG_TAG = "AsyncCreateSubscriptionOnServerTask";
    private Messenger createSubscriptionOnServerMessenger;
    /**
     * Set to 1 only when the server answers 409 and stays 0 otherwise. It is written in
     * doInBackground and read in whatToDoNext after the background work has finished.
     */
    private int isSubscriptionAlreadyInUse = 0;
    private RecordingsDatabaseHandler recordingsDatabaseHandler;

    public AsyncCreateSubscriptionOnServerTask(Context context, Messenger createSubscriptionOnServerMessenger) {
        this.createSubscriptionOnServerMessenger = createSubscriptionOnServerMessenger;
        // The handler is built from the application context rather than the caller's context.
        recordingsDatabaseHandler = new RecordingsDatabaseHandler(context.getApplicationContext());
    }

    @Override
    protected Subscription doInBackground(Object... params) {
        Subscription subscription = null;
        // The casts sit outside the try, so a missing or wrongly typed parameter throws before any
        // request is made.
        InAppPurchase inAppPurchase = (InAppPurchase)params[0];
        String TGTOfUser = (String)params[1];
        HttpParams httpParams = new BasicHttpParams();
        // A connection attempt gives up after 5000 ms and each socket read after 120000 ms; these
        // surface as ConnectTimeoutException and SocketTimeoutException below.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 120000);
        HttpClient client = new DefaultHttpClient(httpParams);
        final String CONTENT_TYPE = "application/json";

        HttpPost httpPost = new HttpPost(GET_URL);
        httpPost.setHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE);
        //Add Auth-Token for authentication
        if (TGTOfUser != null) {
            // Without a token the request is sent with no Auth-Token header.
            httpPost.setHeader("Auth-Token", TGTOfUser);
        }
        String json = null;

        try {

            JSONObject obj = new JSONObject();
            // The body has the shape {"orderID": ..., "token": ..., "subscriptionID": SKU}.
            obj.put("orderID", inAppPurchase.getOrderId());
            obj.put("token",inAppPurchase.getToken());
            obj.put("subscriptionID", inAppPurchase.getInAppProductSKU());
            httpPost.setEntity(new StringEntity(obj.toString(), HTTP.UTF_8));
            HttpResponse response = client.execute(httpPost);
            if (response != null) {
                String headers = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headers += "["+header.getName() + " ] : ["+ header.getValue() +"]\n";
                }
                Log.d(LOG_TAG, headers);
                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());
                // Only a 200 reply is parsed; any status other than 200 or 409 leaves subscription
                // null and the flag at 0.
                if (response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader r = null;

                    try {
                        r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
                        // Only the first line of the body is read, so the JSON must arrive on one
                        // line; a body split over several lines would be cut short and fail to
                        // parse below.
                        json = r.readLine();

                        Log.d(LOG_TAG, json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        try {
                            JSONObject subscriptionObj = new JSONObject(json);
                            // The object is created before its fields are read, so a missing field
                            // throws after this point and a partly filled subscription is still
                            // returned. In that case it is not saved.
                            subscription = new Subscription();
                            // Active is set to true without reading it from the reply, and the
                            // user id comes from the purchase, not from the response.
                            subscription.setActive(true);
                            subscription.setUserId(inAppPurchase.getUserId());
                            // expDate is passed to Date as milliseconds since the epoch.
                            subscription.setExpiresBy(new Date(subscriptionObj.getLong("expDate")));
                            subscription.setSubscriptionPeriod(subscriptionObj.getString("subscriptionPeriod"));
                            subscription.setPaymentProcessor(subscriptionObj.getString("paymentProcessor"));
                            subscription.setPaymentProcessorID(subscriptionObj.getString("paymentProcessorID"));
                            if (recordingsDatabaseHandler != null) {
                                // The database is opened only if it is not already open. Saving
                                // happens only after every field has parsed.
                                if (!recordingsDatabaseHandler.isDatabaseOpen()) {
                                    recordingsDatabaseHandler.openDatabase();
                                }
                                recordingsDatabaseHandler.saveSubscription(subscription);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                } else if (response.getStatusLine().getStatusCode() == 409) {
                    isSubscriptionAlreadyInUse = 1;
                }

            }

        } catch (SocketTimeoutException ex) {
            Log.e(LOG_TAG, "Can't create subscription status due to SocketTimeoutException", ex.getCause());
            ex.printStackTrace();
        } catch (ConnectTimeoutException ex) {
            Log.e(LOG_TAG, "Can't create subscription status due to ConnectTimeoutException", ex.getCause());
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including after exceptions, and releases the client's
            // connections. A new client is built for each call.
            client.getConnectionManager().shutdown();
        }


        return subscription;
    }

    @Override
    protected void onPostExecute(Subscription subscription) {
        super.onPostExecute(subscription);
        whatToDoNext(subscription);
    }

    private void whatToDoNext(Subscription subscription) {

        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = 21;
        msg.obj = subscription;
        // arg1 is 1 after a 409 and 0 otherwise, while obj may be null, so the receiver has to
        // check both.
        msg.arg1 = isSubscriptionAlreadyInUse;

        try {
            // If the target is gone, the RemoteException is only logged and the result is dropped.
            createSubscriptionOnServerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
