/*
 * Robolectric tests that drive MainActivity's apps tab, overview tab, dialogs and drawer through
 * real clicks on its views. Nearly every test starts through controller(), which installs Mail and
 * Chess, seeds the "categories" preferences with two categories and the given assignments, sets
 * the activity up, waits for the apps to load and switches to the apps tab. After each click,
 * settle() drains the main looper and lays the screen out, so list updates are visible before the
 * assertions read them. overview() switches to the overview tab and returns its texts, so a test
 * that uses it must click back to the apps tab before touching app rows again.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith( RobolectricTestRunner.class )
public class AppsListTest
{
  /**
   * Two categories, c1 named Games and c2 named Tools, in the JSON form stored under
   * "category_list"; the assignment strings passed to controller() refer to them by id.
   */
  private static final String GAMES = "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"G\"},{\"id\":\"c2\",\"name\":\"Tools\",\"symbol\":\"T\"}]";

  @Test
  public void appsScreenShowsRowsAndCompactGridCells()
  {
    // With Chess in c1 the list reads Chess, Games, Mail, and the first row's icon must already be
    // loaded, which settle() allows time for.
    MainActivity activity = startApps( "{\"org.example.chess\":[\"c1\"]}" );
    assertEquals( Arrays.asList( "Chess", "Games", "Mail" ), TestApps.texts( activity.appsListView ) );
    assertNotNull( ( (ImageView) activity.appsListView.getChildAt( 0 ).findViewById( R.id.appIcon ) ).getDrawable() );

    // The compact button swaps in a GridLayoutManager whose cells use view type 1, while the texts
    // and their order stay the same.
    activity.findViewById( R.id.compactButton ).performClick();
    settle( activity );
    assertTrue( activity.appsListView.getLayoutManager() instanceof GridLayoutManager );
    assertEquals( 1, activity.appsListView.getChildViewHolder( activity.appsListView.getChildAt( 0 ) ).getItemViewType() );
    assertEquals( Arrays.asList( "Chess", "Games", "Mail" ), TestApps.texts( activity.appsListView ) );
  }

  @Test
  public void searchFiltersByLabelOrPackageAndFilterKeepsAppsWithoutCategory()
  {
    // The label Zebra does not contain "mail", but the package does, so the upper-case query
    // matching it proves the search also looks at package names and ignores case; Chess matches
    // neither.
    TestApps.install( "org.example.mailer", "Zebra" );
    MainActivity activity = startApps( "{\"org.example.chess\":[\"c1\"]}" );
    activity.searchField.setText( "MAIL" );
    settle( activity );
    assertEquals( Arrays.asList( "Mail", "Zebra" ), TestApps.texts( activity.appsListView ) );

    // The search is cleared first so that only the filter decides the rows: Chess is in c1 and
    // drops out, while Mail and Zebra have no category and stay.
    activity.searchField.setText( "" );
    activity.findViewById( R.id.filterButton ).performClick();
    settle( activity );
    assertEquals( Arrays.asList( "Mail", "Zebra" ), TestApps.texts( activity.appsListView ) );
    assertEquals( "Filter: without category", ( (Button) activity.findViewById( R.id.filterButton ) ).getText().toString() );
  }

  @Test
  public void starAddsAtOnceRemovesAfterConfirmationAndOverviewFollows()
  {
    MainActivity activity = startApps( "{}" );
    // Without assignments, row 1 holds Mail; the star adds the favorite at once, with no dialog.
    activity.appsListView.getChildAt( 1 ).findViewById( R.id.appFavorite ).performClick();
    assertTrue( activity.favoriteStore.favorites.contains( "org.example.mail" ) );
    assertTrue( overview( activity ).contains( "Mail" ) );

    // overview() left the overview tab showing, so the apps tab is opened again before the second
    // click.
    activity.findViewById( R.id.tabApps ).performClick();
    settle( activity );
    // A second star click on a favorite only opens a confirmation, so the package is still stored
    // until the positive button is pressed.
    activity.appsListView.getChildAt( 1 ).findViewById( R.id.appFavorite ).performClick();
    assertTrue( activity.favoriteStore.favorites.contains( "org.example.mail" ) );
    ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    settle( activity );
    assertFalse( activity.favoriteStore.favorites.contains( "org.example.mail" ) );
    assertFalse( overview( activity ).contains( "Mail" ) );
  }

  @Test
  public void appOptionsAssignCategoriesAndSurviveRecreation()
  {
    // The controller is kept so that the activity can be recreated later in the test.
    ActivityController<MainActivity> controller = controller( "{}" );
    MainActivity activity = controller.get();
    activity.appsListView.getChildAt( 0 ).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals( "Categories for Chess", shadowOf( dialog ).getTitle().toString() );
    // Ticking item 0 and confirming stores the set {c1} for Chess, and the list order stays the
    // same.
    check( dialog, 0 );
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    settle( activity );
    assertEquals( Collections.singleton( "c1" ), assignments( activity ).get( "org.example.chess" ) );
    assertEquals( Arrays.asList( "Chess", "Games", "Mail" ), TestApps.texts( activity.appsListView ) );

    // The dialog is reopened and item 1 is ticked but not confirmed; after recreation a new dialog
    // instance must appear with the same title and two checked items, the saved c1 plus the
    // pending c2.
    activity.appsListView.getChildAt( 0 ).performClick();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    check( dialog, 1 );
    activity = controller.recreate().get();
    TestApps.awaitApps( activity );
    assertNotSame( dialog, ShadowAlertDialog.getLatestAlertDialog() );
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals( "Categories for Chess", shadowOf( dialog ).getTitle().toString() );
    assertEquals( 2, dialog.getListView().getCheckedItemCount() );
    // Unticking both and confirming removes the package's key entirely instead of storing an empty
    // set, and the saved dialog state is cleared.
    check( dialog, 0 );
    check( dialog, 1 );
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    settle( activity );
    assertFalse( assignments( activity ).containsKey( "org.example.chess" ) );
    assertNull( activity.assignmentDialogState );
  }

  @Test
  public void packageEventsReloadAppsAndOverviewDeferredWhilePaused()
  {
    // Maps and Notes are assigned to c1 before they are installed, so they show up in the list
    // only once the matching package events arrive.
    ActivityController<MainActivity> controller = controller( "{\"org.example.maps\":[\"c1\"],\"org.example.notes\":[\"c1\"]}" );
    MainActivity activity = controller.get();
    TestApps.install( "org.example.maps", "Maps" );
    // A PACKAGE_ADDED broadcast makes the running activity reload its apps in the background,
    // which awaitApps waits for.
    activity.sendBroadcast( new Intent( Intent.ACTION_PACKAGE_ADDED, Uri.parse( "package:org.example.maps" ) ) );
    TestApps.awaitApps( activity );
    settle( activity );
    assertEquals( Arrays.asList( "Chess", "Mail", "Maps", "Games" ), TestApps.texts( activity.appsListView ) );
    assertTrue( overview( activity ).contains( "Maps" ) );

    // While paused, the broadcast only sets reloadPending and allApps keeps its three entries;
    // resume() starts the deferred reload, which brings the count to four and puts Notes into the
    // overview.
    controller.pause();
    TestApps.install( "org.example.notes", "Notes" );
    activity.sendBroadcast( new Intent( Intent.ACTION_PACKAGE_ADDED, Uri.parse( "package:org.example.notes" ) ) );
    shadowOf( Looper.getMainLooper() ).idle();
    assertTrue( activity.reloadPending );
    assertEquals( 3, activity.allApps.size() );
    controller.resume();
    TestApps.awaitApps( activity );
    assertEquals( 4, activity.allApps.size() );
    assertTrue( overview( activity ).contains( "Notes" ) );
  }

  @Test
  public void drawerOpensOnTheControlSide()
  {
    // The control side is stored before the activity starts, so it is read at creation.
    RuntimeEnvironment.getApplication().getSharedPreferences( "ui_settings", Context.MODE_PRIVATE ).edit()
      .putString( "control_side", "LEFT" ).commit();
    MainActivity activity = startApps( "{}" );
    activity.findViewById( R.id.menuButton ).performClick();
    // The drawer animation advances only when the window is drawn, so each of up to 50 rounds
    // settles and then draws onto a 1080x2200 bitmap until the drawer reports open.
    Canvas canvas = new Canvas( Bitmap.createBitmap( 1080, 2200, Bitmap.Config.ARGB_8888 ) );
    for( int i = 0; i < 50 && !activity.drawerLayout.isDrawerOpen( Gravity.LEFT ); i++ )
    {
      settle( activity );
      activity.getWindow().getDecorView().draw( canvas );
    }
    assertTrue( activity.drawerLayout.isDrawerOpen( Gravity.LEFT ) );
    // A left edge of 0 shows that the drawer sits against the left side of the screen.
    assertEquals( 0, activity.drawerView.getLeft() );
  }

  @Test
  public void hiddenAppsDialogListsAppsWithoutCategoryAndOpensTheirOptions()
  {
    // Chess is in c1, so Mail is the only app without a category; clicking it in the hidden-apps
    // dialog opens Mail's category dialog.
    MainActivity activity = startApps( "{\"org.example.chess\":[\"c1\"]}" );
    activity.findViewById( R.id.drawerHiddenApps ).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals( Arrays.asList( "Mail" ), Arrays.asList( shadowOf( dialog ).getItems() ) );
    shadowOf( dialog ).clickOnItem( 0 );
    assertEquals( "Categories for Mail", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
  }

  /**
   * Each call also rewrites the shared preferences and installs the two base apps, so tests that
   * install further packages do so either before or after this call, as they need.
   */
  private static ActivityController<MainActivity> controller( String assignments )
  {
    TestApps.install( "org.example.mail", "Mail" );
    TestApps.install( "org.example.chess", "Chess" );
    RuntimeEnvironment.getApplication().getSharedPreferences( "categories", Context.MODE_PRIVATE ).edit()
      .putString( "category_list", GAMES ).putString( "category_assignments", assignments ).commit();
    // setup() runs the activity through create, start and resume before the app list is awaited.
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    TestApps.awaitApps( controller.get() );
    controller.get().findViewById( R.id.tabApps ).performClick();
    settle( controller.get() );
    return controller;
  }

  private static MainActivity startApps( String assignments )
  {
    return controller( assignments ).get();
  }

  /** Lets the list diff and the icon loads finish, then lays the screen out. */
  private static void settle( MainActivity activity )
  {
    // Icon loads and list diffs finish off the main thread and then post their results, so each of
    // the 10 rounds sleeps 10 ms, about 100 ms in all, and then runs whatever reached the main
    // looper.
    for( int i = 0; i < 10; i++ )
    {
      try
      {
        Thread.sleep( 10 );
      }
      catch( InterruptedException e )
      {
        throw new AssertionError( e );
      }
      shadowOf( Looper.getMainLooper() ).idle();
    }
    TestApps.layout( activity );
  }

  private static void check( AlertDialog dialog, int position )
  {
    ListView list = dialog.getListView();
    // In a multi-choice dialog list an item click toggles that row's checked state; the position
    // also serves as the id.
    list.performItemClick( null, position, position );
  }

  private static java.util.List<String> overview( MainActivity activity )
  {
    activity.findViewById( R.id.tabOverview ).performClick();
    settle( activity );
    return TestApps.texts( activity.overviewList );
  }

  @SuppressWarnings( "unchecked" )
  private static HashMap<String, Object> assignments( MainActivity activity )
  {
    // The cast lets tests compare each value with a set such as Collections.singleton("c1").
    return (HashMap<String, Object>) activity.appCategories.assignments;
  }
}
