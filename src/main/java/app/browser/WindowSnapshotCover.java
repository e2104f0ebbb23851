/*
 * Captures a downscaled bitmap of a source view and paints it stretched over this view's bounds.
 * captureSnapshot renders the source into a new bitmap. setSnapshot and clearSnapshot replace or
 * drop the bitmap directly. Each change invalidates the view so that onDraw repaints, and onDraw
 * draws nothing while no snapshot is held.
 */
package app.browser;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.log.Logger;

/**
 * Draws a scaled bitmap snapshot of another view over its whole area.
 */
public final class WindowSnapshotCover extends View {

    /**
     * Bitmap filtering smooths the stretch back up from a downscaled snapshot.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public final Rect bounds = new Rect();

    public Bitmap snapshot;

    public WindowSnapshotCover(Context context) {
        super(context);
    }

    public void captureSnapshot(View source) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (w <= 0 || h <= 0) return;

        // Cap the snapshot at about two million pixels, never scaling up.
        // Keep both dimensions at least 1 pixel to avoid invalid bitmap allocation.
        double scale = Math.min(1.0, Math.sqrt(2_000_000d / ((double) w * (double) h)));
        // Example: 1920x1080 is 2,073,600 pixels, so scale is about 0.982, giving 1885x1060.
        int sw = RangesKt.coerceAtLeast((int) (w * scale), 1);
        int sh = RangesKt.coerceAtLeast((int) (h * scale), 1);

        try {
            Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Maps the source's full size onto the smaller bitmap so the whole view fits.
            canvas.scale((float) sw / w, (float) sh / h);
            source.draw(canvas);
            snapshot = bitmap;
            invalidate();
        } catch (RuntimeException e) {
            Logger.v(Logger.INSTANCE, "WindowSnapshotCover", "Snapshot unavailable: " + e.getMessage(), null, 4, null);
        } catch (OutOfMemoryError e) {
            Logger.v(Logger.INSTANCE, "WindowSnapshotCover", "Snapshot unavailable: low memory", null, 4, null);
        }
    }

    public boolean getHasSnapshot() {
        return snapshot != null;
    }

    public void setSnapshot(Bitmap bitmap) {
        snapshot = bitmap;
        invalidate();
    }

    public void clearSnapshot() {
        snapshot = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = snapshot;
        if (bitmap == null) return;
        bounds.set(0, 0, getWidth(), getHeight());
        // A null source rect draws the whole bitmap, stretched to this view's current size.
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
