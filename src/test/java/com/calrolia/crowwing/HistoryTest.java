/*
 * Records visits through the browser screen and reads them back from the history dialog, then
 * checks BrowserHistory directly: ordering, title handling and the 500-entry cap. BrowserHistory
 * keeps a process-wide instance, so the @Before step clears it to bind each test to its own
 * application. Reads arrive through a callback and the dialog appears after background work, so
 * both are waited for with Ui.await.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** History recorded and shown from the launcher screen, then BrowserHistory's rules. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Before public void historyOfThisTestsApplication() {
        // One instance per process, and each test has an application of its own.
        ReflectionHelpers.setStaticField(BrowserHistory.class, "instance", null);
    }

    private static void visit(BrowserActivity screen, String address, String title) {
        BrowserActivityTest.type(screen, address);
        WebView web = Ui.first(screen, WebView.class);
        // Calls the client hooks the WebView would call on a navigation and on a page title, so a
        // visit is recorded.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, web.getUrl(), false);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
    }

    private static ListView openHistory(BrowserActivity screen) throws InterruptedException {
        // The history dialog is ready once its title reads the history label.
        Ui.await(() -> Ui.text(R.string.history).equals(
                String.valueOf(shadowOf(Ui.dialog()).getTitle())));
        ViewGroup body = (ViewGroup) shadowOf(Ui.dialog()).getView();
        // The dialog body holds the filter field at child 0 and, at child 1, a container whose
        // first child is the list.
        return (ListView) ((ViewGroup) body.getChildAt(1)).getChildAt(0);
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        // Collects every row the adapter currently offers, which reflects the filter in use.
        for (int row = 0; row < list.getAdapter().getCount(); row++) rows.add(list.getAdapter().getItem(row));
        return rows;
    }

    @Test public void visitsAreListedNewestFirstFilteredOpenedAndCleared() throws Exception {
        BrowserActivity screen = BrowserActivityTest.start();
        visit(screen, "a.example", "Crows");
        visit(screen, "b.example", "Ravens");
        BrowserActivityTest.menu(screen, R.string.history);
        ListView list = openHistory(screen);
        // Each row is the title, a newline and the URL, newest visit first.
        assertEquals(List.of("Ravens\nhttps://b.example", "Crows\nhttps://a.example"), rows(list));
        ((EditText) ((ViewGroup) shadowOf(Ui.dialog()).getView()).getChildAt(0)).setText("CROW");
        assertEquals(List.of("Crows\nhttps://a.example"), rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals("https://a.example", BrowserActivityTest.loaded(screen));

        BrowserActivityTest.menu(screen, R.string.history);
        openHistory(screen);
        // The neutral button asks to clear; the positive button of the latest dialog confirms,
        // leaving no rows.
        Ui.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(List.of(), rows(openHistory(screen)));
    }

    private static List<PageEntry> read(BrowserHistory history) throws InterruptedException {
        AtomicReference<List<PageEntry>> read = new AtomicReference<>();
        // The result arrives through a callback, possibly on another thread, so it is polled for.
        history.read(read::set);
        Ui.await(() -> read.get() != null);
        return read.get();
    }

    @Test public void aRepeatedUrlMovesUpAnEmptyTitleKeepsTheStoredOneAndAtMost500Stay()
            throws Exception {
        BrowserHistory history = BrowserHistory.get(RuntimeEnvironment.getApplication());
        // The loop records 501 distinct pages, p0 to p500, one more than the cap.
        for (int visit = 0; visit <= 500; visit++)
            history.record(PageEntry.from("https://p" + visit + ".example", "Page " + visit));
        // p1 is moved to the front with the title Crows, and the empty-title update after it keeps
        // Crows.
        history.record(PageEntry.from("https://p1.example", "Crows"));
        history.updateTitle(PageEntry.from("https://p1.example", ""));
        List<PageEntry> entries = read(history);
        assertEquals(500, entries.size());
        assertEquals("Crows\nhttps://p1.example", entries.get(0).title + "\n" + entries.get(0).url);
        // With p0 dropped by the cap and p1 at the front, the oldest entry kept at index 499 is
        // p2.
        assertEquals("https://p2.example", entries.get(499).url);
    }
}
