/*
 * Starts the launcher activity under Robolectric, prints its visible texts, then builds and prints
 * each activity the app starts next, up to ten screens. print writes the activity's simple name
 * and title. printTexts then walks the decor view depth-first, skipping any view that is not
 * VISIBLE together with all of its children.
 */
package com.calbevex.hookup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbevex.hookup.activities.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the app's host here, creates BeepApplication and the launcher
 * StartUpActivity from the manifest, follows the activities the app starts and prints each screen.
 * Run: mvn -B -q test -Dtest=AppStart [-Dhookup.server=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + Harness.server());
        Activity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // The loop stops when no further activity was started or after ten screens, so a screen
        // that keeps starting another cannot loop forever.
        for (int screens = 0; activity != null && screens < 10; screens++) {
            Harness.waitUntil("the screen to settle", () -> true);
            print(activity);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The started intent is turned into a real activity through its component's class
            // name, and the intent is passed on so its extras reach the new screen.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " (" + activity.getTitle() + ")" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so returning here also skips
        // its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
