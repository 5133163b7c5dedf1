/*
 * Tests emoji search: AppCatalog.normalize and the catalog's keywords, result ranking in English
 * and German locales, a single search for quick typing, and a cap of 120 results. Each test opens
 * the picker on a started MainActivity, types into emojiSearch and waits until the adapter holds a
 * new list.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppCatalog;
import app.ui.AppLink;
import app.ui.NameValuePair;
import app.ui.SearchAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith( RobolectricTestRunner.class )
public class EmojiSearchTest
{
  @Test
  public void normalizeFoldsCaseAccentsPunctuationAndSpacesAndTheCatalogKeywordsAreNormalized()
  {
    // Folds case and ä to a, drops punctuation, turns tabs and runs of spaces into single spaces,
    // and trims; a lone dash gives an empty string.
    assertEquals( "flagge europaische union", AppCatalog.normalize( "  Flagge:  Europäische\tUnion! " ) );
    assertEquals( "", AppCatalog.normalize( " - " ) );
    List<AppLink> entries = AppCatalog.loadEntries( org.robolectric.RuntimeEnvironment.getApplication() );
    for( AppLink entry : entries )
    {
      for( String keyword : entry.args )
      {
        // Every stored keyword must already be normalized; the entry key labels a failure.
        assertEquals( entry.key, keyword, AppCatalog.normalize( keyword ) );
      }
    }
  }

  @Test
  public void englishRanksExactThenEnglishThenGermanPrefixThenKeywordsInCatalogOrder() throws Exception
  {
    MainActivity activity = openPicker();
    assertEquals( Arrays.asList( "⭐", "💪" ), search( activity, "star" ) );
    assertEquals( Arrays.asList( "⚽", "🌻", "😎", "🎵" ), search( activity, "so" ) );
    assertEquals( Arrays.asList( "🇬🇧", "🇺🇸" ), search( activity, "flag unit" ) );
    // The German name matches after normalizing, and the first result's value is its English name.
    assertEquals( Arrays.asList( "🧀" ), search( activity, " KÄSE! " ) );
    assertEquals( "cheese wedge", results( activity ).get( 0 ).value );
  }

  /**
   * Runs in the German locale, where the German name ranks first and is the value of the result.
   */
  @Test
  @Config( qualifiers = "de" )
  public void germanRanksByTheGermanNameFirst() throws Exception
  {
    MainActivity activity = openPicker();
    assertEquals( Arrays.asList( "🌻", "⚽", "😎", "🎵" ), search( activity, "so" ) );
    assertEquals( "Sonnenblume", results( activity ).get( 0 ).value );
  }

  @Test
  public void fastTypingLeavesOneSearchAndResultsStopAt120() throws Exception
  {
    MainActivity activity = openPicker();
    // A single-thread executor set into the activity by reflection counts the searches submitted.
    ThreadPoolExecutor searches = new ThreadPoolExecutor( 1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>() );
    Field executor = MainActivity.class.getField( "searchExecutor" );
    executor.setAccessible( true );
    executor.set( activity, searches );
    EditText box = activity.searchDialog.findViewById( R.id.emojiSearch );
    box.setText( "s" );
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
    box.setText( "so" );
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
    // Only one task reaches the executor, so the queries typed 50 ms apart never started a search
    // of their own.
    assertEquals( Arrays.asList( "🌻", "😎", "🎵" ), search( activity, "son" ) );
    assertEquals( 1, searches.getTaskCount() );

    ArrayList<AppLink> many = new ArrayList<>();
    for( int i = 0; i < 130; i++ )
    {
      // 130 entries that all match x, listed in catalog order.
      many.add( new AppLink( "e" + i, "", "x" + i, "x", "Objects", i ) );
    }
    Field entries = AppCatalog.class.getDeclaredField( "emojiEntries" );
    entries.setAccessible( true );
    Object catalog = entries.get( null );
    // The static catalog is swapped for the cap check and put back in finally, so later tests see
    // the real one.
    entries.set( null, many );
    try
    {
      List<String> found = search( activity, "x" );
      // Only the first 120 matches are kept, in catalog order: e0 to e119.
      assertEquals( "120 e0 e119", found.size() + " " + found.get( 0 ) + " " + found.get( 119 ) );
    }
    finally
    {
      entries.set( null, catalog );
    }
  }

  private static MainActivity openPicker() throws InterruptedException
  {
    MainActivity activity = TestApps.start();
    // Opens the picker for a throwaway TextView and waits for the first results.
    activity.showEmojiPicker( new TextView( activity ), null );
    await( () -> results( activity ).size() > 0 );
    return activity;
  }

  private static List<NameValuePair> results( MainActivity activity )
  {
    return ( (SearchAdapter) ( (RecyclerView) activity.searchDialog.findViewById( R.id.emojiGrid ) ).getAdapter() ).getCurrentList();
  }

  private static List<String> search( MainActivity activity, String query ) throws InterruptedException
  {
    List<NameValuePair> before = results( activity );
    ( (EditText) activity.searchDialog.findViewById( R.id.emojiSearch ) ).setText( query );
    await( () -> results( activity ) != before );
    return results( activity ).stream().map( pair -> pair.name ).toList();
  }

  private static void await( BooleanSupplier done ) throws InterruptedException
  {
    for( int i = 0; i < 500 && !done.getAsBoolean(); i++ )
    {
      Thread.sleep( 2 );
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
    }
    assertTrue( done.getAsBoolean() );
  }
}
