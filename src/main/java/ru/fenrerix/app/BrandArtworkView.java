/*
 * The constructor flag picks the symbol bitmap or the full lockup. Both are decoded once into
 * static fields shared by every instance. onDraw scales a fixed pixel region of the chosen bitmap
 * to fit inside the padding, keeping its aspect ratio.
 */
package ru.fenrerix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/** Draws the brand artwork, cropped from the bundled bitmaps and centred within the padding. */
final class BrandArtworkView extends View {
    /**
     * Decoded by the first instance and reused by later ones for as long as the class stays
     * loaded.
     */
    private static Bitmap lockup, mark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean symbol;

    BrandArtworkView(Context context, boolean symbol) {
        super(context);
        this.symbol = symbol;
        setContentDescription("Террариус");
        if (lockup == null) lockup = BitmapFactory.decodeResource(getResources(), R.drawable.brand_lockup);
        if (mark == null) mark = BitmapFactory.decodeResource(getResources(), R.drawable.brand_mark);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = symbol ? mark : lockup;
        // Only these pixel regions are drawn, so they must track the bitmap resources if those
        // change.
        Rect source = symbol ? new Rect(382, 334, 1032, 1015) : new Rect(168, 305, 1667, 690);
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller ratio makes the whole region fit. For example, the 1499×385 lockup region in
        // a 300×300 area scales by about 0.2, giving about 300×77, which is centred with about
        // 111.5 px above and below.
        float scale = Math.min(availableWidth / source.width(), availableHeight / source.height());
        float width = source.width() * scale;
        float height = source.height() * scale;
        float left = getPaddingLeft() + (availableWidth - width) / 2f;
        float top = getPaddingTop() + (availableHeight - height) / 2f;
        RectF target = new RectF(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, source, target, paint);
    }
}
