/*
 * Two Robolectric tests of the launcher screen. The first saves one recording, starts
 * FirstTimeLoadingActivity, waits for it to finish, checks that its three maintenance tasks are
 * marked done and then builds the browser from the intent it started. The second blocks
 * AsyncTask's serial executor so the screen is destroyed before its work runs, then drains that
 * queue and checks that nothing was started.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvevan.create.activities.FirstTimeLoadingActivity;
import com.lanvevan.create.activities.RecordingsBrowserActivity;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class StartTest extends AppTestSupport {

	@Test
	public void launcherRunsMaintenanceThenBrowserListsSavedRecordings() {
		RecordingsDatabaseHandler db = new RecordingsDatabaseHandler(RuntimeEnvironment.getApplication());
		RecordingMeta rec = new RecordingMeta();
		rec.setTitle("Fractions");
		rec.setDuration(61000L);
		rec.setIsPublished(1);
		rec.setVisibility(RecordingVisibility.UNLISTED);
		rec.setUserId(0);
		db.saveRecording(rec);

		ActivityController<FirstTimeLoadingActivity> start = Robolectric.buildActivity(FirstTimeLoadingActivity.class)
				.setup();
		waitUntil(() -> start.get().isFinishing());
		// The maintenance flags are checked only after the start screen is finishing, so its work
		// has run by then.
		assertTrue(db.isMaintenanceTaskDone("cleanRecFolderNames"));
		assertTrue(db.isMaintenanceTaskDone("cleanReplayExternalRecsFolder"));
		assertTrue(db.isMaintenanceTaskDone("updateOldPublishedRecsUserIds"));

		Intent next = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(RecordingsBrowserActivity.class.getName(), next.getComponent().getClassName());
		RecordingsBrowserActivity browser = Robolectric.buildActivity(RecordingsBrowserActivity.class, next).setup()
				.get();
		GridView grid = (GridView) browser.findViewById(R.id.recordingsGridView);
		// Exactly one row is expected because exactly one recording was saved above.
		assertEquals(1, grid.getAdapter().getCount());
		TextView title = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.recTitleTxtView);
		assertEquals("Fractions", title.getText().toString());
	}

	@Test
	public void leavingTheStartScreenWhileItWorksEndsQuietly() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("CASTGC", "TGT-1").commit();
		// the user leaves before the cleaning task has run
		CountDownLatch left = new CountDownLatch(1);
		// This task holds the serial executor until the latch opens, so the tasks the screen
		// queues cannot run before it is destroyed.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		ActivityController<FirstTimeLoadingActivity> start = Robolectric.buildActivity(FirstTimeLoadingActivity.class)
				.setup();
		start.pause().stop().destroy();
		left.countDown();
		// the cleaning task, then the update task that it starts, end after the screen is gone
		finishQueuedTasks();
		// A second drain is needed because the update task is queued only when the cleaning task
		// runs, after the first marker was queued.
		finishQueuedTasks();
		// A destroyed screen must not go on to start the browser.
		assertNull(shadowOf(start.get()).getNextStartedActivity());
	}

	/** Runs the main looper until the AsyncTasks queued so far have run. */
	private static void finishQueuedTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs tasks in order, so this marker runs only after every task
		// queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitUntil(done::get);
	}
}
