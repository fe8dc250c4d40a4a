/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that renders the frames of the tracks it is added to. Having no pixels, it paints a
 * dark frame with its size once a frame arrived, and tells its RendererEvents on the main thread.
 */
public class SurfaceViewRenderer extends View implements VideoSink {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(28f);
    }

    /**
     * sharedContext is ignored here, while the real renderer makes its EGL context from it.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    @Override
    public void onFrame(final VideoFrame frame) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }
                boolean sizeChanged = frame.width != frameWidth || frame.height != frameHeight;
                frameWidth = frame.width;
                frameHeight = frame.height;
                invalidate();
                RendererCommon.RendererEvents events = rendererEvents;
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    if (events != null) {
                        events.onFirstFrameRendered();
                    }
                }
                if (sizeChanged && events != null) {
                    // Rotation is always 0 here, while the real renderer reports the frame's
                    // rotation.
                    events.onFrameResolutionChanged(frame.width, frame.height, 0);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        canvas.drawColor(Color.rgb(0x26, 0x32, 0x38));
        canvas.drawText("video " + frameWidth + "x" + frameHeight, 16f, 40f, textPaint);
    }
}
