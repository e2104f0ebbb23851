/*
 * Paints coloured strips over the window's system bar areas. onApplyWindowInsets stores the latest
 * system-bar insets and asks for a redraw. onDraw then fills one rectangle for each listed
 * BarInset, along its side, as thick as that side's inset.
 */
package systembar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

/**
 * Draws a colour behind each listed system bar, sized by the window's system-bar insets.
 */
public final class SystemBarView extends View {
    public final List<BarInset> bars;
    public final Paint paint = new Paint();
    public Insets insets = Insets.NONE;

    public SystemBarView(Context context, List<BarInset> bars) {
        super(context);
        this.bars = bars;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        // Until the first insets arrive, insets is Insets.NONE, so every strip has zero thickness.
        insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
        invalidate();
        // Returned unconsumed, so other views still receive the same insets.
        return windowInsets;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (BarInset bar : bars) {
            paint.setColor(bar.color);
            if (bar.side == WindowInsets.Side.LEFT) canvas.drawRect(0, 0, insets.left, h, paint);
            if (bar.side == WindowInsets.Side.TOP) canvas.drawRect(0, 0, w, insets.top, paint);
            if (bar.side == WindowInsets.Side.RIGHT) canvas.drawRect(w - insets.right, 0, w, h, paint);
            // For BOTTOM with a 48 px inset in a 2000 px tall view, the strip spans y 1952 to
            // 2000. A side matching none of the four constants draws nothing.
            if (bar.side == WindowInsets.Side.BOTTOM) canvas.drawRect(0, h - insets.bottom, w, h, paint);
        }
    }
}
