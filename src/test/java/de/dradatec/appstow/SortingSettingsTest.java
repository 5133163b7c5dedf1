/*
 * Checks how the backup agent's restore handles a sorting settings copy under "configuration_v1"
 * in the store's mirror preferences. Each case saves real settings through SortingSettingsStore
 * and plants a copy in the mirror by hand. It then seeds one launch in "usage_statistics", runs
 * onRestoreFinished, and reads the mirror back through a fresh store. An accepted copy stays and
 * the usage statistics are emptied. A copy with one bad value leaves the earlier saved settings in
 * place and keeps the launch entry.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.ui.AutomationMode;
import app.ui.SortingSettings;
import app.ui.SortingSettingsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ranges of the sorting settings, as the full-backup agent checks the stored copy on restore. */
@RunWith( RobolectricTestRunner.class )
public class SortingSettingsTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void restoreTakesSettingsAtTheEdgesOfTheirRanges() throws Exception
  {
    SortingSettingsStore store = new SortingSettingsStore( context );
    // The numeric slots hold the values the test name calls the edges of their ranges.
    store.save( new SortingSettings( AutomationMode.AUTOMATIC, true, false, true, false, true, 0, 23, 30, false, true, 90 ) );
    // The first copy is taken before the second save, so the restore has to keep this copy rather
    // than the settings saved last.
    String copy = store.mirror.getString( "configuration_v1", null );
    store.save( new SortingSettings( AutomationMode.MANUAL, true, true, true, true, false, 6, 18, 3, false, true, 7 ) );
    // Writing the copy straight into the mirror leaves it differing from what the store last
    // saved.
    store.mirror.edit().putString( "configuration_v1", copy ).commit();
    // One launch record lets the last assertion tell an emptied statistics file from a kept one.
    usage( "[{\"kind\":\"apps\",\"id\":\"org.example.mail\",\"time\":1}]" );

    Robolectric.setupBackupAgent( AppStowBackupAgent.class ).onRestoreFinished();

    // A new store reads the mirror again instead of relying on the first instance's state.
    assertEquals( copy, new SortingSettingsStore( context ).mirror.getString( "configuration_v1", null ) );
    // "{}" is how an empty map prints, so every usage key, "launches" included, is gone.
    assertEquals( "{}", context.getSharedPreferences( "usage_statistics", 0 ).getAll().toString() );
  }

  @Test
  public void restoreDropsTheWholeCopyWhenOneValueIsOutOfRange() throws Exception
  {
    SortingSettingsStore store = new SortingSettingsStore( context );
    store.save( new SortingSettings( AutomationMode.SEMI_AUTOMATIC, true, true, true, true, false, 6, 18, 8, false, true, 14 ) );
    String kept = store.mirror.getString( "configuration_v1", null );
    // Keys pair with values by index, and eveningStartHour and automaticFavoriteCount are each
    // tried with two values.
    String[] keys = { "dayStartHour", "eveningStartHour", "eveningStartHour", "automaticFavoriteCount", "automaticFavoriteCount",
      "suggestionIntervalDays" };
    int[] values = { -1, 24, 6, 2, 31, 15 };
    for( int i = 0; i < keys.length; i++ )
    {
      // The mode also changes, so the assertion shows that the whole copy is dropped, not only the
      // one bad field.
      JSONObject copy = new JSONObject( kept ).put( "mode", "AUTOMATIC" ).put( keys[ i ], values[ i ] );
      // Each round plants a fresh copy built from kept and reseeds the usage file, so rounds don't
      // depend on one another.
      store.mirror.edit().putString( "configuration_v1", copy.toString() ).commit();
      usage( "[{\"kind\":\"apps\",\"id\":\"org.example.mail\",\"time\":1}]" );

      Robolectric.setupBackupAgent( AppStowBackupAgent.class ).onRestoreFinished();

      // The failure message names the pair tried, for example "dayStartHour=-1".
      assertEquals( keys[ i ] + "=" + values[ i ], kept, new SortingSettingsStore( context ).mirror.getString( "configuration_v1", null ) );
      // The single "launches" key survives a rejected restore.
      assertEquals( 1, context.getSharedPreferences( "usage_statistics", 0 ).getAll().size() );
    }
  }

  private void usage( String launches )
  {
    context.getSharedPreferences( "usage_statistics", 0 ).edit().putString( "launches", launches ).commit();
  }
}
