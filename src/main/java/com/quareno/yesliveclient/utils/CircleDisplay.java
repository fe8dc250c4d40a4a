/*
 * Keeps display settings in fields whose setters mostly call invalidate, plus a value/max pair set
 * by showValue. onDraw fits a square into the padded area and draws, in order, the full ring at
 * dimAlpha, the value arc clockwise from the top, the inner disc and the text; later layers cover
 * earlier ones. Animation changes only phase, from 0 to 1, which scales both the arc and the
 * percentage text.
 */
package com.quareno.yesliveclient.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view of a mission row (MissionAdapter): a dimmed full ring, an arc for value/max,
 * an optional inner disc and a centred text (the custom text, else the percentage with its unit).
 */
public class CircleDisplay extends View {
    /**
     * Ring thickness as a percent of the radius; 50 makes the stroke half the radius.
     */
    private float valueWidthPercent = 50f;
    /**
     * Milliseconds. A value of 0 or less makes showValue draw at once, without animating.
     */
    private int animDuration = 1000;
    private float textSize = 24f;
    private int color = Color.rgb(192, 255, 140);
    private boolean drawText = true;
    private int dimAlpha = 80;
    private boolean drawInnerCircle = true;
    private int formatDigits = 0;
    private boolean touchEnabled = true;
    private String unit = "%";
    private float stepSize = 1f;
    private String[] customText;

    private float value;
    private float max;
    /**
     * Animation progress from 0 to 1 that multiplies the arc sweep and the percentage; 1 means
     * fully drawn.
     */
    private float phase = 1f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public CircleDisplay(Context context) {
        super(context);
    }

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValueWidthPercent(float percent) {
        valueWidthPercent = percent;
        invalidate();
    }

    public void setAnimDuration(int millis) {
        animDuration = millis;
    }

    /** Text size in sp. */
    public void setTextSize(float size) {
        textSize = size;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
        invalidate();
    }

    /** Alpha (0-255) of the full ring drawn behind the value arc. */
    public void setDimAlpha(int alpha) {
        dimAlpha = alpha;
        invalidate();
    }

    public void setDrawInnerCircle(boolean drawInnerCircle) {
        this.drawInnerCircle = drawInnerCircle;
        invalidate();
    }

    public void setFormatDigits(int digits) {
        formatDigits = digits;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    /** Value step that picks the custom text: customText[value / stepSize]. */
    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }

    public void setCustomText(String[] customText) {
        this.customText = customText;
        invalidate();
    }

    /** Shows value out of max, growing the arc over the animation duration when animated. */
    public void showValue(float value, float max, boolean animated) {
        this.value = value;
        this.max = max;
        if (animated && animDuration > 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(animDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // Reset before start so the first frame draws an empty arc rather than the previous
            // one.
            phase = 0f;
            animator.start();
        } else {
            phase = 1f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller inner side is used so the circle fits; a 200x120 view with no padding gives
        // size 120 and radius 60.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // A view with no inner room, for example before layout, draws nothing.
        if (size <= 0) {
            return;
        }
        float radius = size / 2f;
        // With radius 60 and the default 50 percent, the ring is 30 thick.
        float ring = radius * valueWidthPercent / 100f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The oval is inset by half the stroke because a stroke is centred on its path. For radius
        // 60 and ring 30, the path radius is 45, so the stroke covers 30 to 60 from the centre.
        box.set(cx - radius + ring / 2f, cy - radius + ring / 2f, cx + radius - ring / 2f, cy + radius - ring / 2f);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ring);
        arcPaint.setColor(color);
        arcPaint.setAlpha(dimAlpha);
        canvas.drawArc(box, 0f, 360f, false, arcPaint);

        // Clamped to 1 so a value over max draws a full circle, while max 0 or less draws no arc.
        // For example, 30 of 40 gives 0.75, a 270-degree sweep.
        float ratio = max > 0 ? Math.min(value / max, 1f) : 0f;
        arcPaint.setAlpha(255);
        // -90 degrees starts the arc at twelve o'clock; a positive sweep runs clockwise.
        canvas.drawArc(box, -90f, 360f * ratio * phase, false, arcPaint);

        if (drawInnerCircle) {
            innerPaint.setColor(Color.WHITE);
            // radius - ring is the ring's inner edge (30 in the example), so the white disc fills
            // exactly the hole.
            canvas.drawCircle(cx, cy, radius - ring, innerPaint);
        }

        if (drawText) {
            textPaint.setColor(color);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // textSize is in sp, so it is scaled by scaledDensity to get pixels.
            textPaint.setTextSize(textSize * getResources().getDisplayMetrics().scaledDensity);
            // Subtracting half of descent plus ascent puts the text's vertical middle on cy.
            canvas.drawText(currentText(ratio * phase), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }

    private String currentText(float shownRatio) {
        if (customText != null && customText.length > 0) {
            // The custom text follows the full value, not the animated phase, and the index is
            // clamped into the array. For example, value 7 with step 2 picks index 3.
            int index = stepSize > 0 ? (int) (value / stepSize) : 0;
            return customText[Math.max(0, Math.min(index, customText.length - 1))];
        }
        // Uses the animated ratio, so the number counts up with the arc; 0.75 with 0 digits and
        // the default unit gives "75%".
        return String.format("%." + formatDigits + "f", shownRatio * 100f) + unit;
    }
}
