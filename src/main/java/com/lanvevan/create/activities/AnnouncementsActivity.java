package com.lanvevan.create.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.Announcement;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.announcement.GetAnnouncementAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class AnnouncementsActivity extends Activity {

	private ViewSwitcher announcementsViewSwitcher;
	private LinearLayout announcementsParentView;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	/**
	 * The handler reaches the activity only through a weak reference, so a reply from the
	 * background fetch cannot keep a destroyed activity in memory.
	 */
	private AnnouncementActivityHandler handler = new AnnouncementActivityHandler(this);

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcements);
		setTitle ("What's New");

		intializeEverything();
		checkAnnouncementText();

	}	// end of the method

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.announcements, menu);
		return true;
	}	// end of the method

	@Override
	public void onBackPressed () {

		super.onBackPressed();

	}	// end of the method

	@Override
	protected void onDestroy () {

		super.onDestroy();
		avoidMemoryLeaks();

	}	// end of the method

	@Override
	protected void onPause() {

        super.onPause();

        // The database is closed on both pause and stop and reopened in onResume;
        // updateAnnouncement also reopens it, since the fetch result can arrive while it is
        // closed.
        if (recordingsDatabaseHandler != null)
			recordingsDatabaseHandler.closeDatabase();

    }	// end of the method

	@Override
	protected void onResume() {

		super.onResume();

		if (recordingsDatabaseHandler != null && !recordingsDatabaseHandler.isDatabaseOpen())
			recordingsDatabaseHandler.openDatabase();

	}	// end of the method

	@Override
    protected void onStop () {

        super.onStop();

        if (recordingsDatabaseHandler != null)
			recordingsDatabaseHandler.closeDatabase();

    }   // end of the method

	private void avoidMemoryLeaks () {

		if (recordingsDatabaseHandler != null) {

			recordingsDatabaseHandler.closeDatabase();

		}	// end of if statement
		// Clearing the handler makes updateAnnouncement return early for any result that arrives
		// after destroy.
		recordingsDatabaseHandler = null;

	}	// end of the method

	private void intializeEverything () {

		announcementsViewSwitcher = (ViewSwitcher) findViewById(R.id.announcementsViewSwitcher);
		announcementsParentView = (LinearLayout) findViewById(R.id.announcementsParentView);
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);

	}	// end of the method

	private void createAnnouncementWidgetAndAddIt (String announcementText) {

		// Any earlier WebView is removed first, so the stored or default text is replaced rather
		// than stacked when a newer announcement arrives.
		announcementsParentView.removeAllViews();
		WebView announcementWebView = new WebView(AnnouncementsActivity.this);
		announcementWebView.setWebViewClient(new MyWebViewClient());
		announcementWebView.getSettings().setJavaScriptEnabled(true);
		announcementWebView.loadDataWithBaseURL(null, announcementText, "text/html", "UTF-8", null);

		announcementsParentView.addView(announcementWebView);
		// Switches to child 1 only after the WebView is attached; checkAnnouncementText shows
		// child 0 until then.
		announcementsViewSwitcher.setDisplayedChild(1);

	}	// end of the method

	/**
	 * Shows the stored announcement, or the bundled default when none is stored, straight away. It
	 * then fetches a fresh one in the background, and the result comes back through the handler.
	 */
	private void checkAnnouncementText () {

		announcementsViewSwitcher.setDisplayedChild(0);

		Announcement currentAnnouncement = recordingsDatabaseHandler.getCurrentAnnouncement();
		if (currentAnnouncement != null) {
			createAnnouncementWidgetAndAddIt(currentAnnouncement.getAnnouncementText());
		}
		else {
			createAnnouncementWidgetAndAddIt(loadDefaultAnnouncementText());
		}	// end of else statement

		Messenger announcementMessenger = new Messenger(handler);
		GetAnnouncementAsyncTask getAnnouncementAsyncTask = new GetAnnouncementAsyncTask(announcementMessenger);
		getAnnouncementAsyncTask.execute();

	}	// end of the method

	private void updateAnnouncement (Announcement announcement) {

		// A result with no text, or one arriving after onDestroy, is ignored.
		if (announcement.getAnnouncementText() == null || recordingsDatabaseHandler == null) {
			return;
		}	// end of if statement

		if (!recordingsDatabaseHandler.isDatabaseOpen())
			recordingsDatabaseHandler.openDatabase();
		Announcement currentAnnouncement = recordingsDatabaseHandler.getCurrentAnnouncement();
		// Any version difference, higher or lower, replaces what is shown and stored.
		if (currentAnnouncement == null || currentAnnouncement.getVersion().floatValue() != announcement.getVersion().floatValue()) {
			
			if (currentAnnouncement != null) {
				// Carries over the stored row's id so the save targets the existing announcement
				// record.
				announcement.setId(currentAnnouncement.getId());
			}	// end of if statement
			recordingsDatabaseHandler.saveAnnouncement(announcement);
			createAnnouncementWidgetAndAddIt(announcement.getAnnouncementText());

		}	// end of if statement

	}	// end of the method

	private String loadDefaultAnnouncementText () {

		InputStream inputStream = getResources().openRawResource(R.raw.default_announcement);
		StringBuilder text = new StringBuilder();

		BufferedReader br = null;
		try {

			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while ((line = br.readLine()) != null) {
				// readLine drops line terminators, so each line is followed by a newline.
				text.append(line).append('\n');
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return text.toString();

	}	// end of the method

	private class MyWebViewClient extends WebViewClient {

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Every link tapped in the announcement is handed to an outside app through
			// ACTION_VIEW; returning true keeps the WebView from loading it itself.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
	        return true;

	    }
	
	}	// end of the inner class
	
	private static class AnnouncementActivityHandler extends Handler {

        private final WeakReference<AnnouncementsActivity> mActivity;

        public AnnouncementActivityHandler(AnnouncementsActivity activity) {
            mActivity = new WeakReference<AnnouncementsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

        	super.handleMessage(msg);
            AnnouncementsActivity controlledActivity = mActivity.get();
            // The activity may already be collected by the time the message is handled.
            if (controlledActivity != null) {

                Object msgObj = msg.obj;
                switch (msg.what) {

                	// announcement retrieved
                	case 12:
                		if (msgObj != null) {
                			controlledActivity.updateAnnouncement((Announcement) msgObj);
                		}	// end of if statement
                    	break;

                }	// end of switch statement

            }	// end of if statement

        }	// end of the method

    }	// end of the nested class

}	// end of the class
