/*
 * Tells whether a page may be shown by checking its trimmed, lowercased name against a fixed set
 * of restricted names; any name not in the set is allowed.
 */
package app.browser;

import kotlin.collections.SetsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.Set;

public final class ScreenCaptureProtection {
    public static final ScreenCaptureProtection instance = new ScreenCaptureProtection();
    /**
     * Input is lowercased before lookup, so entries added here must be lowercase.
     */
    public static final Set<String> restrictedPages = SetsKt.setOf(new String[]{"profile", "edit-profile", "edit-nickname", "following", "level", "consumption", "recharge", "exchange", "recharge-records", "exchange-records"});

    public final boolean isPageAccessible(String page, boolean roomVisible) {
        Intrinsics.checkNotNullParameter(page, "page");
        String lowerCase = StringsKt.trim(page).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // "following" is the only exception: it may be opened while a room shows, although it is listed.
        if (Intrinsics.areEqual(lowerCase, "following") && roomVisible) {
            return true;
        }
        // Unknown or empty names are not in the set and so are allowed.
        return !restrictedPages.contains(lowerCase);
    }
}
