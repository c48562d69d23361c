/*
 * Replays a recorded drawing session onto an Android view: pen strokes, erasures, a laser pointer,
 * and image, shape and text resources. Callers pass one event and a ReplayTracker at a time to the
 * performEvent methods. Each call applies one point or step of the event, then writes back the
 * event counter, the sub-task counter and the delay before the next step. Pen strokes grow point
 * by point in a shared live path, and committed and uncommitted strokes are composed into the
 * bitmap that onDraw shows. Resource states are drawn every frame in insertion order from bitmaps
 * and SVGs held in an id-keyed map. Recorded coordinates are multiplied by adjustX and adjustY,
 * and the parent must be a RelativeLayout whose first child holds the background.
 */
package com.lanvevan.create.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGShapeColours;
import com.lanvevan.create.R;
import com.lanvevan.create.events.OnCommitPenDrawEventListener;
import com.lanvevan.create.events.OnUnableToReplayEventListener;
import com.lanvevan.create.events.WrongResourceIdBugFixListener;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.pojo.ImageResourceState;
import com.lanvevan.create.pojo.ReplayTracker;
import com.lanvevan.create.pojo.ResourceState;
import com.lanvevan.create.pojo.ShapeResourceState;
import com.lanvevan.create.pojo.TextResourceState;
import com.lanvevan.create.pojo.UncommittedEvent;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.EventClearAllImages;
import com.lanvevan.present.dto.shared.EventClearAllPenDraw;
import com.lanvevan.present.dto.shared.EventClearResource;
import com.lanvevan.present.dto.shared.EventCreateImage;
import com.lanvevan.present.dto.shared.EventCreateShape;
import com.lanvevan.present.dto.shared.EventCreateText;
import com.lanvevan.present.dto.shared.EventLaserPointer;
import com.lanvevan.present.dto.shared.EventPenDraw;
import com.lanvevan.present.dto.shared.EventPenErase;
import com.lanvevan.present.dto.shared.EventTransformImage;
import com.lanvevan.present.dto.shared.EventTransformShape;
import com.lanvevan.present.dto.shared.EventTransformText;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.Resource;
import com.lanvevan.present.dto.shared.ResourceImage;
import com.lanvevan.present.dto.shared.ResourceShape;
import com.lanvevan.present.dto.shared.ResourceText;
import com.lanvevan.present.dto.shared.SequenceLaserPointer;
import com.lanvevan.present.dto.shared.SequencePen;
import com.lanvevan.present.dto.shared.SequenceTransformImage;
import com.lanvevan.present.dto.shared.SequenceTransformShape;
import com.lanvevan.present.dto.shared.SequenceTransformText;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class DrawViewReplay extends View implements View.OnLongClickListener,
	View.OnTouchListener {
    
    /**
     * Only pen and erase events whose page id equals this number are drawn by updateRedoUndoCanvas
     * and commitPenDraw; events for other pages are ignored.
     */
    private int activePageNumber;

    /**
     * Loaded resource objects keyed by resource id, read as Bitmap for images and the background
     * and as SVG for shapes. Oversized bitmaps are replaced here by their downscaled copies, so
     * later frames reuse the smaller one. It is only set from outside, so it must be in place
     * before any image, shape or background is drawn.
     */
    private HashMap<Integer, Object> allResources;

    private Bitmap bgBitmap;

    /**
     * Field initialisers run after the View constructor, so getResources is usable here.
     */
    private int bgColor = getResources().getColor(R.color.WHITE);

    /**
     * -1 means no background image; setBgResourceId hides the background ImageView for that value.
     */
    private int bgResourceId = -1;

    private boolean canDraw = false;

    /**
     * When true, onDraw leaves out the live path, and drawThePath paints the path straight into
     * the redo/undo bitmap instead.
     */
    private boolean eraseMode = false;

    private int highestZ = 0;

    /**
     * Every placed image, shape and text state, in insertion order; drawResourcesCanvas draws them
     * in this order, so later entries cover earlier ones. Removed states stay in the list and are
     * only flagged.
     */
    ArrayList<ResourceState> imageResources;

    /**
     * Largest bitmap side the last onDraw canvas accepts; it is 0 until the first draw, and while
     * it is 0 no downscaling is done.
     */
    int maxHeightRenderable;

    int maxWidthRenderable;
    
    ArrayList<SequencePen> sequencePenList;
    
    /**
     * Supplied by the caller through its setter; refreshRedoUndoCanvas replays it from index 0
     * upward, and null means there is nothing to replay.
     */
    private Stack<UncommittedEvent> uncommittedPenEvents;

    /**
     * Strokes already committed for the active page. onDraw never draws it directly; it reaches
     * the screen only when refreshRedoUndoCanvas copies it into the redo/undo bitmap.
     */
    private Bitmap mPenBitmap;

    /**
     * The only pen bitmap onDraw shows: committed strokes with uncommitted ones drawn on top.
     */
    private Bitmap mRedoUndoPenBitmap;

    private Canvas mPenCanvas;

    private Canvas mRedoUndoPenCanvas;

    /**
     * Paint for the live replayed stroke. Pen draw and pen erase events change its colour, width
     * and transfer mode at their first point, so it holds the settings of the last such event.
     */
    private Paint paint;
    
    private Paint laserPaint;

    /**
     * The stroke being replayed point by point; drawThePath resets it after the stroke's last
     * point.
     */
    private Path path;

    private float previousX;

    private float previousY;

    /**
     * Typefaces keyed by the names in the font_types array, which are the names text states store
     * as their font type.
     */
    private HashMap<String, Typeface> typeFaces;

    private Paint mBitmapPaint;

    /**
     * Supplies the resources and the event list; the perform methods read its event count and
     * start times, so it must be set before replay starts.
     */
    private Recording recording;

    private Context context;

    OnLoadingCompletionListener onLoadingCompletionListener = null;

    OnCommitPenDrawEventListener onCommitPenDrawEventListener = null;

    OnUnableToReplayEventListener onUnableToReplayEventListener = null;

    private Paint mPaint;

    boolean transformResourcesEnabled = false;

    boolean allEventsDrawn = false;

    private float bgImageX = 0;

    private float bgImageY = 0;

    private float bgImageWidth;

    private float bgImageHeight;

    /**
     * Multipliers from recorded coordinates to view pixels, 1 by default. Positions use the
     * matching axis, while stroke widths, laser radius and font size use adjustX only. Values
     * already stored in resource states are not rescaled when these change.
     */
    private float adjustX = 1;

    private float adjustY = 1;
    
    /**
     * Turned on at a laser event's first point and off at its last; onDraw draws the pointer only
     * while it is on.
     */
    private boolean laserMode = false;
    
    private float laserPointerX;
    
    private float laserPointerY;
    
    private float laserPointerRadius;
    
    /**
     * Size the pen bitmaps are expected to have. With the default -100 no bitmap can match, so
     * onSizeChanged rebuilds the bitmaps on every size change until both values are set.
     */
    private int actualWidthNeeded = -100;
    
    private int actualHeightNeeded = -100;
    
    WrongResourceIdBugFixListener wrongResourceIdBugFixListener = null;
    
    /**
     * Prepares a round-capped black live-stroke paint 8 pixels wide, a filled laser paint, a
     * bitmap paint and a filtering paint for resource images, then loads the typefaces.
     */
    public DrawViewReplay(Context c, AttributeSet attrs) {
	super(c, attrs);
	context = c;
	path = new Path();
	paint = new Paint();
	paint.setAntiAlias(true);
	paint.setDither(true);
	paint.setColor(getResources().getColor(R.color.BLACK));
	paint.setStyle(Paint.Style.STROKE);
	paint.setStrokeJoin(Paint.Join.ROUND);
	paint.setStrokeCap(Paint.Cap.ROUND);
	paint.setStrokeWidth(8);
	laserPaint = new Paint();
	laserPaint.setAntiAlias(true);
	laserPaint.setDither(true);
	laserPaint.setColor(getResources().getColor(R.color.RED) - getResources().getColor(R.color.HIGLIGHTER));
	laserPaint.setStyle(Paint.Style.FILL);
	laserPaint.setStrokeJoin(Paint.Join.ROUND);
	laserPaint.setStrokeCap(Paint.Cap.ROUND);
	mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	mPaint = new Paint();
	mPaint.setAntiAlias(true);
	mPaint.setFilterBitmap(true);
	imageResources = new ArrayList<ResourceState>();
	typeFaces = new HashMap<String, Typeface>();
	// Each entry of font_types is loaded from the assets fonts folder and stored under that same
	// name, so a text state must carry a name from this array to get its typeface.
	String[] fontTypes = getResources().getStringArray(R.array.font_types);
	for (int i = 0; i < fontTypes.length; i++) {
	    Typeface tf = Typeface.createFromAsset(c.getAssets(), "fonts/"
		    + fontTypes[i]);
	    typeFaces.put(fontTypes[i], tf);

	}
	// The view listens to its own touches, but onTouch returns false, so no touch is consumed
	// here.
	this.setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	// The canvas limits are read first so the background and image drawing below can downscale
	// against them.
	maxWidthRenderable = canvas.getMaximumBitmapWidth();
	maxHeightRenderable = canvas.getMaximumBitmapHeight();

	((RelativeLayout) this.getParent()).getChildAt(0).setBackgroundColor(
		getBgColor());
	// Reapplies the current background resource on every frame, which also refits its position and
	// size to adjustX and adjustY and downscales its bitmap when needed.
	setBgResourceId(this.bgResourceId);
	// The order gives the layering: resources at the bottom, then the pen bitmap, then the live
	// stroke, then the laser dot on top.
	drawResourcesCanvas(canvas);

	canvas.drawBitmap(mRedoUndoPenBitmap, 0, 0, mBitmapPaint);
	// In erase mode drawThePath paints the live path into the redo/undo bitmap itself, so it is
	// not drawn here as well.
	if (!eraseMode)
	    canvas.drawPath(path, paint);
	if (laserMode) {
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
	// Rebuilding gives fresh, empty bitmaps of the new size, so strokes drawn before are gone; the
	// listener is then told the new width and height.
	if (mPenBitmap == null || mPenBitmap.getWidth() != this.actualWidthNeeded || mPenBitmap.getHeight() != this.actualHeightNeeded) {
	    mPenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    mPenCanvas = new Canvas(mPenBitmap);
	    mRedoUndoPenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    mRedoUndoPenCanvas = new Canvas(mRedoUndoPenBitmap);
	    loadingCompleted(true, w, h);
	}
    }
    
    @Override
    public boolean onLongClick(View v) {
	// Long clicks are never consumed.
	return false;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	return false;
    }
    
    /**
     * Draws a whole recorded stroke at once, using the same midpoint smoothing as drawThePath and
     * ending, as it does, at the last point. The path is only drawn when the loop reaches the last
     * point, so a one-point sequence draws nothing. The sequence needs at least one point, because
     * get(0) is read before the loop. Stroke width is scaled by adjustX only.
     */
    private void redoEventPenDraw(EventPenDraw eventPenDraw, Canvas c){
    	List<SequencePen> sequencePens = eventPenDraw.getSequence();
		
			Path pat = null;
			Paint pp = new Paint();
			pp.setXfermode(null);
			pp.setColor(eventPenDraw.getStrokeColor());
			pp.setStrokeWidth(eventPenDraw.getStrokeWeight().floatValue() * adjustX);
			pp.setAntiAlias(true);
			pp.setDither(true);
			pp.setStyle(Paint.Style.STROKE);
			pp.setStrokeJoin(Paint.Join.ROUND);
			pp.setStrokeCap(Paint.Cap.ROUND);
			pat = new Path();
			pat.moveTo(sequencePens.get(0).getX()*adjustX, sequencePens.get(0).getY()*adjustY);
			for (int p = 0; p < sequencePens.size(); p++) {
		    if(p>0){
				float prevX = sequencePens.get(p-1).getX()*adjustX;
				float prevY = sequencePens.get(p-1).getY()*adjustY;
				pat.quadTo(prevX, prevY, (sequencePens.get(p).getX()*adjustX + prevX)
					/ 2, (sequencePens.get(p).getY()*adjustY + prevY) / 2);
		    	if(p==sequencePens.size()-1){
		    		pat.lineTo(sequencePens.get(p).getX()*adjustX, sequencePens.get(p).getY()*adjustY);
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

    /**
     * Replays a whole erase stroke with the same smoothing and ending as the pen draw overload,
     * but with a CLEAR transfer mode, so the stroke's pixels on the target canvas turn transparent
     * instead of coloured. It needs at least one point, and a one-point stroke clears nothing.
     */
    private void redoEventPenDraw(EventPenErase eventPenErase, Canvas c) {
	    List<SequencePen> sequencePens = eventPenErase.getSequence();

	    Path pat = null;
	    Paint pp = null;
	    pp = new Paint();
	    pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    pp.setColor(Color.TRANSPARENT);
	    pp.setStrokeWidth(eventPenErase.getStrokeWeight().floatValue() * adjustX);
	    pp.setAntiAlias(true);
	    pp.setDither(true);
	    pp.setStyle(Paint.Style.STROKE);
	    pp.setStrokeJoin(Paint.Join.ROUND);
	    pp.setStrokeCap(Paint.Cap.ROUND);
	    pat = new Path();
	    pat.moveTo((sequencePens.get(0).getX()*adjustX), (sequencePens.get(0).getY()*adjustY));

	    for (int p = 0; p < sequencePens.size(); p++) {
		
		if(p>0){
		    float prevX = sequencePens.get(p-1).getX()*adjustX;
		    float prevY = sequencePens.get(p-1).getY()*adjustY;
		    pat.quadTo(prevX , prevY , (sequencePens.get(p).getX()*adjustX + prevX)
			    / 2, (sequencePens.get(p).getY()*adjustY + prevY) / 2);
		    if(p==sequencePens.size()-1){
			pat.lineTo(sequencePens.get(p).getX()*adjustX, sequencePens.get(p).getY()*adjustY);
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

	/**
	 * Clears the live path and the committed strokes but keeps the redo/undo bitmap, which is what
	 * onDraw shows, so strokes stay on screen until that bitmap is refreshed.
	 */
	public void reset() {
		path.reset();
		if (mPenBitmap != null) {
			mPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	/**
	 * Unlike reset, also wipes the redo/undo bitmap, so every stroke is gone from the screen at
	 * the next draw.
	 */
	public void clearCanvas() {
		path.reset();
		if (mPenBitmap != null) {
			mPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (mRedoUndoPenBitmap != null) {
			mRedoUndoPenBitmap.eraseColor(Color.TRANSPARENT);
		}
		
		invalidate();
	}
    
    /**
     * Stores the background bitmap and its offset, unscaled, and requests a redraw.
     */
    public void setBoardAsBackGround(Bitmap b, int x, int y) {
	this.bgBitmap = b;
	this.bgImageX = x;
	this.bgImageY = y;
	invalidate();
    }

    public void drawImage(Bitmap imgBitmap, int x, int y) {
    }

    public void setImageResourceState() {
    }
    
    /**
     * Draws one uncommitted pen or erase event onto the redo/undo bitmap if it belongs to the
     * active page; other pages and event types are skipped. Nothing is invalidated here, so the
     * change shows at the next draw.
     */
    public void updateRedoUndoCanvas(UncommittedEvent ue) {
	if (ue.getPageId() == this.activePageNumber
		&& ue.getEvent() instanceof EventPenDraw) {

	    redoEventPenDraw((EventPenDraw) ue.getEvent(), mRedoUndoPenCanvas);
	    
	}else if (ue.getPageId() == this.activePageNumber
		&& ue.getEvent() instanceof EventPenErase) {

	    redoEventPenDraw((EventPenErase) ue.getEvent(), mRedoUndoPenCanvas);
	}
    }
    
    /**
     * Uses the same page and type filter as updateRedoUndoCanvas but paints into the committed
     * bitmap, which only reaches the screen after refreshRedoUndoCanvas copies it.
     */
    public void commitPenDraw(UncommittedEvent ue) {
	if (ue.getPageId() == this.activePageNumber
		&& ue.getEvent() instanceof EventPenDraw) {

	    redoEventPenDraw((EventPenDraw) ue.getEvent(), mPenCanvas);

	}else if (ue.getPageId() == this.activePageNumber
		&& ue.getEvent() instanceof EventPenErase) {
	    
	    redoEventPenDraw((EventPenErase) ue.getEvent(), mPenCanvas);
	    
	}
    }
    
    /**
     * Rebuilds the committed bitmap from scratch: it is wiped, then the given draws and erases are
     * replayed in list order. Order matters, because an erase only clears pixels drawn before it.
     * A null list leaves the bitmap blank, and no page filter is applied.
     */
    public void updatemPenBitmapWithTheCommittedPenDrawsOfThisPage(ArrayList<Event> committedPenEventsForThisPage) {
	if (mPenBitmap != null) {
	    mPenBitmap.eraseColor(Color.TRANSPARENT);
	}
	
	if (committedPenEventsForThisPage != null) {
	    for (Event e : committedPenEventsForThisPage) {
		if (e instanceof EventPenDraw) {
		    redoEventPenDraw((EventPenDraw) e, mPenCanvas);
		} else if (e instanceof EventPenErase) {
		     redoEventPenDraw((EventPenErase) e, mPenCanvas);
		}
	    }
	}
	
    }
    
    /**
     * Recomposes what is shown: wipe, copy the committed strokes, then replay uncommitted ones
     * over them. Both bitmaps and mRedoUndoPenCanvas must exist, so onSizeChanged must have run
     * first.
     */
    public void refreshRedoUndoCanvas() {
	if (mRedoUndoPenBitmap != null) {
	    mRedoUndoPenBitmap.eraseColor(Color.TRANSPARENT);
	}
	
	
	mRedoUndoPenCanvas.drawBitmap(mPenBitmap, 0, 0, mBitmapPaint);
	drawUncommittedEventsOnRedoUndoCanvas();
	
    }
    
    public void drawUncommittedEventsOnRedoUndoCanvas() {
	if (uncommittedPenEvents != null) {
	    // Stack.get counts from the bottom, so the oldest uncommitted event is drawn first and
	    // later ones, erases included, apply on top of it.
	    for(int i = 0; i < uncommittedPenEvents.size(); i++) {
		UncommittedEvent ue = uncommittedPenEvents.get(i);
		updateRedoUndoCanvas(ue);
	    }
	}
    }

    /**
     * Shapes are inserted with initial x and y of 0, so the translation is their absolute
     * position, and rotation pivots on the centre of the current box. The scale maps SVG document
     * units to the stored size: with a document 100 wide, adjustX 2 and a stored width of 400, the
     * initial width is 200, widthScale is 2, and the total scale of 4 renders the 100 units as 400
     * pixels.
     */
    private void drawResourceOnCanvas(ShapeResourceState rs, Canvas c) {

	c.save();
	c.translate(rs.getX()-rs.getInitialX(), rs.getY()-rs.getInitialY());
	
	c.rotate(rs.getRotation(), rs.getWidth() / 2,
		rs.getHeight() / 2);
	
	float srcWidth = rs.getInitialWidth(); 
	float destWidth = rs.getWidth();
	float widthScale = destWidth/srcWidth;
	
	float srcHeight = rs.getInitialHeight();
	float destHeight = rs.getHeight();
	float heightScale = destHeight/srcHeight;
	
	c.scale(widthScale*adjustX, heightScale*adjustY);
	
	SVG svg  = rs.getSvg();

	svg.renderToCanvas(c);
	c.restore();
    }

    /**
     * The bitmap comes from allResources and may be null or recycled, in which case nothing is
     * drawn. Images keep their size unscaled, so adjustX and adjustY enter only through the canvas
     * scale here. Any exception is printed and swallowed, so the remaining resources still draw.
     */
    private void drawResourceOnCanvas(ImageResourceState rs, Canvas c, Bitmap bitmap) {

    	try {
	
	    if (bitmap!=null && !bitmap.isRecycled()) {
		c.save();
		
		c.translate(rs.getX() - rs.getInitialX(), rs.getY() - rs.getInitialY());
		
		c.rotate(rs.getRotation(), rs.getWidth() / 2,
			rs.getHeight() / 2);
		
		float srcWidth = rs.getInitialWidth(); 
		float destWidth = rs.getWidth();
		float widthScale = destWidth/srcWidth;
		
		float srcHeight = rs.getInitialHeight();
		float destHeight = rs.getHeight();
		float heightScale = destHeight/srcHeight;
		
		c.scale(widthScale * adjustX, heightScale * adjustY);
		
		// Downscale bitmaps larger than the canvas can render
		if (maxWidthRenderable>0 && maxHeightRenderable>0) {
		    if (bitmap.getWidth() > maxWidthRenderable || bitmap.getHeight() > maxHeightRenderable) {
			// Taking the smaller ratio keeps the aspect ratio and fits both limits. Example: an
			// 8000x2000 bitmap with limits of 4096x4096 gives min(0.512, 2.048) = 0.512, so
			// 4096x1024.
			float widthScaleForRendering = (float)maxWidthRenderable / (float)bitmap.getWidth();
			float heightScaleForRendering = (float)maxHeightRenderable / (float)bitmap.getHeight();
			
			float scaleForRendering = Math.min(widthScaleForRendering, heightScaleForRendering);

			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleForRendering), (int)(bitmap.getHeight() * scaleForRendering), true);
			
			// Caching the scaled copy means the next frame finds a bitmap within limits and skips
			// rescaling.
			allResources.put(rs.getId(), bitmap);
		    }
		}
		
		Matrix bmpMatrix = new Matrix();
		
		// The matrix maps the bitmap's real pixels onto the initial size, so a downscaled or
		// differently sized bitmap still covers the same area; for an initial width of 400 and a
		// bitmap 200 wide the x scale is 2. When the sizes already match, the identity matrix is
		// used.
		if (bitmap.getWidth() != rs.getInitialWidth() || bitmap.getHeight() != rs.getInitialHeight()) {
		    int bmpActualWidth = bitmap.getWidth();
		    int bmpActualHeight = bitmap.getHeight();
		    
		    float bmpWidthScale = rs.getInitialWidth() / bmpActualWidth;
		    float bmpHeightScale = rs.getInitialHeight() / bmpActualHeight;
		    
		    bmpMatrix.setScale(bmpWidthScale, bmpHeightScale);
		}
		
		c.drawBitmap(bitmap, bmpMatrix, mPaint);
		c.restore();
	    }
	
	}catch(Exception e) {
	    e.printStackTrace();
	}

    }
    /**
     * Font size scales by adjustX only, and a font type missing from typeFaces gives a null
     * typeface, which the paint treats as the default. The layout wraps at the stored width plus
     * 3, rounded up, so a width of 100 wraps at 103.
     */
    private void drawResourceOnCanvas(TextResourceState rs, Canvas c) {
    	
    	c.save();
    	c.translate(rs.getX() - rs.getInitialX(), rs.getY() - rs.getInitialY());
    	c.rotate(rs.getRotation(), rs.getWidth() / 2,
    		rs.getHeight() / 2);
    	
    	TextPaint fontPaint = new TextPaint();
    	fontPaint.setColor(rs.getFontColor());
    	fontPaint.setTextSize(rs.getFontSize() * adjustX);
    	
    	fontPaint.setTypeface(typeFaces.get(rs.getFontType()));
    	fontPaint.setAntiAlias(true);
    	
    	StaticLayout layout = new StaticLayout(rs.getText(),
    		fontPaint, (int) Math.ceil(rs.getWidth() +3f),
    		Layout.Alignment.ALIGN_NORMAL, 1, 0f, false);
    	Paint bgPaint = new Paint();
    	bgPaint.setColor(rs.getBgColor());
    	// The background rectangle is padded by 10 pixels on each side: for a 100x40 box it spans
    	// (-10,-10) to (110,50) relative to the text origin. Translating back before layout.draw
    	// keeps the text at the origin.
    	c.translate(-10, -10);
    	c.drawRect(0, 0, rs.getWidth() + 20, rs.getHeight() + 20, bgPaint);
    	c.translate(10, 10);
    	layout.draw(c);

    	c.restore();

        }
    
    private void drawLaser(Canvas c) {
	if (c != null) {
	    // The position and radius are already in view pixels, set by performEventLaserPointer.
	    c.drawCircle(laserPointerX, laserPointerY, laserPointerRadius, laserPaint);
	}
    }
    
    /**
     * Removed states are skipped rather than deleted, so a later transform can show them again.
     * Exceptions are caught only around images; one thrown while drawing a shape or text leaves
     * this method. The closing invalidate asks for another frame, and since onDraw calls this
     * method, the view keeps redrawing.
     */
    public void drawResourcesCanvas(Canvas canvas) {
	for (ResourceState irs : imageResources) {
	    if (!irs.isRemoved()) {

		// Images take their bitmap from allResources
		if (irs instanceof ImageResourceState)
		    try {
			drawResourceOnCanvas((ImageResourceState) irs, canvas, (Bitmap) allResources.get(irs.getId()));
		    } catch (Exception e) {
			e.printStackTrace();
		    }

		else if (irs instanceof ShapeResourceState)
		    drawResourceOnCanvas((ShapeResourceState) irs, canvas);

		else if (irs instanceof TextResourceState)
		    drawResourceOnCanvas((TextResourceState) irs, canvas);
	    }
	}
	
	invalidate();
    }
    
    /**
     * Switches the live paint to clearing; the first point of the next pen draw event sets the
     * transfer mode back to null.
     */
    public void setEraserMode() {
	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	paint.setColor(Color.TRANSPARENT);
    }
    
    
    /**
     * Handles one point of a laser event per call, chosen by the tracker's sub-task counter. The
     * position is set on every call, while radius, colour and laserMode are set only at point 0,
     * and the last point turns laserMode off, so a one-point event turns it on and off in the same
     * call.
     */
    public void performEventLaserPointer(EventLaserPointer eventLaserPointer, ReplayTracker replayTracker, boolean computeTimeGap) {
	List<SequenceLaserPointer> sequenceLaserPointers = eventLaserPointer.getSequence();
	int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
	int eventCounter = replayTracker.getCurrentEventCounter();
	long timeGapForNextTask = 0;
	

	// Index of the last point; an empty sequence fails at the get just below.
	int maxTaskCounter = sequenceLaserPointers.size() - 1;

	this.laserPointerX = sequenceLaserPointers.get(subTaskCounter).getX() * adjustX;
	this.laserPointerY = sequenceLaserPointers.get(subTaskCounter).getY() * adjustY;

	if ((subTaskCounter == 0)) { // first LaserPointer
	    this.laserPointerRadius = eventLaserPointer.getPointerRadius().floatValue() * adjustX;
	    laserPaint.setColor(eventLaserPointer.getPointerColor());
	    this.laserMode = true;
	}

	if (subTaskCounter == sequenceLaserPointers.size() - 1) {
	    this.laserMode = false;
	}

	// timeGap computing
	if (computeTimeGap) {
	    // Advancing follows one rule shared by the sequence events here: a next point gives that
	    // point's t and the next sub-task; after the last point, the next event's start time and
	    // sub-task 0; on the last point of the last event only the all-performed flag is set.
	    // Example with 3 points at sub-task 1: the gap becomes point 2's t and the sub-task
	    // becomes 2.
	    if (eventCounter == recording.getEvents().size() - 1
		    && subTaskCounter == maxTaskCounter) {
		// this means all events have been performed
		replayTracker.setAreAllEventsPerformed(true);
	    } else {
		if (subTaskCounter < maxTaskCounter) {
		    // next subTask; still within the subTaskRange
		    timeGapForNextTask = sequenceLaserPointers.get(subTaskCounter + 1).getT();
		    subTaskCounter++;
		} else {
		    // the event starts in next task
		    if (eventCounter < recording.getEvents().size() - 1) {
			timeGapForNextTask = recording.getEvents().get(eventCounter + 1).getStartTime();
			eventCounter++;
			subTaskCounter = 0;
		    }
		}
	    }
	}

	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(eventCounter);
	replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
	replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
	// When computeTimeGap is false, or all events are done, the counters come back unchanged and
	// the next start time is 0.
	replayTracker.setStartTimeForNextTask(timeGapForNextTask);
    
    }
    
    
    /**
     * Adds one recorded point per call to the shared live path, which onDraw shows as it grows.
     * Point 0 configures the paint and starts the path; currentTime is only passed through to
     * drawThePath for its erase-mode check.
     */
    public void performEventPenDraw(EventPenDraw eventPenDraw,
	    ReplayTracker replayTracker, boolean computeTimeGap, double currentTime) {

	List<SequencePen> sequencePens = eventPenDraw
		.getSequence();
	int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
	int eventCounter = replayTracker.getCurrentEventCounter();
	long timeGapForNextTask = 0;
	
	int maxTaskCounter = sequencePens.size() - 1;

	if ((subTaskCounter == 0)) { // first point
	    // Clearing the transfer mode undoes any clearing setup left on the shared paint by an
	    // earlier erase event or setEraserMode.
	    paint.setXfermode(null);
	    paint.setColor(eventPenDraw.getStrokeColor());
	    paint.setStrokeWidth(eventPenDraw.getStrokeWeight().floatValue() * adjustX);
	    path.moveTo(sequencePens.get(0).getX()*adjustX,
			    sequencePens.get(0).getY()*adjustY);
	    
	    // A one-point stroke gets a zero-length line so the round cap can still show a dot;
	    // drawThePath adds nothing at point 0.
	    if(sequencePens.size() == 1){
		path.lineTo(sequencePens.get(0).getX()*adjustX, sequencePens.get(0).getY()*adjustY);
	    }

	}

	drawThePath(sequencePens, subTaskCounter, currentTime);

	// timeGap computing
	if (computeTimeGap) {
	    if (eventCounter == recording.getEvents().size() - 1
		    && subTaskCounter == maxTaskCounter) {
		// this means all events have been performed
		replayTracker.setAreAllEventsPerformed(true);
	    } else {
		if (subTaskCounter < maxTaskCounter) {
		    // next subTask; still within the subTaskRange
		    timeGapForNextTask = sequencePens.get(subTaskCounter + 1).getT();
		    subTaskCounter++;
		} else {
		    // the event starts in next task
		    if (eventCounter < recording.getEvents().size() - 1) {
			timeGapForNextTask = recording.getEvents().get(eventCounter+1)
				.getStartTime();
			eventCounter++;
			subTaskCounter = 0;
		    }
		}
	    }
	}

	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(eventCounter);
	replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
	replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
	replayTracker.setStartTimeForNextTask(timeGapForNextTask);
    
    }
    
    /**
     * Uses the same stepping as performEventPenDraw, but point 0 switches the shared paint to
     * CLEAR, so the live path removes pixels wherever it is drawn. Unlike pen draw, a one-point
     * erase gets no zero-length line.
     */
    public void performEventPenErase(EventPenErase eventPenErase,
	    ReplayTracker replayTracker, boolean computeTimeGap, double currentTime){
	
	List<SequencePen> sequencePens = eventPenErase
		.getSequence();
	int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
	int eventCounter = replayTracker.getCurrentEventCounter();
	long timeGapForNextTask = 0;
	
	int maxTaskCounter = sequencePens.size() - 1;

	if ((subTaskCounter == 0)) { // first point

	    paint.setStrokeWidth(eventPenErase.getStrokeWeight().floatValue() * adjustX);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    paint.setColor(Color.TRANSPARENT);
	    path.moveTo(sequencePens.get(0).getX()*adjustX, sequencePens.get(0).getY()*adjustY);
	}
	
	drawThePath(sequencePens, subTaskCounter, currentTime);

	// timeGap computing
	if (computeTimeGap) {
	    if (eventCounter == recording.getEvents().size() - 1
		    && subTaskCounter == maxTaskCounter) {
		// this means all events have been performed
		replayTracker.setAreAllEventsPerformed(true);
	    } else {
		if (subTaskCounter < sequencePens.size()-1) {
		    // next subTask; still within the subTaskRange
		    timeGapForNextTask = sequencePens.get(subTaskCounter + 1)
			    .getT();
		    subTaskCounter++;
		} else {
		    // the event starts in next task
		    if (eventCounter < recording.getEvents().size() - 1) {
			timeGapForNextTask = recording.getEvents()
				.get(eventCounter+1).getStartTime();
			eventCounter++;
			subTaskCounter = 0;
		    }
		}
	    }
	}

	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(eventCounter);
	replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
	replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
	replayTracker.setStartTimeForNextTask(timeGapForNextTask);

    }
    
    /**
     * Wipes both pen bitmaps and the live path in one step. The event counter always advances by
     * one, even past the last event, where the all-performed flag is set instead of a start time.
     * With computeTimeGap false, the next start time is left as it was.
     */
    public void performEventClearAllPenDraw(
	    EventClearAllPenDraw eventClearAllPenDraw,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	// This event has no sub-steps, so its highest sub-task index is 0.
	replayTracker.setMaxEventSubTaskCounter(0);
	
	    	
	clearCanvas();

	if (computeTimeGap) {
	    if (replayTracker.getCurrentEventCounter() < recording
		    .getEvents().size() - 1) {
		// next event; still within the list of events available
		replayTracker
			.setStartTimeForNextTask(recording
				.getEvents()
				.get(replayTracker
					.getCurrentEventCounter() + 1)
				.getStartTime());
	    } else {
		// all Events are performed
		replayTracker.setAreAllEventsPerformed(true);
	    }

	}
	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(replayTracker
		.getCurrentEventCounter() + 1);
	replayTracker.setCurrentEventSubTaskCounter(0);

    }
    
    /**
     * Each new point adds a quadratic segment controlled by the previous point and ending halfway
     * between the previous and the current point. Example with points (0,0), (10,0), (20,10) and
     * adjust 1: point 1 adds quadTo(0,0, 5,0) and point 2 adds quadTo(10,0, 15,5). The last point
     * then adds a line to itself, so the stroke ends there, as the live stroke does. Point 0 adds
     * nothing here.
     */
    private void drawThePath(List<SequencePen> sequencePens, int pointCounter, double currentTime){
    	if (pointCounter > 0) {
	    float prevX = sequencePens.get(pointCounter - 1).getX()*adjustX;
	    float prevY = sequencePens.get(pointCounter - 1).getY()*adjustY;
	    path.quadTo(prevX , prevY , (sequencePens.get(pointCounter)
    			.getX()*adjustX + prevX) / 2, (sequencePens.get(pointCounter).getY()*adjustY
    			+ prevY) / 2);
	    if (pointCounter == sequencePens.size() - 1) {
		path.lineTo(sequencePens.get(pointCounter).getX()*adjustX, sequencePens.get(pointCounter).getY()*adjustY);
	    }
    	    
    	    // In erase mode onDraw skips the live path, so while the stroke's last point, or its
    	    // next point, has a t later than currentTime, the path so far is painted into the
    	    // redo/undo bitmap. Redrawing the growing path each step is harmless with a clearing
    	    // paint.
    	    if(eraseMode && ((sequencePens.get(sequencePens.size()-1).getT() > currentTime) || 
    		    (pointCounter < sequencePens.size()-1 && sequencePens.get(pointCounter+1).getT() > currentTime))) {
    		mRedoUndoPenCanvas.drawPath(path, paint);
    	    }
    		// At the last point the listener is asked to commit, with a null event, and the path
    		// is cleared so the next stroke starts empty. If the listener throws, the exception is
    		// printed and the path keeps its content.
    		if (pointCounter == sequencePens.size() - 1) {
    		    try {
    		    commitNeeded(null);
    		    path.reset();
    		    } catch (Exception e) {
    			e.printStackTrace();
    		    }
    		    
    		}

    	}
    }

    /**
     * Initial x and y of 0 make the draw translation equal to the absolute position, and the
     * initial size is the size at insertion, so later size changes become scale ratios. Shapes
     * instead take the SVG document size times adjust as their initial size and start at width and
     * height 0, which scales them to nothing until a transform gives them a size. The state is
     * appended, so it draws above everything inserted before it.
     */
    public void insertResource(ResourceState irs) {
	irs.setInitialX(0);
	irs.setInitialY(0);
	irs.setInitialWidth(irs.getWidth());
	irs.setInitialHeight(irs.getHeight());
	if(irs instanceof ShapeResourceState){
	    irs.setWidth(0f);
	    irs.setHeight(0f);
	    irs.setInitialWidth(((ShapeResourceState)irs).getSvg().getDocumentWidth()*adjustX);
	    irs.setInitialHeight(((ShapeResourceState)irs).getSvg().getDocumentHeight()*adjustY);
	}

	imageResources.add(irs);
    }
    
    /**
     * Linear search returning the first state with the id, or null when none has it.
     */
    private ResourceState getImageResourceStateByResourceId(Integer resourceId) {
	for (ResourceState irs : imageResources) {
	    if (irs.getId() == resourceId) {
		return irs;
	    }
	}
	
	return null;
    }
    
    /**
     * When no recording resource has the id, the unable-to-replay listener is notified and null is
     * returned. The image and shape create methods then mark all events as performed, so the
     * replay loop stops.
     */
    private Resource getResourceFromRecordingResources(Integer resourceId) {
	for (Resource res : recording.getResources()) {
	    if (res.getId().equals(resourceId)) {
		return res;
	    }
	}
	unableToReplay();
	return null;
    }

    /**
     * Positions are scaled by adjust, but width and height are stored as recorded, since image
     * drawing applies adjust in its canvas scale. The bitmap argument is null; the bitmap is
     * looked up in allResources by id at draw time. A missing resource stops the replay through
     * the all-performed flag without advancing the counters.
     */
    public void performEventCreateImage(EventCreateImage eventCreateImage,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	replayTracker.setMaxEventSubTaskCounter(0);

	ResourceImage ri = (ResourceImage) getResourceFromRecordingResources(eventCreateImage.getResourceID());

	if (ri != null) {
	    ImageResourceState irs = new ImageResourceState(ri, null,
		    eventCreateImage.getX()*adjustX, eventCreateImage.getY()*adjustY, 0,
		    eventCreateImage.getWidth().floatValue(),
		    eventCreateImage.getHeight().floatValue(), eventCreateImage
			    .getRotation().floatValue(), false, new Stack<>());

	    insertResource(irs);
	    
	    if (computeTimeGap) {
		if (replayTracker.getCurrentEventCounter() < recording
			.getEvents().size() - 1) {
		    // next event; still within the list of events available
		    replayTracker
			    .setStartTimeForNextTask(recording
				    .getEvents()
				    .get(replayTracker
					    .getCurrentEventCounter() + 1)
				    .getStartTime());
		} else {
		    // all Events are performed
		    replayTracker.setAreAllEventsPerformed(true);
		}
	    }

	    // Setting values to replayTracker
	    replayTracker.setCurrentEventCounter(replayTracker
		    .getCurrentEventCounter() + 1);
	    replayTracker.setCurrentEventSubTaskCounter(0);
	} else {
	    replayTracker.setAreAllEventsPerformed(true);
	}
    }

    /**
     * Applies one step of an image transform per call, chosen by the sub-task counter. The
     * resource id must belong to an image state, or the cast throws. A hidden state is shown
     * again, then hidden if the event's width, height or alpha is 0, so a transform can both
     * restore and remove an image. If no state has the id, the counters still advance.
     */
    public void performEventTransformImage(
	    EventTransformImage eventTransformImage,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	
	List<SequenceTransformImage> seqTrnsfrmImagesList = eventTransformImage.getSequence();
	int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
	int eventCounter = replayTracker.getCurrentEventCounter();
	long timeGapForNextTask = 0;
	int maxTaskCounter = seqTrnsfrmImagesList.size() - 1;

	ImageResourceState irs = (ImageResourceState) getImageResourceStateByResourceId(eventTransformImage.getResourceID());

	if (irs != null) {
	    if (irs.isRemoved()) {
		irs.setRemoved(false);
	    }
	    
	    if (eventTransformImage.getWidth() == 0 || eventTransformImage.getHeight() == 0 || eventTransformImage.getAlpha() == 0) {
		irs.setRemoved(true);
	    }
	    
	    transformTheImage(seqTrnsfrmImagesList, subTaskCounter, irs);

	}

	if (computeTimeGap) {
	    if (eventCounter == recording.getEvents().size() - 1
		    && subTaskCounter == maxTaskCounter) {
		// this means all events have been performed
		replayTracker.setAreAllEventsPerformed(true);
	    } else {
		if (subTaskCounter < seqTrnsfrmImagesList.size()- 1) {
		    // next subTask; still within the subTaskRange in the event
		    timeGapForNextTask = seqTrnsfrmImagesList.get(subTaskCounter + 1)
			    .getT();
		    subTaskCounter++;
		} else {
		    // the event starts in next task
		    if (eventCounter < recording.getEvents().size() - 1) {
			timeGapForNextTask = recording.getEvents()
				.get(eventCounter+1).getStartTime();
			eventCounter++;
			subTaskCounter = 0;
		    }
		}
	    }
	}

	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(eventCounter);
	replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
	replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
	replayTracker.setStartTimeForNextTask(timeGapForNextTask);

    }

    /**
     * Only flags the state as removed, so it stays in the list and a later transform of the same
     * id shows it again. An unknown id is ignored, and the counters advance as for the other
     * single-step events.
     */
    public void performEventClearResource(EventClearResource eventClearResource,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	replayTracker.setMaxEventSubTaskCounter(0);

	ResourceState irs = getImageResourceStateByResourceId(eventClearResource.getResourceId());

	if (irs != null) {
	    irs.setRemoved(true);
	}
	if (computeTimeGap) {
	    if (replayTracker.getCurrentEventCounter() < recording
		    .getEvents().size() - 1) {
		// next event; still within the list of events available
		replayTracker
			.setStartTimeForNextTask(recording
				.getEvents()
				.get(replayTracker
					.getCurrentEventCounter() + 1)
				.getStartTime());
	    } else {
		// all Events are performed
		replayTracker.setAreAllEventsPerformed(true);
	    }

	}
	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(replayTracker
		.getCurrentEventCounter() + 1);
	replayTracker.setCurrentEventSubTaskCounter(0);

    }

    public void performEventClearAllResources(EventClearAllImages eventClearAllImages,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	replayTracker.setMaxEventSubTaskCounter(0);
	
	// clearAllImages flags every state in the list, shapes and text included, not only images.
	clearAllImages();
	
	if (computeTimeGap) {
	    if (replayTracker.getCurrentEventCounter() < recording
		    .getEvents().size() - 1) {
		// next event; still within the list of events available
		replayTracker
			.setStartTimeForNextTask(recording
				.getEvents()
				.get(replayTracker
					.getCurrentEventCounter() + 1)
				.getStartTime());
	    } else {
		// all Events are performed
		replayTracker.setAreAllEventsPerformed(true);
	    }

	}
	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(replayTracker
		.getCurrentEventCounter() + 1);
	replayTracker.setCurrentEventSubTaskCounter(0);
    }

    /**
     * Flags rather than deletes, so any state can return with a later transform event for its id.
     */
    public void clearAllImages() {

	for (ResourceState state : imageResources)
	    state.setRemoved(true);

    }
    
    
    /**
     * Copies one transform step into the state: the position scaled by adjust, and width, height
     * and rotation as recorded, matching how images are stored at creation.
     */
    private void transformTheImage(List<SequenceTransformImage> seqTrnsfrmImages,
	    int pointCounter, ImageResourceState irs){
  
	    float currentX = seqTrnsfrmImages.get(pointCounter).getX()*adjustX;
	    float currentY = seqTrnsfrmImages.get(pointCounter).getY()*adjustY;
	    float currentWidth = seqTrnsfrmImages.get(pointCounter)
	   	    .getWidth().floatValue();
	    float currentHeight = seqTrnsfrmImages.get(pointCounter)
	   	    .getHeight().floatValue();
	    float currentRotation = seqTrnsfrmImages.get(pointCounter)
	   	    .getRotation().floatValue();
	    
	   	irs.setX(currentX);
	   	irs.setY(currentY);
	   	irs.setWidth(currentWidth);
	   	irs.setHeight(currentHeight);
	   	irs.setRotation(currentRotation);

    }
    
    /**
     * Works like image creation, including stopping the replay when the resource is missing, but
     * the SVG is taken from allResources at creation and stored in the state together with the
     * event's fill and stroke colours. The scaled width and height passed here are then zeroed by
     * insertResource.
     */
    public void performEventCreateShape(EventCreateShape eventCreateShape,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	replayTracker.setMaxEventSubTaskCounter(0);

	ResourceShape ri = (ResourceShape) getResourceFromRecordingResources(eventCreateShape.getResourceID());

	if (ri != null) {
	    ShapeResourceState irs = new ShapeResourceState(ri,(SVG) allResources.get(ri.getId()),
		    eventCreateShape.getStrokeColor(), eventCreateShape.getFillColor(), eventCreateShape.getX()*adjustX,
		    eventCreateShape.getY()*adjustY, 0, eventCreateShape.getWidth().floatValue()*adjustX,
		    eventCreateShape.getHeight().floatValue()*adjustY, 0f, false, new Stack<>());
	    insertResource(irs);
	    
	    if (computeTimeGap) {
		if (replayTracker.getCurrentEventCounter() < recording
			.getEvents().size() - 1) {
		    // next event; still within the list of events available
		    replayTracker
			    .setStartTimeForNextTask(recording
				    .getEvents()
				    .get(replayTracker
					    .getCurrentEventCounter() + 1)
				    .getStartTime());
		} else {
		    // all Events are performed
		    replayTracker.setAreAllEventsPerformed(true);
		}
	    }

	    // Setting values to replayTracker
	    replayTracker.setCurrentEventCounter(replayTracker
		    .getCurrentEventCounter() + 1);
	    replayTracker.setCurrentEventSubTaskCounter(0);
	} else {
	    replayTracker.setAreAllEventsPerformed(true);
	}
    }
    
    /**
     * Uses the same stepping and show or hide rule as image transforms, with a width, height or
     * alpha of 0 hiding the shape. The resource id must belong to a shape state, or the cast
     * throws.
     */
    public void performEventTransformShape(
	    EventTransformShape eventTransformShape,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	List<SequenceTransformShape> seqTrnsfrmImagesList = eventTransformShape
		.getSequence();
	int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
	int eventCounter = replayTracker.getCurrentEventCounter();
	long timeGapForNextTask = 0;
	int maxTaskCounter = seqTrnsfrmImagesList.size() - 1;

	ShapeResourceState irs = (ShapeResourceState) getImageResourceStateByResourceId(eventTransformShape.getResourceID());

	if (irs != null) {
	    if (irs.isRemoved()) {
		irs.setRemoved(false);
	    }
	    
	    if (eventTransformShape.getWidth() == 0
		    || eventTransformShape.getHeight() == 0 || eventTransformShape.getAlpha() == 0) {
		irs.setRemoved(true);
	    }
	    
	    transformTheShape(seqTrnsfrmImagesList, subTaskCounter, irs);
	}

	if (computeTimeGap) {
	    if (eventCounter == recording.getEvents().size() - 1
		    && subTaskCounter == maxTaskCounter) {
		// this means all events have been performed
		replayTracker.setAreAllEventsPerformed(true);
	    } else {
		if (subTaskCounter < seqTrnsfrmImagesList.size() - 1) {
		    // next subTask; still within the subTaskRange in the event
		    timeGapForNextTask = seqTrnsfrmImagesList.get(
			    subTaskCounter + 1).getT();
		    subTaskCounter++;
		} else {
		    // the event starts in next task
		    if (eventCounter < recording.getEvents().size() - 1) {
			timeGapForNextTask = recording.getEvents()
				.get(eventCounter + 1).getStartTime();
			eventCounter++;
			subTaskCounter = 0;
		    }
		}
	    }
	}

	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(eventCounter);
	replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
	replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
	replayTracker.setStartTimeForNextTask(timeGapForNextTask);

    }
    
    /**
     * The fill and stroke colours are written into the SVG group with id "shape". That group must
     * exist and have plain colour fill and stroke, or the casts throw. The change lands in
     * the SVG object this state holds, which is the one taken from allResources when the shape was
     * created.
     */
    private void transformTheShape(
	    List<SequenceTransformShape> seqTrnsfrmShapes, int pointCounter,
	    ShapeResourceState irs) {

	float currentX = seqTrnsfrmShapes.get(pointCounter).getX()*adjustX;
	float currentY = seqTrnsfrmShapes.get(pointCounter).getY()*adjustY;
	float currentWidth = seqTrnsfrmShapes.get(pointCounter)
		.getWidth().floatValue()*adjustX;
	float currentHeight = seqTrnsfrmShapes.get(pointCounter)
		.getHeight().floatValue()*adjustY;
	float currentRotation = seqTrnsfrmShapes.get(pointCounter)
		.getRotation().floatValue();
	int currentFillColor = seqTrnsfrmShapes.get(pointCounter)
		.getFillColor();
	int currentStrokeColor = seqTrnsfrmShapes.get(pointCounter)
		.getStrokeColor();
	
	SVGShapeColours.setColours(irs.getSvg(), "shape", currentFillColor, currentStrokeColor);

	irs.setX(currentX);
	irs.setY(currentY);
	irs.setWidth(currentWidth);
	irs.setHeight(currentHeight);
	irs.setRotation(currentRotation);
	irs.setFillColor(currentFillColor);
	irs.setStrokeColor(currentStrokeColor);

    }
    
    /**
     * Measures text set in Verdana at the given size and wrapped at 300 pixels: index 0 holds the
     * widest line width and index 1 the layout height. The Verdana font is loaded from assets on
     * every call.
     */
    private float[] getTextDimensions(String text, int fontSize, int fontColor) {
    	float[] textDims = new float[2]; 
    	
    	TextPaint p = new TextPaint();
    	p.setColor(0xff0000ff);
    	p.setTextSize(fontSize);
    	Typeface tf = Typeface.createFromAsset(context.getAssets(),
    		"fonts/Verdana.ttf");
    	p.setTypeface(tf);
    	textDims[0] = 0;
    	StaticLayout layout = new StaticLayout(text, p, 300,
    		Layout.Alignment.ALIGN_NORMAL, 1, 0f, false);
    	for (int i = 0; i < layout.getLineCount(); i++) {

    	    if (layout.getLineWidth(i) > textDims[0])
    		textDims[0] = layout.getLineWidth(i);
    	}
    	textDims[1] = layout.getHeight();
    	
    	return textDims;
    }

    /**
     * If the first lookup finds no text resource, including none at all, the wrong-id listener is
     * called, so it must be set, and the tracker is left untouched. A missing resource also
     * triggers the unable-to-replay listener inside the lookup. The stored font type is the TTF
     * name mapped from the event's font family, which is the key typeFaces uses.
     */
    public void performEventCreateText(EventCreateText eventCreateText,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	Resource res = getResourceFromRecordingResources(eventCreateText.getResourceID());
	if (!(res instanceof ResourceText)) {
	    wrongResourceIdBugFixListener.onCaught();
	}else{
	    replayTracker.setMaxEventSubTaskCounter(0);
	    
	    ResourceText ri = (ResourceText) getResourceFromRecordingResources(eventCreateText.getResourceID());
	    
	    if (ri != null) {
	    	TextResourceState irs = new TextResourceState(ri,
	    		eventCreateText.getText(),
	    		eventCreateText.getFontSize().intValue(), eventCreateText.getFontColor(),
	    		toFontTTFName(eventCreateText.getFontType()), eventCreateText.getBgColor(), eventCreateText.getX()*adjustX,
	    		eventCreateText.getY()*adjustY, 0, eventCreateText.getWidth().floatValue()*adjustX,
	    		eventCreateText.getHeight().floatValue()*adjustY, eventCreateText.getRotation().floatValue(), false,
	    		new Stack<>());
	    	insertResource(irs);
	    	if (computeTimeGap) {
		    if (replayTracker.getCurrentEventCounter() < recording
			    .getEvents().size() - 1) {
			// next event; still within the list of events available
			replayTracker.setStartTimeForNextTask(recording
				.getEvents()
				.get(replayTracker.getCurrentEventCounter() + 1)
				.getStartTime());
		    } else {
			// all Events are performed
			replayTracker.setAreAllEventsPerformed(true);
		    }
		}
		// Setting values to replayTracker
		replayTracker.setCurrentEventCounter(replayTracker
			.getCurrentEventCounter() + 1);
		replayTracker.setCurrentEventSubTaskCounter(0);
	    }
	}
    }
    
    /**
     * Uses the same stepping as the other transforms, but only a width or height of 0 hides the
     * text; alpha is not checked. The resource id must belong to a text state, or the cast throws.
     */
    public void performEventTransformText(EventTransformText eventTransformText,
	    ReplayTracker replayTracker, boolean computeTimeGap) {
	List<SequenceTransformText> seqTrnsfrmTextList = eventTransformText.getSequence();
	int subTaskCounter = replayTracker.getCurrentEventSubTaskCounter();
	int eventCounter = replayTracker.getCurrentEventCounter();
	long timeGapForNextTask = 0;
	int maxTaskCounter = seqTrnsfrmTextList.size() - 1;

	TextResourceState irs = (TextResourceState) getImageResourceStateByResourceId(eventTransformText.getResourceID()); 

	if (irs != null) {
	    if (irs.isRemoved()) {
		irs.setRemoved(false);
	    }
	    
	    if (eventTransformText.getWidth() == 0 || eventTransformText.getHeight() == 0) {
		irs.setRemoved(true);
	    }
	    
	    transformTheText(seqTrnsfrmTextList, subTaskCounter, irs);

	}

	if (computeTimeGap) {
	    if (eventCounter == recording.getEvents().size() - 1
		    && subTaskCounter == maxTaskCounter) {
		// this means all events have been performed
		replayTracker.setAreAllEventsPerformed(true);
	    } else {
		if (subTaskCounter < seqTrnsfrmTextList.size()- 1) {
		    // next subTask; still within the subTaskRange in the event
		    timeGapForNextTask = seqTrnsfrmTextList.get(subTaskCounter + 1)
			    .getT();
		    subTaskCounter++;
		} else {
		    // the event starts in next task
		    if (eventCounter < recording.getEvents().size() - 1) {
			timeGapForNextTask = recording.getEvents()
				.get(eventCounter+1).getStartTime();
			eventCounter++;
			subTaskCounter = 0;
		    }
		}
	    }
	}

	// Setting values to replayTracker
	replayTracker.setCurrentEventCounter(eventCounter);
	replayTracker.setCurrentEventSubTaskCounter(subTaskCounter);
	replayTracker.setMaxEventSubTaskCounter(maxTaskCounter);
	replayTracker.setStartTimeForNextTask(timeGapForNextTask);

    }
    
    /**
     * Applies every recorded text property of one step; the font family is mapped to its TTF name,
     * which is null when no family matches and then gives the default typeface at draw time.
     */
    private void transformTheText(List<SequenceTransformText> seqTrnsfrmText,
	    int pointCounter, TextResourceState irs) {

	float currentX = seqTrnsfrmText.get(pointCounter).getX()*adjustX;
	float currentY = seqTrnsfrmText.get(pointCounter).getY()*adjustY;
	String currentText = seqTrnsfrmText.get(pointCounter).getText();
	int currentFontSize = seqTrnsfrmText.get(pointCounter).getFontSize().intValue();
	int currentFontColor = seqTrnsfrmText.get(pointCounter).getFontColor();
	String currentFontType = seqTrnsfrmText.get(pointCounter).getFontType();
	int currentBgColor = seqTrnsfrmText.get(pointCounter).getBgColor();
	float currentWidth = seqTrnsfrmText.get(pointCounter)
		.getWidth().floatValue()*adjustX;
	float currentHeight = seqTrnsfrmText.get(pointCounter)
		.getHeight().floatValue()*adjustY;
	float currentRotation = seqTrnsfrmText.get(pointCounter)
		.getRotation().floatValue();

	irs.setX(currentX);
	irs.setY(currentY);
	irs.setText(currentText);
	irs.setWidth(currentWidth);
	irs.setHeight(currentHeight);
	irs.setRotation(currentRotation);
	irs.setFontColor(currentFontColor);
	irs.setFontSize(currentFontSize);
	irs.setFontType(toFontTTFName(currentFontType));
	irs.setBgColor(currentBgColor);

    }
    
    /**
     * Captures the parent's drawing cache, so the background child and this view both appear,
     * scaled to 275 pixels high with the pen canvas aspect ratio: a 1280x720 canvas gives
     * 1280*275/720 = 488 pixels wide after integer division. The result is written as a PNG named
     * after posterName under pathToPoster, creating the folder if needed; failures are printed and
     * the stream is closed quietly.
     */
    public void generateThumbnail(String pathToPoster, String posterName) {
    	View parentView = ((View)this.getParent());
    	parentView.setDrawingCacheEnabled(true);
	int h = 275;
	int w = mPenCanvas.getWidth() * h / mPenCanvas.getHeight();
    	Bitmap b = Bitmap.createScaledBitmap(parentView.getDrawingCache(), (int) w, (int) h, true);
    	File thumbnailFolder = new File(pathToPoster);
		if (!thumbnailFolder.exists()) {
			thumbnailFolder.mkdirs();
		}
		
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(thumbnailFolder.getAbsolutePath()+"/"+posterName+".png");
			b.compress(Bitmap.CompressFormat.PNG, 100, stream);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				parentView.setDrawingCacheEnabled(false);
				IOUtils.closeQuietly(stream);
			}
    }
    
    /**
     * Saves the parent's full-size drawing cache as poster.png in a poster folder under the
     * recording's title inside the saved recordings path, creating folders as needed.
     */
    public void generatePoster() {
    	
    	View parentView = ((View)this.getParent());
    	parentView.setDrawingCacheEnabled(true);
    	Bitmap b = parentView.getDrawingCache();
    	File thumbnailFolder = new File(GlobalConstants.PATH_TO_SAVED_RECS
				+ "/" + recording.getTitle() + "/"
				+ "poster");
		if (!thumbnailFolder.exists()) {
			thumbnailFolder.mkdirs();
		}
		
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(thumbnailFolder.getAbsolutePath()+"/"+"poster"+".png");
			b.compress(Bitmap.CompressFormat.PNG, 100, stream);
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				parentView.setDrawingCacheEnabled(false);
				IOUtils.closeQuietly(stream);
			}
    	
    }

    /**
     * Called from onSizeChanged each time the pen bitmaps are rebuilt, with completed true and the
     * new size.
     */
    public interface OnLoadingCompletionListener {
	public void onLoadingCompleted(boolean completed, int w, int h);
    }

    private void loadingCompleted(boolean completed, int w, int h) {
	if (onLoadingCompletionListener != null) {
	    onLoadingCompletionListener.onLoadingCompleted(completed, w, h);
	}
    }

    public void setOnLoadingCompletionListener(
	    OnLoadingCompletionListener onLoadingCompletionListener) {
	this.onLoadingCompletionListener = onLoadingCompletionListener;
    }

    /**
     * font_types and font_families are parallel arrays: a case-insensitive match at index i in
     * font_types returns font_families[i]. The result is null when nothing matches, and a null
     * argument throws.
     */
    public String toFontFamily(String fontTTFName) {
	String[] fontTTFs = context.getResources().getStringArray(
		R.array.font_types);
	for (int i = 0; i < fontTTFs.length; i++) {
	    if (fontTTFName.equalsIgnoreCase(fontTTFs[i])) {
		return context.getResources().getStringArray(
			R.array.font_families)[i];
	    }
	}

	return null;
    }
    
    /**
     * Reverse of toFontFamily over the same parallel arrays, returning null when the family is not
     * listed.
     */
    public String toFontTTFName(String fontFamily) {
	String[] fontFamilies = context.getResources().getStringArray(
		R.array.font_families);
	for (int i = 0; i < fontFamilies.length; i++) {
	    if (fontFamily.equalsIgnoreCase(fontFamilies[i])) {
		return context.getResources().getStringArray(
			R.array.font_types)[i];
	    }
	}

	return null;
    }
    
    /**
     * Does nothing when no listener is set; the only call here passes a null event.
     */
    private void commitNeeded(UncommittedEvent event) {
    	if (onCommitPenDrawEventListener != null) {
    	onCommitPenDrawEventListener.onCommitNeeded(event);
    	}
    }
    
    public void setOnCommitPenDrawEventListener(
	    OnCommitPenDrawEventListener onCommitPenDrawEventListener) {
	this.onCommitPenDrawEventListener = onCommitPenDrawEventListener;
    }
    
    /**
     * Sends the missing-files message from the string resources to the listener, if one is set.
     */
    private void unableToReplay() {
	if (onUnableToReplayEventListener != null) {
	    onUnableToReplayEventListener.unableToReplay(getResources()
		    .getString(R.string.error_replay_files_missing));
	}
    }
    
    public void setOnUnableToReplayEventListener(
	    OnUnableToReplayEventListener onUnableToReplayEventListener) {
	this.onUnableToReplayEventListener = onUnableToReplayEventListener;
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

    /**
     * The parent must be a RelativeLayout; its first child takes the colour.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        ((RelativeLayout) this.getParent()).getChildAt(0).setBackgroundColor(
		getBgColor());
        this.invalidate();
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

    /**
     * Runs from onDraw on every frame as well as from callers. The parent's first child must
     * contain the background ImageView; any failure, such as another parent type, is printed and
     * ignored.
     */
    public void setBgResourceId(int bgResourceId) {
        this.bgResourceId = bgResourceId;
        try {
            View childvidoeView = ((RelativeLayout) this.getParent()).getChildAt(0);
            ImageView iv = (ImageView) childvidoeView.findViewById(R.id.bgReplayImageView);
            // -1 clears the image and hides the view.
            if (bgResourceId == -1) {
                iv.setImageDrawable(null);
                iv.setVisibility(android.view.View.GONE);
            } else {
                Bitmap bitmap = (Bitmap) allResources.get(bgResourceId);
                // A missing or recycled bitmap keeps the image already shown, but position, size
                // and visibility are still updated below.
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (maxWidthRenderable>0 && maxHeightRenderable>0) {
            		// Downscale bitmaps larger than the canvas can render
            	    	        if (bitmap.getWidth() > maxWidthRenderable || bitmap.getHeight() > maxHeightRenderable) {
            	        	    // Same fit as for resource images, in double precision: the
            	        	    // smaller ratio keeps the aspect ratio within both limits.
            	        	    double scaleForRendering = Math.min((((double)maxWidthRenderable * 1.0) / (double)bitmap.getWidth()), (((double)maxHeightRenderable * 1.0) / (double)bitmap.getHeight()));
            	
            	        	    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleForRendering), (int)(bitmap.getHeight() * scaleForRendering), true);
            	        	
            	        	    allResources.put(bgResourceId, bitmap);
            	        	    
            	        	}
                    	    }
                    
                    iv.setImageBitmap(bitmap);
                }
                // The stored background position and size are in recorded units and are scaled to
                // the view here.
                iv.setX(bgImageX*adjustX);
                iv.setY(bgImageY*adjustY);
                iv.getLayoutParams().width = (int) (bgImageWidth * adjustX);
                iv.getLayoutParams().height = (int) (bgImageHeight * adjustY);
                iv.setVisibility(android.view.View.VISIBLE);
            }
            iv.invalidate();
            childvidoeView.invalidate();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public boolean isEraseMode() {
        return eraseMode;
    }

    /**
     * Distinct from setEraserMode: this flag changes where the live path is drawn, not how the
     * paint draws.
     */
    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
    }

    public ArrayList<ResourceState> getImageResources() {
        return imageResources;
    }

    public void setImageResources(ArrayList<ResourceState> imageResources) {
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

    public Bitmap getmPenBitmap() {
        return mPenBitmap;
    }

    /**
     * mPenCanvas is not rebuilt here and keeps drawing into the bitmap it was created with.
     */
    public void setmPenBitmap(Bitmap mPenBitmap) {
        this.mPenBitmap = mPenBitmap;
    }

    public HashMap<Integer, Object> getAllResources() {
        return allResources;
    }

    public void setAllResources(HashMap<Integer, Object> allResources) {
        this.allResources = allResources;
    }

    public float getBgImageX() {
        return bgImageX;
    }

    public void setBgImageX(float bgImageX) {
        this.bgImageX = bgImageX;
    }

    public float getBgImageY() {
        return bgImageY;
    }

    public void setBgImageY(float bgImageY) {
        this.bgImageY = bgImageY;
    }

    public int getActivePageNumber() {
        return activePageNumber;
    }

    /**
     * Only later pen calls are filtered by the new page; strokes already in the bitmaps stay until
     * they are rebuilt.
     */
    public void setActivePageNumber(int activePageNumber) {
        this.activePageNumber = activePageNumber;
    }

    public Stack<UncommittedEvent> getUncommittedPenEvents() {
        return uncommittedPenEvents;
    }

    public void setUncommittedPenEvents(
            Stack<UncommittedEvent> uncommittedPenEvents) {
        // The stack is kept as given, so later changes by the caller show up in the next
        // refreshRedoUndoCanvas.
        this.uncommittedPenEvents = uncommittedPenEvents;
    }

    public Canvas getmPenCanvas() {
        return mPenCanvas;
    }

    public void setmPenCanvas(Canvas mPenCanvas) {
        this.mPenCanvas = mPenCanvas;
    }

    public Bitmap getmRedoUndoPenBitmap() {
        return mRedoUndoPenBitmap;
    }

    public void setmRedoUndoPenBitmap(Bitmap mRedoUndoPenBitmap) {
        this.mRedoUndoPenBitmap = mRedoUndoPenBitmap;
    }

    public Canvas getmRedoUndoPenCanvas() {
        return mRedoUndoPenCanvas;
    }

    public void setmRedoUndoPenCanvas(Canvas mRedoUndoPenCanvas) {
        this.mRedoUndoPenCanvas = mRedoUndoPenCanvas;
    }

    public float getAdjustX() {
        return adjustX;
    }

    public void setAdjustX(float adjustX) {
        // Only conversions made after this call use the new factor; positions already stored in
        // states keep the old one.
        this.adjustX = adjustX;
    }

    public float getAdjustY() {
        return adjustY;
    }

    public void setAdjustY(float adjustY) {
        this.adjustY = adjustY;
    }

    public float getBgImageWidth() {
        return bgImageWidth;
    }

    public void setBgImageWidth(float bgImageWidth) {
        this.bgImageWidth = bgImageWidth;
    }

    public float getBgImageHeight() {
        return bgImageHeight;
    }

    public void setBgImageHeight(float bgImageHeight) {
        this.bgImageHeight = bgImageHeight;
    }

    public boolean isLaserMode() {
        return laserMode;
    }

    public void setLaserMode(boolean laserMode) {
        this.laserMode = laserMode;
    }

    public int getActualWidthNeeded() {
        return actualWidthNeeded;
    }

    public void setActualWidthNeeded(int actualWidthNeeded) {
        // Once both needed sizes equal the current bitmap size, onSizeChanged keeps the existing
        // bitmaps and their strokes.
        this.actualWidthNeeded = actualWidthNeeded;
    }

    public int getActualHeightNeeded() {
        return actualHeightNeeded;
    }

    public void setActualHeightNeeded(int actualHeightNeeded) {
        this.actualHeightNeeded = actualHeightNeeded;
    }

    public void setWrongResourceIdBugFixListener(
            WrongResourceIdBugFixListener wrongResourceIdBugFixListener) {
        // performEventCreateText calls this listener without a null check when a text event names
        // a non-text resource.
        this.wrongResourceIdBugFixListener = wrongResourceIdBugFixListener;
    }
    
}
