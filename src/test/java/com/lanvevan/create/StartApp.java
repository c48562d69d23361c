package com.lanvevan.create;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevan.create.activities.FirstTimeLoadingActivity;
import com.lanvevan.create.activities.RecordingsBrowserActivity;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher, as a device would: `mvn -q test -Dtest=StartApp`. It follows
 * each activity that the last one starts, writes a PNG of each screen to target/screens/ and
 * prints the texts it shows. The app's server replacement answers its calls; the device holds one
 * recording saved earlier.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		stubserver.StubServer.ensureStarted();
		RecordingMeta rec = new RecordingMeta();
		rec.setTitle("Fractions, lesson 1");
		rec.setDuration(95000L);
		rec.setIsPublished(1);
		rec.setVisibility(RecordingVisibility.UNLISTED);
		rec.setUserId(0);
		new RecordingsDatabaseHandler(RuntimeEnvironment.getApplication()).saveRecording(rec);

		new File("target/screens").mkdirs();
		Activity activity = Robolectric.buildActivity(FirstTimeLoadingActivity.class).setup().get();
		for (int screen = 1; activity != null; screen++) {
			settle(activity, 1000);
			capture(activity, screen + "-" + activity.getClass().getSimpleName());
			settle(activity, 5000);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null && activity instanceof RecordingsBrowserActivity) {
				// the browser's left menu: its rows and the categories from the server
				activity.findViewById(R.id.recBrowserLeftDrawerBtn).performClick();
				settle(activity, 500);
				capture(activity, screen + "-" + activity.getClass().getSimpleName() + "-menu");
			}
			activity = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void capture(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screens", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (" + png + ")");
		printTexts(root);
	}

	/**
	 * Lets background work and the main looper run for up to the given time, or until the
	 * activity starts another one.
	 */
	private static void settle(Activity activity, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && shadowOf(activity).peekNextStartedActivity() == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
