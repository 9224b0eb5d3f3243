/*
 * Reads and writes bookmark lists as HTML. read buffers the whole input under a 16 MiB cap, parses
 * it with Jsoup and turns each anchor with an href into a PageEntry. It drops repeats by bookmark
 * key and stops at the store's bookmark limit. write emits a fixed header and one DT/A line per
 * entry, HTML-escaping both URL and label.
 */
package com.calrolia.crowwing;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jsoup.Jsoup;

/** Parses and writes bookmark files in the Netscape bookmark format. */
final class BookmarkFile {
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    static List<PageEntry> read(InputStream source) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer)) != -1) {
            // The check subtracts instead of adding, so it cannot overflow; any read that would
            // push the total past MAX_BYTES fails the whole import before parsing.
            if (read > MAX_BYTES - bytes.size()) {
                throw new IOException("Bookmark file exceeds the size limit");
            }
            bytes.write(buffer, 0, read);
        }
        var parsed = new LinkedHashMap<String, PageEntry>();
        try (var input = new ByteArrayInputStream(bytes.toByteArray())) {
            // A null charset lets Jsoup detect the encoding from a byte order mark or meta tag,
            // and the empty base URI leaves relative hrefs as written.
            var document = Jsoup.parse(input, null, "");
            for (var link : document.select("a[href]")) {
                var entry = PageEntry.from(link.attr("href").trim(), link.text());
                if (entry != null) {
                    // putIfAbsent keeps the first anchor for each key, and LinkedHashMap keeps
                    // file order.
                    parsed.putIfAbsent(WebAddress.bookmarkKey(entry.url), entry);
                }
                // Checked after every anchor, so parsing ends as soon as MAX_BOOKMARKS distinct
                // entries are collected.
                if (parsed.size() >= BookmarkStore.MAX_BOOKMARKS) {
                    break;
                }
            }
        }
        return new ArrayList<>(parsed.values());
    }

    static void write(OutputStream destination, List<PageEntry> entries) throws IOException {
        var writer = new BufferedWriter(new OutputStreamWriter(destination, StandardCharsets.UTF_8));
        writer.write("""
                <!DOCTYPE NETSCAPE-Bookmark-file-1>
                <META HTTP-EQUIV="Content-Type" CONTENT="text/html; charset=UTF-8">
                <TITLE>Bookmarks</TITLE>
                <H1>Bookmarks</H1>
                <DL><p>
                """);
        for (var entry : entries) {
            writer.write("    <DT><A HREF=\"");
            writer.write(TextUtils.htmlEncode(entry.url));
            writer.write("\">");
            writer.write(TextUtils.htmlEncode(entry.label()));
            writer.write("</A>\n");
        }
        writer.write("</DL><p>\n");
        // Flushes without closing, so the caller still owns and closes destination.
        writer.flush();
    }

    private BookmarkFile() {}
}
