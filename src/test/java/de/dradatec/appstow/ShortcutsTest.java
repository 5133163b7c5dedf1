/*
 * Exercises the shortcut dialog. It covers creating a shortcut with a type, categories and pin,
 * refusing bad input, editing and deleting after a long press, showing changes at once, surviving
 * activity recreation, and keeping a locked app settings type. Every start writes one category,
 * Work with id w. The shortcut helper can seed one shortcut, s1 named News. Network state is set
 * on the ConnectivityManager shadow because saving a web app needs a validated internet
 * connection. dialog and positive idle the looper for 50 ms so posted dialog work has run before
 * the latest dialog is read.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import app.ui.Shortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class ShortcutsTest
{
  @Test
  public void createsShortcutWithTypeCategoriesAndPinButNoWebAppOffline()
  {
    network( false );
    MainActivity activity = start();
    activity.findViewById( R.id.drawerAddWebApp ).performClick();
    AlertDialog dialog = dialog();
    assertEquals( 1, ( (Spinner) dialog.findViewById( R.id.shortcutType ) ).getSelectedItemPosition() );
    assertEquals( "", text( dialog, R.id.shortcutTarget ) );
    assertEquals( View.VISIBLE, dialog.findViewById( R.id.shortcutTargetError ).getVisibility() );
    select( dialog, 0 );
    assertEquals( List.of( "https://", activity.getString( R.string.shortcut_target_hint_website ) ),
      List.of( text( dialog, R.id.shortcutTarget ), text( dialog, R.id.shortcutTargetHint ) ) );
    select( dialog, 2 );
    assertEquals( List.of( "", activity.getString( R.string.shortcut_target_hint_deep_link ) ),
      List.of( text( dialog, R.id.shortcutTarget ), text( dialog, R.id.shortcutTargetHint ) ) );
    select( dialog, 1 );
    // Offline, this valid web app input is refused with a toast and the dialog stays open. Once
    // online, the same click saves and closes it.
    fill( dialog, "Mail", "https://mail.example" );
    pickFirstCategory( dialog );
    ( (CheckBox) dialog.findViewById( R.id.shortcutFavorite ) ).setChecked( true );
    positive( dialog );
    assertEquals( activity.getString( R.string.webapp_network_required ), ShadowToast.getTextOfLatestToast() );
    assertTrue( dialog.isShowing() );

    network( true );
    positive( dialog );
    assertFalse( dialog.isShowing() );
    Shortcut saved = activity.shortcutStore.items.get( 0 );
    // The type is saved as "web_app", the first category in the picker gives id "w", and the
    // favorite box sets pinned.
    assertEquals( List.of( "Mail", "web_app", "https://mail.example", Collections.singleton( "w" ), true ),
      List.of( saved.label, saved.type, saved.target, saved.categories, saved.pinned ) );
  }

  @Test
  public void refusesInvalidInputAndKeepsTheDialogOpen()
  {
    network( true );
    MainActivity activity = start();
    activity.findViewById( R.id.drawerAddShortcut ).performClick();
    AlertDialog dialog = dialog();
    // Each case holds a type index, a name and a target. The refused inputs are an empty name, an
    // empty target, an ftp scheme, https with nothing after it, plain http for a web app, and a
    // deep link without a scheme.
    String[][] cases = { { "0", "", "https://a.example" }, { "0", "A", "" }, { "0", "A", "ftp://a.example" },
      { "0", "A", "https://" }, { "1", "A", "http://a.example" }, { "2", "A", "no-scheme" } };
    for( String[] input : cases )
    {
      select( dialog, Integer.parseInt( input[ 0 ] ) );
      fill( dialog, input[ 1 ], input[ 2 ] );
      // Reset so the checked toast comes from this click. The target is the assertion message to
      // show which case failed.
      ShadowToast.reset();
      positive( dialog );
      assertEquals( input[ 2 ], activity.getString( R.string.shortcut_invalid ), ShadowToast.getTextOfLatestToast() );
      assertTrue( dialog.isShowing() );
    }
    // No refused input was stored.
    assertTrue( activity.shortcutStore.items.isEmpty() );
  }

  @Test
  public void longPressEditsTheShortcutInPlace()
  {
    // The seeded deep link in Work opens prefilled, with type index 2. Saving keeps id s1 and its
    // categories and replaces the entry, so the store still holds one.
    MainActivity activity = start( "deep_link", "news://today" );
    longPress( activity, "News" );
    AlertDialog dialog = dialog();
    assertEquals( List.of( "News", "news://today", "Work" ),
      List.of( text( dialog, R.id.shortcutName ), text( dialog, R.id.shortcutTarget ), text( dialog, R.id.shortcutCategories ) ) );
    assertEquals( 2, ( (Spinner) dialog.findViewById( R.id.shortcutType ) ).getSelectedItemPosition() );
    fill( dialog, "Daily news", "news://daily" );
    positive( dialog );
    assertEquals( 1, activity.shortcutStore.items.size() );
    Shortcut saved = activity.shortcutStore.items.get( 0 );
    assertEquals( List.of( "s1", "Daily news", "deep_link", "news://daily", Collections.singleton( "w" ) ),
      List.of( saved.shortcutId, saved.label, saved.type, saved.target, saved.categories ) );
  }

  @Test
  public void deletesTheShortcutAfterConfirming()
  {
    MainActivity activity = start( "website", "https://news.example" );
    longPress( activity, "News" );
    // The neutral button asks for confirmation with a message naming the shortcut. Confirming
    // empties both the store and the saved list, and the row is gone.
    dialog().getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
    AlertDialog confirm = dialog();
    assertTrue( text( confirm, android.R.id.message ).contains( "News" ) );
    positive( confirm );
    assertTrue( activity.shortcutStore.items.isEmpty() );
    assertEquals( "[]", new app.ui.ShortcutRepository( activity ).prefs.getString( "shortcut_list", "" ) );
    TestApps.layout( activity );
    assertFalse( TestApps.texts( activity.overviewList ).contains( "News" ) );
  }

  @Test
  public void changedShortcutShowsAtOnceInFavoritesItsCategoryAndShortcuts()
  {
    // The shortcut starts with no categories and no pin. After the edit it shows in Favorites, in
    // the Work section and in Shortcuts, each time with its category's name beside it.
    shortcut( "website", "https://news.example", "" );
    MainActivity activity = start();
    longPress( activity, "News" );
    AlertDialog dialog = dialog();
    pickFirstCategory( dialog );
    ( (CheckBox) dialog.findViewById( R.id.shortcutFavorite ) ).setChecked( true );
    positive( dialog );
    TestApps.layout( activity );
    assertEquals( List.of( "\u2B50 Favorites", "News", "Work", "W Work", "News", "Work", "\uD83D\uDD17 Shortcuts", "News", "Work" ),
      TestApps.texts( activity.overviewList ) );
  }

  @Test
  public void dialogAndCategoryChoiceSurviveRecreationUntilDismissed()
  {
    shortcut( "website", "https://news.example", "" );
    ActivityController<MainActivity> controller = controller();
    longPress( controller.get(), "News" );
    AlertDialog dialog = dialog();
    ( (EditText) dialog.findViewById( R.id.shortcutName ) ).setText( "Daily" );
    dialog.findViewById( R.id.shortcutCategories ).performClick();
    AlertDialog picker = dialog();
    // This checks the first category without confirming the picker.
    picker.getListView().performItemClick( picker.getListView(), 0, 0 );

    // After recreation the picker shows again with its check kept. Confirming it fills the
    // restored shortcut dialog, which still holds the typed name. Saving clears the dialog state,
    // so a second recreation shows no shortcut dialog.
    MainActivity activity = recreate( controller );
    picker = dialog();
    assertTrue( picker.getListView().isItemChecked( 0 ) );
    positive( picker );
    dialog = activity.shortcutDialog;
    assertEquals( List.of( "Daily", "Work" ), List.of( text( dialog, R.id.shortcutName ), text( dialog, R.id.shortcutCategories ) ) );
    positive( dialog );
    Shortcut saved = activity.shortcutStore.items.get( 0 );
    assertEquals( List.of( "s1", "Daily", Collections.singleton( "w" ) ), List.of( saved.shortcutId, saved.label, saved.categories ) );
    assertNull( activity.shortcutDialogState );
    assertNull( recreate( controller ).shortcutDialog );
  }

  @Test
  public void editingARestoredAppSettingsShortcutKeepsItsType()
  {
    MainActivity activity = start( "app_settings", "org.example.mail" );
    longPress( activity, "News" );
    AlertDialog dialog = dialog();
    // An app_settings shortcut has its type spinner disabled, and saving keeps its type and
    // target.
    assertFalse( dialog.findViewById( R.id.shortcutType ).isEnabled() );
    ( (EditText) dialog.findViewById( R.id.shortcutName ) ).setText( "Mail settings" );
    positive( dialog );
    Shortcut saved = activity.shortcutStore.items.get( 0 );
    assertEquals( List.of( "Mail settings", "app_settings", "org.example.mail" ), List.of( saved.label, saved.type, saved.target ) );
  }

  private static void pickFirstCategory( AlertDialog dialog )
  {
    dialog.findViewById( R.id.shortcutCategories ).performClick();
    AlertDialog picker = dialog();
    // Position 0 toggles the first category in the picker's list.
    picker.getListView().performItemClick( picker.getListView(), 0, 0 );
    positive( picker );
  }

  private static MainActivity start( String type, String target )
  {
    // Seeds the shortcut in category w.
    shortcut( type, target, "\"w\"" );
    return start();
  }

  private static MainActivity start()
  {
    return controller().get();
  }

  private static ActivityController<MainActivity> controller()
  {
    // The category is written with commit before every build, so each activity reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences( "categories", Context.MODE_PRIVATE ).edit()
      .putString( "category_list", "[{\"id\":\"w\",\"name\":\"Work\",\"symbol\":\"W\"}]" ).commit();
    // setup runs the activity through creation, start and resume. TestApps.awaitApps is then
    // called before any test reads it.
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    TestApps.awaitApps( controller.get() );
    return controller;
  }

  private static void shortcut( String type, String target, String categories )
  {
    // type and target are joined without escaping. categories is the raw content of a JSON array,
    // either empty or quoted ids.
    RuntimeEnvironment.getApplication().getSharedPreferences( "shortcuts", Context.MODE_PRIVATE ).edit()
      .putString( "shortcut_list", "[{\"id\":\"s1\",\"name\":\"News\",\"type\":\"" + type + "\",\"target\":\"" + target
        + "\",\"categories\":[" + categories + "],\"favorite\":false}]" ).commit();
  }

  private static MainActivity recreate( ActivityController<MainActivity> controller )
  {
    // Recreating replaces the controller's activity, so callers must use the returned instance.
    controller.recreate();
    TestApps.awaitApps( controller.get() );
    idle();
    return controller.get();
  }

  private static void longPress( MainActivity activity, String label )
  {
    TestApps.layout( activity );
    // Only laid-out rows are searched. The first one with the label is long-pressed, and a missing
    // label fails with the label as the message.
    for( int i = 0; i < activity.overviewList.getChildCount(); i++ )
    {
      View row = activity.overviewList.getChildAt( i );
      if( TestApps.texts( row ).contains( label ) )
      {
        row.performLongClick();
        return;
      }
    }
    throw new AssertionError( label );
  }

  private static void network( boolean online )
  {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService( ConnectivityManager.class );
    // Offline leaves the capabilities without internet or validated, set on the current active
    // network.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if( online )
    {
      shadowOf( capabilities ).addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );
      shadowOf( capabilities ).addCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
    }
    shadowOf( manager ).setNetworkCapabilities( manager.getActiveNetwork(), capabilities );
  }

  private static AlertDialog dialog()
  {
    idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void idle()
  {
    // idleFor runs tasks due within the next 50 ms, including delayed ones, not only those due
    // now.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 50 ) );
  }

  private static String text( AlertDialog dialog, int id )
  {
    return ( (TextView) dialog.findViewById( id ) ).getText().toString();
  }

  private static void select( AlertDialog dialog, int type )
  {
    ( (Spinner) dialog.findViewById( R.id.shortcutType ) ).setSelection( type );
    // Idles so the type change has been handled before fields are read or filled.
    idle();
  }

  private static void fill( AlertDialog dialog, String name, String target )
  {
    ( (EditText) dialog.findViewById( R.id.shortcutName ) ).setText( name );
    ( (EditText) dialog.findViewById( R.id.shortcutTarget ) ).setText( target );
  }

  private static void positive( AlertDialog dialog )
  {
    // A refused save keeps the dialog showing, so tests check isShowing and the latest toast after
    // this.
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    idle();
  }
}
