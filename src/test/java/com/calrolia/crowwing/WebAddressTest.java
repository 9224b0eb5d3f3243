/*
 * Checks with JUnit how WebAddress turns raw text into a web address or refuses it. It covers
 * which http(s) addresses pass, when typed text becomes a search, how links resolve against a
 * page, and how bookmark keys and origins are normalized. The tests share no state, so their order
 * does not matter.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebAddressTest {
    @Test public void webUrlKeepsOnlyHttpAddressesWithAHost() {
        // The scheme is lowercased but host case is kept, and a non-ASCII host becomes its IDNA
        // ASCII form with port, path and query intact.
        assertEquals("https://Example.COM/x", WebAddress.webUrl("HTTPS://Example.COM/x"));
        assertEquals("https://xn--bcher-kva.example:8080/p?q=1",
                WebAddress.webUrl("https://bücher.example:8080/p?q=1"));
        // Each refusal is passed as the assertion message so a failure names it: wrong scheme,
        // user info, empty or above-65535 port, no host, a raw space, or null.
        for (String refused : new String[] {"ftp://a.example", "javascript:alert(1)",
                "https://user@a.example", "https://a.example:", "https://a.example:70000",
                "https:///path", "https://a.example/a b", null})
            assertNull(refused, WebAddress.webUrl(refused));
    }

    @Test public void typedTextBecomesAnAddressOrASearch() {
        // Surrounding spaces are trimmed and host-like text gets https.
        assertEquals("https://example.org/news", WebAddress.searchOrAddress(" example.org/news "));
        assertEquals("https://localhost:8080", WebAddress.searchOrAddress("localhost:8080"));
        // Text with a space is searched, with the space sent as + and ? as %3F.
        assertEquals("https://www.google.com/search?q=crow+news%3F",
                WebAddress.searchOrAddress("crow news?"));
        // The boolean puts lang=es ahead of engine.
        assertEquals(WebAddress.CROW_SEARCH + "?lang=es&engine=google&q=news",
                WebAddress.crowSearchOrAddress("news", true));
        assertEquals(WebAddress.CROW_SEARCH + "?engine=google&q=news",
                WebAddress.crowSearchOrAddress("news", false));
        assertNull(WebAddress.searchOrAddress("   "));
        assertNull(WebAddress.searchOrAddress("mailto:crow@example.org"));
        // 8193 characters yields null, so input length has a limit.
        assertNull(WebAddress.searchOrAddress("x".repeat(8193)));
        assertEquals("https://example.org", WebAddress.link("example.org"));
        assertNull(WebAddress.link("crow news"));
    }

    @Test public void privateSearchPageIsMatchedExactly() {
        assertTrue(WebAddress.isPrivateSearchPage(WebAddress.PRIVATE_SEARCH + "/?app=1"));
        // The scheme and port must match exactly.
        assertFalse(WebAddress.isPrivateSearchPage("http://www.portal.example/websearch/private"));
        assertFalse(WebAddress.isPrivateSearchPage("https://www.portal.example:444/websearch/private"));
        assertFalse(WebAddress.isPrivateSearchPage(WebAddress.CROW_SEARCH));
    }

    @Test public void pageLinksResolveAgainstThePage() {
        String page = "https://a.example/dir/page";
        assertEquals("https://a.example/x?y=1", WebAddress.pageLink(page, "../x?y=1"));
        // An absolute link resolves even from about:blank, but a relative one has no base there.
        assertEquals("https://b.example/", WebAddress.pageLink("about:blank", "https://b.example/"));
        assertNull(WebAddress.pageLink(page, "javascript:void(0)"));
        assertNull(WebAddress.pageLink(page, ""));
        assertNull(WebAddress.pageLink("about:blank", "/x"));
    }

    @Test public void bookmarkKeysIgnoreDefaultPortsAndHostCase() {
        // The default port is dropped, the host lowercased and an empty path becomes "/"; another
        // port, query and fragment stay.
        assertEquals("https://example.com/", WebAddress.bookmarkKey("https://Example.com:443"));
        assertEquals("http://a.example:8080/p?q#f",
                WebAddress.bookmarkKey("http://a.example:8080/p?q#f"));
        assertEquals("https://a.example:8443", WebAddress.origin("https://a.example:8443/x"));
    }
}
