/*
 * A private browsing screen whose WebView uses its own data directory. onCreate builds the view
 * tree, sets the directory suffix once per process, and asks WebStorageCompat to delete browsing
 * data. Only that deletion's completion callback creates the WebView and loads the private search
 * page. Navigation, the page tools menu, the find bar and translation all act on the current web
 * field, and deferred lambdas compare a captured WebView against it so they ignore a replaced or
 * destroyed page. Ending the session destroys the WebView, deletes browsing data again, and
 * finishes and removes the task only once deletion completes.
 */
package com.calrolia.crowwing;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A single private browsing session using its own WebView data directory,
 * whose browsing data is cleared before the page opens and when it ends.
 */
public final class PrivateBrowserActivity extends Activity {
    /**
     * Opaque ARGB colours shared by the shell, the address panel, the text and icon tints, and the
     * title.
     */
    private static final int BACKGROUND = 0xFF0B0B0D;
    private static final int PANEL = 0xFF21181D;
    private static final int TEXT = 0xFFF7F5F5;
    private static final int ACCENT = 0xFFFF666A;
    /**
     * Intent extras that are read once, in onCreate and buildLayout; both default to false when
     * absent.
     */
    static final String EXTRA_SPANISH = "com.calrolia.crowwing.PRIVATE_SEARCH_SPANISH";
    static final String EXTRA_BOTTOM_ADDRESS =
            "com.calrolia.crowwing.PRIVATE_BOTTOM_ADDRESS";
    // WebView binds a data directory to its process once, so the suffix is
    // set only the first time a private session is created.
    private static boolean hasDataDirectory;

