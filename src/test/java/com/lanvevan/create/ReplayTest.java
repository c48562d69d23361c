/*
 * Replays recordings through ReplayActivity, started with the intents the app sends, and checks
 * the board by pixels: ink reads the pen bitmap, and rendered draws the whole view, both at
 * recording coordinates scaled by the board's adjust factors. Saved recordings are built by
 * saveRecording from JSON put together with page and stroke. Public and playlist recordings come
 * from StubServer through GetRecordingFilesFromServerService, which runStartedService runs by
 * hand. The activity plays by itself once loaded, so most tests wait for play, pause, and then
 * move the seek bar with seek. Native graphics mode gives real bitmaps, which the pixel checks
 * need.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvevan.create.activities.ReplayActivity;
import com.lanvevan.create.adapters.ReplayPlaylistItemsAdapter;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.ReplayFromServerExternalRec;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.ImageResourceState;
import com.lanvevan.create.pojo.TextResourceState;
import com.lanvevan.create.services.GetRecordingFilesFromServerService;
import com.lanvevan.create.utils.JSONGeneratorForDrawing;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.views.DrawViewReplay;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.Recording;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Replay as the app starts it: from the details screen (a saved or a public recording), from a
 * playlist and from a link. The replayed board is compared with the recording's events.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayTest extends AppTestSupport {

	/**
	 * UUIDs the server knows; the playlist test gives them server ids 1 and 2, which also name
	 * their download directories.
	 */
	private static final String PYTHAGORAS = "3f6c2a8e-5b1d-4c7a-9e20-7a1b2c3d4e01";
	private static final String WATER_CYCLE = "8d2e4f60-1a3b-4c5d-8e7f-9a0b1c2d3e02";

	@Test
	public void savedRecordingReplaysInTimeWithItsEvents() throws Exception {
		// 128 text resources come first, so the board's resources have ids past 127, as in a long
		// recording
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < 128; i++)
			res.append("{\"id\":" + i + ",\"pageID\":1,\"type\":\"ResourceText\"},");
		res.append("{\"filename\":\"img.png\",\"id\":128,\"pageID\":1,\"type\":\"ResourceImage\"},"
				+ "{\"filename\":\"ellipse.svg\",\"id\":129,\"pageID\":1,\"type\":\"ResourceShape\"},"
				+ "{\"id\":130,\"pageID\":1,\"type\":\"ResourceText\"}");
		// Timeline in ms: the image at 100. A pen stroke along y 200 from x 20 to 220, over
		// 200–400. An eraser of weight 40 over x 80–160, over 500–700. A laser pointer, 800–1000.
		// A shape at 1050, recoloured at 1060. Text at 1100. Page 2 at 1200, with a stroke down x
		// 280 from y 40 to 200 over 1300–1500.
		String events = page(1, 0)
				+ "{\"resourceID\":128,\"x\":200.0,\"y\":20.0,\"width\":80.0,\"height\":80.0,\"rotation\":0.0,\"startTime\":100,\"type\":\"EventCreateImage\"},"
				+ stroke("EventPenDraw", 200, 10, 20, 200, 50, 0) + ","
				+ stroke("EventPenErase", 500, 40, 80, 200, 20, 0) + ","
				+ "{\"endTime\":1000,\"sequence\":[{\"x\":150.0,\"y\":100.0,\"t\":800},{\"x\":160.0,\"y\":100.0,\"t\":900},{\"x\":170.0,\"y\":100.0,\"t\":1000}],"
				+ "\"pointerColor\":-65536,\"pointerRadius\":10.0,\"startTime\":800,\"type\":\"EventLaserPointer\"},"
				+ "{\"resourceID\":129,\"strokeColor\":-16777216,\"fillColor\":-1,\"x\":20.0,\"y\":20.0,\"width\":80.0,\"height\":80.0,\"startTime\":1050,\"type\":\"EventCreateShape\"},"
				+ "{\"alpha\":1.0,\"endTime\":1060,\"height\":80.0,\"resourceID\":129,\"rotation\":0.0,\"width\":80.0,\"x\":20.0,\"y\":20.0,\"strokeColor\":-16777216,\"fillColor\":-16711936,"
				+ "\"sequence\":[{\"x\":20.0,\"y\":20.0,\"t\":1060,\"alpha\":1.0,\"height\":80.0,\"resourceID\":129,\"rotation\":0.0,\"width\":80.0,\"strokeColor\":-16777216,\"fillColor\":-16711936}],"
				+ "\"startTime\":1060,\"type\":\"EventTransformShape\"},"
				+ "{\"resourceID\":130,\"text\":\"x = 2\",\"fontSize\":12.0,\"fontColor\":-16777216,\"fontType\":\"Verdana\",\"bgColor\":-256,"
				+ "\"x\":120.0,\"y\":20.0,\"width\":60.0,\"height\":30.0,\"rotation\":0.0,\"startTime\":1100,\"type\":\"EventCreateText\"},"
				+ page(2, 1200)
				+ stroke("EventPenDraw", 1300, 10, 280, 40, 0, 40);
		// Audio of 1600 ms, which runs past the last event at 1500.
		String dir = saveRecording(7, events, res.toString(), 1600);
		// The shape resource names ellipse.svg, copied from the app's raw resources; img.png is a
		// plain red square for the image at (200, 20).
		FileUtils.copyFile(new File("src/main/res/raw/shape_ellipse.svg"), new File(dir + "/resources/ellipse.svg"));
		writePng(dir + "/resources/img.png", Color.RED);

		// as RecordingDetailsActivity.startReplay() sends it for a saved recording
		Intent intent = new Intent().putExtra("totalPages", 3).putExtra("recordingPath", dir)
				.putExtra("recordingId", Integer.valueOf(7)).putExtra("recordingTitle", "Lesson")
				.putExtra("fromHomeScreen", true);
		ReplayActivity replay = startAndPause(intent);
		DrawViewReplay board = replay.findViewById(R.id.drawViewReplay);
		assertEquals("Lesson", title(replay));

		seek(replay, 450);
		// By 450 the whole stroke is drawn; x 40 and 115 lie between its points at 20, 70, 120 and
		// so on.
		assertTrue(ink(board, 40, 200));
		assertTrue(ink(board, 115, 200));
		// the stroke reaches its last point (220, 200)
		assertTrue(ink(board, 215, 200));
		ImageResourceState image = (ImageResourceState) board.getImageResources().get(0);
		assertEquals(128, image.getId());
		// (240, 60) is the middle of the 80x80 image placed at (200, 20), so the red PNG shows
		// there.
		assertEquals(Color.RED, rendered(board, 240, 60));

		seek(replay, 750);
		assertTrue(ink(board, 40, 200));
		// By 750 the eraser, of weight 40, has passed x 80–160 at y 200; that clears x 115 but
		// leaves x 40.
		assertFalse(ink(board, 115, 200));

		seek(replay, 950);
		assertTrue(board.isLaserMode());

		seek(replay, 1150);
		assertFalse(board.isLaserMode());
		// (60, 60) is the middle of the 80x80 shape at (20, 20), read after its recolour at 1060.
		assertEquals(Color.GREEN, rendered(board, 60, 60));
		assertEquals(Color.YELLOW, rendered(board, 185, 55));

		seek(replay, 1550);
		// Page 2 is active after 1200: page 1's stroke and image are gone, and page 2's stroke
		// passes (280, 120), its third point.
		assertEquals(2, board.getActivePageNumber());
		assertFalse(ink(board, 40, 200));
		assertTrue(ink(board, 280, 120));
		assertTrue(board.getImageResources().isEmpty());
		assertEquals(Color.WHITE, rendered(board, 240, 60));

		// backward: the board is rebuilt up to the new position
		seek(replay, 450);
		assertEquals(1, board.getActivePageNumber());
		assertTrue(ink(board, 40, 200));
		assertFalse(ink(board, 280, 120));

		// Play resumes from 450; the bar reaching its maximum ends the play, shows the play button
		// again and leaves page 2 showing.
		replay.findViewById(R.id.playButton).performClick();
		assertEquals(View.VISIBLE, replay.findViewById(R.id.pauseButton).getVisibility());
		SeekBar bar = replay.findViewById(R.id.replaySeekBar);
		waitUntil(() -> bar.getProgress() == bar.getMax());
		assertEquals(View.VISIBLE, replay.findViewById(R.id.playButton).getVisibility());
		assertEquals(2, board.getActivePageNumber());
		assertTrue(ink(board, 280, 120));
	}

	@Test
	public void corruptTextResourceIsRepairedAndReloaded() throws Exception {
		// the text resource has the image's id: the text event finds the image
		String dir = saveRecording(8, page(1, 0)
				+ "{\"resourceID\":0,\"text\":\"a\",\"fontSize\":12.0,\"fontColor\":-16777216,\"fontType\":\"Arial\",\"bgColor\":-256,"
				+ "\"x\":20.0,\"y\":20.0,\"width\":60.0,\"height\":30.0,\"rotation\":0.0,\"startTime\":100,\"type\":\"EventCreateText\"}",
				"{\"filename\":\"img.png\",\"id\":0,\"pageID\":1,\"type\":\"ResourceImage\"},{\"id\":0,\"pageID\":1,\"type\":\"ResourceText\"}", 1000);
		writePng(dir + "/resources/img.png", Color.RED);
		// Started without startAndPause, because the repair toasts come before any play.
		ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, new Intent().putExtra("totalPages", 3)
				.putExtra("recordingPath", dir).putExtra("recordingId", Integer.valueOf(8)).putExtra("fromHomeScreen", true)).setup().get();
		// The main looper runs 100 ms at a time until the repair toast has shown; the corrupt-file
		// toast came before it.
		waitUntil(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return ShadowToast.showedToast(replay.getString(R.string.rec_fixed));
		});
		assertTrue(ShadowToast.showedToast(replay.getString(R.string.error_corrupt_rec_json)));
		Recording fixed = new JsonizerImpl().decodeRecording(FileUtils.readFileToString(new File(dir + "/JSON/events.json"), "UTF-8"));
		// The repair gives the text resource id 1 and points the text event at it; that event is
		// index 2, after the two page events.
		assertEquals(1, (int) fixed.getResources().get(1).getId());
		assertEquals(1, (int) ((EventCreateText) fixed.getEvents().get(2)).getResourceID());

		// reloaded, the text appears
		waitForPlay(replay);
		replay.findViewById(R.id.pauseButton).performClick();
		seek(replay, 500);
		DrawViewReplay board = replay.findViewById(R.id.drawViewReplay);
		assertTrue(board.getImageResources().get(0) instanceof TextResourceState);
		// Read at the same offset from the text box as (185, 55) in the first test, where the
		// background colour shows.
		assertEquals(Color.YELLOW, rendered(board, 85, 55));
	}

	@Test
	public void eventsThatCannotBeReplayedStopTheReplayWithAMessage() throws Exception {
		// Two events the replay cannot carry out: an image whose resource 5 is not listed, and an
		// EventClearAllText. Each is paired by index with its expected message.
		String[] events = {
				"{\"resourceID\":5,\"x\":0.0,\"y\":0.0,\"width\":8.0,\"height\":8.0,\"rotation\":0.0,\"startTime\":100,\"type\":\"EventCreateImage\"}",
				"{\"pageId\":1,\"startTime\":100,\"type\":\"EventClearAllText\"}"};
		int[] messages = {R.string.error_replay_files_missing, R.string.error_replay_new_version};
		for (int i = 0; i < events.length; i++) {
			String dir = saveRecording(9, page(1, 0) + events[i] + "," + stroke("EventPenDraw", 200, 10, 20, 200, 50, 0), "", 1000);
			ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, new Intent().putExtra("totalPages", 3).putExtra("recordingPath", dir)
					.putExtra("recordingId", Integer.valueOf(9)).putExtra("fromHomeScreen", true)).setup().get();
			// The automatic play meets the event after two of its 50 ms ticks, which run in real time:
			// too soon to pause before it. Wait until the board has shown and the play has stopped.
			View board = replay.findViewById(R.id.replayBoardAndControlsLayout);
			View play = replay.findViewById(R.id.playButton);
			waitUntil(() -> {
				ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
				return board.getVisibility() == View.VISIBLE && play.getVisibility() == View.VISIBLE;
			});
			assertEquals(replay.getString(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// dragged past the event, the replay stays stopped there
			seek(replay, 500);
			// The stroke after the bad event, at 200–400, would have been drawn by 500; no ink at
			// x 40 shows the board stayed where play stopped.
			assertFalse(ink((DrawViewReplay) replay.findViewById(R.id.drawViewReplay), 40, 200));
		}
	}

	@Test
	public void publicRecordingDownloadsThenReplays() throws Exception {
		StubServer.reset();
		// Public recordings are stored under PATH_TO_REPLAY_EXTERNAL_RECS by server id, 1 here,
		// and the audio length is registered for that path before it exists.
		registerAudio(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/1/audio/audio.m4a", 3000);
		// as RecordingDetailsActivity.startReplay() sends it for a public recording
		Intent intent = new Intent().putExtra("totalPages", 3).putExtra("PUBLIC_REC_UUID", PYTHAGORAS)
				.putExtra("fromHomeScreen", true);
		ActivityController<ReplayActivity> first = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
		// The activity only records the start of the download service; running it writes the
		// events, a resource image and the audio, and fills the database row.
		Intent download = runStartedService();
		assertTrue(download.getBooleanExtra("EXTERNAL_REC", false));
		assertEquals(PYTHAGORAS, download.getStringExtra("RECORDING_UUID"));
		String dir = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/1";
		assertTrue(new File(dir + "/JSON/events.json").isFile());
		assertTrue(new File(dir + "/resources/img0.png").isFile());
		assertTrue(new File(dir + "/audio/audio.m4a").isFile());
		ReplayFromServerExternalRec row = new RecordingsDatabaseHandler(first.get()).getReplayFromServerExternalRecByUuid(PYTHAGORAS);
		assertEquals(3, (int) row.getSyncStatus());
		assertEquals(1L, (long) row.getRecServerId());
		assertEquals("Pythagoras in three strokes", row.getRecServerTitle());

		ReplayActivity replay = first.get();
		waitForPlay(replay);
		replay.findViewById(R.id.pauseButton).performClick();
		assertEquals("Pythagoras in three strokes", title(replay));
		// 2800 is just before the end of the 3000 ms audio, so all three strokes are drawn.
		seek(replay, 2800);
		DrawViewReplay board = replay.findViewById(R.id.drawViewReplay);
		assertTrue(ink(board, 300, 608));
		assertTrue(ink(board, 192, 400));
		assertTrue(ink(board, 416, 400));
		assertEquals(1, board.getImageResources().size());
		// Torn down so its timer stops before the second activity starts.
		first.pause().stop().destroy();

		// downloaded once: a second replay starts at once, without a download
		ReplayActivity again = Robolectric.buildActivity(ReplayActivity.class, intent).setup().get();
		waitForPlay(again);
		// The second activity records no service start; it replays from the row and the files left
		// by the first download.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("Pythagoras in three strokes", title(again));
	}

	@Test
	public void deletedRecordingSaysSo() throws Exception {
		StubServer.reset();
		// The owner deletes the recording on the server before the app asks for it.
		server("DELETE", "/rest/v1/presentation/" + WATER_CYCLE, login("bob@users.example", "bob-pass"), null);
		Intent intent = new Intent().putExtra("totalPages", 3).putExtra("PUBLIC_REC_UUID", WATER_CYCLE)
				.putExtra("fromHomeScreen", true);
		ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup().get();
		runStartedService();
		waitUntil(() -> true);
		assertEquals(replay.getString(R.string.error_replay_recording_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The row for the UUID is left at sync status 1, not the 3 recorded after the complete
		// download above.
		assertEquals(1, (int) new RecordingsDatabaseHandler(replay).getReplayFromServerExternalRecByUuid(WATER_CYCLE).getSyncStatus());
	}

	@Test
	public void privateRecordingFromALinkAsksForItsPassword() throws Exception {
		StubServer.reset();
		// The owner makes the recording private with an access token; that token is then the
		// password the download needs.
		server("PUT", "/rest/v1/presentation", login("alice@users.example", "alice-pass"),
				"{\"uuid\":\"" + PYTHAGORAS + "\",\"title\":\"Pythagoras in three strokes\",\"description\":\"d\",\"visibility\":\"PRIVATE\",\"accessToken\":\"sesame\"}");
		registerAudio(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/1/audio/audio.m4a", 3000);

		// not downloaded yet: the download is refused until the password comes with it
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://replay.app.example/watch/" + PYTHAGORAS));
		ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, link).setup().get();
		runStartedService();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recPasswordTxt) != null);
		AlertDialog pwd = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(pwd.isShowing());
		View pwdText = pwd.findViewById(R.id.recPasswordTxt);
		// Animations are cleared first, so any found after the wrong password come from the
		// refusal.
		shadowOf(pwdText).clearAnimations();
		enterPassword(pwd, "nope");
		// The typed password travels to the service in the intent, as REC_PASSWORD.
		assertEquals("nope", runStartedService().getStringExtra("REC_PASSWORD"));
		waitUntil(() -> true);
		assertTrue(pwd.isShowing());
		// After a refusal the dialog stays open with OK enabled for another try, and the field is
		// animated.
		assertTrue(pwd.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertFalse(shadowOf(pwdText).getAnimations().isEmpty());
		enterPassword(pwd, "sesame");
		runStartedService();
		waitForPlay(replay);
		assertFalse(pwd.isShowing());
		assertEquals("Pythagoras in three strokes", title(replay));

		// downloaded: opening the app's own link checks the right to watch it first; cancel ends it
		link = new Intent(Intent.ACTION_VIEW, Uri.parse("lensoocreate://watch/" + PYTHAGORAS));
		Robolectric.buildActivity(ReplayActivity.class, link).setup();
		waitUntil(() -> ShadowDialog.getLatestDialog() != pwd && ShadowDialog.getLatestDialog().findViewById(R.id.recPasswordTxt) != null);
		// No service start is recorded, so the password check happens before any download.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> true);
		assertEquals(replay.getString(R.string.error_password_download_files),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void playlistPlaysItsItemsOneAfterAnother() throws Exception {
		StubServer.reset();
		registerAudio(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/1/audio/audio.m4a", 3000);
		registerAudio(GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/2/audio/audio.m4a", 4000);
		ArrayList<RecordingMeta> items = new ArrayList<RecordingMeta>();
		items.add(item(1, PYTHAGORAS, "Pythagoras in three strokes", 3000));
		items.add(item(2, WATER_CYCLE, "The water cycle", 4000));
		// as PlaylistActivity's play-all sends it
		Intent intent = new Intent().putExtra("totalPages", 3).putExtra("PLAYLIST", true).putExtra("PLAYLIST_TITLE", "Basics")
				.putExtra("PLAYLIST_CREATOR", "Alice Archer").putParcelableArrayListExtra("PLAYLIST_RECS", items)
				.putExtra("fromHomeScreen", true);
		ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
		ReplayActivity replay = controller.get();
		// One download service is started per playlist item, in playlist order.
		assertEquals(PYTHAGORAS, runStartedService().getStringExtra("RECORDING_UUID"));
		assertEquals(WATER_CYCLE, runStartedService().getStringExtra("RECORDING_UUID"));
		assertEquals(View.VISIBLE, replay.findViewById(R.id.replayRightDrawerBtn).getVisibility());
		assertEquals("Basics", ((TextView) replay.findViewById(R.id.replayPlaylistTitle)).getText().toString());
		assertEquals("Alice Archer", ((TextView) replay.findViewById(R.id.replayPlaylistCreator)).getText().toString());
		ListView list = replay.findViewById(R.id.replayPlaylistView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2", ((TextView) row.findViewById(R.id.replayPlaylistItemNumber)).getText().toString());
		assertEquals("The water cycle", ((TextView) row.findViewById(R.id.replayPlaylistItemTitle)).getText().toString());
		// The 4000 ms duration is shown as minutes and seconds.
		assertEquals("00:04", ((TextView) row.findViewById(R.id.replayPlaylistItemDuration)).getText().toString());

		waitForPlay(replay);
		assertEquals("Pythagoras in three strokes", title(replay));
		SeekBar bar = replay.findViewById(R.id.replaySeekBar);
		// Setting the bar to its maximum ends the first item, which opens the next.
		bar.setProgress(bar.getMax());
		// the end of one item plays the next
		waitUntil(() -> title(replay).equals("The water cycle"));
		waitForPlay(replay);
		replay.findViewById(R.id.pauseButton).performClick();
		seek(replay, 3500);
		DrawViewReplay board = replay.findViewById(R.id.drawViewReplay);
		assertTrue(ink(board, 512, 640));
		assertTrue(ink(board, 512, 288));
		// (192, 400) is inked in the first item; finding it blank shows the board was cleared for
		// the second.
		assertFalse(ink(board, 192, 400));
		assertEquals(1, ((ReplayPlaylistItemsAdapter) list.getAdapter()).getSelectedItemPosition());

		// tapping an item plays it
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitUntil(() -> title(replay).equals("Pythagoras in three strokes"));
		waitForPlay(replay);
		assertEquals(0, ((ReplayPlaylistItemsAdapter) list.getAdapter()).getSelectedItemPosition());
		// The replay's timer outlives the test: left playing, the item would end during a later
		// test and open the next one, whose files are gone by then, with an error dialog.
		controller.pause().stop().destroy();
	}

	/**
	 * Two events at time t: create a 320x240 page with a solid background, then make it active.
	 * The trailing comma lets the next event follow directly.
	 */
	private static String page(int id, long t) {
		return "{\"pageID\":" + id + ",\"color\":-1,\"backgroundType\":\"solid\",\"x\":0.0,\"y\":0.0,\"width\":320.0,\"height\":240.0,\"startTime\":" + t
				+ ",\"type\":\"EventCreatePage\"},{\"pageID\":" + id + ",\"startTime\":" + t + ",\"type\":\"EventSetActivePage\"},";
	}

	/** Five points 50 ms apart, from (x, y) in steps of (dx, dy). */
	private static String stroke(String type, long t, int weight, float x, float y, float dx, float dy) {
		// endTime is t + 200, the time of the fifth point. For example, stroke("EventPenDraw",
		// 200, 10, 20, 200, 50, 0) gives points (20, 200) to (220, 200) at 200, 250 … 400, with
		// strokeWeight 10.0.
		StringBuilder s = new StringBuilder("{\"endTime\":" + (t + 200) + ",\"sequence\":[");
		for (int i = 0; i < 5; i++)
			s.append(i > 0 ? "," : "").append("{\"x\":" + (x + i * dx) + ",\"y\":" + (y + i * dy) + ",\"t\":" + (t + i * 50) + "}");
		return s + "],\"strokeColor\":-16777216,\"strokeWeight\":" + weight + ".0,\"startTime\":" + t + ",\"type\":\"" + type + "\"}";
	}

	/** A saved recording (320x240) in the app's format, with its audio registered for the player. */
	private static String saveRecording(int id, String events, String resources, int audioMs) throws Exception {
		// The decoded recording is written by JSONGeneratorForDrawing, so events.json is saved as
		// the app saves it, under PATH_TO_SAVED_RECS/id.
		new JSONGeneratorForDrawing().generateJSONForDrawing(new JsonizerImpl().decodeRecording(
				"{\"title\":\"t\",\"width\":320,\"height\":240,\"duration\":" + audioMs + ",\"events\":[" + events
						+ "],\"resources\":[" + resources + "]}"), id, false);
		String dir = GlobalConstants.PATH_TO_SAVED_RECS + "/" + id;
		// The audio file only has to exist; its length for playback comes from registerAudio, not
		// from its bytes.
		FileUtils.writeByteArrayToFile(new File(dir + "/audio/audio.wav"), new byte[44]);
		new File(dir + "/resources").mkdirs();
		registerAudio(dir + "/audio/audio.wav", audioMs);
		return dir;
	}

	private static void registerAudio(String path, int ms) {
		// Robolectric's player needs media info registered for each data source it is given; this
		// sets the duration reported for the path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private static void writePng(String path, int color) throws Exception {
		// A one-colour 16x16 image, so wherever the board scales it, the image box shows only that
		// colour.
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static RecordingMeta item(int serverId, String uuid, String title, long duration) {
		RecordingMeta r = new RecordingMeta();
		r.setId(serverId);
		r.setUuid(uuid);
		r.setTitle(title);
		r.setDuration(duration);
		r.setIsExternalRecording(2);
		return r;
	}

	/** Runs the next service the app started, as Android would, and hands back its intent. */
	private static Intent runStartedService() throws Exception {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GetRecordingFilesFromServerService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is protected, so it is called by reflection on a created service, on the
		// test thread.
		Method handle = GetRecordingFilesFromServerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildIntentService(GetRecordingFilesFromServerService.class, started).create().get(), started);
		return started;
	}

	/** Starts the replay, waits for the board and the automatic play, then pauses it. */
	private static ReplayActivity startAndPause(Intent intent) {
		ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup().get();
		waitForPlay(replay);
		replay.findViewById(R.id.pauseButton).performClick();
		return replay;
	}

	/** The board shows and plays by itself a while after the recording has loaded. */
	private static void waitForPlay(ReplayActivity replay) {
		View pause = replay.findViewById(R.id.pauseButton);
		waitUntil(() -> {
			// Each poll advances the main looper by 700 ms; the pause button shows once play has
			// begun.
			ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
			return pause.getVisibility() == View.VISIBLE;
		});
		assertEquals(View.VISIBLE, replay.findViewById(R.id.replayBoardAndControlsLayout).getVisibility());
	}

	/** Drags the seek bar to the position, as a user does. */
	private static void seek(ReplayActivity replay, int to) {
		SeekBar bar = replay.findViewById(R.id.replaySeekBar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// Tracking starts and stops around setProgress, so the listener sees a whole drag, not
		// just a progress change.
		l.onStartTrackingTouch(bar);
		bar.setProgress(to);
		l.onStopTrackingTouch(bar);
		waitUntil(() -> true);
	}

	private static void enterPassword(AlertDialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.recPasswordTxt)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String title(ReplayActivity replay) {
		return ((TextView) replay.findViewById(R.id.replayRectitleTxt)).getText().toString();
	}

	private static boolean ink(DrawViewReplay board, float x, float y) {
		// Strokes and erasing are read as alpha in the pen bitmap; images, shapes and text are
		// checked with rendered instead.
		return Color.alpha(board.getmRedoUndoPenBitmap().getPixel((int) (x * board.getAdjustX()), (int) (y * board.getAdjustY()))) > 0;
	}

	/** The colour of the board as drawn, at a point of the recording. */
	private static int rendered(DrawViewReplay board, float x, float y) {
		// The view is drawn onto white, so anything transparent on the board reads as Color.WHITE,
		// as at (240, 60) on page 2.
		Bitmap b = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		board.draw(new Canvas(b));
		return b.getPixel((int) (x * board.getAdjustX()), (int) (y * board.getAdjustY()));
	}

	/** Logs in to the stub server and hands back the ticket. */
	private static String login(String email, String password) throws Exception {
		String body = server("POST", "/ws/user/authenticate", null, "email=" + email + "&password=" + password);
		// The regex keeps the jsessioncookie value from the JSON body; if that key is missing, the
		// whole body is returned unchanged.
		return body.replaceAll(".*\"jsessioncookie\":\"([^\"]+)\".*", "$1");
	}

	private static String server(String method, String path, String ticket, String body) throws Exception {
		StubServer.ensureStarted();
		// Each request must answer 200 or the test fails; a ticket, when given, goes in the
		// Auth-Token header.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example" + path).openConnection();
		c.setRequestMethod(method);
		if (ticket != null)
			c.setRequestProperty("Auth-Token", ticket);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
