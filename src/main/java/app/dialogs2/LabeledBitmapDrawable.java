/*
 * Draws a bitmap at the top-left corner of the canvas with a text label centered over the bitmap's
 * area. The compact flag sets a 40-pixel intrinsic size, plain text and a white antialiased bitmap
 * paint. Without it, the size is 48 pixels, the text is fake-bold, and the bitmap paint uses the
 * given background color with fill style. Alpha and color filter changes reach only the text
 * paint.
 */
package app.dialogs2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LabeledBitmapDrawable extends Drawable {

    private final String text;
    private final Bitmap icon;
    private final Paint backgroundPaint;
    private final Paint textPaint;
    private final boolean compact;

    public LabeledBitmapDrawable(String text, Bitmap icon, boolean compact, int backgroundColor) {
        this.text = text;
        this.compact = compact;

        this.icon = icon;

        textPaint = new Paint();
        backgroundPaint = new Paint();

        textPaint.setColor(Color.BLACK);
        // Paint text size is in pixels, so it is not scaled by screen density.
        textPaint.setTextSize(17);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(!compact);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // drawCenteredText replaces this with LEFT alignment and centers the text itself from the
        // measured bounds.
        textPaint.setTextAlign(Paint.Align.CENTER);

        if(compact) {
            backgroundPaint.setColor(Color.WHITE);
            backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStrokeWidth(2);
        }
        else {
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawCenteredText(Canvas canvas, Paint paint, String text) {

        Rect r = new Rect();

        // Centers on the bitmap's own size, not on getBounds(), to match the bitmap drawn unscaled
        // at the origin.
        int h = icon.getHeight();
        int w = icon.getWidth();

        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), r);

        // Example with a 48×48 icon and text bounds of left 1, width 20, top -12, bottom 0: x = 24
        // - 10 - 1 = 13 and y = 24 + 6 - 0 = 30. The glyphs then span 14 to 34 across and 18 to 30
        // down, both centered on 24.
        float x = w  / 2f - r.width() / 2f - r.left;
        float y = h / 2f + r.height() / 2f - r.bottom;

        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void draw(Canvas canvas) {

        // The bitmap is drawn at the origin at its own size, whatever the drawable's bounds are.
        canvas.drawBitmap(icon, 0, 0, backgroundPaint);

        drawCenteredText(canvas, textPaint, text);
    }

    @Override
    public int getIntrinsicWidth() {
        // Fixed sizes that do not depend on the bitmap's dimensions.
        return compact ? 40 : 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return compact ? 40 : 48;
    }

    @Override
    public void setAlpha(int i) {
        textPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports opaque whatever the bitmap or alpha holds.
        return PixelFormat.OPAQUE;
    }
}
