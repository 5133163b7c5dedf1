/*
 * Routes clicks from toolbar and menu controls to MainActivity. Each control gets its own
 * listener, and the integer action fixed at construction decides what a click does. Most actions
 * toggle a flag on the activity or open one of its dialogs. Others change overview layout state
 * directly, build single-choice dialogs for the statistics limit and period, or launch the system
 * document picker to create or open a JSON backup. Every branch reads and writes activity state on
 * the UI thread, where click callbacks arrive.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.time.LocalDateTime;

public final class ToolbarActionListener implements View.OnClickListener {

  /**
   * Selector for the branch to run, with cases 0 through 22 handled explicitly. Any other value
   * falls to the default branch, which opens the restore picker.
   */
  public final int action;

  public final MainActivity activity;

  public ToolbarActionListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    MainActivity context = activity;
    switch (action) {
      case 0: {
        // Toggles sort/edit mode by passing the inverse of the adapter's current sortMode.
        context.setOverviewEditMode(!context.overviewAdapter.sortMode);
        break;
      }
      case 1: {
        OverviewAdapter adapter = context.overviewAdapter;
        // The new grid flag is read before the following calls, so the toggle is based on the
        // state at click time.
        boolean grid = !adapter.expandedMode;
        adapter.endSorting();
        context.setOverviewEditMode(false);
        // The adapter is read again from the activity after edit mode is switched off. The focused
        // section is then cleared and rows are rebuilt for the new mode before
        // notifyDataSetChanged redraws everything.
        adapter = context.overviewAdapter;
        adapter.expandedMode = grid;
        adapter.focusedSection = null;
        adapter.rebuildRows();
        adapter.notifyDataSetChanged();
        // Persists the mode under grid_mode with apply(), which writes asynchronously. It then
        // updates the list layout and jumps to the top of the rebuilt rows.
        context.preferences.edit().putBoolean("grid_mode", grid).apply();
        context.updateOverviewLayout();
        context.overviewList.scrollToPosition(0);
        break;
      }
      case 2: {
        context.filterEnabled = !context.filterEnabled;
        context.updateFilterButton();
        // Re-runs filtering with the current search text so the toggled filter takes effect
        // immediately.
        context.filterApps(context.searchField.getText().toString());
        break;
      }
      case 3: {
        context.showStatistics(true, false);
        break;
      }
      case 4: {
        // The reset is confirmed through a dialog. The positive button delegates to
        // DialogClickListener with code 1, and cancel only dismisses the dialog.
        context.applyDialogStyle(new AlertDialog.Builder(context).setTitle(R.string.statistics_reset_title).setMessage(R.string.statistics_reset_message).setPositiveButton(R.string.statistics_reset_confirm, new DialogClickListener(context, 1)).setNegativeButton(R.string.action_cancel, null).show(), true);
        break;
      }
      case 5: {
        CharSequence[] limitOptions = {context.getString(R.string.statistics_limit_5), context.getString(R.string.statistics_limit_10), context.getString(R.string.statistics_limit_25), context.getString(R.string.statistics_limit_50), context.getString(R.string.statistics_limit_all)};
        // Parallel to limitOptions by index, with -1 standing for the "all" entry.
        int[] limitValues = {5, 10, 25, 50, -1};
        // Preselection defaults to index 4, the "all" entry, which covers -1 and any limit not in
        // the list. For example, a limit of 25 preselects index 2.
        int checked = 4;
        if (context.statisticsLimit == 5) {
          checked = 0;
        } else if (context.statisticsLimit == 10) {
          checked = 1;
        } else if (context.statisticsLimit == 25) {
          checked = 2;
        } else if (context.statisticsLimit == 50) {
          checked = 3;
        }
        // Created rather than shown here and passed to BackupHelper.showDialog. A choice goes to
        // DialogClickHandler together with the values array.
        AlertDialog d = new AlertDialog.Builder(context).setTitle(R.string.statistics_limit_title).setSingleChoiceItems(limitOptions, checked, new DialogClickHandler(context, limitValues, 4)).setNegativeButton(R.string.action_cancel, null).create();
        BackupHelper.showDialog(context, d);
        break;
      }
      case 6: {
        CharSequence[] periodOptions = {context.getString(R.string.statistics_period_one_month), context.getString(R.string.statistics_period_three_months), context.getString(R.string.statistics_period_six_months), context.getString(R.string.statistics_period_one_year)};
        StatisticsPeriod[] periodValues = {StatisticsPeriod.ONE_MONTH, StatisticsPeriod.THREE_MONTHS, StatisticsPeriod.SIX_MONTHS, StatisticsPeriod.ONE_YEAR};
        // Defaults to ONE_MONTH at index 0, which also covers any period not matched below.
        int checked = 0;
        if (context.statisticsPeriod == StatisticsPeriod.THREE_MONTHS) {
          checked = 1;
        } else if (context.statisticsPeriod == StatisticsPeriod.SIX_MONTHS) {
          checked = 2;
        } else if (context.statisticsPeriod == StatisticsPeriod.ONE_YEAR) {
          checked = 3;
        }
        AlertDialog d = new AlertDialog.Builder(context).setTitle(R.string.statistics_period_title).setSingleChoiceItems(periodOptions, checked, new DialogClickHandler(context, periodValues, 3)).setNegativeButton(R.string.action_cancel, null).create();
        BackupHelper.showDialog(context, d);
        break;
      }
      case 7: {
        context.setCompactMode(!context.compactMode);
        break;
      }
      case 8: {
        int drawerGravity = context.getDrawerGravity();
        context.drawerLayout.openDrawer(drawerGravity);
        break;
      }
      case 9: {
        context.showAddCategoryDialog();
        break;
      }
      case 10: {
        context.showCategoriesDialog();
        break;
      }
      case 11: {
        context.showSettingsDialog();
        break;
      }
      case 12: {
        context.showThemeDialog();
        break;
      }
      case 13: {
        context.showSortDialog();
        break;
      }
      case 14: {
        context.showHelpDialog();
        break;
      }
      case 15: {
        context.showAboutDialog();
        break;
      }
      case 16: {
        context.showStatistics(false, false);
        break;
      }
      case 17: {
        context.showHiddenAppsDialog();
        break;
      }
      case 18: {
        context.showStatisticsDialog();
        break;
      }
      case 19: {
        // Clears the query and puts focus back into the search field.
        context.searchField.setText("");
        context.searchField.requestFocus();
        break;
      }
      case 20: {
        context.showShortcutDialog(null, null);
        break;
      }
      case 21: {
        context.showWebAppDialog(null, null);
        break;
      }
      case 22: {
          Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          i.addCategory(Intent.CATEGORY_OPENABLE);
          i.setType("application/json");
          // Suggests a file name that includes the current local time in the activity's timestamp
          // format; the user can still change it in the picker.
          i.putExtra(Intent.EXTRA_TITLE, "AppStow-backup-" + LocalDateTime.now().format(MainActivity.FILE_TIMESTAMP_FORMAT) + ".json");
          try {
            // Request code 1001 lets the activity's result callback tell a backup-create result
            // apart from the 1002 restore result. A RuntimeException, such as
            // ActivityNotFoundException when no app handles the intent, becomes a toast instead.
            context.startActivityForResult(i, 1001);
          } catch (RuntimeException e) {
            Toast.makeText(context, R.string.backup_failed, Toast.LENGTH_LONG).show();
          }
        break;
      }
      default: {
          // Any action value not handled above opens a JSON document for restore.
          Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          i.addCategory(Intent.CATEGORY_OPENABLE);
          i.setType("application/json");
          try {
            context.startActivityForResult(i, 1002);
          } catch (RuntimeException e) {
            Toast.makeText(context, R.string.backup_restore_failed, Toast.LENGTH_LONG).show();
          }
        break;
      }
    }
  }
}
