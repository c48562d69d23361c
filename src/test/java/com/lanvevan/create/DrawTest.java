/*
 * Robolectric tests that drive DrawActivity through its buttons, popups and dialogs, then check
 * the recording's event list and the files written under the temp and saved-recording folders.
 * open() builds and sets up the activity, remembers its controller for teardown and stores it in
 * a. Touch helpers send gestures to the DrawView of the page being shown. The event list is read
 * by reflection on the activity's recording field. Saving, previewing and leaving start an
 * IntentService that runService() must run by hand before the next dialog or screen appears.
 * idle() and tick() push the main looper forward so posted work and the one-second ticker run.
 */
package com.lanvevan.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.activities.RecordingDetailsActivity;
import com.lanvevan.create.activities.RecordingsBrowserActivity;
import com.lanvevan.create.activities.ReplayActivity;
import com.lanvevan.create.dto.PenColor;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.services.ConvertDocumentToImages;
import com.lanvevan.create.services.WAVAudioConverterService;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.JSONGeneratorForDrawing;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.views.DrawView;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.EventClearAllImages;
import com.lanvevan.present.dto.shared.EventClearAllPenDraw;
import com.lanvevan.present.dto.shared.EventClearPath;
import com.lanvevan.present.dto.shared.EventCreateImage;
import com.lanvevan.present.dto.shared.EventCreatePage;
import com.lanvevan.present.dto.shared.EventCreateShape;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.EventLaserPointer;
import com.lanvevan.present.dto.shared.EventPenDraw;
import com.lanvevan.present.dto.shared.EventPenErase;
import com.lanvevan.present.dto.shared.EventSetActivePage;
import com.lanvevan.present.dto.shared.EventTransformPage;
import com.lanvevan.present.dto.shared.EventTransformShape;
import com.lanvevan.present.dto.shared.PageBackgroundType;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.ResourceImage;
import com.lanvevan.present.dto.shared.ResourceShape;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Making a recording: DrawActivity as the browser starts it (no extras) or as the edit path does
 * (RECORDING_TITLE = id, MESSENGER). Pages are 920 x 600; the microphone's clock is real time.
 */
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class DrawTest extends AppTestSupport {

	/**
	 * Root of the working folders the tests inspect: audio/temp, JSON/temp, pagesSnapshots/temp
	 * and resources/temp. Leaving without saving removes the whole folder.
	 */
	private static final String TEMP = GlobalConstants.PATH_TO_TEMP;
	/**
	 * Shared by the shadows that report started services and popup windows, and by the database
	 * handlers the tests create.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each controller open() has built, in order of opening, so that teardown can destroy every
	 * activity a test opened.
	 */
	private final List<ActivityController<DrawActivity>> started = new ArrayList<>();
	private DrawActivity a; // the one opened last

	@After
	public void stopMicrophones() {
		// Destroying every opened activity after each test stops its recording and its ticker, so
		// none of them runs on into the next test.
		started.forEach(ActivityController::destroy);
	}

	@Test
	public void recordTogglesTheMicrophoneAndDrawingAndTheTimerCounts() throws Exception {
		StubServer.ensureStarted();
		RecordingsBrowserActivity browser = Robolectric.buildActivity(RecordingsBrowserActivity.class).setup().get();
		tap(browser.findViewById(R.id.createNewRecBtn));
		Intent intent = shadowOf(browser).getNextStartedActivity();
		// The browser's create button starts DrawActivity with no extras, the same intent that
		// newRec() builds.
		assertNull(intent.getExtras());
		// Every microphone sample is 0x0102, so the first bytes of the raw and WAV files show
		// their byte order.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (short) 0x0102);
				return size;
			}
		});
		open(intent);
		CompoundButton record = a.findViewById(R.id.toggleRecordButton);
		// This stroke is made before recording starts and is not kept. The count of 2 below is the
		// strokes at 145 and 156; the one at 151 falls in the pause.
		stroke();
		// Taken just before recording starts; the elapsed time from here bounds how much audio can
		// exist.
		long start = System.nanoTime();
		tap(record);
		assertTrue(record.isChecked());
		stroke();
		Thread.sleep(1100);
		// After 1.1 s of real time, one tick lets the ticker show the elapsed whole second.
		tick();
		assertEquals("00:01", text(R.id.timer));
		tap(record);
		assertFalse(record.isChecked());
		stroke();
		Thread.sleep(600);
		tick();
		// The 600 ms pause is not counted, so the timer still reads one second.
		assertEquals("00:01", text(R.id.timer));
		tap(record);
		stroke();
		assertEquals(2, all(EventPenDraw.class).size());
		Thread.sleep(500);
		// Saving stops recording, which the unchecked button below shows, and starts the WAV
		// converter service.
		tap(R.id.saveImageBtn);
		long ms = (System.nanoTime() - start) / 1000000;
		assertFalse(record.isChecked());
		runService(WAVAudioConverterService.class);

		// 32 bytes a millisecond recorded, the pause (over 600 ms) left out
		byte[] raw = Files.readAllBytes(new File(TEMP + "/audio/temp/audio.raw").toPath());
		byte[] wav = Files.readAllBytes(new File(TEMP + "/audio/temp/audio.wav").toPath());
		// At 16,000 samples/s and 2 bytes a sample, one millisecond is 32 bytes. At least 1100 +
		// 500 ms was recorded, so the length lies between 1400 ms and the elapsed time minus the
		// 600 ms pause.
		assertTrue(raw.length / 32 > 1400 && raw.length / 32 < ms - 600);
		// The WAV file is the raw bytes behind a 44-byte header.
		assertEquals(44 + raw.length, wav.length);
		// big-endian in audio.raw, little-endian in the WAV
		assertEquals(list(1, 2, 2, 1, 0x80, 0x3e), list(raw[0] + 0, raw[1] + 0, wav[44] + 0, wav[45] + 0, wav[24] & 0xff, wav[25] + 0));
	}

	@Test
	public void penHighlighterEraserLaserAndClearMakeTheirEvents() {
		record();
		tap(R.id.penColorSelector);
		((SeekBar) popup().findViewById(R.id.penSizeSeekBar)).setProgress(20);
		// Taps colour 12 of the pen grid; pick() returns its PenColor value, which the stroke's
		// event must carry.
		int blue = pick(R.id.penColorGridView, 12);
		stroke();
		EventPenDraw pen = last(EventPenDraw.class);
		// Three points, one for each of the down, move and up events of stroke().
		assertEquals(list(blue, 20.0, 3), list(pen.getStrokeColor(), pen.getStrokeWeight(), pen.getSequence().size()));
		tap(R.id.penColorSelector);
		tapPopup(R.id.highlighterModeBtn);
		stroke();
		// In highlighter mode the pen colour keeps its low 24 bits (RGB) and is OR'd with the
		// HIGLIGHTER resource colour.
		assertEquals(blue & 0xFFFFFF | a.getResources().getColor(R.color.HIGLIGHTER), (int) last(EventPenDraw.class).getStrokeColor());

		tap(R.id.eraserImageView);
		((SeekBar) popup().findViewById(R.id.eraserSizeSeekBar)).setProgress(40);
		tapPopup(R.id.eraserBtn);
		stroke();
		// The eraser's event carries the width set on its seek bar.
		assertEquals(40.0, last(EventPenErase.class).getStrokeWeight(), 0);

		tap(R.id.laserImageView);
		stroke();
		// the dot is 30 px above the finger
		assertEquals(50f, last(EventLaserPointer.class).getSequence().get(0).getY(), 0);
		// Hover actions are routed through dispatchGenericMotionEvent by gesture(). Together they
		// add a second laser event, so the pointer also follows a hovering stylus.
		gesture(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_EXIT);
		assertEquals(2, all(EventLaserPointer.class).size());
		// Tapping the laser button again leaves laser mode. Choosing pen mode then gives back the
		// plain pen colour with no highlighter bits.
		tap(R.id.laserImageView);
		tap(R.id.penColorSelector);
		tapPopup(R.id.penModeBtn);
		stroke();
		assertEquals(blue, (int) last(EventPenDraw.class).getStrokeColor());

		tap(R.id.eraserImageView);
		tapPopup(R.id.clearAllPenBtn);
		// The clear needs the positive button of its alert dialog; the event names page 1, and
		// undo is disabled afterwards.
		confirm();
		assertEquals(1, (int) last(EventClearAllPenDraw.class).getPageId());
		assertFalse(a.findViewById(R.id.undoButton).isEnabled());
	}

	@Test
	public void undoAndRedoFollowTheStackAndItsBounds() {
		record();
		View undo = a.findViewById(R.id.undoButton), redo = a.findViewById(R.id.redoButton);
		// A fresh page has nothing to undo or redo.
		assertFalse(undo.isEnabled() || redo.isEnabled());
		stroke();
		stroke();
		List<EventPenDraw> pens = all(EventPenDraw.class);
		assertTrue(undo.isEnabled() && !redo.isEnabled());
		tap(undo);
		// Undo records an EventClearPath pointing at the newest stroke's event id.
		assertEquals(pens.get(1).getId(), last(EventClearPath.class).getPathEventId());
		assertTrue(redo.isEnabled());
		tap(undo);
		// Only two strokes exist, so this third undo adds no event: the count stays at 2 and undo
		// turns off.
		tap(undo);
		assertEquals(pens.get(0).getId(), last(EventClearPath.class).getPathEventId());
		assertEquals(2, all(EventClearPath.class).size());
		assertFalse(undo.isEnabled());

		tap(redo);
		// Redo adds a new EventPenDraw with the undone stroke's points; its third point has x =
		// 200.
		assertEquals(pens.get(0).getSequence().get(2).getX(), last(EventPenDraw.class).getSequence().get(2).getX());
		// drawn again, the stroke ends at its last point, as drawn live
		ShadowCanvas undoLayer = shadowOf(drawView().getmRedoUndoPenCanvas());
		RectF bounds = new RectF();
		undoLayer.getDrawnPath(undoLayer.getPathPaintHistoryCount() - 1).computeBounds(bounds, true);
		// 200 is the x of the stroke's last point, 20 + 90 * 2.
		assertEquals(200f, bounds.right, 0);
		tap(redo);
		tap(redo);
		// Two original strokes plus two redone ones; the third redo had nothing left to bring
		// back.
		assertEquals(4, all(EventPenDraw.class).size());
		assertFalse(redo.isEnabled());
		tap(undo);
		// Undo after redo clears the redone stroke's own new event.
		assertEquals(last(EventPenDraw.class).getId(), last(EventClearPath.class).getPathEventId());
		// a new stroke drops what could be redone
		stroke();
		assertFalse(redo.isEnabled());

		// 22 strokes went on the stack: 15 can be undone, the 7 oldest are drawn for good on the page
		for (int i = 0; i < 20; i++) {
			stroke();
		}
		int undone = 0;
		// Counts the taps until undo turns itself off.
		for (; undo.isEnabled(); undone++) {
			tap(undo);
		}
		assertEquals(15, undone);
		// The strokes that fell off the undo stack are painted onto the page's permanent canvas.
		assertEquals(7, shadowOf(drawView().getmCanvas()).getPathPaintHistoryCount());
	}

	@Test
	public void pagesAreAddedAndTurnedWithTheirEventsAndThumbnails() {
		open(newRec());
		// The first page's creation event exists as soon as the activity opens, before anything is
		// recorded.
		EventCreatePage first = (EventCreatePage) events().get(0);
		assertEquals(list(1, 920f, 600f, a.getResources().getColor(R.color.WHITE), PageBackgroundType.solid),
				list(first.getPageID(), first.getWidth(), first.getHeight(), first.getColor(), first.getBackgroundType()));
		assertEquals("1/1", text(R.id.pageCounterTextView));
		tap(R.id.toggleRecordButton);
		stroke();
		tap(R.id.nextPageBtn);
		stroke();
		assertEquals("2/2", text(R.id.pageCounterTextView));
		// each page's events come before what is drawn on it
		assertEquals(list("EventCreatePage", "EventSetActivePage", "EventPenDraw", "EventCreatePage", "EventSetActivePage",
				"EventPenDraw"), names(events()));
		EventCreatePage second = last(EventCreatePage.class);
		assertEquals(list(2, 920f, 2), list(second.getPageID(), second.getWidth(), last(EventSetActivePage.class).getPageID()));
		// Moving on from page 1 writes its thumbnail, 1.png.
		assertTrue(new File(TEMP + "/pagesSnapshots/temp/1.png").length() > 0);

		tap(R.id.prevPageBtn);
		assertEquals("1/2", text(R.id.pageCounterTextView));
		assertEquals(1, (int) last(EventSetActivePage.class).getPageID());
		// Moving back from page 2 writes 2.png.
		assertTrue(new File(TEMP + "/pagesSnapshots/temp/2.png").length() > 0);
		// Going back from page 1 does nothing. The next tap returns to page 2 without creating it
		// again: 2 creates, and 4 activations (the initial one, next, prev, next).
		tap(R.id.prevPageBtn);
		tap(R.id.nextPageBtn);
		assertEquals("2/2", text(R.id.pageCounterTextView));
		assertEquals(list(2, 2, 4), list(last(EventSetActivePage.class).getPageID(), all(EventCreatePage.class).size(),
				all(EventSetActivePage.class).size()));
		// Child index 1 of the flipper is the second page.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.drawingBoardViewFlipper)).getDisplayedChild());
	}

	@Test
	public void backgroundColourAndBoards() {
		open(newRec());
		tap(R.id.bgColorSelector);
		// Colour 12 of the background grid becomes a solid background; a solid background has no
		// resource id.
		int blue = pick(R.id.bgColorGridView, 12);
		EventTransformPage solid = last(EventTransformPage.class);
		assertEquals(list(1, blue, PageBackgroundType.solid, null, 600f),
				list(solid.getPageID(), solid.getColor(), solid.getBackgroundType(), solid.getResourceID(), solid.getHeight()));
		// The colour is applied to both the page view's background and the DrawView.
		assertEquals(blue, ((ColorDrawable) page().getBackground()).getColor());
		assertEquals(blue, drawView().getBgColor());

		tap(R.id.bgColorSelector);
		// Choosing a board keeps the colour and switches to an image background. The board file is
		// copied to resources/temp as resource 0.
		tapPopup(R.id.ImageView05);
		EventTransformPage board = last(EventTransformPage.class);
		assertEquals(list(blue, PageBackgroundType.image, 0), list(board.getColor(), board.getBackgroundType(), board.getResourceID()));
		assertEquals("board_graph.png", ((ResourceImage) rec().getResources().get(0)).getFilename());
		assertTrue(new File(TEMP + "/resources/temp/board_graph.png").length() > 0);
		assertNotNull(((ImageView) page().findViewById(R.id.bgImageView)).getDrawable());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shapesGetTheirResourceAndEventsWithTheChosenColours() {
		open(newRec());
		tap(R.id.shapeSelector);
		tapPopup(R.id.shapeFillColorBtn);
		int fill = pick(R.id.shapeColorsGridView, 12);
		tapPopup(R.id.shapeStrokeColorBtn);
		// Fill is colour 12 and stroke is colour 5 of the shape colour grid.
		int stroke = pick(R.id.shapeColorsGridView, 5);
		tapPopup(R.id.shapesArrowBtn);
		// Item 1 of the arrows category; pick() returns 0 here because shape items are not
		// PenColor.
		pick(R.id.shapeGridView, 1);

		assertEquals("shape_double_arrow.svg", ((ResourceShape) rec().getResources().get(0)).getFilename());
		assertTrue(new File(TEMP + "/resources/temp/shape_double_arrow.svg").length() > 0);
		List<Event> events = events();
		// The creation event is second-to-last, just before its transform.
		EventCreateShape create = (EventCreateShape) events.get(events.size() - 2);
		// a third of the page high, in its middle
		assertEquals(list(0, 360f, 200f, 200.0, 200.0, stroke, fill), list(create.getResourceID(), create.getX(), create.getY(),
				create.getWidth(), create.getHeight(), create.getStrokeColor(), create.getFillColor()));
		// replay shows a shape once a transform gives it its size
		EventTransformShape transform = (EventTransformShape) events.get(events.size() - 1);
		assertEquals(list(0, 200.0, 1.0, stroke, fill, 200.0), list(transform.getResourceID(), transform.getWidth(),
				transform.getAlpha(), transform.getStrokeColor(), transform.getFillColor(), transform.getSequence().get(0).getWidth()));
		assertEquals(1, resources().getChildCount());
		// the shape fills its box: its fill reaches the right-hand arrow head
		View shape = resources().getChildAt(0);
		// The shape view is laid out at the event's 200 x 200 size before it is drawn.
		int box = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
		shape.measure(box, box);
		shape.layout(0, 0, 200, 200);
		Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shape.draw(new Canvas(shown));
		// (30, 100) and (170, 100) lie near the left and right ends of the middle row; both must
		// show the fill colour.
		assertEquals(list(fill, fill), list(shown.getPixel(30, 100), shown.getPixel(170, 100)));
	}

	@Test
	public void imagesFromGalleryCameraAndRecentStrip() throws Exception {
		// Makes decoding fail on data that is not an image, which the notes.txt import relies on.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		// A real 1000 x 500 PNG, so proportions can be checked after scaling.
		ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", photo);
		open(newRec());
		tap(R.id.importImagesView);
		tapPopup(R.id.bgGalleryPickerView);
		// The picker's intent is GET_CONTENT; its result carries the file's URI.
		assertEquals(Intent.ACTION_GET_CONTENT, result(new Intent().setData(Uri.fromFile(photo))).getAction());
		// at most half the page, proportions kept, in the middle
		EventCreateImage image = last(EventCreateImage.class);
		// The limit is half the page width, 460; keeping 2:1 gives a height of 230. Centred: x =
		// (920 - 460) / 2 = 230 and y = (600 - 230) / 2 = 185.
		assertEquals(list(0, 230f, 185f, 460.0, 230.0), list(image.getResourceID(), image.getX(), image.getY(),
				image.getWidth(), image.getHeight()));
		assertTrue(new File(TEMP + "/resources/temp/image0.png").length() > 0);

		tap(R.id.importImagesView);
		tapPopup(R.id.bgCameraView);
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// The camera's bitmap comes back in the "data" extra. At 200 x 100 it is under half the
		// page, so its size is kept.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, result(new Intent().putExtra("data", picture)).getAction());
		image = last(EventCreateImage.class);
		assertEquals(list(1, 200.0, 100.0), list(image.getResourceID(), image.getWidth(), image.getHeight()));

		tap(R.id.importImagesView);
		// The recent strip lists the two images imported so far.
		AdapterView<?> recent = popup().findViewWithTag("recentImages");
		assertEquals(2, recent.getCount());
		// Picking image0.png from the strip adds it again as a new resource, id 2, and a third
		// view on the page.
		recent.performItemClick(null, 0, 0);
		assertEquals("image0.png", ((ResourceImage) rec().getResources().get(2)).getFilename());
		assertEquals(2, (int) last(EventCreateImage.class).getResourceID());
		assertEquals(3, resources().getChildCount());

		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		FileUtils.writeStringToFile(notes, "not an image", "UTF-8");
		tap(R.id.importImagesView);
		tapPopup(R.id.bgGalleryPickerView);
		result(new Intent().setData(Uri.fromFile(notes)));
		assertToast(R.string.error_cant_import_image);
		assertEquals(3, rec().getResources().size());
		// A file that does not decode adds no resource and writes no image3.png.
		assertFalse(new File(TEMP + "/resources/temp/image3.png").exists());

		tap(R.id.eraserImageView);
		tapPopup(R.id.clearAllImagesBtn);
		confirm();
		// Clearing all images on page 1 removes every resource view from the page.
		assertEquals(1, (int) last(EventClearAllImages.class).getPageId());
		assertEquals(0, resources().getChildCount());
	}

	@Test
	public void textWithSizeColourTypeAndBackground() {
		open(newRec());
		tap(R.id.TxtBtn);
		RadioGroup types = popup().findViewById(R.id.textFontTypesLayout);
		// The font radio group has four choices; the third is Times New Roman.
		assertEquals(list(4, "Times New Roman"), list(types.getChildCount(), text(types.getChildAt(2))));
		((SeekBar) popup().findViewById(R.id.textFontSizeSeekBar)).setProgress(48);
		tapPopup(R.id.textFontColorBtn);
		int colour = pick(R.id.textFontGridView, 12);
		tapPopup(R.id.textBgColorBtn);
		int background = pick(R.id.textFontGridView, 3);
		types.check(types.getChildAt(2).getId());
		// OK with an empty text field only shows a toast and creates no event.
		tapPopup(R.id.editTextOkBtn);
		assertToast(R.string.fill_out_text_field);
		assertEquals(0, all(EventCreateText.class).size());

		((EditText) popup().findViewById(R.id.editTxtRsrcView)).setText("x = 2");
		tapPopup(R.id.editTextOkBtn);
		EventCreateText text = last(EventCreateText.class);
		assertEquals(list(0, "x = 2", 48.0, colour, background, "Times New Roman"), list(text.getResourceID(), text.getText(),
				text.getFontSize(), text.getFontColor(), text.getBgColor(), text.getFontType()));
		assertTrue(text.getWidth() > 0 && text.getHeight() > 0);
		// Centred across the 920-wide page; the 0.5 tolerance allows for rounding.
		assertEquals((920 - text.getWidth()) / 2, text.getX(), 0.5);
		TextView shown = (TextView) resources().getChildAt(0);
		assertEquals(list("x = 2", background), list(text(shown), ((ColorDrawable) shown.getBackground()).getColor()));
	}

	@Test
	public void pdfPagesBecomePageBackgroundsAndErrorsAreShown() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		docs.mkdirs();
		// Two plain files of 2 and 16 pages, and a 1-page file that opens only with "secret".
		pdf(new File(docs, "two.pdf"), 2, null);
		pdf(new File(docs, "many.pdf"), 16, null);
		pdf(new File(docs, "locked.pdf"), 1, "secret");
		FileUtils.writeStringToFile(new File(docs, "broken.pdf"), "not a pdf", "UTF-8");
		FileUtils.writeStringToFile(new File(docs, "notes.txt"), "not a pdf", "UTF-8");
		open(newRec());
		tap(R.id.filePickerBtn);
		choose("docs");
		// The picker lists only .pdf entries, in name order, so notes.txt is left out.
		assertEquals(list("broken.pdf", "locked.pdf", "many.pdf", "two.pdf"), files());
		tapDialog(R.id.backImageView);
		// The back button moves the picker to the parent folder and shows its path.
		assertEquals(docs.getParent(), text(ShadowDialog.getLatestDialog().findViewById(R.id.currentDirTextView)));
		choose("docs");
		choose("broken.pdf");
		assertToast(R.string.error_pdf_corrupted);
		choose("many.pdf");
		// A 16-page file goes past the page limit: the service runs, a toast appears and no page
		// is added.
		runService(ConvertDocumentToImages.class);
		assertToast(R.string.pdf_pages_limit);
		assertEquals("1/1", text(R.id.pageCounterTextView));

		// The locked file asks for its password in an alert dialog whose view is the EditText.
		importPdf("locked.pdf");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("wrong");
		confirm();
		assertToast(R.string.error_pdf_pwd);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("secret");
		confirm();
		// The accepted password is passed to the conversion service in the PDF_PASSWORD extra.
		assertEquals("secret", runService(ConvertDocumentToImages.class).getStringExtra(ConvertDocumentToImages.PDF_PASSWORD));
		// The locked file's one page becomes page 2.
		assertEquals("2/2", text(R.id.pageCounterTextView));

		importPdf("two.pdf");
		runService(ConvertDocumentToImages.class);
		// two.pdf adds pages 3 and 4.
		assertEquals("4/4", text(R.id.pageCounterTextView));
		List<EventTransformPage> backgrounds = all(EventTransformPage.class);
		assertEquals(3, backgrounds.size());
		for (int i = 0; i < 3; i++) {
			EventTransformPage bg = backgrounds.get(i);
			// Pages 2, 3 and 4 get image backgrounds from resources 0, 1 and 2, each written to
			// resources/temp.
			assertEquals(list(i + 2, i, PageBackgroundType.image), list(bg.getPageID(), bg.getResourceID(), bg.getBackgroundType()));
			assertTrue(new File(TEMP + "/resources/temp/" + ((ResourceImage) rec().getResources().get(i)).getFilename()).length() > 0);
		}
		ImageView shown = page().findViewById(R.id.bgImageView);
		assertNotNull(shown.getDrawable());
		// a portrait (letter) page keeps its proportions in the page's middle, in its event and on the page
		EventTransformPage portrait = backgrounds.get(2);
		assertEquals(612 / 792f, portrait.getWidth() / portrait.getHeight(), 0.01);
		// The height fills the page at 600, so the width is 600 * 612 / 792 ≈ 463.6 and x ≈ (920 -
		// 463.6) / 2 ≈ 228.2.
		assertEquals(list(0f, 600f, (920 - portrait.getWidth()) / 2), list(portrait.getY(), portrait.getHeight(), portrait.getX()));
		ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) shown.getLayoutParams();
		// The image view's width and left margin are the event's width and x, rounded.
		assertEquals(list(Math.round(portrait.getWidth()), Math.round(portrait.getX())), list(place.width, place.leftMargin));
	}

	@Test
	public void savingChecksTheTitleAndWritesWhatReplayReads() throws Exception {
		RecordingsDatabaseHandler db = new RecordingsDatabaseHandler(app);
		// Puts a recording titled "Taken" in the database so the duplicate-title check has
		// something to find.
		db.saveRecording(meta("Taken"));
		record();
		stroke();
		tap(R.id.bgColorSelector);
		// ImageView03 is a board whose file the saved resources hold as board_black.png.
		tapPopup(R.id.ImageView03);
		// Lets some recorded time pass before saving.
		Thread.sleep(300);
		// An empty title keeps the dialog open with an error text.
		save("", R.id.saveRecTxtBtn);
		TextView verdict = ShadowDialog.getLatestDialog().findViewById(R.id.recTitleVerifyText);
		assertEquals(a.getString(R.string.recording_title_empty), text(verdict));
		titleField().setText("Taken");
		tapDialog(R.id.saveRecTxtBtn);
		assertEquals(a.getString(R.string.recording_title_already_exists), text(verdict));
		// The surrounding spaces are trimmed, so the stored title is "Fractions".
		titleField().setText(" Fractions ");
		// Save and publish finishes the activity and opens the details screen with PURPOSE PUBLISH
		// and the new RECORDING_ID.
		tapDialog(R.id.saveAndPublishRecTxtBtn);
		waitUntil(a::isFinishing);

		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(list(RecordingDetailsActivity.class.getName(), "PUBLISH"), list(details.getComponent().getClassName(),
				details.getStringExtra("PURPOSE")));
		int id = details.getIntExtra("RECORDING_ID", -1);
		Recording saved = saved(id);
		RecordingMeta meta = db.getRecordingById(id);
		// The database duration matches the JSON's, and the size is the 920 x 600 page.
		assertEquals(list("Fractions", "Fractions", meta.getDuration(), 920, 600),
				list(meta.getTitle(), saved.getTitle(), saved.getDuration(), saved.getWidth(), saved.getHeight()));
		assertEquals(list("EventCreatePage", "EventSetActivePage", "EventPenDraw", "EventTransformPage"), names(saved.getEvents()));
		// The stroke ends within the saved duration.
		assertTrue(last(saved.getEvents(), EventPenDraw.class).getEndTime() <= saved.getDuration());
		String dir = GlobalConstants.PATH_TO_SAVED_RECS + "/" + id;
		assertAudio(dir + "/audio/audio", saved.getDuration());
		assertTrue(new File(dir + "/resources/board_black.png").length() > 0);
		assertTrue(new File(dir + "/poster/poster.png").length() > 0);
	}

	@Test
	public void leavingAsksAndDontSaveDiscards() throws Exception {
		// With nothing recorded, back finishes at once and the temp folder is gone.
		open(newRec()).onBackPressed();
		assertTrue(a.isFinishing());
		assertFalse(new File(TEMP).exists());

		record();
		stroke();
		Thread.sleep(200);
		// Back after recording first runs the WAV conversion, then shows the save dialog.
		a.onBackPressed();
		runService(WAVAudioConverterService.class);
		Dialog d = ShadowDialog.getLatestDialog();
		tapDialog(R.id.saveDialogCancelBtn);
		// Cancel closes the dialog and leaves the activity open.
		assertFalse(d.isShowing() || a.isFinishing());
		a.onBackPressed();
		runService(WAVAudioConverterService.class);
		// Don't save finishes, deletes the temp folder and stores no database row.
		tapDialog(R.id.dontSaveRecBtn);
		assertTrue(a.isFinishing());
		assertFalse(new File(TEMP).exists());
		assertEquals(0, new RecordingsDatabaseHandler(app).getAllRecordings().size());
	}

	@Test
	public void aSavedRecordingOpensAgainAndRecordingGoesOn() throws Exception {
		record();
		stroke();
		stroke();
		// Undoes the second stroke before saving, so that stroke must not come back on reopening.
		tap(R.id.undoButton);
		tap(R.id.nextPageBtn);
		stroke();
		Thread.sleep(1100);
		save("Lesson", R.id.saveRecTxtBtn);
		waitUntil(a::isFinishing);
		RecordingsDatabaseHandler db = new RecordingsDatabaseHandler(app);
		int id = db.getRecordingByTitle("Lesson").getId();
		Recording first = saved(id);

		Messenger browser = new Messenger(new Handler(Looper.getMainLooper()));
		// The edit path: RECORDING_TITLE holds the id as an int, and MESSENGER is passed through
		// to the details screen.
		open(newRec().putExtra("RECORDING_TITLE", id).putExtra("MESSENGER", browser));
		// Both pages are restored, and page 2 is shown with its one stroke.
		assertEquals("2/2", text(R.id.pageCounterTextView));
		assertEquals(1, shadowOf(drawView().getmCanvas()).getPathPaintHistoryCount());
		tap(R.id.prevPageBtn);
		// the undone stroke stays out
		assertEquals(1, shadowOf(drawView().getmCanvas()).getPathPaintHistoryCount());
		tick();
		// The timer goes on from the saved duration.
		assertEquals(CommonUtils.convertDurationToTimeFormat(first.getDuration()), text(R.id.timer));

		tap(R.id.toggleRecordButton);
		Thread.sleep(1000);
		stroke();
		// null keeps the title already in the field, which the edit path fills with "Lesson".
		save(null, R.id.saveAndPublishRecTxtBtn);
		waitUntil(a::isFinishing);
		assertEquals("Lesson", titleField().getText().toString());
		Intent details = shadowOf(a).getNextStartedActivity();
		// The same id and messenger are handed on, and saving again updates the one database row.
		assertEquals(list(id, browser, 1), list(details.getIntExtra("RECORDING_ID", -1), details.getParcelableExtra("MESSENGER"),
				db.getAllRecordings().size()));
		Recording again = saved(id);
		assertEquals(first.getEvents().size() + 2, again.getEvents().size());
		// New time continues from the saved duration: a stroke made after 1000 ms of recording
		// starts at least that far past it.
		assertTrue(last(again.getEvents(), EventPenDraw.class).getStartTime() >= first.getDuration() + 1000);
		assertAudio(GlobalConstants.PATH_TO_SAVED_RECS + "/" + id + "/audio/audio", again.getDuration());

		// No recording is stored under id + 1, so the activity finishes with the files-missing
		// toast.
		open(newRec().putExtra("RECORDING_TITLE", id + 1));
		assertTrue(a.isFinishing());
		assertToast(R.string.error_opening_rec_files_missing);
	}

	@Test
	public void previewWritesTheTempFilesAndRecordingGoesOnAfterIt() throws Exception {
		open(newRec());
		// Preview with nothing recorded only shows a toast and starts no service.
		tap(R.id.replayButton);
		assertToast(R.string.msg_click_atleast_once);
		assertNull(shadowOf(app).getNextStartedService());

		tap(R.id.toggleRecordButton);
		stroke();
		Thread.sleep(300);
		// Preview stops recording, so it must be toggled on again before more is recorded.
		Recording one = preview();
		long first = one.getDuration();
		assertTrue(first >= 300);
		assertFalse(((CompoundButton) a.findViewById(R.id.toggleRecordButton)).isChecked());

		tap(R.id.toggleRecordButton);
		Thread.sleep(300);
		stroke();
		Recording two = preview();
		assertTrue(two.getDuration() >= first + 300);
		// Event 2 is the first stroke; a second preview keeps its start time.
		assertEquals(one.getEvents().get(2).getStartTime(), two.getEvents().get(2).getStartTime());
		assertTrue(last(two.getEvents(), EventPenDraw.class).getStartTime() >= first + 300);
	}

	@Test
	public void preferencesSetStylusModeAndToolbarSide() {
		open(newRec());
		ViewGroup parent = a.findViewById(R.id.parentLayout);
		// By default the toolbar is the first child, on the left.
		assertEquals(R.id.toolBar, parent.getChildAt(0).getId());
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(R.id.radioLeft, ((RadioGroup) d.findViewById(R.id.radioPreferenceToolBarPos)).getCheckedRadioButtonId());
		((CompoundButton) d.findViewById(R.id.switchPreferenceStylusMode)).setChecked(true);
		((RadioGroup) d.findViewById(R.id.radioPreferenceToolBarPos)).check(R.id.radioRight);
		tapDialog(R.id.preferencesSaveBtn);
		assertToast(R.string.preferences_saved);
		// The setting is kept in the static stylusOnlyMode field.
		assertTrue(DrawActivity.stylusOnlyMode);
		assertEquals(R.id.toolBar, parent.getChildAt(parent.getChildCount() - 1).getId());

		tap(R.id.toggleRecordButton);
		stroke();
		// In stylus mode a finger stroke makes no event, while the stylus gesture below does.
		assertEquals(0, all(EventPenDraw.class).size());
		gesture(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertEquals(1, all(EventPenDraw.class).size());

		// kept for the next recording, also after the app starts again
		DrawActivity.stylusOnlyMode = false;
		open(newRec());
		assertTrue(DrawActivity.stylusOnlyMode);
		parent = a.findViewById(R.id.parentLayout);
		assertEquals(R.id.toolBar, parent.getChildAt(parent.getChildCount() - 1).getId());
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		d = ShadowDialog.getLatestDialog();
		assertEquals(R.id.radioRight, ((RadioGroup) d.findViewById(R.id.radioPreferenceToolBarPos)).getCheckedRadioButtonId());
		CompoundButton stylus = d.findViewById(R.id.switchPreferenceStylusMode);
		assertTrue(stylus.isChecked());
		stylus.setChecked(false);
		tapDialog(R.id.preferencesSaveBtn);
		assertFalse(DrawActivity.stylusOnlyMode);
	}

	@Test
	public void timeLimitWarnsAMinuteBeforeAndStopsTheRecording() throws Exception {
		// a saved recording of 59.5 s
		RecordingMeta meta = new RecordingsDatabaseHandler(app).saveRecording(meta("Long"));
		Recording recording = new Recording();
		// 59.5 s is just under a minute, so half a second more crosses it.
		recording.setDuration(59500L);
		recording.setWidth(920);
		recording.setHeight(600);
		EventCreatePage page = new EventCreatePage();
		page.setPageID(1);
		page.setColor(-1);
		recording.getEvents().add(page);
		// Writes the recording's events.json under its id and creates the resources folder beside
		// it, the files the edit path opens.
		new JSONGeneratorForDrawing().generateJSONForDrawing(recording, meta.getId(), false);
		new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + meta.getId() + "/resources").mkdirs();

		int limit = GlobalConstants.RECORDING_TIME_LIMIT;
		// A limit of 2 gives 120 s and a warning from 60 s on: 59.5 + 0.6 = 60.1 s passes it. The
		// static value is put back in finally.
		GlobalConstants.RECORDING_TIME_LIMIT = 2;
		try {
			open(newRec().putExtra("RECORDING_TITLE", meta.getId()));
			View warning = (View) a.findViewById(R.id.timeRemainingText).getParent();
			CompoundButton record = a.findViewById(R.id.toggleRecordButton);
			tap(record);
			tick();
			assertEquals(list("00:59", View.GONE), list(text(R.id.timer), warning.getVisibility()));
			Thread.sleep(600);
			tick();
			// The warning shows once the recording is a minute from the limit; its close button
			// hides it.
			assertEquals(View.VISIBLE, warning.getVisibility());
			tap(R.id.cancelNotification);
			assertEquals(View.GONE, warning.getVisibility());

			// The duration is now past the whole limit, so the next tick stops recording with a
			// toast and strokes make no events.
			GlobalConstants.RECORDING_TIME_LIMIT = 1;
			tick();
			assertToast(R.string.rec_limit_reached);
			assertFalse(record.isChecked());
			stroke();
			assertEquals(0, all(EventPenDraw.class).size());
			ShadowToast.reset();
			// Toggling again is refused with the same toast.
			tap(record);
			assertToast(R.string.rec_limit_reached);
			assertFalse(record.isChecked());
		} finally {
			GlobalConstants.RECORDING_TIME_LIMIT = limit;
		}
	}

	/**
	 * setup() creates, starts and resumes the activity; idle() then runs what it posted. The
	 * result becomes a, which the other helpers use.
	 */
	private DrawActivity open(Intent intent) {
		ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, intent).setup();
		started.add(controller);
		idle();
		return a = controller.get();
	}

	/**
	 * Has no extras, the intent the browser uses for a new recording.
	 */
	private Intent newRec() {
		return new Intent(app, DrawActivity.class);
	}

	private void record() {
		open(newRec());
		tap(R.id.toggleRecordButton);
	}

	// the save button, the WAV conversion, then in the save dialog a title (null keeps the shown one) and a button
	private void save(String title, int button) throws Exception {
		tap(R.id.saveImageBtn);
		runService(WAVAudioConverterService.class);
		if (title != null) {
			titleField().setText(title);
		}
		tapDialog(button);
	}

	/**
	 * The save dialog's title field, taken from whichever dialog was shown last.
	 */
	private static EditText titleField() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.saveRec_titleText);
	}

	// the preview button: after the WAV conversion ReplayActivity plays the temp folders; returns their events.json
	private Recording preview() throws Exception {
		tap(R.id.replayButton);
		runService(WAVAudioConverterService.class);
		Intent replay = shadowOf(a).getNextStartedActivity();
		assertEquals(list(ReplayActivity.class.getName(), TEMP, false, 1), list(replay.getComponent().getClassName(),
				replay.getStringExtra("recordingPath"), replay.getBooleanExtra("fromHomeScreen", true), replay.getIntExtra("totalPages", 0)));
		Recording recording = new JsonizerImpl().decodeRecording(FileUtils.readFileToString(new File(TEMP + "/JSON/temp/events.json"), "UTF-8"));
		assertAudio(TEMP + "/audio/temp/audio", recording.getDuration());
		return recording;
	}

	// the WAV holds the raw audio, which holds the whole duration (16 kHz, 16 bit)
	private static void assertAudio(String path, long duration) {
		long raw = new File(path + ".raw").length();
		assertEquals(44 + raw, new File(path + ".wav").length());
		assertEquals(duration, raw / 32, 200);
	}

	// the gallery's or camera's answer to the activity started last; returns that activity's intent
	private Intent result(Intent data) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, data);
		return intent;
	}

	/**
	 * Opens the picker and walks into the docs folder from the folder it shows first.
	 */
	private void importPdf(String name) {
		tap(R.id.filePickerBtn);
		choose("docs");
		choose(name);
	}

	/**
	 * Finds the entry's position by name through files(); a missing name gives -1.
	 */
	private static void choose(String name) {
		((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.filesListView)).performItemClick(null, files().indexOf(name), 0);
		idle();
	}

	private static List<String> files() {
		AdapterView<?> list = ShadowDialog.getLatestDialog().findViewById(R.id.filesListView);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((File) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	/**
	 * With a password, "owner" is the owner password and the given one is the user password.
	 * Without one, the file is unprotected.
	 */
	private static void pdf(File file, int pages, String password) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				document.addPage(new PDPage());
			}
			if (password != null) {
				document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			}
			document.save(file);
		}
	}

	/**
	 * The only fields the tests need for a stored recording.
	 */
	private static RecordingMeta meta(String title) {
		RecordingMeta meta = new RecordingMeta();
		meta.setTitle(title);
		meta.setDuration(1000L);
		meta.setIsPublished(1);
		meta.setVisibility(RecordingVisibility.UNLISTED);
		meta.setUserId(0);
		return meta;
	}

	private static Recording saved(int id) throws Exception {
		File events = new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + id + "/JSON/events.json");
		return new JsonizerImpl().decodeRecording(FileUtils.readFileToString(events, "UTF-8"));
	}

	// runs the IntentService that the activity started, as Android would; returns its intent
	private Intent runService(Class<? extends IntentService> cls) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildIntentService(cls, intent).create().get(), intent);
		idle();
		return intent;
	}

	/**
	 * Reads the activity's private recording field; its event list keeps changing as the activity
	 * records.
	 */
	private Recording rec() {
		try {
			Field field = DrawActivity.class.getDeclaredField("recording");
			field.setAccessible(true);
			return (Recording) field.get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private List<Event> events() {
		return rec().getEvents();
	}

	private <T> List<T> all(Class<T> type) {
		// Keeps the events of one type, in recorded order.
		return events().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private <T> T last(Class<T> type) {
		return last(events(), type);
	}

	/**
	 * Throws when no event of the type exists.
	 */
	private static <T> T last(List<Event> events, Class<T> type) {
		List<T> found = events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
		return found.get(found.size() - 1);
	}

	private static List<String> names(List<Event> events) {
		return events.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList());
	}

	/**
	 * Equality also compares boxed types, so 920f and 920 do not match.
	 */
	private static List<Object> list(Object... items) {
		return Arrays.asList(items);
	}

	/**
	 * The page shown in the flipper; drawView() and resources() look inside it.
	 */
	private View page() {
		return ((ViewFlipper) a.findViewById(R.id.drawingBoardViewFlipper)).getCurrentView();
	}

	private DrawView drawView() {
		return page().findViewById(R.id.drawView);
	}

	private ViewGroup resources() {
		return page().findViewById(R.id.resourcesView);
	}

	// a finger stroke on the shown page: (20, 80), (110, 100), (200, 120)
	private void stroke() {
		gesture(MotionEvent.TOOL_TYPE_FINGER, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	/**
	 * Point i is at (20 + 90i, 80 + 20i), with one pointer and time 0. HOVER_MOVE and the hover
	 * actions above it go to dispatchGenericMotionEvent; down, move and up go to
	 * dispatchTouchEvent.
	 */
	private void gesture(int toolType, int... actions) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.toolType = toolType;
		MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
		for (int i = 0; i < actions.length; i++) {
			point.x = 20 + 90 * i;
			point.y = 80 + 20 * i;
			MotionEvent event = MotionEvent.obtain(0, 0, actions[i], 1, new MotionEvent.PointerProperties[] { properties },
					new MotionEvent.PointerCoords[] { point }, 0, 0, 1, 1, 0, 0,
					toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
			if (actions[i] >= MotionEvent.ACTION_HOVER_MOVE) {
				drawView().dispatchGenericMotionEvent(event);
			} else {
				drawView().dispatchTouchEvent(event);
			}
		}
		idle();
	}

	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	// taps an item of a grid in the open popup; returns its colour in the colour menus
	private int pick(int grid, int position) {
		AdapterView<?> view = popup().findViewById(grid);
		Object item = view.getItemAtPosition(position);
		view.performItemClick(null, position, 0);
		idle();
		return item instanceof PenColor ? ((PenColor) item).getColorValue() : 0;
	}

	private void tap(int id) {
		tap(a.findViewById(id));
	}

	private void tapPopup(int id) {
		tap(popup().findViewById(id));
	}

	private static void tapDialog(int id) {
		tap(ShadowDialog.getLatestDialog().findViewById(id));
	}

	/**
	 * Taps the positive button of the most recent alert dialog.
	 */
	private static void confirm() {
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/**
	 * Clicks, then runs what the click posted to the main looper.
	 */
	private static void tap(View view) {
		view.performClick();
		idle();
	}

	private String text(int id) {
		return text(a.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private void assertToast(int message) {
		assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Runs the tasks already due on the main looper, without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// one turn of the activity's one-second ticker
	private static void tick() {
		// Moves the looper clock on one second, so a task posted with a one-second delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
