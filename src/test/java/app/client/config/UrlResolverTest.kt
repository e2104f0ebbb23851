/*
 * Checks how UrlResolver.INSTANCE.resolveUrl moves raw resource URLs onto a resource base. Padded,
 * relative, rooted, absolute and scheme-relative inputs all come out as https on the base, and
 * they keep their path, query and fragment.
 */
package app.client.config

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlResolverTest {
    /**
     * The default base has no scheme, yet every expected result starts with https.
     */
    private fun resolve(raw: String, base: String = "res.example/") = UrlResolver.INSTANCE.resolveUrl(raw, base)

    @Test
    fun resourceUrlsMoveOntoTheResourceBase() {
        assertEquals("https://res.example/img/a.png", resolve(" img/a.png "))
        assertEquals("https://res.example/img/a.png", resolve("/img/a.png"))
        // The old host and its port 8443 are dropped, while the query v=2 and the fragment t are
        // kept.
        assertEquals("https://res.example/p/x.png?v=2#t", resolve("https://old.example:8443/p/x.png?v=2#t"))
        assertEquals("https://res.example/c/y.webp", resolve("//cdn.example/c/y.webp"))
        // With a blank base, the expected result lands on resources.example.
        assertEquals("https://resources.example/a.png", resolve("a.png", " "))
        // Inline schemes and the avatar host stay as they are; blank input stays blank.
        assertEquals("data:image/png;base64,AA==", resolve("data:image/png;base64,AA=="))
        assertEquals("https://api.dicebear.com/7.x/a.svg", resolve("//api.dicebear.com/7.x/a.svg"))
        assertEquals("", resolve("  "))
    }
}
