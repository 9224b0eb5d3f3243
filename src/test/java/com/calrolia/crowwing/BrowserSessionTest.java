/*
 * Reads hand-written session records from SharedPreferences through BrowserSession.load to check
 * how broken or partly readable data is treated. Each test writes the "browser_session" key
 * itself, then inspects the returned Snapshot.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserSessionTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("session", Context.MODE_PRIVATE);
    /**
     * The session and the test share one preferences file, so whatever the test writes is what
     * load reads.
     */
    private final BrowserSession session = new BrowserSession(preferences);

    @Test public void aMalformedRecordLoadsNothing() {
        // Truncated JSON, and then an int stored under the same key, both make load return null
        // instead of throwing.
        preferences.edit().putString("browser_session", "{\"tabs\":").commit();
        assertNull(session.load());
        preferences.edit().putInt("browser_session", 3).commit();
        assertNull(session.load());
    }

    @Test public void unreadableTabsKeepTheirPlacesWhileClosedPagesDropThem() {
        preferences.edit().putString("browser_session", "{\"tabs\":[{\"url\":\"https://a.example\"},"
                + "{\"url\":\"ftp://a.example\"},7,{\"url\":\"https://b.example\"}],"
                + "\"closed\":[{\"url\":\"ftp://a.example\"},{\"url\":\"https://c.example\"}],"
                + "\"groups\":[\"  Local news from all over the wide world  \"],\"selected\":3}")
                .commit();
        BrowserSession.Snapshot snapshot = session.load();
        // The ftp tab and the bare number 7 come back as null at their own positions, so selected
        // 3 still points at b.example; in the closed list the ftp page is dropped.
        assertEquals(Arrays.asList("https://a.example", null, null, "https://b.example"),
                snapshot.tabs.stream().map(tab -> tab == null ? null : tab.url).toList());
        assertEquals("https://c.example", snapshot.closed.get(0).url);
        assertEquals(1, snapshot.closed.size());
        // The group name is trimmed and cut to its first 32 characters.
        assertEquals(Arrays.asList("Local news from all over the wid"), snapshot.groups);
        assertEquals(3, snapshot.selected);
    }
}
