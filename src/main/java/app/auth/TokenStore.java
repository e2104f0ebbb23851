/*
 * Keeps the current login session in volatile fields: the access and refresh tokens, their expiry,
 * and the chat credentials. It mirrors them to a preferences file named live_sdk_token_store,
 * which is encrypted when possible and plain otherwise. A session starts through saveLogin for a
 * normal login, through saveRecoveredLogin for a parsed login bound to an app id and host uid, or
 * through restore, which reloads that saved login only for the same pair. updateAccessToken and
 * updateChatCredentials refresh parts of a session later. reset empties memory only, while clear
 * empties both memory and the file.
 */
package app.auth;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

/**
 * Stores auth tokens and Agora chat credentials, including recovered accounts.
 */
public final class TokenStore {

    /**
     * Immutable value holding one parsed login. The constructor requires every string to be
     * non-null, and equals, hashCode and toString cover all eleven fields.
     */
    public static final class RecoveredLogin {
        public final String accessToken;
        public final String refreshToken;
        public final int expiresIn;
        public final String agoraAppId;
        public final String agoraChatAppKey;
        public final String agoraChatUserId;
        public final String agoraChatToken;
        public final int agoraChatTokenExpireAt;
        public final String userId;
        public final String userJson;
        public final String nickname;

        /**
         * expiresInSeconds is a duration counted from now, while agoraChatTokenExpireAt is kept
         * exactly as given. saveRecoveredLogin turns only the first into an absolute time.
         */
        public RecoveredLogin(String accessToken, String refreshToken, int expiresInSeconds, String agoraAppId, String agoraChatAppKey, String agoraChatUserId, String agoraChatToken, int agoraChatTokenExpireAt, String userId, String userJson, String nickname) {
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
            Intrinsics.checkNotNullParameter(agoraAppId, "agoraAppId");
            Intrinsics.checkNotNullParameter(agoraChatAppKey, "agoraChatAppKey");
            Intrinsics.checkNotNullParameter(agoraChatUserId, "agoraChatUserId");
            Intrinsics.checkNotNullParameter(agoraChatToken, "agoraChatToken");
            Intrinsics.checkNotNullParameter(userId, "userId");
            Intrinsics.checkNotNullParameter(userJson, "userJson");
            Intrinsics.checkNotNullParameter(nickname, "nickname");
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresInSeconds;
            this.agoraAppId = agoraAppId;
            this.agoraChatAppKey = agoraChatAppKey;
            this.agoraChatUserId = agoraChatUserId;
            this.agoraChatToken = agoraChatToken;
            this.agoraChatTokenExpireAt = agoraChatTokenExpireAt;
            this.userId = userId;
            this.userJson = userJson;
            this.nickname = nickname;
        }

        public final String getAccessToken() {
            return this.accessToken;
        }

        public final String getRefreshToken() {
            return this.refreshToken;
        }

        public final int getExpiresIn() {
            return this.expiresIn;
        }

        public final String getAgoraAppId() {
            return this.agoraAppId;
        }

        public final String getAgoraChatAppKey() {
            return this.agoraChatAppKey;
        }

        public final String getAgoraChatUserId() {
            return this.agoraChatUserId;
        }

        public final String getAgoraChatToken() {
            return this.agoraChatToken;
        }

        public final int getAgoraChatTokenExpireAt() {
            return this.agoraChatTokenExpireAt;
        }

        public final String getUserId() {
            return this.userId;
        }

        public final String getUserJson() {
            return this.userJson;
        }

