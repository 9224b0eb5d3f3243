/*
 * Drives the private browsing screen: it clears cookies on start, opens a private search page in
 * the chosen language, loads typed addresses, and clears data again when the session ends. Back is
 * sent through the OnBackInvokedCallback, which handles the find bar, the focused keyboard, page
 * history and finally the screen itself, in that order.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PrivateBrowserActivityTest {
    @Before public void backAsTheManifestOptsIn() {
        // Robolectric's package parser skips the manifest's enableOnBackInvokedCallback.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
    }

    /**
     * The Spanish extra chooses the language of the private search page.
     */
    static PrivateBrowserActivity start(boolean spanish) {
        return Robolectric.buildActivity(PrivateBrowserActivity.class, new Intent()
                .putExtra(PrivateBrowserActivity.EXTRA_SPANISH, spanish)).setup().get();
    }

    @Test public void privateSessionClearsDataOpensSearchLoadsLinksAndEndsCleared() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://a.example", "id=1");
        PrivateBrowserActivity screen = start(true);
        // The cookie set before start is gone once the screen is up.
        assertNull(cookies.getCookie("https://a.example"));
        WebView web = Ui.first(screen, WebView.class);
        // The start page is PRIVATE_SEARCH with app=1 and, here, lang=es.
        assertEquals(WebAddress.PRIVATE_SEARCH + "?app=1&lang=es", shadowOf(web).getLastLoadedUrl());
        assertTrue(Ui.texts(screen).contains(Ui.text(R.string.private_ready)));
        EditText address = Ui.first(screen, EditText.class);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, shadowOf(web).getLastLoadedUrl(), false);
        // Visiting the private start page leaves the address field empty instead of showing its
        // URL.
        assertEquals("", address.getText().toString());

        address.setText("example.org/news");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org/news", shadowOf(web).getLastLoadedUrl());
        address.setText(" ");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Ui.text(R.string.invalid_address), address.getError().toString());

        cookies.setCookie("https://a.example", "id=2");
        Ui.view(screen, Ui.text(R.string.private_end)).performClick();
        // Ending destroys the WebView at once but does not finish the screen yet.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(screen.isFinishing());
        // The clearing and the finish happen once the main looper runs, so the cookie set just
        // before ending is gone too.
        Ui.idle();
        assertNull(cookies.getCookie("https://a.example"));
        assertTrue(screen.isFinishing());
    }

    @Test public void backClosesFindThenKeyboardThenGoesBackThenEnds() {
        PrivateBrowserActivity screen = start(false);
        Ui.idle();
        WebView web = Ui.first(screen, WebView.class);
        Ui.click(screen, R.string.page_tools);
        Ui.choose(R.string.find_in_page);
        // The first back only closes the find bar.
        Ui.back(screen);
        assertTrue(Ui.all(screen.getWindow().getDecorView(), FindBar.class).isEmpty());
        EditText address = Ui.first(screen, EditText.class);
        address.requestFocus();
        // The next back only clears focus from the address field.
        Ui.back(screen);
        assertFalse(address.hasFocus());
        shadowOf(web).setCanGoBack(true);
        // With page history, back goes back once and the screen stays open; without it, back
        // finishes the screen.
        Ui.back(screen);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowOf(web).setCanGoBack(false);
        Ui.back(screen);
        assertTrue(screen.isFinishing());
    }
}
