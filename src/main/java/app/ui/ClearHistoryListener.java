/*
 * Dialog click handler that passes its stored SortingSettings to activity.clearHistory for
 * whichever button is pressed, because the which argument is ignored.
 */
package app.ui;

import android.content.DialogInterface;

import de.dradatec.appstow.MainActivity;

public final class ClearHistoryListener implements DialogInterface.OnClickListener
{
  public final MainActivity activity;
  public final SortingSettings settings;

  public ClearHistoryListener( MainActivity activity_, SortingSettings settings_ )
  {
    activity = activity_;
    settings = settings_;
  }

  @Override
  public final void onClick( DialogInterface dialog, int which )
  {
    activity.clearHistory( settings );
  }
}
