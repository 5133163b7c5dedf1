/*
 * Starts the main activity with three installed apps and checks the overview rows from top to
 * bottom. The stored preferences put Chess in the one category, Games, and make Mail the only
 * favorite. Each section header therefore shows its symbol and name, and the Chess row also shows
 * its category's name. The shortcuts section has no entries, so it shows a placeholder row.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class MainActivityStartTest
{
  @Test
  public void overviewShowsFavoritesCategoryAndShortcutsSections()
  {
    TestApps.install( "org.example.mail", "Mail" );
    TestApps.install( "org.example.maps", "Maps" );
    TestApps.install( "org.example.chess", "Chess" );
    Context context = RuntimeEnvironment.getApplication();
    // Both preference files are written with commit before the activity starts, so the first load
    // reads them. The assignments map a package name to a list of category ids.
    context.getSharedPreferences( "categories", Context.MODE_PRIVATE ).edit()
      .putString( "category_list", "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"\uD83C\uDFAE\"}]" )
      .putString( "category_assignments", "{\"org.example.chess\":[\"c1\"]}" )
      .commit();
    context.getSharedPreferences( "favorites", Context.MODE_PRIVATE ).edit()
      .putStringSet( "packages", Collections.singleton( "org.example.mail" ) )
      .commit();

    MainActivity activity = TestApps.start();

    List<String> texts = TestApps.texts( activity.overviewList );
    // Maps belongs to no category and is no favorite, so it appears in none of these sections.
    assertEquals( Arrays.asList( "\u2B50 Favorites", "Mail", "\uD83C\uDFAE Games", "Chess", "Games",
      "\uD83D\uDD17 Shortcuts", "No shortcuts yet." ), texts );
  }
}
