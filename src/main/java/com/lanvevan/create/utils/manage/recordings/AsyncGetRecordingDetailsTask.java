/*
 * Refreshes a RecordingMeta the caller already holds by fetching its server copy and copying
 * selected fields onto the same object. doInBackground builds the URL from the UUID and adds an
 * access key for private recordings with a password. It sends an Auth-Token header when a token is
 * given, parses the body with a Gson from CommonUtils and applies the server fields. The caller's
 * object is always returned, updated or not. whatToDoNext then sends it as message code 16 with
 * errorReason in arg1 and the local id in arg2.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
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

public class AsyncGetRecordingDetailsTask extends AsyncTask<Object, String, RecordingMeta> {

    public static final String GET_REC_URL = "https://api.example/rest/v1/presentation/";

    private static String LOG_TAG = "AsyncGetRecordingDetailsTask";

    /**
     * Stays -1 on success, on timeouts and on statuses other than 401 and 404; 3 marks removed or
     * not found, 8 marks unauthorised.
     */
    private int errorReason = -1;

    /**
     * -1 when the recording has no id yet; otherwise its id, sent back as arg2.
     */
    private int recordingId = -1;

    private Messenger getRecDetailsMessenger;

    private String username;

    private Boolean isRecordingUpdatedOnServer = false;

    public AsyncGetRecordingDetailsTask(Context callerContext, Messenger editRecDetailsMessenger) {
        this.getRecDetailsMessenger = editRecDetailsMessenger;

    }

    @Override
    protected RecordingMeta doInBackground(Object... objects) {

        // Arguments are positional: a non-null RecordingMeta (dereferenced right away) and an
        // optional token String.
        RecordingMeta recording = (RecordingMeta) objects[0];

        if (recording.getId() != null) {
            recordingId = recording.getId();
        }

        String TGTOfUser = null;

        if (objects.length > 1) {
            TGTOfUser = (String) objects[1];
        }

        String URI = GET_REC_URL + recording.getUuid();

        // private recordings are fetched with their password as access key
        if (recording.getVisibility() == RecordingVisibility.PRIVATE) {
            // A blank or whitespace-only password adds no key; otherwise Uri.encode escapes it, so
            // "a b" is sent as accessKey=a%20b.
            if (recording.getPassword() != null && recording.getPassword().trim().length() > 0) {
                URI += "?accessKey=" + Uri.encode(recording.getPassword());
            }
        }

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String contentType = "application/x-www-form-urlencoded";

        String contentTypeGet = "application/json";

        HttpGet httpGetRec = new HttpGet(URI);
        httpGetRec.setHeader("Content-Type", contentType);
        httpGetRec.setHeader("Accept", contentTypeGet);

        if (TGTOfUser != null) {
            // The token header is sent only when a second argument was given, which also enables
            // the removed check below.
            httpGetRec.setHeader("Auth-Token", TGTOfUser);
        }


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
                        // Only the first line of the body is read; a read failure leaves the
                        // string null, so the object goes back unchanged.
                        responseJSONString = reader.readLine();
                        reader.close();
                        Log.d(LOG_TAG, responseJSONString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (responseJSONString != null) {

                        try {

                            Gson gson = CommonUtils.getGsonInstanceForDateTreatedAsLong();

                            Presentationv2 presentation = gson.fromJson(responseJSONString,
                                    Presentationv2.class);

                            if (presentation != null) {

                                if (TGTOfUser != null) {
                                    // A removed presentation sets code 3, yet its fields are still
                                    // copied onto the recording below.
                                    errorReason = presentation.getRemoved() ?
                                            3 : errorReason;
                                }

                                // This helper variant is used without the id-copying step, and
                                // only the listed fields are taken from its result.
                                RecordingMeta recFromServer = CommonUtils.formRecrdingMetaFromPresentation(presentation);

                                // Fields are copied onto the caller's object in place, so id, UUID
                                // and anything not listed keep their local values, while the
                                // password is replaced by the server's.
                                recording.setTitle(recFromServer.getTitle());
                                recording.setDescription(recFromServer.getDescription());
                                recording.setUserId(recFromServer.getUserId());
                                recording.setUserFirstName(recFromServer.getUserFirstName());
                                recording.setUserLastName(recFromServer.getUserLastName());
                                recording.setUserEmail(recFromServer.getUserEmail());

                                recording.setCategory(recFromServer.getCategory());
                                recording.setVisibility(recFromServer.getVisibility());
                                recording.setSavedOn(recFromServer.getSavedOn());
                                recording.setPassword(recFromServer.getPassword());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

                    // A 401 yields code 8, and the recording is returned exactly as passed in.
                    errorReason = 8;
                    Log.d(LOG_TAG, "unauthorised to view this recording");

                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {

                    errorReason = 3;
                    Log.d(LOG_TAG, "deleted on server");

                }
            }
        } catch (SocketTimeoutException socSocE) {
            Log.e(LOG_TAG, "Can't get details due to SocketTimeoutException", socSocE.getCause());
            socSocE.printStackTrace();
        } catch (ConnectTimeoutException connEx) {
            Log.e(LOG_TAG, "Can't get details due to ConnectTimeoutException", connEx.getCause());
            connEx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Always releases the client's connections, whichever branch or exception ended the
            // request.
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
        msg.what = 16;
        msg.obj = recording;

        msg.arg1 = errorReason;

        // Unlike the other tasks, arg2 carries the recording's local id rather than a task id.
        msg.arg2 = recordingId;

        try {
            getRecDetailsMessenger.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
