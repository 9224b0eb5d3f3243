/*
 * Turns address-bar text and links found on pages into normalized http or https URLs, or into a
 * search URL when the text is not an address. Most methods route through webUrl, which rejects
 * other schemes, user info and empty ports, converts non-ASCII hosts to ASCII, and lowercases the
 * scheme. searchOrAddress first tries the text as a full URL, then with https assumed, and only
 * then builds a search. origin and bookmarkKey expect input that already passed webUrl.
 */
package com.calrolia.crowwing;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Converts text typed in the address bar into a loadable URL.
 */
final class WebAddress {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    private static final String GOOGLE = "https://www.google.com/search?q=";
    static final String CROW_SEARCH = "https://www.portal.example/websearch";
    static final String PRIVATE_SEARCH = "https://www.portal.example/websearch/private";

    static String searchOrAddress(String input) {
        return searchOrAddress(input, GOOGLE);
    }

    static String crowSearchOrAddress(String input, boolean spanish) {
        return searchOrAddress(input,
                CROW_SEARCH + (spanish ? "?lang=es&" : "?") + "engine=google&q=");
    }

    private static String searchOrAddress(String input, String searchPrefix) {
        String text = input.trim();
        // Blank or oversized input yields null rather than a search for nothing.
        if (text.isEmpty() || text.length() > 8192) return null;
        String url = webUrl(text);
        if (url != null) return url;
        url = withDefaultScheme(text);
        if (url != null) return url;
        // Text that names another scheme, such as "mailto:a", or starts with "//" but failed
        // validation yields null instead of being searched.
        if (SCHEME.matcher(text).find() || text.startsWith("//")) return null;
        try {
            // URLEncoder encodes for forms, so spaces become '+'.
            return searchPrefix + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Unreachable in practice, since every Java runtime must support UTF-8.
            throw new AssertionError(e);
        }
    }

    static String link(String input) {
        String text = input.trim();
        String url = webUrl(text);
        // Unlike searchOrAddress, this never falls back to a search and returns null when neither
        // form validates.
        return url != null ? url : withDefaultScheme(text);
    }

    static boolean isPrivateSearchPage(String rawUrl) {
        String url = webUrl(rawUrl);
        if (url == null) return false;
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        // The absent-port check means an explicit ":443" does not count as this page, because
        // webUrl keeps explicit ports.
        return "https".equals(uri.getScheme())
                && "www.portal.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && ("/websearch/private".equals(path) || "/websearch/private/".equals(path));
    }

    static String pageLink(String pageUrl, String href) {
        if (href == null || href.isEmpty() || href.length() > 8192) {
            return null;
        }
        String direct = webUrl(href);
        if (direct != null) return direct;
        String base = webUrl(pageUrl);
        if (base == null) return null;
        try {
            // The resolved result is validated again, so a relative href cannot produce a non-web
            // scheme.
            return webUrl(URI.create(base).resolve(href).toString());
        } catch (IllegalArgumentException unparsable) {
            return null;
        }
    }

    static String webUrl(String raw) {
        if (raw == null || raw.length() > 8192) return null;
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                return null;
            }
            String authority = uri.getRawAuthority();
            if (authority == null || authority.contains("@") || authority.endsWith(":")) return null;
            if (uri.getHost() == null) {
                // Host not parsable as-is (e.g. non-ASCII): convert it to ASCII and re-parse
                int colon = authority.lastIndexOf(':');
                String host = colon < 0 ? authority : authority.substring(0, colon);
                String port = colon < 0 ? "" : authority.substring(colon);
                String ascii = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
                // Rebuilds the URL from the remainder of raw; the extra 3 skips the ':' and the
                // "//" after the scheme.
                uri = new URI(scheme + "://" + ascii + port
                        + raw.substring(scheme.length() + 3 + authority.length()));
            }
            // URI accepts any run of digits as a port, so out-of-range ports are rejected here.
            if (uri.getHost() == null || uri.getPort() > 65535) return null;
            // Non-ASCII characters in the path and query come back percent-encoded; only the
            // scheme is lowercased.
            return scheme.toLowerCase(Locale.ROOT) + uri.toASCIIString().substring(scheme.length());
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            return null;
        }
    }

    /** The scheme + authority of a webUrl()-validated URL, e.g. "https://a.com". */
    static String origin(String normalizedUrl) {
        URI uri = URI.create(normalizedUrl);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * Derives a bookmark identity from a webUrl()-validated URL, omitting
     * default ports and lowercasing the host.
     */
    static String bookmarkKey(String normalizedUrl) {
        URI uri = URI.create(normalizedUrl);
        String scheme = uri.getScheme();
        int port = uri.getPort();
        boolean defaultPort = port == -1
                || (port == 443 && "https".equals(scheme))
                || (port == 80 && "http".equals(scheme));
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (defaultPort ? "" : ":" + port)
                + (path.isEmpty() ? "/" : path)
                + (query == null ? "" : "?" + query)
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    private static String withDefaultScheme(String text) {
        // Text containing "://" already failed webUrl as typed, so assuming https would not help.
        if (text.contains("://")) return null;
        String url = webUrl((text.startsWith("//") ? "https:" : "https://") + text);
        if (url == null) return null;
        String host = URI.create(url).getHost();
        // A single word like "weather" forms a valid URL, so it is required to have a dot, an IPv6
        // bracket or be localhost; otherwise it falls through to search.
        return host.contains(".") || host.startsWith("[") || host.equalsIgnoreCase("localhost") ? url : null;
    }

    private WebAddress() {}
}
