/*
 * Builds a hint label in code and wraps it in a wrap-content PopupWindow. The builder collects the
 * anchor and text, and the private constructor sets up the view once. Each show call measures the
 * label and computes offsets from the anchor's current size. The label's click listener and
 * outside callers both go through dismiss.
 */
package tooltip;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A hint bubble shown over an anchor view: a rounded text label in a PopupWindow, placed just
 * above the anchor. Tapping the bubble dismisses it.
 */
public class GuideBubble {
    private final View anchor;
    private final PopupWindow popup;

    private GuideBubble(View anchor, String text) {
        this.anchor = anchor;
        TextView label = new TextView(anchor.getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // 8 dp converted to pixels. The horizontal padding is twice this, and so is the corner
        // radius.
        int pad = (int) (8 * anchor.getResources().getDisplayMetrics().density);
        label.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0303F9F);
        background.setCornerRadius(pad * 2);
        label.setBackground(background);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Shows the bubble above the anchor, centred on it. A bubble already showing stays as it is.
     */
    public void show() {
        // Without a window token the anchor is not attached to a window, so there is nothing to
        // show the popup in. In that case the call does nothing.
        if (popup.isShowing() || anchor.getWindowToken() == null) {
            return;
        }
        View content = popup.getContentView();
        // Measuring with UNSPECIFIED gives the label's natural size before it is shown, which the
        // offsets below need.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: an anchor 200 px wide with a 120 px bubble gives (200-120)/2 = 40, which
        // centres the bubble.
        int xOffset = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        // showAsDropDown places the popup under the anchor's bottom edge. Moving it up by anchor
        // height plus bubble height puts the bubble's bottom edge at the anchor's top. For
        // example, 48 and 60 give -108.
        int yOffset = -(anchor.getHeight() + content.getMeasuredHeight());
        popup.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void dismiss() {
        // The guard lets dismiss be called on a hidden bubble without effect.
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    public static class GuideBubbleBuilder {
        private final View anchor;
        /**
         * Empty when setText is never called.
         */
        private String text = "";

        public GuideBubbleBuilder(View anchor) {
            this.anchor = anchor;
        }

        public GuideBubbleBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public GuideBubble build() {
            return new GuideBubble(anchor, text);
        }
    }
}
