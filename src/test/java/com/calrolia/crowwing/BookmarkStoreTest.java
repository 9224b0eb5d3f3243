/*
 * Checks BookmarkStore on a Robolectric preferences file and BookmarkFile on in-memory streams.
 * Tests either build state through the store's own calls or seed it with stored(), which writes
 * the raw JSON the store reads under the "bookmarks" and "home_favorites" keys. They then assert
 * on the URL order of all() and favorites().
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of BookmarkStore and BookmarkFile. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    private final BookmarkStore store = new BookmarkStore(preferences);

    static List<String> urls(List<PageEntry> pages) {
        return pages.stream().map(page -> page.url).toList();
    }

    /** Stores count bookmarks https://p0.example/ and on, the first favorites of them pinned. */
    private void stored(int count, int favorites) throws Exception {
        // A negative favorites count writes no "home_favorites" key at all, unlike 0, which stores
        // an empty list; stored(3, 2) saves p0 to p2 and pins p0 and p1.
        JSONArray pages = new JSONArray(), pinned = new JSONArray();
        for (int index = 0; index < count; index++) {
            String url = "https://p" + index + ".example/";
            pages.put(new JSONObject().put("url", url).put("title", ""));
            if (index < favorites) pinned.put(url);
        }
        SharedPreferences.Editor edit = preferences.edit().putString("bookmarks", pages.toString());
        if (favorites >= 0) edit.putString("home_favorites", pinned.toString());
        edit.commit();
    }

    @Test public void savesGoFirstAndAnEmptyTitleKeepsTheStoredOne() {
        store.save(PageEntry.from("https://a.example/", "A"), false);
        store.save(PageEntry.from("https://b.example/", "B"), false);
        // This differs from a.example only by host case and the default port, so it updates that
        // bookmark instead of adding one. Its empty title leaves "A", and a keeps its place in
        // all().
        store.save(PageEntry.from("https://A.example:443/", ""), false);
        assertEquals(List.of("https://a.example/", "https://b.example/"), urls(store.all()));
        assertEquals("A", store.all().get(0).title);
        assertEquals(List.of("https://b.example/", "https://a.example/"), urls(store.favorites()));
    }

    @Test public void withoutAStoredFavoritesListTheFirstSixBookmarksAreFavorites() throws Exception {
        // Eight bookmarks and no favorites key: favorites() is exactly the first six of all(), in
        // the same order.
        stored(8, -1);
        assertEquals(urls(store.all()).subList(0, 6), urls(store.favorites()));
    }

    @Test public void limitsRefuseBeforeAnythingChanges() throws Exception {
        // Fills both limits: MAX_BOOKMARKS pages with the first 24 pinned. A new URL is refused by
        // save and by merge, and pinning a stored page is refused. Saving that page again unpinned
        // still succeeds because it adds nothing, and the final counts show no refusal changed
        // anything.
        stored(BookmarkStore.MAX_BOOKMARKS, 24);
        assertEquals(BookmarkStore.Result.BOOKMARK_LIMIT,
                store.save(PageEntry.from("https://new.example/", ""), false));
        assertEquals(0, store.merge(List.of(PageEntry.from("https://new.example/", ""))));
        assertEquals(BookmarkStore.Result.FAVORITE_LIMIT,
                store.save(PageEntry.from("https://p100.example/", ""), true));
        assertFalse(store.setFavorite("https://p100.example/", true));
        assertEquals(BookmarkStore.Result.SAVED,
                store.save(PageEntry.from("https://p100.example/", "Again"), false));
        assertEquals(BookmarkStore.MAX_BOOKMARKS, store.all().size());
        assertEquals(24, store.favorites().size());
    }

    @Test public void bookmarkFilesEscapeTheirTextAndRefuseMoreThanSixteenMebibytes()
            throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        BookmarkFile.write(file, List.of(PageEntry.from("https://a.example/?x=1&y=2", "<Crows> & \"ravens\"")));
        // The title's angle brackets must be escaped in the written file, and read must restore
        // them, the quotes and the URL's ampersand.
        assertFalse(file.toString().contains("<Crows>"));
        PageEntry back = BookmarkFile.read(new ByteArrayInputStream(file.toByteArray())).get(0);
        assertEquals("https://a.example/?x=1&y=2", back.url);
        assertEquals("<Crows> & \"ravens\"", back.title);
        // One byte past the limit: 16 * 1024 * 1024 + 1 = 16,777,217 bytes must make read throw
        // IOException.
        assertThrows(IOException.class, () -> BookmarkFile.read(
                new ByteArrayInputStream(new byte[16 * 1024 * 1024 + 1])));
    }
}
