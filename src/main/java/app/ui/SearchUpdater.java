/*
 * Shows the emoji picker's default, unfiltered state once its data is ready. It hides the progress
 * indicator, builds the category tab bar on first use, hands the full item list to the adapter,
 * and switches between the grid and an empty-state label. All views and data are captured in the
 * constructor, so run() only reads them. Because it changes views, it has to run on the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.util.List;

public final class SearchUpdater implements Runnable {

    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText searchField;
    public final View progressView;
    public final LinearLayout categoryBar;
    public final RecyclerView recyclerView;
    public final GridLayoutManager layoutManager;
    public final List categories;
    public final SearchAdapter emojiAdapter;
    public final List items;
    public final TextView emptyView;

    public SearchUpdater(MainActivity activity, AlertDialog dialog, EditText searchField, View progressView, LinearLayout categoryBar, RecyclerView recyclerView, GridLayoutManager layoutManager, List categories, SearchAdapter emojiAdapter, List items, TextView emptyView) {
        super();
        this.activity = activity;
        this.dialog = dialog;
        this.searchField = searchField;
        this.progressView = progressView;
        this.categoryBar = categoryBar;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.categories = categories;
        this.emojiAdapter = emojiAdapter;
        this.items = items;
        this.emptyView = emptyView;
    }

    @Override
    public void run() {
        // Returns early if the dialog was dismissed before this ran, or if the user has typed a
        // query in the meantime, so unfiltered results never replace a search. Text made only of
        // whitespace counts as empty.
        if (!dialog.isShowing()) return;
        if (!searchField.getText().toString().trim().isEmpty()) return;
        progressView.setVisibility(View.GONE);
        // Category tabs are built only once
        if (categoryBar.getChildCount() == 0) {
          categoryBar.removeAllViews();
          // Each category becomes one inflated tab that shows its symbol and uses its label as the
          // accessibility description. Inflating with attachToRoot false and then calling addView
          // yields exactly one child per category.
          for (EmojiCategory category : (List<EmojiCategory>) categories) {
            TextView iconView = (TextView) activity.getLayoutInflater().inflate(R.layout.item_emoji_category, categoryBar, false);
            iconView.setText(category.symbol);
            iconView.setContentDescription(category.label);
            iconView.setOnClickListener(new OverviewModeClickListener(recyclerView, layoutManager, category, categoryBar, iconView));
            categoryBar.addView(iconView);
          }
          // Marks the first tab as selected with full opacity and dims the others to 0.55. With no
          // categories the bar stays empty and this step is skipped.
          if (categoryBar.getChildCount() > 0) {
            categoryBar.getChildAt(0).setAlpha(1.0F);
            for (int i = 1; i < categoryBar.getChildCount(); i++) categoryBar.getChildAt(i).setAlpha(0.55F);
          }
        }
        // The list is submitted even when empty. The visibility step that follows always leaves
        // exactly one of the grid and the empty label on screen.
        emojiAdapter.submitList(items);
        if (items.isEmpty()) {
          recyclerView.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        } else {
          recyclerView.setVisibility(View.VISIBLE);
          emptyView.setVisibility(View.GONE);
        }
    }
}
