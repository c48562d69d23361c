/*
 * Runs the recording screen. Page creation, page changes, backgrounds, clears, shapes, images and
 * texts become events in one Recording: addEvent stamps each with the recorder clock's elapsed
 * time and an index id, and showEvent draws it on its page. Each page is a view in a ViewFlipper
 * whose DrawView shares the recording, the redo/undo stack and the page list; setTools and
 * setToolsOfAllPages push the chosen tool and whether drawing is allowed to every page. Saving and
 * preview both start with convertAudio. DrawActivityHandler then routes each service reply by its
 * what code to the save dialog, the replay, onRecordingSaved or onDocumentConverted. Page numbers
 * start at 1 and index pagesList at number minus 1, and resource ids are indexes into the
 * recording's resources.
 */
package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.artifex.mupdfdemo.MuPDFCore;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGShapeColours;
import com.lanvevan.create.R;
import com.lanvevan.create.adapters.ColorPickerAdapter;
import com.lanvevan.create.adapters.FileBrowserAdapter;
import com.lanvevan.create.adapters.ImportedImagesPickerAdapter;
import com.lanvevan.create.dto.PenColor;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.Shape;
import com.lanvevan.create.events.OnCommitPenDrawEventListener;
import com.lanvevan.create.events.UpdateRedoUndoButtonsListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.Dimension;
import com.lanvevan.create.pojo.Page;
import com.lanvevan.create.pojo.RedoUndoStack;
import com.lanvevan.create.pojo.UncommittedEvent;
import com.lanvevan.create.services.ConvertDocumentToImages;
import com.lanvevan.create.services.SaveRecordingService;
import com.lanvevan.create.services.WAVAudioConverterService;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.JSONGeneratorForDrawing;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.create.utils.SpeechRecorderAndPlayer;
import com.lanvevan.create.utils.TypeFaceLoader;
import com.lanvevan.create.views.CustomPopup;
import com.lanvevan.create.views.DrawView;
import com.lanvevan.create.widgets.CustomTField;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.EventClearAllImages;
import com.lanvevan.present.dto.shared.EventClearAllPenDraw;
import com.lanvevan.present.dto.shared.EventClearPath;
import com.lanvevan.present.dto.shared.EventCreateImage;
import com.lanvevan.present.dto.shared.EventCreatePage;
import com.lanvevan.present.dto.shared.EventCreateShape;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.EventPenDraw;
import com.lanvevan.present.dto.shared.EventPenErase;
import com.lanvevan.present.dto.shared.EventSetActivePage;
import com.lanvevan.present.dto.shared.EventTransformPage;
import com.lanvevan.present.dto.shared.EventTransformShape;
import com.lanvevan.present.dto.shared.PageBackgroundType;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.Resource;
import com.lanvevan.present.dto.shared.ResourceImage;
import com.lanvevan.present.dto.shared.ResourceShape;
import com.lanvevan.present.dto.shared.ResourceText;
import com.lanvevan.present.dto.shared.SequenceTransformShape;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Screen where a recording is made: the user draws on pages while the microphone records, then
 * saves the recording on the device. Started with no extras for a new recording, or with
 * RECORDING_TITLE (the id of a saved recording, not its title) and optionally MESSENGER (the
 * browser's, handed on when publishing) to open a saved recording again; recording then goes on
 * after its end.
 *
 * The work folder is PATH_TO_TEMP, laid out as SaveRecordingService and a replay from here read
 * it. The microphone may stop (save, preview, time limit) and start again: its clock and audio go
 * on, and event times are taken from that clock.
 */
public class DrawActivity extends Activity implements OnClickListener, OnItemClickListener,
		OnSeekBarChangeListener, OnCommitPenDrawEventListener, UpdateRedoUndoButtonsListener {

	// Pen width of a new recording
	public static final float DEFAULT_PEN_WIDTH = 8;
	// Draw with a stylus only, so that a resting hand draws nothing
	public static boolean stylusOnlyMode = false;

	// Request codes for a picture from the gallery or the camera
	private static final int PICK_IMAGE = 1;
	/**
	 * onActivityResult only tells PICK_IMAGE apart; every other accepted result is read as a
	 * camera thumbnail bitmap.
	 */
	private static final int TAKE_PICTURE = 2;
	// Buttons of the shape menus 3 to 11 of ColorPickerAdapter, in that order.
	private static final int[] SHAPE_MENUS = { R.id.shapesMenu, R.id.shapesMathBtn, R.id.shapesArrowBtn,
			R.id.shapesFlowChartBtn, R.id.shapesHumanBtn, R.id.shapesMusicBtn, R.id.shapesElecBtn,
			R.id.shapesAnimalBtn, R.id.shapesMiscBtn };
	// Board buttons of the background menu
	private static final int[] BOARD_VIEWS = { R.id.ImageView03, R.id.ImageView04, R.id.ImageView05, R.id.ImageView06 };
	// Board images, in the order of the board buttons
	private static final int[] BOARDS = { R.drawable.board_black, R.drawable.board_green, R.drawable.board_graph,
			R.drawable.board_ruled };

	// Work folder of the recording being made
	private String temp = GlobalConstants.PATH_TO_TEMP;
	// Recording being made: its events and resources
	private Recording recording = new Recording();
	// Saved recording's details, when one is opened again
	private RecordingMeta recordingMeta = new RecordingMeta();
	// Microphone and the recording's clock
	private SpeechRecorderAndPlayer speechRecorderAndPlayer;
	// Strokes that can still be undone or redone
	private RedoUndoStack redoUndoStack;
	// Pages of the recording
	private List<Page> pagesList = new ArrayList<Page>();
	// Page shown, from 1
	private int activePageNumber = 0;
	// Database handler to work with recordings and sqlite db
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	// Copies files into the work folder
	private FilesManager filesManager = new FilesManager();
	// Adapter for the recent images of the insert image popup
	private ImportedImagesPickerAdapter importedImagesPickerAdapter;
	// Handler to deal with messages from services and AsyncTasks
	private DrawActivityHandler handler = new DrawActivityHandler(this);
	// Messenger of the handler, handed to services
	private Messenger messenger = new Messenger(handler);
	// Browser's messenger, handed on when publishing
	private Messenger messengerFromBrowser;

	// Flipper holding the pages
	private ViewFlipper drawingBoardViewFlipper;
	// Button to record and pause
	private ToggleButton toggleRecordButton;
	// Recorded time
	private TextView timer;
	// Page number and page count
	private TextView pageCounterTextView;
	// Undo button
	private ImageView undoButton;
	// Redo button
	private ImageView redoButton;
	// Previous page button
	private ImageView prevPageBtn;
	// Next page button, or new page on the last page
	private ImageView nextPageBtn;
	// Laser pointer button
	private ImageView laserImageView;
	// Notification that a minute of recording time is left
	private View recTimeNotification;
	// Popup menu of a tool
	private CustomPopup popup;
	// Dialog shown: save, file browser, conversion status or preferences
	private Dialog dialog;
	// Folder shown in the file browser
	private File browsedDir;

	// Recording is paused
	private boolean paused;
	// User was warned that a minute is left
	private boolean limitWarned;
	// The audio being converted is for the preview, not for saving
	private boolean preview;
	// Recording is published once saved
	private boolean publish;
	// Pen erases
	private boolean eraseMode;
	// Pen is a laser pointer
	private boolean laserMode;
	// Pen is a highlighter
	private boolean highlighter;
	// Shape colour menu picks the fill, not the stroke
	private boolean pickingShapeFill;
	// Text colour menu picks the background, not the font colour
	private boolean pickingTextBg;
	// Pen colour
	private int penColor;
	// Pen width
	private int penWidth = (int) DEFAULT_PEN_WIDTH;
	// Eraser width
	private int eraserWidth = 30;
	// Stroke colour of a new shape
	private int shapeStrokeColor;
	// Fill colour of a new shape
	private int shapeFillColor = 0;
	// Colour of a new text
	private int fontColor;
	// Background colour of a new text
	private int fontBgColor = 0;
	// Font size of a new text
	private int fontSize = 32;
	// Font of a new text, its index in font_families
	private int fontType = 1;

	// Shows the recorded time each second and stops recording at the time limit
	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through handler. onCreate first posts it, it posts itself
			// again each second, and onDestroy removes it.
			long recorded = speechRecorderAndPlayer.getElapsedTime();
			// The limit is in minutes, converted to milliseconds; with a 10 minute limit this is
			// 600000, and the warning below shows from 540000.
			long limit = GlobalConstants.RECORDING_TIME_LIMIT * 60000L;
			timer.setText(CommonUtils.convertDurationToTimeFormat(recorded));
			// limitWarned is never reset, so the one-minute warning appears at most once for the
			// life of the activity, even if recording is stopped and started again.
			if (speechRecorderAndPlayer.isRecording() && recorded >= limit - 60000 && !limitWarned) {
				limitWarned = true;
				recTimeNotification.setVisibility(View.VISIBLE);
			}
			// finishRecording stops the microphone, so isRecording turns false and this branch
			// runs once; the record button then refuses to start while the elapsed time is at or
			// over the limit.
			if (speechRecorderAndPlayer.isRecording() && recorded >= limit) {
				finishRecording();
				recTimeNotification.setVisibility(View.GONE);
				alertUserWithToastMsg(R.string.rec_limit_reached);
			}
			// Posted again on every tick, whether recording, paused or stopped, so the timer text
			// keeps following the clock.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_draw);
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(this);
		penColor = getResources().getColor(R.color.BLACK);
		shapeStrokeColor = penColor;
		fontColor = penColor;

		// Every start wipes the work folder, so anything left there by an earlier session is lost
		// before the four subfolders are made again.
		FileUtils.deleteQuietly(new File(temp));
		// Each folder gets a temp child, for example PATH_TO_TEMP/resources/temp, which is where
		// the copy, import and show code here reads and writes.
		for (String dir : new String[] { "audio", "pagesSnapshots", "resources", "JSON" }) {
			new File(temp + "/" + dir + "/temp").mkdirs();
		}
		// The recorder is built around the empty recording; openRecording later hands it the
		// decoded recording through setRecording.
		speechRecorderAndPlayer = new SpeechRecorderAndPlayer(recording);
		// The stack starts with a count of zero and the activity as its third argument.
		redoUndoStack = new RedoUndoStack(0, new Stack<UncommittedEvent>(), this);
		importedImagesPickerAdapter = new ImportedImagesPickerAdapter(this, temp);

		drawingBoardViewFlipper = (ViewFlipper) findViewById(R.id.drawingBoardViewFlipper);
		toggleRecordButton = (ToggleButton) findViewById(R.id.toggleRecordButton);
		timer = (TextView) findViewById(R.id.timer);
		pageCounterTextView = (TextView) findViewById(R.id.pageCounterTextView);
		undoButton = (ImageView) findViewById(R.id.undoButton);
		redoButton = (ImageView) findViewById(R.id.redoButton);
		prevPageBtn = (ImageView) findViewById(R.id.prevPageBtn);
		nextPageBtn = (ImageView) findViewById(R.id.nextPageBtn);
		laserImageView = (ImageView) findViewById(R.id.laserImageView);
		// The notification bar is the parent of its text view, so showing or hiding the parent
		// covers the whole bar and its cancel button.
		recTimeNotification = (View) findViewById(R.id.timeRemainingText).getParent();
		setOnClickListenerOfViews(getWindow().getDecorView(), R.id.penColorSelector, R.id.eraserImageView, R.id.laserImageView,
				R.id.bgColorSelector, R.id.shapeSelector, R.id.TxtBtn, R.id.importImagesView, R.id.filePickerBtn,
				R.id.toggleRecordButton, R.id.undoButton, R.id.redoButton, R.id.prevPageBtn, R.id.nextPageBtn,
				R.id.replayButton, R.id.saveImageBtn, R.id.cancelNotification);
		// With a count of zero and an empty stack, both undo and redo start disabled.
		updateRedoUndoButtonState(0);

		// A missing preference compares unequal to "true", which leaves stylus-only mode off. In
		// the same way, an absent toolbar position puts the toolbar on the left.
		stylusOnlyMode = "true".equals(recordingsDatabaseHandler.getPreference("stylusOnlyMode"));
		placeToolBar("right".equals(recordingsDatabaseHandler.getPreference("toolBarPosition")));
		// Null when the intent has no MESSENGER extra; onRecordingSaved then does not pass one on.
		messengerFromBrowser = (Messenger) getIntent().getParcelableExtra("MESSENGER");
		// -1 means no extra was given and a new recording starts. Any other value is the saved
		// recording's id, which is also its folder name under PATH_TO_SAVED_RECS.
		int recordingId = getIntent().getIntExtra("RECORDING_TITLE", -1);
		if (recordingId == -1) {
			// newPage makes page 1, logging its EventCreatePage and an EventSetActivePage.
			newPage();
		} else {
			openRecording(recordingId);
		}
		// The first tick comes a second after creation.
		handler.postDelayed(ticker, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_draw, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			showPreferences();
		}
		// Returns true for every item, so menu selection is always treated as handled here.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The database is closed in every onPause, so each return to the screen reopens it when it
		// is not already open.
		if (!recordingsDatabaseHandler.isDatabaseOpen()) {
			recordingsDatabaseHandler.openDatabase();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closed on every pause and reopened in onResume.
		recordingsDatabaseHandler.closeDatabase();
	}

	@Override
	protected void onDestroy() {
		// Removing the ticker stops it posting again and touching this activity's views after
		// destruction.
		handler.removeCallbacks(ticker);
		// Stops the microphone without converting or saving anything; the work folder is left as
		// it is.
		if (speechRecorderAndPlayer.isRecording()) {
			speechRecorderAndPlayer.stopSpeechRecording();
		}
		super.onDestroy();
	}

	/**
	 * Leaving asks first, with the save dialog, once anything has been recorded.
	 */
	@Override
	public void onBackPressed() {
		// Nothing recorded means there is nothing to keep, so the work folder is deleted and the
		// activity ends. Otherwise the audio is converted, and the save dialog that follows offers
		// save, publish, don't save or cancel.
		if (speechRecorderAndPlayer.getElapsedTime() == 0) {
			discard();
		} else {
			convertAudio(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Holds the open popup's content, which buttons inside a popup need; for example
		// editTextOkBtn reads its text field from it. Cases that open a new popup replace it.
		View content = popup == null ? null : popup.getContentView();
		switch (v.getId()) {
		case R.id.toggleRecordButton:
			// Not recording covers both never started and stopped by finishRecording; a fresh
			// start is refused once the clock has reached the limit.
			if (!speechRecorderAndPlayer.isRecording()) {
				if (speechRecorderAndPlayer.getElapsedTime() >= GlobalConstants.RECORDING_TIME_LIMIT * 60000L) {
					alertUserWithToastMsg(R.string.rec_limit_reached);
				} else {
					speechRecorderAndPlayer.startSpeechRecording();
					paused = false;
				}
			} else {
				// isRecording stays true while paused, so paused is what tells pause and resume
				// apart here.
				if (paused) {
					speechRecorderAndPlayer.resumeSpeechRecording();
				} else {
					speechRecorderAndPlayer.pauseSpeechRecording();
				}
				paused = !paused;
			}
			// Drawing is allowed only while recording and not paused, so every page and the record
			// button are refreshed after any change.
			setToolsOfAllPages();
			break;
		case R.id.undoButton:
			undo();
			break;
		case R.id.redoButton:
			redo();
			break;
		case R.id.prevPageBtn:
			// There is no page before page 1, so the button does nothing there.
			if (activePageNumber > 1) {
				showPage(activePageNumber - 1, true);
			}
			break;
		case R.id.nextPageBtn:
			// On the last page the button adds a new page instead, matching the new-page icon that
			// showPage gives it.
			if (activePageNumber < pagesList.size()) {
				showPage(activePageNumber + 1, true);
			} else {
				newPage();
			}
			break;
		case R.id.penColorSelector:
			// showPopup stores the popup in the field. The grid, the seek bar and the two mode
			// buttons are then wired to this activity, and showPenMode marks the current mode.
			content = showPopup(R.layout.pen_colors_grid, v);
			prepareColorPickerGrid(content, R.id.penColorGridView, 1);
			prepareSeekBar(content, R.id.penSizeSeekBar, penWidth);
			setOnClickListenerOfViews(content, R.id.penModeBtn, R.id.highlighterModeBtn);
			showPenMode();
			break;
		case R.id.penModeBtn:
		case R.id.highlighterModeBtn:
			// Choosing pen or highlighter also leaves erase and laser modes, so the next stroke
			// draws with the pen colour.
			highlighter = v.getId() == R.id.highlighterModeBtn;
			eraseMode = false;
			laserMode = false;
			setToolsOfAllPages();
			showPenMode();
			break;
		case R.id.eraserImageView:
			content = showPopup(R.layout.eraser_popup_menu, v);
			prepareSeekBar(content, R.id.eraserSizeSeekBar, eraserWidth);
			setOnClickListenerOfViews(content, R.id.eraserBtn, R.id.clearAllPenBtn, R.id.clearAllImagesBtn);
			break;
		case R.id.eraserBtn:
			// Laser mode is switched off, so the eraser is the active tool.
			eraseMode = true;
			laserMode = false;
			setToolsOfAllPages();
			popup.dismiss();
			break;
		// The page id is taken when the menu is used, so the clear applies to the page active
		// then. confirmAndAddEvent adds it only if the user confirms.
		case R.id.clearAllPenBtn:
			popup.dismiss();
			EventClearAllPenDraw clearPenDraw = new EventClearAllPenDraw();
			clearPenDraw.setPageId(activePageNumber);
			confirmAndAddEvent(R.string.alert_clear_pen_drawings, clearPenDraw);
			break;
		case R.id.clearAllImagesBtn:
			popup.dismiss();
			EventClearAllImages clearImages = new EventClearAllImages();
			clearImages.setPageId(activePageNumber);
			confirmAndAddEvent(R.string.alert_clear_images, clearImages);
			break;
		case R.id.laserImageView:
			// Only laser mode flips; erase and highlighter settings stay for when the laser is
			// switched off.
			laserMode = !laserMode;
			setToolsOfAllPages();
			break;
		case R.id.bgColorSelector:
			content = showPopup(R.layout.bg_colors_grid, v);
			prepareColorPickerGrid(content, R.id.bgColorGridView, 2);
			// Board buttons have no case of their own and are handled in the default branch
			// through BOARD_VIEWS.
			setOnClickListenerOfViews(content, BOARD_VIEWS);
			break;
		case R.id.shapeSelector:
			content = showPopup(R.layout.shapes_grid, v);
			prepareColorPickerGrid(content, R.id.shapeGridView, 3);
			// The popup holds two grids: the shape menu (3) and a colour grid started on menu 13
			// for the stroke colour.
			prepareColorPickerGrid(content, R.id.shapeColorsGridView, 13);
			setOnClickListenerOfViews(content, SHAPE_MENUS);
			setOnClickListenerOfViews(content, R.id.shapeFillColorBtn, R.id.shapeStrokeColorBtn);
			// Each opening starts on stroke colour, matching menu 13 loaded into the colour grid.
			pickingShapeFill = false;
			break;
		case R.id.shapeFillColorBtn:
		case R.id.shapeStrokeColorBtn:
			pickingShapeFill = v.getId() == R.id.shapeFillColorBtn;
			// The colour grid is refilled with menu 14 for fill or 13 for stroke. onItemClick then
			// stores the pick in shapeFillColor or shapeStrokeColor according to pickingShapeFill.
			prepareMenu(R.id.shapeColorsGridView, pickingShapeFill ? 14 : 13);
			break;
		case R.id.TxtBtn:
			content = showPopup(R.layout.text_resource_edit, v);
			prepareColorPickerGrid(content, R.id.textFontGridView, 12);
			prepareSeekBar(content, R.id.textFontSizeSeekBar, fontSize);
			setOnClickListenerOfViews(content, R.id.textFontColorBtn, R.id.textBgColorBtn, R.id.editTextOkBtn);
			pickingTextBg = false;
			// The radio buttons are built on each opening. A button's id is its index plus one, so
			// font_families and font_types must pair up entry by entry.
			RadioGroup fontTypes = (RadioGroup) content.findViewById(R.id.textFontTypesLayout);
			String[] families = getResources().getStringArray(R.array.font_families);
			for (int i = 0; i < families.length; i++) {
				RadioButton fontTypeButton = new RadioButton(this);
				fontTypeButton.setId(i + 1);
				fontTypeButton.setText(families[i]);
				fontTypeButton.setTypeface(TypeFaceLoader.getTypeFace(this, getResources().getStringArray(R.array.font_types)[i]));
				fontTypes.addView(fontTypeButton);
			}
			// Checks the last font used; for example fontType 1 checks the button with id 2, the
			// second family.
			fontTypes.check(fontType + 1);
			break;
		case R.id.textFontColorBtn:
		case R.id.textBgColorBtn:
			pickingTextBg = v.getId() == R.id.textBgColorBtn;
			// Menu 14 is reused here for the text background, and 12 for the font colour.
			prepareMenu(R.id.textFontGridView, pickingTextBg ? 14 : 12);
			break;
		case R.id.editTextOkBtn:
			// The checked radio id minus one turns the button id back into the font index.
			insertText(((CustomTField) content.findViewById(R.id.editTxtRsrcView)).getText().toString(),
					((RadioGroup) content.findViewById(R.id.textFontTypesLayout)).getCheckedRadioButtonId() - 1);
			break;
		case R.id.importImagesView:
			content = showPopup(R.layout.insert_image_options, v);
			// The recent images grid is found by its tag, not by id; its clicks reach the default
			// branch of onItemClick.
			GridView recentImages = (GridView) content.findViewWithTag("recentImages");
			recentImages.setAdapter(importedImagesPickerAdapter);
			recentImages.setOnItemClickListener(this);
			setOnClickListenerOfViews(content, R.id.bgGalleryPickerView, R.id.bgCameraView);
			break;
		case R.id.bgGalleryPickerView:
			popup.dismiss();
			// Any app that returns image content will do. The result arrives in onActivityResult
			// with PICK_IMAGE, and a missing app only shows a toast.
			startActivityForResultOrAlertUser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE, R.string.error_no_app_import_img);
			break;
		case R.id.bgCameraView:
			popup.dismiss();
			// A capture intent with no output location returns a small bitmap in the "data" extra,
			// which onActivityResult writes out as a PNG.
			startActivityForResultOrAlertUser(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE, R.string.error_no_app_take_pic);
			break;
		case R.id.filePickerBtn:
			// openDialog wires the back and home buttons; browse wires the file list each time it
			// fills it.
			openDialog(R.layout.file_browser, R.id.backImageView, R.id.homeImageView);
			browse(Environment.getExternalStorageDirectory());
			break;
		case R.id.backImageView:
			// At the root getParentFile returns null, so back stays on the root.
			browse(browsedDir.getParentFile() == null ? browsedDir : browsedDir.getParentFile());
			break;
		case R.id.homeImageView:
			browse(Environment.getExternalStorageDirectory());
			break;
		case R.id.saveImageBtn:
			// Same path as the back key when something was recorded: convert the audio, then show
			// the save dialog.
			convertAudio(false);
			break;
		case R.id.replayButton:
			// true makes the conversion reply open the replay instead of the save dialog.
			convertAudio(true);
			break;
		case R.id.saveRecTxtBtn:
		case R.id.saveAndPublishRecTxtBtn:
			// The publish flag is kept in save and read when SaveRecordingService replies.
			save(v.getId() == R.id.saveAndPublishRecTxtBtn);
			break;
		case R.id.dontSaveRecBtn:
			discard();
			break;
		case R.id.saveDialogCancelBtn:
			dialog.dismiss();
			break;
		case R.id.preferencesSaveBtn:
			savePreferences();
			break;
		case R.id.cancelNotification:
			recTimeNotification.setVisibility(View.GONE);
			break;
		default:
			// A shape menu button's index plus three is its ColorPickerAdapter menu; for example
			// shapesArrowBtn, index 2, loads menu 5.
			int menu = indexOf(SHAPE_MENUS, v.getId());
			int board = indexOf(BOARD_VIEWS, v.getId());
			if (menu >= 0) {
				prepareMenu(R.id.shapeGridView, menu + 3);
			} else if (board >= 0) {
				// The file name is the drawable's entry name, for example board_black.png.
				// Choosing a board again writes the same file but adds a new resource each time.
				String name = getResources().getResourceEntryName(BOARDS[board]) + ".png";
				popup.dismiss();
				copyResource(BOARDS[board], name);
				ResourceImage boardImage = new ResourceImage();
				boardImage.setFilename(name);
				// The board sits over the page's current colour, and a null dimension makes the
				// image fill the whole page.
				transformPage(addResource(boardImage), drawView(activePageNumber).getBgColor(), null);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items are PenColor, Shape, File or ResourceImage depending on the grid; color is 0 for
		// anything that is not a PenColor.
		Object item = parent.getItemAtPosition(position);
		int color = item instanceof PenColor ? ((PenColor) item).getColorValue() : 0;
		switch (parent.getId()) {
		case R.id.penColorGridView:
			// Picking a pen colour also leaves erase and laser modes.
			penColor = color;
			eraseMode = false;
			laserMode = false;
			setToolsOfAllPages();
			popup.dismiss();
			break;
		case R.id.bgColorGridView:
			popup.dismiss();
			// A null resource gives a solid page of that colour, replacing any board or document
			// image.
			transformPage(null, color, null);
			break;
		case R.id.shapeGridView:
			popup.dismiss();
			insertShape(((Shape) item).getRawResourceId());
			break;
		case R.id.shapeColorsGridView:
			// Only shapes inserted later use this colour; placed shapes keep the colours stored in
			// their events.
			if (pickingShapeFill) {
				shapeFillColor = color;
			} else {
				shapeStrokeColor = color;
			}
			break;
		case R.id.textFontGridView:
			if (pickingTextBg) {
				fontBgColor = color;
			} else {
				fontColor = color;
			}
			break;
		case R.id.filesListView:
			File file = (File) item;
			// browse lists only folders and PDF files, so anything else picked here is imported as
			// a document.
			if (file.isDirectory()) {
				browse(file);
			} else {
				importDocument(file.getAbsolutePath(), null);
			}
			break;
		default:
			// the recent images of the insert image popup
			popup.dismiss();
			// The recent image is already in resources/temp, so a new resource points at the same
			// file without copying it.
			String name = ((ResourceImage) item).getFilename();
			insertImage(name, BitmapLoader.getDimensionsOfBitmapOfImageResource(new File(temp + "/resources/temp/" + name)));
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.penSizeSeekBar:
			// The bar's 0 still gives a 1 pixel pen; the eraser is clamped the same way, and fonts
			// to at least 8.
			penWidth = Math.max(1, progress);
			break;
		case R.id.eraserSizeSeekBar:
			eraserWidth = Math.max(1, progress);
			break;
		case R.id.textFontSizeSeekBar:
			fontSize = Math.max(8, progress);
			break;
		}
		// Every change refreshes all pages; the font size only takes effect when the next text is
		// inserted.
		setToolsOfAllPages();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * A stroke pushed out of the undo stack, or still on it when a page is cleared, is kept for
	 * good in its page.
	 */
	@Override
	public void onCommitNeeded(UncommittedEvent event) {
		// Only pen draws and erases are kept; null and any other event are ignored. The stroke
		// goes to the page it was drawn on, not the page shown.
		if (event != null && (event.getEvent() instanceof EventPenDraw || event.getEvent() instanceof EventPenErase)) {
			drawView(event.getPageId()).commitPenDraw(event.getEvent());
		}
	}

	@Override
	public void updateRedoUndoButtonState(Integer undoRedoEventCount) {
		// The count is how many stack entries are done; the entries above it were undone and can
		// be redone. For example, with 5 entries and a count of 3, both buttons are enabled.
		boolean canRedo = undoRedoEventCount < redoUndoStack.getLatest5Events().size();
		undoButton.setEnabled(undoRedoEventCount > 0);
		undoButton.setImageResource(undoRedoEventCount > 0 ? R.drawable.undo_enabled_icon : R.drawable.undo_disabled_icon);
		redoButton.setEnabled(canRedo);
		redoButton.setImageResource(canRedo ? R.drawable.redo_enabled_icon : R.drawable.redo_disabled_icon);
	}

	private void undo() {
		// Entry count-1 is the latest done stroke; with a count of 3, entry 2 is undone and the
		// count becomes 2.
		int count = redoUndoStack.getUndoRedoEventCount();
		if (count > 0) {
			redoUndoStack.setUndoRedoEventCount(count - 1);
			UncommittedEvent event = redoUndoStack.getLatest5Events().get(count - 1);
			// Entries are taken to be pen draws or erases only; every entry that is not an
			// EventPenDraw goes through the erase branch.
			if (event.getEvent() instanceof EventPenDraw) {
				drawView(event.getPageId()).performPenDrawUndo((EventPenDraw) event.getEvent());
			} else {
				drawView(event.getPageId()).performPenEraseUndo((EventPenErase) event.getEvent());
			}
		}
	}

	/**
	 * The count goes up first: DrawView puts the redone stroke in place of the entry below it.
	 */
	private void redo() {
		// With a count of 2 of 4 entries, entry 2 is redone and the count becomes 3; at a count
		// equal to the size there is nothing to redo.
		int count = redoUndoStack.getUndoRedoEventCount();
		if (count < redoUndoStack.getLatest5Events().size()) {
			redoUndoStack.setUndoRedoEventCount(count + 1);
			UncommittedEvent event = redoUndoStack.getLatest5Events().get(count);
			if (event.getEvent() instanceof EventPenDraw) {
				drawView(event.getPageId()).performPenDrawRedo((EventPenDraw) event.getEvent());
			} else {
				drawView(event.getPageId()).performPenEraseRedo((EventPenErase) event.getEvent());
			}
		}
	}

	/**
	 * Adds the page's view to the board and joins its DrawView to the recording; returns the page
	 * number.
	 */
	private int addPageView() {
		// Inflated against the flipper for its layout params but not attached; the view is added
		// below once its DrawView is set up.
		View page = getLayoutInflater().inflate(R.layout.page, drawingBoardViewFlipper, false);
		final DrawView drawView = (DrawView) page.findViewById(R.id.drawView);
		pagesList.add(new Page(page, new Stack<Integer>(), false));
		drawView.setRecording(recording);
		drawView.setRedoUndoStack(redoUndoStack);
		drawView.setPagesList(pagesList);
		// The list size right after adding is this page's number from 1.
		drawView.setActivePageNumber(pagesList.size());
		drawView.setOnCommitPenDrawEventListener(this);
		drawView.setOnHoverListener(drawView);
		// The page's size is only known once its DrawView reports loading done, so bitmaps and the
		// recording's size are set in this callback.
		drawView.setOnLoadingCompletionListener(new DrawView.OnLoadingCompletionListener() {
			@Override
			public void onLoadingCompleted(boolean completed, int newWidth, int newHeight) {
				// Only the first callback creates the stroke bitmaps; later callbacks keep them
				// and their contents.
				if (drawView.getmPenBitmap() == null) {
					drawView.setmPenBitmap(Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888));
					drawView.setmRedoUndoPenBitmap(Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888));
					// the strokes of an opened recording were given to the page before it had a size
					drawView.updatemPenBitmapWithTheCommittedPenDrawsOfThisPage();
					drawView.refreshRedoUndoCanvas();
				}
				// the first page's size is the recording's; its EventCreatePage was made before
				if (recording.getWidth() == null) {
					recording.setWidth(newWidth);
					recording.setHeight(newHeight);
					// Every EventCreatePage gets the size, including those for pages made before
					// the first page had loaded.
					for (Event event : recording.getEvents()) {
						if (event instanceof EventCreatePage) {
							((EventCreatePage) event).setWidth((float) newWidth);
							((EventCreatePage) event).setHeight((float) newHeight);
						}
					}
				}
			}
		});
		drawingBoardViewFlipper.addView(page);
		setTools(drawView);
		// Same number as the one given to setActivePageNumber.
		return pagesList.size();
	}

	private void newPage() {
		EventCreatePage event = new EventCreatePage();
		// The page number that addPageView returns becomes the page id in the event.
		event.setPageID(addPageView());
		event.setColor(getResources().getColor(R.color.WHITE));
		event.setBackgroundType(PageBackgroundType.solid);
		event.setX(0f);
		event.setY(0f);
		// Before the first page has loaded the size is unknown, and the load callback in
		// addPageView fills it in later.
		if (recording.getWidth() != null) {
			event.setWidth((float) recording.getWidth());
			event.setHeight((float) recording.getHeight());
		}
		// addEvent also shows the event, which sets the new page's white background.
		addEvent(event);
		// Shows the new page and logs an EventSetActivePage for the replay.
		showPage(event.getPageID(), true);
	}

	private void showPage(int pageNumber, boolean addEvent) {
		// The page being left is saved as a thumbnail named by its number; 0 means no page has
		// been shown yet, so there is nothing to save.
		if (activePageNumber > 0) {
			drawView(activePageNumber).generateThumbnail(temp + "/pagesSnapshots/temp", "" + activePageNumber);
		}
		// Moving to a higher number slides as next, otherwise as previous; for example going from
		// 3 to 2 uses the previous animations.
		drawingBoardViewFlipper.setInAnimation(this, pageNumber > activePageNumber ? R.anim.slide_in_next : R.anim.slide_in_prev);
		drawingBoardViewFlipper.setOutAnimation(this, pageNumber > activePageNumber ? R.anim.slide_out_next : R.anim.slide_out_prev);
		// Flipper children are added in page order, so page n is child n-1.
		drawingBoardViewFlipper.setDisplayedChild(pageNumber - 1);
		activePageNumber = pageNumber;
		// openRecording passes false, so restoring the last page does not add an event to the
		// recording.
		if (addEvent) {
			EventSetActivePage event = new EventSetActivePage();
			event.setPageID(pageNumber);
			addEvent(event);
		}
		pageCounterTextView.setText(pageNumber + "/" + pagesList.size());
		prevPageBtn.setImageResource(pageNumber > 1 ? R.drawable.icon_previous_page : R.drawable.icon_previous_page_off);
		nextPageBtn.setImageResource(pageNumber < pagesList.size() ? R.drawable.icon_next_page : R.drawable.icon_new_page);
	}

	private DrawView drawView(int pageNumber) {
		// pageNumber must be from 1 to pagesList.size(); other values make the list lookup throw.
		return (DrawView) pagesList.get(pageNumber - 1).getView().findViewById(R.id.drawView);
	}

	/**
	 * Gives the page the recorder and the chosen tool; drawing is on only while recording.
	 */
	private void setTools(DrawView drawView) {
		Paint paint = drawView.getPaint();
		drawView.setSpeechRecorderAndPlayer(speechRecorderAndPlayer);
		// Drawing is on only while recording and not paused.
		drawView.setCanDraw(speechRecorderAndPlayer.isRecording() && !paused);
		drawView.setLaserMode(laserMode);
		drawView.setEraseMode(eraseMode);
		if (eraseMode) {
			// DrawView sets up its own erase paint; only the width is set here, from the eraser's
			// width.
			drawView.setEraserMode();
			paint.setStrokeWidth(eraserWidth);
		} else {
			// Clears any transfer mode left on the paint by the eraser, so the pen paints normally
			// again.
			paint.setXfermode(null);
			// The & binds first: the mask keeps the pen's RGB and drops its alpha, then the
			// HIGLIGHTER colour is ORed in. With pen 0xFF112233 the masked value is 0x00112233.
			paint.setColor(highlighter ? penColor & 0xFFFFFF | getResources().getColor(R.color.HIGLIGHTER) : penColor);
			paint.setStrokeWidth(penWidth);
		}
	}

	private void setToolsOfAllPages() {
		for (Page page : pagesList) {
			setTools((DrawView) page.getView().findViewById(R.id.drawView));
		}
		// Checked only while actually recording, so paused and stopped both show unchecked.
		toggleRecordButton.setChecked(speechRecorderAndPlayer.isRecording() && !paused);
		laserImageView.setImageResource(laserMode ? R.drawable.icon_laser_on : R.drawable.icon_laser);
	}

	private void showPenMode() {
		// The popup must be the pen popup, since both mode buttons are looked up in its content.
		View content = popup.getContentView();
		((ImageView) content.findViewById(R.id.penModeBtn)).setImageResource(highlighter ? R.drawable.pen_mode_off_icon : R.drawable.pen_mode_on_icon);
		((ImageView) content.findViewById(R.id.highlighterModeBtn)).setImageResource(highlighter ? R.drawable.highlighter_on_icon : R.drawable.highlighter_off_icon);
	}

	/**
	 * Gives the event its id and its time on the recording's clock, adds it to the recording and
	 * shows it.
	 */
	private void addEvent(Event event) {
		// The id is the event's index in the list when added; for example the third event gets 2.
		// openRecording matches EventClearPath ids against these.
		event.setId(recording.getEvents().size());
		// Events added while the microphone is paused or stopped carry the clock's current value,
		// so several can share one time.
		event.setStartTime(speechRecorderAndPlayer.getElapsedTime());
		recording.getEvents().add(event);
		showEvent(event);
	}

	/**
	 * A resource's id is its index in the recording's resources, as the replay looks it up.
	 */
	private Integer addResource(Resource resource) {
		// Code here only appends resources, so an id stays a valid index for showEvent and the
		// replay.
		resource.setId(recording.getResources().size());
		// The resource belongs to the page shown now, and placeResource uses this page id to find
		// the page's view.
		resource.setPageID(activePageNumber);
		recording.getResources().add(resource);
		return resource.getId();
	}

	/**
	 * Shows what an event changes on its page, for new events and for those of an opened recording.
	 */
	private void showEvent(Event event) {
		// Any failure, such as a missing file or an unreadable SVG, is printed and that event is
		// skipped. Opening a recording then goes on with the next event.
		try {
			if (event instanceof EventCreatePage) {
				EventCreatePage e = (EventCreatePage) event;
				showPageBackground(e.getPageID(), e.getColor(), e.getResourceID());
			} else if (event instanceof EventTransformPage) {
				EventTransformPage e = (EventTransformPage) event;
				showPageBackground(e.getPageID(), e.getColor(), e.getResourceID());
				// the image takes the place that the event gives it, as in the replay
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(e.getWidth()), Math.round(e.getHeight()));
				// Position and size are rounded; for example x 12.6 becomes 13.
				params.leftMargin = Math.round(e.getX());
				params.topMargin = Math.round(e.getY());
				pagesList.get(e.getPageID() - 1).getView().findViewById(R.id.bgImageView).setLayoutParams(params);
			} else if (event instanceof EventClearAllPenDraw) {
				// Clears the strokes of the page named in the event, which may not be the page
				// shown.
				drawView(((EventClearAllPenDraw) event).getPageId()).clearCanvas();
			} else if (event instanceof EventClearAllImages) {
				((ViewGroup) pagesList.get(((EventClearAllImages) event).getPageId() - 1).getView()
						.findViewById(R.id.resourcesView)).removeAllViews();
			} else if (event instanceof EventCreateImage) {
				EventCreateImage e = (EventCreateImage) event;
				// Looked up by id as an index; a resource of another type here fails the cast and
				// the event is skipped.
				ResourceImage resource = (ResourceImage) recording.getResources().get(e.getResourceID());
				ImageView view = new ImageView(this);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				// FIT_XY stretches the bitmap to the event's box, whatever the file's proportions.
				view.setImageBitmap(BitmapFactory.decodeFile(temp + "/resources/temp/" + resource.getFilename()));
				placeResource(view, resource, e.getX(), e.getY(), e.getWidth(), e.getHeight());
			} else if (event instanceof EventCreateShape) {
				EventCreateShape e = (EventCreateShape) event;
				ResourceShape resource = (ResourceShape) recording.getResources().get(e.getResourceID());
				// The stream is closed in finally, whether parsing works or throws.
				FileInputStream in = new FileInputStream(temp + "/resources/temp/" + resource.getFilename());
				SVG svg;
				try {
					svg = SVG.getFromInputStream(in);
				} finally {
					in.close();
				}
				// The SVG must contain a group with id "shape" whose fill and stroke are plain
				// colours.
				SVGShapeColours.setColours(svg, "shape", e.getFillColor(), e.getStrokeColor());
				// the shape fills its box, as in the replay
				svg.setDocumentWidth("100%");
				svg.setDocumentHeight("100%");
				ImageView view = new ImageView(this);
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				// The picture is rendered at the event's size with the fractions dropped; for
				// example 213.9 becomes 213.
				view.setImageDrawable(new PictureDrawable(svg.renderToPicture(e.getWidth().intValue(), e.getHeight().intValue())));
				placeResource(view, resource, e.getX(), e.getY(), e.getWidth(), e.getHeight());
			} else if (event instanceof EventCreateText) {
				EventCreateText e = (EventCreateText) event;
				// The view is rebuilt from the event's text, font, size and colours.
				placeResource(textView(e), recording.getResources().get(e.getResourceID()), e.getX(), e.getY(), e.getWidth(), e.getHeight());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPageBackground(int pageNumber, int color, Integer resourceId) {
		View page = pagesList.get(pageNumber - 1).getView();
		// The colour is set on both the page view and its DrawView.
		page.setBackgroundColor(color);
		drawView(pageNumber).setBgColor(color);
		((ImageView) page.findViewById(R.id.bgImageView)).setImageBitmap(resourceId == null ? null
				: BitmapFactory.decodeFile(temp + "/resources/temp/" + ((ResourceImage) recording.getResources().get(resourceId)).getFilename()));
	}

	private void placeResource(View view, Resource resource, float x, float y, double width, double height) {
		// The casts drop fractions; for example a width of 99.9 gives a 99 pixel view.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
		params.leftMargin = (int) x;
		params.topMargin = (int) y;
		((ViewGroup) pagesList.get(resource.getPageID() - 1).getView().findViewById(R.id.resourcesView)).addView(view, params);
	}

	private TextView textView(EventCreateText event) {
		TextView view = new TextView(this);
		view.setText(event.getText());
		// The size is in pixels, not scaled units, so text matches the page's pixel coordinates.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, event.getFontSize().floatValue());
		view.setTextColor(event.getFontColor());
		view.setBackgroundColor(event.getBgColor());
		// The event stores the family name, which is looked up in font_families to find the font
		// file at the same index in font_types. A family not in the list gives -1, and showEvent
		// then skips the text.
		int type = Arrays.asList(getResources().getStringArray(R.array.font_families)).indexOf(event.getFontType());
		view.setTypeface(TypeFaceLoader.getTypeFace(this, getResources().getStringArray(R.array.font_types)[type]));
		return view;
	}

	/**
	 * A solid colour when resourceId is null, else the image of that resource on the page colour.
	 * A board fills the page (image is null); a document page (of size image) keeps its
	 * proportions, as large as the page allows, in the page's middle.
	 */
	private void transformPage(Integer resourceId, int color, Dimension image) {
		// Unboxing needs the recording's size, which is set once the first page has loaded.
		float width = recording.getWidth();
		float height = recording.getHeight();
		if (image != null) {
			// Fit by the tighter side: with a 1200x800 page and a 600x800 image, scale is min(2,
			// 1) = 1, so the image is 600x800 at x 300, y 0.
			float scale = Math.min(width / image.getWidth(), height / image.getHeight());
			width = image.getWidth() * scale;
			height = image.getHeight() * scale;
		}
		EventTransformPage event = new EventTransformPage();
		event.setPageID(activePageNumber);
		event.setColor(color);
		event.setResourceID(resourceId);
		// Without a resource the page is a solid colour; with one it is an image on that colour.
		event.setBackgroundType(resourceId == null ? PageBackgroundType.solid : PageBackgroundType.image);
		// For a board the width equals the page's, so x and y are 0.
		event.setX((recording.getWidth() - width) / 2);
		event.setY((recording.getHeight() - height) / 2);
		event.setWidth(width);
		event.setHeight(height);
		addEvent(event);
	}

	/**
	 * Shapes are square (their SVGs are) and a third of the page high, in the page's middle. The
	 * replay shows a shape only once an EventTransformShape gives it its size.
	 */
	private void insertShape(int rawResourceId) {
		// The file name is the raw resource's entry name with .svg; the same shape chosen again
		// writes the same file.
		String name = getResources().getResourceEntryName(rawResourceId) + ".svg";
		copyResource(rawResourceId, name);
		ResourceShape resource = new ResourceShape();
		resource.setFilename(name);
		// With a 1200x900 page the shape is 300 on each side, at x 450 and y 300.
		float size = recording.getHeight() / 3f, x = (recording.getWidth() - size) / 2, y = (recording.getHeight() - size) / 2;
		EventCreateShape create = new EventCreateShape();
		create.setResourceID(addResource(resource));
		create.setX(x);
		create.setY(y);
		create.setWidth((double) size);
		create.setHeight((double) size);
		create.setStrokeColor(shapeStrokeColor);
		create.setFillColor(shapeFillColor);
		addEvent(create);

		// A single step at the creation time, with full opacity and no rotation, so the shape
		// appears where it was created and does not move.
		SequenceTransformShape sequence = new SequenceTransformShape();
		sequence.setResourceID(resource.getId());
		sequence.setX(x);
		sequence.setY(y);
		sequence.setT(create.getStartTime());
		sequence.setWidth((double) size);
		sequence.setHeight((double) size);
		sequence.setRotation(0.0);
		sequence.setAlpha(1.0);
		sequence.setStrokeColor(shapeStrokeColor);
		sequence.setFillColor(shapeFillColor);
		EventTransformShape transform = new EventTransformShape();
		transform.setResourceID(resource.getId());
		transform.setX(x);
		transform.setY(y);
		transform.setWidth((double) size);
		transform.setHeight((double) size);
		transform.setRotation(0.0);
		transform.setAlpha(1.0);
		transform.setStrokeColor(shapeStrokeColor);
		transform.setFillColor(shapeFillColor);
		// The end time equals the start time, so the transform takes no time.
		transform.setEndTime(create.getStartTime());
		transform.setSequence(new ArrayList<SequenceTransformShape>(Arrays.asList(sequence)));
		addEvent(transform);
	}

	/**
	 * The image (of size d) keeps its proportions, at most half the page wide and high, in the
	 * page's middle.
	 */
	private void insertImage(String name, Dimension d) {
		// Capped at 1 so small images are never enlarged. With a 1000x800 page and a 2000x1000
		// image, scale is min(1, 0.25, 0.4) = 0.25, giving 500x250 at x 250, y 275.
		float scale = Math.min(1f, Math.min(recording.getWidth() / 2f / d.getWidth(), recording.getHeight() / 2f / d.getHeight()));
		ResourceImage resource = new ResourceImage();
		resource.setFilename(name);
		EventCreateImage event = new EventCreateImage();
		event.setResourceID(addResource(resource));
		event.setWidth((double) (d.getWidth() * scale));
		event.setHeight((double) (d.getHeight() * scale));
		event.setX((float) (recording.getWidth() - event.getWidth()) / 2);
		event.setY((float) (recording.getHeight() - event.getHeight()) / 2);
		event.setRotation(0.0);
		addEvent(event);
	}

	private void insertText(String text, int type) {
		// Blank or whitespace-only text is refused and the popup stays open so the user can type.
		if (text.trim().length() == 0) {
			alertUserWithToastMsg(R.string.fill_out_text_field);
			return;
		}
		popup.dismiss();
		// The font is remembered, so the next text popup checks it again.
		fontType = type;
		EventCreateText event = new EventCreateText();
		event.setResourceID(addResource(new ResourceText()));
		event.setText(text);
		event.setFontSize((double) fontSize);
		event.setFontColor(fontColor);
		event.setBgColor(fontBgColor);
		// the replay takes the family name, not the font file
		event.setFontType(getResources().getStringArray(R.array.font_families)[type]);
		event.setRotation(0.0);
		TextView view = textView(event);
		// Zero measure specs are unspecified, so the view reports its natural size for the text
		// and font; that size becomes the text's box.
		view.measure(0, 0);
		event.setWidth((double) view.getMeasuredWidth());
		event.setHeight((double) view.getMeasuredHeight());
		event.setX((recording.getWidth() - view.getMeasuredWidth()) / 2f);
		event.setY((recording.getHeight() - view.getMeasuredHeight()) / 2f);
		addEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture adds nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The name uses the resource count, which is also the id insertImage's addResource will
		// give; for example with 4 resources this is image4.png with id 4.
		String name = "image" + recording.getResources().size() + ".png";
		File file = new File(temp + "/resources/temp/" + name);
		Dimension d = null;
		try {
			if (requestCode == PICK_IMAGE) {
				// Gallery content is read through the content resolver and copied into
				// resources/temp.
				FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), file);
			} else {
				// The camera's thumbnail bitmap is written as a PNG at full quality.
				FileOutputStream out = new FileOutputStream(file);
				try {
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
			}
			d = BitmapLoader.getDimensionsOfBitmapOfImageResource(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null: nothing was written, or the file is not an image
		if (d == null) {
			file.delete();
			alertUserWithToastMsg(R.string.error_cant_import_image);
			return;
		}
		insertImage(name, d);
		// insertImage has just added this image's resource at the end of the list, so it joins the
		// recent images.
		importedImagesPickerAdapter.getImportedImagesList().add((ResourceImage) recording.getResources().get(recording.getResources().size() - 1));
		importedImagesPickerAdapter.notifyDataSetChanged();
	}

	private void startActivityForResultOrAlertUser(Intent intent, int requestCode, int error) {
		try {
			// A missing app for the intent only shows the given message.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			alertUserWithToastMsg(error);
		}
	}

	private void browse(File dir) {
		browsedDir = dir;
		List<File> files = new ArrayList<File>();
		// listFiles returns null for a folder that cannot be read, and the loop then lists
		// nothing.
		File[] all = dir.listFiles();
		for (int i = 0; all != null && i < all.length; i++) {
			// Only folders and PDF files, in any letter case, are listed.
			if (all[i].isDirectory() || all[i].getName().toLowerCase().endsWith(".pdf")) {
				files.add(all[i]);
			}
		}
		// Sorted in File's natural order, which compares the paths.
		Collections.sort(files);
		ListView list = (ListView) dialog.findViewById(R.id.filesListView);
		list.setAdapter(new FileBrowserAdapter(files, this, messenger));
		list.setOnItemClickListener(this);
		((TextView) dialog.findViewById(R.id.currentDirTextView)).setText(dir.getAbsolutePath());
		// The empty-folder message shows only when nothing matched.
		dialog.findViewById(R.id.noFilestextView).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * A document that needs a password asks for it first; ConvertDocumentToImages then draws each
	 * page into PATH_TO_TEMP/documentImages.
	 */
	private void importDocument(final String path, String password) {
		MuPDFCore core = null;
		try {
			core = new MuPDFCore(this, path);
			// The prompt shows when a password is needed and none was given or it does not match.
			if (core.needsPassword() && !(password != null && core.authenticatePassword(password))) {
				// A wrong password shows a message before asking again; the first request comes
				// with no password and shows none.
				if (password != null) {
					alertUserWithToastMsg(R.string.error_pdf_pwd);
				}
				final EditText passwordText = new EditText(this);
				passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(this).setTitle(R.string.enter_pdf_pwd).setView(passwordText)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								// Retries the whole import with the typed password; cancel just
								// closes the prompt.
								importDocument(path, passwordText.getText().toString());
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return;
			}
		} catch (Exception e) {
			alertUserWithToastMsg(R.string.error_pdf_corrupted);
			return;
		} finally {
			// The core is only used for this check and is closed on every path; the service gets
			// the path and password itself.
			if (core != null) {
				core.onDestroy();
			}
		}
		// Old document images are cleared first, so the numbered loop in onDocumentConverted sees
		// only this document's pages.
		FilesManager.deleteRecordingDir(temp, "documentImages");
		new File(temp + "/documentImages").mkdirs();
		Intent intent = new Intent(this, ConvertDocumentToImages.class);
		intent.putExtra("PATH_TO_DOC", path);
		intent.putExtra("PATH_TO_REC", temp);
		// The board size must be known, because the service draws each page for it.
		intent.putExtra(ConvertDocumentToImages.BAORD_WIDTH, recording.getWidth().intValue());
		intent.putExtra(ConvertDocumentToImages.BAORD_HEIGHT, recording.getHeight().intValue());
		intent.putExtra(ConvertDocumentToImages.PDF_PASSWORD, password);
		intent.putExtra("CONVERT_DOC_TO_IMAGES_MESSENGER", messenger);
		startService(intent);
		openDialog(R.layout.file_conversion_status);
		// The status dialog cannot be cancelled; onDocumentConverted dismisses it when the reply
		// comes.
		dialog.setCancelable(false);
	}

	/**
	 * Each page of the document becomes a new page with that page's image as background.
	 */
	private void onDocumentConverted(Message msg) {
		dialog.dismiss();
		// obj says whether the conversion worked; on failure, arg1 above 15 shows the pages-limit
		// message and anything else the general import error.
		if (!(Boolean) msg.obj) {
			alertUserWithToastMsg(msg.arg1 > 15 ? R.string.pdf_pages_limit : R.string.error_import_pdf);
			return;
		}
		// Images are numbered from 0 and the loop stops at the first missing number; for example
		// 0, 1 and 2 give three new pages.
		for (int i = 0; new File(temp + "/documentImages/" + i + ConvertDocumentToImages.PDF_IMAGE_EXT).exists(); i++) {
			// Named by the resource count, which matches the id the resource gets below.
			String name = "document" + recording.getResources().size() + ConvertDocumentToImages.PDF_IMAGE_EXT;
			File file = new File(temp + "/resources/temp/" + name);
			filesManager.copyFiles(temp + "/documentImages/" + i + ConvertDocumentToImages.PDF_IMAGE_EXT, file.getPath(), false);
			// The new page must come first so that addResource gives the resource the new page's
			// number.
			newPage();
			ResourceImage resource = new ResourceImage();
			resource.setFilename(name);
			transformPage(addResource(resource), getResources().getColor(R.color.WHITE), BitmapLoader.getDimensionsOfBitmapOfImageResource(file));
		}
	}

	/**
	 * Stops the microphone; audio/temp/audio.raw then holds all the audio recorded. Recording may
	 * start again: the clock and the audio go on from here.
	 */
	private void finishRecording() {
		// Stops only a running microphone, so it can be called when already stopped.
		if (speechRecorderAndPlayer.isRecording()) {
			speechRecorderAndPlayer.stopSpeechRecording();
		}
		// Cleared so that the next press of the record button is a fresh start, not a resume.
		paused = false;
		setToolsOfAllPages();
	}

	/**
	 * Saving and the preview both need the recording's audio as WAV; the reply (what 6) goes on
	 * with one or the other.
	 */
	private void convertAudio(boolean preview) {
		// With nothing recorded there is no audio to convert, so no service starts.
		if (speechRecorderAndPlayer.getElapsedTime() == 0) {
			alertUserWithToastMsg(R.string.msg_click_atleast_once);
			return;
		}
		// Kept for the reply, which the handler reads to pick preview or save.
		this.preview = preview;
		finishRecording();
		Intent intent = new Intent(this, WAVAudioConverterService.class);
		intent.putExtra("WAV_CONVERT_MESSENGER", messenger);
		// Converts the raw audio to a WAV file beside it in the same folder.
		intent.putExtra("sourceFilePath", temp + "/audio/temp/audio.raw");
		intent.putExtra("destFilePath", temp + "/audio/temp/audio.wav");
		startService(intent);
	}

	private void startPreview() {
		// The duration must be set before the JSON is made, since the replay reads it from the
		// work folder.
		recording.setDuration(speechRecorderAndPlayer.getElapsedTime());
		new JSONGeneratorForDrawing().generateJSONForDrawing(recording, null, true);
		Intent intent = new Intent(this, ReplayActivity.class);
		intent.putExtra("recordingPath", temp);
		// The title is null for a new recording that has not been opened from a save.
		intent.putExtra("recordingTitle", recordingMeta.getTitle());
		intent.putExtra("totalPages", pagesList.size());
		intent.putExtra("fromHomeScreen", false);
		startActivity(intent);
	}

	private void showSaveDialog() {
		// Every button of the dialog is wired to onClick, where each has its own case.
		openDialog(R.layout.dialog_save, R.id.saveRecTxtBtn, R.id.saveAndPublishRecTxtBtn, R.id.dontSaveRecBtn,
				R.id.saveDialogCancelBtn);
		((EditText) dialog.findViewById(R.id.saveRec_titleText)).setText(recordingMeta.getTitle());
	}

	/**
	 * The title must be given and must not be another recording's.
	 */
	private void save(boolean publish) {
		// Spaces around the title are dropped before it is checked and stored.
		String title = ((EditText) dialog.findViewById(R.id.saveRec_titleText)).getText().toString().trim();
		int error = 0;
		if (title.length() == 0) {
			error = R.string.recording_title_empty;
		} else if (!title.equals(recordingMeta.getTitle()) && recordingsDatabaseHandler.isRecordingExists(title)) {
			error = R.string.recording_title_already_exists;
		}
		if (error != 0) {
			((TextView) dialog.findViewById(R.id.recTitleVerifyText)).setText(error);
			((ImageView) dialog.findViewById(R.id.recTitleVerifyImage)).setImageResource(R.drawable.rec_title_not_ok);
			return;
		}
		this.publish = publish;
		dialog.dismiss();
		recording.setTitle(title);
		recording.setDuration(speechRecorderAndPlayer.getElapsedTime());
		// The service gets the recording, the messenger for its reply and the opened recording's
		// details; it replies with what 1.
		new SaveRecordingService(this).execute(recording, messenger, recordingMeta);
	}

	private void onRecordingSaved(Message msg) {
		// arg1 of 1 means saved, with the saved details in obj; anything else only shows an error
		// and stays here.
		if (msg.arg1 != 1) {
			alertUserWithToastMsg(R.string.error_saving);
			return;
		}
		RecordingMeta saved = (RecordingMeta) msg.obj;
		// The poster comes from the page shown when saving.
		drawView(activePageNumber).generatePoster(saved.getId());
		if (publish) {
			Intent intent = new Intent(this, RecordingDetailsActivity.class);
			intent.putExtra("RECORDING_ID", saved.getId().intValue());
			intent.putExtra("PURPOSE", "PUBLISH");
			if (messengerFromBrowser != null) {
				intent.putExtra("MESSENGER", messengerFromBrowser);
			}
			startActivity(intent);
		}
		// The screen closes after a successful save, with or without publishing.
		finish();
	}

	private void discard() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Only the work folder is deleted before the screen closes.
		FileUtils.deleteQuietly(new File(temp));
		finish();
	}

	/**
	 * Opens a saved recording again: its files are copied into the work folder, its events build the
	 * pages, strokes and resources again (undone strokes are left out), and the recorder's clock
	 * starts at its duration.
	 */
	private void openRecording(int recordingId) {
		String dir = GlobalConstants.PATH_TO_SAVED_RECS + "/" + recordingId;
		try {
			// The events come from the saved recording's JSON; a missing folder or file throws and
			// ends in the catch.
			recording = new JsonizerImpl().decodeRecording(FileUtils.readFileToString(new File(dir + "/JSON/events.json"), "UTF-8"));
			for (File file : new File(dir + "/resources").listFiles()) {
				if (file.isFile()) {
					filesManager.copyFiles(file.getPath(), temp + "/resources/temp/" + file.getName(), false);
				}
			}
			// The saved audio is copied so that new recording continues after it.
			filesManager.copyFiles(dir + "/audio/audio.raw", temp + "/audio/temp/audio.raw", false);
			// SaveRecordingService moves the work folders to these places; they must be free again
			for (String folder : new String[] { "audio", "pagesSnapshots", "resources" }) {
				FilesManager.deleteRecordingDir(dir + "/" + folder, "temp");
			}
		} catch (Exception e) {
			alertUserWithToastMsg(R.string.error_opening_rec_files_missing);
			finish();
			return;
		}
		// The details give the title, which save uses to pre-fill the dialog and to accept the
		// same title again.
		recordingMeta = recordingsDatabaseHandler.getRecordingById(recordingId);
		speechRecorderAndPlayer.setRecording(recording);
		// A first pass collects the ids of strokes cleared by EventClearPath, so the second pass
		// can skip them.
		Set<Integer> undone = new HashSet<Integer>();
		for (Event event : recording.getEvents()) {
			if (event instanceof EventClearPath) {
				undone.add(((EventClearPath) event).getPathEventId());
			}
		}
		// Strokes go to the page active when they were drawn, starting from page 1.
		int page = 1;
		for (Event event : recording.getEvents()) {
			if (event instanceof EventCreatePage) {
				// Views are made in event order, so page n gets the nth view; showEvent then
				// colours it.
				addPageView();
			} else if (event instanceof EventSetActivePage) {
				page = ((EventSetActivePage) event).getPageID();
			} else if ((event instanceof EventPenDraw || event instanceof EventPenErase) && !undone.contains(event.getId())) {
				drawView(page).commitPenDraw(event, false);
			}
			// Every event goes through showEvent, which ignores the types it does not draw.
			showEvent(event);
		}
		// The last active page is shown without adding a new event.
		showPage(page, false);
	}

	private void showPreferences() {
		openDialog(R.layout.preferences, R.id.preferencesSaveBtn);
		((Switch) dialog.findViewById(R.id.switchPreferenceStylusMode)).setChecked(stylusOnlyMode);
		((RadioGroup) dialog.findViewById(R.id.radioPreferenceToolBarPos)).check(
				"right".equals(recordingsDatabaseHandler.getPreference("toolBarPosition")) ? R.id.radioRight : R.id.radioLeft);
	}

	private void savePreferences() {
		stylusOnlyMode = ((Switch) dialog.findViewById(R.id.switchPreferenceStylusMode)).isChecked();
		boolean right = ((RadioGroup) dialog.findViewById(R.id.radioPreferenceToolBarPos)).getCheckedRadioButtonId() == R.id.radioRight;
		recordingsDatabaseHandler.savePreference("stylusOnlyMode", String.valueOf(stylusOnlyMode));
		recordingsDatabaseHandler.savePreference("toolBarPosition", right ? "right" : "left");
		// The new position applies at once, without restarting the screen.
		placeToolBar(right);
		dialog.dismiss();
		alertUserWithToastMsg(R.string.preferences_saved);
	}

	private void placeToolBar(boolean right) {
		ViewGroup parentLayout = (ViewGroup) findViewById(R.id.parentLayout);
		View toolBar = findViewById(R.id.toolBar);
		// The toolbar is removed and added back as the first or the last child of the parent.
		parentLayout.removeView(toolBar);
		parentLayout.addView(toolBar, right ? parentLayout.getChildCount() : 0);
	}

	private void confirmAndAddEvent(int message, final Event event) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// as the replay does, the strokes still on the undo stack are kept for good first
						if (event instanceof EventClearAllPenDraw) {
							// Entries below the count are done strokes and are kept; those above
							// it were undone and are dropped.
							for (int i = 0; i < redoUndoStack.getUndoRedoEventCount(); i++) {
								onCommitNeeded(redoUndoStack.getLatest5Events().get(i));
							}
							// Emptying the stack and zeroing the count means the cleared strokes
							// cannot be undone or redone.
							redoUndoStack.getLatest5Events().clear();
							redoUndoStack.setUndoRedoEventCount(0);
						}
						// The clear is logged only after the strokes have been committed.
						addEvent(event);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private View showPopup(int layout, View anchor) {
		// Inflated with no parent, since a popup holds it and not the activity's layout.
		View content = getLayoutInflater().inflate(layout, null);
		// Each call replaces the popup field, so later clicks and dismisses act on the newest
		// popup.
		popup = new CustomPopup(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, R.drawable.rect_for_popup, 0, anchor,
				content, null, this);
		popup.setFocusable(true);
		popup.show();
		return content;
	}

	private void openDialog(int layout, int... buttons) {
		// Only one dialog is kept: the previous one is dismissed before the field is replaced.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		for (int button : buttons) {
			dialog.findViewById(button).setOnClickListener(this);
		}
		dialog.show();
	}

	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		// -1 when the id is not in the array, which onClick uses to tell shape menus and boards
		// from other buttons.
		return -1;
	}

	private void setOnClickListenerOfViews(View content, int... ids) {
		for (int id : ids) {
			// Every id must exist in the given view, since each lookup result is used directly.
			content.findViewById(id).setOnClickListener(this);
		}
	}

	private void prepareColorPickerGrid(View content, int id, int menu) {
		GridView grid = (GridView) content.findViewById(id);
		// Each call builds a new adapter for the given menu; prepareMenu later swaps its menu in
		// place.
		grid.setAdapter(new ColorPickerAdapter(this, menu));
		grid.setOnItemClickListener(this);
	}

	private void prepareMenu(int gridId, int menu) {
		// The popup must still be open, since the grid is found in its content.
		ColorPickerAdapter adapter = (ColorPickerAdapter) ((GridView) popup.getContentView().findViewById(gridId)).getAdapter();
		adapter.prepareMenu(menu);
		adapter.notifyDataSetChanged();
	}

	private void prepareSeekBar(View content, int id, int progress) {
		SeekBar seekBar = (SeekBar) content.findViewById(id);
		// The progress is set before the listener, so this does not trigger onProgressChanged.
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);
	}

	private void copyResource(int resourceId, String name) {
		try {
			// Read and write errors are only printed; the caller still goes on with the name.
			FileUtils.copyInputStreamToFile(getResources().openRawResource(resourceId), new File(temp + "/resources/temp/" + name));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void alertUserWithToastMsg(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed activity alive.
	 */
	private static class DrawActivityHandler extends Handler {
		private final WeakReference<DrawActivity> mActivity;

		public DrawActivityHandler(DrawActivity drawActivity) {
			mActivity = new WeakReference<DrawActivity>(drawActivity);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DrawActivity drawActivity = mActivity.get();
			// When the activity has already been collected, the reply is dropped.
			if (drawActivity != null) {
				switch (msg.what) {
				// Codes used here are 1 from SaveRecordingService, 6 from the WAV conversion and
				// 10 from the document conversion; other codes are ignored.
				case 1:
					drawActivity.onRecordingSaved(msg);
					break;
				case 6:
					if (drawActivity.preview) {
						drawActivity.startPreview();
					} else {
						drawActivity.showSaveDialog();
					}
					break;
				case 10:
					drawActivity.onDocumentConverted(msg);
					break;
				default:
					break;
				}
			}
		}
	}
}
