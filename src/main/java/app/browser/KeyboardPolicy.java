package app.browser;

import R4.l_2;

public final class KeyboardPolicy {
    public static final KeyboardPolicy instance = new KeyboardPolicy();

    public final boolean canNavigateBack(boolean keyboardShown, EmbedMode embedMode, PageLevel pageLevel) {
        l_2.f(embedMode, "embedMode");
        l_2.f(pageLevel, "pageLevel");
        // Back is refused only when the keyboard is hidden, the mode is not BOTTOM_TABS and the
        // page is PRIMARY.
        return keyboardShown || embedMode == EmbedMode.BOTTOM_TABS || pageLevel == PageLevel.SECONDARY;
    }
}
