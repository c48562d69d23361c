package com.lanvevan.create.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvevan.create.R;
import com.lanvevan.create.adapters.RecordingsBrowserViewAdapter;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.views.CustomPullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen, opened by FirstTimeLoadingActivity. It lists the user's recordings in a grid.
 */
public class RecordingsBrowserActivity extends Activity {

	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	private RecordingsBrowserActivityHandler handler = new RecordingsBrowserActivityHandler(this);
	private Messenger messenger = new Messenger(handler);

	private ViewFlipper recBrowserViewSwitcher;
	private TextView recBrowserTitle;
	private TextView noRecordingsMsg;
	private CustomPullToRefreshGridView recordingsGridView;
	private RecordingsBrowserViewAdapter myRecordingsAdapter;

	/**
	 * Publish and sync service intents by recording id, handed to RecordingDetailsActivity so that
	 * its stop buttons can stop the running services.
	 */
	private HashMap<Integer, Intent> publishIntents = new HashMap<Integer, Intent>();
	private HashMap<Integer, Intent> syncIntents = new HashMap<Integer, Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recordings_browser);
		initializeEverything();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recordings_browser, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!recordingsDatabaseHandler.isDatabaseOpen()) {
			recordingsDatabaseHandler.openDatabase();
		}
		showMyRecordings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		recordingsDatabaseHandler.closeDatabase();
	}

	private void initializeEverything() {
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();

		recBrowserViewSwitcher = (ViewFlipper) findViewById(R.id.recBrowserViewSwitcher);
		recBrowserTitle = (TextView) findViewById(R.id.recBrowserTitle);
		noRecordingsMsg = (TextView) findViewById(R.id.noRecordingsMsg);
		recordingsGridView = (CustomPullToRefreshGridView) findViewById(R.id.recordingsGridView);
		myRecordingsAdapter = new RecordingsBrowserViewAdapter(this, dm.widthPixels, dm.heightPixels,
				RecordingsBrowserViewAdapter.REC_BROWSER_GRID_VIEW, messenger, false);
		recordingsGridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
		recordingsGridView.setAdapter(myRecordingsAdapter);
		recordingsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRecordingDetails((RecordingMeta) myRecordingsAdapter.getItem(position));
			}
		});

		findViewById(R.id.createNewRecBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RecordingsBrowserActivity.this, DrawActivity.class));
			}
		});

		ArrayList<Intent> republishIntents = getIntent().getParcelableArrayListExtra(
				"com.lanvevan.create.republishIntents");
		if (republishIntents != null) {
			for (Intent intent : republishIntents) {
				publishIntents.put(((RecordingMeta) intent.getParcelableExtra("RECORDING")).getId(), intent);
			}
		}
	}

	/**
	 * Lists the recordings of the logged-in user, and those made while logged out.
	 */
	private void showMyRecordings() {
		Integer userId = null;
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("CASTGC", null) != null) {
			userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("id", 0);
		}
		myRecordingsAdapter.setRecordingsList(recordingsDatabaseHandler.getAllRecordingsByUser(-1,
				RecordingsDatabaseHandler.SAVED_ON, userId));
		myRecordingsAdapter.notifyDataSetChanged();
		noRecordingsMsg.setVisibility(myRecordingsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		recBrowserViewSwitcher.setDisplayedChild(0);
		recBrowserTitle.setText(R.string.my_recs);
	}

	private void openRecordingDetails(RecordingMeta recording) {
		Intent intent = new Intent(this, RecordingDetailsActivity.class);
		intent.putExtra("RECORDING_ID", recording.getId().intValue());
		intent.putExtra("MESSENGER", messenger);
		if (publishIntents.get(recording.getId()) != null) {
			intent.putExtra("RECORDING_PUBLISH_INTENT", publishIntents.get(recording.getId()));
		}
		if (syncIntents.get(recording.getId()) != null) {
			intent.putExtra("RECORDING_SYNC_INTENT", syncIntents.get(recording.getId()));
		}
		startActivity(intent);
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed activity alive.
	 */
	private static class RecordingsBrowserActivityHandler extends Handler {
		private final WeakReference<RecordingsBrowserActivity> mActivity;

		public RecordingsBrowserActivityHandler(RecordingsBrowserActivity recordingsBrowserActivity) {
			mActivity = new WeakReference<RecordingsBrowserActivity>(recordingsBrowserActivity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RecordingsBrowserActivity recordingsBrowserActivity = mActivity.get();
			if (recordingsBrowserActivity != null) {
				switch (msg.what) {
				case 17:
					recordingsBrowserActivity.publishIntents.put(msg.arg1, (Intent) msg.obj);
					break;
				case 18:
					recordingsBrowserActivity.syncIntents.put(msg.arg1, (Intent) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	}
}
