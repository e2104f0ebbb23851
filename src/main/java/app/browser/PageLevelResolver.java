/*
 * Classifies a page as primary or secondary by comparing its normalized name with the entry
 * page's. Both names go through the same normalization, so case, a leading '#', a query and
 * surrounding slashes do not affect the comparison.
 */
package app.browser;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Locale;

public final class PageLevelResolver {
    public static final PageLevelResolver instance = new PageLevelResolver();

    public final String normalizePage(String page) {
        String value = StringsKt.removePrefix(
                        StringsKt.trim(page).toString().toLowerCase(Locale.ROOT),
                        "#");
        // Example: "  #/Home/?x=1 " is trimmed and lowercased to "#/home/?x=1", loses the '#' to
        // give "/home/?x=1", is cut at '?' to "/home/", and has its slashes stripped to "home".
        // Input without a '?' is kept whole.
        value = StringsKt.substringBefore(value, '?', value);
        String trimmed = StringsKt.trim(value, '/');
        return trimmed.length() == 0 ? "home" : trimmed;
    }

    public final PageLevel resolveLevel(ContainerPage entryPage, String currentPage, boolean unsupportedSdk, boolean navIndependent) {
        Intrinsics.checkNotNullParameter(entryPage, "entryPage");
        Intrinsics.checkNotNullParameter(currentPage, "currentPage");
        if (unsupportedSdk || navIndependent) {
            return PageLevel.SECONDARY;
        }
        return Intrinsics.areEqual(normalizePage(currentPage), normalizePage(entryPage.getPage())) ? PageLevel.PRIMARY : PageLevel.SECONDARY;
    }

    /**
     * Default-argument bridge: mask bit 8 resets navIndependent to false.
     */
    public static PageLevel resolveLevel$default(PageLevelResolver pageLevelResolver, ContainerPage containerPage, String str, boolean z, boolean z2, int i, Object obj) {
        if ((i & 8) != 0) {
            z2 = false;
        }
        return pageLevelResolver.resolveLevel(containerPage, str, z, z2);
    }
}
