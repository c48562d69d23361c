/*
 * Deletes a playlist on the server by uuid with a single DELETE in the background and reports
 * through a Messenger whether it is gone. doInBackground records the outcome in the isDeleted and
 * errorReason fields rather than in its return value. onPostExecute sends those fields plus the
 * caller's task id in one message.
 */
package com.lanvevan.create.utils.manage.playlists;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanvevan.create.utils.CommonUtils;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncDeletePlaylistTask extends AsyncTask<Object, String, String> {
    private static String LOG_TAG = "AsyncDeletePlaylistTask";
    private final String GET_URL = "https://api.example/rest/v1/playlist/";

    private Messenger messenger;
    /**
     * True after a 200 or a 404 reply. False after any other status, a null response or an
     * exception. Sent as msg.obj.
     */
    private Boolean isDeleted = false;
    private int checkTaskId = -1;
    /**
     * 1 for a timeout, 2 for another status or no response, 3 for other exceptions; stays 0 after
     * 200 and 404.
     */
    private int errorReason = 0;

    public AsyncDeletePlaylistTask(Messenger authenticateMessenger) {

        messenger = authenticateMessenger;
    }

    @Override
    protected String doInBackground(Object... objects) {
        // Arguments are the auth token, the playlist uuid and the task id, in that order. The uuid
        // is appended to the base URL, so uuid abc gives a request to the playlist URL ending in
        // abc.
        String TGTOfUser = (String) objects[0];
        String uuid = (String) objects[1];
        checkTaskId = CommonUtils.getIntFromObject(objects[2]);

        String responseJSONString = null;
        String contentType = "application/x-www-form-urlencoded";

       HttpParams httpParameters = new BasicHttpParams();
        // Same limits as the other playlist tasks: 5000 ms to connect and 120000 ms to wait for
        // data.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpDelete httppost = new HttpDelete(GET_URL + uuid);
        httppost.setHeader("Content-Type", contentType);

        try {
            httppost.setHeader("Auth-Token", TGTOfUser);
            HttpResponse response = null;
            response = httpclient.execute(httppost);
            if (response != null) {
                String headersinfo = "Headers:\n";
                for (Header header: response.getAllHeaders()) {
                    headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                }

                Log.d(LOG_TAG, headersinfo);

                // A DELETE reply may have no entity, so the content type is logged only when one
                // exists.
                Log.d(LOG_TAG, "Content Type: " + (response.getEntity() != null ? response.getEntity().getContentType() : null));
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    isDeleted = true;
                }
                // a playlist that is no longer on the server counts as deleted
                else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    isDeleted = true;
                }
                else {
                    isDeleted = false;
                    errorReason = 2;
                }
            }
            else {
                isDeleted = false;
                errorReason = 2;
            }

        } catch (SocketTimeoutException ste) {
            isDeleted = false;
            errorReason = 1;
            Log.e(LOG_TAG, responseJSONString, ste.getCause());
            ste.printStackTrace();

        } catch (ConnectTimeoutException cte) {
            isDeleted = false;
            errorReason = 1;
            Log.e(LOG_TAG, responseJSONString, cte.getCause());
            cte.printStackTrace();

        } catch (Exception ex) {
            isDeleted = false;
            ex.printStackTrace();
            errorReason = 3;

        } finally {
            // Shutting down the per-call client releases its connection whether the request
            // succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }
        return responseJSONString;
    }

    @Override
    protected void onPostExecute(String responseJSONString) {
        super.onPostExecute(responseJSONString);
        // The return value is ignored here; the reply is built from the isDeleted and errorReason
        // fields set in doInBackground.
        whatToDoNext();
    }

    private void whatToDoNext() {
        Message msg = Message.obtain();
        msg.what = 32;
        // obj carries the Boolean result, what is 32, arg1 is the error code and arg2 echoes the
        // task id given to doInBackground.
        msg.obj = isDeleted;
        msg.arg1 = errorReason;
        msg.arg2 = checkTaskId;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
