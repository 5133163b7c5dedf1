/*
 * Drives the overview list of MainActivity under Robolectric: collapsing sections, list and grid
 * layouts with their column counts, opening a section, search, launching apps and shortcuts,
 * starring, and dragging in edit and sort modes. Each test calls start, which installs four apps,
 * writes the category, favorite and shortcut preferences, and then starts the activity. The tests
 * act through helpers that click views, lay out the list and read back either the shown texts or
 * the values the stores persisted. The dialog helpers act on the latest AlertDialog, so they must
 * follow the click that opens it.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppItemViewHolder;
import app.ui.CardDragCallback;
import app.ui.GridSectionViewHolder;
import app.ui.OverviewSectionHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class OverviewTest
{
  /**
   * These are the header texts in list mode, with the symbol and name in one text. Grid tiles show
   * the symbol and the name as two separate texts.
   */
  private static final String FAV = "\u2B50 Favorites", GAMES = "\uD83C\uDFAE Games", LINKS = "\uD83D\uDD17 Shortcuts";
  /**
   * The name contains "Chess", so a case-insensitive search for chess finds this shortcut as well
   * as the Chess app.
   */
  private static final String CLUB = link( "Chess club", "website", "https://chess.example.org" );

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The name also serves as the id. All values are joined without escaping, so none may contain a
   * quote or a backslash.
   */
  private static String link( String name, String type, String target )
  {
    return "{\"id\":\"" + name + "\",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"target\":\"" + target + "\"}";
  }

  /** Mail (favorite), Maps, Chess and Go (category Games) and the given shortcuts. */
  private MainActivity start( String... shortcuts )
  {
    // Each package name comes from the lower-cased label, for example "Go" becomes org.example.go,
    // which matches the category assignments written below.
    for( String label : new String[] { "Mail", "Maps", "Chess", "Go" } )
    {
      TestApps.install( "org.example." + label.toLowerCase(), label );
    }
    context.getSharedPreferences( "categories", Context.MODE_PRIVATE ).edit()
      .putString( "category_list", "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"\uD83C\uDFAE\"}]" )
      .putString( "category_assignments", "{\"org.example.chess\":[\"c1\"],\"org.example.go\":[\"c1\"]}" ).commit();
    context.getSharedPreferences( "favorites", Context.MODE_PRIVATE ).edit()
      .putStringSet( "packages", Collections.singleton( "org.example.mail" ) ).commit();
    // With no arguments the list is written as "[]", an empty shortcuts section.
    context.getSharedPreferences( "shortcuts", Context.MODE_PRIVATE ).edit()
      .putString( "shortcut_list", "[" + String.join( ",", shortcuts ) + "]" ).commit();
    return TestApps.start();
  }

  private static List<String> shown( MainActivity activity )
  {
    // Lays out first so the children match the adapter's latest state before their texts are read.
    TestApps.layout( activity );
    return TestApps.texts( activity.overviewList );
  }

  /** The laid-out row that shows the text. */
  private static RecyclerView.ViewHolder row( MainActivity activity, String text )
  {
    TestApps.layout( activity );
    // Only laid-out children are searched, so a row in a collapsed or unopened section is not
    // found. The error then lists what is shown.
    for( int i = 0; i < activity.overviewList.getChildCount(); i++ )
    {
      View child = activity.overviewList.getChildAt( i );
      // The first row containing the text wins. With the same text in a header and in app rows,
      // the earlier row is returned.
      if( TestApps.texts( child ).contains( text ) )
      {
        return activity.overviewList.getChildViewHolder( child );
      }
    }
    throw new AssertionError( "no row " + text + " in " + shown( activity ) );
  }

  private static void tap( MainActivity activity, int id )
  {
    activity.findViewById( id ).performClick();
    // The click may change the adapter, so the list is laid out again before the caller reads it.
    TestApps.layout( activity );
  }

  private static void choose( int index )
  {
    // The index counts items in the dialog's list.
    shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( index );
  }

  private static void confirm()
  {
    ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    // Idles the main looper so work posted by the positive button has run before the test asserts.
    shadowOf( Looper.getMainLooper() ).idle();
  }

  private static OverviewSectionHolder header( MainActivity activity, String text )
  {
    return (OverviewSectionHolder) row( activity, text );
  }

  private static AppItemViewHolder item( MainActivity activity, String text )
  {
    return (AppItemViewHolder) row( activity, text );
  }

  /** Presses the handle (the touch helper lifts the row with haptic feedback), moves the row and drops it. */
  private static void drag( MainActivity activity, View handle, int from, int to )
  {
    long now = SystemClock.uptimeMillis();
    // A down event at (1,1), with the same down and event time. The LONG_PRESS haptic check below
    // shows that this press lifted the row.
    handle.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
    RecyclerView list = activity.overviewList;
    RecyclerView.ViewHolder moved = list.findViewHolderForAdapterPosition( from );
    assertEquals( HapticFeedbackConstants.LONG_PRESS, shadowOf( moved.itemView ).lastHapticFeedbackPerformed() );
    // The move and the drop go through a new CardDragCallback instead of touch gestures. onMove
    // must accept the move, and clearView ends it, after which the tests read the persisted order.
    CardDragCallback callback = new CardDragCallback( activity, 1 );
    assertTrue( callback.onMove( list, moved, list.findViewHolderForAdapterPosition( to ) ) );
    callback.clearView( list, moved );
    TestApps.layout( activity );
  }

  @Test
  public void headerTapCollapsesAndExpandsSection()
  {
    MainActivity activity = start();
    // The first tap collapses Games: Chess is hidden and the chevron rotates to 0. The second tap
    // expands it again and rotates the chevron to 180.
    row( activity, GAMES ).itemView.performClick();
    assertFalse( shown( activity ).contains( "Chess" ) );
    assertEquals( 0f, header( activity, GAMES ).chevron.getRotation(), 0f );
    row( activity, GAMES ).itemView.performClick();
    assertTrue( shown( activity ).contains( "Chess" ) );
    assertEquals( 180f, header( activity, GAMES ).chevron.getRotation(), 0f );
  }

  @Test
  public void layoutButtonSwitchesGridAndListAndTheModeSurvivesARestart()
  {
    MainActivity activity = start();
    // In grid mode each section becomes a tile with its symbol and name as two texts, and no app
    // rows are shown.
    tap( activity, R.id.layoutButton );
    assertEquals( Arrays.asList( "\u2B50", "Favorites", "\uD83C\uDFAE", "Games", "\uD83D\uDD17", "Shortcuts" ), shown( activity ) );
    // A newly started activity reads the saved mode, so the Games row is still a grid tile.
    activity = TestApps.start();
    assertTrue( row( activity, "Games" ) instanceof GridSectionViewHolder );
    tap( activity, R.id.layoutButton );
    assertTrue( shown( activity ).contains( GAMES ) );
    // The default is true, so this passes only if false was actually stored.
    assertFalse( activity.preferences.getBoolean( "grid_mode", true ) );
  }

  @Test
  public void gridColumnsForTheGridAndForOneSection()
  {
    MainActivity activity = start();
    tap( activity, R.id.layoutButton );
    // Long-pressing the layout button opens the column choice. Item 2 gives 5 columns for the
    // whole grid, stored under grid_columns.
    assertTrue( activity.findViewById( R.id.layoutButton ).performLongClick() );
    choose( 2 );
    assertEquals( 5, activity.gridLayoutManager.getSpanCount() );
    assertEquals( 5, activity.preferences.getInt( "grid_columns", 0 ) );
    // The Games tile opens its section. The header's layout button there sets columns for this
    // section only, under "section_grid_columns_" plus the section key. Item 1 gives 3 columns,
    // and item 0 removes the key so the global 5 applies again.
    row( activity, "Games" ).itemView.performClick();
    header( activity, "Games" ).layoutButton.performClick();
    choose( 1 );
    assertEquals( 3, activity.gridLayoutManager.getSpanCount() );
    assertEquals( 3, activity.preferences.getInt( "section_grid_columns_category:c1", 0 ) );
    header( activity, "Games" ).layoutButton.performClick();
    choose( 0 );
    assertEquals( 5, activity.gridLayoutManager.getSpanCount() );
    assertFalse( activity.preferences.contains( "section_grid_columns_category:c1" ) );
  }

  @Test
  public void gridTileOpensSectionAndBackOrHeaderTapReturns()
  {
    MainActivity activity = start();
    tap( activity, R.id.layoutButton );
    row( activity, "Games" ).itemView.performClick();
    // An opened section shows only its header name and its two apps.
    assertEquals( Arrays.asList( "Games", "Chess", "Go" ), shown( activity ) );
    header( activity, "Games" ).backButton.performClick();
    // Six texts are three tiles, each with a symbol and a name.
    assertEquals( 6, shown( activity ).size() );
    row( activity, "Games" ).itemView.performClick();
    // Once the section is open, "Games" first matches its header, so this second tap returns to
    // the tiles.
    row( activity, "Games" ).itemView.performClick();
    assertEquals( 6, shown( activity ).size() );
  }

  @Test
  public void searchShowsMatchesUnderTheirSectionsOrTheEmptyRow()
  {
    MainActivity activity = start( CLUB );
    List<String> all = shown( activity );
    // Matching ignores case. Matches stay under their own section headers, and Favorites is left
    // out because Mail does not match. The header view is hidden while a search runs.
    activity.searchField.setText( "CHESS" );
    assertEquals( Arrays.asList( GAMES, "Chess", "Games", LINKS, "Chess club" ), shown( activity ) );
    assertEquals( View.GONE, activity.overviewHeaderView.getVisibility() );
    activity.searchField.setText( "zzz" );
    // With no match at all, one placeholder row replaces every section.
    assertEquals( Collections.singletonList( "No matching apps or shortcuts." ), shown( activity ) );
    // Clearing empties the field, keeps focus on it, shows the header again and restores exactly
    // the rows shown before the search.
    tap( activity, R.id.searchClear );
    assertEquals( "", activity.searchField.getText().toString() );
    assertTrue( activity.searchField.hasFocus() && activity.overviewHeaderView.getVisibility() == View.VISIBLE );
    assertEquals( all, shown( activity ) );
  }

  @Test
  public void appRowLaunchesTheAppOrItsPackageLaunchIntentOrShowsTheFailure() throws Exception
  {
    MainActivity activity = start();
    row( activity, "Chess" ).itemView.performClick();
    Intent intent = shadowOf( activity ).getNextStartedActivity();
    // The launch targets the installed component with NEW_TASK and RESET_TASK_IF_NEEDED. It
    // records a usage with the section's category c1 and the app's category list.
    assertEquals( "org.example.chess.Main", intent.getComponent().getClassName() );
    assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, intent.getFlags() );
    JSONObject launch = activity.usageTracker.load().getJSONObject( 0 );
    // All three fields are compared as one string, so a failure shows all of them.
    assertEquals( "org.example.chess c1 [\"c1\"]", launch.getString( "id" ) + " " + launch.getString( "category" ) + " " + launch.get( "categories" ) );

    // With activity checks on, an intent no activity can handle fails. Removing the main component
    // and adding another launcher activity shows the fallback to the package's launcher entry,
    // which is recorded as a second usage.
    shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
    ShadowPackageManager packages = shadowOf( context.getPackageManager() );
    packages.removeActivity( intent.getComponent() );
    ComponentName other = new ComponentName( "org.example.chess", "org.example.chess.Other" );
    packages.addActivityIfNotPresent( other );
    IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
    launcher.addCategory( Intent.CATEGORY_LAUNCHER );
    packages.addIntentFilterForActivity( other, launcher );
    row( activity, "Chess" ).itemView.performClick();
    assertEquals( other, shadowOf( activity ).getNextStartedActivity().getComponent() );
    assertEquals( 2, activity.usageTracker.load().length() );
    // Once the package is gone no launch is possible. A toast appears and the count stays at 2, so
    // a failed launch records nothing.
    packages.removePackage( "org.example.chess" );
    row( activity, "Chess" ).itemView.performClick();
    assertEquals( context.getString( R.string.app_launch_failed ), ShadowToast.getTextOfLatestToast() );
    assertEquals( 2, activity.usageTracker.load().length() );
  }

  @Test
  public void shortcutRowsLaunchEachType() throws Exception
  {
    // There is one shortcut per type. Deep's target has spaces that the expected data shows are
    // trimmed. The intent: URI becomes a DIAL action with no data. Both app_settings and a
    // package: deep link open the application details with package: data.
    MainActivity activity = start( link( "Web", "website", "https://example.org" ), link( "Deep", "deep_link", " geo:1,2 " ),
      link( "Dial", "deep_link", "intent:#Intent;action=android.intent.action.DIAL;end" ), link( "Settings", "app_settings", "org.example.mail" ),
      link( "Pkg", "deep_link", "package:org.example.maps" ), link( "WebApp", "web_app", "https://app.example.org" ) );
    // Gives the active network the internet and validated capabilities, so the web app shortcut
    // opens directly.
    ConnectivityManager connectivity = context.getSystemService( ConnectivityManager.class );
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf( online ).addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );
    shadowOf( online ).addCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
    shadowOf( connectivity ).setNetworkCapabilities( connectivity.getActiveNetwork(), online );
    String[][] expected = { { "Web", Intent.ACTION_VIEW, "https://example.org" }, { "Deep", Intent.ACTION_VIEW, "geo:1,2" },
      { "Dial", Intent.ACTION_DIAL, null }, { "Settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:org.example.mail" },
      { "Pkg", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:org.example.maps" } };
    for( String[] launch : expected )
    {
      row( activity, launch[ 0 ] ).itemView.performClick();
      Intent intent = shadowOf( activity ).getNextStartedActivity();
      assertEquals( launch[ 1 ] + " " + launch[ 2 ], intent.getAction() + " " + intent.getDataString() );
    }
    row( activity, "WebApp" ).itemView.performClick();
    Intent intent = shadowOf( activity ).getNextStartedActivity();
    // A web_app shortcut opens the app's own WebAppActivity and passes the URL as the web_app_url
    // extra.
    assertEquals( WebAppActivity.class.getName(), intent.getComponent().getClassName() );
    assertEquals( "https://app.example.org", intent.getStringExtra( "web_app_url" ) );
    JSONObject first = activity.usageTracker.load().getJSONObject( 0 );
    // The first record has the kind "shortcuts" and the shortcut's id. Six launches give six
    // records.
    assertEquals( "shortcuts Web", first.getString( "kind" ) + " " + first.getString( "id" ) );
    assertEquals( 6, activity.usageTracker.load().length() );
    // Without an active network the WebApp tap shows the network dialog instead of launching, and
    // the count stays at 6.
    shadowOf( connectivity ).setActiveNetworkInfo( null );
    row( activity, "WebApp" ).itemView.performClick();
    assertEquals( context.getString( R.string.webapp_network_title ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
    // With activity checks on, the website intent finds no handler, so the failure toast appears
    // and no usage is added.
    shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
    row( activity, "Web" ).itemView.performClick();
    assertEquals( context.getString( R.string.shortcut_launch_failed ), ShadowToast.getTextOfLatestToast() );
    assertEquals( 6, activity.usageTracker.load().length() );
  }

  @Test
  public void starsAddAtOnceAndAskBeforeRemoving()
  {
    MainActivity activity = start( CLUB );
    // Starring adds Chess at once, and it moves into Favorites above Mail with its category name.
    item( activity, "Chess" ).favoriteButton.performClick();
    assertTrue( activity.favoriteStore.favorites.contains( "org.example.chess" ) );
    assertEquals( Arrays.asList( FAV, "Chess", "Games", "Mail" ), shown( activity ).subList( 0, 4 ) );
    // Unstarring asks first: Mail stays a favorite until the dialog is confirmed.
    item( activity, "Mail" ).favoriteButton.performClick();
    assertTrue( activity.favoriteStore.favorites.contains( "org.example.mail" ) );
    confirm();
    assertFalse( activity.favoriteStore.favorites.contains( "org.example.mail" ) );
    // Shortcuts follow the same rule, with pinning in place of favorites. An unpinned shortcut
    // still shows in the shortcuts section.
    item( activity, "Chess club" ).favoriteButton.performClick();
    assertTrue( activity.shortcutStore.items.get( 0 ).pinned );
    item( activity, "Chess club" ).favoriteButton.performClick();
    assertTrue( activity.shortcutStore.items.get( 0 ).pinned );
    confirm();
    assertFalse( activity.shortcutStore.items.get( 0 ).pinned );
    assertTrue( shown( activity ).contains( "Chess club" ) );
  }

  @Test
  public void longPressOnAppOrShortcutOpensItsOptions()
  {
    MainActivity activity = start( CLUB );
    // performLongClick returns true only when a listener handled the press.
    assertTrue( row( activity, "Chess" ).itemView.performLongClick() );
    assertTrue( row( activity, "Chess club" ).itemView.performLongClick() );
  }

  @Test
  public void editModeDragsSectionsInListAndGrid()
  {
    MainActivity activity = start();
    // Edit mode reduces the list to the section headers.
    tap( activity, R.id.editButton );
    assertEquals( Arrays.asList( FAV, GAMES, LINKS ), shown( activity ) );
    // Dragging Shortcuts from position 2 to 1 saves the section order as favorites, shortcuts,
    // category:c1.
    drag( activity, header( activity, LINKS ).dragHandle, 2, 1 );
    assertEquals( "[\"favorites\",\"shortcuts\",\"category:c1\"]", activity.sectionOrderStore.prefs.getString( "section_order", "" ) );
    tap( activity, R.id.layoutButton );
    tap( activity, R.id.editButton );
    // In the grid, dragging the Games tile from 2 to 0 saves the new order, and the tiles follow
    // it.
    drag( activity, ( (GridSectionViewHolder) row( activity, "Games" ) ).dragHandle, 2, 0 );
    assertEquals( "[\"category:c1\",\"shortcuts\",\"favorites\"]", activity.sectionOrderStore.prefs.getString( "section_order", "" ) );
    assertEquals( Arrays.asList( "\uD83C\uDFAE", "Games", "\uD83D\uDD17", "Shortcuts", "\u2B50", "Favorites" ), shown( activity ) );
  }

  @Test
  public void sortButtonSortsOneSectionByDragging()
  {
    MainActivity activity = start();
    // Sort mode expands only this section's rows for dragging. Each app row still shows its
    // category name.
    header( activity, GAMES ).sortButton.performClick();
    assertEquals( Arrays.asList( FAV, GAMES, "Chess", "Games", "Go", "Games", LINKS ), shown( activity ) );
    // Go moves from adapter position 3 above Chess at 2. The second tap ends sorting and stores
    // the order under "orders", keyed by section, with "app:" in front of each package.
    drag( activity, item( activity, "Go" ).dragHandle, 3, 2 );
    header( activity, GAMES ).sortButton.performClick();
    assertEquals( "{\"category:c1\":[\"app:org.example.go\",\"app:org.example.chess\"]}", activity.orderStore.prefs.getString( "orders", "" ) );
    assertEquals( Arrays.asList( "Go", "Games", "Chess" ), shown( activity ).subList( 2, 5 ) );
    // Applies adapter state directly with these flags and empty maps. Afterwards the Games header
    // hides its sort button while Favorites still shows its own.
    activity.overviewAdapter.applyState( true, false, false, true, false, new HashMap(), new HashMap(), new HashMap(), false );
    TestApps.layout( activity );
    assertEquals( View.GONE, header( activity, GAMES ).sortButton.getVisibility() );
    assertEquals( View.VISIBLE, header( activity, FAV ).sortButton.getVisibility() );
  }
}
