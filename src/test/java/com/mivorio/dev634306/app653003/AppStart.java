/*
 * Runs the app under Robolectric as one test that prints what a user would see. open builds an
 * activity from an intent, sets it up and prints its visible texts. tap searches the view tree
 * depth-first for a list row or text equal to the section and clicks the first match. start then
 * reports a toast, opens a started screen of the app itself, or prints an outside intent with its
 * extras.
 */
package com.mivorio.dev634306.app653003;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (./start [section]): starts the app as Android would (its Application, then
 * the manifest's MAIN/LAUNCHER activity), prints the screen; with a section, taps that row and
 * prints what follows. Run only on demand: mvn -q -o test -Dtest=AppStart -Dsection=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Host host = new Host();
    private final Application app = host.app;

    @Test
    public void start() throws Exception {
        // The launch intent names the launcher activity's component, which open needs in order to
        // find the class.
        Activity home = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String section = System.getProperty("section", "");
        // Without a section only the first screen is printed.
        if (section.isEmpty()) {
            return;
        }
        if (!tap(home.getWindow().getDecorView(), section)) {
            System.out.println("no row " + section);
            return;
        }
        // Lets work posted by the click run before its results are read.
        host.runAll();
        // getTextOfLatestToast is null when no toast was shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The shadow hands back the next intent the activity started, or null if it started none.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) {
            System.out.println("nothing was started");
        } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            open(next);
        } else {
            System.out.println("intent sent: " + next.getAction() + " " + next.getDataString());
            Bundle extras = next.getExtras();
            // Extras can be null; array values print through Arrays.toString and all other values
            // through their toString.
            for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                Object value = extras.get(key);
                System.out.println("  " + key + " = " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            }
        }
    }

    private Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the window visible, which print needs
        // because it checks isShown.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.runAll();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /** Prints the visible texts; an adapter view's rows as its items. */
    private static void print(View view) {
        // isShown also checks ancestors, so a hidden subtree is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Rows print from the adapter's items, including rows scrolled off screen. A RecyclerView
        // is not an AdapterView, so it is walked as a ViewGroup and only its laid-out children
        // print.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  row " + i + ": " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the row (or clickable text) that reads the given text. */
    private static boolean tap(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Matches the same toString text that print shows for the row.
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    // Returns true only if an item click listener ran; the row view passed is
                    // null.
                    return list.performItemClick(null, i, list.getItemIdAtPosition(i));
                }
            }
        } else if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // A matching text with no click listener returns false, and the search goes on with
            // its siblings.
            return view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so the first match in child order wins.
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Also reached when an adapter view has no matching row, since its child views are not
        // searched.
        return false;
    }
}
