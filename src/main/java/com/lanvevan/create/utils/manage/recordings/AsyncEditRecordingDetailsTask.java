/*
 * Updates a recording's metadata on the server in two steps: a GET fetches the full presentation
 * JSON by uuid, then title, description, visibility, a single category and the access token from
 * the local RecordingMeta are written into it, and the whole object is sent back with a PUT. The
 * PUT is sent only when the GET returns 200 with a body that parses. Outcomes are kept in
 * isRecordingUpdatedOnServer, isRemovedOnServer (set on a GET 404) and recordingId, which
 * onPostExecute sends to the caller's Messenger. For a private recording without a password, the
 * access token returned by the PUT is written back into the caller's RecordingMeta.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.entity.PresentationVisibility;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncEditRecordingDetailsTask extends AsyncTask<Object, String, HttpResponse> {

    private static String LOG_TAG = "AsyncEditRecordingDetailsTask";

    /**
     * Both constants hold the same base; the GET appends the uuid, while the PUT uses the base
     * unchanged.
     */
    public static final String EDIT_URL =
            "https://api.example/rest/v1/presentation/";

    public static final String GET_REC_URL =
            "https://api.example/rest/v1/presentation/";

    private List<Category> categoriesListFromServer;
    private String username;
    Class destination;

    Context callerContext;
    private Messenger editRecDetailsMessenger;

    /**
     * True only after the PUT answers exactly 200.
     */
    private Boolean isRecordingUpdatedOnServer = false;
    /**
     * Set only when the GET answers 404; whatToDoNext turns it into arg1 = 3.
     */
    private boolean isRemovedOnServer = false;

    /**
     * Stays -1 until doInBackground reads the id from the RecordingMeta.
     */
    private int recordingId = -1;

    /**
     * Instantiates stuff before execution
     */
    public AsyncEditRecordingDetailsTask (
            Context callerContext,
            Messenger editRecDetailsMessenger,
            List<Category> categoriesListFromServer) {

        this.callerContext = callerContext;
        this.editRecDetailsMessenger = editRecDetailsMessenger;
        this.categoriesListFromServer = categoriesListFromServer;
    }

    /**
     * First part of the editing process is contacting the server to obtain the full Presentation object which will be sent
     * back to the server.
     * If, for some reason, the presentation has been removed from the system, this will be visible here because the response for such a call will be HTTP 404
     * @param objects Recording object and the Ticket Granting Ticket of the user
     * @return always null
     */
    @Override
    protected HttpResponse doInBackground(Object... objects) {
        // Expects objects[0] as the RecordingMeta and objects[1] as the token string. The
        // RecordingMeta is also modified below.
        RecordingMeta recording = (RecordingMeta) objects[0]; //recording to be updated
        recordingId = recording.getId();

        String TGTOfUser = (String) objects[1]; //tgt of the user for authentication purposes
        String uuid = recording.getUuid();
        String URI = GET_REC_URL + uuid;

        if(recording.getVisibility() == RecordingVisibility.PRIVATE && recording.getPassword() != null) {
            recording.getPassword().trim().length();
        }

        // Both values are milliseconds: 5 s to connect and 120 s waiting for data. The same
        // parameters are reused for the PUT client.
        int timeoutConnection = 5000;
        int timeoutSocket = 120000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        String contentType = "text/plain";
        String contentTypeGet = "application/json";
        HttpGet httpGetRec = new HttpGet(URI);
        httpGetRec.setHeader("Content-Type", contentType);
        // Asks the server for the presentation as JSON, which the parsing below relies on.
        httpGetRec.setHeader("Accept", contentTypeGet);
        try {
            httpGetRec.setHeader("Auth-Token", TGTOfUser);
            HttpResponse response = httpclient.execute(httpGetRec);
            if( response != null ) {
                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                }
                Log.d(LOG_TAG, headersinfo );
                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                // Only 200 leads to the edit. Any status other than 200 or 404 leaves both flags
                // false.
                if(response.getStatusLine().getStatusCode() == 200) {
                    String responseJSONString = null;
                    try {
                        BufferedReader reader;
                        reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        // Only the first line of the body is read, so the JSON is expected on a
                        // single line.
                        responseJSONString = reader.readLine();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If reading failed or the body was empty, no PUT is sent and the update stays
                    // false.
                    if( responseJSONString != null ) {
                        HttpClient httpclient2 = null;
                        try {
                            // One Gson instance both parses the GET body and serializes the edited
                            // object, so both directions share one configuration.
                            Gson gson = CommonUtils.getGsonInstanceForDateTreatedAsLong();

                            com.lanvevan.create.dto.Presentationv2 presentation =
                                    gson.fromJson(responseJSONString, com.lanvevan.create.dto.Presentationv2.class);
                            if(presentation != null) {

                                presentation.setTitle(recording.getTitle());
                                presentation.setDescription(recording.getDescription());
                                // Visibility is mapped by position, so both enums must declare
                                // their constants in the same order; ordinal 1 becomes the second
                                // PresentationVisibility constant. An out-of-range ordinal throws
                                // and is caught below as not updated.
                                presentation.setVisibility(PresentationVisibility.values()[recording.getVisibility().ordinal()]);
                                // Any categories the server returned are replaced by a list
                                // holding only the recording's one category. A null category
                                // throws inside formServerCategoryObject and ends as not updated.
                                presentation.setCategories(new ArrayList<com.lanvevan.create.entity.Category>());
                                presentation.getCategories().add(formServerCategoryObject(recording.getCategory()));
                                // A private recording with a non-blank password sends that
                                // password as the access token. A private one with a blank
                                // password keeps the token that came from the GET. Any other
                                // visibility clears the token.
                                if(recording.getVisibility() == RecordingVisibility.PRIVATE) {
                                    if( recording.getPassword() != null && recording.getPassword().trim().length() != 0 ) {
                                        presentation.setAccessToken(recording.getPassword());
                                    }
                                } else {
                                    presentation.setAccessToken(null);
                                }
                                String presentationJson = gson.toJson(presentation);

                                // The second client is created only here, so it is still null if
                                // an exception occurs earlier; the finally block checks for that.
                                httpclient2 = new DefaultHttpClient(httpParameters);
                                String contentTypePost = "application/json";
                                // The path carries no uuid, so the serialized presentation in the
                                // body is the only place that identifies the recording.
                                HttpPut httppost = new HttpPut(GET_REC_URL);
                                httppost.setHeader("Content-Type", contentTypePost);
                                httppost.setHeader("Auth-Token", TGTOfUser);
                                StringEntity se = new StringEntity(presentationJson.toString(), "UTF-8");

                                httppost.setEntity(se);
                                HttpResponse response2 = httpclient2.execute(httppost);

                                String headersinfojing = "REquest Headers:\n";
                                for (Header header : httppost.getAllHeaders()) {
                                    headersinfojing += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                                }

                                if(response2 != null) {

                                    String headersinfo2 = "Headers:\n";
                                    for (Header header : response2.getAllHeaders()) {
                                        headersinfo2 += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                                    }
                                    Log.d(LOG_TAG, headersinfo2 );
                                    Log.d(LOG_TAG, "Content Type: " + response2.getEntity().getContentType());
                                    Log.d(LOG_TAG, "Status Code: " + response2.getStatusLine().getStatusCode());

                                    // As with the GET, only an exact 200 counts as success.
                                    if(response2.getStatusLine().getStatusCode() == 200) {
                                        isRecordingUpdatedOnServer = true;
                                        // a private recording without a password gets its access token from the server
                                        if(recording.getVisibility() == RecordingVisibility.PRIVATE && 
                                        		(recording.getPassword() == null || recording.getPassword().trim().length() == 0)) {
                                            try {
                                                BufferedReader reader;
                                                // A failure while reading this second body is only
                                                // printed; the update has already been flagged true.
                                                reader = new BufferedReader(new InputStreamReader(response2.getEntity().getContent(), "UTF-8"));
                                                String responseJSONString2 = reader.readLine();
                                                if(responseJSONString2 != null) {
                                                    com.lanvevan.create.dto.Presentationv2 updatedprsentation = 
                                                            gson.fromJson(responseJSONString2, com.lanvevan.create.dto.Presentationv2.class);
                                                    if(updatedprsentation != null) {
                                                        // Writes the server's token into the caller's
                                                        // RecordingMeta as its password, so the caller sees
                                                        // it once the message arrives.
                                                        recording.setPassword(updatedprsentation.getAccessToken());
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        isRecordingUpdatedOnServer = false;
                                    }
                                } else {
                                    isRecordingUpdatedOnServer = false;
                                }
                            } else {
                                isRecordingUpdatedOnServer = false;
                            }
                        } catch (Exception e) {
                            isRecordingUpdatedOnServer = false;
                            e.printStackTrace();
                        } finally {
                            if (httpclient2 != null) {
                                httpclient2.getConnectionManager().shutdown();
                            }
                        }
                    }
                } else {
                    // A 404 means the presentation no longer exists; isRecordingUpdatedOnServer
                    // stays false.
                    if(response.getStatusLine().getStatusCode() == 404) {
                        isRemovedOnServer = true;
                    }
                }
            }
        } catch (SocketTimeoutException se) {
            isRecordingUpdatedOnServer = false;
            Log.e("LOGIN", "Can't update due to SocketTimeoutException", se.getCause());
            se.printStackTrace();
        } catch (ConnectTimeoutException ce ) {
            isRecordingUpdatedOnServer = false;
            Log.e("LOGIN", "Can't update due to ConnectTimeoutException", ce.getCause());
            ce.printStackTrace();
        } catch (Exception ex ) {
            isRecordingUpdatedOnServer = false;
            ex.printStackTrace();
        } finally {
            // Releases the GET client's connections on every path, including after a timeout.
            httpclient.getConnectionManager().shutdown();
        }
        // The result always travels through the fields, never through this return value.
        return null;
    }

    /**
     * Specifies what happens when the task is finished
     */
    @Override
    protected void onPostExecute (HttpResponse result) {
        super.onPostExecute(result);
        whatToDoNext();
    }

    /**
     * Converts an object fetched as ctaegory from the recording object into category that can be sent back to the server.
     * @param cat Category obtained from the recording object fetched to displa din the GUI
     * @return Category instance related to the object model from entity pacakge
     */
    private com.lanvevan.create.entity.Category formServerCategoryObject(Category cat) {
        // Copies the display category field by field into the server entity type. A null cat
        // throws a NullPointerException here.
        com.lanvevan.create.entity.Category catServer =
                new com.lanvevan.create.entity.Category();
        catServer.setId(cat.getId());
        catServer.setName(cat.getName());
        catServer.setSlug(cat.getSlug());
        catServer.setRemoved(cat.getRemoved());
        catServer.setCreateTime(cat.getCreateTime());
        catServer.setModificationTime(cat.getModificationTime());
        catServer.setVersion(cat.getVersion());

        return catServer;
    }

    /**
     * Once finished with the delvery of data to the remot ebackend, it makes the decision on what should be done next.
     */
    private void whatToDoNext () {
        // what 15 marks an edit result. obj is the update flag, arg1 is 3 when the recording was
        // gone and -1 otherwise, and arg2 is the id. For example, a GET 404 yields obj false and
        // arg1 3.
        Message msg = Message.obtain();
        msg.what = 15;
        msg.obj = isRecordingUpdatedOnServer;
        msg.arg1 = isRemovedOnServer ? 3 : -1;
        msg.arg2 = recordingId;

        try {
            // If the receiver is gone, the exception is printed and the result is dropped without
            // a retry.
            editRecDetailsMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