        public final String getNickname() {
            return this.nickname;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RecoveredLogin)) return false;
            RecoveredLogin that = (RecoveredLogin) other;
            if (!Intrinsics.areEqual(this.accessToken, that.accessToken)) return false;
            if (!Intrinsics.areEqual(this.refreshToken, that.refreshToken)) return false;
            if (this.expiresIn != that.expiresIn) return false;
            if (!Intrinsics.areEqual(this.agoraAppId, that.agoraAppId)) return false;
            if (!Intrinsics.areEqual(this.agoraChatAppKey, that.agoraChatAppKey)) return false;
            if (!Intrinsics.areEqual(this.agoraChatUserId, that.agoraChatUserId)) return false;
            if (!Intrinsics.areEqual(this.agoraChatToken, that.agoraChatToken)) return false;
            if (this.agoraChatTokenExpireAt != that.agoraChatTokenExpireAt) return false;
            if (!Intrinsics.areEqual(this.userId, that.userId)) return false;
            if (!Intrinsics.areEqual(this.userJson, that.userJson)) return false;
            if (!Intrinsics.areEqual(this.nickname, that.nickname)) return false;
            return true;
        }

        public int hashCode() {
            // Combines the fields in declaration order with the usual multiply-by-31 scheme, using
            // the same fields that equals compares.
            return (((((((((((((((((((this.accessToken.hashCode() * 31) + this.refreshToken.hashCode()) * 31) + Integer.hashCode(this.expiresIn)) * 31) + this.agoraAppId.hashCode()) * 31) + this.agoraChatAppKey.hashCode()) * 31) + this.agoraChatUserId.hashCode()) * 31) + this.agoraChatToken.hashCode()) * 31) + Integer.hashCode(this.agoraChatTokenExpireAt)) * 31) + this.userId.hashCode()) * 31) + this.userJson.hashCode()) * 31) + this.nickname.hashCode();
        }

        public String toString() {
            return "RecoveredLogin(accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ", expiresInSeconds=" + this.expiresIn + ", agoraAppId=" + this.agoraAppId + ", agoraChatAppKey=" + this.agoraChatAppKey + ", agoraChatUserId=" + this.agoraChatUserId + ", agoraChatToken=" + this.agoraChatToken + ", agoraChatTokenExpireAt=" + this.agoraChatTokenExpireAt + ", userId=" + this.userId + ", userJson=" + this.userJson + ", nickname=" + this.nickname + ")";
        }
    }

    /**
     * Holds only openPreferences, and one shared instance is kept in factory.
     */
    public static final class PrefsFactory {
        public PrefsFactory() {
        }

        public /* synthetic */ PrefsFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Falls back to plain preferences when encrypted storage cannot be opened
        public final SharedPreferences openPreferences(Context context) {
            // Both branches use the same file name, so after a fallback the store reads and writes
            // an unencrypted file. The encrypted file uses an AES256_GCM master key, AES256_SIV
            // for keys and AES256_GCM for values.
            try {
                MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                Intrinsics.checkNotNullExpressionValue(masterKey, "build(...)");
                SharedPreferences createFile = EncryptedSharedPreferences.create(context, "live_sdk_token_store", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                Intrinsics.checkNotNull(createFile);
                return createFile;
            } catch (Exception e) {
                SharedPreferences prefs = context.getSharedPreferences("live_sdk_token_store", Context.MODE_PRIVATE);
                Intrinsics.checkNotNull(prefs);
                return prefs;
            }
        }
    }

    public static final PrefsFactory factory = new PrefsFactory(null);

    /**
     * Backing store for every save and update. It is opened once in the constructor and never
     * replaced.
     */
    public final SharedPreferences prefs;
    /**
     * True only while the in-memory session came from saveRecoveredLogin or a successful restore.
     * saveLogin and reset set it to false.
     */
    public volatile boolean recovered;

    public volatile String accessToken;
    public volatile String refreshToken;
    /**
     * Absolute access-token expiry in epoch milliseconds, or 0 when unknown, and isTokenExpired
     * treats 0 as expired.
     */
    public volatile long expiresAtMs;
    public volatile String agoraAppId;
    public volatile String chatAppKey;
    public volatile String chatUserId;
    public volatile String chatToken;
    /**
     * Chat token expiry exactly as received, with 0 meaning not set. Nothing in this class
     * compares it with the clock.
     */
    public volatile int chatTokenExpireAt;
    public volatile String loginNickname;
    public volatile String recoveredUserId;
    public volatile String recoveredUserJson;

    public TokenStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsFactory prefsFactory = factory;
        // The application context is used so the store does not hold on to the context the caller
        // passed in.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.prefs = prefsFactory.openPreferences(applicationContext);
        // String fields start empty rather than null, so the length checks in hasChatCredentials
        // never meet null. Only the two tokens start as null.
        this.agoraAppId = "";
        this.chatAppKey = "";
        this.chatUserId = "";
        this.chatToken = "";
        this.loginNickname = "";
        this.recoveredUserId = "";
        this.recoveredUserJson = "";
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final String getRefreshToken() {
        return this.refreshToken;
    }

    public final String getAgoraAppId() {
        return this.agoraAppId;
    }

    public final String getChatAppKey() {
        return this.chatAppKey;
    }

    public final String getChatUserId() {
        return this.chatUserId;
    }

    public final String getChatToken() {
        return this.chatToken;
    }

    public final boolean hasAccessToken() {
        String token = this.accessToken;
        // A token that is null or only whitespace counts as absent.
        return (token == null || StringsKt.isBlank(token)) ? false : true;
    }

    public final boolean hasChatCredentials() {
        // All three chat values must be non-empty, and agoraAppId is not checked. Unlike
        // hasAccessToken, a whitespace-only value passes here.
        return this.chatAppKey.length() > 0 && this.chatUserId.length() > 0 && this.chatToken.length() > 0;
    }

    public final String getLoginNickname() {
        return this.loginNickname;
    }

    public final String getRecoveredUserId() {
        return this.recoveredUserId;
    }

    public final String getRecoveredUserJson() {
        return this.recoveredUserJson;
    }

    // Restores a recovered account only if it was saved for the same app id and host uid
    public final void restore(String appId, String hostUid) {
        // reset runs first, so any early return below leaves an empty, non-recovered session
        // instead of the earlier one. A missing stored app id or host uid reads as null and never
        // equals the non-null arguments.
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(hostUid, "hostUid");
        reset();
        if (!this.prefs.getBoolean("auth.recovered_account", false)
                || !Intrinsics.areEqual(this.prefs.getString("auth.recovered_app_id", null), appId)
                || !Intrinsics.areEqual(this.prefs.getString("auth.recovered_host_uid", null), hostUid)) return;
        // Missing entries become empty strings, so the blank checks below treat missing and empty
        // alike.
        String accessToken = this.prefs.getString("auth.access_token", null);
        if (accessToken == null) accessToken = "";
        String refreshToken = this.prefs.getString("auth.refresh_token", null);
        if (refreshToken == null) refreshToken = "";
        String agoraAppId = this.prefs.getString("agora.app_id", null);
        if (agoraAppId == null) agoraAppId = "";
        String chatAppKey = this.prefs.getString("agora.chat_app_key", null);
        if (chatAppKey == null) chatAppKey = "";
        String chatUserId = this.prefs.getString("agora.chat_user_id", null);
        if (chatUserId == null) chatUserId = "";
        String chatToken = this.prefs.getString("agora.chat_token", null);
        if (chatToken == null) chatToken = "";
        String userId = this.prefs.getString("auth.recovered_user_id", null);
        if (userId == null) userId = "";
        String userJson = this.prefs.getString("auth.recovered_user_json", null);
        if (userJson == null) userJson = "";
        // Unparsable user JSON counts as invalid
        Object validUserJson;
        try {
            validUserJson = new JSONObject(userJson).length() > 0;
        } catch (Throwable e) {
            validUserJson = Boolean.FALSE;
        }
        boolean isValidUserJson = (Boolean) validUserJson;
        // Every string saveRecoveredLogin writes must be present, and the user JSON must be an
        // object with at least one key, so "{}" fails. Expiry values and the nickname are not
        // validated, and on failure memory stays reset.
        if (StringsKt.isBlank(accessToken)
                || StringsKt.isBlank(refreshToken)
                || StringsKt.isBlank(agoraAppId)
                || StringsKt.isBlank(chatAppKey)
                || StringsKt.isBlank(chatUserId)
                || StringsKt.isBlank(chatToken)
                || StringsKt.isBlank(userId)
                || !isValidUserJson) {
            return;
        }
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        // A missing expiry reads as 0, and isTokenExpired then reports true until a new expiry is
        // saved.
        this.expiresAtMs = this.prefs.getLong("auth.expires_at_ms", 0L);
        this.agoraAppId = agoraAppId;
        this.chatAppKey = chatAppKey;
        this.chatUserId = chatUserId;
        this.chatToken = chatToken;
        this.chatTokenExpireAt = this.prefs.getInt("agora.chat_token_expire_at", 0);
        String nickname = this.prefs.getString("auth.login_nickname", null);
        this.loginNickname = nickname != null ? nickname : "";
        this.recoveredUserId = userId;
        this.recoveredUserJson = userJson;
        this.recovered = true;
    }

    /**
     * Clears memory only. The preferences file keeps its entries, so restore can load them again.
     */
    public final void reset() {
        this.accessToken = null;
        this.refreshToken = null;
        this.expiresAtMs = 0;
        this.agoraAppId = "";
        this.chatAppKey = "";
        this.chatUserId = "";
        this.chatToken = "";
        this.chatTokenExpireAt = 0;
        this.loginNickname = "";
        this.recoveredUserId = "";
        this.recoveredUserJson = "";
        this.recovered = false;
    }

    // Treats the token as expired one minute before its actual expiry
    public final boolean isTokenExpired() {
        // No token, or an unknown expiry, counts as expired.
        if (!hasAccessToken()) return true;
        if (this.expiresAtMs <= 0) return true;
        long now = System.currentTimeMillis();
        // Example: with expiresAtMs at 1,000,000, the token counts as expired once now passes
        // 940,000.
        return now > this.expiresAtMs - 60_000;
    }

    public final boolean isRecovered() {
        return this.recovered;
    }

    public final void saveRecoveredLogin(RecoveredLogin login, String appId, String hostUid) {
        Intrinsics.checkNotNullParameter(login, "login");
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(hostUid, "hostUid");
        // Both must be non-blank because restore later matches them exactly.
        if (StringsKt.isBlank(appId) || StringsKt.isBlank(hostUid)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Multiplying by 1000L does the arithmetic in long. For example, 3,000,000 seconds gives
        // 3,000,000,000 ms, which would overflow in int.
        long expiresAtMs = System.currentTimeMillis() + (login.getExpiresIn() * 1000L);
        // commit writes synchronously and reports success, with all keys in one edit.
        boolean committed = prefs.edit()
                .putString("auth.access_token", login.getAccessToken())
                .putString("auth.refresh_token", login.getRefreshToken())
                .putInt("auth.expires_in", login.getExpiresIn())
                .putLong("auth.expires_at_ms", expiresAtMs)
                .putString("agora.app_id", login.getAgoraAppId())
                .putString("agora.chat_app_key", login.getAgoraChatAppKey())
                .putString("agora.chat_user_id", login.getAgoraChatUserId())
                .putString("agora.chat_token", login.getAgoraChatToken())
                .putInt("agora.chat_token_expire_at", login.getAgoraChatTokenExpireAt())
                .putString("auth.login_nickname", login.getNickname())
                .putString("auth.recovered_user_id", login.getUserId())
                .putString("auth.recovered_user_json", login.getUserJson())
                .putString("auth.recovered_app_id", appId)
                .putString("auth.recovered_host_uid", hostUid)
                .putBoolean("auth.recovered_account", true)
                .commit();
        // Memory changes only after the write succeeds, so a failed save throws and leaves the
        // previous in-memory session as it was.
        if (!committed) {
            throw new IllegalStateException("failed to persist recovered account");
        }
        this.accessToken = login.getAccessToken();
        this.refreshToken = login.getRefreshToken();
        this.expiresAtMs = expiresAtMs;
        this.agoraAppId = login.getAgoraAppId();
        this.chatAppKey = login.getAgoraChatAppKey();
        this.chatUserId = login.getAgoraChatUserId();
        this.chatToken = login.getAgoraChatToken();
        this.chatTokenExpireAt = login.getAgoraChatTokenExpireAt();
        this.loginNickname = login.getNickname();
        this.recoveredUserId = login.getUserId();
        this.recoveredUserJson = login.getUserJson();
        this.recovered = true;
    }

    /**
     * Replaces only the access token and its expiry, leaving the refresh token, chat values and
     * recovered flag untouched. apply writes in the background and its result is not checked.
     */
    public final void updateAccessToken(String access, int expiresInSeconds) {
        Intrinsics.checkNotNullParameter(access, "access");
        this.accessToken = access;
        this.expiresAtMs = System.currentTimeMillis() + (expiresInSeconds * 1000L);
        this.prefs.edit()
                .putString("auth.access_token", access)
                .putInt("auth.expires_in", expiresInSeconds)
                .putLong("auth.expires_at_ms", this.expiresAtMs)
                .apply();
    }

    // Blank app key or user id fall back to the stored values
    public final boolean updateChatCredentials(String appKey, String userId, String token, int tokenExpireAt) {
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(token, "token");
        // Example: with "k1" stored, appKey " " keeps "k1". If nothing is stored, the call returns
        // false without touching memory or the file.
        if (StringsKt.isBlank(appKey)) appKey = this.chatAppKey;
        if (StringsKt.isBlank(userId)) userId = this.chatUserId;
        if (StringsKt.isBlank(appKey) || StringsKt.isBlank(userId) || StringsKt.isBlank(token)) return false;
        this.chatAppKey = appKey;
        this.chatUserId = userId;
        this.chatToken = token;
        // tokenExpireAt is stored unchecked, so 0 or a past value is accepted.
        this.chatTokenExpireAt = tokenExpireAt;
        this.prefs.edit()
                .putString("agora.chat_app_key", this.chatAppKey)
                .putString("agora.chat_user_id", this.chatUserId)
                .putString("agora.chat_token", this.chatToken)
                .putInt("agora.chat_token_expire_at", this.chatTokenExpireAt)
                .apply();
        return true;
    }

    /**
     * Starts a normal, non-recovered session. The recovered markers are cleared in memory and
     * their keys removed from the file, so a later restore finds the flag false and loads nothing.
     */
    public final void saveLogin(String access, String refresh, int expiresInSeconds, String agoraAppId, String chatAppKey, String chatUserId, String chatToken, Integer chatTokenExpireAt, String loginNickname) {
        Intrinsics.checkNotNullParameter(access, "access");
        Intrinsics.checkNotNullParameter(refresh, "refresh");
        this.recovered = false;
        this.recoveredUserId = "";
        this.recoveredUserJson = "";
        this.accessToken = access;
        this.refreshToken = refresh;
        this.expiresAtMs = System.currentTimeMillis() + (expiresInSeconds * 1000L);
        // Only null keeps the old app id, and an empty string replaces it. The chat key below, by
        // contrast, must be non-blank.
        if (agoraAppId != null) this.agoraAppId = agoraAppId;
        if (chatAppKey != null && !StringsKt.isBlank(chatAppKey)) this.chatAppKey = chatAppKey;
        // The chat user id and token are replaced only as a pair. Their expiry changes only with
        // them and only when it is non-null, and otherwise the previous values stay.
        if (chatUserId != null && !StringsKt.isBlank(chatUserId) && chatToken != null && !StringsKt.isBlank(chatToken)) {
            this.chatUserId = chatUserId;
            this.chatToken = chatToken;
            if (chatTokenExpireAt != null) this.chatTokenExpireAt = chatTokenExpireAt;
        }
        if (loginNickname != null && !StringsKt.isBlank(loginNickname)) {
            // The nickname is stored trimmed, and a null or blank argument keeps the previous one.
            this.loginNickname = StringsKt.trim(loginNickname).toString();
        }
        // Writes the merged in-memory values rather than the raw arguments, so kept values are
        // written back. The nickname key is removed, so the nickname lives only in memory.
        this.prefs.edit()
                .putString("auth.access_token", access)
                .putString("auth.refresh_token", refresh)
                .putInt("auth.expires_in", expiresInSeconds)
                .putLong("auth.expires_at_ms", this.expiresAtMs)
                .putString("agora.app_id", this.agoraAppId)
                .putString("agora.chat_app_key", this.chatAppKey)
                .putString("agora.chat_user_id", this.chatUserId)
                .putString("agora.chat_token", this.chatToken)
                .putInt("agora.chat_token_expire_at", this.chatTokenExpireAt)
                .putBoolean("auth.recovered_account", false)
                .remove("auth.recovered_app_id")
                .remove("auth.recovered_host_uid")
                .remove("auth.recovered_user_id")
                .remove("auth.recovered_user_json")
                .remove("auth.login_nickname")
                .apply();
    }

    /**
     * reset runs first, so memory is empty before the file is cleared. The clear removes every
     * key, including the recovered-account flag.
     */
    public final void clear() {
        reset();
        this.prefs.edit().clear().apply();
    }
}
