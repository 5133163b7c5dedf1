/*
 * Runs one debounced search in three stages chosen by mode. Stage 0, posted on the search box,
 * passes the work to the activity's searchExecutor. Stage 1 matches the query against the app
 * catalog on that executor. Stage 2, sent back through runOnUiThread, shows the results. The owner
 * field holds the EmojiSearchTextWatcher in stages 0 and 1 and the result list in stage 2, so its
 * cast depends on mode.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class FilterTask implements Runnable {
    // 0: hand off to the background executor, 1: compute results, 2: publish results on the UI thread
    public final int mode;
    public final Object owner;
    public final String query;
    public final AlertDialog dialog;
    /**
     * The counter value captured when this query was typed; only stage 2 compares it.
     */
    public final int version;
    public final int[] counter;
    public final EditText searchBox;
    public final SearchAdapter adapter;
    public final RecyclerView resultList;
    public final TextView emptyView;

    public FilterTask(
            EmojiSearchTextWatcher textWatcher,
            String query,
            AlertDialog dialog,
            int version,
            int[] versionCounter,
            EditText searchBox,
            SearchAdapter adapter,
            RecyclerView resultList,
            TextView emptyView,
            int mode
    ) {
        this.mode = mode;
        this.owner = textWatcher;
        this.query = query;
        this.dialog = dialog;
        this.version = version;
        this.counter = versionCounter;
        this.searchBox = searchBox;
        this.adapter = adapter;
        this.resultList = resultList;
        this.emptyView = emptyView;
    }

    /**
     * Builds a stage-2 task; mode is fixed at 2 and the result list goes into owner.
     */
    public FilterTask(
            AlertDialog dialog,
            int version,
            int[] counter,
            String query,
            EditText searchBox,
            SearchAdapter adapter,
            List results,
            RecyclerView resultList,
            TextView emptyView
    ) {
        this.mode = 2;
        this.dialog = dialog;
        this.version = version;
        this.counter = counter;
        this.query = query;
        this.searchBox = searchBox;
        this.adapter = adapter;
        this.owner = results;
        this.resultList = resultList;
        this.emptyView = emptyView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                EmojiSearchTextWatcher watcher = (EmojiSearchTextWatcher) this.owner;
                Executor executor = watcher.activity.searchExecutor;
                executor.execute(new FilterTask(
                        watcher,
                        this.query,
                        this.dialog,
                        this.version,
                        this.counter,
                        this.searchBox,
                        this.adapter,
                        this.resultList,
                        this.emptyView,
                        1
                ));
            }
            case 1 -> {
                MainActivity activity = ((EmojiSearchTextWatcher) this.owner).activity;
                Context context = activity.getApplicationContext();
                String normalizedQuery = AppCatalog.normalize(this.query);
                // If normalization leaves nothing, this empty list is still published, which hides
                // the list and shows the empty view.
                List<NameValuePair> results = Collections.EMPTY_LIST;

                if (!normalizedQuery.isEmpty()) {
                    Configuration config = context.getResources().getConfiguration();
                    // Only the first configured locale counts; German ranks by label first, every
                    // other language by description first.
                    Locale locale = config.getLocales().get(0);
                    boolean isGerman = "de".equals(locale.getLanguage());

                    // Runs of spaces separate tokens, so "red  apple" yields "red" and "apple".
                    String[] tokens = normalizedQuery.split(" +");
                    List<IndexedEntry> hits = new ArrayList<>();

                    for (AppLink entry : AppCatalog.loadEntries(context)) {
                        String[] keywords = entry.args;
                        // Entries without keywords can never match and are skipped.
                        if (keywords == null || keywords.length == 0 || tokens == null || tokens.length == 0) {
                            continue;
                        }

                        // every token has to be a prefix of at least one keyword
                        boolean matchesAll = true;
                        for (String token : tokens) {
                            boolean matchesAny = false;
                            for (String kw : keywords) {
                                if (kw.startsWith(token)) {
                                    matchesAny = true;
                                    break;
                                }
                            }
                            if (!matchesAny) {
                                matchesAll = false;
                                break;
                            }
                        }

                        if (matchesAll) {
                            String normalizedDescription = entry.normalizedDescription;
                            String label = entry.normalizedLabel;

                            String primary = isGerman ? label : normalizedDescription;
                            String secondary = isGerman ? normalizedDescription : label;

                            // Lower ranks better. With an English locale and the query "cam", a
                            // description equal to "cam" scores 0 and a label equal to it scores
                            // 1. A description starting with "cam" scores 2, a label starting with
                            // it 3, and anything else 4.
                            int score;
                            if (primary.equals(normalizedQuery)) score = 0;
                            else if (secondary.equals(normalizedQuery)) score = 1;
                            else if (primary.startsWith(normalizedQuery)) score = 2;
                            else if (secondary.startsWith(normalizedQuery)) score = 3;
                            else score = 4;

                            hits.add(new IndexedEntry(entry, score));
                        }
                    }

                    // Sorting happens before the 120 cap below, so the comparator's order decides
                    // which hits survive.
                    Collections.sort(hits, new ScoreComparator(0));

                    List<NameValuePair> output = new ArrayList<>();
                    for (IndexedEntry scored : hits) {
                        AppLink item = scored.entry;
                        String desc = item.description;
                        String label = item.label;
                        String value = item.key;
                        // The title leads with the same text the ranking preferred for this
                        // locale.
                        String title = isGerman
                                ? AppCatalog.formatTitle(label, desc, value)
                                : AppCatalog.formatTitle(desc, label, value);
                        output.add(new NameValuePair(value, title));
                        // At most 120 pairs are published; the 121st hit and later ones are
                        // dropped.
                        if (output.size() >= 120) {
                            break;
                        }
                    }
                    results = output;
                }

                // The adapter and views are touched only on the UI thread, so publishing goes
                // through runOnUiThread.
                activity.runOnUiThread(new FilterTask(
                        this.dialog,
                        this.version,
                        this.counter,
                        this.query,
                        this.searchBox,
                        this.adapter,
                        results,
                        this.resultList,
                        this.emptyView
                ));
            }
            default -> {
                // only publish if the dialog is still open and no newer query has been typed
                if (this.dialog.isShowing() && this.version == this.counter[0]) {
                    // Trimmed the same way the watcher trimmed the query, so an unchanged box
                    // compares equal.
                    String current = this.searchBox.getText().toString().trim();
                    if (this.query.equals(current)) {
                        this.adapter.submitList((List<NameValuePair>) this.owner);
                        // An empty result swaps the list for the empty view; otherwise the list
                        // shows and the empty view hides.
                        if (((List<NameValuePair>) this.owner).isEmpty()) {
                            this.resultList.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        } else {
                            this.resultList.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
