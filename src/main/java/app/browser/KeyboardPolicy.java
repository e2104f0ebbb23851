/*
 * Returns true when the keyboard is shown, the embed mode is bottom tabs, or the page level is
 * secondary; any one of the three is enough.
 */
package app.browser;

import kotlin.jvm.internal.Intrinsics;

public final class KeyboardPolicy {
    public static final KeyboardPolicy instance = new KeyboardPolicy();

    public final boolean canNavigateBack(boolean keyboardShown, EmbedMode embedMode, PageLevel pageLevel) {
        Intrinsics.checkNotNullParameter(embedMode, "embedMode");
        Intrinsics.checkNotNullParameter(pageLevel, "pageLevel");
        return keyboardShown || embedMode == EmbedMode.BOTTOM_TABS || pageLevel == PageLevel.SECONDARY;
    }
}
