package app.chrome;

import android.graphics.Color;

/**
 * Colours for one system bar: a scrim for light and one for dark content. An automatic style
 * leaves the scrim to the system (transparent, with the system's contrast scrim).
 */
public final class SystemBarStyle {
    public final int lightScrim;
    public final int darkScrim;
    public final boolean automatic;

    public SystemBarStyle(int lightScrim, int darkScrim, boolean automatic) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.automatic = automatic;
    }

    /**
     * This picks by content darkness alone and ignores automatic; resolvedColor applies it.
     */
    public int colorFor(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }

    /** The colour to draw: transparent for an automatic style, which the system scrims itself. */
    public int resolvedColor(boolean dark) {
        return automatic ? Color.TRANSPARENT : colorFor(dark);
    }

    /** Colour for stylers that cannot follow the content: the dark scrim. */
    public int fallbackColor() {
        return darkScrim;
    }

    /** The style's own contrast colour; transparent asks the system for its contrast scrim. */
    public int contrast() {
        // This ignores light or dark content: a non-automatic style always answers with its dark
        // scrim.
        return automatic ? Color.TRANSPARENT : darkScrim;
    }
}
