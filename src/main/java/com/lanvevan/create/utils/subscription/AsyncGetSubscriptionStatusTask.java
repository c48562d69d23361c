/*
 * Fetches the user's subscription state from the server with a GET on a background thread and
 * hands the parsed Subscription, or null, to a Messenger on the main thread. doInBackground
 * expects params[0] to be an Integer user id and params[1] an auth token or null. The id is never
 * sent to the server; it is only stamped onto the result. Only a 200 reply is parsed, from the
 * first line of the body. Any other status, a timeout or a parse error ends with null being
 * delivered in a message with what = 20.
 */
package com.lanvevan.create.utils.subscription;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanvevan.create.dto.Subscription;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AsyncGetSubscriptionStatusTask extends AsyncTask<Object, String, Subscription> {


    public static final String GET_URL = "https://api.example/rest/v1/subscription";
    private static String LOG_TAG = "AsyncGetSubscriptionStatusTask";
    private Messenger getSubscriptionStatusMessenger;

    /**
     * Stores the messenger that will receive the result.
     */
    public AsyncGetSubscriptionStatusTask(Messenger editRecDetailsMessenger) {
        getSubscriptionStatusMessenger = editRecDetailsMessenger;
    }

    @Override
    protected Subscription doInBackground(Object... params) {
        Subscription subscription = null;
        // The casts sit outside the try, so wrong parameter types throw before any request is
        // made.
        Integer userId = (Integer)params[0];
        String TGTOfUser = (String)params[1];
        HttpParams httpParams = new BasicHttpParams();
        // The timeouts are 5000 ms to connect and 120000 ms per socket read.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 120000);
        HttpClient client = new DefaultHttpClient(httpParams);
        final String CONTENT_TYPE = "application/json";
        final String ACCEPT = "application/json";

        HttpGet httpGetRec = new HttpGet(GET_URL);
        httpGetRec.setHeader(HTTP.CONTENT_TYPE, CONTENT_TYPE);
        // The Accept header asks for a JSON reply.
        httpGetRec.setHeader("Accept", ACCEPT);
        //Add Auth-Token for authentication
        if (TGTOfUser != null) {
            httpGetRec.setHeader("Auth-Token", TGTOfUser);
        }
        String json = null;

        try {
            HttpResponse response = client.execute(httpGetRec);
            if (response != null) {
                String headers = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headers += "["+header.getName() + " ] : ["+ header.getValue() +"]\n";
                }
                Log.d(LOG_TAG, headers);
                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader r = null;

                    try {
                        r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
                        // Only the first line of the body is read, so a reply split over several
                        // lines will not parse.
                        json = r.readLine();

                        Log.d(LOG_TAG, json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        try {
                            JSONObject subscriptionObj = new JSONObject(json);
                            // The object exists before any field is read. A missing required field
                            // therefore throws after this point and leaves a partly filled
                            // subscription that is still returned.
                            subscription = new Subscription();
                            // "active" is required and must be a JSON boolean.
                            subscription.setActive(subscriptionObj.getBoolean("active"));
                            subscription.setUserId(userId);
                            // The inner try makes "expires" optional: if it is missing or not
                            // numeric, expiresBy stays unset and parsing continues with the
                            // remaining fields.
                            try {
                                Long expiresBy = subscriptionObj.getLong("expires");
                                if (expiresBy != null) {
                                    subscription.setExpiresBy(new Date(expiresBy));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // These three string fields are required; if any one is missing, the
                            // rest are skipped.
                            subscription.setSubscriptionPeriod(subscriptionObj.getString("subscriptionPeriod"));
                            subscription.setPaymentProcessor(subscriptionObj.getString("paymentProcessor"));
                            subscription.setPaymentProcessorID(subscriptionObj.getString("paymentProcessorID"));
                            if (subscription != null) {
                                subscription.setUserId(userId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }

            }

        } catch (SocketTimeoutException ex) {
            Log.e(LOG_TAG, "Can't get subscription status due to SocketTimeoutException", ex.getCause());
            ex.printStackTrace();
        }
        catch (ConnectTimeoutException ex) {
            Log.e(LOG_TAG, "Can't get subscription status due to ConnectTimeoutException", ex.getCause());
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs on every path and shuts the client's connections down. A new client is built
            // for each call.
            client.getConnectionManager().shutdown();
        }


        return subscription;
    }

    @Override
    protected void onPostExecute(Subscription subscription) {
        super.onPostExecute(subscription);
        // onPostExecute runs on the main thread, so the message is sent from there.
        whatToDoNext(subscription);
    }

    private void whatToDoNext(Subscription subscription) {

        Message msg = Message.obtain();
        msg.what = 20;
        // obj is null after any failure, and the receiver must handle that.
        msg.obj = subscription;

        try {
            getSubscriptionStatusMessenger.send(msg);
        } catch (RemoteException e) {
            // If the target is gone, the result is dropped after the exception is logged.
            e.printStackTrace();
        }
    }
}
