/*
 * Draws a fixed-height line chart of numeric measurements over time. The constructor builds
 * density-scaled paints, onMeasure pins the height, and onDraw maps each Point's value to the
 * vertical axis and its timestamp to the horizontal one. The list passed in is held rather than
 * copied and is read on every draw. Its first and last entries set the time range, so they are
 * expected to be the earliest and latest.
 */
package ru.fenrerix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class TrendChartView extends View {
    private final List<Point> points;
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG), dot = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    TrendChartView(Context context, List<Point> points) {
        super(context); this.points = points; density = getResources().getDisplayMetrics().density;
        axis.setColor(Color.rgb(222, 224, 215)); axis.setStrokeWidth(density); line.setColor(Color.rgb(25, 69, 53));
        line.setStrokeWidth(3 * density); line.setStyle(Paint.Style.STROKE); dot.setColor(Color.rgb(175, 124, 69));
        text.setColor(Color.rgb(105, 111, 104)); text.setTextSize(11 * density); setMinimumHeight((int)(170 * density));
    }
    /**
     * Width follows the parent's spec, but height is always forced to exactly 180 dp, so the 170
     * dp minimum set in the constructor never decides the size.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) { super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int)(180 * density), MeasureSpec.EXACTLY)); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float left = 48 * density, top = 18 * density, right = getWidth() - 16 * density, bottom = getHeight() - 31 * density;
        canvas.drawLine(left, bottom, right, bottom, axis);
        if (points.isEmpty()) { canvas.drawText("Измерений пока нет", left, (top + bottom) / 2, text); return; }
        double min = points.get(0).value, max = min; long startTime = points.get(0).measuredAt, endTime = points.get(points.size()-1).measuredAt;
        for (Point point : points) { min = Math.min(min, point.value); max = Math.max(max, point.value); }
        // The span is at least 1 or 8% of the maximum, so a flat series still gets headroom.
        // Values all 10 give range 1, drawing from 9.9 to 10.1. Values all 100 give range 8,
        // drawing from 99.2 to 100.8. The lower bound is clamped at 0.
        double range = Math.max(max - min, Math.max(1.0, max * .08)); double drawMin = Math.max(0, min - range * .1), drawMax = max + range * .1;
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", drawMax), 0, top + 4 * density, text);
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", drawMin), 0, bottom, text);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM", Locale.getDefault()); canvas.drawText(format.format(new Date(startTime)), left, getHeight() - 8 * density, text);
        String endText = format.format(new Date(endTime)); canvas.drawText(endText, right - text.measureText(endText), getHeight() - 8 * density, text);
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            // Timestamps scale linearly between the first and last point's times. When those two
            // times are equal, every point sits at the horizontal centre, which avoids dividing by
            // zero.
            Point point = points.get(i); float x = startTime == endTime ? (left + right) / 2 : left + (right - left) * (point.measuredAt - startTime) / (endTime - startTime);
            float y = bottom - (float)((point.value - drawMin) / (drawMax - drawMin)) * (bottom - top); if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            canvas.drawCircle(x, y, 4 * density, dot);
        }
        // With a single point only its dot is drawn, since the path would hold just one moveTo.
        if (points.size() > 1) canvas.drawPath(path, line);
    }
    static final class Point { final double value; final long measuredAt; Point(double value, long measuredAt) { this.value = value; this.measuredAt = measuredAt; } }
}
