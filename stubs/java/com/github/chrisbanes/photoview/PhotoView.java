/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview): the library is not served here.
 * Written for this project from its callers (an ImageView that Glide loads into and that takes a
 * click listener); not the library's code. A pinch zooms the picture (1x to 4x) around the
 * fingers, one finger drags it while zoomed, a tap (no pinch, no drag) reaches the click listener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private int lastCount;
    private final int touchSlop;
    private boolean moved;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is clamped to 1x–4x; the library's default maximum is 3x, and its
                // double-tap zoom is absent here.
                float newScale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                if (scale == 1f) {
                    zoom.reset();
                }
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            moved = false;
            downX = event.getX();
            downY = event.getY();
        } else if (event.getPointerCount() > 1) {
            moved = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && lastCount == 1) {
            zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
            moved |= Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        lastCount = event.getPointerCount();
        // A pinch or a drag is no tap: the view gets a cancel instead, so no click follows.
        if (moved) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
