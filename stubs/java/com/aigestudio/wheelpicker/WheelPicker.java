/*
 * Stand-in for WheelPicker (com.aigestudio.wheelpicker): the library is not served here. Written
 * for this project from its callers (the gift count picker); not the library's code. It shows the
 * selected item large in the middle with its neighbours above and below; a tap on the upper or
 * lower third, or a drag of one row, selects the item before or after, and the listener hears it.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List data = new ArrayList();
    private OnItemSelectedListener listener;
    private int position;
    private float downY;
    private boolean dragged;

    public WheelPicker(Context context) {
        super(context);
        init();
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        selectedPaint.setColor(Color.BLACK);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTextSize(48f);
        otherPaint.setColor(Color.GRAY);
        otherPaint.setTextAlign(Paint.Align.CENTER);
        otherPaint.setTextSize(36f);
    }

    public void setData(List data) {
        this.data = data;
        position = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return position;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        return getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float row = rowHeight();
        if (position > 0) {
            canvas.drawText(String.valueOf(data.get(position - 1)), x, row * 0.5f + 12f, otherPaint);
        }
        if (position < data.size()) {
            canvas.drawText(String.valueOf(data.get(position)), x, row * 1.5f + 16f, selectedPaint);
        }
        if (position + 1 < data.size()) {
            canvas.drawText(String.valueOf(data.get(position + 1)), x, row * 2.5f + 12f, otherPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float moved = event.getY() - downY;
                if (Math.abs(moved) >= rowHeight() && rowHeight() > 0) {
                    // dragging down brings the earlier items into the middle
                    select(moved > 0 ? position - 1 : position + 1);
                    downY = event.getY();
                    dragged = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    if (event.getY() < rowHeight()) {
                        select(position - 1);
                    } else if (event.getY() > rowHeight() * 2) {
                        select(position + 1);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void select(int newPosition) {
        if (newPosition < 0 || newPosition >= data.size() || newPosition == position) {
            return;
        }
        position = newPosition;
        invalidate();
        if (listener != null) {
            listener.onItemSelected(this, data.get(position), position);
        }
    }
}
