/*
 * Drives the bookmark dialogs and file transfers for one activity. Dialogs read and change state
 * through BookmarkStore, call changed after each successful change so the owner can refresh, and
 * hand chosen URLs to openPage. Import and export start a document picker with
 * startActivityForResult. The owning activity must forward results to onActivityResult, which does
 * the file work on a shared background thread and reports back on the UI thread.
 */
package com.calrolia.crowwing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class BookmarkUi {
    /**
     * One thread shared by every instance runs imports and exports one at a time, off the UI
     * thread.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();
    /**
     * Request codes for startActivityForResult; onActivityResult claims only these two.
     */
    private static final int IMPORT = 62;
    private static final int EXPORT = 63;

    private final Activity activity;
    private final BookmarkStore store;
    private final Consumer<String> openPage;
    private final Runnable changed;

    BookmarkUi(
            Activity activity,
            BookmarkStore store,
            Consumer<String> openPage,
            Runnable changed) {
        this.activity = activity;
        this.store = store;
        this.openPage = openPage;
        this.changed = changed;
    }

    void addFavorite() {
        var layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 22 dp of horizontal padding in pixels; e.g. density 2.75 gives round(60.5) = 61 px.
        var padding = Math.round(activity.getResources().getDisplayMetrics().density * 22);
        layout.setPadding(padding, 0, padding, 0);

        var url = new EditText(activity);
        url.setHint(R.string.favorite_url);
        url.setSingleLine(true);
        url.setTextDirection(View.TEXT_DIRECTION_LTR);
        url.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
        // Asks the keyboard not to learn the typed addresses.
        url.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        url.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8_192)});
        layout.addView(url);

        var title = new EditText(activity);
        title.setHint(R.string.favorite_title);
        title.setSingleLine(true);
        title.setFilters(new InputFilter[] {new InputFilter.LengthFilter(512)});
        layout.addView(title);

        var dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.favorite_add)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.favorite_save, null)
                .create();
        // The positive button's listener is replaced after showing because a builder-set button
        // always dismisses; this way an invalid address or a full store keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    // WebAddress.link turns the typed text into a URL; a null entry from
                    // PageEntry.from is reported as an invalid address.
                    var entry = PageEntry.from(
                            WebAddress.link(url.getText().toString()),
                            title.getText().toString());
                    if (entry == null) {
                        url.setError(activity.getString(R.string.invalid_address));
                        return;
                    }
                    // Passing true pins the page; either limit result leaves the dialog open and
                    // shows a toast.
                    var result = store.save(entry, true);
                    if (result == BookmarkStore.Result.SAVED) {
                        changed.run();
                        dialog.dismiss();
                        return;
                    }
                    toast(result == BookmarkStore.Result.FAVORITE_LIMIT
                            ? R.string.favorite_limit
                            : R.string.bookmark_limit);
                }));
        dialog.show();
    }

    void save(PageEntry entry) {
        // With favorite false the store never returns FAVORITE_LIMIT, so any other result means
        // the bookmark limit.
        if (store.save(entry, false) == BookmarkStore.Result.SAVED) {
            changed.run();
            toast(R.string.bookmark_saved);
            return;
        }
        toast(R.string.bookmark_limit);
    }

    void show() {
        // The click lambdas capture this snapshot, so list positions index it even if the store
        // changes while the dialog is open.
        var entries = store.all();
        var dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.bookmarks)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.bookmark_transfer, (ignored, choice) -> transferMenu());
        if (entries.isEmpty()) {
            dialog.setMessage(R.string.no_bookmarks);
        } else {
            dialog.setItems(labels(entries), (ignored, index) -> openPage.accept(entries.get(index).url));
            dialog.setPositiveButton(R.string.bookmark_manage, (ignored, choice) -> manage(entries));
        }
        // The list view exists only once the dialog is shown; a long press closes the list and
        // opens that entry's options.
        var shown = dialog.show();
        if (!entries.isEmpty()) {
            shown.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
                shown.dismiss();
                showOptions(entries.get(position));
                return true;
            });
        }
    }

    private void manage(List<PageEntry> entries) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.bookmark_manage)
                .setItems(labels(entries), (ignored, index) -> showOptions(entries.get(index)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Finds the entry's index among stored favorites by comparing bookmark keys; position stays -1
     * when it is not a favorite.
     */
    void showOptions(PageEntry entry) {
        var favorites = store.favorites();
        var targetKey = WebAddress.bookmarkKey(entry.url);
        var position = -1;
        for (var index = 0; index < favorites.size(); index++) {
            if (targetKey.equals(WebAddress.bookmarkKey(favorites.get(index).url))) {
                position = index;
            }
        }
        var favorite = position >= 0;
        var items = new ArrayList<BrowserMenu.Item>();
        items.add(new BrowserMenu.Item(
                favorite ? R.string.favorite_unpin : R.string.favorite_pin,
                () -> {
                    // Switches to the opposite state; setFavorite returns false when the favorites
                    // list is full or the page is unknown, and either case shows the
                    // favorite-limit toast.
                    if (store.setFavorite(entry.url, !favorite)) {
                        changed.run();
                    } else {
                        toast(R.string.favorite_limit);
                    }
                }));
        // position > 0 already implies a favorite; move-later is offered only when the favorite is
        // not last.
        if (position > 0) {
            items.add(new BrowserMenu.Item(
                    R.string.favorite_move_earlier,
                    () -> move(entry, -1)));
        }
        if (favorite && position < favorites.size() - 1) {
            items.add(new BrowserMenu.Item(
                    R.string.favorite_move_later,
                    () -> move(entry, 1)));
        }
        items.add(new BrowserMenu.Item(
                R.string.bookmark_remove,
                () -> new AlertDialog.Builder(activity)
                        .setTitle(R.string.bookmark_remove)
                        .setMessage(entry.label())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.bookmark_remove, (ignored, which) -> {
                            store.remove(entry.url);
                            changed.run();
                        })
                        .show()));
        BrowserMenu.show(activity, entry.label(), items);
    }

    /**
     * The options menu reopens afterwards with a recomputed position, so the user can keep moving
     * the same favorite.
     */
    private void move(PageEntry entry, int direction) {
        store.moveFavorite(entry.url, direction);
        changed.run();
        showOptions(entry);
    }

    private void transferMenu() {
        BrowserMenu.show(activity, R.string.bookmark_transfer, Arrays.asList(
                new BrowserMenu.Item(R.string.bookmark_import, () -> pickFile(IMPORT)),
                new BrowserMenu.Item(R.string.bookmark_export, () -> pickFile(EXPORT))));
    }

    private void pickFile(int request) {
        // Import opens an existing document, and export creates a new one.
        var intent = new Intent(request == IMPORT
                ? Intent.ACTION_OPEN_DOCUMENT
                : Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (request == IMPORT) {
            // Any type is accepted, with HTML, text and generic binary suggested, so files with a
            // vague MIME type can still be picked.
            intent.setType("*/*");
            intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    new String[] {"text/html", "text/plain", "application/octet-stream"});
        } else {
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_TITLE, "CrowWing-bookmarks.html");
        }
        try {
            // A RuntimeException, for example no app handling the intent, becomes a failure toast.
            activity.startActivityForResult(intent, request);
        } catch (RuntimeException ignored) {
            toast(R.string.bookmark_file_failed);
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        if (request != IMPORT && request != EXPORT) {
            return false;
        }
        // Cancelled or empty results are still claimed as handled, and nothing else happens.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        var uri = data.getData();
        // The application context's resolver is taken here and then used from the background
        // thread.
        var resolver = activity.getApplicationContext().getContentResolver();
        FILES.execute(() -> {
            String message;
            try {
                if (request == IMPORT) {
                    List<PageEntry> imported;
                    try (var input = resolver.openInputStream(uri)) {
                        if (input == null) {
                            throw new IOException("Bookmark file unavailable");
                        }
                        imported = BookmarkFile.read(input);
                    }
                    var added = store.merge(imported);
                    // With nothing added, the message separates a full store from a file with no
                    // new bookmarks; otherwise the plural string gets the count both as quantity
                    // and as format argument.
                    message = added == 0
                            ? activity.getString(store.all().size() >= BookmarkStore.MAX_BOOKMARKS
                                ? R.string.bookmark_limit
                                : R.string.bookmark_no_imports)
                            : activity.getResources().getQuantityString(
                                    R.plurals.bookmark_imported,
                                    added,
                                    added);
                } else {
                    // Mode "wt" truncates, so a shorter export leaves no bytes of an older file
                    // behind.
                    try (var output = resolver.openOutputStream(uri, "wt")) {
                        if (output == null) {
                            throw new IOException("Bookmark file unavailable");
                        }
                        BookmarkFile.write(output, store.all());
                    }
                    message = activity.getString(R.string.bookmark_exported);
                }
            } catch (IOException | RuntimeException ignored) {
                message = activity.getString(R.string.bookmark_file_failed);
            }
            // message is assigned in several places, so the lambda needs an effectively final
            // copy.
            var shownMessage = message;
            activity.runOnUiThread(() -> {
                // The transfer can finish after the activity is gone; then neither the callback
                // nor the toast runs.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                // changed runs after every finished transfer, including exports and failures.
                changed.run();
                Toast.makeText(activity, shownMessage, Toast.LENGTH_LONG).show();
            });
        });
        return true;
    }

    private String[] labels(List<PageEntry> entries) {
        var labels = new String[entries.size()];
        for (var index = 0; index < entries.size(); index++) {
            var entry = entries.get(index);
            // Untitled entries show the bare URL; titled ones show the title with the origin on a
            // second line.
            labels[index] = entry.title.isEmpty()
                    ? entry.url
                    : entry.title + "\n" + WebAddress.origin(entry.url);
        }
        return labels;
    }

    private void toast(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
