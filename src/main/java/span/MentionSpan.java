/*
 * Replaces a run of text with a rounded tag. getSize reports the text width plus padding on both
 * sides, so the layout reserves that space. draw paints a round rectangle of the same width, then
 * the text inset by the padding. Both compute the width the same way and must stay in step.
 */
package span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws a mention ("@nick") as a rounded tag: the text in its own colour on a filled background.
 * The weight widens the tag's side padding and the level its height.
 */
public class MentionSpan extends ReplacementSpan {
    private final int backgroundColor;
    private final int textColor;
    private final float radius;
    /**
     * level and weight start at 0, so the tag gets no padding and no extra height until they are
     * set.
     */
    private int level;
    private int weight;

    public MentionSpan(int backgroundColor, int textColor, int radius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.radius = radius;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    private float padding() {
        // Side padding in pixels is 4 per weight unit. Weight 3 gives 12 on each side, so getSize
        // adds 24 to the text width.
        return weight * 4;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end) + padding() * 2);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float width = paint.measureText(text, start, end) + padding() * 2;
        // Each level unit stretches the background 2 px above top and 2 px below bottom, past the
        // line box. The width is unchanged.
        RectF rect = new RectF(x, top - level * 2, x + width, bottom + level * 2);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding(), y, paint);
        // The caller's paint is shared, so its colour is restored for the text drawn after this
        // span.
        paint.setColor(oldColor);
    }
}
