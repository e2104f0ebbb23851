/*
 * Writes SDK log lines to Android's Log, under the tag "LiveSDK" or "LiveSDK.HTTP" for HTTP
 * traffic (infoRaw uses the caller's tag), and gates most of them on the shared enabled flag.
 * Messages and payloads become text through safeStringify, which calls stringify to format JSON,
 * maps, iterables and arrays recursively and prints "<unprintable>" when formatting throws. Error
 * lines are always written, but the cause chain built by formatThrowable appears only while
 * enabled. Header logging hides the values of credential-like headers, and the short aliases and
 * $default bridges route to the core methods.
 */
package app.log;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Logger {
    public static final Logger INSTANCE = new Logger();
    /**
     * Read by every logging call and written by setEnabled and setDebug; it is volatile so a
     * change made on one thread is seen by the others. It starts false, so until it is set only
     * error lines appear.
     */
    public static volatile boolean enabled = false;

    /**
     * Mask bit 4 marks the Throwable as omitted, so the line is logged without a cause chain.
     */
    public static void error$default(Logger logger, String tag, String message, Throwable t, int mask, Object ignored) {
        if ((mask & 4) != 0) {
            t = (Throwable)null;
        }

        logger.error(tag, message, t);
    }

    /**
     * Mask bits 4 and 8 mark query and body as omitted; both then print as "null".
     */
    public static void logHttpRequest$default(Logger logger, String method, String url, Object query, Object body, int mask, Object ignored) {
        if ((mask & 4) != 0) {
            query = null;
        }

        if ((mask & 8) != 0) {
            body = null;
        }

        logger.logHttpRequest(method, url, query, body);
    }

    public static void warn$default(Logger logger, String tag, String message, Throwable t, int mask, Object ignored) {
        if ((mask & 4) != 0) {
            t = (Throwable)null;
        }

        logger.warn(tag, message, t);
    }

    /**
     * Calls stringify rather than safeStringify, so an exception while formatting reaches the
     * caller.
     */
    public static final String toDebugString(Logger logger, Object value) {
        return logger.stringify(value);
    }

    public final void setEnabled(boolean on) {
        enabled = on;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public static void debug(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            // The caller's tag becomes a bracketed prefix inside the message: debug("Net", "ok")
            // writes "[Net] ok" under LiveSDK.
            Log.d("LiveSDK", INSTANCE.safeStringify("[" + tag + "] " + message));
        }
    }

    public static void info(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            Log.i("LiveSDK", INSTANCE.safeStringify("[" + tag + "] " + message));
        }
    }

    public static void warn(String tag, String message, Throwable t) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            Log.w("LiveSDK", INSTANCE.formatThrowable(tag, message, t));
        }
    }

    public static void error(String tag, String message, Throwable t) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        // Unlike the other levels this writes even when disabled, but then passes null instead of
        // t, so only "[tag] message" appears, with no cause chain.
        Log.e("LiveSDK", INSTANCE.formatThrowable(tag, message, enabled ? t : null));
    }

    public final void infoRaw(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            // The caller's tag is used as the Android tag, and the message gets no bracketed
            // prefix.
            Log.i(tag, safeStringify(message));
        }
    }

    public final void logHttpFailure(Integer status, String method, String url, String error, Object response, long durationMs) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        if (enabled) {
            String statusStr = status != null ? status.toString() : null;
            if (statusStr == null) {
                statusStr = "-";
            }

            // A negative duration is left out; 120 becomes " 120ms" appended after the URL.
            String durationStr = durationMs >= 0L ? " " + durationMs + "ms" : "";
            String safeUrl = safeStringify(url);
            String errorText = error;
            if (error == null) {
                errorText = "-";
            }

            // Example: status null, GET, "/a", error "timeout" and 50 ms give "✕ - GET /a 50ms",
            // followed by "error=timeout" and "response=null" on their own lines.
            Log.e("LiveSDK.HTTP", "✕ " + statusStr + ' ' + method + ' ' + safeUrl + durationStr + "\nerror=" + errorText + "\nresponse=" + safeStringify(response));
        }
    }

    public final void logHttpHeaders(String method, String url, Map<String, ? extends List<String>> headers) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(headers, "headers");
        if (enabled) {
            String safeUrl = safeStringify(url);
            // A LinkedHashMap sized for the header count keeps the headers in their original
            // order.
            Map redacted = new LinkedHashMap(MapsKt.mapCapacity(headers.size()));
            Iterator entries = headers.entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                Object key = entry.getKey();
                Object name = entry.getKey();
                List value = (List)entry.getValue();
                String lowerName = ((String)name).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                // Names are lower-cased and stripped of dashes and underscores before matching, so
                // "X-Api-Key" becomes "xapikey", which contains "apikey" and is redacted.
                String keyNorm = StringsKt.replace(StringsKt.replace(lowerName, "-", "", false), "_", "", false);
                List loggedValue;
                // Values of credential-like headers are hidden
                Iterable sensitiveNames = (Iterable)CollectionsKt.listOf(new String[]{"authorization", "cookie", "token", "secret", "apikey", "password", "signature"});
                Iterator sensitiveIterator = sensitiveNames.iterator();

                Object matched;
                // Acts as an any-match: it stops at the first sensitive word found inside the
                // normalized name, or settles on false once the list is exhausted, then stores one
                // value and breaks.
                while(true) {
                    if (sensitiveIterator.hasNext()) {
                        matched = sensitiveIterator.next();
                        String sensitiveName = (String)matched;
                        if (!StringsKt.contains(keyNorm, sensitiveName, false)) {
                            continue;
                        }

                        matched = (Object)true;
                    } else {
                        matched = (Object)false;
                    }

                    if (!(Boolean)matched) {
                        loggedValue = value;
                    } else {
                        loggedValue = CollectionsKt.listOf("<redacted>");
                    }

                    // Stored under the original key, so the logged header keeps its case and
                    // spelling.
                    redacted.put(key, loggedValue);
                    break;
                }
            }

            Log.d("LiveSDK.HTTP", "→ " + method + ' ' + safeUrl + "\nheaders=" + safeStringify(redacted));
        }
    }

    public final void logHttpRequest(String method, String url, Object query, Object body) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        if (enabled) {
            String safeUrl = safeStringify(url);
            // Query and body go through safeStringify, so JSON, maps and lists print in
            // stringify's format and null prints as "null".
            Log.d("LiveSDK.HTTP", "→ " + method + ' ' + safeUrl + "\nquery=" + safeStringify(query) + "\nbody=" + safeStringify(body));
        }
    }

    public final void logHttpResponse(int status, String method, String url, Object response, long durationMs) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        if (enabled) {
            String durationStr = durationMs >= 0L ? " " + durationMs + "ms" : "";
            String safeUrl = safeStringify(url);
            // Example: 200, GET, "/a" and 35 ms log "← 200 GET /a 35ms", followed by the response
            // line.
            Log.d("LiveSDK.HTTP", "← " + status + ' ' + method + ' ' + safeUrl + durationStr + "\nresponse=" + safeStringify(response));
        }
    }

    public final String formatThrowable(String tag, String msg, Throwable t) {
        // Tag and message are combined first; the cause chain, if any, is appended in parentheses.
        String text = safeStringify("[" + tag + "] " + msg);
        if (t != null) {
            List causes = CollectionsKt.createListBuilder();
            // Follows at most four levels of the cause chain
            for (int depth = 0; depth < 4; depth++) {
                if (t != null) {
                    String message = t.getMessage();
                    // A null or blank message counts as absent, which leaves the entry as the bare
                    // simple class name.
                    if (message == null || StringsKt.isBlank(message)) {
                        message = null;
                    }

                    causes.add(message == null ? t.getClass().getSimpleName()
                            : t.getClass().getSimpleName() + ": " + message);
                    // Once the chain runs out, t stays null and the remaining passes add nothing;
                    // causes past the fourth are dropped without a marker.
                    t = t.getCause();
                }
            }

            // Example: an IOException "read failed" caused by a SocketTimeoutException with no
            // message gives "[Net] fail (IOException: read failed <- SocketTimeoutException)".
            String chain = CollectionsKt.joinToString(CollectionsKt.build(causes), " <- ", "", "", -1, "...", null);
            // A chain made only of an empty simple name, which anonymous classes have, is blank;
            // the plain text is then returned without parentheses.
            if (!StringsKt.isBlank(chain)) {
                return text + " (" + chain + ")";
            }
        }

        return text;
    }

    public final String stringify(Object any) {
        // JSONObject.NULL prints as "null", the same as a Java null.
        if (any != null && !Intrinsics.areEqual(any, JSONObject.NULL)) {
            if (any instanceof JSONObject) {
                return jsonObjectToString((JSONObject)any);
            } else if (any instanceof JSONArray) {
                return jsonArrayToString((JSONArray)any);
            } else if (any instanceof Map) {
                return mapToString((Map)any);
            } else {
                // Iterables are joined as "[a, b]" with each element formatted recursively, and
                // strings and other CharSequences are returned unquoted. Arrays, primitive ones
                // included, go through arrayToString, and anything else uses its own toString.
                return any instanceof Iterable ? CollectionsKt.joinToString((Iterable)any, ", ", "[", "]", -1, "...", (Function1)ElementFormatter.INSTANCE) : (any instanceof CharSequence ? any.toString() : (any.getClass().isArray() ? arrayToString(any) : any.toString()));
            }
        } else {
            return "null";
        }
    }

    public final String safeStringify(Object any) {
        try {
            // Any Throwable from formatting is caught, including a StackOverflowError from a
            // structure that contains itself.
            return stringify(any);
        } catch (Throwable e) {
            return "<unprintable>";
        }
    }

    public final String jsonObjectToString(JSONObject obj) {
        String text = obj.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        return text;
    }

    public final String jsonArrayToString(JSONArray arr) {
        String text = arr.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        return text;
    }

    public final String mapToString(Map<?, ?> map) {
        // Each entry becomes key=value with both sides formatted recursively, so a map from "a" to
        // the list [1, 2] prints as "{a=[1, 2]}".
        return CollectionsKt.joinToString((Iterable)map.entrySet(), ", ", "{", "}", -1, "...", (Function1)EntryFormatter.INSTANCE);
    }

    public final String arrayToString(Object array) {
        // Indices from 0 up to but not including the length are mapped to elements, so an empty
        // array prints as "[]".
        Iterable indices = RangesKt.until(0, Array.getLength(array));
        Function1 formatter = (Function1)(new ArrayElementFormatter(array));
        return CollectionsKt.joinToString(indices, ", ", "[", "]", -1, "...", formatter);
    }

    // Other names the callers use for the methods above.
    public static void setDebug(boolean on) {
        // Writes the same flag as setEnabled.
        enabled = on;
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        warn(tag, message, t);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void v(String tag, String message) {
        warn(tag, message, null);
    }

    public static void w(String tag, String message) {
        warn(tag, message, null);
    }

    public static void warn(String tag, String message) {
        warn(tag, message, null);
    }

    public static void e(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void v(Logger logger, String tag, String message, Throwable t, int mask, Object ignored) {
        warn$default(logger, tag, message, t, mask, ignored);
    }

    public static void log$default(Logger logger, String tag, String message, Throwable t, int mask, Object ignored) {
        info(tag, message);
    }

    // The HTTP names ApiClient and LoggingInterceptor use.
    public final void logError(Integer status, String method, String url, String error, Object response, long durationMs) {
        logHttpFailure(status, method, url, error, response, durationMs);
    }

    public final void logSuccess(int status, String method, String url, Object response, long durationMs) {
        logHttpResponse(status, method, url, response, durationMs);
    }

    public final void logRequest(String method, String url, Object query, Object body) {
        logHttpRequest(method, url, query, body);
    }

    public final void logRequestHeaders(String method, String url, Map<String, ? extends List<String>> headers) {
        logHttpHeaders(method, url, headers);
    }

    /** Formats one element of an Iterable. */
    static final class ElementFormatter implements Function1<Object, CharSequence> {
        static final ElementFormatter INSTANCE = new ElementFormatter();

        @Override
        public CharSequence invoke(Object element) {
            // Delegates to stringify, so nested values get the same formatting as top-level ones.
            return Logger.INSTANCE.stringify(element);
        }
    }

    /** Formats a map entry as key=value. */
    static final class EntryFormatter implements Function1<Map.Entry<?, ?>, CharSequence> {
        static final EntryFormatter INSTANCE = new EntryFormatter();

        @Override
        public CharSequence invoke(Map.Entry<?, ?> entry) {
            return Logger.INSTANCE.stringify(entry.getKey()) + "=" + Logger.INSTANCE.stringify(entry.getValue());
        }
    }

    /** Formats the array element at an index. */
    static final class ArrayElementFormatter implements Function1<Integer, CharSequence> {
        private final Object array;

        ArrayElementFormatter(Object array) {
            this.array = array;
        }

        @Override
        public CharSequence invoke(Integer index) {
            // Array.get boxes primitive elements, which lets one formatter serve int[], Object[]
            // and every other array type.
            return Logger.INSTANCE.stringify(Array.get(array, index));
        }
    }
}
