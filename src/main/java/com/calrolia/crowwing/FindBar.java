/*
 * Find-in-page bar for one WebView, with a query field and close button above a match count and
 * previous and next buttons. Typing debounces a findAllAsync call by 140 ms, and the WebView's
 * find listener writes the count back only when the result belongs to the query still in the
 * field. activeQuery holds the last query sent, and the closed flag, set once by close, stops
 * posted work and late results from touching the page after the bar is dismissed.
 */
package com.calrolia.crowwing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FindBar extends LinearLayout {
    private final WebView page;
    private final EditText input;
    private final TextView count;
    private final ImageButton previous, next;
    /**
     * A single shared Runnable, so removeCallbacks can cancel the pending debounced search.
     */
    private final Runnable find = this::findNow;
    private String activeQuery = "";
    private boolean closed;

    FindBar(Context context, BrowserTheme theme, WebView page, Runnable close) {
        super(context);
        this.page = page;
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(2), dp(6), dp(2));
        setBackgroundColor(theme.surface);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(theme.text);
        input.setHintTextColor(theme.muted);
        input.setHint(R.string.find_in_page);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(256)});
        // The query is not restored from saved view state, autofill skips it, and the keyboard is
        // asked not to learn from it.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_SEARCH);
        input.setMinHeight(dp(48));
        row.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(button(theme, R.drawable.ic_close, R.string.done, close));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout status = new LinearLayout(context);
        status.setGravity(Gravity.CENTER_VERTICAL);
        count = new TextView(context);
        count.setTextColor(theme.muted);
        count.setTextSize(14);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.addView(count, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Both step buttons move through the matches of the current search without starting a new
        // one, and a quarter-turn rotation orients their arrow icons.
        previous = button(theme, R.drawable.ic_back, R.string.find_previous, () -> page.findNext(false));
        next = button(theme, R.drawable.ic_forward, R.string.find_next, () -> page.findNext(true));
        previous.setRotation(90);
        next.setRotation(90);
        status.addView(previous);
        status.addView(next);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        enableSteps(false);

        page.setFindListener((index, matches, done) -> {
            // Skips intermediate reports and results for a query the user has since changed, so a
            // slow search cannot overwrite the count of a newer one.
            if (!closed && done && !activeQuery.isEmpty() && activeQuery.contentEquals(input.getText())) {
                // index is zero-based, so the first of five matches passes 1 and 5 to the format
                // string.
                count.setText(matches == 0 ? context.getString(R.string.find_no_matches)
                        : context.getString(R.string.find_match_count, index + 1, matches));
                // Stepping is offered only when there are two or more matches.
                enableSteps(matches > 1);
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int removed, int added) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int removed, int added) {
                // Each edit cancels the pending search and clears the stale count before
                // scheduling a new one.
                removeCallbacks(find);
                count.setText("");
                enableSteps(false);
                // Emptying the field removes highlights at once instead of waiting for the delay.
                if (text.length() == 0) findNow();
                else postDelayed(find, 140);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            removeCallbacks(find);
            // Pressing search runs a changed query at once; when the query is already active, it
            // advances to the next match instead.
            if (!activeQuery.contentEquals(input.getText())) findNow();
            else if (next.isEnabled()) page.findNext(true);
            hideKeyboard();
            return true;
        });
    }

    void focusQuery() {
        input.requestFocus();
        // Posted so the keyboard is requested after focus takes effect, and the closed check
        // covers a bar closed before the post runs.
        input.post(() -> {
            InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
            if (!closed && manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    void close() {
        // Only the first call does anything.
        if (closed) return;
        closed = true;
        removeCallbacks(find);
        hideKeyboard();
        // Detaching the listener stops late results from reaching this bar, and clearMatches
        // removes the page highlights.
        page.setFindListener(null);
        page.clearMatches();
    }

    private void findNow() {
        if (closed) return;
        activeQuery = input.getText().toString();
        if (activeQuery.isEmpty()) page.clearMatches();
        else page.findAllAsync(activeQuery);
    }

    private void enableSteps(boolean enabled) {
        previous.setEnabled(enabled);
        previous.setAlpha(enabled ? 1f : 0.4f);
        next.setEnabled(enabled);
        next.setAlpha(enabled ? 1f : 0.4f);
    }

    private void hideKeyboard() {
        if (!input.hasFocus()) return;
        InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    private ImageButton button(BrowserTheme theme, int icon, int description, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setLayoutParams(new LayoutParams(dp(48), dp(48)));
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(theme.text));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(getContext().getString(description));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 12 dp at density 2.75 rounds to 33 px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
