/*
 * Helpers shared by the Robolectric tests for running main-looper work, finding shown views by
 * type or label, reading and picking dialog rows, and sending back through the window's
 * dispatcher. View searches start from the screen's decor view and keep only views that are shown.
 * Helpers that click or choose idle the main looper afterwards, so the results of the action are
 * in place for the next assertion.
 */
package com.calrolia.crowwing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the main looper, views by type or text, dialogs and back. */
final class Ui {
    /**
     * Runs every task already due on the paused main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, while other threads work, for at most five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms each give the five seconds; on timeout it returns without error, so
        // the caller's next assertion reports the failure.
        for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * A string resource from the application, formatted with the arguments.
     */
    static String text(int id, Object... arguments) {
        return RuntimeEnvironment.getApplication().getString(id, arguments);
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A depth-first walk: a matching parent comes before its children, and views that are not
        // shown are left out.
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++)
                found.addAll(all(group.getChildAt(index), type));
        }
        return found;
    }

    static <T extends View> T first(Activity screen, Class<T> type) {
        // Throws IndexOutOfBoundsException when no shown view of that type exists.
        return all(screen.getWindow().getDecorView(), type).get(0);
    }

    static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(screen.getWindow().getDecorView(), TextView.class))
            texts.add(view.getText().toString());
        return texts;
    }

    /** The shown view whose text or content description is label. */
    static View view(Activity screen, CharSequence label) {
        for (View view : all(screen.getWindow().getDecorView(), View.class)) {
            CharSequence shown = view instanceof TextView text ? text.getText() : null;
            // The view's text is checked first, then its content description; the first shown
            // match in walk order wins.
            if (label.toString().equals(String.valueOf(shown))
                    || label.toString().equals(String.valueOf(view.getContentDescription())))
                return view;
        }
        throw new AssertionError("no view labelled " + label);
    }

    static void click(Activity screen, int label) {
        view(screen, text(label)).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // The alert dialog most recently shown, as tracked by the Robolectric shadow.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<CharSequence> items() {
        return Arrays.asList(shadowOf(dialog()).getItems());
    }

    /** Chooses the latest dialog's row with this label. */
    static void choose(CharSequence label) {
        // The row must match the label exactly, and if there is none the message lists the rows on
        // offer.
        int index = items().indexOf(label);
        if (index < 0) throw new AssertionError(label + " not in " + items());
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static void choose(int label) {
        choose(text(label));
    }

    /** Back as the system delivers it to the screen's OnBackInvokedCallback. */
    static void back(Activity screen) {
        // Calls the topmost registered callback, the one the system would pick for a back gesture.
        screen.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        idle();
    }

    private Ui() {}
}
