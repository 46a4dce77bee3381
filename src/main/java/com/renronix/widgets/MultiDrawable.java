package com.renronix.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One square drawable made of up to four photos, for a map cluster icon. One photo fills the
 * square, two sit side by side, three put the first in the left half and the other two stacked on
 * the right, and four fill the quarters. Each photo must already have its bounds set to the full
 * square; it is scaled down into its part and cropped to it.
 */
public class MultiDrawable extends Drawable {

    private final List<Drawable> mDrawables;

    public MultiDrawable(List<Drawable> drawables) {
        mDrawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        int count = mDrawables.size();
        if (count == 1) {
            mDrawables.get(0).draw(canvas);
            return;
        }

        Rect bounds = getBounds();
        int halfWidth = bounds.width() / 2;
        int halfHeight = bounds.height() / 2;

        for (int i = 0; i < count && i < 4; i++) {
            int left = bounds.left;
            int top = bounds.top;
            int width = halfWidth;
            int height = halfHeight;

            if (count == 2) {
                // side by side, each the full height
                left += i * halfWidth;
                height = bounds.height();
            } else if (count == 3) {
                if (i == 0) {
                    height = bounds.height();
                } else {
                    left += halfWidth;
                    top += (i - 1) * halfHeight;
                }
            } else {
                left += (i % 2) * halfWidth;
                top += (i / 2) * halfHeight;
            }

            drawPart(canvas, mDrawables.get(i), left, top, width, height);
        }
    }

    /**
     * Scales the photo so that it covers the part, centres it there, and clips away what spills
     * over.
     */
    private void drawPart(Canvas canvas, Drawable drawable, int left, int top, int width, int height) {
        Rect photo = drawable.getBounds();
        float scale = Math.max((float) width / photo.width(), (float) height / photo.height());

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        canvas.translate(left + (width - photo.width() * scale) / 2, top + (height - photo.height() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.translate(-photo.left, -photo.top);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
