package app.browser;

import app.bridge.NavigationMode;

/**
 * Decides whether the host bar shows a back control.
 */
public final class NavigationPolicy {

    public static final NavigationPolicy instance = new NavigationPolicy();

    /**
     * Back control is shown when forced, with bottom-tab navigation, with top-tab embedding,
     * or on a secondary page.
     */
    public boolean needsBackControl(
        boolean backForced,
        NavigationMode navigationMode,
        EmbedMode embedMode,
        PageLevel pageLevel
    ) {
        // Any single condition is enough; bottom tabs and top-tab embedding show the control even
        // on a primary page.
        return backForced
            || navigationMode == NavigationMode.BOTTOM_TABS
            || embedMode == EmbedMode.TOP_TABS
            || pageLevel == PageLevel.SECONDARY;
    }
}
