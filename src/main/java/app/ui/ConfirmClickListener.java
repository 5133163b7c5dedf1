package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

/**
 * The sort dialog's confirm button: the four semi-automatic flags, the time profile flag and the
 * dialog's suggestions box come from the check boxes, every other field from the stored state, which
 * the dialog's mode group and pickers save at once.
 */
public final class ConfirmClickListener implements View.OnClickListener
{
  public final AlertDialog dialog;
  public final CheckBox favoritesBox;
  public final CheckBox categoriesBox;
  public final CheckBox appsBox;
  public final CheckBox shortcutsBox;
  public final CheckBox timeProfileBox;
  public final MainActivity activity;

  public ConfirmClickListener( SortingSettings filter_, AlertDialog dialog_, CheckBox favoritesBox_, CheckBox categoriesBox_,
                               CheckBox appsBox_, CheckBox shortcutsBox_, CheckBox timeProfileBox_, MainActivity activity_ )
  {
    dialog = dialog_;
    favoritesBox = favoritesBox_;
    categoriesBox = categoriesBox_;
    appsBox = appsBox_;
    shortcutsBox = shortcutsBox_;
    timeProfileBox = timeProfileBox_;
    activity = activity_;
  }

  @Override
  public final void onClick( View view )
  {
    // Loaded at click time, so mode, hours and picker values the dialog saved meanwhile are kept.
    SortingSettings filter = activity.sortingStore.load();
    // The id must exist in the dialog's layout, or isChecked throws.
    CheckBox suggestionsBox = dialog.findViewById( R.id.sortSuggestions );
    // Argument order must match the SortingSettings constructor; swapped booleans compile without
    // complaint.
    activity.sortingStore.save( new SortingSettings( filter.mode, favoritesBox.isChecked(), categoriesBox.isChecked(),
        appsBox.isChecked(), shortcutsBox.isChecked(), timeProfileBox.isChecked(), filter.dayStartHour,
        filter.eveningStartHour, filter.automaticFavoriteCount, filter.alwaysStartFavorites, suggestionsBox.isChecked(),
        filter.suggestionIntervalDays ) );
    // The settings are saved before applySorting, and the dialog closes only after both.
    activity.applySorting();
    dialog.dismiss();
  }
}
