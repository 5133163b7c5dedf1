package de.dradatec.appstow;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: installs a few launcher apps as the device's apps, starts MainActivity, prints the
 * overview and writes a picture of it to target/app-start.png. Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AppStart
{
  @Test
  public void start() throws Exception
  {
    // These apps are installed before the activity starts, so the first app load lists them.
    TestApps.install( "org.example.mail", "Mail" );
    TestApps.install( "org.example.maps", "Maps" );
    TestApps.install( "org.example.music", "Music" );
    TestApps.install( "org.example.notes", "Notes" );
    MainActivity activity = TestApps.start();
    System.out.println( "== Overview ==" );
    for( String text : TestApps.texts( activity.overviewList ) )
    {
      System.out.println( text );
    }
    // The path is relative to the working directory, which is the project root when run through
    // Maven.
    File picture = new File( "target/app-start.png" );
    TestApps.screenshot( activity, picture );
    System.out.println( "== Picture: " + picture.getAbsolutePath() );
  }
}
