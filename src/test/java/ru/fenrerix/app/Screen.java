/*
 * All lookups work on the visible view tree of the activity or of the latest dialog, by shown
 * text, hint, content description or type. The reading helpers skip subtrees that are not VISIBLE,
 * while all() and the helpers built on it do not. Each action ends with idle(), which runs queued
 * main-looper work so the next lookup sees the updated views. Work that finishes on other threads
 * is waited for with until(). The dialog helpers act on whichever dialog was shown last, so a
 * dialog opened on top takes over as their target.
 */
package ru.fenrerix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads and drives the app's code-built view tree by visible text. */
final class Screen {
    private Screen() {}

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /**
     * Returns null when no dialog has been shown or the last one is closed. Passing that null on
     * to texts or find throws a NullPointerException.
     */
    static View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE ends the walk for its whole subtree.
     * EditTexts are TextViews, so their typed content is listed too.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Matches any part of a text, unlike find, which needs the whole text.
     */
    static boolean shows(View view, String part) {
        for (String text : texts(view)) if (text.contains(part)) return true;
        return false;
    }

    /**
     * Returns the first exact match in tree order. The failure message lists what was visible, to
     * help locate a changed label.
     */
    static TextView find(View view, String text) {
        List<View> hits = new ArrayList<>();
        search(view, text, hits);
        if (hits.isEmpty()) throw new AssertionError("no view shows «" + text + "» in " + texts(view));
        return (TextView) hits.get(0);
    }

    private static void search(View view, String text, List<View> hits) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Edit fields are excluded so that typed content cannot be taken for a label with the same
        // text.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) hits.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) search(((ViewGroup) view).getChildAt(i), text, hits);
    }

    /** Clicks the view showing exactly that text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Clicks the bottom navigation item with that title. */
    static void tab(View root, String title) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches content descriptions by case-insensitive containment, so the
        // loop below also requires an exact match and a click listener.
        root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view.hasOnClickListeners() && title.contentEquals(view.getContentDescription())) { view.performClick(); idle(); return; }
        throw new AssertionError("no tab «" + title + "»");
    }

    static EditText field(View view, String hint) {
        // Returns the first field in tree order whose hint is exactly this, including hidden
        // fields, because all() ignores visibility. A missing hint is compared as an empty string.
        for (EditText field : all(view, EditText.class)) if (hint.contentEquals(field.getHint() == null ? "" : field.getHint())) return field;
        throw new AssertionError("no field with hint «" + hint + "»");
    }

    /** Every view of that type under the root, in tree order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        // Collects the root itself and then its descendants in pre-order, whether visible or not.
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    /** Clicks the list item of the latest dialog whose label contains the text. */
    static void dialogItem(String text) {
        // The latest dialog must be an AlertDialog with a list. The first item whose text contains
        // the given text is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (dialog.getListView().getItemAtPosition(i).toString().contains(text)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no item «" + text + "»");
    }

    /** Selects the item with that label in the n-th spinner under the view. */
    static void choose(View root, int n, String item) {
        // The n-th spinner in tree order, counting hidden ones. A list that is too short throws
        // IndexOutOfBoundsException. Item labels must match exactly.
        android.widget.Spinner spinner = all(root, android.widget.Spinner.class).get(n);
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i).toString())) { spinner.setSelection(i); idle(); return; }
        throw new AssertionError("no choice «" + item + "»");
    }

    static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Runs only the tasks already queued on the main looper. It does not wait for background
     * threads.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, while background requests finish. */
    static void until(BooleanSupplier condition, String what) {
        // Polls for up to 15 seconds of wall-clock time, idling the looper and pausing 20 ms
        // between checks. An interrupt is rethrown as RuntimeException, and the deadline ends in a
        // test failure.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The failure message is built when the method is called, so it lists the texts shown before
     * waiting, not at the timeout.
     */
    static void untilShown(Activity activity, String part) { until(() -> shows(root(activity), part), "«" + part + "» in " + texts(root(activity))); }
}
