/*
 * Reacts to each edit of the dialog's search box. It saves the raw query into a Bundle and hands a
 * copy to MainActivity, bumps a shared version counter, and cancels any filter still waiting to
 * run. An empty trimmed query shows the hint and the loading view, then runs a SearchTask on the
 * activity executor. A non-empty query schedules a FilterTask on the search box 80 ms later. The
 * one-element counter and pendingUpdate arrays are shared with FilterTask, so results computed for
 * an older edit can be dropped.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

public final class EmojiSearchTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final Bundle searchState;
    /**
     * A one-element array, so the watcher and its tasks share one version number; FilterTask
     * compares its captured version against counter[0].
     */
    public final int[] counter;
    /**
     * Holds the FilterTask currently posted on the search box, or null, so the next edit can
     * remove it before it runs.
     */
    public final Runnable[] pendingUpdate;
    public final EditText searchBox;
    public final ImageButton clearButton;
    public final View emptyHint;
    public final TextView emptyLabel;
    public final SearchAdapter adapter;
    public final RecyclerView resultList;
    public final GridLayoutManager layoutManager;
    public final LinearLayout progressContainer;
    public final View loadingView;
    public final AlertDialog dialog;

    public EmojiSearchTextWatcher(
            MainActivity activity,
            Bundle searchState,
            int[] counter,
            Runnable[] pendingUpdate,
            EditText searchBox,
            ImageButton clearButton,
            View emptyHint,
            TextView emptyLabel,
            SearchAdapter adapter,
            RecyclerView resultList,
            GridLayoutManager layoutManager,
            LinearLayout progressContainer,
            View loadingView,
            AlertDialog dialog
    ) {
        this.activity = activity;
        this.searchState = searchState;
        this.counter = counter;
        this.pendingUpdate = pendingUpdate;
        this.searchBox = searchBox;
        this.clearButton = clearButton;
        this.emptyHint = emptyHint;
        this.emptyLabel = emptyLabel;
        this.adapter = adapter;
        this.resultList = resultList;
        this.layoutManager = layoutManager;
        this.progressContainer = progressContainer;
        this.loadingView = loadingView;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The trimmed text drives visibility and is what gets filtered, while the untrimmed text
        // is what gets saved.
        String text = editable.toString().trim();
        String query = editable.toString();
        this.searchState.putString("emoji_query", query);
        // The activity gets a copy, so later puts into searchState do not alter the stored
        // snapshot.
        Bundle snapshot = new Bundle(this.searchState);
        this.activity.emojiPickerState = snapshot;
        // Pre-increment: the first edit gets version 1, and any task carrying a smaller version is
        // ignored when it publishes.
        int currentVersion = ++this.counter[0];
        Runnable pending = this.pendingUpdate[0];
        // Removing the earlier task makes the delay a debounce: typing "ab" quickly posts a task
        // for "a", and "b" cancels it.
        if (pending != null) {
            this.searchBox.removeCallbacks(pending);
            this.pendingUpdate[0] = null;
        }
        this.clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        this.emptyHint.setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);
        this.emptyLabel.setVisibility(View.GONE);
        if (text.isEmpty()) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.emptyLabel.setVisibility(View.GONE);
            this.emptyHint.setVisibility(View.VISIBLE);
            // The empty case is not delayed; SearchTask gets every view it needs and runs straight
            // away on the activity executor.
            this.activity.executor.execute(
                    new SearchTask(
                            this.activity,
                            this.dialog,
                            this.searchBox,
                            this.loadingView,
                            this.progressContainer,
                            this.resultList,
                            this.layoutManager,
                            this.adapter,
                            this.emptyLabel
                    )
            );
        } else {
            this.loadingView.setVisibility(View.GONE);
            // debounce: the filter only runs once typing pauses for 80 ms
            Runnable task = new FilterTask(
                    this,
                    text,
                    this.dialog,
                    currentVersion,
                    this.counter,
                    this.searchBox,
                    this.adapter,
                    this.resultList,
                    this.emptyLabel,
                    0
            );
            // Stored before posting, so the next edit can find and remove this task.
            this.pendingUpdate[0] = task;
            this.searchBox.postDelayed(task, 80L);
        }
    }
}
