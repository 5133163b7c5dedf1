/*
 * Reacts to edits in the shared search field by applying the text to whichever tab MainActivity
 * has open. On the overview tab it stores the query, ends sorting and edit mode for a non-blank
 * query, toggles the hint and header, and filters the adapter. On the apps tab it stores the query
 * and filters only while the apps list is visible. On any other tab only the clear button changes.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import de.dradatec.appstow.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public SearchTextWatcher(MainActivity activity) { this.activity = activity; }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override
    public void afterTextChanged(Editable s) {
        MainActivity activity = this.activity;
        // The clear button shows for any non-empty text, even spaces only, while the checks below
        // use the trimmed text.
        activity.searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        String query = s.toString();
        if ("overview".equals(activity.currentTab)) {
            activity.overviewSearchQuery = query;
            // A non-empty search ends any active sorting.
            if (!query.trim().isEmpty()) {
                activity.overviewAdapter.endSorting();
                activity.setOverviewEditMode(false);
            }
            // Hint is hidden when the query is non-blank or the user hid it; for "   " trim gives
            // empty, so the hint and header stay as for no search.
            activity.overviewHintView.setVisibility(!query.trim().isEmpty() || activity.isOverviewHintHidden()
                    ? View.GONE : View.VISIBLE);
            activity.overviewHeaderView.setVisibility(query.trim().isEmpty() ?
                    View.VISIBLE : View.GONE);
            // The untrimmed text is passed on, so a spaces-only query still reaches the adapter.
            activity.overviewAdapter.setSearchQuery(query);
        } else if ("apps".equals(activity.currentTab)) {
            // The query is stored even while the list is hidden, so it is still held when the list
            // is shown later.
            activity.appsSearchQuery = query;
            if (activity.appsListView.getVisibility() == View.VISIBLE) {
                activity.filterApps(query);
            }
        }
    }
}
