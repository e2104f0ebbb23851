package systembar;

/** One side of the window (a WindowInsets.Side bit) and the colour drawn over its bar inset. */
public final class BarInset {
    /**
     * onDraw compares this for equality with a single Side constant, so a combined mask draws
     * nothing.
     */
    public final int side;
    public final int color;

    public BarInset(int side, int color) {
        this.side = side;
        this.color = color;
    }
}
