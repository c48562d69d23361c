/*
 * Adds one recording to a server-side playlist in the background and reports the outcome through a
 * Messenger. doInBackground first fetches the playlist with a GET and stops if that yields
 * nothing. Otherwise it appends an item for the recording, unless an item with the same uuid is
 * already there, and sends the whole edited playlist back with a PUT. Both request helpers write
 * the shared errorReason field, and checkTaskId is kept from the arguments. onPostExecute then
 * packs the result, errorReason and checkTaskId into one message for the caller.
 */
package com.lanvevan.create.utils.manage.playlists;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.dto.Presentationv2;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.DateAdapter;
import com.lanvevan.create.utils.PlaylistItemAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class AsyncAddToPlaylistTask extends AsyncTask<Object, String, PlaylistDTOParcelable> {
    private static String LOG_TAG = "AsyncAddToPlaylistTask";
    private Messenger messenger;
    /**
     * Set by the request helpers: 1 for a connect or socket timeout, 2 for an unexpected HTTP
     * status, 3 for read, parse or other exceptions, and 6 when the GET returns 404. It stays 0
     * when nothing failed and is sent as arg1.
     */
    private int errorReason = 0;
    /**
     * Read from the third argument in doInBackground and echoed back as arg2 after a cast to int.
     */
    private long checkTaskId;

    public AsyncAddToPlaylistTask(Messenger createSubscriptionOnServerMessenger) {

        messenger = createSubscriptionOnServerMessenger;
    }

    // objects: playlist uuid, recording uuid, task id, optional auth token
    @Override
    protected PlaylistDTOParcelable doInBackground(Object... objects) {

        String playlistUuid = (String) objects[0];
        String recordingUuid = (String) objects[1];
        checkTaskId = CommonUtils.getIntFromObject(objects[2]);

        // The auth token is optional: with only three arguments it stays null, and the GET is then
        // sent without an Auth-Token header.
        String TGTOfUser = null;
        if (objects.length > 3)
            TGTOfUser = (String) objects[3];

        PlaylistDTOParcelable playlist = getPlaylistFromServer(TGTOfUser, playlistUuid);
        // A failed or empty fetch ends the task here with null, leaving errorReason as the helper
        // set it.
        if (playlist == null)
            return null;
        boolean alreadyExists = false;
        // A playlist whose items list is null counts as empty. The loop compares each item's
        // presentation uuid with the recording uuid and stops at the first match.
        if (playlist.getItems() != null) {
            for(PlaylistItemDTOParcelable item : playlist.getItems()){
                if(item.getPresentation().getUuid().equals(recordingUuid)){
                    alreadyExists = true;
                    break;
                }
            }
        }
        // Only a new recording causes a PUT. If the recording is already present, the fetched
        // playlist is returned unchanged and no second request is made.
        if(!alreadyExists){
            if(playlist.getItems() == null)
                playlist.setItems(new ArrayList<PlaylistItemDTOParcelable>());
            PlaylistItemDTOParcelable playlistItem = new PlaylistItemDTOParcelable();
            Presentationv2 presentationv2 = new Presentationv2();
            presentationv2.setUuid(recordingUuid);
            playlistItem.setPresentation(presentationv2);
            // The new item's order equals the item count before it is added, so with three items
            // already listed it gets order 3 and sorts last.
            playlistItem.setItemOrder(playlist.getItems().size());
            playlist.getItems().add(playlistItem);
            // On success the server's reply replaces the local playlist. On failure the helper
            // returns the edited local copy, so a non-zero errorReason, not a null result, marks
            // that failure.
            playlist = updatePlaylistToServer(TGTOfUser, playlist);
        }

        return playlist;

    }

    /**
     * Fetches one playlist by uuid and returns it parsed. Returns null when the request, the
     * status check, the read or the JSON parse fails.
     */
    private PlaylistDTOParcelable getPlaylistFromServer(String TGTOfUser, String playlistUuid) {
        String responseJSONString = null;
        PlaylistDTOParcelable playlist = null;

        HttpParams httpParameters = new BasicHttpParams();
        // Connect timeout is 5000 ms and socket read timeout is 120000 ms (two minutes). Exceeding
        // either lands in the timeout catches below with errorReason 1.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new client is built per call, and its connection manager is shut down in the finally
        // block, so no connection outlives the call.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String contentType = "application/x-www-form-urlencoded";
        String contentTypeGet = "application/json";
        HttpGet httpGetRec = new HttpGet("https://api.example/rest/v1/playlist/" + playlistUuid);
        httpGetRec.setHeader("Content-Type", contentType);
        httpGetRec.setHeader("Accept", contentTypeGet);

        if (TGTOfUser != null)
            httpGetRec.setHeader("Auth-Token", TGTOfUser);

        try {

            HttpResponse response;
            response = httpclient.execute(httpGetRec);
            if (response != null) {
                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                }

                Log.d(LOG_TAG, headersinfo);

                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());


                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        // Only the first line of the body is read, so the JSON must arrive on one
                        // line; anything after the first line break is ignored.
                        responseJSONString = reader.readLine();
                        Log.d(LOG_TAG, String.valueOf(responseJSONString));

                    } catch (Exception e) {
                        e.printStackTrace();
                        errorReason = 3;
                    }

                    if (responseJSONString != null) {
                        try {
                            GsonBuilder builder = new GsonBuilder();
                            // Only DateAdapter is registered for this parse, unlike the Gson used
                            // for the PUT.
                            builder.registerTypeAdapter(Date.class, new DateAdapter());
                            Gson gson = builder.create();
                            playlist = gson.fromJson(responseJSONString, PlaylistDTOParcelable.class);


                        } catch (Exception e) {
                            e.printStackTrace();
                            errorReason = 3;
                        }
                    }

                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // A missing playlist gets its own code, 6, separate from the generic status
                    // failure 2, and the method returns null.
                    errorReason = 6;

                } else {
                    errorReason = 2;
                }
            }

        } catch (SocketTimeoutException ste) {
            Log.e(LOG_TAG, "Can't get details due to SocketTimeoutException", ste.getCause());
            ste.printStackTrace();
            errorReason = 1;

        } catch (ConnectTimeoutException cte) {
            Log.e(LOG_TAG, "Can't get details due to ConnectTimeoutException", cte.getCause());
            cte.printStackTrace();
            errorReason = 1;

        } catch (Exception ex) {
            ex.printStackTrace();
            errorReason = 3;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return playlist;
    }

    /**
     * Sends the whole edited playlist with a PUT to the collection URL and returns the server's
     * parsed reply on a 200 with a non-empty first line. In every other case it returns the
     * playlist it was given.
     */
    private PlaylistDTOParcelable updatePlaylistToServer(String TGTOfUser, PlaylistDTOParcelable playlist) {
        String responseJSONString = null;

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String contentType = "application/json";
        HttpPut httpPost = new HttpPut("https://api.example/rest/v1/playlist/");
        httpPost.setHeader("Content-Type", contentType);
        httpPost.setHeader("Auth-Token", TGTOfUser);

        try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateAdapter());
            // The same Gson, with PlaylistItemAdapter, both writes the request body and parses the
            // reply.
            builder.registerTypeAdapter(PlaylistItemDTOParcelable.class, new PlaylistItemAdapter());
            Gson gson = builder.create();

            String playlistJson = gson.toJson(playlist);
            httpPost.setEntity(new StringEntity(playlistJson, HTTP.UTF_8));

            HttpResponse response = null;
            response = httpclient.execute(httpPost);
            if (response != null) {
                String headersinfo = "Headers:\n";
                for (Header header : response.getAllHeaders()) {
                    headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                }

                Log.d(LOG_TAG, headersinfo);

                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        responseJSONString = reader.readLine();
                        Log.d(LOG_TAG, String.valueOf(responseJSONString));

                        if (responseJSONString != null) {
                            playlist = gson.fromJson(responseJSONString, PlaylistDTOParcelable.class);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        errorReason = 3;
                    }

                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                    errorReason = 2;

                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT) {
                    errorReason = 2;

                } else {
                    errorReason = 2;
                }
            }

        } catch (SocketTimeoutException ste) {
            Log.e(LOG_TAG, "Can't edit playlist status due to SocketTimeoutException", ste.getCause());
            ste.printStackTrace();
            errorReason = 1;

        } catch (ConnectTimeoutException cte) {
            Log.e(LOG_TAG, "Can't edit playlist status due to ConnectTimeoutException", cte.getCause());
            cte.printStackTrace();
            errorReason = 1;

        } catch (Exception ex) {
            ex.printStackTrace();
            errorReason = 3;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return playlist;
    }


    @Override
    protected void onPostExecute(PlaylistDTOParcelable playlist) {
        super.onPostExecute(playlist);
        whatToDoNext(playlist);
    }

    /**
     * Runs on the main thread after doInBackground. obj is the playlist or null, what is 35, arg1
     * is the error code and arg2 is the task id. A RemoteException is only printed, and the reply
     * is then dropped.
     */
    private void whatToDoNext(PlaylistDTOParcelable playlist) {
        Message msg = Message.obtain();
        msg.what = 35;
        msg.obj = playlist;
        msg.arg1 = errorReason;
        msg.arg2 = (int) checkTaskId;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
