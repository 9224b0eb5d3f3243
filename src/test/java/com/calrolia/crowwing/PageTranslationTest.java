/*
 * Runs page translation on the private screen by picking English to Spanish from page tools, then
 * plays the page's part by answering each evaluated script through the WebView shadow's last
 * callback. The first script reads the texts; the JSON envelope it is answered with decides
 * whether an apply script follows, and the count returned by apply picks the done or partial
 * toast. The restore script removes the credit line.
 */
package com.calrolia.crowwing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Translation through the private screen's page tools, the page answering for the asset. */
@RunWith(RobolectricTestRunner.class)
public class PageTranslationTest {
    private PrivateBrowserActivity screen;
    private WebView web;

    @Before public void openPrivatePage() {
        // An English private screen, idled so that its start page and views are in place.
        screen = PrivateBrowserActivityTest.start(false);
        Ui.idle();
        web = Ui.first(screen, WebView.class);
    }

    /** Chooses English to Spanish from page tools and answers the asset's read call. */
    private String translate(String envelope) {
        Ui.click(screen, R.string.page_tools);
        Ui.choose(R.string.translate_page);
        Ui.choose(R.string.translation_to_spanish);
        // The read script calls the asset with "read", a 36-character UUID-form token and null.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .matches("(?s).*\\)\\(\"read\",\"[0-9a-f-]{36}\",null\\)"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(envelope);
        Ui.idle();
        // Whatever script the answer led to, normally the apply call carrying the translations.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private void answer(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        Ui.idle();
    }

    @Test public void translatesThePageAndOriginalRestoresIt() {
        String apply = translate("{\"texts\":[\"Hello\",\"World\"],\"limited\":false}");
        assertTrue(apply, apply.contains("\"apply\"") && apply.endsWith(
                ",[\"[en>es] Hello\",\"[en>es] World\"])"));
        // Answering 2 of the 2 texts applied gives the done toast and shows the translation
        // credit.
        answer("2");
        assertEquals(Ui.text(R.string.translation_done), ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.texts(screen).contains(Ui.text(R.string.translation_credit)));
        Ui.click(screen, R.string.translation_original);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(")(\"restore\","));
        answer("null");
        assertFalse(Ui.texts(screen).contains(Ui.text(R.string.translation_credit)));
    }

    @Test public void pagesThatCannotBeTranslatedSaySo() {
        // 241 texts with no limited field, and text that is not JSON, both end in the failed
        // toast.
        translate("{\"texts\":[" + "\"crow\",".repeat(240) + "\"crow\"]}");
        assertEquals(Ui.text(R.string.translation_failed), ShadowToast.getTextOfLatestToast());
        translate("not json");
        assertEquals(Ui.text(R.string.translation_failed), ShadowToast.getTextOfLatestToast());
        // An empty list of texts gives the empty toast instead of an apply call.
        translate("{\"texts\":[],\"limited\":false}");
        assertEquals(Ui.text(R.string.translation_empty), ShadowToast.getTextOfLatestToast());
        translate("{\"texts\":[\"Hello\",\"World\"],\"limited\":false}");
        // Only 1 of the 2 texts applied gives the partial toast.
        answer("1");
        assertEquals(Ui.text(R.string.translation_partial), ShadowToast.getTextOfLatestToast());
    }
}
