/*
 * Checks ContentBlocker's decisions: which request hosts count as blocked for a page's site, which
 * requests intercept answers with an empty response, and how per-site pauses toggle and persist.
 * The request helper builds a minimal WebResourceRequest and is reused by the activity tests for
 * their WebViewClient calls.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentBlockerTest {
    /**
     * A GET request with no headers, no redirect and no gesture, for the given URL and frame kind.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void listedHostsAndTheirSubdomainsAreBlockedExceptForTheirOwnSite() {
        // A subdomain of a listed host is blocked when loaded from an unrelated site.
        assertTrue(ContentBlocker.blocks("news.example", "ads.doubleclick.net"));
        // Requests between a listed host and its own subdomains, in either direction, stay
        // allowed.
        assertFalse(ContentBlocker.blocks("doubleclick.net", "x.doubleclick.net"));
        assertFalse(ContentBlocker.blocks("a.doubleclick.net", "doubleclick.net"));
        assertFalse(ContentBlocker.blocks("news.example", "cdn.example.com"));
        // A request without a host is never blocked.
        assertFalse(ContentBlocker.blocks("news.example", null));
        // The site is the URL's host, lowercased and with its trailing dot removed.
        assertEquals("news.example", ContentBlocker.site("https://NEWS.example./a"));
    }

    @Test public void onlyWebSubresourcesOfAPageAreAnsweredEmpty() {
        // Without preferences, pauses live only in this blocker, as the last test confirms.
        ContentBlocker blocker = new ContentBlocker(null);
        // A blocked subresource gets a 204 response; the host's upper-case letters and trailing
        // dot do not stop the match.
        assertEquals(204, blocker.intercept("news.example",
                request("https://stats.DoubleClick.net./pixel", false)).getStatusCode());
        // Main-frame loads, a missing page site and non-web schemes such as wss are all left to
        // the WebView by returning null.
        assertNull(blocker.intercept("news.example", request("https://doubleclick.net/", true)));
        assertNull(blocker.intercept(null, request("https://doubleclick.net/", false)));
        assertNull(blocker.intercept("news.example", request("wss://doubleclick.net/", false)));
        // The first toggle pauses blocking for the site, and the second toggle undoes it.
        blocker.toggle("news.example");
        assertNull(blocker.intercept("news.example", request("https://doubleclick.net/", false)));
        blocker.toggle("news.example");
        assertFalse(blocker.isPaused("news.example"));
    }

    @Test public void pausesWithPreferencesAreKept() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("blocking", Context.MODE_PRIVATE);
        // The pause written by one blocker is read back by another built on the same preferences.
        new ContentBlocker(preferences).toggle("news.example");
        assertTrue(new ContentBlocker(preferences).isPaused("news.example"));
        assertFalse(new ContentBlocker(null).isPaused("news.example"));
    }
}
