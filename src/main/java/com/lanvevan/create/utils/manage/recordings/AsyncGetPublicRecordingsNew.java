/*
 * Fetches one page of public recordings for a category in the background and posts the page back
 * through a Messenger. doInBackground reads the category, page number and task id from its
 * arguments. It then calls getPublicRecordingsFromServer, which issues the HTTP GET, and converts
 * each returned Presentationv2 into a RecordingMeta. The fetch also records two fields, the total
 * count from a response header and an error code, which onPostExecute packs with the list into a
 * PublicRecBrowsingTracker message. categoryToBrowse must be set before the fetch runs, because
 * the URL is built from its slug.
 */
package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.pojo.PublicRecBrowsingTracker;
import com.lanvevan.create.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetPublicRecordingsNew extends AsyncTask<Object, String, List<RecordingMeta>> {

    /**
     * Page size substituted into the pagesize placeholder, so every request asks for 20 entries of
     * the given page.
     */
    public static final int numberOfRecordingsPerPage = 20;
    /**
     * Template with three placeholders; getPublicRecordingsFromServer overwrites this field with
     * the filled-in URL.
     */
    private String URI = "https://api.example/ws/v3/presentation/browse?categoryslug={catslug}&pageno={pageno}&pagesize={pagesize}";
    public static final String POSTER_URI = "https://api.example/ws/v2/presentation/thumbnail/";

    private static String LOG_TAG = "AsyncGetPublicRecordings";
    /**
     * Taken from the X-Total-Elements response header; stays 0 when the header is absent or the
     * request fails before headers arrive.
     */
    private int totalRecordingsInThisCategory = 0;

    /**
     * -1 means no error; the fetch sets 3 for bad status or body and 4 for timeouts, and the value
     * is sent as arg1.
     */
    private int errorReason = -1;
    private Messenger messenger;
    private Category categoryToBrowse;

    private int pageNumber;
    /**
     * Echoed back in arg2 so the receiver can match this reply to the request that started it.
     */
    private int checkTaskId = -1;

    public AsyncGetPublicRecordingsNew(Messenger pubRecBrowseCallingLessonMessenger) {
        messenger = pubRecBrowseCallingLessonMessenger;
    }

    @Override
    protected List<RecordingMeta> doInBackground(Object... params) {

        // Arguments are positional: a Category, the page number as a String (Integer.parseInt
        // throws on non-numeric text), and a task id object.
        categoryToBrowse = (Category) params[0];
        pageNumber = Integer.parseInt((String) params[1]);

        checkTaskId = CommonUtils.getIntFromObject(params[2]);

        List<Presentationv2> presentationv2s = getPublicRecordingsFromServer(pageNumber);

        List<RecordingMeta> recordings = new ArrayList<RecordingMeta>();

        // Both branches return the same list, which is empty when the fetch returned null, so
        // failure shows only through errorReason.
        if (presentationv2s != null) {

            for (Presentationv2 presentation : presentationv2s) {

                RecordingMeta rec = CommonUtils.formRecrdingMetaFromPresentationWithIdAlsoAdded(presentation);
                // Conversion uses the helper that also copies the presentation's id into the
                // RecordingMeta.
                if (rec.getCategory() == null) {
                    // fall back to the browsed category when the server returned none
                    rec.setCategory(categoryToBrowse);
                }
                recordings.add(rec);

            }

            return recordings;
        } else {

            return recordings;
        }

    }

    /**
     * Returns null on a timeout, an exception, a non-200 status or a body without
     * "presentationv2". Timeouts set errorReason to 4; other exceptions, an unparseable body and a
     * non-200 status set it to 3.
     */
    private List<Presentationv2> getPublicRecordingsFromServer(int pageNumber) {

        List<Presentationv2> presentations = null;
        String contentType = "text/plain";

        HttpParams httpParameters = new BasicHttpParams();
        // 5 seconds to establish the connection, then up to 120 seconds of silence while reading
        // before a SocketTimeoutException.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        // For a slug "science" and page 2 the query becomes
        // categoryslug=science&pageno=2&pagesize=20; the slug is inserted exactly as returned by
        // getSlug.
        URI = URI.replace("{catslug}", categoryToBrowse.getSlug());
        URI = URI.replace("{pageno}", String.valueOf(pageNumber));
        URI = URI.replace("{pagesize}", String.valueOf(numberOfRecordingsPerPage));

        HttpGet httppost = new HttpGet(URI);

        httppost.setHeader("Content-Type", contentType);

        try {
            HttpResponse response = httpclient.execute(httppost);

            if (response != null) {
                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo = headersinfo + "[" + header.getName() + " ] : ["
                            + header.getValue() + "]\n";
                    // total count of recordings in the category, used for paging
                    if (header.getName().trim().equalsIgnoreCase("X-Total-Elements")) {
                        // A non-numeric header value makes parseInt throw, which lands in the
                        // outer catch, sets errorReason 3 and leaves the list null.
                        totalRecordingsInThisCategory = Integer.parseInt(header.getValue());
                    }
                }

                Log.d(LOG_TAG, headersinfo);

                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    try {

                        BufferedReader reader;
                        reader = new BufferedReader(
                                new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        // Only the first line of the body is read, so the JSON must arrive on one
                        // line; a literal body of null leaves the result null without setting
                        // errorReason.
                        String responseJSONString = reader.readLine();

                        if (responseJSONString != null && !responseJSONString.equalsIgnoreCase("null")) {

                            JSONObject allRecordingsJSONObj;
                            try {
                                allRecordingsJSONObj = new JSONObject(responseJSONString);
                                if (allRecordingsJSONObj.has("presentationv2")) {

                                    Gson gson = new Gson();
                                    // The anonymous TypeToken subclass captures the full generic
                                    // type, so Gson builds Presentationv2 objects instead of raw
                                    // maps.
                                    java.lang.reflect.Type collectionType =
                                            new TypeToken<List<Presentationv2>>() {
                                            }.getType();
                                    // getString returns the array's JSON text, which Gson then
                                    // parses a second time into the typed list.
                                    presentations = gson.fromJson(allRecordingsJSONObj.getString("presentationv2"), collectionType);
                                }
                            } catch (JSONException e) {
                                errorReason = 3;
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        errorReason = 3;
                        e.printStackTrace();

                    }

                } else {
                    errorReason = 3;
                }
            }
        } catch (SocketTimeoutException socSocE) {
            Log.e(LOG_TAG, "Can't sync due to SocketTimeoutException", socSocE.getCause());
            errorReason = 4;
            socSocE.printStackTrace();
        } catch (ConnectTimeoutException connEx) {
            Log.e(LOG_TAG, "Can't sync due to ConnectTimeoutException", connEx.getCause());
            errorReason = 4;
            connEx.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can't sync due to some other exception", e.getCause());
            errorReason = 3;
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions, so the client's connections are released
            // once per task.
            httpclient.getConnectionManager().shutdown();
        }

        return presentations;
    }

    @Override
    protected void onPostExecute(List<RecordingMeta> recordings) {
        super.onPostExecute(recordings);

        if (recordings != null) {

            // The tracker carries category, page, total and list together, so the receiver can
            // place this page within the whole category.
            PublicRecBrowsingTracker publicRecBrowsingTracker =
                    new PublicRecBrowsingTracker(
                            1,
                            categoryToBrowse,
                            pageNumber,
                            totalRecordingsInThisCategory,
                            recordings,
                            errorReason
                    );

            Message msg = Message.obtain();
            // Message code 26 lets the receiving handler tell this reply apart from others on the
            // same Messenger.
            msg.what = 26;
            msg.obj = publicRecBrowsingTracker;
            // The receiver reports a failure when arg1 is above 0; -1 means none.
            msg.arg1 = errorReason;
            msg.arg2 = checkTaskId;

            try {
                // With no messenger the result is simply dropped; a RemoteException from a dead
                // receiver is only printed.
                if (messenger != null) {
                    messenger.send(msg);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }
}
