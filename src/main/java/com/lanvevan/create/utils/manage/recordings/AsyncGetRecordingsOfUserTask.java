/*
 * Posts a request body to the endpoint for the user's own recordings and logs the response.
 * doInBackground sends the single string argument as the POST body, logs the headers, content type
 * and status, and for a 200 reads and logs the first line of the body. It returns null on every
 * path. onPostExecute only calls the superclass. whatToDoNext builds message code 16 with the
 * recording as its obj and sends it through the messenger passed to the constructor.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanvevan.create.dto.RecordingMeta;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncGetRecordingsOfUserTask extends AsyncTask<String, String, RecordingMeta> {

    /**
     * Base path; doInBackground appends the fixed suffix "DESC/id/1/12" to it.
     */
    public static final String GET_REC_URL = "https://api.example/ws/v3/presentation/mine/";

    private static String LOG_TAG = "AsyncGetRecordingsOfUserTask";

    private String username;

    private Messenger getRecDetailsMessenger;

    Class destination;

    Context callerContext;

    private Boolean isRecordingsObtainedForUser = false;

    /**
     * Both the context and the messenger are stored in fields when the task is created.
     */
    public AsyncGetRecordingsOfUserTask(Context callerContext, Messenger editRecDetailsMessenger) {
        this.callerContext = callerContext;
        this.getRecDetailsMessenger = editRecDetailsMessenger;

    }

    @Override
    protected RecordingMeta doInBackground(String... strings) {

        // The only argument is the raw body text, sent unchanged under a form-urlencoded content
        // type.
        String TGTBody = strings[0];

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String contentType = "application/x-www-form-urlencoded";

        // The suffix is fixed, so every call posts to the same path regardless of the body.
        HttpPost httppost = new HttpPost(GET_REC_URL + "DESC/id/1/12");

        httppost.setHeader("Content-Type", contentType);

        try {
            // Building the entity sits inside the try, so a failure here skips the request and
            // falls into the final catch.
            httppost.setEntity(new StringEntity(TGTBody));

            HttpResponse response = httpclient.execute(httppost);

            if (response != null) {
                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo = headersinfo + "[" + header.getName() + " ] : ["
                            + header.getValue() + "]\n";
                }
                Log.d(LOG_TAG, headersinfo);

                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                // Other status codes are only logged through the status line above.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    try {

                        BufferedReader reader;
                        reader = new BufferedReader(
                                new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        // The body's first line is only written to the log; nothing from it is
                        // kept or returned.
                        String responseJSONString = reader.readLine();
                        reader.close();
                        Log.d(LOG_TAG, responseJSONString);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (SocketTimeoutException socSocE) {
            isRecordingsObtainedForUser = false;
            Log.e(LOG_TAG, "Can't get due to SocketTimeoutException", socSocE.getCause());
            socSocE.printStackTrace();
        } catch (ConnectTimeoutException connEx) {
            isRecordingsObtainedForUser = false;
            Log.e(LOG_TAG, "Can't get due to ConnectTimeoutException", connEx.getCause());
            connEx.printStackTrace();
        } catch (Exception e) {
            isRecordingsObtainedForUser = false;
            e.printStackTrace();
        } finally {
            // Always releases the client's connections, whether the post succeeded, timed out or
            // failed.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(RecordingMeta recording) {
        super.onPostExecute(recording);

    }


    private void whatToDoNext(RecordingMeta recording) {
        Message msg = Message.obtain();
        // The message sets only what and obj, leaving arg1 and arg2 at their defaults from
        // Message.obtain.
        msg.what = 16;
        msg.obj = recording;
        try {
            getRecDetailsMessenger.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
