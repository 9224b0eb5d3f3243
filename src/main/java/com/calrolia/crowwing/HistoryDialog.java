/*
 * Shows browsing history in a dialog with a live search field and opens the chosen entry's URL
 * through the caller's consumer. show reads the entries asynchronously and builds the dialog only
 * if the activity is still alive. filter rebuilds both the adapter rows and a parallel list of
 * visible entries, so a tapped position maps back to its PageEntry. Clearing asks for
 * confirmation, clears the history asynchronously and reopens the dialog on success.
 */
package com.calrolia.crowwing;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class HistoryDialog {
    private HistoryDialog() {
    }

    static void show(Activity owner, BrowserHistory history, Consumer<String> open) {
        history.read(entries -> {
            // The callback may arrive late, so nothing is shown on an activity that is finishing
            // or already destroyed.
            if (owner.isFinishing() || owner.isDestroyed()) return;
            // A null list means the history could not be read, which is different from an empty
            // history.
            if (entries == null) {
                Toast.makeText(owner, R.string.history_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                showEntries(owner, history, entries, open);
            }
        });
    }

    private static void showEntries(Activity owner, BrowserHistory history,
                                    List<PageEntry> entries, Consumer<String> open) {
        LinearLayout body = new LinearLayout(owner);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(owner, 20), dp(owner, 6), dp(owner, 20), 0);
        // Focusable in touch mode so that it can take the initial focus away from the query field.
        body.setFocusableInTouchMode(true);
        EditText query = new EditText(owner);
        query.setHint(R.string.search_history);
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        query.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_SEARCH);
        body.addView(query, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout listFrame = new FrameLayout(owner);
        // The list height is a third of the screen height in dp, clamped to 120–260: a 640 dp
        // screen gives 213, 900 gives 260 and 300 gives 120.
        int maxHeight = dp(owner,
                Math.max(120, Math.min(260, owner.getResources().getConfiguration().screenHeightDp / 3)));
        body.addView(listFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
        ListView choices = new ListView(owner);
        listFrame.addView(choices, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView empty = new TextView(owner);
        empty.setTextSize(15);
        empty.setPadding(dp(owner, 4), dp(owner, 12), dp(owner, 4), 0);
        listFrame.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        choices.setEmptyView(empty);
        // visible stays index-aligned with rows, because filter refills both together.
        List<PageEntry> visible = new ArrayList<>();
        ArrayAdapter<String> rows = new ArrayAdapter<>(owner, android.R.layout.simple_list_item_1);
        choices.setAdapter(rows);
        // An empty query matches every entry, so the dialog opens with the full list.
        filter(entries, "", visible, rows, empty);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int removed, int added) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int removed, int added) {
                filter(entries, text.toString(), visible, rows, empty);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setTitle(R.string.history)
                .setView(body)
                .setNegativeButton(android.R.string.cancel, null);
        // Clearing is offered only when the history has entries.
        if (!entries.isEmpty()) {
            builder.setNeutralButton(R.string.clear_history,
                    (dialog, which) -> confirmClear(owner, history, open));
        }
        AlertDialog dialog = builder.create();
        // Stops the window from raising the keyboard on its own when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        choices.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check guards against a position outside the current filtered list.
            if (position >= 0 && position < visible.size()) {
                String url = visible.get(position).url;
                dialog.dismiss();
                open.accept(url);
            }
        });
        // The initial keyboard stays closed.
        body.requestFocus();
        dialog.show();
    }

    private static void filter(List<PageEntry> entries, String raw, List<PageEntry> visible,
                               ArrayAdapter<String> rows, TextView empty) {
        // Matching ignores case and surrounding spaces, so " News " finds a title "Latest news" or
        // a URL containing "news".
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        visible.clear();
        // Change notifications are turned off while the rows are rebuilt and sent once by
        // notifyDataSetChanged at the end.
        rows.setNotifyOnChange(false);
        rows.clear();
        for (PageEntry entry : entries) {
            if (!entry.title.toLowerCase(Locale.ROOT).contains(normalized)
                    && !entry.url.toLowerCase(Locale.ROOT).contains(normalized)) continue;
            visible.add(entry);
            // Titled entries show two lines, the title and the URL's origin, while untitled
            // entries show the full URL.
            rows.add(entry.title.isEmpty() ? entry.url
                    : entry.title + "\n" + WebAddress.origin(entry.url));
        }
        // The empty view tells an empty history apart from a search with no hits.
        empty.setText(normalized.isEmpty() ? R.string.no_history : R.string.no_history_matches);
        rows.notifyDataSetChanged();
    }

    private static void confirmClear(Activity owner, BrowserHistory history,
                                     Consumer<String> open) {
        new AlertDialog.Builder(owner)
                .setTitle(R.string.confirm_clear_history)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.clear_history, (dialog, which) ->
                        history.clear(cleared -> {
                            if (owner.isFinishing() || owner.isDestroyed()) return;
                            // On success the dialog is opened again and reads the now-empty
                            // history; on failure a toast says the history is unavailable.
                            if (cleared) show(owner, history, open);
                            else Toast.makeText(owner, R.string.history_unavailable,
                                    Toast.LENGTH_SHORT).show();
                        }))
                .show();
    }

    private static int dp(Activity owner, int value) {
        return Math.round(owner.getResources().getDisplayMetrics().density * value);
    }
}
