/*
 * Handles choosing an hour in the sort dialog's time list, where the chosen index is used directly
 * as the hour. When ascending is true the choice replaces dayStartHour, and otherwise it replaces
 * eveningStartHour. A choice equal to the other bound shows a toast and leaves the dialog open.
 * Any other choice is saved in a new SortingSettings that copies every other field; then sorting
 * is reapplied, the list is refreshed, the sort dialog is updated and this dialog is dismissed.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

public final class SortTimeListener implements DialogInterface.OnClickListener
{
  public final MainActivity activity;
  public final boolean ascending;
  public final SortingSettings settings;

  public SortTimeListener( MainActivity activity_, boolean ascending_, SortingSettings settings_ )
  {
    activity = activity_;
    ascending = ascending_;
    settings = settings_;
  }

  @Override
  public final void onClick( DialogInterface dialog, int checkedIndex )
  {
    int currentStart = settings.dayStartHour;
    int currentEnd = settings.eveningStartHour;
    // For example, with a start of 6 and an end of 18, choosing 18 for the start is rejected,
    // while choosing 7 gives a start of 7 and an end of 18.
    int conflictingTime = ascending ? currentEnd : currentStart;
    if( checkedIndex == conflictingTime )
    {
      Toast.makeText( activity, R.string.sorting_time_same_error, Toast.LENGTH_SHORT ).show();
      return;
    }
    int newStart = ascending ? checkedIndex : currentStart;
    int newEnd = ascending ? currentEnd : checkedIndex;
    SortingSettings updatedSettings = new SortingSettings( settings.mode, settings.semiFavorites, settings.semiCategories, settings.semiApps, settings.semiShortcuts, settings.timeProfileEnabled, newStart, newEnd, settings.automaticFavoriteCount, settings.alwaysStartFavorites, settings.suggestionsEnabled, settings.suggestionIntervalDays );
    activity.sortingStore.save( updatedSettings );
    activity.applySorting();
    activity.refreshAppList();
    activity.updateSortDialog();
    dialog.dismiss();
  }
}
