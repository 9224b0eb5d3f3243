/*
 * Drives the launcher screen started by BrowserActivityTest.start through its menu, home view and
 * dialogs. One test follows bookmarks from saving through favorites, reordering, unpinning,
 * removal and adding by dialog. Another seeds the preferences file the screen reads, so 24
 * favorites are on the home view at launch. The last passes bookmark files through the document
 * picker, with Robolectric's content resolver serving registered in-memory streams.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks, favorites and bookmark files from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * No trailing slash: these are compared with the texts, list items and loaded URL that the
     * screen shows.
     */
    private static final String A = "https://a.example", B = "https://b.example";

    static List<String> favorites(BrowserActivity screen) {
        return Ui.texts(screen).stream().filter(text -> text.startsWith("https://")).toList();
    }

    @Test public void savedPagesAreListedAndManagedAsFavoritesOnTheHomeView() {
        BrowserActivity screen = BrowserActivityTest.start();
        // The selected tab is still the home tab, a null entry, so saving a bookmark only shows
        // open_page_first.
        BrowserActivityTest.menu(screen, R.string.bookmark);
        assertEquals(Ui.text(R.string.open_page_first), ShadowToast.getTextOfLatestToast());
        BrowserActivityTest.type(screen, "a.example");
        BrowserActivityTest.menu(screen, R.string.bookmark);
        BrowserActivityTest.type(screen, "b.example");
        BrowserActivityTest.menu(screen, R.string.bookmark);
        assertEquals(Ui.text(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        BrowserActivityTest.menu(screen, R.string.bookmarks);
        assertEquals(List.of(B, A), Ui.items());

        Ui.click(screen, R.string.home);
        assertEquals(List.of(B, A), favorites(screen));
        // A long press calls BookmarkUi.showOptions for that favorite.
        Ui.view(screen, A).performLongClick();
        Ui.choose(R.string.favorite_move_earlier);
        assertEquals(List.of(A, B), favorites(screen));
        Ui.choose(R.string.favorite_unpin);
        assertEquals(List.of(B), favorites(screen));
        Ui.view(screen, B).performLongClick();
        Ui.choose(R.string.bookmark_remove);
        // Removal only happens once the confirmation's positive button is pressed.
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(List.of(), favorites(screen));
        BrowserActivityTest.menu(screen, R.string.bookmarks);
        // Unpinning left A a bookmark, so only the removed B is gone from the list.
        assertEquals(List.of(A), Ui.items());

        Ui.click(screen, R.string.favorite_add);
        ((EditText) ((ViewGroup) shadowOf(Ui.dialog()).getView()).getChildAt(0)).setText("b.example");
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new row's click goes through open, which loads B in the selected tab and hides the
        // home view.
        Ui.view(screen, B).performClick();
        assertEquals(B, BrowserActivityTest.loaded(screen));
        Ui.click(screen, R.string.home);
        Ui.click(screen, R.string.favorite_add);
        EditText url = (EditText) ((ViewGroup) shadowOf(Ui.dialog()).getView()).getChildAt(0);
        // Text that is no address sets invalid_address as the field's error.
        url.setText("not an address");
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Ui.text(R.string.invalid_address), url.getError().toString());
    }

    @Test public void everyFavoriteAndTheAddButtonCanBeScrolledTo() {
        // This uses the same "browser" preferences file as the screen, so these 24 pinned pages
        // are its favorites at start. Asking for the add button's rectangle on screen scrolls the
        // home view's ScrollView, and a visible rectangle afterwards shows the button is reachable
        // below every row.
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("browser", Context.MODE_PRIVATE));
        for (int index = 0; index < 24; index++)
            store.save(PageEntry.from("https://p" + index + ".example/", ""), true);
        BrowserActivity screen = BrowserActivityTest.start();
        View add = Ui.view(screen, Ui.text(R.string.favorite_add));
        add.requestRectangleOnScreen(new Rect(0, 0, add.getWidth(), add.getHeight()), true);
        assertTrue(add.getGlobalVisibleRect(new Rect()));
    }

    /** Chooses import or export in the bookmarks' transfer menu and picks document. */
    private static void transfer(BrowserActivity screen, int action, Uri document)
            throws InterruptedException {
        BrowserActivityTest.menu(screen, R.string.bookmarks);
        // The bookmarks dialog's neutral button opens the transfer menu of import and export.
        Ui.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        Ui.choose(action);
        // Cleared so the wait below ends on this transfer's toast and not on an earlier one. The
        // picker's result then reaches onActivityResult, which hands it to BookmarkUi.
        ShadowToast.reset();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(document));
        // The file is read or written on BookmarkUi's own thread, which then posts its toast.
        Ui.await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test public void bookmarkFilesImportThroughThePickerAndExportBack() throws Exception {
        BrowserActivity screen = BrowserActivityTest.start();
        ShadowContentResolver resolver = shadowOf(screen.getApplicationContext().getContentResolver());
        Uri imported = Uri.parse("content://documents/imported.html");
        // Four links: A, a duplicate of A by host case and default port, a javascript: link and B.
        // Only A and B are kept, which gives "2 bookmarks imported", and A keeps its first title
        // instead of "Again".
        resolver.registerInputStream(imported, new ByteArrayInputStream(("<DL><p>"
                + "<DT><A HREF=\"https://a.example/\">A</A><DT><A HREF=\"https://A.example:443/\">Again</A>"
                + "<DT><A HREF=\"javascript:alert(1)\">Bad</A><DT><A HREF=\"https://b.example/\">B</A>")
                .getBytes(StandardCharsets.UTF_8)));
        transfer(screen, R.string.bookmark_import, imported);
        assertEquals("2 bookmarks imported", ShadowToast.getTextOfLatestToast());
        BrowserActivityTest.menu(screen, R.string.bookmarks);
        // Each item shows the title, a line break, then the URL.
        assertEquals(List.of("A\n" + A, "B\n" + B), Ui.items());

        Uri exported = Uri.parse("content://documents/exported.html");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        resolver.registerOutputStream(exported, file);
        transfer(screen, R.string.bookmark_export, exported);
        assertEquals(Ui.text(R.string.bookmark_exported), ShadowToast.getTextOfLatestToast());
        // Reading the exported file back gives the same two pages in list order, with their
        // titles.
        assertEquals(List.of("A", "B"), BookmarkFile.read(new ByteArrayInputStream(file.toByteArray()))
                .stream().map(PageEntry::label).toList());
    }
}
