/*
 * Drives the main browser screen through Robolectric as a user would, by typing into its address
 * field, picking rows from its menu dialogs and reading back what the WebView shadow last loaded.
 * The static helpers start, type, menu, loaded and shell are also called from HistoryTest. Several
 * tests build a second screen with start() after changing something on the first, to check that
 * tabs, groups, closed pages, blocking pauses, theme and address position are kept between
 * screens.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Creates, starts and resumes a fresh BrowserActivity; a second call in the same test builds a
     * new screen over the same application data.
     */
    static BrowserActivity start() {
        return Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    /**
     * Fills the first shown EditText, the address field, and sends the GO editor action the
     * keyboard would send.
     */
    static void type(BrowserActivity screen, String text) {
        EditText address = Ui.first(screen, EditText.class);
        address.setText(text);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * Opens the menu button and picks the row with the given label from the dialog it shows; both
     * steps idle the main looper.
     */
    static void menu(BrowserActivity screen, int item) {
        Ui.click(screen, R.string.menu);
        Ui.choose(item);
    }

    /**
     * The URL most recently handed to the first shown WebView, whichever tab that is.
     */
    static String loaded(BrowserActivity screen) {
        return shadowOf(Ui.first(screen, WebView.class)).getLastLoadedUrl();
    }

    static ViewGroup shell(BrowserActivity screen) {
        // The first child of the activity's content frame, that is, the root view the screen set
        // as its content.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void typedAddressesAndWordsOpenPagesAndBlankInputIsRefused() {
        BrowserActivity screen = start();
        type(screen, "example.org/news");
        assertEquals("https://example.org/news", loaded(screen));
        type(screen, "crow news");
        // Input that is not an address becomes a search at CROW_SEARCH: "crow news" is sent as
        // q=crow+news with engine=google.
        assertEquals(WebAddress.CROW_SEARCH + "?engine=google&q=crow+news", loaded(screen));
        type(screen, "  ");
        assertEquals(Ui.text(R.string.invalid_address),
                Ui.first(screen, EditText.class).getError().toString());
        WebView web = Ui.first(screen, WebView.class);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(
                web, ContentBlockerTest.request("intent://scan", true)));
        // The back row only calls goBack when the shadow reports there is history, so that is set
        // first.
        shadowOf(web).setCanGoBack(true);
        menu(screen, R.string.back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        Ui.click(screen, R.string.home);
        // The home button hides the page view.
        assertFalse(web.isShown());
    }

    /**
     * Resources resolve in Spanish, which adds lang=es in front of the engine parameter.
     */
    @Config(qualifiers = "es")
    @Test public void wordsAreSearchedInSpanishWhenTheLocaleIsSpanish() {
        BrowserActivity screen = start();
        type(screen, "cuervos");
        assertEquals(WebAddress.CROW_SEARCH + "?lang=es&engine=google&q=cuervos", loaded(screen));
    }

    @Test public void tabsRecentlyClosedAndGroupsComeBackWithTheScreen() {
        BrowserActivity screen = start();
        type(screen, "a.example");
        menu(screen, R.string.tab_group);
        ((EditText) shadowOf(Ui.dialog()).getView()).setText("  Local news  ");
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        menu(screen, R.string.new_tab);
        type(screen, "b.example");
        menu(screen, R.string.new_tab);
        type(screen, "c.example");
        menu(screen, R.string.close_tab);

        // Tab a is in the group, b and c are open, and c has just been closed, which puts it under
        // recently closed.
        BrowserActivity again = start();
        // The reopened screen selects b, the tab left in front after c was closed.
        assertEquals("https://b.example", loaded(again));
        menu(again, R.string.tabs);
        // A grouped tab is listed with its group's name and a colon in front of its address.
        assertEquals(List.of("Local news: https://a.example", "https://b.example"), Ui.items());
        menu(again, R.string.recently_closed);
        Ui.choose("https://c.example");
        assertEquals("https://c.example", loaded(again));
        menu(again, R.string.recently_closed);
        // Reopening a closed page removes it from the recently closed list.
        assertTrue(Ui.items().isEmpty());
        // With a, b and the reopened c there are three tabs, so this loop opens MAX_TABS - 3 more
        // and reaches the limit exactly; the next new tab is refused with a toast.
        for (int tab = 3; tab < BrowserSession.MAX_TABS; tab++) menu(again, R.string.new_tab);
        menu(again, R.string.new_tab);
        assertEquals(Ui.text(R.string.tab_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test public void pageToolsOpenFindAndKeepABlockingPauseForTheNextScreen() {
        BrowserActivity screen = start();
        type(screen, "news.example");
        menu(screen, R.string.page_tools);
        Ui.choose(R.string.find_in_page);
        // Exactly one find bar is shown inside the screen's root view.
        assertEquals(1, Ui.all(shell(screen), FindBar.class).size());
        menu(screen, R.string.page_tools);
        Ui.choose(R.string.blocking_pause);
        WebView web = Ui.first(screen, WebView.class);
        // With blocking paused for news.example, an ad request that would otherwise be blocked is
        // let through, so null is returned.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(
                web, ContentBlockerTest.request("https://doubleclick.net/ad", false)));
        // A newly started screen offers resume instead of pause, which shows the pause outlived
        // the first screen.
        menu(start(), R.string.page_tools);
        assertTrue(Ui.items().contains(Ui.text(R.string.blocking_resume)));
    }

    @Test public void theChosenThemeAppliesWhenTheScreenIsCreatedAgain() {
        menu(start(), R.string.appearance);
        Ui.choose(R.string.appearance_dark);
        BrowserActivity again = start();
        assertEquals(R.style.CrowWingNight, again.getThemeResId());
        // The dark theme is applied both as the activity theme and as the root view's background
        // colour.
        assertEquals(BrowserTheme.DARK.background,
                ((ColorDrawable) shell(again).getBackground()).getColor());
    }

    @Test public void theBottomAddressBarIsKeptAndHandedToThePrivateSession() {
        menu(start(), R.string.address_position);
        Ui.choose(R.string.address_bottom);
        BrowserActivity again = start();
        ViewGroup shell = shell(again);
        // The address field's container is the root view's last child, so the bar sits at the
        // bottom.
        assertSame(shell.getChildAt(shell.getChildCount() - 1),
                Ui.first(again, EditText.class).getParent());
        menu(again, R.string.private_session);
        assertTrue(shadowOf(again).getNextStartedActivity()
                .getBooleanExtra(PrivateBrowserActivity.EXTRA_BOTTOM_ADDRESS, false));
    }

    @Test public void aLongPressedLinkOpensResolvedInANewTab() {
        BrowserActivity screen = start();
        type(screen, "a.example/dir/page");
        WebView web = Ui.first(screen, WebView.class);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "../x"));
        // Robolectric's WebView provider never hands a long press on to the listener.
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        Ui.choose(R.string.open_link);
        assertEquals("https://a.example/x", loaded(screen));
        menu(screen, R.string.tabs);
        // The link opens as a new tab after the page it came from, and that new tab is the one
        // loaded.
        assertEquals(List.of("https://a.example/dir/page", "https://a.example/x"), Ui.items());
    }
}
