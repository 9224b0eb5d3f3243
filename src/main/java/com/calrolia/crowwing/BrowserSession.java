/*
 * Persists the browser's open tabs, recently closed pages, tab group names and selected tab index
 * as one JSON string under a single SharedPreferences key. save serializes the lists through
 * writePages, and load rebuilds a Snapshot through readPages and readGroups, capping each list at
 * the class limits. Null tab slots are written as JSON null and read back as null entries, so tab
 * positions survive a round trip.
 */
package com.calrolia.crowwing;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BrowserSession {
    static final int MAX_TABS = 8, MAX_RECENTLY_CLOSED = 12;
    private static final String KEY = "browser_session";
    private final SharedPreferences preferences;

    /**
     * Holds what load restored: tabs may contain null entries, closed never does, and selected is
     * the stored index, or 0 when the record has none.
     */
    static final class Snapshot {
        final List<PageEntry> tabs, closed;
        final List<String> groups;
        final int selected;

        Snapshot(List<PageEntry> tabs, List<PageEntry> closed, List<String> groups, int selected) {
            this.tabs = tabs;
            this.closed = closed;
            this.groups = groups;
            this.selected = selected;
        }
    }

    BrowserSession(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    // A missing or malformed record yields no snapshot.
    Snapshot load() {
        try {
            // getString throws ClassCastException when the key holds a non-string value, and the
            // catch below turns that into no snapshot.
            String stored = preferences.getString(KEY, null);
            if (stored == null) return null;
            JSONObject session = new JSONObject(stored);
            return new Snapshot(
                    readPages(session.optJSONArray("tabs"), MAX_TABS, true),
                    readPages(session.optJSONArray("closed"), MAX_RECENTLY_CLOSED, false),
                    readGroups(session.optJSONArray("groups")),
                    session.optInt("selected"));
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }

    void save(List<PageEntry> tabs, List<PageEntry> closed, List<String> groups, int selected) {
        try {
            String session = new JSONObject()
                    .put("tabs", writePages(tabs))
                    .put("closed", writePages(closed))
                    .put("groups", new JSONArray(groups))
                    .put("selected", selected).toString();
            // getAll returns the stored string for KEY, so an unchanged session skips the write; a
            // JSONException from put leaves the stored session as it was.
            if (!session.equals(preferences.getAll().get(KEY)))
                preferences.edit().putString(KEY, session).apply();
        } catch (JSONException ignored) {
        }
    }

    private static List<String> readGroups(JSONArray records) {
        List<String> groups = new ArrayList<>();
        if (records == null) return groups;
        // Reads at most MAX_TABS names, and each one is trimmed and shortened by groupName.
        for (int index = 0; index < records.length() && index < MAX_TABS; index++)
            groups.add(groupName(records.optString(index, "")));
        return groups;
    }

    static String groupName(String name) {
        name = name.trim();
        // Cuts at 32 UTF-16 units after trimming, so "  Work  " becomes "Work".
        return name.substring(0, Math.min(name.length(), 32));
    }

    private static List<PageEntry> readPages(JSONArray records, int limit, boolean exact) {
        List<PageEntry> pages = new ArrayList<>();
        if (records == null) return pages;
        // The limit counts kept slots, so null tabs use up the limit too.
        for (int index = 0; index < records.length() && pages.size() < limit; index++) {
            JSONObject record = records.optJSONObject(index);
            PageEntry page = record == null ? null
                    : PageEntry.from(record.optString("url"), record.optString("title"));
            // With exact, an unreadable record or a URL that PageEntry.from rejects still takes a
            // null slot, which keeps later tabs at their stored index; otherwise the record is
            // dropped.
            if (page != null || exact) pages.add(page);
        }
        return pages;
    }

    private static JSONArray writePages(List<PageEntry> pages) throws JSONException {
        JSONArray records = new JSONArray();
        for (PageEntry page : pages)
            records.put(page == null ? JSONObject.NULL
                    : new JSONObject().put("url", page.url).put("title", page.title));
        return records;
    }
}
