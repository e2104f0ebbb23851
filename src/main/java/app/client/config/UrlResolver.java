/*
 * Rewrites image or resource references so they load from the current resource base URL.
 * resolveUrl classifies the trimmed input with isInlineScheme, isDicebearHost and a scheme check.
 * toPathAndQuery cuts an absolute URL down to the part after its authority so that part can be
 * appended to the base. Inline references and references on the one exempt host are returned as
 * they are, except that a protocol-relative one gets https: in front.
 */
package app.client.config;

import kotlin.Result;

import kotlin.collections.SetsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Locale;

public final class UrlResolver {

    public static final UrlResolver INSTANCE = new UrlResolver();

    public final boolean isDicebearHost(String str) {

        Object obj;
        try {
            Result.Companion companion = Result.Companion;
            // A leading // gets https: so URI can parse a host. The host is compared
            // case-insensitively, and a parse failure or missing host yields false.
            String str2 = StringsKt.startsWith(str, "//", false) ? "https:" + str : str;
            String host = new URI(str2).getHost();
            obj = Boolean.valueOf(host != null && StringsKt.equals(host, "api.dicebear.com", true));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            obj = null;
        }
        Boolean fallback = Boolean.FALSE;
        return (Boolean) (obj == null ? fallback : obj);
    }

    public final boolean isInlineScheme(String str) {

        // Takes the text before the first colon, or empty when there is none, lowercases it and
        // checks it against five schemes. Example: DATA:image/png;... gives data and returns true.
        String lowerCase = StringsKt.substringBefore(str, ':', "").toLowerCase(Locale.ROOT);

        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");

        return SetsKt.setOf((Object[]) new String[]{"data", "blob", "file", "content", "android.resource"}).contains(lowerCase);

    }

    public final String toPathAndQuery(String str) {

        Object obj;
        try {
            Result.Companion companion = Result.Companion;
            URI uri = new URI(str);
            String host = uri.getHost();
            if (host == null || StringsKt.isBlank(host)) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            String rawPath = uri.getRawPath();
            if (rawPath == null || StringsKt.isBlank(rawPath)) {
                rawPath = null;
            }
            if (rawPath == null) {
                rawPath = "/";
            }
            sb.append(rawPath);
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                sb.append('?');
                sb.append(rawQuery);
            }
            String rawFragment = uri.getRawFragment();
            if (rawFragment != null) {
                sb.append('#');
                sb.append(rawFragment);
            }
            String string = sb.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            obj = string;
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            obj = null;
        }
        return (String) obj;
    }

    public final String resolveUrl(String raw, String resourceBaseUrl) {

        String path;

        String url;

        Intrinsics.checkNotNullParameter(raw, "raw");

        Intrinsics.checkNotNullParameter(resourceBaseUrl, "resourceBaseUrl");

        CharSequence charSequenceTrim = StringsKt.trim(raw);

        String strObj = charSequenceTrim.toString();

        String base = ClientDomainItem.Companion.normalizeBaseUrl(resourceBaseUrl);

        // A blank base falls back to the fixed default, so rewritten paths still get a host.
        String baseUrl = StringsKt.trimEnd(StringsKt.isBlank(base) ? "https://resources.example" : base, '/');

        if (!StringsKt.isBlank(strObj) && !StringsKt.isBlank(baseUrl)) {

            if (isInlineScheme(strObj)) {

                return strObj;

            }

            if (isDicebearHost(strObj)) {

                return StringsKt.startsWith(strObj, "//", false) ? "https:" + strObj : strObj;

            }

            // Protocol-relative and absolute http(s) URLs keep only their path, query and fragment
            // and move onto the base; if parsing fails, the trimmed input is returned unchanged.
            if (StringsKt.startsWith(strObj, "//", false)) {

                url = toPathAndQuery("https:" + strObj);

                if (url == null) {

                    return strObj;

                }

                path = url;

            } else {

                if (!StringsKt.startsWith(strObj, "http://", true) && !StringsKt.startsWith(strObj, "https://", true)) {

                    path = StringsKt.startsWith(strObj, '/', false) ? strObj : "/" + strObj;

                } else {

                    url = toPathAndQuery(strObj);

                    if (url == null) {

                        return strObj;

                    }

                    path = url;

                }

            }

            return baseUrl + path;

        }

        // Blank input comes back as its trimmed form, which is the empty string.
        return strObj;

    }

}
