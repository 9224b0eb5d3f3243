/*
 * Value pair of page URL and title; from keeps only URLs for which WebAddress.webUrl returns
 * non-null, and cleans the title.
 */
package com.calrolia.crowwing;

final class PageEntry {
    final String url, title;

    private PageEntry(String url, String title) {
        this.url = url;
        this.title = title;
    }

    static PageEntry from(String rawUrl, String rawTitle) {
        String url = WebAddress.webUrl(rawUrl);
        if (url == null) return null;
        return new PageEntry(url, cleanTitle(rawTitle));
    }

    // Trims the title and keeps at most 256 code points.
    static String cleanTitle(String rawTitle) {
        String title = rawTitle == null ? "" : rawTitle.trim();
        // Counting code points keeps a surrogate pair whole at the cut, and a null title becomes
        // empty.
        int limit = title.offsetByCodePoints(0, Math.min(256,
                title.codePointCount(0, title.length())));
        return title.substring(0, limit);
    }

    String label() {
        return title.isEmpty() ? url : title;
    }
}
