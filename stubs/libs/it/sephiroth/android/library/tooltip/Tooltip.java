// Stand-in for the tooltip library (not served): a text bubble in a PopupWindow at a point.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Dismissed when touched. The overlay ring of the original is not drawn.
 */
public class Tooltip {

    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    public static class ClosePolicy {

        /** A touch on the tooltip closes it and goes no further. */
        public static final ClosePolicy TOUCH_INSIDE_CONSUME = new ClosePolicy();
    }

    public static class Builder {

        private Point point;
        private Gravity gravity = Gravity.CENTER;
        private CharSequence text;
        private long showDuration;
        private int maxWidth;
        private long fadeDuration;
        private boolean fitToScreen;
        private int styleId;

        /**
         * The id is ignored, so nothing can later find or remove this tooltip by its id, as the
         * library allows.
         */
        public Builder(int id) {
        }

        public Builder anchor(Point point, Gravity gravity) {
            this.point = point;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** A showDuration above zero also closes the tooltip after that many milliseconds. */
        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            // The policy is ignored: every tooltip here closes on a touch inside it, whichever
            // policy is passed, unlike the library, which applies the given policy.
            this.showDuration = showDuration;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder fadeDuration(long fadeDuration) {
            this.fadeDuration = fadeDuration;
            return this;
        }

        public Builder fitToScreen(boolean fitToScreen) {
            this.fitToScreen = fitToScreen;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static class TooltipView extends TextView {

        private final Builder builder;
        private final PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            // Only the style resource shapes the bubble, and no arrow toward the anchor is drawn,
            // unlike the library's own tooltip view.
            super(context, null, 0, builder.styleId);
            this.builder = builder;
            setText(builder.text);
            if (builder.maxWidth > 0) {
                setMaxWidth(builder.maxWidth);
            }
            popup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setOnTouchListener((view, event) -> {
                popup.dismiss();
                return true;
            });
        }

        public void show() {
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int x = builder.point.x - width / 2;
            int y = builder.point.y - height / 2;
            switch (builder.gravity) {
                case LEFT: x = builder.point.x - width; break;
                case RIGHT: x = builder.point.x; break;
                case TOP: y = builder.point.y - height; break;
                case BOTTOM: y = builder.point.y; break;
                default: break;
            }
            if (builder.fitToScreen) {
                DisplayMetrics screen = getResources().getDisplayMetrics();
                x = Math.max(0, Math.min(x, screen.widthPixels - width));
                y = Math.max(0, Math.min(y, screen.heightPixels - height));
            }
            View parent = ((Activity) getContext()).getWindow().getDecorView();
            popup.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, x, y);
            setAlpha(0);
            animate().alpha(1).setDuration(builder.fadeDuration);
            if (builder.showDuration > 0) {
                postDelayed(popup::dismiss, builder.showDuration);
            }
        }
    }
}
