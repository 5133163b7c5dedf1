/*
 * Helpers for tests: they add launcher activities to Robolectric's package manager, start
 * MainActivity and wait for its background app load, and lay the window out on a fixed 1080 by
 * 2200 screen. They also collect visible texts and save a screenshot. install has to run before
 * start, or reloadApps, for the load to see the apps.
 */
package de.dradatec.appstow;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part for tests: the device's launcher apps, the start of MainActivity and its screen. */
final class TestApps
{
  private TestApps()
  {
  }

  static void install( String packageName, String label )
  {
    ShadowPackageManager packageManager = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
    ComponentName component = new ComponentName( packageName, packageName + ".Main" );
    // If the component already exists its ActivityInfo is reused, so installing a package twice
    // only relabels it.
    ActivityInfo info = packageManager.addActivityIfNotPresent( component );
    info.nonLocalizedLabel = label;
    // The MAIN plus LAUNCHER filter makes the activity show up in launcher queries.
    IntentFilter filter = new IntentFilter( Intent.ACTION_MAIN );
    filter.addCategory( Intent.CATEGORY_LAUNCHER );
    packageManager.addIntentFilterForActivity( component, filter );
  }

  static MainActivity start()
  {
    MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
    awaitApps( activity );
    return activity;
  }

  /** Waits for the background app load and runs the UI thread until it is idle. */
  static void awaitApps( MainActivity activity )
  {
    try
    {
      // Up to 1000 rounds of 5 ms, about five seconds. The loop ends once appsLoading is false and
      // appsLoaded true, and after the cap it goes on without failing.
      for( int i = 0; i < 1000 && ( activity.appsLoading || !activity.appsLoaded ); i++ )
      {
        // The sleep gives the loader thread time, and idle then runs whatever it posted to the UI
        // thread.
        Thread.sleep( 5 );
        shadowOf( Looper.getMainLooper() ).idle();
      }
    }
    catch( InterruptedException e )
    {
      // An interrupt becomes an AssertionError, so callers don't have to declare
      // InterruptedException.
      throw new AssertionError( e );
    }
    layout( activity );
  }

  static void layout( MainActivity activity )
  {
    View decor = activity.getWindow().getDecorView();
    // A second pass measures again after idle has run whatever the first layout posted, such as
    // lists filling their rows.
    for( int pass = 0; pass < 2; pass++ )
    {
      shadowOf( Looper.getMainLooper() ).idle();
      decor.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ),
        View.MeasureSpec.makeMeasureSpec( 2200, View.MeasureSpec.EXACTLY ) );
      decor.layout( 0, 0, 1080, 2200 );
    }
  }

  /** The texts that a view tree shows, in drawing order. */
  static List<String> texts( View view )
  {
    List<String> texts = new ArrayList<>();
    collect( view, texts );
    return texts;
  }

  private static void collect( View view, List<String> texts )
  {
    // Invisible or gone views are skipped along with their whole subtree.
    if( view.getVisibility() != View.VISIBLE )
    {
      return;
    }
    // Empty texts are left out, so list indexes count only shown text.
    if( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
    {
      texts.add( ( (TextView) view ).getText().toString() );
    }
    if( view instanceof ViewGroup )
    {
      for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
      {
        collect( ( (ViewGroup) view ).getChildAt( i ), texts );
      }
    }
  }

  static void screenshot( MainActivity activity, File file ) throws IOException
  {
    View decor = activity.getWindow().getDecorView();
    // Uses the size from the last layout. Call it after layout, since a zero width or height makes
    // createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap( decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888 );
    decor.draw( new Canvas( bitmap ) );
    file.getParentFile().mkdirs();
    try( FileOutputStream out = new FileOutputStream( file ) )
    {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
    }
  }
}
