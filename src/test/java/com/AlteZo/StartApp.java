/*
 * Drives the app outside the suite: it starts the services, launches the launcher activity through
 * Robolectric and prints the screen's shown text as an indented tree. With the open property it
 * looks for a text equal to that title, clicks it or its nearest clickable ancestor, and shows
 * whichever activity that click started. settle runs the services around two seconds of main
 * looper time so asynchronous loads appear before printing. print and tap reach list items through
 * item, which scrolls each position into view first.
 */
package com.AlteZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (not one of the tests; see README): launches the manifest's launcher activity,
 * prints what its screen shows, and with -Dopen="<title>" taps the item with that title and prints
 * the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services the screens need are set up here.
        AppServices.start();
        // The intent comes from the package manager, so the activity started is whichever one the
        // manifest marks as launcher.
        Activity screen = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no -Dopen the property defaults to empty and the run ends after printing the first
        // screen.
        String open = System.getProperty("open", "");
        if (open.isEmpty()) return;
        if (!tap(screen.getWindow().getDecorView(), open)) {
            System.out.println("No item titled \"" + open + "\"");
            return;
        }
        // A click only records the started intent on the shadow; show has to build that activity
        // itself.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            System.out.println("\"" + open + "\" opened no screen");
            return;
        }
        show(next);
    }

    /** Starts the screen the intent names and prints it. */
    static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible before
        // anything is read.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        System.out.println("== " + type.getSimpleName());
        System.out.println("Title: " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
        return screen;
    }

    static void settle() {
        // runStarted is called on both sides of the two-second idle, so work started while the
        // looper runs is also run before the screen is read.
        AppServices.runStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppServices.runStarted();
    }

    /** Prints the shown text of the view tree; a list prints every one of its items. */
    static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // A list without an adapter prints as a list of 0.
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            System.out.println(indent + "List of " + count + ":");
            // Each item gets a numbered prefix; for the third item of a top-level list the indent
            // becomes "  " + "  " + "3. ", that is "    3. ".
            for (int i = 0; i < count; i++) print(item(list, i), indent + "  " + (i + 1) + ". ");
        } else if (view instanceof WebView) {
            System.out.println(indent + "Page: " + ((WebView) view).getUrl());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }

    /** The view of a list's item, scrolled into view. */
    static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only finds items that are laid out, so the list is
        // scrolled to the position and settled before the lookup.
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    /** Taps the shown text with this title (in a list, its item); false when there is none. */
    static boolean tap(View view, String title) {
        if (!view.isShown()) return false;
        // In a list the whole item is clicked when any text inside it matches, not the matching
        // text view itself.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                View item = item(list, i);
                if (find(item, title) != null) {
                    item.performClick();
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried in order and the first match ends the search, so with duplicate
            // titles only the first shown one is tapped.
            for (int i = 0; i < group.getChildCount(); i++) if (tap(group.getChildAt(i), title)) return true;
        } else if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            return true;
        }
        return false;
    }

    /**
     * Unlike tap, find ignores visibility and returns the first TextView, in depth-first order,
     * whose text equals the title, or null.
     */
    static TextView find(View view, String title) {
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }
}
