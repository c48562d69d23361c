/*
 * A custom view that draws up to three filled grey dots in a row and, once showAnimation runs,
 * changes which dots are visible every 250 ms. onDraw draws nothing until showAnimation has built
 * the paint. After that, the timer thread posts each change to the UI thread, which updates the
 * three flags and calls invalidate so that onDraw redraws them. clear cancels the timer but leaves
 * the paint and the last dot state as they are.
 */
package com.lanvevan.create.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanvevan.create.R;

import java.util.Timer;
import java.util.TimerTask;

public class ThreeDotLoader extends View{
    ///////// INITING : 3 DOTS
    boolean showDot1 = true;
    boolean showDot2 = true;
    boolean showDot3 = true;
    long iterationCnt = 0;

    Timer loaderTimer;
    Paint paint;

    public ThreeDotLoader(Context context) {
        super(context);
    }


    public ThreeDotLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThreeDotLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Nothing is drawn before showAnimation has built the paint
        if (paint == null) return;

        if (showDot1){
            canvas.drawCircle(
                    getResources().getInteger(R.integer.dot_radius),
                    getResources().getInteger(R.integer.dot_radius),
                    getResources().getInteger(R.integer.dot_radius),
                    paint);
        }

        if (showDot2){
            // Centres sit at r, 3r + s and 5r + 2s on a line at height r, so each dot of diameter
            // 2r is separated from the next by a gap of s; with r = 5 and s = 4 the centres are 5,
            // 19 and 33.
            canvas.drawCircle(
                    getResources().getInteger(R.integer.dot_radius)*3 + getResources().getInteger(R.integer.space_btw_dots),
                    getResources().getInteger(R.integer.dot_radius),
                    getResources().getInteger(R.integer.dot_radius),
                    paint);
        }

        if (showDot3){
            canvas.drawCircle(
                    getResources().getInteger(R.integer.dot_radius)*5 + getResources().getInteger(R.integer.space_btw_dots)*2,
                    getResources().getInteger(R.integer.dot_radius),
                    getResources().getInteger(R.integer.dot_radius),
                    paint);
        }
    }

    public void showAnimation() {
        // Each call makes a new timer and overwrites this reference, so clear reaches only the
        // latest one.
        loaderTimer = new Timer();


         paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.DARK_GREY));
        paint.setStyle(Paint.Style.FILL);

        // Zero delay runs the first step at once, and from the starting all-visible state that
        // step hides every dot.
        loaderTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The dots change on the UI thread, which also draws them
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Cycles through no dots, one, two and three visible dots
                        showDot3 = showDot1 && showDot2 && !showDot3;
                        // From all three shown, this clears showDot3, then showDot2, then flips
                        // showDot1 off; from none shown, only showDot1 turns on.
                        if (!showDot3) showDot2 = showDot1 && !showDot2 && !showDot3;
                        if (!showDot2 && !showDot3) showDot1 = !showDot1;
                        invalidate();
                    }
                });
            }
        }, 0, 250);
    }

    public void clear() {
        // The null check lets clear run before showAnimation or more than once.
        if (loaderTimer != null) {
            loaderTimer.cancel();
            loaderTimer = null;
        }
    }
}
