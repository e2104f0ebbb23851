package app.browser;

import E4.J_2;

import R4.l_2;

import a5.u_2;

import java.util.Locale;
import java.util.Set;

public final class ScreenCaptureProtection {
    public static final ScreenCaptureProtection instance = new ScreenCaptureProtection();
    /**
     * Listed pages report as not accessible; entries must be lowercase because lookups use the
     * lowercased name.
     */
    public static final Set<String> restrictedPages = J_2.f(new String[]{"profile", "edit-profile", "edit-nickname", "following", "level", "consumption", "recharge", "exchange", "recharge-records", "exchange-records"});

    public final boolean isPageAccessible(String page, boolean isUserInternal) {
        l_2.f(page, "page");
        // Locale.ROOT keeps lowercasing independent of the device language.
        String lowerCase = u_2.J0(page).toString().toLowerCase(Locale.ROOT);
        l_2.e(lowerCase, "toLowerCase(...)");
        // "following" is the only exception: internal users may open it although it is listed.
        if (l_2.a(lowerCase, "following") && isUserInternal) {
            return true;
        }
        return !restrictedPages.contains(lowerCase);
    }
}
