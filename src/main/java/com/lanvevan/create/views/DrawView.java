/*
 * A drawing view that records pen, eraser and laser-pointer gestures as timed events and can
 * replay them step by step. Touches, and stylus hovers in laser mode, go through the down, move
 * and up handlers. These build a smoothed Path and a point list, each point stamped with the
 * speech recorder's elapsed time; on lift the gesture becomes an event appended to the Recording.
 * Pen strokes also go onto a shared RedoUndoStack of uncommitted events. Committed strokes are
 * drawn into mPenBitmap, and refreshRedoUndoCanvas layers the applied uncommitted ones over a copy
 * of it in mRedoUndoPenBitmap, which is the bitmap onDraw paints. The performEvent methods replay
 * one point per call and write the next step and its wait back into a ReplayTracker. The
 * recording, speech recorder, stack, page list and bitmaps must be set through the setters before
 * touch input or replay.
 */
package com.lanvevan.create.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvevan.create.R;
import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.events.OnCommitPenDrawEventListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.ImageResourceState;
import com.lanvevan.create.pojo.Page;
import com.lanvevan.create.pojo.RedoUndoStack;
import com.lanvevan.create.pojo.ReplayTracker;
import com.lanvevan.create.pojo.UncommittedEvent;
import com.lanvevan.create.utils.SpeechRecorderAndPlayer;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.EventClearAllPenDraw;
import com.lanvevan.present.dto.shared.EventClearPath;
import com.lanvevan.present.dto.shared.EventCreateImage;
import com.lanvevan.present.dto.shared.EventCreatePage;
import com.lanvevan.present.dto.shared.EventCreateShape;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.EventLaserPointer;
import com.lanvevan.present.dto.shared.EventPenDraw;
import com.lanvevan.present.dto.shared.EventPenErase;
import com.lanvevan.present.dto.shared.EventTransformImage;
import com.lanvevan.present.dto.shared.EventTransformPage;
import com.lanvevan.present.dto.shared.EventTransformShape;
import com.lanvevan.present.dto.shared.EventTransformText;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.SequenceLaserPointer;
import com.lanvevan.present.dto.shared.SequencePen;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnLongClickListener, View.OnTouchListener, View.OnHoverListener {

	/**
	 * paint styles the live stroke and is reconfigured in place by setEraserMode and the replay
	 * methods; mBitmapPaint only blits bitmaps; laserPaint fills the pointer dot.
	 */
	private Paint paint = new Paint(), laserPaint, mBitmapPaint;
	/**
	 * Stroke in progress, reset on each down and after the stroke is stored on up.
	 */
	private Path path = new Path();
	/**
	 * While false, onTouch and onHover consume every event and do nothing else.
	 */
	private boolean canDraw = false;
	private int bgColor = (getResources().getColor(R.color.WHITE));
	private Recording recording;
	private Bitmap bgBitmap;
	private int bgResourceId;
	OnLoadingCompletionListener onLoadingCompletionListener = null;
	OnCommitPenDrawEventListener onCommitPenDrawEventListener = null;
	/**
	 * mPenBitmap holds committed strokes only; mRedoUndoPenBitmap holds those plus the applied
	 * uncommitted strokes, and only the latter is painted by onDraw.
	 */
	private Bitmap mPenBitmap, mRedoUndoPenBitmap;
	/**
	 * Each canvas is created by the matching bitmap setter and draws into that bitmap.
	 */
	private Canvas mPenCanvas, mRedoUndoPenCanvas;
	private boolean eraseMode = false;
	ArrayList<ImageResourceState> imageResources;
	private int highestZ = 0;
	boolean transformResourcesEnabled = false;
	/**
	 * drawDot is true from a pen down until the first move, so a plain tap still gets a visible
	 * mark; localLaserMode is true only while a laser gesture is in progress or a replayed laser
	 * sequence has points left.
	 */
	private boolean drawDot = false, laserMode = false, localLaserMode = false;
	/**
	 * previousX/Y hold the last touch point, used as the control point of the next quadratic
	 * segment.
	 */
	private float previousX, previousY, laserPointerX, laserPointerY;
	private int bgImageX = 0, bgImageY = 0;
	private SpeechRecorderAndPlayer speechRecorderAndPlayer;
	/**
	 * Replaced with a new list on every down, because each finished event keeps the list object
	 * itself as its sequence.
	 */
	ArrayList<SequencePen> sequencePenList;
	ArrayList<SequenceLaserPointer> sequenceLaserList;
	/**
	 * Static, yet the constructor sets it again, so every new view resets it to 20 for all views.
	 */
	private static float laserPointerRadius = 20;
	/**
	 * The laser dot is drawn this many pixels above the touch point.
	 */
	private static int laserDistanceFromFinger=30;

	/**
	 * Shared stack: entries 0 to undoRedoEventCount-1 of getLatest5Events are the applied
	 * uncommitted events, drawn oldest first; anything past that count has been undone.
	 */
	private RedoUndoStack redoUndoStack;
	/**
	 * Committed pen draw and erase events of this page in commit order;
	 * updatemPenBitmapWithTheCommittedPenDrawsOfThisPage replays them in this order.
	 */
	ArrayList<Event> penDrawAndEraseEventsForThisPage;
	/**
	 * 1-based page number; drawUncommittedEventsOnRedoUndoCanvas uses the stored page ids minus
	 * one as indexes into pagesList.
	 */
	private int activePageNumber;
	private List<Page> pagesList;

	/**
	 * Called from onSizeChanged with completed set to true and the view's new size.
	 */
	public interface OnLoadingCompletionListener {
		public void onLoadingCompleted(boolean completed, int newWidth, int newHeight);
	}

	/**
	 * Sets up the round-capped, anti-aliased live pen paint and the filled laser paint. It
	 * registers only the touch listener on itself.
	 */
	public DrawView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(getResources().getColor(R.color.BLACK));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(DrawActivity.DEFAULT_PEN_WIDTH);
		laserPaint = new Paint();
		laserPaint.setAntiAlias(true);
		laserPaint.setDither(true);
		laserPaint.setColor(getResources().getColor(R.color.LASERPOINTER));
		laserPaint.setStyle(Paint.Style.FILL);
		laserPaint.setStrokeJoin(Paint.Join.ROUND);
		laserPaint.setStrokeCap(Paint.Cap.ROUND);
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);
		imageResources = new ArrayList<ImageResourceState>();
		penDrawAndEraseEventsForThisPage = new ArrayList<Event>();
		
		setOnTouchListener(this);
		laserPointerRadius = 20;
		laserDistanceFromFinger = 30;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Draw the previous path and create the current path for erase mode

		if (mRedoUndoPenBitmap != null) {
			// This bitmap already holds committed strokes plus applied uncommitted ones, so the
			// live path is drawn on top of it.
			canvas.drawBitmap(mRedoUndoPenBitmap, 0, 0, mBitmapPaint);
		}

		// A drawing stroke is shown on the screen canvas only. An erasing stroke uses a CLEAR
		// paint, so it is drawn straight into the redo-undo bitmap on every frame, and the erasure
		// takes effect there while the finger moves.
		if (eraseMode == false) {
			canvas.drawPath(path, paint);
		} else {
			if (mRedoUndoPenCanvas != null)
				mRedoUndoPenCanvas.drawPath(path, paint);
		}

		// Draw Laser Pointer

		if (laserMode && localLaserMode) {
			// Both flags are needed: laserMode is the user's choice, and localLaserMode is set
			// only while a gesture or a replayed sequence is active.
			drawLaser(canvas);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
				// Reports every size change, with completed always true.
				loadingCompleted(true, w, h);
	}

	@Override
	public boolean onLongClick(View v) {
		
		return false;
	}

	/**
	 * Starts a gesture. Laser mode begins a new laser point list with the dot offset upward; pen
	 * mode begins a new pen list and moves the path to the touch point. In both cases the first
	 * point is timestamped with the recorder's elapsed time.
	 */
	private void handleMotionEventActionDownOrHoverEnter(MotionEvent event) {
		path.reset();
		previousX = event.getX();
		previousY = event.getY();
		
		if (laserMode) {
			localLaserMode = true;
			sequenceLaserList = new ArrayList<SequenceLaserPointer>();
			laserPointerX = event.getX();
			laserPointerY = event.getY() - laserDistanceFromFinger;			
			SequenceLaserPointer sequenceLaser = new SequenceLaserPointer();
			sequenceLaser.setX(laserPointerX);
			sequenceLaser.setY(laserPointerY);
			sequenceLaser.setT(speechRecorderAndPlayer.getElapsedTime());
			sequenceLaserList.add(sequenceLaser);
		} else {
			sequencePenList = new ArrayList<SequencePen>();			
			path.moveTo(event.getX(), event.getY());
			SequencePen sequencePen = new SequencePen();
			sequencePen.setX(event.getX());
			sequencePen.setY(event.getY());
			sequencePen.setT(speechRecorderAndPlayer.getElapsedTime());
			sequencePenList.add(sequencePen);			
			// Cleared by the first move; if the finger lifts first, the up handler nudges the end
			// point so the stroke isn't zero length.
			drawDot = true;
		}
		invalidate();
	}

	private void handleMotionEventActionMoveOrHoverMove(MotionEvent event) {
		drawDot = false;
		if (laserMode) {
			laserPointerX = event.getX();
			laserPointerY = event.getY() - laserDistanceFromFinger;
			SequenceLaserPointer sequenceLaser = new SequenceLaserPointer();
			sequenceLaser.setX(laserPointerX);
			sequenceLaser.setY(laserPointerY);
			sequenceLaser.setT(speechRecorderAndPlayer.getElapsedTime());
			
			sequenceLaserList.add(sequenceLaser);
		} else {
			
			// Smoothing: the previous point is the control point and the midpoint to the new point
			// is the end. For example, previous (10,10) and new (20,30) give control (10,10) and
			// end (15,20).
			path.quadTo(previousX, previousY, (previousX + event.getX()) / 2, (previousY + event.getY()) / 2);
			SequencePen sequencePen = new SequencePen();			
			sequencePen.setX(event.getX());
			sequencePen.setY(event.getY());
			sequencePen.setT(speechRecorderAndPlayer.getElapsedTime());
			
			sequencePenList.add(sequencePen);
		}
		previousX = event.getX();
		previousY = event.getY();
		invalidate();
	}

	private void handleMotionEventActionUpOrHoverExit(MotionEvent event) {
		if (!laserMode) {
			float lastPointX = event.getX(), lastPointY = event.getY();
			// A tap with no move would otherwise end exactly where it started; moving x by 1 gives
			// a 1-pixel line that the round cap draws as a dot.
			if (drawDot) {
				lastPointX += 1;
			}
			path.lineTo(lastPointX, lastPointY);
			SequencePen sequencePen = new SequencePen();
			sequencePen.setX(lastPointX);
			sequencePen.setY(lastPointY);
			sequencePen.setT(speechRecorderAndPlayer.getElapsedTime());
			sequencePenList.add(sequencePen);
			// Counts the new stroke as applied, then pops entries until the stack holds one fewer
			// than the new count. This drops events that were undone before the user drew again.
			redoUndoStack.setUndoRedoEventCount(redoUndoStack.getUndoRedoEventCount() + 1);
			// increase the pen stroke count appropriately
			UncommittedEvent e;
			redoUndoStack.getLatest5Events().listIterator();
			// we have this while loop for deleting pen draw or pen erase
			// events after taking a backward jump and then drawing something
			// new....
			while (redoUndoStack.getLatest5Events().size() > redoUndoStack.getUndoRedoEventCount() - 1) {
				e = redoUndoStack.getLatest5Events().pop();
				// Page, image, shape and text events popped here are passed to the commit
				// listener. Popped pen draw and erase events are dropped.
				if (e.getEvent() instanceof EventCreatePage || e.getEvent() instanceof EventTransformPage) {
					commitNeeded(e);
				} else {
					if (e.getEvent() instanceof EventCreateImage || e.getEvent() instanceof EventCreateShape || e.getEvent() instanceof EventCreateText
									|| e.getEvent() instanceof EventTransformShape
									|| e.getEvent() instanceof EventTransformImage
									|| e.getEvent() instanceof EventTransformText) {
						commitNeeded(e);
					}
				}
			}
			redoUndoStack.setUndoRedoEventCount(redoUndoStack.getUndoRedoEventCount());

			// cap the undo/redo count at 15
			if (redoUndoStack.getUndoRedoEventCount() > 15) {
				// Keeps the count at 15 or below. For example, with 15 applied the increment gives
				// 16, no entries are popped, and the count goes back to 15.
				redoUndoStack.setUndoRedoEventCount(redoUndoStack.getUndoRedoEventCount() - 1);
			}
			// manage the stack by evicting the first event if there are already
			// 15 elements in the stack
			if (redoUndoStack.getLatest5Events().size() == 15) {
				// check if this event is a pen draw or pen erase

				if (redoUndoStack.getLatest5Events().get(0).getEvent() instanceof EventPenDraw
								|| redoUndoStack.getLatest5Events().get(0).getEvent() instanceof EventPenErase) {
					// final undoredo stack decision
					commitNeeded(redoUndoStack.getLatest5Events().get(0));
				}
				// The oldest entry is removed to make room; it is committed first only if it is a
				// pen draw or pen erase.
				redoUndoStack.getLatest5Events().remove(0);
			}

			Event eNew = null;
			if (!eraseMode) {
				EventPenDraw eventPenDraw = new EventPenDraw();
				// The id equals the event's index in the recording at the time it is added. Start
				// and end times come from the first and last points, and the event keeps
				// sequencePenList itself.
				eventPenDraw.setId(recording.getEvents().size());
				eventPenDraw.setStrokeColor(paint.getColor());
				eventPenDraw.setStartTime(sequencePenList.get(0).getT());
				eventPenDraw.setEndTime(sequencePenList.get(sequencePenList.size() - 1).getT());
				eventPenDraw.setStrokeWeight((double) paint.getStrokeWidth());
				eventPenDraw.setSequence(sequencePenList);
				recording.getEvents().add(eventPenDraw);
				// undo redo functionality
				eNew = eventPenDraw;
			} else {
				EventPenErase eventPenErase = new EventPenErase();
				eventPenErase.setId(recording.getEvents().size());
				eventPenErase.setStartTime(sequencePenList.get(0).getT());
				eventPenErase.setEndTime(sequencePenList.get(sequencePenList.size() - 1).getT());
				eventPenErase.setStrokeWeight((double) paint.getStrokeWidth());
				eventPenErase.setSequence(sequencePenList);
				recording.getEvents().add(eventPenErase);
				// undo redo functionality
				eNew = eventPenErase;
			}
			// The finished stroke is drawn into the redo-undo bitmap so it stays visible after the
			// path reset below.
			if (mRedoUndoPenCanvas != null)
				mRedoUndoPenCanvas.drawPath(path, paint);

			// Tagged with the page number so the redraw of uncommitted events can skip strokes
			// from other pages.
			redoUndoStack.getLatest5Events().push(new UncommittedEvent(activePageNumber, eNew));
			path.reset();
		} else {
			// The end point is recorded with the same upward offset as the others, and the whole
			// sequence becomes one laser event. Laser events never go onto the undo stack.
			laserPointerX = event.getX();
			laserPointerY = event.getY() - laserDistanceFromFinger;
			SequenceLaserPointer sequenceLaser = new SequenceLaserPointer();
			sequenceLaser.setX(laserPointerX);
			sequenceLaser.setY(laserPointerY);
			sequenceLaser.setT(speechRecorderAndPlayer.getElapsedTime());
			sequenceLaserList.add(sequenceLaser);
			
			// Prepare laser pointer event and add to recording
			
			EventLaserPointer eventLaser = new EventLaserPointer();
			eventLaser.setId(recording.getEvents().size());
			eventLaser.setStartTime(sequenceLaserList.get(0).getT());
			eventLaser.setEndTime(sequenceLaserList.get(sequenceLaserList.size() - 1).getT());
			eventLaser.setPointerRadius((double) laserPointerRadius);
			eventLaser.setPointerColor(getResources().getColor(R.color.LASERPOINTER));
			eventLaser.setSequence(sequenceLaserList);
			
			recording.getEvents().add(eventLaser);
		}
		invalidate();
		// Cleared after invalidate; the redraw runs later, sees false and no longer shows the dot.
		localLaserMode = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Returning true even when ignoring keeps the gesture delivered to this view.
		if (canDraw == false) {
			return true;
		}
		// Only the first pointer's tool type is checked, so finger input is ignored when
		// stylus-only mode is on.
		if (DrawActivity.stylusOnlyMode == true) {
			if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
				return true;
		}
		// getAction is compared without masking, so pointer-down and pointer-up actions of extra
		// fingers match none of these branches.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			handleMotionEventActionDownOrHoverEnter(event);
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			handleMotionEventActionMoveOrHoverMove(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			handleMotionEventActionUpOrHoverExit(event);
		}
		return true;
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {

		if (canDraw == false) {
			return true;
		}
		// Hover only drives the laser, and only for a stylus: enter, move and exit act like down,
		// move and up.
		if (laserMode) {
			if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
				if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
					handleMotionEventActionDownOrHoverEnter(event);
				}
				if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
					handleMotionEventActionMoveOrHoverMove(event);
				}
				if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
					handleMotionEventActionUpOrHoverExit(event);
				}
			}
		}
		return true;
	}

	private void drawLaser(Canvas c) {
		if (c!=null) c.drawCircle(laserPointerX, laserPointerY, laserPointerRadius, laserPaint);
	}

	public void commitPenDraw(Event e) {
		if (e instanceof EventPenDraw) {
			EventPenDraw eP = (EventPenDraw) e;
			// Adds the event to this page's committed list and draws it into the committed bitmap.
			// The screen shows it only after the redo-undo bitmap is rebuilt.
			penDrawAndEraseEventsForThisPage.add(e);
			redoEventPenDraw(eP, mPenCanvas);
		} else if (e instanceof EventPenErase) {

			EventPenErase eP = (EventPenErase) e;
			penDrawAndEraseEventsForThisPage.add(e);
			redoEventPenDraw(eP, mPenCanvas);
		}
				
		invalidate();
	}
	
	public void commitPenDraw(Event e, boolean shouldDrawOnCanvas) {
		if (e instanceof EventPenDraw) {
			EventPenDraw eP = (EventPenDraw) e;
			penDrawAndEraseEventsForThisPage.add(e);
			// With shouldDrawOnCanvas false the event is only listed, and it appears once
			// updatemPenBitmapWithTheCommittedPenDrawsOfThisPage rebuilds the bitmap.
			if (shouldDrawOnCanvas)
				redoEventPenDraw(eP, mPenCanvas);
		} else if (e instanceof EventPenErase) {

			EventPenErase eP = (EventPenErase) e;
			penDrawAndEraseEventsForThisPage.add(e);
			if (shouldDrawOnCanvas)
				redoEventPenDraw(eP, mPenCanvas);
		}
				
		invalidate();
	}

	public void undoRedo(Integer saveCount) {
		invalidate();
	}

	public void performPenDrawUndo(EventPenDraw event) {
		// Rebuilds the screen bitmap from the stack's applied entries, so the undone stroke
		// disappears once the count no longer covers it. A clear-path event then records the
		// undone stroke's id at the current elapsed time.
		refreshRedoUndoCanvas();
		invalidate();
		// it should be accompanied by an additional clustered event
		EventClearPath eventClearPath = new EventClearPath();
		eventClearPath.setId(recording.getEvents().size());
		eventClearPath.setPathEventId(((EventPenDraw) event).getId());
		eventClearPath.setStartTime(speechRecorderAndPlayer.getElapsedTime());
		recording.getEvents().add(eventClearPath);
	}

	public void performPenDrawRedo(EventPenDraw event) {
		// The stack entry is still the old event here; it has the same points, colour and width,
		// so the rebuilt bitmap looks the same.
		refreshRedoUndoCanvas();

		// clone the chunk
		ArrayList<SequencePen> tempSequencePens = new ArrayList<SequencePen>();
		// Every copied point gets the current elapsed time, so the redone stroke has equal start
		// and end times in the recording.
		for (SequencePen sp : event.getSequence()) {
			SequencePen spNew = new SequencePen();
			spNew.setX(sp.getX());
			spNew.setY(sp.getY());
			spNew.setT(speechRecorderAndPlayer.getElapsedTime());
			tempSequencePens.add(spNew);
		}

		EventPenDraw eventPenDraw = new EventPenDraw();
		eventPenDraw.setId(recording.getEvents().size());
		eventPenDraw.setStrokeColor((event.getStrokeColor()));
		eventPenDraw.setStartTime(tempSequencePens.get(0).getT());
		eventPenDraw.setEndTime(tempSequencePens.get(tempSequencePens.size() - 1).getT());
		eventPenDraw.setStrokeWeight((double) event.getStrokeWeight());
		eventPenDraw.setSequence(tempSequencePens);		
		recording.getEvents().add(eventPenDraw);
		
		// Replaces the entry at index count-1, the newest applied one, with the new event, so a
		// later undo refers to the new id.
		redoUndoStack.getLatest5Events().remove(redoUndoStack.getUndoRedoEventCount() - 1);
		redoUndoStack.getLatest5Events().add(redoUndoStack.getUndoRedoEventCount() - 1,
						new UncommittedEvent(activePageNumber, eventPenDraw));
		invalidate();

	}

	public void performPenEraseUndo(EventPenErase event) {
		// Same as the pen undo: rebuild the screen bitmap from the applied entries, then record a
		// clear-path event for the erase stroke's id.
		refreshRedoUndoCanvas();
		invalidate();
		// it should be accompanied by an additional clustered event
		EventClearPath eventClearPath = new EventClearPath();
		eventClearPath.setId(recording.getEvents().size());
		eventClearPath.setPathEventId(((EventPenErase) event).getId());
		eventClearPath.setStartTime(speechRecorderAndPlayer.getElapsedTime());
		recording.getEvents().add(eventClearPath);
	}

	public void performPenEraseRedo(EventPenErase event) {
		// Mirrors the pen redo: the points are copied with the current time, a new erase event is
		// appended, and the newest applied stack entry is replaced by it.
		refreshRedoUndoCanvas();

		// clone the chunk
		ArrayList<SequencePen> tempSequencePens = new ArrayList<SequencePen>();
		for (SequencePen sp : event.getSequence()) {
			SequencePen spNew = new SequencePen();
			spNew.setX(sp.getX());
			spNew.setY(sp.getY());
			spNew.setT(speechRecorderAndPlayer.getElapsedTime());
			tempSequencePens.add(spNew);
		}

		EventPenErase eventPenErase = new EventPenErase();
		eventPenErase.setId(recording.getEvents().size());
		eventPenErase.setStartTime(tempSequencePens.get(0).getT());
		eventPenErase.setEndTime(tempSequencePens.get(tempSequencePens.size() - 1).getT());
		eventPenErase.setStrokeWeight((double) event.getStrokeWeight());
		eventPenErase.setSequence(tempSequencePens);
		
		recording.getEvents().add(eventPenErase);

		redoUndoStack.getLatest5Events().remove(redoUndoStack.getUndoRedoEventCount() - 1);
		redoUndoStack.getLatest5Events().add(redoUndoStack.getUndoRedoEventCount() - 1,
						new UncommittedEvent(activePageNumber, eventPenErase));
		invalidate();

	}

	public void reset() {
		// Clears the live path and the committed bitmap only; the screen bitmap keeps its pixels
		// until refreshRedoUndoCanvas or clearCanvas runs.
		path.reset();
		if (mPenBitmap != null) {
			mPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	public void clearCanvas() {
		// Drops this page's committed event list and clears both bitmaps. The undo stack is left
		// as it is.
		if (penDrawAndEraseEventsForThisPage != null) {
			penDrawAndEraseEventsForThisPage.clear();
		}
		if (mPenBitmap!=null) {
			mPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (mRedoUndoPenBitmap!=null) {
			mRedoUndoPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		
		invalidate();
	}

	public void refreshRedoUndoCanvas() {
		// Order matters: clear the screen bitmap, copy in the committed layer, then replay the
		// applied uncommitted strokes. Erase strokes can then cut into committed ink.
		if (mRedoUndoPenBitmap != null) {
			mRedoUndoPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (mPenBitmap != null && mRedoUndoPenCanvas!=null) {
			mRedoUndoPenCanvas.drawBitmap(mPenBitmap, 0, 0, mBitmapPaint);
		}
		drawUncommittedEventsOnRedoUndoCanvas();
	}

	public void updatemPenBitmapWithTheCommittedPenDrawsOfThisPage() {
		// Rebuilds the committed bitmap from scratch. Replaying draws and erases in list order
		// reproduces the page as it was committed.
		if (mPenBitmap != null) {
			mPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		// form a list of committedPenDraws which belong to this particular page
		// and redo them all and commit them to the penwriting bitmap
		for (Event e : penDrawAndEraseEventsForThisPage) {
			if (e instanceof EventPenDraw) {
				redoEventPenDraw((EventPenDraw) e, mPenCanvas);
			} else if (e instanceof EventPenErase) {
				redoEventPenDraw((EventPenErase) e, mPenCanvas);
			}
		}
		invalidate();
	}

	private void drawUncommittedEventsOnRedoUndoCanvas() {
		int cnt = 0;
		DrawView drawView;
		// Only the first undoRedoEventCount entries are replayed; entries past the count are
		// undone and skipped.
		while (cnt < redoUndoStack.getUndoRedoEventCount()) {
			UncommittedEvent ue = redoUndoStack.getLatest5Events().get(cnt);
			Event e = ue.getEvent();
			// Finds the page's own DrawView through its Page view, and replays only entries whose
			// page maps to this view.
			drawView = (DrawView) pagesList.get(ue.getPageId() - 1).getView().findViewById(R.id.drawView);
			if (e instanceof EventPenDraw && drawView.equals(DrawView.this)) {
				redoEventPenDraw((EventPenDraw) e, mRedoUndoPenCanvas);
			} else if (e instanceof EventPenErase && drawView.equals(DrawView.this)) {
				redoEventPenDraw((EventPenErase) e, mRedoUndoPenCanvas);
			}
			cnt++;
		}
	}

	public void setBoardAsBackGround(Bitmap b, int x, int y) {
		bgBitmap = b;
		bgImageX = x;
		bgImageY = y;
		invalidate();
	}

	public void drawImage(Bitmap imgBitmap, int x, int y) {
		
	}

	public void setImageResourceState() {
		
	}

	public void drawImageResources(Canvas canvas) {
		// Bitmaps are drawn in list order, so later entries land on top.
		for (ImageResourceState irs : imageResources) {
			canvas.drawBitmap(irs.getBitmap(), irs.getX(), irs.getY(), null);
		}
	}

	public void setEraserMode() {
		// Only the paint is changed; setEraseMode(true) must also be called, because eraseMode
		// decides where onDraw draws the live path and what event the up handler creates.
		paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		paint.setColor(Color.TRANSPARENT);
	}

	private void redoEventPenDraw(EventPenDraw event, Canvas c) {
		// With no canvas, for example before setmPenBitmap, nothing is drawn.
		if (c == null) {
			return;
		}
		List<SequencePen> sequencePens = event.getSequence();
		// Uses its own paint, so the live paint is left unchanged.
		Paint pp = new Paint();
		pp.setXfermode(null);
		pp.setColor(event.getStrokeColor());
		pp.setStrokeWidth(event.getStrokeWeight().floatValue());
		pp.setAntiAlias(true);
		pp.setDither(true);
		pp.setStyle(Paint.Style.STROKE);
		pp.setStrokeJoin(Paint.Join.ROUND);
		pp.setStrokeCap(Paint.Cap.ROUND);
		Path pat = new Path();
		pat.moveTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());

		// Rebuilds the same midpoint curve as the live stroke, then draws once at the last point.
		// A one-point sequence never reaches p > 0 and draws nothing; touch-made strokes always
		// have at least the down and up points.
		for (int p = 0; p < sequencePens.size(); p++) {
			if (p > 0) {
				float prevX = sequencePens.get(p - 1).getX(), prevY = sequencePens.get(p - 1).getY();
				pat.quadTo(prevX, prevY, (sequencePens.get(p).getX() + prevX) / 2,
								(sequencePens.get(p).getY() + prevY) / 2);
				if (p == sequencePens.size() - 1) {
					// the stroke ends at its last point, as the live stroke does
					pat.lineTo(sequencePens.get(p).getX(), sequencePens.get(p).getY());
					try {
						c.drawPath(pat, pp);
						pat.reset();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void redoEventPenDraw(EventPenErase event, Canvas c) {
		// Same curve as the pen version, but with a CLEAR paint, so pixels under the stroke become
		// transparent on the target canvas.
		List<SequencePen> sequencePens = event.getSequence();
		Paint pp = new Paint();
		pp.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		pp.setColor(Color.TRANSPARENT);
		pp.setStrokeWidth(event.getStrokeWeight().floatValue());
		pp.setAntiAlias(true);
		pp.setDither(true);
		pp.setStyle(Paint.Style.STROKE);
		pp.setStrokeJoin(Paint.Join.ROUND);
		pp.setStrokeCap(Paint.Cap.ROUND);
		Path pat = new Path();
		pat.moveTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());

		for (int p = 0; p < sequencePens.size(); p++) {
			if (p > 0) {
				float prevX = sequencePens.get(p - 1).getX(), prevY = sequencePens.get(p - 1).getY();
				pat.quadTo(prevX, prevY, (sequencePens.get(p).getX() + prevX) / 2,
								(sequencePens.get(p).getY() + prevY) / 2);
				if (p == sequencePens.size() - 1) {
					pat.lineTo(sequencePens.get(p).getX(), sequencePens.get(p).getY());
					try {
						c.drawPath(pat, pp);
						pat.reset();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void performEventLaserPointer(EventLaserPointer eventLaserPointer, ReplayTracker replayTracker, boolean computeTimeGap) {
		// One replay step: show the laser dot at the tracker's current point, then work out where
		// the next step is and how long to wait before it.
		List<SequenceLaserPointer> sequenceLaserPointers = eventLaserPointer.getSequence();
		int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
		int eventCounter = replayTracker.getCurrentEventCounter();
		long timeGapForNextTask = 0;
		int maxTaskCounter = sequenceLaserPointers.size() - 1;

		laserPointerX = sequenceLaserPointers.get(subTaskCounter).getX();
		laserPointerY = sequenceLaserPointers.get(subTaskCounter).getY();
		// The dot stays visible until the last point. onDraw still needs laserMode set to show it.
		localLaserMode = subTaskCounter < maxTaskCounter;
		invalidate();
		
		// At the very last point of the very last event there is no next step: the counters stay
		// as they are and the gap stays 0.
		if (computeTimeGap && !(eventCounter == recording.getEvents().size() - 1
						&& subTaskCounter == maxTaskCounter)) {
			if (subTaskCounter < maxTaskCounter) {
				// For points at t = 100, 140, 200: at index 0 the gap is 40 and the index becomes
				// 1. At index 2, with the next event starting at 500, the gap is 300, the event
				// counter advances and the index returns to 0.
				timeGapForNextTask = sequenceLaserPointers.get(subTaskCounter + 1).getT() - sequenceLaserPointers.get(subTaskCounter).getT();
				subTaskCounter++;
			} else if (eventCounter < recording.getEvents().size() - 1) {
				timeGapForNextTask = recording.getEvents().get(eventCounter + 1).getStartTime() - sequenceLaserPointers.get(subTaskCounter).getT();
				eventCounter++;
				subTaskCounter = 0;
			}
		}

		// All four tracker fields are written back, including the point count of this event minus
		// one as its maximum index.
		replayTracker.setCurrentEventCounter(eventCounter);
		replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
		replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
		replayTracker.setStartTimeForNextTask(timeGapForNextTask);		
	}

	public void performEventPenDraw(EventPenDraw eventPenDraw, ReplayTracker replayTracker, boolean computeTimeGap) {
		List<SequencePen> sequencePens = eventPenDraw.getSequence();
		int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
		int eventCounter = replayTracker.getCurrentEventCounter();
		long timeGapForNextTask = 0;
		int maxTaskCounter = sequencePens.size() - 1;
				
		// The first point sets the live paint from the event and starts the path. The paint keeps
		// these settings after replay ends.
		if (subTaskCounter == 0) {
			paint.setXfermode(null);
			paint.setColor(eventPenDraw.getStrokeColor());
			paint.setStrokeWidth(eventPenDraw.getStrokeWeight().floatValue());
			path.moveTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());

			// A one-point stroke gets a zero-length segment so the round cap can show a dot.
			if (sequencePens.size() == 1) {
				path.lineTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());
				
			}
		}

		// Adds the segment ending at the current point. At the last point the path is handed to
		// the commit listener and reset.
		drawThePath(sequencePens, subTaskCounter);
		
		// Timing works as in the laser step: the gap to the next point, or from this last point to
		// the next event's start, with nothing after the very last point.
		if (computeTimeGap && !(eventCounter == recording.getEvents().size() - 1
						&& subTaskCounter == maxTaskCounter)) {			
			if (subTaskCounter < maxTaskCounter) {
				timeGapForNextTask = sequencePens.get(subTaskCounter + 1).getT() - sequencePens.get(subTaskCounter).getT();
				subTaskCounter++;
			} else if (eventCounter < recording.getEvents().size() - 1) {
				
				timeGapForNextTask = recording.getEvents().get(eventCounter + 1).getStartTime() - sequencePens.get(subTaskCounter).getT();
				eventCounter++;
				subTaskCounter = 0;
			}
		}

		replayTracker.setCurrentEventCounter(eventCounter);
		replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
		replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
		replayTracker.setStartTimeForNextTask(timeGapForNextTask);
		
	}

	public void performEventPenErase(EventPenErase eventPenErase, ReplayTracker replayTracker, boolean computeTimeGap) {
		List<SequencePen> sequencePens = eventPenErase.getSequence();
		int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
		int eventCounter = replayTracker.getCurrentEventCounter();
		long timeGapForNextTask = 0;
		int maxTaskCounter = sequencePens.size() - 1;

		if (subTaskCounter == 0) {
			// The paint is switched to CLEAR only at the first point; it stays so after this event
			// until a later draw event or setter changes it.
			paint.setStrokeWidth(eventPenErase.getStrokeWeight().floatValue());
			paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			paint.setColor(Color.TRANSPARENT);			
			path.moveTo(sequencePens.get(0).getX(), sequencePens.get(0).getY());
		}

		drawThePath(sequencePens, subTaskCounter);

		if (computeTimeGap && !(eventCounter == recording.getEvents().size() - 1
						&& subTaskCounter == maxTaskCounter)) {
			
			if (subTaskCounter < sequencePens.size() - 1) {
				timeGapForNextTask = sequencePens.get(subTaskCounter + 1).getT()
								- sequencePens.get(subTaskCounter).getT();
				subTaskCounter++;
			} else if (eventCounter < recording.getEvents().size() - 1) {
				timeGapForNextTask = recording.getEvents().get(eventCounter + 1).getStartTime()
								- sequencePens.get(subTaskCounter).getT();
				eventCounter++;
				subTaskCounter = 0;
			}
		}

		replayTracker.setCurrentEventCounter(eventCounter);
		replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
		replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
		replayTracker.setStartTimeForNextTask(timeGapForNextTask);

	}

	public void performEventClearAllPenDraw(EventClearAllPenDraw eventClearAllPenDraw, ReplayTracker replayTracker, boolean computeTimeGap) {
		// A clear-all has no points, so its maximum index is 0.
		replayTracker.setMaxEventSubTaskCounter(0);

		clearCanvas();

		// With computeTimeGap, the gap runs to the next event's start; after the last event there
		// is no gap to set.
		if (computeTimeGap && replayTracker.getCurrentEventCounter() < recording.getEvents().size() - 1) {
			replayTracker.setStartTimeForNextTask(
							recording.getEvents().get(replayTracker.getCurrentEventCounter() + 1).getStartTime()
											- eventClearAllPenDraw.getStartTime());
		}
		// The event counter moves on even after the last event; the pen and laser steps instead
		// stay put at the very end.
		replayTracker.setCurrentEventCounter(replayTracker.getCurrentEventCounter() + 1);
		replayTracker.setCurrentEventSubTaskCounter(0);

	}

	private void drawThePath(List<SequencePen> sequencePens, int pointCounter) {

		// Index 0 adds nothing, because the caller has already moved the path to the first point.
		if (pointCounter > 0) {			
			float prevX = sequencePens.get(pointCounter - 1).getX(), prevY = sequencePens.get(pointCounter - 1).getY();
			path.quadTo(prevX, prevY, (sequencePens.get(pointCounter).getX() + prevX) / 2,
							(sequencePens.get(pointCounter).getY() + prevY) / 2);

			if (pointCounter == sequencePens.size() - 1) {
				try {
					// The listener gets null here, not an UncommittedEvent.
					commitNeeded(null);
					path.reset();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void generateThumbnail(String pathToPoster, String posterName) {
		try {
			if (mPenCanvas != null) {

				// Captures the parent's drawing cache, so the image shows everything the parent
				// draws, not only this view.
				View parentView = (View) getParent();

				parentView.setDrawingCacheEnabled(true);
				parentView.buildDrawingCache();
				int h = 275;
				// Scales to 275 px high and keeps the pen canvas's aspect ratio with integer
				// division. For example, 1600x1000 gives 1600*275/1000 = 440 px wide.
				int w = (mPenCanvas.getWidth() * h) / mPenCanvas.getHeight();
				Bitmap b = Bitmap.createScaledBitmap(parentView.getDrawingCache(), w, h, true);

				File thumbnailFolder = new File(pathToPoster);
				if (!thumbnailFolder.exists()) {
					thumbnailFolder.mkdirs();
				}
				OutputStream stream = null;
				try {
					// Written as <pathToPoster>/<posterName>.png. The drawing cache is released on
					// both the success and the failure path, and the stream is closed quietly in
					// every case.
					stream = new FileOutputStream(thumbnailFolder.getAbsolutePath() + "/" + posterName + ".png");
					b.compress(CompressFormat.PNG, 100, stream);
					parentView.destroyDrawingCache();
					parentView.setDrawingCacheEnabled(false);
				} catch (Exception e) {
					parentView.destroyDrawingCache();
					parentView.setDrawingCacheEnabled(false);
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void generatePoster(Integer recId) {
		try {
			// Full-size capture of the parent. Any exception, including a missing parent, is
			// printed rather than thrown.
			View parentView = (View) getParent();

			parentView.setDrawingCacheEnabled(true);
			parentView.buildDrawingCache();
			Bitmap b = parentView.getDrawingCache();
			// Output goes to PATH_TO_SAVED_RECS/<recId>/poster/poster.png; the folders are created
			// when absent.
			File thumbnailFolder = new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + recId + "/poster");
			if (!thumbnailFolder.exists()) {
				thumbnailFolder.mkdirs();
			}
			OutputStream stream = null;
			try {
				stream = new FileOutputStream(thumbnailFolder.getAbsolutePath() + "/" + "poster.png");
				b.compress(CompressFormat.PNG, 100, stream);
				parentView.destroyDrawingCache();
				parentView.setDrawingCacheEnabled(false);
			} catch (Exception e) {
				parentView.destroyDrawingCache();
				parentView.setDrawingCacheEnabled(false);
			} finally {
				IOUtils.closeQuietly(stream);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadingCompleted(boolean completed, int w, int h) {
		// Does nothing when no listener has been set.
		if (onLoadingCompletionListener != null) {
			onLoadingCompletionListener.onLoadingCompleted(completed, w, h);
		} 
	}

	public void setOnLoadingCompletionListener(OnLoadingCompletionListener listener) {
		onLoadingCompletionListener = listener;
	}

	private void commitNeeded(UncommittedEvent event) {
		// The event may be null, as drawThePath passes null; with no listener set the call does
		// nothing.
		if (onCommitPenDrawEventListener != null) {
			onCommitPenDrawEventListener.onCommitNeeded(event);
		} 

	}

	public void setOnCommitPenDrawEventListener(OnCommitPenDrawEventListener listener) {
		onCommitPenDrawEventListener = listener;
	}

	public boolean isCanDraw() {
		return canDraw;
	}

	public void setCanDraw(boolean canDraw) {
		this.canDraw = canDraw;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		// Replaces the live paint object; later eraser and replay changes apply to the new one.
		this.paint = paint;
	}

	public Canvas getmCanvas() {
		return mPenCanvas;
	}

	public void setmCanvas(Canvas mCanvas) {
		this.mPenCanvas = mCanvas;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
		invalidate();
	}

	public Recording getRecording() {
		return recording;
	}

	public void setRecording(Recording recording) {
		this.recording = recording;
	}

	public int getBgResourceId() {
		return bgResourceId;
	}

	public void setBgResourceId(int bgResourceId) {
		this.bgResourceId = bgResourceId;
	}

	public boolean isEraseMode() {
		return eraseMode;
	}

	public void setEraseMode(boolean eraseMode) {
		// Only the flag changes; the paint needs setEraserMode for erasing.
		this.eraseMode = eraseMode;
	}

	public ArrayList<ImageResourceState> getImageResources() {
		return imageResources;
	}

	public void setImageResources(ArrayList<ImageResourceState> imageResources) {
		this.imageResources = imageResources;
	}

	public int getHighestZ() {
		return highestZ;
	}

	public void setHighestZ(int highestZ) {
		this.highestZ = highestZ;
	}

	public boolean isTransformResourcesEnabled() {
		return transformResourcesEnabled;
	}

	public void setTransformResourcesEnabled(boolean transformResourcesEnabled) {
		this.transformResourcesEnabled = transformResourcesEnabled;
	}

	public SpeechRecorderAndPlayer getSpeechRecorderAndPlayer() {
		return speechRecorderAndPlayer;
	}

	public void setSpeechRecorderAndPlayer(SpeechRecorderAndPlayer speechRecorderAndPlayer) {
		this.speechRecorderAndPlayer = speechRecorderAndPlayer;
	}

	public RedoUndoStack getRedoUndoStack() {
		return redoUndoStack;
	}

	public void setRedoUndoStack(RedoUndoStack redoUndoStack) {
		this.redoUndoStack = redoUndoStack;
	}

	public int getActivePageNumber() {
		return activePageNumber;
	}

	public void setActivePageNumber(int activePageNumber) {
		this.activePageNumber = activePageNumber;
	}

	public List<Page> getPagesList() {
		return pagesList;
	}

	public void setPagesList(List<Page> pagesList) {
		this.pagesList = pagesList;
	}

	public Bitmap getmRedoUndoPenBitmap() {
		return mRedoUndoPenBitmap;
	}

	public void setmRedoUndoPenBitmap(Bitmap mRedoUndoPenBitmap) {
		this.mRedoUndoPenBitmap = mRedoUndoPenBitmap;
		if (mRedoUndoPenBitmap!=null) {
			// A null bitmap leaves the previous canvas in place.
			mRedoUndoPenCanvas = new Canvas(mRedoUndoPenBitmap);
		}
	}

	public Canvas getmRedoUndoPenCanvas() {
		return mRedoUndoPenCanvas;
	}

	public void setmRedoUndoPenCanvas(Canvas mRedoUndoPenCanvas) {
		this.mRedoUndoPenCanvas = mRedoUndoPenCanvas;
	}

	public Bitmap getmPenBitmap() {
		return mPenBitmap;
	}

	public void setmPenBitmap(Bitmap mPenBitmap) {
		this.mPenBitmap = mPenBitmap;
		// A null bitmap leaves the previous canvas in place.
		if (mPenBitmap!=null) {
			mPenCanvas = new Canvas(mPenBitmap);
		}
	}

	public boolean isLaserMode() {
		return laserMode;
	}

	public void setLaserMode(boolean laserMode) {
		this.laserMode = laserMode;
	}
}