    private WebView web;
    private FrameLayout page;
    private TextView status;
    private EditText address;
    private Button go;
    private ImageButton tools;
    private LinearLayout findContainer;
    private FindBar findBar;
    private final ContentBlocker blocker = new ContentBlocker(null);
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread while the UI
     * thread rewrites it on every navigation.
     */
    private volatile String blockingSite;
    private PageTranslation translation;
    private boolean spanish;
    /**
     * True only when DELETE_BROWSING_DATA is supported; endSession and onDestroy use it to decide
     * whether to clear data at all.
     */
    private boolean canClear;
    /**
     * Set once an end has started, so later taps, render crashes and the pending page creation all
     * turn into no-ops.
     */
    private boolean closing;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        spanish = getIntent().getBooleanExtra(EXTRA_SPANISH, false);
        translation = new PageTranslation(this);
        // Exclude this surface from screenshots and recents thumbnails.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        buildLayout();
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // setDataDirectorySuffix throws IllegalStateException once any WebView in the process is
        // initialised, so the flag is set only after the call succeeds.
        try {
            if (!hasDataDirectory) {
                WebView.setDataDirectorySuffix("cw-private");
                hasDataDirectory = true;
            }
            canClear = WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA);
            // An unsupported feature is sent to the same catch as a failing suffix call, so both
            // cases leave the unavailable status with the controls disabled.
            if (!canClear) throw new RuntimeException();
            // Remove any leftover data first. The visible page is created only
            // after the provider reports that clearing has completed.
            clearData(this::showPrivatePage);
        } catch (RuntimeException ignored) {
            // showPrivatePage never runs on this path, so address, go and tools keep the disabled
            // state that buildLayout gave them.
            canClear = false;
            status.setText(R.string.private_unavailable);
        }
    }

    private void buildLayout() {
        // With the bottom layout the order becomes title bar, status, notice, page, find bar, then
        // the address bar, and the tools button moves into that bar.
        final boolean bottomAddress =
                getIntent().getBooleanExtra(EXTRA_BOTTOM_ADDRESS, false);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(BACKGROUND);
        shell.setFocusableInTouchMode(true);
        // From API 35 the window draws edge to edge, so the shell pads itself by the system bar,
        // cutout and keyboard insets and passes the insets on unconsumed.
        if (Build.VERSION.SDK_INT >= 35) {
            shell.setOnApplyWindowInsetsListener((view, rootInsets) -> {
                Insets insets = rootInsets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() |
                                WindowInsets.Type.ime());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return rootInsets;
            });
        }

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), 0, dp(8), 0);
        TextView title = new TextView(this);
        title.setText(R.string.private_session);
        title.setTextColor(ACCENT);
        title.setTextSize(19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setAccessibilityHeading(true);
        // Zero width with weight 1 lets the title take all spare width, which pushes the tools and
        // end buttons to the right edge.
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tools = new ImageButton(this);
        tools.setImageResource(R.drawable.ic_menu);
        tools.setImageTintList(ColorStateList.valueOf(TEXT));
        tools.setBackgroundColor(Color.TRANSPARENT);
        tools.setContentDescription(getString(R.string.page_tools));
        // Disabled until a WebView exists; showPrivatePage enables it and destroyPage disables it
        // again.
        tools.setEnabled(false);
        tools.setOnClickListener(view -> showPageTools());
        if (!bottomAddress)
            top.addView(tools, new LinearLayout.LayoutParams(dp(48), dp(48)));
        Button end = new Button(this);
        end.setText(R.string.private_end);
        end.setOnClickListener(view -> endSession());
        top.addView(end);
        shell.addView(top);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), 0, dp(8), 0);
        bar.setBackgroundColor(PANEL);
        address = new EditText(this);
        address.setTextColor(TEXT);
        address.setHintTextColor(BrowserTheme.CLASSIC.muted);
        address.setHint(R.string.address_hint);
        // A private session keeps no saved state or autofill for the address.
        address.setSaveEnabled(false);
        address.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        address.setSingleLine();
        address.setTextDirection(View.TEXT_DIRECTION_LTR);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setImeOptions(EditorInfo.IME_ACTION_GO
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        address.setSelectAllOnFocus(true);
        address.setEnabled(false);
        // Handles both the soft keyboard's Go action and a hardware Enter key-down; for soft
        // keyboard actions the event can be null, so it is checked first.
        address.setOnEditorActionListener((editor, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                navigate();
                return true;
            }
            return false;
        });
        // Zero width with weight 1 gives the field all the width left after the 48dp go button
        // and, in the bottom layout, the tools button.
        bar.addView(address, new LinearLayout.LayoutParams(0, dp(48), 1));
        go = new Button(this);
        go.setContentDescription(getString(R.string.open_address));
        go.setText("\u2192");
        go.setMinWidth(dp(48));
        go.setMinimumWidth(dp(48));
        go.setEnabled(false);
        go.setOnClickListener(view -> navigate());
        bar.addView(go, new LinearLayout.LayoutParams(dp(48), dp(48)));
        if (bottomAddress) {
            bar.addView(tools, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            shell.addView(bar);
        }

        status = new TextView(this);
        status.setText(R.string.private_preparing);
        status.setTextColor(TEXT);
        status.setPadding(dp(12), dp(9), dp(12), dp(9));
        // Status changes such as preparing, ready and clearing are announced by accessibility
        // services without interrupting them.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        shell.addView(status);
        // Notice for a user-requested translation of the current page.
        shell.addView(translation.buildNotice(BrowserTheme.CLASSIC,
                () -> web), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        findContainer = new LinearLayout(this);
        findContainer.setOrientation(LinearLayout.VERTICAL);
        if (!bottomAddress)
            shell.addView(findContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page = new FrameLayout(this);
        shell.addView(page, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (bottomAddress) {
            shell.addView(findContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            shell.addView(bar);
        }
        setContentView(shell);
        // The shell, being focusable in touch mode, takes the initial focus so the address field
        // does not start focused with the keyboard open.
        shell.requestFocus();
    }

    private void showPrivatePage() {
        // The deletion callback can arrive after the session ended or the activity was destroyed;
        // creating a WebView then would leave an orphan.
        if (closing || isDestroyed()) return;
        try {
            web = BrowserWebView.create(this);
            WebSettings settings = web.getSettings();
            // The private session leaves no local cache copy.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Nothing from the page is passed to the autofill service.
            web.setSaveEnabled(false);
            web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            web.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(
                        WebView view, WebResourceRequest request) {
                    // Runs off the UI thread, so it reads the volatile site only once per request.
                    return blocker.intercept(blockingSite, request);
                }

                @Override public boolean shouldOverrideUrlLoading(
                        WebView view, WebResourceRequest request) {
                    // Returning true cancels a main-frame load whose URL WebAddress.webUrl
                    // rejects; subframe requests and accepted URLs load normally.
                    return request.isForMainFrame()
                            && WebAddress.webUrl(request.getUrl().toString()) == null;
                }

                @Override public void onPageStarted(
                        WebView view, String url, Bitmap icon) {
                    // Callbacks from a WebView that destroyPage already replaced are ignored.
                    if (view != web) return;
                    blockingSite = ContentBlocker.site(WebAddress.webUrl(url));
                    closeFind();
                    translation.documentChanged(view);
                }

                @Override public void doUpdateVisitedHistory(
                        WebView view, String url, boolean reload) {
                    // Keep the new document's address visible without recording
                    // it in any history.
                    if (!address.hasFocus() && WebAddress.webUrl(url) != null)
                        address.setText(WebAddress.isPrivateSearchPage(url) ? "" : url);
                }

                @Override public boolean onRenderProcessGone(
                        WebView view, RenderProcessGoneDetail detail) {
                    // End the whole session instead of recreating the page.
                    endSession();
                    // Returning true marks the renderer crash as handled, so the app process is
                    // not killed; endSession then destroys this WebView.
                    return true;
                }
            });
            page.addView(web, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            status.setText(R.string.private_ready);
            address.setEnabled(true);
            go.setEnabled(true);
            tools.setEnabled(true);
            // Set before loadUrl so requests issued before onPageStarted already use the search
            // site's blocking rules.
            blockingSite = ContentBlocker.site(WebAddress.PRIVATE_SEARCH);
            web.loadUrl(WebAddress.PRIVATE_SEARCH + "?app=1"
                    + (spanish ? "&lang=es" : ""));
        } catch (RuntimeException unavailable) {
            destroyPage();
            status.setText(R.string.private_unavailable);
        }
    }

    private void navigate() {
        if (web == null) return;
        String value = address.getText().toString().trim();
        // Input that WebAddress.link accepts loads directly; anything else is a search, rejected
        // when it is longer than 200 characters or searchOrAddress returns null.
        String direct = WebAddress.link(value);
        if (direct == null && (value.length() > 200
                || WebAddress.searchOrAddress(value) == null)) {
            address.setError(getString(R.string.invalid_address));
            return;
        }
        // The keyboard is hidden and focus dropped first, so doUpdateVisitedHistory may later
        // write the new address into the field.
        hideKeyboard();
        if (direct == null) {
            blockingSite = ContentBlocker.site(WebAddress.PRIVATE_SEARCH);
            address.setText("");
            // The query goes in a POST body, not the URL; for example "crow news" in English
            // becomes q=crow%20news&app=1&lang=en.
            String body = "q=" + Uri.encode(value) + "&app=1&lang=" + (spanish ? "es" : "en");
            web.postUrl(WebAddress.PRIVATE_SEARCH,
                    body.getBytes(StandardCharsets.UTF_8));
        } else {
            address.setText(direct);
            blockingSite = ContentBlocker.site(direct);
            web.loadUrl(direct);
        }
    }

    private void showPageTools() {
        // Captured so that menu actions running later do nothing if the page has since been
        // destroyed or replaced.
        WebView target = web;
        if (target == null || closing) return;
        hideKeyboard();
        closeFind();
        List<BrowserMenu.Item> items = new ArrayList<>();
        items.add(new BrowserMenu.Item(R.string.find_in_page, () -> {
            if (target != web) return;
            findBar = new FindBar(this, BrowserTheme.CLASSIC, target, this::closeFind);
            findContainer.addView(findBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            findBar.focusQuery();
        }));
        items.add(new BrowserMenu.Item(translation.label(target),
                () -> translation.choose(target, () ->
                        target == web && !closing)));
        // Captured with the menu, so the pause toggle only applies while the same site is still
        // loaded, and a reload makes the new setting take effect.
        String pageSite = blockingSite;
        if (pageSite != null) {
            items.add(new BrowserMenu.Item(blocker.isPaused(pageSite)
                    ? R.string.blocking_resume : R.string.blocking_pause, () -> {
                if (target == web && pageSite.equals(blockingSite)) {
                    blocker.toggle(pageSite);
                    target.reload();
                }
            }));
        }
        BrowserMenu.show(this, R.string.page_tools, items);
    }

    private void closeFind() {
        FindBar bar = findBar;
        if (bar == null) return;
        // The field is cleared before close(), so if the bar's close calls back into closeFind
        // that call returns at once and the bar is removed only once.
        findBar = null;
        bar.close();
        findContainer.removeView(bar);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(address.getWindowToken(), 0);
        // Clearing focus matters for handleBack, which checks address focus before falling through
        // to page history.
        address.clearFocus();
    }

    /**
     * Back resolves in order: close the find bar, dismiss the keyboard, go back in page history,
     * and only then end the session.
     */
    private void handleBack() {
        if (findBar != null) {
            closeFind();
        } else if (address.hasFocus()) {
            hideKeyboard();
        } else if (web != null && web.canGoBack()) {
            // Back navigation stays inside this private page.
            web.goBack();
        } else {
            endSession();
        }
    }

    @Override public void onBackPressed() {
        // From API 33 the dispatcher callback handles back; super is never called, so the default
        // finish can't bypass the data clearing.
        if (Build.VERSION.SDK_INT < 33) handleBack();
    }

    private void clearData(Runnable complete) {
        WebStorage storage = WebStorage.getInstance();
        // The completion runnable is called when the provider reports the deletion finished; a
        // RuntimeException here is caught by every caller.
        WebStorageCompat.deleteBrowsingData(storage, complete);
    }

    private void destroyPage() {
        WebView current = web;
        if (current == null) return;
        // The field is nulled first, so client callbacks and menu lambdas comparing against web
        // ignore this WebView from now on.
        web = null;
        tools.setEnabled(false);
        blockingSite = null;
        closeFind();
        translation.documentChanged(current);
        page.removeView(current);
        try {
            current.stopLoading();
            current.clearHistory();
        } catch (RuntimeException ignored) {
        } finally {
            // Destroyed in finally, so the WebView is released even if stopLoading or clearHistory
            // throws.
            current.destroy();
        }
    }

    private void endSession() {
        if (closing) return;
        // Set before anything else, so a second End tap or a render crash during clearing returns
        // at the guard.
        closing = true;
        hideKeyboard();
        address.setText("");
        address.setEnabled(false);
        go.setEnabled(false);
        // Destroy the page and clear browsing data; finish and remove the
        // recents task only after the provider has confirmed completion.
        destroyPage();
        if (canClear) {
            status.setText(R.string.private_clearing);
            try {
                // finishAndRemoveTask also drops the session from recents, but only after the
                // deletion completes.
                clearData(this::finishAndRemoveTask);
            } catch (RuntimeException ignored) {
                // Resetting the flag lets the user press End again to retry; the page is already
                // destroyed, so the retry only repeats the clearing.
                closing = false;
                status.setText(R.string.private_clear_failed);
            }
        } else {
            // Without deletion support nothing can be cleared, so the task is removed at once.
            finishAndRemoveTask();
        }
    }

    @Override protected void onDestroy() {
        translation.cancel();
        // Destroyed without ending the session: still request clearing. The
        // callback does nothing since the activity may already be gone.
        if (canClear && !closing) {
            destroyPage();
            try {
                clearData(() -> { });
            } catch (RuntimeException ignored) {
            }
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(48) gives 132
        // and dp(9) gives round(24.75) = 25.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
