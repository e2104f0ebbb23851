/*
 * Checks that a client domain list parses, and that DomainDiscovery picks API and resource domains
 * from it.
 */
package app.client.config

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ClientDomainsResponseTest {
    @Test
    fun domainListIsParsedAndApiDomainsComeInPriorityOrder() {
        val data = JSONObject("""{"revision":7,"server_time":1700000000,"expires_at":0,"domains":[
            {"type":"api","base_url":"https://node-c.example/","health_check_path":"/user/healthz","priority":30},
            {"type":"resource","base_url":"res-b.example","priority":2},
            {"type":"API","base_url":"node-b.example:8443","priority":10},
            {"type":"api","base_url":"https://evil.example","priority":1},
            {"type":"api","base_url":"https://node-d.example","health_check_path":"//x","priority":5},
            {"type":"api","base_url":" ","priority":0},
            {"type":"websocket","base_url":"wss://node-e.example","priority":1},
            {"type":"resource","base_url":"https://res-a.example/","priority":1},
            "junk"]}""")
        val response = ClientDomainsResponse.fromJson(data)
        assertEquals(7L, response.revision)
        // Eight of the nine entries survive parsing: only the non-object "junk" is dropped, while
        // the blank-URL entry is kept.
        assertEquals(8, response.domains.size)
        // API entries match type case-insensitively, leave out the blank URL, gain https when no
        // scheme is given, lose a trailing slash, and sort by ascending priority.
        assertEquals(listOf("https://evil.example", "https://node-d.example", "https://node-b.example:8443", "https://node-c.example"),
            response.apiDomains.map { it.baseUrl })
        // Discovery keeps the allowlisted https domains with a usable health path, in that order.
        assertEquals(listOf("https://node-b.example:8443", "https://node-c.example"),
            DomainDiscovery().resolveDomains(response).map { it.baseUrl })
        // The resource pick takes res-a at priority 1 over res-b at priority 2, normalized the
        // same way.
        assertEquals("https://res-a.example", DomainDiscovery().pickBaseUrl(response))
        // toJson followed by fromJson must give an equal response.
        assertEquals(response, ClientDomainsResponse.fromJson(response.toJson()))
    }
}
