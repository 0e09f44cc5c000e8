/*
 * Draws a small analog clock showing a fixed DateTime: a white face, a coloured rim, twelve dot
 * ticks, a pivot ring, and minute and hour hands. All geometry is measured in units of size/24,
 * where size is the shorter side of the bounds, so the clock scales to any bounds. The intrinsic
 * size is 24dp. setTime swaps in a new time and asks for a redraw. Alpha and colour filters are
 * ignored.
 */
package com.heinrichreimersoftware.iloveyou.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.joda.time.DateTime;

public class ClockDrawable extends Drawable {

    /**
     * Only the hour and minute are ever read, so this shows 22:45 and the year does not matter.
     */
    private static final DateTime DEFAULT_TIME = new DateTime(0, 1, 1, 22, 45, 0);

    private Context context;
    private DateTime time;

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pivotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockDrawable(Context context) {
        this(context, DEFAULT_TIME);
    }

    public ClockDrawable(Context context, DateTime time) {
        this.context = context;
        this.time = time;

        facePaint.setColor(Color.WHITE);

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0xff40c0e7);

        tickPaint.setColor(Color.BLACK);

        pivotPaint.setStyle(Paint.Style.STROKE);
        pivotPaint.setColor(Color.BLACK);

        handPaint.setColor(Color.BLACK);
    }

    /**
     * Converts 24dp to pixels, e.g. 48 px at a display density of 2.
     */
    public int getSize() {
        float widthInDp = 24;
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, context.getResources().getDisplayMetrics()));
    }

    public void setTime(DateTime time) {
        this.time = time;
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        // The clock uses the shorter side, e.g. bounds of 48x40 give size 40 and a face radius of
        // 9.5*40/24, about 15.8 px.
        int size = Math.min(bounds.width(), bounds.height());

        canvas.drawCircle(centerX, centerY, 9.5f * size / 24f, facePaint);

        rimPaint.setStrokeWidth(size / 24f);
        canvas.drawCircle(centerX, centerY, 9.5f * size / 24f, rimPaint);

        // Each pass rotates by 30 degrees before drawing, so twelve passes add up to 360 and the
        // canvas ends where it started. The dots sit 8/24 of size above the centre.
        for (int i = 0; i < 12; i++) {
            canvas.rotate(30, centerX, centerY);
            canvas.drawCircle(centerX, centerY - size * 8f / 24f, size * 0.6f / 24f, tickPaint);
        }

        // This is integer division, so size 40 gives a 1 px stroke and any size below 24 gives 0,
        // which Paint draws as a hairline.
        pivotPaint.setStrokeWidth(size / 24);
        canvas.drawCircle(centerX, centerY, size / 24f, pivotPaint);

        // Each minute is 6 degrees, e.g. minute 45 gives 270, which points to nine. The hand runs
        // from 1/24 to 8.6/24 of size above the centre and is size/16 wide.
        canvas.rotate(time.getMinuteOfHour() * 6, centerX, centerY);
        canvas.drawRect(centerX - size * 3f / 96f, centerY - size * 8.6f / 24f, centerX + size * 3f / 96f, centerY - size / 24f, handPaint);
        // Undoes the minute rotation so the hour hand is measured from twelve o'clock again.
        canvas.rotate(time.getMinuteOfHour() * -6f, centerX, centerY);

        // 30 degrees per hour plus 0.5 per minute, e.g. 22:45 gives 660 + 22.5 = 682.5, the same
        // as 322.5 degrees, between ten and eleven.
        canvas.rotate(time.getHourOfDay() * 30f + time.getMinuteOfHour() * 0.5f, centerX, centerY);
        canvas.drawRect(centerX - size * 3f / 96f, centerY - size * 5f / 24f, centerX + size * 3f / 96f, centerY - size / 24f, handPaint);
        canvas.rotate(time.getHourOfDay() * -30f - time.getMinuteOfHour() * 0.5f, centerX, centerY);

    }

    @Override
    public int getIntrinsicHeight() {
        return getSize();
    }

    @Override
    public int getIntrinsicWidth() {
        return getSize();
    }

    @Override
    public int getMinimumHeight() {
        return getSize();
    }

    @Override
    public int getMinimumWidth() {
        return getSize();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }
}
