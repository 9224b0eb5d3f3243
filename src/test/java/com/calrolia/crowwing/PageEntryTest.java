/*
 * Checks PageEntry.from and cleanTitle: only web addresses give an entry, the scheme is
 * lowercased, titles are trimmed and shortened by code point, and the label falls back to the URL
 * when there is no title.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PageEntryTest {
    @Test public void entriesHoldWebAddressesAndShortTrimmedTitles() {
        // A file: URL yields null instead of an entry.
        assertNull(PageEntry.from("file:///etc/hosts", "Hosts"));
        PageEntry entry = PageEntry.from("HTTPS://a.example", "  Crows  ");
        assertEquals("https://a.example", entry.url);
        assertEquals("Crows", entry.label());
        assertEquals("https://a.example", PageEntry.from("https://a.example", null).label());
        // Code points, not chars, are counted, so no surrogate pair is split.
        assertEquals("\uD83D\uDC26".repeat(256), PageEntry.cleanTitle("\uD83D\uDC26".repeat(300)));
    }
}
