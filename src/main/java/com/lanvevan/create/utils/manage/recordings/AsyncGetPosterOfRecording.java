package com.lanvevan.create.utils.manage.recordings;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lanvevan.create.dto.RecordingMeta;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Downloads the poster of one recording, or of each recording in a list, to local storage. A
 * message follows each poster.
 */
public class AsyncGetPosterOfRecording extends AsyncTask<Object, String, String> {

    /**
     * Messenger notified for each downloaded poster
     */
    private Messenger getRecPosterMessenger;

    /**
     * Constructor with the control messenger
     */
    public AsyncGetPosterOfRecording(Messenger getRecDetailsMessenger) {
        getRecPosterMessenger = getRecDetailsMessenger;
    }

    /**
     * An empty constructor for this class
     */
    public AsyncGetPosterOfRecording() {}

    /**
     * Does the call to the backend to download the poster from the server.
     * @param objects a recording or a list of recordings, the target directory, the width and the height of the poster
     * @return always null
     */
    @Override
    protected String doInBackground(Object... objects) {

        // Checks if we need a single poster or more
        if(objects[0] instanceof List<?>) {
            // In list form each poster goes to <dir>/<id>/poster/poster.png, e.g. dir "/x" and id
            // 7 give "/x/7/poster/poster.png".
            List<RecordingMeta> recs = (List<RecordingMeta>) objects[0];
            for (RecordingMeta rec : recs) {
                boolean posterSaved = getPosterOfRecording(rec.getUuid(), (String)objects[1] + "/" + rec.getId() + "/poster", (Integer)objects[2], (Integer)objects[3]);
                // Sent from the background thread after each attempt. obj tells whether the
                // download succeeded.
                if(getRecPosterMessenger != null) {

                    Message msg = Message.obtain();
                    msg.what = 19;
                    msg.obj = posterSaved;
                    msg.arg2 = rec.getId();

                    try {
                        getRecPosterMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // In single form objects[1] is the final folder and poster.png goes straight into it.
            boolean posterSaved = getPosterOfRecording(((RecordingMeta) objects[0]).getUuid(), (String)objects[1], (Integer)objects[2], (Integer)objects[3]);
            if(getRecPosterMessenger != null) {

                Message msg = Message.obtain();
                msg.what = 19;
                msg.obj = posterSaved;
                msg.arg2 = ((RecordingMeta) objects[0]).getId();

                try {
                    getRecPosterMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Post-process of this task
     */
    @Override
    protected void onPostExecute (String result) {
        super.onPostExecute(result);
    }

    /**
     * Gets the poster of the recording from the server and saves it in the directory provided to the method
     * @param uuid uuid of the recording whose poster we want to get on the device
     * @param directoryPath where do we want to save the downloadded file
     * @return a boolean indicating success of the operation
     */
    private boolean getPosterOfRecording(String uuid, String directoryPath, Integer width, Integer height) {
        boolean succeeded = false;
        File thumbnailFolder = new File(directoryPath);
        if(!thumbnailFolder.exists()) {
            // If the folder cannot be created, opening the output file throws and the method
            // returns false.
            thumbnailFolder.mkdirs();
        }
        String destination = thumbnailFolder + "/poster.png";
        // Width and height become path segments: 320 and 180 give ".../<uuid>/320/180/poster".
        String thumbnailUrl = "https://media.example/ws/v2/presentation/thumbnail/" + uuid + "/" + width + "/" + height + "/poster";
        try {
            URL url = new URL(thumbnailUrl);
            // Closes both streams, also when the copy fails.
            FileUtils.copyInputStreamToFile((InputStream) url.getContent(), new File(destination));
            succeeded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeeded;
    }
}
