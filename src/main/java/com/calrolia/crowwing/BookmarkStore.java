/*
 * Keeps bookmarks and an ordered list of favorite keys as two JSON strings in SharedPreferences.
 * Each non-private method locks on the preferences object, decodes the full state with read,
 * changes that in-memory copy and writes it back with write, so calls on one instance are
 * serialized. Pages are keyed by WebAddress.bookmarkKey, and read keeps only favorites that name a
 * stored page. The caps of 2,000 bookmarks and 24 favorites are applied both when reading and when
 * changing.
 */
package com.calrolia.crowwing;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BookmarkStore {
    private static final String BOOKMARKS = "bookmarks";
    private static final String FAVORITES = "home_favorites";
    /**
     * When no favorites list has ever been stored, the first this many bookmarks act as favorites;
     * save also pins a brand-new bookmark while fewer than this many favorites exist.
     */
    private static final int OLD_HOME_COUNT = 6;
    private static final int MAX_FAVORITES = 24;
    static final int MAX_BOOKMARKS = 2_000;

    enum Result {
        SAVED,
        BOOKMARK_LIMIT,
        FAVORITE_LIMIT,
    }

    /**
     * Snapshot built by read: pages in stored order by bookmark key, and favorites as ordered keys
     * into pages.
     */
    private static final class Saved {
        final LinkedHashMap<String, PageEntry> pages = new LinkedHashMap<>();
        final ArrayList<String> favorites = new ArrayList<>();
    }

    private final SharedPreferences preferences;

    BookmarkStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    List<PageEntry> all() {
        synchronized (preferences) {
            return new ArrayList<>(read().pages.values());
        }
    }

    List<PageEntry> favorites() {
        synchronized (preferences) {
            var saved = read();
            var favorites = new ArrayList<PageEntry>(saved.favorites.size());
            for (var key : saved.favorites) {
                // read only keeps favorite keys that are present in pages, so get finds an entry
                // for each key here.
                favorites.add(saved.pages.get(key));
            }
            return favorites;
        }
    }

    Result save(PageEntry entry, boolean favorite) {
        synchronized (preferences) {
            var saved = read();
            var key = WebAddress.bookmarkKey(entry.url);
            var existing = saved.pages.get(key);
            // Replacing a stored page is allowed even at the limit; only a new key is refused.
            if (existing == null && saved.pages.size() >= MAX_BOOKMARKS) {
                return Result.BOOKMARK_LIMIT;
            }
            // Saving a page that is already a favorite is never refused by the favorite limit.
            if (favorite && !saved.favorites.contains(key) && saved.favorites.size() >= MAX_FAVORITES) {
                return Result.FAVORITE_LIMIT;
            }
            var replacement = new Saved();
            // Putting the entry first moves it to the front of the page order; an empty new title
            // keeps the stored entry, so a title-less save does not blank a known title.
            replacement.pages.put(key, entry.title.isEmpty() && existing != null ? existing : entry);
            // Copies the other pages behind it in their old order; putIfAbsent skips the key
            // already placed.
            saved.pages.forEach(replacement.pages::putIfAbsent);
            replacement.favorites.addAll(saved.favorites);
            // New favorites go to the front. A plain save also pins a brand-new page while fewer
            // than six favorites exist: with 5 it becomes favorite 0, with 6 it is not pinned.
            if (!replacement.favorites.contains(key)
                    && (favorite || (existing == null && replacement.favorites.size() < OLD_HOME_COUNT))) {
                replacement.favorites.add(0, key);
            }
            write(replacement);
            return Result.SAVED;
        }
    }

    /**
     * Returns false when the page is unknown or the favorites list is full; pinning appends at the
     * end, unlike save, and an unchanged state is still written.
     */
    boolean setFavorite(String url, boolean favorite) {
        synchronized (preferences) {
            var saved = read();
            var key = WebAddress.bookmarkKey(url);
            if (!saved.pages.containsKey(key)) {
                return false;
            }
            if (favorite && !saved.favorites.contains(key)) {
                if (saved.favorites.size() >= MAX_FAVORITES) {
                    return false;
                }
                saved.favorites.add(key);
            } else if (!favorite) {
                saved.favorites.remove(key);
            }
            write(saved);
            return true;
        }
    }

    /**
     * direction is an index offset: -1 swaps with the previous favorite, 1 with the next. An
     * unknown key or a target outside the list does nothing, e.g. index 0 with -1 gives target -1
     * and returns.
     */
    void moveFavorite(String url, int direction) {
        synchronized (preferences) {
            var saved = read();
            var index = saved.favorites.indexOf(WebAddress.bookmarkKey(url));
            var target = index + direction;
            if (index < 0 || target < 0 || target >= saved.favorites.size()) {
                return;
            }
            Collections.swap(saved.favorites, index, target);
            write(saved);
        }
    }

    void remove(String url) {
        synchronized (preferences) {
            var saved = read();
            var key = WebAddress.bookmarkKey(url);
            if (saved.pages.remove(key) == null) {
                return;
            }
            // Dropping the key too keeps favorites pointing only at stored pages.
            saved.favorites.remove(key);
            write(saved);
        }
    }

    /**
     * Adds entries with new keys in list order until MAX_BOOKMARKS; stored pages are kept, not
     * overwritten. E.g. 1,990 stored and 20 new entries adds 10 and returns 10; nothing is written
     * when the count is 0.
     */
    int merge(List<PageEntry> entries) {
        synchronized (preferences) {
            var saved = read();
            var before = saved.pages.size();
            for (var entry : entries) {
                if (saved.pages.size() >= MAX_BOOKMARKS) {
                    break;
                }
                saved.pages.putIfAbsent(WebAddress.bookmarkKey(entry.url), entry);
            }
            var imported = saved.pages.size() - before;
            if (imported > 0) {
                write(saved);
            }
            return imported;
        }
    }

    /**
     * Rebuilds the whole state from preferences on every call; non-object elements, entries
     * PageEntry.from rejects and repeated keys are skipped.
     */
    private Saved read() {
        var saved = new Saved();
        var bookmarks = array(BOOKMARKS);
        for (var index = 0; index < bookmarks.length() && saved.pages.size() < MAX_BOOKMARKS; index++) {
            var value = bookmarks.optJSONObject(index);
            var entry = value == null ? null : PageEntry.from(value.optString("url"), value.optString("title"));
            if (entry != null) {
                saved.pages.putIfAbsent(WebAddress.bookmarkKey(entry.url), entry);
            }
        }

        // With no favorites key stored at all, the first OLD_HOME_COUNT pages become favorites;
        // this derived list is saved only at the next write.
        if (!preferences.contains(FAVORITES)) {
            for (var key : saved.pages.keySet()) {
                if (saved.favorites.size() == OLD_HOME_COUNT) {
                    break;
                }
                saved.favorites.add(key);
            }
            return saved;
        }

        var favorites = array(FAVORITES);
        // Stored keys that no longer name a page, or that repeat, are skipped, and at most
        // MAX_FAVORITES are kept.
        for (var index = 0; index < favorites.length() && saved.favorites.size() < MAX_FAVORITES; index++) {
            var key = favorites.optString(index);
            if (saved.pages.containsKey(key) && !saved.favorites.contains(key)) {
                saved.favorites.add(key);
            }
        }
        return saved;
    }

    /**
     * A missing preference parses as an empty array, and unparsable JSON also gives an empty array
     * instead of an exception.
     */
    private JSONArray array(String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Pages are encoded in map order, so the order save builds persists; both strings go through
     * one editor, and apply writes them to disk asynchronously.
     */
    private void write(Saved saved) {
        var bookmarks = new JSONArray();
        for (var entry : saved.pages.values()) {
            try {
                bookmarks.put(new JSONObject()
                        .put("url", entry.url)
                        .put("title", entry.title));
            } catch (JSONException impossible) {
                // The keys are literal strings and the values are strings, so put has no reason to
                // throw here.
                throw new AssertionError(impossible);
            }
        }
        preferences.edit()
                .putString(BOOKMARKS, bookmarks.toString())
                .putString(FAVORITES, new JSONArray(saved.favorites).toString())
                .apply();
    }
}
