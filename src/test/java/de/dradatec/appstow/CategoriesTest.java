/*
 * Robolectric tests of MainActivity's category dialogs and emoji picker. They cover adding with
 * name checks, renaming from list rows and grid cells, and deleting with cleanup of every store
 * that refers to the category. They also cover picking a symbol that survives activity recreation.
 * Stores are seeded as raw JSON before start. The helpers idle the main looper before reading the
 * latest dialog and lay out dialog windows by hand so their RecyclerViews create rows. They also
 * drive row popup menus through the menu's listener and poll asynchronous emoji search until the
 * adapter holds a new list.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.OrderStore;
import app.ui.SearchAdapter;
import app.ui.Shortcut;
import app.ui.ShortcutRepository;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith( RobolectricTestRunner.class )
public class CategoriesTest
{
  /**
   * Two categories, c1 Games and c2 Mail, in the JSON form the categories store holds.
   */
  private static final String GAMES_AND_MAIL = "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"🎮\"},"
    + "{\"id\":\"c2\",\"name\":\"Mail\",\"symbol\":\"✉\"}]";

  @Test
  public void newCategoryNeedsAFreeNameAndShowsAsSection() throws Exception
  {
    MainActivity activity = TestApps.start();
    // No categories exist yet, so the overview shows its hint.
    assertEquals( View.VISIBLE, activity.overviewHintView.getVisibility() );
    activity.findViewById( R.id.drawerAddCategory ).performClick();
    AlertDialog dialog = latestDialog();
    // Saving with an empty name keeps the dialog open and shows an error.
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    assertEquals( "Please enter a name.", ( (TextView) dialog.findViewById( R.id.categoryNameError ) ).getText().toString() );
    ( (EditText) dialog.findViewById( R.id.categoryNameInput ) ).setText( " Work " );
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    assertFalse( dialog.isShowing() );
    assertEquals( View.GONE, activity.overviewHintView.getVisibility() );

    activity.findViewById( R.id.drawerAddCategory ).performClick();
    dialog = latestDialog();
    EditText name = dialog.findViewById( R.id.categoryNameInput );
    TextView error = dialog.findViewById( R.id.categoryNameError );
    // The duplicate check ignores case and surrounding spaces, and the error appears while typing,
    // before any click.
    name.setText( " wORK " );
    assertEquals( "A category with this name already exists.", error.getText().toString() );
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    assertTrue( dialog.isShowing() );
    name.setText( " Games " );
    assertEquals( View.GONE, error.getVisibility() );
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();

    assertFalse( dialog.isShowing() );
    TestApps.layout( activity );
    assertTrue( TestApps.texts( activity.overviewList ).contains( "📁 Work" ) );
    JSONArray stored = new JSONArray( prefs( "categories" ).getString( "category_list", "" ) );
    // New categories are appended, so Games is second, and one saved without a symbol gets 📁.
    assertEquals( "Games", stored.getJSONObject( 1 ).getString( "name" ) );
    assertEquals( "📁", stored.getJSONObject( 1 ).getString( "symbol" ) );
    activity.findViewById( R.id.drawerCategories ).performClick();
    assertEquals( Arrays.asList( "📁 Work", "📁 Games" ), TestApps.texts( layout( latestDialog() ) ) );
  }

  @Test
  public void categoryListRenamesInRowsAndEditsFromGridCells()
  {
    TestApps.install( "org.example.chess", "Chess" );
    prefs( "categories" ).edit().putString( "category_list", GAMES_AND_MAIL )
      .putString( "category_assignments", "{\"org.example.chess\":[\"c1\"]}" ).commit();
    MainActivity activity = TestApps.start();
    // The apps tab is opened so its list can be checked after the rename.
    activity.findViewById( R.id.tabApps ).performClick();
    TestApps.layout( activity );
    activity.findViewById( R.id.drawerCategories ).performClick();
    AlertDialog list = latestDialog();
    RecyclerView rows = layout( list );
    assertEquals( Arrays.asList( "🎮 Games", "✉ Mail" ), TestApps.texts( rows ) );

    // Menu item 0 of a row opens the edit dialog for that category.
    menuItem( rows.getChildAt( 0 ), 0 );
    AlertDialog edit = latestDialog();
    ( (EditText) edit.findViewById( R.id.categoryNameInput ) ).setText( "Spiele" );
    edit.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    assertEquals( Arrays.asList( "🎮 Spiele", "✉ Mail" ), TestApps.texts( layout( list ) ) );
    // A rename keeps the id, so assignments such as Chess to c1 still hold.
    assertEquals( "c1", activity.categoryList.get( 0 ).id );
    TestApps.layout( activity );
    assertEquals( Arrays.asList( "Chess", "Spiele" ), TestApps.texts( activity.appsListView ) );

    // The neutral button switches the list to a grid, where symbol and name are separate texts.
    list.getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
    assertEquals( Arrays.asList( "🎮", "Spiele", "✉", "Mail" ), TestApps.texts( layout( list ) ) );
    // Child 1 is the Mail cell; tapping a cell opens the same edit dialog.
    rows.getChildAt( 1 ).performClick();
    assertEquals( "Mail", ( (EditText) latestDialog().findViewById( R.id.categoryNameInput ) ).getText().toString() );
  }

  @Test
  public void deletingACategoryRemovesItFromAssignmentsShortcutsAndSettings() throws Exception
  {
    // org.a is only in c1 and org.b is in both, so deleting c1 must drop org.a entirely and keep
    // c2 for org.b.
    prefs( "categories" ).edit().putString( "category_list", GAMES_AND_MAIL )
      .putString( "category_assignments", "{\"org.a\":[\"c1\"],\"org.b\":[\"c1\",\"c2\"]}" ).commit();
    // A pinned shortcut in c1 must survive with its categories emptied.
    prefs( "shortcuts" ).edit().putString( "shortcut_list", "[{\"id\":\"s1\",\"name\":\"Docs\",\"type\":\"website\","
      + "\"target\":\"https://example.com\",\"categories\":[\"c1\"],\"favorite\":true}]" ).commit();
    // Item order and grid columns are keyed by category:c1 and must go with it, while c2's entry
    // stays.
    prefs( "section_item_order" ).edit().putString( "orders", "{\"category:c1\":[\"app:org.a\"],\"category:c2\":[]}" ).commit();
    prefs( "overview_display" ).edit().putInt( "section_grid_columns_category:c1", 3 ).commit();
    MainActivity activity = TestApps.start();
    activity.findViewById( R.id.drawerCategories ).performClick();
    AlertDialog list = latestDialog();
    // Menu item 1 of the first row (Games) asks for deletion; the positive button confirms it.
    menuItem( layout( list ).getChildAt( 0 ), 1 );
    latestDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();

    assertEquals( Arrays.asList( "✉ Mail" ), TestApps.texts( layout( list ) ) );
    assertEquals( "{\"org.b\":[\"c2\"]}", prefs( "categories" ).getString( "category_assignments", "" ) );
    Shortcut shortcut = new ShortcutRepository( activity ).items.get( 0 );
    assertEquals( "Docs website https://example.com [] true", shortcut.label + " " + shortcut.type + " " + shortcut.target
      + " " + shortcut.categories + " " + shortcut.pinned );
    assertEquals( "{\"category:c2\":[]}", new OrderStore( activity ).load().toString() );
    assertFalse( prefs( "overview_display" ).contains( "section_grid_columns_category:c1" ) );
    TestApps.layout( activity );
    assertFalse( TestApps.texts( activity.overviewList ).contains( "🎮 Games" ) );
    // Mail still exists, so the hint stays hidden until the last category is deleted below.
    assertEquals( View.GONE, activity.overviewHintView.getVisibility() );
    menuItem( layout( list ).getChildAt( 0 ), 1 );
    latestDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    // Queued main-thread work runs before the hint is checked.
    shadowOf( Looper.getMainLooper() ).idle();
    assertEquals( View.VISIBLE, activity.overviewHintView.getVisibility() );
  }

  @Test
  public void emojiPickerFillsTheSymbolFieldAndKeepsQueryAndPositionOnRecreation() throws Exception
  {
    prefs( "categories" ).edit().putString( "category_list", GAMES_AND_MAIL ).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    TestApps.awaitApps( controller.get() );
    controller.get().findViewById( R.id.drawerCategories ).performClick();
    // Tapping the Games row's label opens its edit dialog; tapping the symbol field then opens the
    // picker.
    layout( latestDialog() ).getChildAt( 0 ).findViewById( R.id.categoryLabel ).performClick();
    latestDialog().findViewById( R.id.categorySymbolInput ).performClick();
    RecyclerView grid = awaitPicker( controller.get() );
    LinearLayout tabs = controller.get().searchDialog.findViewById( R.id.emojiTabs );
    // Nine tabs; tapping the third scrolls the grid so that item 12 is the first visible.
    assertEquals( 9, tabs.getChildCount() );
    assertEquals( "Animals and nature", tabs.getChildAt( 2 ).getContentDescription() );
    tabs.getChildAt( 2 ).performClick();
    layout( controller.get().searchDialog );
    assertEquals( 12, ( (GridLayoutManager) grid.getLayoutManager() ).findFirstVisibleItemPosition() );

    // Recreation rebuilds the picker, which must keep the scroll position and, later, the query.
    controller.recreate();
    grid = awaitPicker( controller.get() );
    assertEquals( 12, ( (GridLayoutManager) grid.getLayoutManager() ).findFirstVisibleItemPosition() );
    // A query with no match gives an empty list and shows the empty view.
    assertEquals( Arrays.asList(), search( controller.get(), "qqq" ) );
    assertEquals( View.VISIBLE, controller.get().searchDialog.findViewById( R.id.emojiEmpty ).getVisibility() );
    assertEquals( Arrays.asList( "🍕" ), search( controller.get(), "Pizz" ) );

    controller.recreate();
    MainActivity activity = controller.get();
    grid = awaitPicker( activity );
    assertEquals( "Pizz", ( (TextView) activity.searchDialog.findViewById( R.id.emojiSearch ) ).getText().toString() );
    // Picking a cell closes the picker, clears searchDialog and writes the emoji into the
    // recreated activity's category dialog.
    grid.getChildAt( 0 ).performClick();
    shadowOf( Looper.getMainLooper() ).idle();
    assertNull( activity.searchDialog );
    AlertDialog edit = activity.categoryDialog;
    assertEquals( "🍕", ( (TextView) edit.findViewById( R.id.categorySymbolInput ) ).getText().toString() );
    edit.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    // Saving changes only the symbol of c1.
    assertEquals( "c1 Games 🍕", activity.categoryList.get( 0 ).id + " " + activity.categoryList.get( 0 ).name + " "
      + activity.categoryList.get( 0 ).symbol );
  }

  private static android.content.SharedPreferences prefs( String name )
  {
    return RuntimeEnvironment.getApplication().getSharedPreferences( name, Context.MODE_PRIVATE );
  }

  private static AlertDialog latestDialog()
  {
    // Queued main-thread work, which may show the dialog, runs before it is fetched.
    shadowOf( Looper.getMainLooper() ).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Lays out the dialog's window and returns its list (category rows or emoji grid). */
  private static RecyclerView layout( AlertDialog dialog )
  {
    View decor = dialog.getWindow().getDecorView();
    // Measures at exactly 1080 wide and at most 2200 high, twice, idling before each pass, so
    // anything the first pass queues is laid out by the second.
    for( int pass = 0; pass < 2; pass++ )
    {
      shadowOf( Looper.getMainLooper() ).idle();
      decor.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ),
        View.MeasureSpec.makeMeasureSpec( 2200, View.MeasureSpec.AT_MOST ) );
      decor.layout( 0, 0, 1080, decor.getMeasuredHeight() );
    }
    RecyclerView list = dialog.findViewById( R.id.categoriesList );
    // Category dialogs hold categoriesList; the picker has emojiGrid instead.
    return list != null ? list : dialog.findViewById( R.id.emojiGrid );
  }

  private static void menuItem( View row, int item )
  {
    // The popup is not drawn, so the choice is made by calling the menu's click listener with the
    // item at that index.
    row.findViewById( R.id.categoryActions ).performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf( menu ).getOnMenuItemClickListener().onMenuItemClick( menu.getMenu().getItem( item ) );
  }

  private static RecyclerView awaitPicker( MainActivity activity ) throws InterruptedException
  {
    RecyclerView grid = activity.searchDialog.findViewById( R.id.emojiGrid );
    // The grid fills asynchronously, so this waits for at least one item before laying it out.
    await( () -> grid.getAdapter().getItemCount() > 0 );
    layout( activity.searchDialog );
    return grid;
  }

  private static List<String> search( MainActivity activity, String query ) throws InterruptedException
  {
    SearchAdapter adapter = (SearchAdapter) ( (RecyclerView) activity.searchDialog.findViewById( R.id.emojiGrid ) ).getAdapter();
    List<?> before = adapter.getCurrentList();
    ( (EditText) activity.searchDialog.findViewById( R.id.emojiSearch ) ).setText( query );
    // Compares list identity, not content: the wait ends once the adapter holds a different list
    // object, even if its entries are the same.
    await( () -> adapter.getCurrentList() != before );
    return adapter.getCurrentList().stream().map( pair -> pair.name ).toList();
  }

  private static void await( BooleanSupplier done ) throws InterruptedException
  {
    // Up to 500 rounds of a 2 ms sleep while advancing the main looper's clock by 10 ms, so
    // delayed posts fire; that is at most 5 seconds of looper time.
    for( int i = 0; i < 500 && !done.getAsBoolean(); i++ )
    {
      Thread.sleep( 2 );
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
    }
    assertTrue( done.getAsBoolean() );
  }
}
