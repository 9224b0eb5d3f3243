/*
 * Answers subresource requests to a fixed list of ad and tracking domains with an empty 204
 * response, and lets the user pause this per site. Page sites and request hosts are normalized the
 * same way, and blocks checks the host and each parent domain against the list. Paused sites live
 * in SharedPreferences, or in an in-memory set when no preferences are given.
 */
package com.calrolia.crowwing;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ContentBlocker {
    private static final byte[] EMPTY = new byte[0];
    private static final String PAUSED_SITES = "content_blocking_paused";
    private static final Set<String> BLOCKED = new HashSet<>(Arrays.asList(
            "2mdn.net", "adcolony.com", "adform.net",
            "adnxs.com", "adsafeprotected.com", "adsrvr.org",
            "adservice.google.com", "adsymptotic.com", "advertising.com",
            "amazon-adsystem.com", "analytics.google.com", "api.segment.io",
            "app-measurement.com", "appsflyer.com", "bat.bing.com",
            "bidswitch.net", "burstnet.com", "casalemedia.com",
            "chartbeat.com", "clarity.ms", "connect.facebook.net",
            "criteo.com", "criteo.net", "demdex.net", "doubleclick.net",
            "doubleverify.com", "everesttech.net", "google-analytics.com",
            "googleadservices.com", "googlesyndication.com",
            "googletagmanager.com", "googletagservices.com", "hotjar.com",
            "hotjar.io", "innovid.com", "krxd.net", "lijit.com",
            "moatads.com", "omtrdc.net", "openx.net", "outbrain.com",
            "pubmatic.com", "quantserve.com", "rubiconproject.com",
            "scorecardresearch.com", "serving-sys.com",
            "smartadserver.com", "taboola.com", "tapad.com", "teads.tv",
            "turn.com", "yieldmo.com"));

    private final SharedPreferences preferences;
    /**
     * Used only when preferences is null; volatile so that a replaced set is seen by other threads
     * without locking.
     */
    private volatile Set<String> privatePaused = Collections.emptySet();

    ContentBlocker(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    boolean isPaused(String site) {
        return site != null && pausedSites().contains(site);
    }

    void toggle(String site) {
        if (site == null) return;
        // Locks whichever object owns the set, so two concurrent toggles cannot both read the old
        // set and lose one change.
        synchronized (preferences == null ? this : preferences) {
            // Copied because a set returned by getStringSet must not be modified in place.
            Set<String> paused = new HashSet<>(pausedSites());
            // remove returns false when the site was not paused, so each call flips the state.
            if (!paused.remove(site)) paused.add(site);
            if (preferences == null) privatePaused = paused;
            else preferences.edit().putStringSet(PAUSED_SITES, paused).apply();
        }
    }

    private Set<String> pausedSites() {
        if (preferences == null) return privatePaused;
        return preferences.getStringSet(PAUSED_SITES, Collections.emptySet());
    }

    WebResourceResponse intercept(String pageSite, WebResourceRequest request) {
        // Main-frame navigations are never blocked, and without a page site there is nothing to
        // compare against.
        if (request.isForMainFrame() || pageSite == null) return null;
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
        // The paused lookup runs only for hosts that would otherwise be blocked.
        if (!blocks(pageSite, normalizeHost(url.getHost())) || isPaused(pageSite)) return null;
        return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                Collections.emptyMap(), new ByteArrayInputStream(EMPTY));
    }

    static String site(String url) {
        return url == null ? null : normalizeHost(Uri.parse(url).getHost());
    }

    private static String normalizeHost(String host) {
        if (host == null || host.isEmpty()) return null;
        host = host.toLowerCase(Locale.ROOT);
        // A trailing dot is dropped, so "Ads.Example.COM." becomes "ads.example.com".
        return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }

    // Walks up the parent domains; the page's own site and its parents are never blocked.
    static boolean blocks(String pageSite, String host) {
        if (host == null) return false;
        // Example: with page "news.example", host "stats.g.doubleclick.net" is stripped down to
        // "doubleclick.net", which is listed and unrelated to the page, so it is blocked; with
        // page "doubleclick.net" that match is skipped, the walk reaches "net" and returns false.
        while (!BLOCKED.contains(host) || pageSite.equals(host) || pageSite.endsWith("." + host)) {
            int parent = host.indexOf('.');
            if (parent < 0) return false;
            host = host.substring(parent + 1);
        }
        return true;
    }
}
