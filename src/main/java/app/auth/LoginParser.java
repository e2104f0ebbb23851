/*
 * Turns a login JSON response into a TokenStore.RecoveredLogin and provides lenient readers that
 * take several candidate keys and return the first usable value. parseLoginResponse checks the
 * user object, its id, the binding flags, both expiry numbers and six token strings in that order.
 * It throws ApiException with status 500 at the first missing or invalid field. The nickname comes
 * from resolveNickname, which reads through findString.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.api.ApiException;

import org.json.JSONObject;

/**
 * Parses login response fields and their fallbacks.
 */
public final class LoginParser {

    public static int getInt(JSONObject j, String... keys) {
        return getIntOrZero(j, keys);
    }

    public static Integer getIntOrNull(JSONObject j, String... keys) {
        return findInt(j, keys);
    }

    public static String getString(JSONObject j, String... keys) {
        return findString(j, keys);
    }

    public static boolean getBoolean(JSONObject j, String key) {
        return readBoolean(j, key);
    }

    /**
     * Returns 0 when no key yields a number, so a real 0 and an absent field look the same to
     * callers.
     */
    public static int getIntOrZero(JSONObject j, String... keys) {
        Integer value = findInt(j, keys);
        return value != null ? value : 0;
    }

    /**
     * Keys are tried in the given order and JSON null is skipped. A Number is truncated by
     * intValue, so 3.9 gives 3. A string is trimmed and must parse as a whole integer: " 42 "
     * gives 42, but "4.5" gives null and the next key is tried.
     */
    public static Integer findInt(JSONObject j, String... keys) {
        for (String key : keys) {
            Object value = j.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            Integer number = value instanceof Number
                    ? Integer.valueOf(((Number) value).intValue())
                    : StringsKt.toIntOrNull(StringsKt.trim(value.toString()).toString());
            if (number != null) return number;
        }
        return null;
    }

    /**
     * Returns the first trimmed text that is neither empty nor the word null in any case.
     * Non-string values are turned into text, so 12 becomes "12". Returns null when no key
     * qualifies.
     */
    public static String findString(JSONObject j, String... keys) {
        for (String key : keys) {
            Object value = j.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = StringsKt.trim(value.toString()).toString();
            if (text.length() > 0 && !StringsKt.equals(text, "null", true)) return text;
        }
        return null;
    }

    /**
     * A number is true when its int part is nonzero, so 0.5 is false. A string is true for true in
     * any case or for exactly "1". Any other type, or a missing key, gives false.
     */
    public static boolean readBoolean(JSONObject j, String key) {
        Object v = j.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        if (v instanceof String) {
            return StringsKt.equals((String) v, "true", true) || Intrinsics.areEqual(v, "1");
        }
        return false;
    }

    public static TokenStore.RecoveredLogin parseLoginResponse(JSONObject data) throws ApiException {
        Intrinsics.checkNotNullParameter(data, "data");
        JSONObject user = data.optJSONObject("user");
        if (user == null) {
            throw new ApiException(500, "验证码登录响应缺少 user", 500);
        }
        String userId = null;
        // The first of id, uid and user_id that is not blank and not exactly "null" wins, and a
        // numeric 42 becomes "42". Unlike findString, the null check is case-sensitive and the
        // value is not trimmed.
        for (String key : new String[]{"id", "uid", "user_id"}) {
            Object raw = user.opt(key);
            String value = raw != null ? raw.toString() : null;
            if (value != null && !StringsKt.isBlank(value) && !Intrinsics.areEqual(value, "null")) {
                userId = value;
                break;
            }
        }
        if (userId == null) {
            throw new ApiException(500, "验证码登录响应缺少用户 ID", 500);
        }
        // A numeric user id must be a positive finite number
        Number userIdNumber = StringsKt.toDoubleOrNull(userId);
        // Non-numeric ids such as "u_7" parse to null and are accepted, while "0" or "-3" are
        // rejected.
        if (userIdNumber != null) {
            double idValue = userIdNumber.doubleValue();
            if (idValue <= 0.0d || Double.isInfinite(idValue) || Double.isNaN(idValue)) {
                throw new ApiException(500, "验证码登录响应用户 ID 无效", 500);
            }
        }
        JSONObject binding = user.optJSONObject("account_binding");
        // Both flags must be real JSON booleans, so a string "true" fails, and their values are
        // not used further.
        if (binding == null
                || !(binding.opt("phone_bound") instanceof Boolean)
                || !(binding.opt("email_bound") instanceof Boolean)) {
            throw new ApiException(500, "验证码登录响应缺少绑定状态", 500);
        }
        // optInt gives 0 for a missing or unusable value, so missing and non-positive values fail
        // the same way.
        int expiresIn = data.optInt("expires_in", 0);
        if (expiresIn <= 0) {
            throw new ApiException(500, "验证码登录响应缺少 expires_in", 500);
        }
        int chatTokenExpireAt = data.optInt("token_expire_at", 0);
        if (chatTokenExpireAt <= 0) {
            throw new ApiException(500, "验证码登录响应缺少 token_expire_at", 500);
        }
        String accessToken = requireString(data, "access_token");
        String refreshToken = requireString(data, "refresh_token");
        String agoraAppId = requireString(data, "appid");
        String agoraChatAppKey = requireString(data, "appkey");
        String agoraChatUserId = requireString(data, "userId");
        String agoraChatToken = requireString(data, "token");
        String userJson = user.toString();
        Intrinsics.checkNotNullExpressionValue(userJson, "toString(...)");
        // resolveNickname gets an empty requested value, so the nickname is "" when neither data
        // nor user carries one.
        return new TokenStore.RecoveredLogin(
                accessToken,
                refreshToken,
                expiresIn,
                agoraAppId,
                agoraChatAppKey,
                agoraChatUserId,
                agoraChatToken,
                chatTokenExpireAt,
                userId,
                userJson,
                resolveNickname(data, ""));
    }

    /**
     * optString gives an empty string for a missing key. After trimming, empty text or the word
     * null in any case counts as missing and is reported with the key in the message.
     */
    public static String requireString(JSONObject obj, String key) throws ApiException {
        String value = StringsKt.trim(obj.optString(key)).toString();
        if (value.length() <= 0 || StringsKt.equals(value, "null", true)) {
            value = null;
        }
        if (value == null) {
            throw new ApiException(500, "验证码登录响应缺少 " + key, 500);
        }
        return value;
    }

    /**
     * Tries nickname, nick, then name at the top level of data, then the same keys inside
     * data.user. If none is found, it falls back to the trimmed requested nickname.
     */
    public static String resolveNickname(JSONObject data, String requestedNickname) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(requestedNickname, "requestedNickname");
        String responseNickname = findString(data, "nickname", "nick", "name");
        if (responseNickname != null) return responseNickname;
        JSONObject user = data.optJSONObject("user");
        String userNickname = user != null ? findString(user, "nickname", "nick", "name") : null;
        if (userNickname != null) return userNickname;
        return StringsKt.trim(requestedNickname).toString();
    }
}
