/*
 * Maps a target URL to a page name taken from its '#' fragment path. Null or blank input gives
 * null, an empty path gives "home", and paths under "shows/" or "room-shows/" collapse to fixed
 * detail names.
 */
package app.browser;

import kotlin.text.StringsKt;

public final class ScreenCaptureUrlParser {
    public static final ScreenCaptureUrlParser instance = new ScreenCaptureUrlParser();

    public final String toPageName(String targetUrl) {
        String trim = targetUrl != null ? StringsKt.trim(targetUrl).toString() : null;
        if (trim == null) {
            trim = "";
        }
        if (trim.length() == 0) {
            return null;
        }
        // A URL without '#' yields an empty fragment here and therefore maps to "home".
        String value = StringsKt.substringAfter(trim, '#', "");
        value = StringsKt.substringBefore(value, '?', value);
        String trimmed = StringsKt.trim(value, '/');
        if (trimmed.length() == 0) {
            return "home";
        }
        // The prefix checks are case-sensitive.
        return StringsKt.startsWith(trimmed, "shows/", false) ? "show-detail" : StringsKt.startsWith(trimmed, "room-shows/", false) ? "room-show-detail" : trimmed;
    }
}
