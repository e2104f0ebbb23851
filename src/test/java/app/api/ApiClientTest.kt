/*
 * Checks that ApiClient turns a failed HTTP reply into an ApiException and still serves the next
 * call.
 */
package app.api

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test fun aFailedReplyWithoutCodeIsAnError() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setResponseCode(503).setBody("""{"message":"busy"}"""))
        server.enqueue(MockResponse().setResponseCode(200).setBody("""{"data":{"x":1}}"""))
        val client = ApiClient(server.url("/").toString(), { null }, null, null)
        // The 503 body has no code, so code and status both become 503.
        val e = assertThrows(ApiException::class.java) { client.get("/a", null, false) }
        assertEquals(listOf(503, 503, "busy"), listOf(e.code, e.status, e.message))
        // This call gets the second queued reply, so the failed call made exactly one request. get
        // returns the data object.
        assertEquals(1, client.get("/b", null, false).getInt("x"))
    }
}
