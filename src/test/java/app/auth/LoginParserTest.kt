/*
 * Checks LoginParser on JSON login replies. It tests the lookup helpers that try several key names
 * in turn. It also tests parseLoginResponse, which must map a full code-login reply into its
 * fields and must reject any reply with one required part missing or mistyped by throwing
 * ApiException with code 500.
 */
package app.auth

import app.api.ApiException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LoginParserTest {
    @Test
    fun signedLoginReplyFieldsFallBackAcrossTheirNames() {
        val resp = JSONObject("""{"access_token":"a","appid":"null","app_id":" 99 ","userId":"",
            "user_id":7,"im_token":"t","expire_at":"1700000123","user":{"nick":"Bo"}}""")
        // Expected lookup: the literal "null" under appid is passed over and " 99 " under app_id
        // is trimmed. In the same way, the empty userId falls through to user_id, and its number 7
        // comes back as text.
        assertEquals("99", LoginParser.getString(resp, "appid", "app_id"))
        assertEquals("7", LoginParser.getString(resp, "userId", "user_id"))
        assertEquals("t", LoginParser.getString(resp, "token", "im_token"))
        // Neither of the first two names is present, so the numeric string under expire_at is read
        // as an int.
        assertEquals(1700000123, LoginParser.getIntOrNull(resp, "expire", "token_expire_at", "expire_at"))
        assertNull(LoginParser.getString(resp, "appkey", "app_key"))
        // The nickname comes from user.nick when present. With no user object, the fallback is
        // returned trimmed.
        assertEquals("Bo", LoginParser.resolveNickname(resp, "LiveUser"))
        assertEquals("LiveUser", LoginParser.resolveNickname(JSONObject(), " LiveUser "))
    }

    private fun codeLoginData() = JSONObject("""{"access_token":"acc","refresh_token":"ref","expires_in":3600,
        "token_expire_at":1700003600,"appid":"ag","appkey":"k#1","userId":"u1","token":"imt","nickname":"Ann",
        "user":{"id":42,"account_binding":{"phone_bound":true,"email_bound":false}}}""")

    @Test
    fun codeLoginReplyIsParsedAndEachMissingPartRejected() {
        val login = LoginParser.parseLoginResponse(codeLoginData())
        assertEquals(listOf("acc", "ref", 3600, "ag", "k#1", "u1", "imt", 1700003600, "42", "Ann"),
            listOf(login.accessToken, login.refreshToken, login.expiresIn, login.agoraAppId, login.agoraChatAppKey,
                login.agoraChatUserId, login.agoraChatToken, login.agoraChatTokenExpireAt, login.userId, login.nickname))
        // userJson carries the nested user object, whose numeric id is also exposed as the string
        // userId "42".
        assertEquals(42, JSONObject(login.userJson).getInt("id"))
        // Each mutation breaks one required part: a missing user, a string or missing user id, a
        // string where a boolean flag is expected, a zero lifetime, a missing expiry, or a "null"
        // or blank token.
        val broken = listOf<(JSONObject) -> Unit>(
            { it.remove("user") },
            { it.getJSONObject("user").put("id", "0") },
            { it.getJSONObject("user").remove("id") },
            { it.getJSONObject("user").getJSONObject("account_binding").put("email_bound", "false") },
            { it.put("expires_in", 0) },
            { it.remove("token_expire_at") },
            { it.put("refresh_token", "null") },
            { it.put("token", " ") },
        )
        for (breakIt in broken) {
            // A fresh reply is built on each pass, so only one part is broken at a time.
            val data = codeLoginData().also(breakIt)
            val e = assertThrows(ApiException::class.java) { LoginParser.parseLoginResponse(data) }
            assertEquals(500, e.code)
        }
    }
}
