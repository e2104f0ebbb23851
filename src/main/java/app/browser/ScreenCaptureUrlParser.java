package app.browser;

import a5.t_2;
import a5.u_2;

public final class ScreenCaptureUrlParser {
    public static final ScreenCaptureUrlParser instance = new ScreenCaptureUrlParser();

    public final String toPageName(String targetUrl) {
        String trim = targetUrl != null ? u_2.J0(targetUrl).toString() : null;
        if (trim == null) {
            trim = "";
        }
        // Null or empty input gives null, while input that only becomes empty later gives "home".
        if (trim.length() == 0) {
            return null;
        }
        String value = u_2.G0(u_2.z0(trim, '#', ""), '?', null, 2, null);
        String trimmed = u_2.K0(value, '/');
        if (trimmed.length() == 0) {
            return "home";
        }
        // Names matched as shows/ or room-shows/ map to one fixed detail name; all others are
        // returned unchanged.
        return t_2.E(trimmed, "shows/", false, 2, null) ? "show-detail" : t_2.E(trimmed, "room-shows/", false, 2, null) ? "room-show-detail" : trimmed;
    }
}
