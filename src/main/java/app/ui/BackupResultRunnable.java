/*
 * Runs on the UI thread with an activity, a result flag and a string resource, and shows that
 * message as a toast.
 */
package app.ui;

import android.widget.Toast;

import de.dradatec.appstow.MainActivity;

/**
 * Shows the outcome of a backup on the UI thread.
 */
public final class BackupResultRunnable implements Runnable
{
  public final MainActivity activity;
  public final boolean success;
  public final int messageRes;

  public BackupResultRunnable( MainActivity activity_, boolean success_, int messageRes_ )
  {
    activity = activity_;
    success = success_;
    messageRes = messageRes_;
  }

  @Override
  public final void run()
  {
    // Skipped once the activity is going away; failure messages stay on screen longer than success
    // messages.
    if( activity.isFinishing() || activity.isDestroyed() )
    {
      return;
    }
    Toast.makeText( activity, messageRes, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
  }
}
