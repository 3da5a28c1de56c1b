/*
 * Draws one stroked line icon for a section code on a 24-unit grid, scaled to the view's shorter
 * side and centered. It is marked as not important for accessibility.
 */
package ru.fenrerix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class NavigationIconView extends View {
    private final int section;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NavigationIconView(Context context, int section, int color) {
        super(context);
        this.section = section;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the canvas, so a 48-pixel icon gets a line
        // about 3.3 pixels wide.
        paint.setStrokeWidth(1.65F); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        // save here and restore at the end keep the translate and scale from reaching later
        // drawing on the same canvas.
        super.onDraw(canvas); canvas.save();
        float size = Math.min(getWidth(), getHeight());
        // Example: a 100 by 60 view gives size 60, shifts x by 20 and y by 0, then scales by 2.5,
        // so the grid fills a 60 by 60 square.
        canvas.translate((getWidth() - size) / 2F, (getHeight() - size) / 2F);
        canvas.scale(size / 24F, size / 24F);
        // Codes are tested in turn; 3 and any unmatched code fall through to the final branch.
        if (section == 4) {
            // calendar with a check mark
            canvas.drawRoundRect(new RectF(4, 5, 20, 21), 3, 3, paint);
            canvas.drawLine(4, 10, 20, 10, paint); canvas.drawLine(8, 3, 8, 7, paint); canvas.drawLine(16, 3, 16, 7, paint);
            canvas.drawLine(8, 15, 11, 18, paint); canvas.drawLine(11, 18, 16, 13, paint);
        } else if (section == MobileNavigation.DIARY) {
            // A rounded page with a vertical line at x 9 and two short lines to its right.
            canvas.drawRoundRect(new RectF(4, 3, 20, 21), 3, 3, paint);
            canvas.drawLine(9, 3, 9, 21, paint); canvas.drawLine(12, 9, 17, 9, paint); canvas.drawLine(12, 13, 16, 13, paint);
        } else if (section == MobileNavigation.PASSPORT) {
            // A rounded board with a small rounded tab across its top edge and a plus sign in the
            // middle.
            canvas.drawRoundRect(new RectF(4, 6, 20, 21), 3, 3, paint);
            canvas.drawRoundRect(new RectF(8, 3, 16, 7), 2, 2, paint);
            canvas.drawLine(12, 11, 12, 17, paint); canvas.drawLine(9, 14, 15, 14, paint);
        } else if (section == 5) {
            // padlock
            canvas.drawRoundRect(new RectF(5, 10, 19, 21), 2, 2, paint);
            // The shackle is the upper half of the oval from x 8 to 16, and two short lines join
            // its ends to the body.
            canvas.drawArc(new RectF(8, 3, 16, 16), 180, 180, false, paint);
            canvas.drawLine(8, 7, 8, 10, paint); canvas.drawLine(16, 7, 16, 10, paint); canvas.drawCircle(12, 15, 1, paint);
        } else if (section == 2) {
            // magnifier
            canvas.drawCircle(10, 10, 6.5F, paint); canvas.drawLine(15, 15, 21, 21, paint);
        } else {
            // person
            canvas.drawCircle(12, 7, 3.5F, paint); canvas.drawArc(new RectF(4, 13, 20, 27), 180, 180, false, paint);
        }
        canvas.restore();
    }
}
