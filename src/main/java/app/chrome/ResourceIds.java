/*
 * Holds two mutable static theme resource ids: a fallback and a default.
 */
package app.chrome;

public final class ResourceIds {
    public static int fallbackThemeResId = 2131230901;
    public static int defaultThemeResId = 2131230980;
}
