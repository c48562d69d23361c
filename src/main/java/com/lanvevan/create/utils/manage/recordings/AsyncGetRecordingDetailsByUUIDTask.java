/*
 * Fetches a single recording by UUID in the background and reports the resulting RecordingMeta, or
 * null, through a Messenger. doInBackground performs the GET, reads the one-line JSON body and
 * converts it with Gson. onPostExecute hands the result to whatToDoNext, which sends message code
 * 28. That message carries errorReason in arg1 and the caller's task id in arg2. The error codes
 * are 1 for a timeout, 2 for an unexpected status, and 3 for a 404 or an unparseable body.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncGetRecordingDetailsByUUIDTask extends AsyncTask<Object, String, RecordingMeta> {

    public static final String GET_REC_URL = "https://api.example/rest/v1/presentation/";

    private static String LOG_TAG = "AsyncGetRecordingDetailsByUUIDTask";

    /**
     * Starts at 0 and stays 0 on success, when the body cannot be read, and for exceptions other
     * than the two timeouts, so arg1 of 0 does not by itself guarantee a recording.
     */
    private int errorReason = 0;

    private Messenger getRecDetailsMessenger;

    /**
     * Copied from the second argument and sent back as arg2 for request matching.
     */
    private int checkTaskId = -1;

    public AsyncGetRecordingDetailsByUUIDTask(Messenger editRecDetailsMessenger) {

        this.getRecDetailsMessenger = editRecDetailsMessenger;

    }

    @Override
    protected RecordingMeta doInBackground(Object... objects) {


        // Arguments are positional: the UUID String, then an Integer task id (any other type
        // throws ClassCastException), then an optional third String.
        String uuid = (String) objects[0];

        checkTaskId = (Integer) objects[1];

        String TGTOfUser = null;

        if (objects.length > 2) {
            TGTOfUser = (String) objects[2];
        }

        RecordingMeta recording = null;

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String contentType = "application/x-www-form-urlencoded";

        String contentTypeGet = "application/json";

        // The UUID is appended directly to the base path, e.g. base plus "abc-123".
        HttpGet httpGetRec = new HttpGet(GET_REC_URL + uuid);
        httpGetRec.setHeader("Content-Type", contentType);
        httpGetRec.setHeader("Accept", contentTypeGet);

        try {
            HttpResponse response = httpclient.execute(httpGetRec);

            String responseJSONString = null;

            if (response != null) {
                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo = headersinfo + "[" + header.getName() + " ] : ["
                            + header.getValue() + "]\n";
                }
                Log.d(LOG_TAG, headersinfo);

                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    try {
                        BufferedReader reader;
                        reader = new BufferedReader(
                                new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        // Only the first line of the body is read; if reading throws, the
                        // exception is printed and the response string stays null.
                        responseJSONString = reader.readLine();
                        Log.d(LOG_TAG, responseJSONString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null body skips parsing, so recording stays null while errorReason keeps
                    // its current value.
                    if (responseJSONString != null) {

                        try {
                            Gson gson = new Gson();
                            // Default Gson settings; a JsonSyntaxException or any other failure
                            // here sets errorReason 3.
                            Presentationv2 presentation = gson.fromJson(responseJSONString,
                                    Presentationv2.class);

                            if (presentation != null) {

                                // The helper used here also copies the presentation's id into the
                                // result.
                                recording = CommonUtils.formRecrdingMetaFromPresentationWithIdAlsoAdded(presentation);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            errorReason = 3;
                        }
                    }

                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // A 404 is treated as the recording having been deleted and shares code 3 with
                    // an unparseable body.
                    Log.d(LOG_TAG, "deleted on server");
                    errorReason = 3;
                } else {
                    // Any status other than 200 and 404, such as 500, yields code 2 with a null
                    // recording.
                    errorReason = 2;
                }
            }
        } catch (SocketTimeoutException socSocE) {
            Log.e(LOG_TAG, "Can't get details due to SocketTimeoutException", socSocE.getCause());
            socSocE.printStackTrace();
            errorReason = 1;
        } catch (ConnectTimeoutException connEx) {
            Log.e(LOG_TAG, "Can't get details due to ConnectTimeoutException", connEx.getCause());
            connEx.printStackTrace();
            errorReason = 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Always releases the client's connections, even after a timeout.
            httpclient.getConnectionManager().shutdown();
        }

        return recording;
    }

    @Override
    protected void onPostExecute(RecordingMeta recording) {
        super.onPostExecute(recording);

        whatToDoNext(recording);

    }


    private void whatToDoNext(RecordingMeta recording) {
        Message msg = Message.obtain();
        msg.what = 28;
        msg.obj = recording;

        msg.arg1 = errorReason;

        msg.arg2 = checkTaskId;

        try {
            // The messenger from the constructor is used without a null check, so it must be
            // non-null; a RemoteException is only printed.
            getRecDetailsMessenger.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
