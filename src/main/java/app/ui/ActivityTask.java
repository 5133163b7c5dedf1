package app.ui;

import android.app.backup.BackupManager;

import de.dradatec.appstow.MainActivity;

/**
 * Runs after a backup file is written: refreshes the sorting copy for the system backup and tells the
 * system that the data changed.
 */
public final class ActivityTask implements Runnable
{
  public final MainActivity activity;

  public ActivityTask( MainActivity activity_, int kind_ )
  {
    activity = activity_;
  }

  @Override
  public final void run()
  {
    // The mirror is written before dataChanged, so a backup the system runs afterwards reads the
    // current sorting settings.
    activity.sortingStore.writeMirror( activity.sortingStore.load() );
    new BackupManager( activity ).dataChanged();
  }
}
