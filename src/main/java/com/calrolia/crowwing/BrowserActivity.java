/*
 * The launcher screen. One WebView serves every tab of the session: a tab is the page it shows,
 * or null for the home view, and switching tabs loads the selected tab's page. The tabs, the
 * recently closed pages, the group names and the selected index are saved after each change and
 * on pause, and come back when the screen is created again. The home view shows the bookmarked
 * favorites, and each visit goes into the history. The theme and the address bar's position are
 * kept in preferences and applied by recreating the screen.
 */
package com.calrolia.crowwing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class BrowserActivity extends Activity {
    /** Preference keys: the appearance id handed to BrowserTheme.resolve, and the bar position. */
    private static final String THEME = "theme", BOTTOM_ADDRESS = "bottom_address";

    private SharedPreferences preferences;
    private BrowserTheme theme;
    private boolean spanish, bottomAddress;
    private BrowserSession session;
    /** Tabs and groups run parallel; a null tab shows the home view. */
    private final List<PageEntry> tabs = new ArrayList<>(), closed = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private int selected;
    private ContentBlocker blocker;
    private BookmarkStore bookmarks;
    private BookmarkUi bookmarkUi;
    private BrowserHistory history;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread while the UI
     * thread rewrites it on every navigation.
     */
    private volatile String blockingSite;
    private PageTranslation translation;
    private WebView web;
    private LinearLayout home;
    private EditText address;
    private LinearLayout findContainer;
    private FindBar findBar;

    @Override protected void onCreate(Bundle saved) {
        preferences = getSharedPreferences("browser", MODE_PRIVATE);
        theme = BrowserTheme.resolve(preferences.getString(THEME, "system"),
                getResources().getConfiguration());
        // The theme applies only when set before the window is created.
        setTheme(theme.style);
        super.onCreate(saved);
        spanish = "es".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
        bottomAddress = preferences.getBoolean(BOTTOM_ADDRESS, false);
        blocker = new ContentBlocker(preferences);
        session = new BrowserSession(preferences);
        translation = new PageTranslation(this);
        bookmarks = new BookmarkStore(preferences);
        // Opened bookmarks load in the selected tab; every change redraws the home favorites.
        bookmarkUi = new BookmarkUi(this, bookmarks, this::open, this::refreshHome);
        history = BrowserHistory.get(this);
        buildLayout();
        if (theme.light) {
            int icons = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            getWindow().getInsetsController().setSystemBarsAppearance(icons, icons);
        }
        restoreSession();
        showTab();
    }

    private void buildLayout() {
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(theme.background);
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

        // The bar holds home, the address field and the menu, at the top or at the bottom.
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), 0, dp(4), 0);
        bar.setBackgroundColor(theme.surface);
        bar.addView(iconButton(R.drawable.ic_home, R.string.home, this::goHome),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        address = new EditText(this);
        address.setTextColor(theme.text);
        address.setHintTextColor(theme.muted);
        address.setHint(R.string.address_hint);
        address.setSingleLine();
        address.setTextDirection(View.TEXT_DIRECTION_LTR);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setSelectAllOnFocus(true);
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
        bar.addView(address, new LinearLayout.LayoutParams(0, dp(48), 1));
        bar.addView(iconButton(R.drawable.ic_menu, R.string.menu, this::showMenu),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        if (!bottomAddress) shell.addView(bar);

        shell.addView(translation.buildNotice(theme, () -> web), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        findContainer = new LinearLayout(this);
        findContainer.setOrientation(LinearLayout.VERTICAL);
        if (!bottomAddress)
            shell.addView(findContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout page = new FrameLayout(this);
        web = BrowserWebView.create(this);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Runs off the UI thread, so it reads the volatile site only once per request.
                return blocker.intercept(blockingSite, request);
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Returning true cancels a main-frame load whose URL WebAddress.webUrl rejects.
                return request.isForMainFrame()
                        && WebAddress.webUrl(request.getUrl().toString()) == null;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                blockingSite = ContentBlocker.site(WebAddress.webUrl(url));
                closeFind();
                translation.documentChanged(view);
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // The selected tab follows the page, which shows it even when back or forward
                // left the home view.
                PageEntry entry = PageEntry.from(url, view.getTitle());
                if (entry == null) return;
                history.record(entry);
                setTab(entry);
                if (!address.hasFocus()) address.setText(entry.url);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView view, String title) {
                PageEntry entry = PageEntry.from(view.getUrl(), title);
                if (entry == null) return;
                history.updateTitle(entry);
                PageEntry tab = tabs.get(selected);
                if (tab != null && tab.url.equals(entry.url)) setTab(entry);
            }
        });
        web.setOnLongClickListener(view -> showLinkMenu());
        page.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setGravity(Gravity.CENTER_HORIZONTAL);
        home.setPadding(dp(16), dp(32), dp(16), dp(16));
        // Scrolls, so that every favorite and the add button stay in reach on a short screen.
        ScrollView homeScroll = new ScrollView(this);
        homeScroll.addView(home);
        page.addView(homeScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshHome();
        shell.addView(page, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (bottomAddress) {
            shell.addView(findContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            shell.addView(bar);
        }
        setContentView(shell);
        // The shell takes the initial focus so the address field does not open the keyboard.
        shell.requestFocus();
    }

    /**
     * The home view: the theme's crow, then the favorites, each opened by a tap and offered its
     * options by a long press, then the button that adds one.
     */
    private void refreshHome() {
        home.removeAllViews();
        ImageView crow = new ImageView(this);
        crow.setImageResource(theme.crow);
        home.addView(crow, new LinearLayout.LayoutParams(dp(96), dp(96)));
        for (PageEntry favorite : bookmarks.favorites()) {
            TextView row = new TextView(this);
            row.setText(favorite.label());
            row.setTextColor(theme.text);
            row.setTextSize(16);
            row.setSingleLine();
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            row.setOnClickListener(view -> open(favorite.url));
            row.setOnLongClickListener(view -> {
                bookmarkUi.showOptions(favorite);
                return true;
            });
            home.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button add = new Button(this);
        add.setText(R.string.favorite_add);
        add.setOnClickListener(view -> bookmarkUi.addFavorite());
        home.addView(add);
    }

    private ImageButton iconButton(int icon, int description, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(theme.text));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(getString(description));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void navigate() {
        String url = WebAddress.crowSearchOrAddress(address.getText().toString(), spanish);
        if (url == null) {
            address.setError(getString(R.string.invalid_address));
            return;
        }
        hideKeyboard();
        open(url);
    }

    /** Opens a page in the selected tab. */
    private void open(String url) {
        tabs.set(selected, PageEntry.from(url, ""));
        showTab();
    }

    private void goHome() {
        tabs.set(selected, null);
        showTab();
    }

    /** Shows the selected tab: the home view for a null tab, otherwise its page is loaded. */
    private void showTab() {
        closeFind();
        PageEntry tab = tabs.get(selected);
        setTab(tab);
        address.setText(tab == null ? "" : tab.url);
        if (tab == null) {
            web.stopLoading();
            blockingSite = null;
            translation.documentChanged(web);
        } else {
            // Set before loadUrl so requests issued before onPageStarted use the site's rules.
            blockingSite = ContentBlocker.site(tab.url);
            web.loadUrl(tab.url);
        }
    }

    private void setTab(PageEntry tab) {
        tabs.set(selected, tab);
        ((View) home.getParent()).setVisibility(tab == null ? View.VISIBLE : View.GONE);
        web.setVisibility(tab == null ? View.GONE : View.VISIBLE);
        saveSession();
    }

    private void showMenu() {
        hideKeyboard();
        BrowserMenu.show(this, R.string.menu, Arrays.asList(
                new BrowserMenu.Item(R.string.back, () -> {
                    if (web.canGoBack()) web.goBack();
                }),
                new BrowserMenu.Item(R.string.forward, () -> {
                    if (web.canGoForward()) web.goForward();
                }),
                new BrowserMenu.Item(R.string.reload, () -> {
                    if (tabs.get(selected) != null) web.reload();
                }),
                new BrowserMenu.Item(R.string.new_tab, () -> addTab(null)),
                new BrowserMenu.Item(R.string.tabs, this::showTabs),
                new BrowserMenu.Item(R.string.close_tab, this::closeTab),
                new BrowserMenu.Item(R.string.recently_closed, () -> choose(R.string.recently_closed,
                        closed.stream().map(PageEntry::label).toArray(String[]::new),
                        index -> addTab(closed.get(index)))),
                new BrowserMenu.Item(R.string.tab_group, this::editGroup),
                new BrowserMenu.Item(R.string.bookmark, () -> {
                    if (tabs.get(selected) == null) toast(R.string.open_page_first);
                    else bookmarkUi.save(tabs.get(selected));
                }),
                new BrowserMenu.Item(R.string.bookmarks, bookmarkUi::show),
                new BrowserMenu.Item(R.string.history,
                        () -> HistoryDialog.show(this, history, this::open)),
                new BrowserMenu.Item(R.string.page_tools, this::showPageTools),
                new BrowserMenu.Item(R.string.appearance, () -> BrowserMenu.show(
                        this, R.string.appearance, Arrays.asList(
                                setting(R.string.appearance_system, edit -> edit.putString(THEME, "system")),
                                setting(R.string.appearance_light, edit -> edit.putString(THEME, "light")),
                                setting(R.string.appearance_dark, edit -> edit.putString(THEME, "dark")),
                                setting(R.string.appearance_classic, edit -> edit.putString(THEME, "classic"))))),
                new BrowserMenu.Item(R.string.address_position, () -> BrowserMenu.show(
                        this, R.string.address_position, Arrays.asList(
                                setting(R.string.address_top, edit -> edit.putBoolean(BOTTOM_ADDRESS, false)),
                                setting(R.string.address_bottom, edit -> edit.putBoolean(BOTTOM_ADDRESS, true))))),
                new BrowserMenu.Item(R.string.private_session, () -> startActivity(
                        new Intent(this, PrivateBrowserActivity.class)
                                .putExtra(PrivateBrowserActivity.EXTRA_SPANISH, spanish)
                                .putExtra(PrivateBrowserActivity.EXTRA_BOTTOM_ADDRESS, bottomAddress)))));
    }

    /** A menu row that saves a setting and recreates the screen, which then applies it. */
    private BrowserMenu.Item setting(int label, Consumer<SharedPreferences.Editor> change) {
        return new BrowserMenu.Item(label, () -> {
            SharedPreferences.Editor edit = preferences.edit();
            change.accept(edit);
            edit.apply();
            recreate();
        });
    }

    /** Opens page, or the home view for null, in a new selected tab while fewer than MAX_TABS. */
    private void addTab(PageEntry page) {
        if (tabs.size() >= BrowserSession.MAX_TABS) {
            toast(R.string.tab_limit);
            return;
        }
        // A page reopened from recently closed leaves that list; remove matches it by identity.
        closed.remove(page);
        tabs.add(page);
        groups.add("");
        selected = tabs.size() - 1;
        showTab();
    }

    /** The closed tab's page goes first in recently closed; the last tab leaves a home tab. */
    private void closeTab() {
        PageEntry page = tabs.remove(selected);
        groups.remove(selected);
        if (page != null) {
            closed.add(0, page);
            if (closed.size() > BrowserSession.MAX_RECENTLY_CLOSED) closed.remove(closed.size() - 1);
        }
        if (tabs.isEmpty()) {
            tabs.add(null);
            groups.add("");
        }
        selected = Math.min(selected, tabs.size() - 1);
        showTab();
    }

    /** Lists the tabs, each after its group name, to switch to one. */
    private void showTabs() {
        String[] labels = new String[tabs.size()];
        for (int index = 0; index < labels.length; index++) {
            PageEntry tab = tabs.get(index);
            String group = groups.get(index);
            labels[index] = (group.isEmpty() ? "" : group + ": ")
                    + (tab == null ? getString(R.string.home) : tab.label());
        }
        choose(R.string.tabs, labels, index -> {
            selected = index;
            showTab();
        });
    }

    private void choose(int title, String[] labels, IntConsumer chosen) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(labels, (dialog, index) -> chosen.accept(index))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void editGroup() {
        EditText name = new EditText(this);
        name.setSingleLine();
        name.setHint(R.string.tab_group_hint);
        name.setText(groups.get(selected));
        new AlertDialog.Builder(this)
                .setTitle(R.string.tab_group)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.save_tab_group, (dialog, which) -> {
                    groups.set(selected, BrowserSession.groupName(name.getText().toString()));
                    saveSession();
                })
                .show();
    }

    private void showPageTools() {
        if (tabs.get(selected) == null) {
            toast(R.string.open_page_first);
            return;
        }
        closeFind();
        List<BrowserMenu.Item> items = new ArrayList<>();
        items.add(new BrowserMenu.Item(R.string.find_in_page, () -> {
            findBar = new FindBar(this, theme, web, this::closeFind);
            findContainer.addView(findBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            findBar.focusQuery();
        }));
        items.add(new BrowserMenu.Item(translation.label(web),
                () -> translation.choose(web, () -> tabs.get(selected) != null)));
        // Captured with the menu, so the pause toggle only applies while the same site is still
        // loaded, and a reload makes the new setting take effect.
        String pageSite = blockingSite;
        if (pageSite != null) {
            items.add(new BrowserMenu.Item(blocker.isPaused(pageSite)
                    ? R.string.blocking_resume : R.string.blocking_pause, () -> {
                if (pageSite.equals(blockingSite)) {
                    blocker.toggle(pageSite);
                    web.reload();
                }
            }));
        }
        BrowserMenu.show(this, R.string.page_tools, items);
    }

    /** A long press on a link offers to open it, resolved against the page, in a new tab. */
    private boolean showLinkMenu() {
        WebView.HitTestResult hit = web.getHitTestResult();
        String link = hit == null || hit.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE
                ? null : WebAddress.pageLink(web.getUrl(), hit.getExtra());
        if (link == null) return false;
        BrowserMenu.show(this, link, Arrays.asList(new BrowserMenu.Item(
                R.string.open_link, () -> addTab(PageEntry.from(link, "")))));
        return true;
    }

    private void closeFind() {
        FindBar bar = findBar;
        if (bar == null) return;
        // Cleared before close(), so the bar's close callback returns at once.
        findBar = null;
        bar.close();
        findContainer.removeView(bar);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(address.getWindowToken(), 0);
        address.clearFocus();
    }

    /**
     * A missing or malformed record starts with one home tab; groups are made to run parallel to
     * the tabs, and the selected index to point at one.
     */
    private void restoreSession() {
        BrowserSession.Snapshot snapshot = session.load();
        if (snapshot != null) {
            tabs.addAll(snapshot.tabs);
            closed.addAll(snapshot.closed);
            groups.addAll(snapshot.groups);
            selected = snapshot.selected;
        }
        if (tabs.isEmpty()) tabs.add(null);
        while (groups.size() < tabs.size()) groups.add("");
        groups.subList(tabs.size(), groups.size()).clear();
        selected = Math.max(0, Math.min(selected, tabs.size() - 1));
    }

    private void saveSession() {
        session.save(tabs, closed, groups, selected);
    }

    /** Results of BookmarkUi's document picker go back to it. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (!bookmarkUi.onActivityResult(request, result, data))
            super.onActivityResult(request, result, data);
    }

    @Override protected void onPause() {
        super.onPause();
        saveSession();
    }

    @Override protected void onDestroy() {
        translation.cancel();
        web.destroy();
        super.onDestroy();
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
