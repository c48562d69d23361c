package com.lanvevan.create;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.util.IabHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests, run by AppTestRunner: each test starts at today's date with an empty app
 * folder (GlobalConstants keeps the folder of the first test for the whole run), and can wait for
 * background work.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestSupport {

	@Before
	public void cleanAppFolder() throws Exception {
		// Robolectric's wall clock starts in 1970; the app stores login times from it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The billing stand-in's store keeps what a test bought; the next test starts unpaid.
		IabHelper.setTestPurchase(null);
		FileUtils.deleteDirectory(new File(GlobalConstants.PATH_TO_APP_ROOT));
		new File(GlobalConstants.PATH_TO_APP_ROOT).mkdirs();
	}

	/**
	 * Runs the main looper until the condition holds; AsyncTasks run on real background threads.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
