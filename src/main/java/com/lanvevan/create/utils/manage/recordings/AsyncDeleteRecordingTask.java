/*
 * Deletes one recording on the server by sending an HTTP DELETE with the user's token to the
 * presentation endpoint followed by the recording's uuid, running the request on a background
 * thread. doInBackground records the outcome in the isDeleted and recordingId fields.
 * onPostExecute then runs on the UI thread, reads those fields and sends them to the caller's
 * Messenger as a single message.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncDeleteRecordingTask extends AsyncTask<Object, String, String> {

    private static String LOG_TAG = "AsyncDeleteRecordingTask";

    /**
     * The uuid is appended directly, so this base must end with a slash; uuid "abc" gives
     * ".../presentation/abc".
     */
    public static final String URL =
            "https://api.example/rest/v1/presentation/";

    private String username;
    Class destination;

    Context callerContext;
    private Messenger deleteMessenger;

    /**
     * Written by doInBackground and read by whatToDoNext on the UI thread; it stays false on every
     * failure path.
     */
    private Boolean isDeleted = false;
    /**
     * Stays -1 until doInBackground stores the id taken from objects[2].
     */
    private int recordingId = -1;

    /**
     * Instantiates the messenger
     */
    public AsyncDeleteRecordingTask (
            Context callerContext,
            Messenger authenticateMessenger) {

        this.callerContext = callerContext;
        deleteMessenger = authenticateMessenger;
    }

    /**
     * Task which removes the video from the server.
     * @param objects the Ticket Granting Ticket of our user, the uuid of the recording we want to delete and its id
     * @return an error message for timeouts, otherwise null
     */
    @Override
    protected String doInBackground(Object... objects) {
        // Arguments must come in this order and with these types: token, uuid, Integer id. A
        // missing or mistyped element throws here, outside the try, before any request is made.
        String TGTOfUser = (String) objects[0];
        String uuid = (String) objects[1];
        recordingId = (Integer) objects[2];

        String contentType = "application/x-www-form-urlencoded";
        String URI = URL + uuid;
        String indicator = null;

        // Both values are milliseconds: 5 s to open the connection and 120 s of silence while
        // waiting for data.
        int timeoutConnection = 5000;
        int timeoutSocket = 120000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpDelete httppost = new HttpDelete(URI);
        httppost.setHeader("Content-Type", contentType);
        try {
            httppost.setHeader("Auth-Token", TGTOfUser);
            HttpResponse response = httpclient.execute(httppost);
            if(response != null) {

                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                }
                Log.d(LOG_TAG, headersinfo );
                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                // Only an exact 200 counts as deleted, so a 204 is reported as not deleted.
                if(response.getStatusLine().getStatusCode() == 200) {
                    isDeleted = true;
                } else {
                    isDeleted = false;
                }
            } else {
                isDeleted = false;
            }
        } catch (SocketTimeoutException se) {
            isDeleted = false;
            indicator = "Can't delete due to SocketTimeoutException";
            Log.e("LOGIN", indicator, se.getCause());
            se.printStackTrace();
        } catch (ConnectTimeoutException ce ) {
            isDeleted = false;
            indicator =  "Can't delete due to ConnectTimeoutException";
            Log.e("LOGIN", indicator, ce.getCause());
            ce.printStackTrace();
        } catch (Exception ex ) {
            isDeleted = false;
            ex.printStackTrace();
        } finally {
            // Each task builds its own client, and this releases its connections whatever the
            // outcome.
            httpclient.getConnectionManager().shutdown();
        }
        return indicator;
    }


    /**
     * Once finished with deleting the video, it makes the decision on what should be done next.
     */
    @Override
    protected void onPostExecute (String result) {
        super.onPostExecute(result);
        // Runs after doInBackground has returned, so isDeleted and recordingId are already final.
        whatToDoNext();
    }

    /**
     * Reports to the messenger whether the recording was deleted, together with the id of the recording.
     */
    private void whatToDoNext () {
        Message msg = Message.obtain();
        // what 14 tells the handler this is a delete result; obj carries the Boolean and arg2 the
        // recording id, while arg1 stays 0.
        msg.what = 14;
        msg.obj = isDeleted;
        msg.arg2 = recordingId;

        // If the receiving side is gone, the exception is only printed and the result is lost.
        try { deleteMessenger.send(msg); }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
