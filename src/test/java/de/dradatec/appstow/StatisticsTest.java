/*
 * Drives MainActivity's statistics tab under Robolectric. start installs apps and writes
 * favorites, categories and shortcuts, tap clicks overview rows to record launches, and cards
 * reads the visible texts of the statistics list. Options come from a dialog opened in the drawer:
 * menu picks a row there, and choose picks a row in the follow-up dialog. Display choices sit in
 * "statistics_display" and launches in "usage_statistics". Each card yields three texts in
 * cards(): title, period, body.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith( RobolectricTestRunner.class )
public class StatisticsTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void cardsCountLaunchesFromTheOverviewInStoredOrder()
  {
    // The stored order has spaces, an unknown id and a repeat. The expected cards show top_apps
    // and total once each, followed by the other cards.
    statistics().edit().putString( "statistics_card_order_v2", "top_apps, total,bogus,top_apps" ).commit();
    MainActivity activity = start( "Mail", "Maps" );
    tap( activity, "Mail" );
    tap( activity, "Mail" );
    // Chess is installed but not a favorite, and Docs is a shortcut, so the four taps split across
    // apps, categories and shortcuts.
    tap( activity, "Chess" );
    tap( activity, "Docs" );

    activity.findViewById( R.id.tabStatistics ).performClick();

    // Mail has 2 launches and Chess 1. The Notes shortcut shows 0, and Maps, a favorite never
    // launched, is the only unused app.
    assertEquals( Arrays.asList( "Most used apps", "Last month", "Mail: 2\nChess: 1", "Launches", "Last month", "4",
      "Most used shortcuts", "Last month", "Docs: 1", "Most used categories", "Last month", "Games: 1",
      "Your shortcuts", "Last month", "Docs: 1\nNotes: 0", "Unused apps", "Last month", "Maps" ), cards( activity ) );
  }

  @Test
  public void launchesOfAnUninstalledAppStayOutOfTheTopList()
  {
    MainActivity activity = start( "Mail" );
    tap( activity, "Mail" );
    tap( activity, "Chess" );
    // Removing the launcher entry and reloading makes the activity see Chess as uninstalled;
    // awaitApps waits for that reload.
    shadowOf( context.getPackageManager() ).removeActivity( new ComponentName( "org.example.chess", "org.example.chess.Main" ) );
    activity.reloadApps();
    TestApps.awaitApps( activity );

    activity.findViewById( R.id.tabStatistics ).performClick();

    // Without a stored order Launches comes first. The total still counts both launches, while the
    // top list keeps only installed apps.
    assertEquals( Arrays.asList( "Launches", "Last month", "2", "Most used apps", "Last month", "Mail: 1" ),
      cards( activity ).subList( 0, 6 ) );
  }

  @Test
  public void periodAndTopLimitAreKeptAndTheCardsFollow() throws Exception
  {
    String[] names = { "Atlas", "Books", "Clock", "Email", "Files", "Gallery" };
    MainActivity activity = start( names );
    for( String name : names )
    {
      tap( activity, name );
    }
    SharedPreferences usage = context.getSharedPreferences( "usage_statistics", Context.MODE_PRIVATE );
    JSONArray launches = new JSONArray( usage.getString( "launches", "" ) );
    // The first launch (Atlas) is moved back 62 days, outside the last month but inside three
    // months.
    launches.getJSONObject( 0 ).put( "time", System.currentTimeMillis() - Duration.ofDays( 62 ).toMillis() );
    usage.edit().putString( "launches", launches.toString() ).commit();

    // Row 0 opens the period choice. The first assertion runs under the default period, so Atlas
    // is missing.
    menu( activity, 0 );
    assertEquals( "Books: 1\nClock: 1\nEmail: 1\nFiles: 1\nGallery: 1", topApps( activity ) );
    // Row 1 of the period dialog shows as "Last 3 months" on the card and brings Atlas back,
    // giving six entries.
    choose( 1 );
    assertEquals( "Last 3 months", cards( activity ).get( 1 ) );
    assertEquals( 6, topApps( activity ).split( "\n" ).length );
    menu( activity, 1 );
    // Row 0 of the entries-per-list dialog cuts the list to five. Equal counts list
    // alphabetically, so Gallery falls off.
    choose( 0 );
    assertEquals( "Atlas: 1\nBooks: 1\nClock: 1\nEmail: 1\nFiles: 1", topApps( activity ) );
    menu( activity, 1 );
    // Row 4 shows all six again and is kept as -1, next to the period kept by its enum name.
    choose( 4 );
    assertEquals( 6, topApps( activity ).split( "\n" ).length );
    assertEquals( "THREE_MONTHS", statistics().getString( "statistics_period", "" ) );
    assertEquals( -1, statistics().getInt( "statistics_top_limit", 0 ) );
  }

  @Test
  public void cardsAreReorderedByDraggingTheirHandle()
  {
    MainActivity activity = start( "Mail" );
    // Row 2 starts reorder mode, in which each card shows its drag handle.
    menu( activity, 2 );
    TestApps.layout( activity );
    View first = activity.statisticsList.getChildAt( 0 );
    View handle = first.findViewById( R.id.statisticsCardHandle );
    assertEquals( View.VISIBLE, handle.getVisibility() );
    int[] list = new int[ 2 ];
    int[] at = new int[ 2 ];
    activity.statisticsList.getLocationOnScreen( list );
    handle.getLocationOnScreen( at );
    // Coordinates are taken relative to the list because the events are dispatched to the list
    // itself.
    float x = at[ 0 ] - list[ 0 ] + handle.getWidth() / 2f;
    float y = at[ 1 ] - list[ 1 ] + handle.getHeight() / 2f;
    // The height of the second card is one step. Four moves of a third each carry the first card
    // 4/3 of a step down, past its neighbour.
    float step = activity.statisticsList.getChildAt( 1 ).getHeight();
    touch( activity, MotionEvent.ACTION_DOWN, x, y );
    for( int i = 1; i <= 4; i++ )
    {
      touch( activity, MotionEvent.ACTION_MOVE, x, y + step * i / 3 );
    }
    touch( activity, MotionEvent.ACTION_UP, x, y + step * 4 / 3 );
    // Two seconds of looper time let the drop settle and save the new order.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );

    // Launches (total) is dropped below Most used apps, and the rest keep their default order.
    assertEquals( "top_apps,total,top_shortcuts,top_categories,custom_shortcuts,unused_apps",
      statistics().getString( "statistics_card_order_v2", "" ) );
    activity.findViewById( R.id.tabStatistics ).performClick();
    List<String> texts = cards( activity );
    // Indexes 0 and 3 are the titles of the first two cards, three texts apart.
    assertEquals( Arrays.asList( "Most used apps", "Launches" ), Arrays.asList( texts.get( 0 ), texts.get( 3 ) ) );
    // Switching tabs ends reorder mode, so the handle is gone again.
    assertEquals( View.GONE, activity.statisticsList.getChildAt( 0 ).findViewById( R.id.statisticsCardHandle ).getVisibility() );
  }

  @Test
  public void resetAfterConfirmingLeavesNoLaunches()
  {
    MainActivity activity = start( "Mail" );
    tap( activity, "Mail" );
    // Row 3 asks for confirmation; only the positive button resets.
    menu( activity, 3 );
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    shadowOf( Looper.getMainLooper() ).idle();

    List<String> texts = cards( activity );
    // Texts 0, 2, 3 and 5 are the Launches title, its count of 0, the Most used apps title and its
    // empty-state body.
    assertEquals( Arrays.asList( "Launches", "0", "Most used apps", "No data yet" ),
      Arrays.asList( texts.get( 0 ), texts.get( 2 ), texts.get( 3 ), texts.get( 5 ) ) );
    // After the reset no app has a launch, so both Chess and Mail are listed as unused.
    assertTrue( texts.contains( "Chess\nMail" ) );
    assertTrue( context.getSharedPreferences( "usage_statistics", Context.MODE_PRIVATE ).getAll().isEmpty() );
  }

  @Test
  public void optionsMenuShowsTheKeptSettings()
  {
    // Preset values must appear in the option labels without any menu use.
    statistics().edit().putString( "statistics_period", "SIX_MONTHS" ).putInt( "statistics_top_limit", 25 ).commit();
    MainActivity activity = start( "Mail" );
    activity.findViewById( R.id.drawerStatistics ).performClick();
    shadowOf( Looper.getMainLooper() ).idle();

    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    List<String> labels = new ArrayList<>();
    for( int i = 0; i < items.getAdapter().getCount(); i++ )
    {
      labels.add( items.getAdapter().getItem( i ).toString() );
    }
    assertEquals( Arrays.asList( "Period: Last 6 months", "Entries per list: 25", "Reorder cards", "Reset statistics" ), labels );
    // Opening the options from the drawer also switches the current tab to statistics.
    assertEquals( "statistics", activity.currentTab );
  }

  /** Apps given by label are favorites; Chess is in category Games; shortcuts Docs and Notes. */
  private MainActivity start( String... favorites )
  {
    // Package names come from lowercased labels, so "Mail" becomes "org.example.mail". Chess is
    // always installed but never added to the favorites set.
    HashSet<String> packages = new HashSet<>();
    for( String label : favorites )
    {
      TestApps.install( "org.example." + label.toLowerCase(), label );
      packages.add( "org.example." + label.toLowerCase() );
    }
    TestApps.install( "org.example.chess", "Chess" );
    context.getSharedPreferences( "favorites", Context.MODE_PRIVATE ).edit().putStringSet( "packages", packages ).commit();
    context.getSharedPreferences( "categories", Context.MODE_PRIVATE ).edit()
      .putString( "category_list", "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"\uD83C\uDFAE\"}]" )
      .putString( "category_assignments", "{\"org.example.chess\":[\"c1\"]}" ).commit();
    context.getSharedPreferences( "shortcuts", Context.MODE_PRIVATE ).edit().putString( "shortcut_list",
      "[{\"id\":\"s1\",\"name\":\"Docs\",\"type\":\"website\",\"target\":\"https://example.org\",\"categories\":[]},"
        + "{\"id\":\"s2\",\"name\":\"Notes\",\"type\":\"website\",\"target\":\"https://example.com\",\"categories\":[]}]" ).commit();
    return TestApps.start();
  }

  private SharedPreferences statistics()
  {
    return context.getSharedPreferences( "statistics_display", Context.MODE_PRIVATE );
  }

  /** Taps the overview row that shows the text. */
  private static void tap( MainActivity activity, String text )
  {
    TestApps.layout( activity );
    View view = find( activity.overviewList, text );
    // The matched text view may not be clickable itself, so the search climbs to the nearest
    // ancestor with a click listener.
    while( !view.hasOnClickListeners() )
    {
      view = (View) view.getParent();
    }
    view.performClick();
  }

  /**
   * Depth-first in child order; the first matching TextView wins, and null comes back when none
   * matches.
   */
  private static View find( View view, String text )
  {
    if( view instanceof TextView && text.equals( ( (TextView) view ).getText().toString() ) )
    {
      return view;
    }
    for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
    {
      View found = find( ( (ViewGroup) view ).getChildAt( i ), text );
      if( found != null )
      {
        return found;
      }
    }
    return null;
  }

  /** Opens the statistics options from the drawer and picks a row. */
  private static void menu( MainActivity activity, int row )
  {
    activity.findViewById( R.id.drawerStatistics ).performClick();
    shadowOf( Looper.getMainLooper() ).idle();
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    // The row index is passed as both position and id.
    items.performItemClick( null, row, row );
    shadowOf( Looper.getMainLooper() ).idle();
  }

  private static void choose( int row )
  {
    // Acts on the latest dialog, which is the one the previous menu row opened.
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    items.performItemClick( null, row, row );
    shadowOf( Looper.getMainLooper() ).idle();
  }

  private static List<String> cards( MainActivity activity )
  {
    TestApps.layout( activity );
    return TestApps.texts( activity.statisticsList );
  }

  private static String topApps( MainActivity activity )
  {
    List<String> texts = cards( activity );
    // The body sits two texts after the title, past the period line.
    return texts.get( texts.indexOf( "Most used apps" ) + 2 );
  }

  private static void touch( MainActivity activity, int action, float x, float y )
  {
    long now = SystemClock.uptimeMillis();
    // Every event is new, with equal down and event times, and is recycled once the list has
    // handled it.
    MotionEvent event = MotionEvent.obtain( now, now, action, x, y, 0 );
    activity.statisticsList.dispatchTouchEvent( event );
    event.recycle();
    // Advancing the looper 20 ms between events runs the list's posted work before the next event
    // arrives.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
    TestApps.layout( activity );
  }
}
