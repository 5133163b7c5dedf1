/*
 * Checks the drawer's dialogs in MainActivity. The sort dialog covers the mode, day start hour,
 * suggestion interval, automatic favorite count, the semi option, history clearing and the preview
 * marks. The settings dialog covers start behavior, control side, theme and language, and further
 * tests cover the theme, help and about dialogs. Usage is seeded through UsageStore.recordUsage
 * before the activity starts, and four apps are installed before each test. The helpers click a
 * view, idle the main looper and return the latest AlertDialog. assertApps polls the apps adapter
 * because its new order can arrive later.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.AppCatalog;
import app.ui.AppEntry;
import app.ui.AppLanguage;
import app.ui.AutomationMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class SettingsTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void installApps()
  {
    TestApps.install( "org.example.chess", "Chess" );
    TestApps.install( "org.example.mail", "Mail" );
    TestApps.install( "org.example.maps", "Maps" );
    TestApps.install( "org.example.notes", "Notes" );
  }

  @Test
  public void sortDialogSavesEachChoiceAndAppliesIt()
  {
    // Notes is used twice, so semi-automatic mode moves it to the front of the otherwise
    // label-sorted list.
    launch( "apps", "org.example.notes", 2 );
    MainActivity activity = TestApps.start();
    open( activity, R.id.drawerSort );
    // Choosing semi-automatic saves the mode at once, shows the semi rows and hides the count row
    // used by automatic mode.
    tap( activity, activity.sortDialogView.findViewById( R.id.sortModeSemi ) );
    assertEquals( AutomationMode.SEMI_AUTOMATIC, activity.sortingStore.load().mode );
    assertEquals( View.VISIBLE, activity.sortDialogView.findViewById( R.id.sortSemiRows ).getVisibility() );
    assertEquals( View.GONE, activity.sortDialogView.findViewById( R.id.sortCountRow ).getVisibility() );
    assertApps( activity, "Notes", "Chess", "Mail", "Maps" );

    AlertDialog hours = open( activity, activity.sortDialogView.findViewById( R.id.sortDayRow ) );
    // The item index is the hour. Hour 18 equals the evening start the preview shows, so it is
    // refused with a toast and the default 6 stays. Index 7 is accepted.
    shadowOf( hours ).clickOnItem( 18 );
    assertEquals( activity.getString( R.string.sorting_time_same_error ), ShadowToast.getTextOfLatestToast() );
    assertEquals( 6, activity.sortingStore.load().dayStartHour );
    shadowOf( hours ).clickOnItem( 7 );
    assertEquals( 7, activity.sortingStore.load().dayStartHour );
    assertEquals( "Day starts at 07:00", text( activity.sortDialogView, R.id.sortDayRow ) );

    // Item 2 of the interval list stores 30 days.
    shadowOf( open( activity, activity.sortDialogView.findViewById( R.id.sortIntervalRow ) ) ).clickOnItem( 2 );
    assertEquals( 30, activity.sortingStore.load().suggestionIntervalDays );

    // Unchecking the semi option and confirming saves it, closes the dialog, and returns the apps
    // list to label order.
    tap( activity, activity.sortDialogView.findViewById( R.id.sortSemiApps ) );
    tap( activity, activity.sortDialog.getButton( AlertDialog.BUTTON_POSITIVE ) );
    assertFalse( activity.sortingStore.load().semiApps );
    assertFalse( activity.sortDialog.isShowing() );
    assertApps( activity, "Chess", "Mail", "Maps", "Notes" );

    open( activity, R.id.drawerSort );
    tap( activity, activity.sortDialogView.findViewById( R.id.sortModeAutomatic ) );
    assertEquals( View.VISIBLE, activity.sortDialogView.findViewById( R.id.sortCountRow ).getVisibility() );
    // Automatic mode shows the count row. Its list has 28 entries, and the last one, index 27,
    // stores 30.
    AlertDialog counts = open( activity, activity.sortDialogView.findViewById( R.id.sortCountRow ) );
    assertEquals( 28, counts.getListView().getCount() );
    shadowOf( counts ).clickOnItem( 27 );
    assertEquals( 30, activity.sortingStore.load().automaticFavoriteCount );
    assertEquals( "Automatic favorites: 30", text( activity.sortDialogView, R.id.sortCountRow ) );
  }

  @Test
  public void previewMarksTheChangedLines()
  {
    // The mode is stored as its enum name, so the dialog opens in semi-automatic mode.
    context.getSharedPreferences( "sorting_settings", Context.MODE_PRIVATE ).edit().putString( "mode", "SEMI_AUTOMATIC" ).commit();
    MainActivity activity = TestApps.start();
    open( activity, R.id.drawerSort );
    View view = activity.sortDialogView;
    tap( activity, view.findViewById( R.id.sortTimeProfile ) );
    assertEquals( "Same order all day", text( view, R.id.sortTimeBefore ) );
    assertEquals( "Day from 06:00, evening from 18:00", text( view, R.id.sortTimeAfter ) );
    assertEquals( Collections.singletonList( 0 ), marked( view, R.id.sortTimeAfter ) );
    assertEquals( Collections.singletonList( 2 ), marked( view, R.id.sortAfter ) );
    tap( activity, view.findViewById( R.id.sortSuggestions ) );
    assertEquals( Arrays.asList( 2, 3 ), marked( view, R.id.sortAfter ) );
    assertEquals( Collections.emptyList(), marked( view, R.id.sortBefore ) );
    assertEquals( "Mode: Semi-automatic\nBy usage: Favorites, Categories, Apps, Shortcuts\nDay from 06:00, evening from 18:00\nNo suggestions",
      text( view, R.id.sortAfter ) );
  }

  @Test
  public void automaticFavoritesAreTheMostUsedInUsageOrder()
  {
    // Mail is a manual favorite, yet automatic mode shows only the most used entries: Maps (3),
    // shortcut s1 (2), then Chess. Shortcuts count as well as apps.
    context.getSharedPreferences( "favorites", Context.MODE_PRIVATE ).edit()
      .putStringSet( "packages", Collections.singleton( "org.example.mail" ) ).commit();
    context.getSharedPreferences( "shortcuts", Context.MODE_PRIVATE ).edit().putString( "shortcut_list",
      "[{\"id\":\"s1\",\"name\":\"Weather\",\"type\":\"website\",\"target\":\"https://example.org\",\"categories\":[]}]" ).commit();
    launch( "apps", "org.example.maps", 3 );
    launch( "shortcuts", "s1", 2 );
    launch( "apps", "org.example.notes", 1 );
    launch( "apps", "org.example.chess", 1 );
    MainActivity activity = TestApps.start();
    open( activity, R.id.drawerSort );
    tap( activity, activity.sortDialogView.findViewById( R.id.sortModeAutomatic ) );
    // Count index 0 yields the three favorites checked below.
    shadowOf( open( activity, activity.sortDialogView.findViewById( R.id.sortCountRow ) ) ).clickOnItem( 0 );
    TestApps.layout( activity );
    assertEquals( Arrays.asList( "\u2B50 Favorites", "Maps", "Weather", "Chess", "\uD83D\uDD17 Shortcuts" ),
      TestApps.texts( activity.overviewList ).subList( 0, 5 ) );
  }

  @Test
  public void clearHistoryEmptiesTheUsageAfterConfirming()
  {
    // History is already approved and Maps has one use, so it is the first favorite on start.
    context.getSharedPreferences( "sorting_settings", Context.MODE_PRIVATE ).edit()
      .putString( "mode", "AUTOMATIC" ).putBoolean( "automatic_history_approved", true ).commit();
    launch( "apps", "org.example.maps", 1 );
    MainActivity activity = TestApps.start();
    assertEquals( "Maps", TestApps.texts( activity.overviewList ).get( 1 ) );
    open( activity, R.id.drawerSort );
    // Confirming clears all usage and the approval flag but keeps the AUTOMATIC mode, so Favorites
    // shows its empty placeholder.
    AlertDialog confirm = open( activity, activity.sortDialogView.findViewById( R.id.sortClearHistory ) );
    tap( activity, confirm.getButton( AlertDialog.BUTTON_POSITIVE ) );
    TestApps.layout( activity );
    assertEquals( "[]", activity.usageTracker.load().toString() );
    assertFalse( activity.sortingStore.prefs.contains( "automatic_history_approved" ) );
    assertEquals( AutomationMode.AUTOMATIC, activity.sortingStore.load().mode );
    assertEquals( activity.getString( R.string.favorites_empty ), TestApps.texts( activity.overviewList ).get( 1 ) );
  }

  @Test
  public void settingsDialogSavesAndAppliesStartSideThemeAndLanguage()
  {
    MainActivity activity = TestApps.start();
    AlertDialog dialog = open( activity, R.id.drawerSettings );
    // Each choice is saved at once as an enum name in ui_settings. The TreeMap sorts the keys so
    // the string comparison holds.
    tap( activity, activity.optionsView.findViewById( R.id.settingsStartOnly ) );
    tap( activity, activity.optionsView.findViewById( R.id.settingsSideLeft ) );
    tap( activity, activity.optionsView.findViewById( R.id.settingsThemeDark ) );
    assertEquals( "{control_side=LEFT, start_behavior=START_ONLY, theme_mode=DARK}",
      new java.util.TreeMap<>( context.getSharedPreferences( "ui_settings", Context.MODE_PRIVATE ).getAll() ).toString() );
    // The left side puts the drawer at START, right-aligns the search text and lays out the
    // dialog's buttons right to left.
    assertEquals( Gravity.START, ( (DrawerLayout.LayoutParams) activity.drawerView.getLayoutParams() ).gravity );
    assertEquals( Gravity.RIGHT, activity.searchField.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK );
    assertEquals( View.LAYOUT_DIRECTION_RTL, ( (View) dialog.getButton( AlertDialog.BUTTON_POSITIVE ).getParent() ).getLayoutDirection() );
    assertEquals( UiModeManager.MODE_NIGHT_YES, shadowOf( activity.getSystemService( UiModeManager.class ) ).getApplicationNightMode() );

    // Language item 1 is GERMAN.
    shadowOf( open( activity, activity.optionsView.findViewById( R.id.settingsLanguage ) ) ).clickOnItem( 1 );
    assertEquals( AppLanguage.GERMAN, AppCatalog.getLanguage( context ) );

    // Under START_ONLY a new activity focuses the favorites section.
    MainActivity next = TestApps.start();
    assertEquals( "favorites", next.overviewAdapter.focusedSection );
  }

  @Test
  public void themeHelpAndAboutDialogs()
  {
    MainActivity activity = TestApps.start();
    open( activity, R.id.drawerTheme );
    // The theme dialog uses the same options view but hides the start and language settings.
    assertEquals( View.GONE, activity.optionsView.findViewById( R.id.settingsStartSection ).getVisibility() );
    assertEquals( View.GONE, activity.optionsView.findViewById( R.id.settingsLanguage ).getVisibility() );
    tap( activity, activity.optionsView.findViewById( R.id.settingsThemeLight ) );
    assertEquals( "LIGHT", context.getSharedPreferences( "ui_settings", Context.MODE_PRIVATE ).getString( "theme_mode", null ) );
    assertEquals( UiModeManager.MODE_NIGHT_NO, shadowOf( activity.getSystemService( UiModeManager.class ) ).getApplicationNightMode() );

    open( activity, R.id.drawerHelp );
    assertEquals( activity.getString( R.string.help_text ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );
    open( activity, R.id.drawerAbout );
    assertTrue( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString().startsWith( "Apps, version 1.0\n" ) );
  }

  private void launch( String kind, String id, int times )
  {
    // Records times uses of the id under the given kind, with a null third argument and no
    // categories. The activity loads these only at its next start.
    for( int i = 0; i < times; i++ )
    {
      new app.ui.UsageStore( context ).recordUsage( kind, id, null, Collections.emptySet() );
    }
  }

  private static AlertDialog open( MainActivity activity, int buttonId )
  {
    return open( activity, activity.findViewById( buttonId ) );
  }

  private static AlertDialog open( MainActivity activity, View view )
  {
    tap( activity, view );
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void tap( MainActivity activity, View view )
  {
    view.performClick();
    // Idling runs posted work, such as showing a dialog, before the caller reads the result.
    shadowOf( Looper.getMainLooper() ).idle();
  }

  private static String text( View view, int id )
  {
    return ( (TextView) view.findViewById( id ) ).getText().toString();
  }

  /** The indexes of the lines that carry a colour mark. */
  private static List<Integer> marked( View view, int id )
  {
    Spanned text = (Spanned) ( (TextView) view.findViewById( id ) ).getText();
    List<Integer> lines = new ArrayList<>();
    String[] parts = text.toString().split( "\n", -1 );
    for( int i = 0, start = 0; i < parts.length; start += parts[ i ].length() + 1, i++ )
    {
      // A line counts as marked when any foreground color span overlaps its range.
      if( text.getSpans( start, start + parts[ i ].length(), ForegroundColorSpan.class ).length > 0 )
      {
        lines.add( i );
      }
    }
    return lines;
  }

  /** The apps list's order once the list adapter has applied it. */
  private static void assertApps( MainActivity activity, String... labels )
  {
    List<String> shown = new ArrayList<>();
    // Polls up to 200 times with 5 ms sleeps, stopping as soon as the order matches. The last
    // order read is then asserted, so a timeout shows what the list actually held.
    for( int i = 0; i < 200 && !shown.equals( Arrays.asList( labels ) ); i++ )
    {
      shadowOf( Looper.getMainLooper() ).idle();
      shown.clear();
      for( AppEntry app : activity.appAdapter.getCurrentList() )
      {
        shown.add( app.label );
      }
      try
      {
        Thread.sleep( 5 );
      }
      catch( InterruptedException e )
      {
        throw new AssertionError( e );
      }
    }
    assertEquals( Arrays.asList( labels ), shown );
  }
}
