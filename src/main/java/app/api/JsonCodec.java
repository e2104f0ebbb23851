package app.api;

import org.json.JSONObject;

/**
 * JSON text for inlining into a JavaScript snippet: U+2028 and U+2029 end a line in older
 * JavaScript engines, so they are escaped.
 */
public final class JsonCodec {
    public static String encode(JSONObject json) {
        // The six-character escape parses back to the same string value, so the JSON meaning is
        // unchanged.
        return json.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
