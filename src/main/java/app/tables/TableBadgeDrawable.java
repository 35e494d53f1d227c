/*
 * Draws a square badge with short text centred on a rounded plate: 40 px in the compact form, 48
 * px otherwise. The constructor sets up every paint once. draw takes its size from
 * getIntrinsicWidth, so the plate and the centring follow the same value. Only the compact form
 * strokes an outline.
 */
package app.tables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Status-bar badge of the gastro table button: the table's short text on a rounded plate. The
 * compact form (one-argument constructor) is a white plate with a dark outline; otherwise the
 * plate takes the given theme colour.
 */
public class TableBadgeDrawable extends Drawable {

    private final String text;
    private final boolean compact;
    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint();

    public TableBadgeDrawable(String text) {
        this(text, true, Color.WHITE);
    }

    public TableBadgeDrawable(String text, boolean compact, int backgroundColor) {
        this.text = text;
        this.compact = compact;

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // In the compact form the given colour is ignored and the plate is always white.
        backgroundPaint.setColor(compact ? Color.WHITE : backgroundColor);

        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.DKGRAY);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(17);
        textPaint.setFakeBoldText(!compact);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        int size = getIntrinsicWidth();
        // A 2 px inset keeps the anti-aliased edge and the 2 px stroke inside the bounds: at size
        // 40 the plate spans 2 to 38.
        RectF plate = new RectF(2, 2, size - 2, size - 2);
        canvas.drawRoundRect(plate, 6, 6, backgroundPaint);
        if (compact)
            canvas.drawRoundRect(plate, 6, 6, borderPaint);

        Rect r = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), r);
        // Text bounds are measured from the drawing origin, so left and bottom are subtracted to
        // centre the ink itself. For example, size 40, left 1 and width 20 give x = 20 - 10 - 1 =
        // 9.
        float x = size / 2f - r.width() / 2f - r.left;
        float y = size / 2f + r.height() / 2f - r.bottom;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return compact ? 40 : 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return compact ? 40 : 48;
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
