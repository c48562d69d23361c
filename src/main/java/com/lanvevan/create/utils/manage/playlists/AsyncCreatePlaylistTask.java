/*
 * Creates a playlist on the server with one JSON POST in the background and reports the outcome
 * through a Messenger. doInBackground serialises the given playlist and posts it with the user's
 * auth token. On a 200 reply it replaces the playlist with the server's parsed version; on failure
 * it sets errorReason instead. onPostExecute then sends the playlist, errorReason and a fixed
 * checkTaskId to the caller in a single message.
 */
package com.lanvevan.create.utils.manage.playlists;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvevan.create.activities.PlaylistActivity;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.PlaylistItemDTOParcelable;
import com.lanvevan.create.utils.DateAdapter;
import com.lanvevan.create.utils.PlaylistItemAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Date;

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
import org.apache.http.protocol.HTTP;

public class AsyncCreatePlaylistTask extends AsyncTask<Object, String, PlaylistDTOParcelable> {
    private static String LOG_TAG = "AsyncCreatePlaylistTask";
    private final static String GET_URL = "https://api.example/rest/v1/playlist/";

    private Messenger messenger;
    /**
     * 1 for timeouts, 2 for any non-200 status, 3 for read, parse or other exceptions; stays 0
     * when nothing failed.
     */
    private int errorReason = 0;
    /**
     * No task-id argument is taken, so every reply carries PlaylistActivity.NEW_PLAYLIST_DUMMY_ID
     * as arg2.
     */
    private int checkTaskId = PlaylistActivity.NEW_PLAYLIST_DUMMY_ID.intValue();

    public AsyncCreatePlaylistTask(Messenger createSubscriptionOnServerMessenger) {

        messenger = createSubscriptionOnServerMessenger;
    }

    @Override
    protected PlaylistDTOParcelable doInBackground(Object... objects) {

        // Expects exactly two arguments in this order: the playlist to create, then the auth token
        // as a String.
        PlaylistDTOParcelable playlistDTOParcelable = (PlaylistDTOParcelable)objects[0];
        String TGTOfUser = (String)objects[1];

        HttpParams httpParameters = new BasicHttpParams();
        // The limits are 5000 ms to connect and 120000 ms to wait for data; either timeout ends in
        // errorReason 1.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 120000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String contentType = "application/json";
        HttpPost httpPost = new HttpPost(GET_URL);
        httpPost.setHeader("Content-Type", contentType);
        httpPost.setHeader("Auth-Token", TGTOfUser);

        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateAdapter());
            // Items are written through PlaylistItemAdapter, and the reply is parsed with the same
            // Gson, as in the PUT of the add task.
            builder.registerTypeAdapter(PlaylistItemDTOParcelable.class, new PlaylistItemAdapter());
            Gson gson = builder.create();

            String pubPlaylistJson = gson.toJson(playlistDTOParcelable);
            httpPost.setEntity(new StringEntity(pubPlaylistJson, HTTP.UTF_8));

            HttpResponse response = null;
            response = httpclient.execute(httpPost);
            if(response != null)
            {
                String headersinfo = "Headers:\n";
                for (Header header: response.getAllHeaders()) {
                    headersinfo += "[" + header.getName() + " ] : [" + header.getValue() + "]\n";
                }

                Log.d(LOG_TAG, headersinfo);

                Log.d(LOG_TAG, "Content Type: " + response.getEntity().getContentType());
                Log.d(LOG_TAG, "Status Code: " + response.getStatusLine().getStatusCode());

                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        // Only the first line of the body is read, and the reader is closed before
                        // the line is parsed.
                        String responseJSONString = reader.readLine();
                        reader.close();
                        Log.d(LOG_TAG, String.valueOf(responseJSONString));

                        if(responseJSONString != null){
                            // On success the returned object is the server's version. If the first
                            // line is empty or missing, the posted playlist comes back unchanged
                            // with errorReason still 0.
                            playlistDTOParcelable = gson.fromJson(responseJSONString, PlaylistDTOParcelable.class);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        errorReason = 3;
                    }

                }  else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST){
                    // A 400 and every other non-200 status share errorReason 2.
                    errorReason = 2;

                } else {
                    errorReason = 2;
                }
            }

        } catch (SocketTimeoutException ste)
        {
            Log.e(LOG_TAG, "Can't create subscription status due to SocketTimeoutException", ste.getCause());
            ste.printStackTrace();
            errorReason = 1;

        } catch (ConnectTimeoutException cte)
        {
            Log.e(LOG_TAG, "Can't create subscription status due to ConnectTimeoutException", cte.getCause());
            cte.printStackTrace();
            errorReason = 1;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            errorReason = 3;

        }
        finally
        {
            // Shutting down the per-call client in finally releases its connection on every path,
            // including exceptions.
            httpclient.getConnectionManager().shutdown();
        }


        // On any failure this is still the playlist that was passed in, not null, so the receiver
        // has to read arg1 to tell success from failure.
        return playlistDTOParcelable;
    }

    @Override
    protected void onPostExecute(PlaylistDTOParcelable playlistDTOParcelable) {
        super.onPostExecute(playlistDTOParcelable);
        whatToDoNext(playlistDTOParcelable);
    }

    private void whatToDoNext(PlaylistDTOParcelable playlistDTOParcelable) {
        Message msg = Message.obtain();
        // what is 29; obj is the playlist, arg1 is the error code and arg2 is the fixed id.
        msg.what = 29;
        msg.obj = playlistDTOParcelable;
        msg.arg1 = errorReason;
        msg.arg2 = checkTaskId;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
