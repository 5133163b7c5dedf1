/*
 * Prepares the search dialog each time it is shown: focus moves off the search field, the soft
 * keyboard is kept hidden, and when the field is blank a background search is started. The task
 * gets every view it needs to show progress, results or an empty message, and runs on the
 * activity's executor rather than the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

public final class SearchDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final EditText searchInput;
    public final View focusTarget;
    public final AlertDialog dialog;
    public final SearchAdapter adapter;
    public final RecyclerView recyclerView;
    public final GridLayoutManager layoutManager;
    public final View contentView;
    public final LinearLayout resultsLayout;
    public final View progressView;
    public final TextView emptyView;

    public SearchDialogShowListener(MainActivity activity, EditText searchInput, View focusTarget, AlertDialog dialog, SearchAdapter adapter, RecyclerView recyclerView, GridLayoutManager layoutManager, View contentView, LinearLayout resultsLayout, View progressView, TextView emptyView) {
        this.activity = activity;
        this.searchInput = searchInput;
        this.focusTarget = focusTarget;
        this.dialog = dialog;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.contentView = contentView;
        this.resultsLayout = resultsLayout;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        EditText searchInput = this.searchInput;
        // Taking focus from the field and giving it to another view keeps the keyboard from
        // opening for the field as the dialog appears.
        searchInput.clearFocus();
        View focusTarget = this.focusTarget;
        focusTarget.requestFocus();
        AlertDialog dialog = this.dialog;
        // The window may be null, so the keyboard mode is set only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Only a blank field starts this initial search; with text already present nothing is
        // started here.
        if (searchInput.getText().toString().trim().isEmpty()) {
            SearchAdapter adapter = this.adapter;
            RecyclerView recyclerView = this.recyclerView;
            GridLayoutManager layoutManager = this.layoutManager;
            View progressView = this.progressView;
            // The spinner shows and the empty message hides until the
            // task reports back.
            progressView.setVisibility(View.VISIBLE);
            TextView emptyView = this.emptyView;
            emptyView.setVisibility(View.GONE);
            View contentView = this.contentView;
            contentView.setVisibility(View.VISIBLE);
            // The content view is shown before the task starts, so the spinner is visible while it
            // runs.
            SearchTask task = new SearchTask(activity, dialog, searchInput, progressView, this.resultsLayout, recyclerView, layoutManager, adapter, emptyView);
            activity.executor.execute(task);
        }
    }
}
