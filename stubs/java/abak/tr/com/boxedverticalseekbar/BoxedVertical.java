/*
 * Stand-in for BoxedVertical (abak.tr.com.boxedverticalseekbar): the library is not served here.
 * Written for this project from its callers (the live room's toy slider); not the library's code.
 * A vertical seek bar in a rounded box: the box fills from the bottom up to the value, a finger
 * moving in it sets the value (top = max), and the listener hears each change of the value, the
 * touch starting and the touch ending.
 */
package abak.tr.com.boxedverticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BoxedVertical extends View {

    /** Told of the slider's changes: the value changed, a touch starts, a touch ends. */
    public interface OnValuesChangeListener {
        void onPointsChanged(BoxedVertical boxedVertical, int points);

        void onStartTrackingTouch(BoxedVertical boxedVertical);

        void onStopTrackingTouch(BoxedVertical boxedVertical);
    }

    private static final int MIN = 1;
    private static final int MAX = 20;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private OnValuesChangeListener listener;
    private int points = MIN;

    public BoxedVertical(Context context) {
        super(context);
        init();
    }

    public BoxedVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        boxPaint.setColor(Color.rgb(0x45, 0x5A, 0x64));
        fillPaint.setColor(Color.rgb(0xFF, 0x40, 0x81));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32f);
    }

    public void setOnBoxedPointsChangeListener(OnValuesChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, boxPaint);
        float top = getHeight() - getHeight() * (points - MIN) / (float) (MAX - MIN);
        canvas.save();
        canvas.clipRect(0, top, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        canvas.restore();
        canvas.drawText(String.valueOf(points), getWidth() / 2f, getHeight() - 16f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float y) {
        if (getHeight() == 0) {
            return;
        }
        float share = 1f - Math.max(0f, Math.min(y, getHeight())) / getHeight();
        int value = MIN + Math.round(share * (MAX - MIN));
        if (value != points) {
            points = value;
            invalidate();
            if (listener != null) {
                listener.onPointsChanged(this, points);
            }
        }
    }
}
