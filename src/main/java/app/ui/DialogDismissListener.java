/*
 * Cleans up when the search dialog closes: it advances a shared generation counter, cancels any
 * search still posted on the input's message queue, and clears the activity's reference to the
 * dialog. The one-element arrays are shared with the code that posts searches, so the writes here
 * are visible there.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import de.dradatec.appstow.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int[] generation;
    public final Runnable[] pendingSearch;
    public final EditText searchInput;

    public DialogDismissListener(MainActivity activity, int[] generation, Runnable[] pendingSearch, EditText searchInput) {
        this.activity = activity;
        this.generation = generation;
        this.pendingSearch = pendingSearch;
        this.searchInput = searchInput;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // Bumping the counter invalidates searches that are still running
        int current = this.generation[0];
        int next = current + 1;
        int[] counter = this.generation;
        counter[0] = next;
        Runnable[] pendingSearch = this.pendingSearch;
        // The pending search was posted on the input view, so it is removed from that same view;
        // the slot is then nulled so a later check finds nothing pending.
        Runnable runnable = pendingSearch[0];
        if (runnable != null) {
            EditText searchInput = this.searchInput;
            searchInput.removeCallbacks(runnable);
            pendingSearch[0] = null;
        }

        activity.searchDialog = null;
    }
}
