/*
 * Looks up the package's launch intent, loads the activity class it names and runs it through
 * Robolectric's setup(), which creates, starts and resumes it. After the main looper is drained it
 * walks the view tree from the decor view. It prints each shown text, or the hint of an empty
 * field, in layout order.
 */
package com.calrolia.crowwing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command runs it alone. It starts the manifest's launcher screen
 * in Robolectric as Android would and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The class is read from the launch intent, so whichever activity is the launcher gets
        // started; asSubclass throws if that class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + screen.getLocalClassName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown needs every ancestor to be visible too, so the home view's rows are skipped
        // while a page tab hides it.
        if (view instanceof TextView text && view.isShown()) {
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
        }
    }
}
