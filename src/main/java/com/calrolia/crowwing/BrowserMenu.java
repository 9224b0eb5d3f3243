/*
 * Shows a titled list dialog of labeled actions with a cancel button; tapping a row closes the
 * dialog and runs that row's action. The int overload resolves a title resource first.
 */
package com.calrolia.crowwing;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

final class BrowserMenu {
    /** A dialog row: a label string resource and the action run when it is chosen. */
    record Item(int label, Runnable action) {}

    static void show(Activity activity, int title, List<Item> items) {
        show(activity, activity.getString(title), items);
    }

    static void show(Activity activity, String title, List<Item> items) {
        // Labels are built in item order, so a tapped position indexes the same item.
        var labels = new String[items.size()];
        for (var index = 0; index < items.size(); index++) {
            labels[index] = activity.getString(items.get(index).label());
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, (dialog, position) -> items.get(position).action().run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private BrowserMenu() {}
}
