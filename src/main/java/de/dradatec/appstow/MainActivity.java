package de.dradatec.appstow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActionClickListener2;
import app.ui.ActivityHolder;
import app.ui.AppEntry;
import app.ui.AppGridAdapter;
import app.ui.AppPackageReceiver;
import app.ui.BackupHelper;
import app.ui.BackupRestoreTask;
import app.ui.BackupSummary;
import app.ui.CardDragCallback;
import app.ui.CategoryItem;
import app.ui.CategoryItem2;
import app.ui.CategoryOrderList;
import app.ui.CategoryTabs;
import app.ui.DialogButtonColorizer;
import app.ui.FilterState;
import app.ui.GridColumnsLongClickListener;
import app.ui.GridSpanLookup;
import app.ui.IconLoader;
import app.ui.InsetsPaddingListener;
import app.ui.ListRefreshRunnable;
import app.ui.NameComparator;
import app.ui.OrderStore;
import app.ui.OverviewAdapter;
import app.ui.SearchTextWatcher;
import app.ui.SectionOrderStore;
import app.ui.Shortcut;
import app.ui.ShortcutRepository;
import app.ui.SortingSettingsStore;
import app.ui.StatisticsCardAdapter;
import app.ui.StatisticsPeriod;
import app.ui.TaskRunnable;
import app.ui.UiSettings;
import app.ui.UsageStore;
import app.ui2.UiUtils;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher screen: the overview of sections, the apps list and the statistics, with the
 * stores behind them.
 */
public final class MainActivity extends Activity
{
  public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern( "yyyy-MM-dd" );
  public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm" );
  public static final DateTimeFormatter FILE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern( "yyyyMMdd-HHmmss" );
  public static final String ACTION_RESTORE_RESULT = "de.dradatec.appstow.action.RESTORE_RESULT";

  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

  public SharedPreferences preferences;
  public SharedPreferences statisticsPrefs;
  public UiSettings appCategories;
  public CategoryOrderList favoriteStore;
  public ShortcutRepository shortcutStore;
  public UsageStore usageTracker;
  public OrderStore orderStore;
  public SectionOrderStore orderHelper;
  public SortingSettingsStore filterStore;
  public final CategoryTabs categoryTabs = new CategoryTabs();
  public final ArrayList<CategoryItem2> categoryList = new ArrayList<>();
  public final ArrayList<CategoryItem> sectionOrder = new ArrayList<>();
  public final ArrayList<AppEntry> allApps = new ArrayList<>();

  public IconLoader iconLoader;
  public OverviewAdapter overviewAdapter;
  public AppGridAdapter appAdapter;
  public StatisticsCardAdapter statisticsCardAdapter;
  public RecyclerView overviewList;
  public RecyclerView appsListView;
  public RecyclerView statisticsList;
  public GridLayoutManager gridLayoutManager;
  public ItemTouchHelper overviewTouchHelper;
  public ItemTouchHelper cardTouchHelper;
  public DrawerLayout drawerLayout;
  public View drawerView;
  public EditText searchField;
  public View searchClearButton;
  public View overviewHintView;
  public View overviewHeaderView;
  public View restoreButton;
  public View restoreProgress;
  public TextView restoreStatus;
  public View filterButton;
  public AppPackageReceiver packageReceiver;
  public AppPackageReceiver restoreReceiver;

  public String currentTab = "overview";
  public String overviewSearchQuery = "";
  public String appsSearchQuery = "";
  public int gridColumns;
  public int statisticsLimit;
  public StatisticsPeriod statisticsPeriod;
  public boolean compactMode;
  public boolean filterEnabled;
  public boolean cardReorderMode;
  public boolean appsLoading;
  public boolean appsLoaded;
  public boolean reloadRequested;
  public boolean pendingUpdate;
  public boolean pendingForcedUpdate;
  public boolean paused;
  public boolean reloadPending;
  public boolean overviewValid;
  public boolean updatingControls;
  public boolean updatingMode;
  public boolean languageChanged;

  public AlertDialog searchDialog;
  public AlertDialog shortcutDialog;
  public Shortcut editedShortcut;
  public Bundle assignmentDialogState;
  public Bundle shortcutDialogState;
  public Bundle emojiPickerState;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    executor.execute( this::replayRestoreJournal );
    preferences = getSharedPreferences( "overview_display", MODE_PRIVATE );
    statisticsPrefs = getSharedPreferences( "statistics_display", MODE_PRIVATE );
    appCategories = new UiSettings( this );
    favoriteStore = new CategoryOrderList( this );
    shortcutStore = new ShortcutRepository( this );
    usageTracker = new UsageStore( this );
    orderStore = new OrderStore( this );
    orderHelper = new SectionOrderStore( this );
    filterStore = new SortingSettingsStore( this );
    gridColumns = preferences.getInt( "grid_columns", 4 );
    statisticsLimit = statisticsPrefs.getInt( "statistics_top_limit", 10 );
    try
    {
      statisticsPeriod = StatisticsPeriod.valueOf( statisticsPrefs.getString( "statistics_period", "" ) );
    }
    catch( IllegalArgumentException e )
    {
      statisticsPeriod = StatisticsPeriod.ONE_MONTH;
    }

    setContentView( R.layout.activity_main );
    View content = findViewById( R.id.mainContent );
    ViewCompat.setOnApplyWindowInsetsListener( content, new InsetsPaddingListener() );
    drawerLayout = findViewById( R.id.drawerLayout );
    drawerView = findViewById( R.id.drawer );
    ( (DrawerLayout.LayoutParams) drawerView.getLayoutParams() ).gravity = getDrawerGravity();
    searchField = findViewById( R.id.searchField );
    searchClearButton = findViewById( R.id.searchClear );
    overviewHintView = findViewById( R.id.overviewHint );
    overviewHeaderView = findViewById( R.id.overviewHeader );
    overviewList = findViewById( R.id.overviewList );
    appsListView = findViewById( R.id.appsList );
    statisticsList = findViewById( R.id.statisticsList );
    restoreButton = findViewById( R.id.drawerImport );
    restoreProgress = findViewById( R.id.restoreProgress );
    restoreStatus = findViewById( R.id.restoreStatus );
    filterButton = findViewById( R.id.filterButton );

    iconLoader = new IconLoader( getPackageManager() );
    ActivityHolder holder = new ActivityHolder( this );
    refreshCategories();
    overviewAdapter = new OverviewAdapter( sectionOrder, favoriteStore, appCategories, iconLoader, shortcutStore, orderStore,
      holder, holder, holder, holder, holder, holder, holder, holder );
    overviewAdapter.expandedMode = preferences.getBoolean( "grid_mode", false );
    gridLayoutManager = new GridLayoutManager( this, gridColumns );
    gridLayoutManager.setSpanSizeLookup( new GridSpanLookup( this ) );
    overviewList.setLayoutManager( gridLayoutManager );
    overviewList.setAdapter( overviewAdapter );
    overviewTouchHelper = new ItemTouchHelper( new CardDragCallback( this, 1 ) );
    overviewTouchHelper.attachToRecyclerView( overviewList );
    updateOverviewLayout();

    appAdapter = new AppGridAdapter( favoriteStore, appCategories, iconLoader, holder );
    appsListView.setLayoutManager( new LinearLayoutManager( this ) );
    appsListView.setAdapter( appAdapter );

    searchField.addTextChangedListener( new SearchTextWatcher( this ) );
    int[] buttons = { R.id.editButton, R.id.layoutButton, R.id.filterButton, R.id.compactButton, R.id.menuButton,
      R.id.searchClear, R.id.tabStatistics, R.id.drawerAddCategory, R.id.drawerCategories, R.id.drawerSettings,
      R.id.drawerTheme, R.id.drawerSort, R.id.drawerHelp, R.id.drawerAbout, R.id.drawerHiddenApps,
      R.id.drawerStatistics, R.id.drawerAddShortcut, R.id.drawerAddWebApp, R.id.drawerExport, R.id.drawerImport };
    int[] codes = { 0, 1, 2, 7, 8, 19, 16, 9, 10, 11, 12, 13, 14, 15, 17, 18, 20, 21, 22, 23 };
    for( int i = 0; i < buttons.length; i++ )
    {
      findViewById( buttons[ i ] ).setOnClickListener( new ActionClickListener2( this, codes[ i ] ) );
    }
    findViewById( R.id.layoutButton ).setOnLongClickListener( new GridColumnsLongClickListener( this ) );
    findViewById( R.id.tabOverview ).setOnClickListener( v -> showScreen( "overview" ) );
    findViewById( R.id.tabApps ).setOnClickListener( v -> showScreen( "apps" ) );
    showScreen( "overview" );

    packageReceiver = new AppPackageReceiver( this, 0 );
    IntentFilter packageFilter = new IntentFilter();
    packageFilter.addAction( Intent.ACTION_PACKAGE_ADDED );
    packageFilter.addAction( Intent.ACTION_PACKAGE_REMOVED );
    packageFilter.addAction( Intent.ACTION_PACKAGE_REPLACED );
    packageFilter.addAction( Intent.ACTION_PACKAGE_CHANGED );
    packageFilter.addDataScheme( "package" );
    registerReceiver( packageReceiver, packageFilter, Context.RECEIVER_EXPORTED );
    restoreReceiver = new AppPackageReceiver( this, 1 );
    registerReceiver( restoreReceiver, new IntentFilter( ACTION_RESTORE_RESULT ), Context.RECEIVER_NOT_EXPORTED );

    applySorting();
    reloadApps();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    paused = false;
    if( reloadPending )
    {
      reloadPending = false;
      if( appsLoading )
      {
        pendingForcedUpdate = true;
      }
      else
      {
        reloadApps();
      }
    }
    onRefreshAction();
  }

  @Override
  protected void onPause()
  {
    paused = true;
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    unregisterReceiver( packageReceiver );
    unregisterReceiver( restoreReceiver );
    iconLoader.cancelled = true;
    iconLoader.executor.shutdownNow();
    executor.shutdownNow();
    searchExecutor.shutdownNow();
    super.onDestroy();
  }

  /** Shows one of the three screens; the search field keeps a query per screen. */
  public void showScreen( String screen )
  {
    currentTab = screen;
    overviewList.setVisibility( "overview".equals( screen ) ? View.VISIBLE : View.GONE );
    overviewHeaderView.setVisibility( "overview".equals( screen ) ? View.VISIBLE : View.GONE );
    overviewHintView.setVisibility( "overview".equals( screen ) && !isOverviewHintHidden() ? View.VISIBLE : View.GONE );
    appsListView.setVisibility( "apps".equals( screen ) ? View.VISIBLE : View.GONE );
    statisticsList.setVisibility( "statistics".equals( screen ) ? View.VISIBLE : View.GONE );
    searchField.setText( "overview".equals( screen ) ? overviewSearchQuery : "apps".equals( screen ) ? appsSearchQuery : "" );
    if( "apps".equals( screen ) )
    {
      filterApps( appsSearchQuery );
    }
  }

  /** Loads the launchable apps off the UI thread; a request during a load runs once it ends. */
  public void reloadApps()
  {
    if( appsLoading )
    {
      reloadRequested = true;
      return;
    }
    appsLoading = true;
    final PackageManager packageManager = getPackageManager();
    final String ownPackage = getPackageName();
    final ArrayList<AppEntry> previous = new ArrayList<>( allApps );
    final boolean loaded = appsLoaded;
    executor.execute( () -> {
      Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER );
      List<ResolveInfo> infos = packageManager.queryIntentActivities( launcher, PackageManager.ResolveInfoFlags.of( 0 ) );
      ArrayList<AppEntry> apps = new ArrayList<>();
      for( ResolveInfo info : infos )
      {
        String packageName = info.activityInfo.packageName;
        if( !ownPackage.equals( packageName ) )
        {
          apps.add( new AppEntry( String.valueOf( info.loadLabel( packageManager ) ), packageName, info, apps.size() ) );
        }
      }
      Collections.sort( apps, new NameComparator() );
      boolean updated = !loaded || apps.size() != previous.size();
      for( int i = 0; !updated && i < apps.size(); i++ )
      {
        updated = !apps.get( i ).packageName.equals( previous.get( i ).packageName )
          || !apps.get( i ).label.equals( previous.get( i ).label );
      }
      runOnUiThread( new ListRefreshRunnable( this, updated, apps ) );
    } );
  }

  public void runPendingUpdate( boolean forced )
  {
    if( forced )
    {
      appsLoaded = false;
    }
    reloadApps();
  }

  /** The automatic favorites and section contents depend on the installed apps. */
  public void onAppListChanged()
  {
    overviewValid = false;
    applySorting();
  }

  public void loadOverview()
  {
    if( !overviewValid )
    {
      refreshOverview();
    }
  }

  /** Rebuilds the sections from the stores and redraws the overview. */
  public void refreshOverview()
  {
    overviewValid = true;
    refreshCategories();
    overviewAdapter.refreshFavorites();
    overviewAdapter.refreshShortcuts();
    overviewAdapter.rebuildRows();
    overviewAdapter.notifyDataSetChanged();
  }

  /**
   * Reloads the category list and the overview sections: favorites, one per category in stored
   * order, shortcuts. Expanded flags of sections that stay are kept.
   */
  public void refreshCategories()
  {
    categoryList.clear();
    categoryList.addAll( appCategories.getCategories() );
    ArrayList<CategoryItem> sections = new ArrayList<>();
    sections.add( new CategoryItem( "favorites", getString( R.string.section_favorites ), "\u2B50", R.string.favorites_empty ) );
    for( CategoryItem2 category : categoryList )
    {
      sections.add( new CategoryItem( "category:" + category.id, category.name, category.symbol, R.string.category_empty ) );
    }
    sections.add( new CategoryItem( "shortcuts", getString( R.string.section_shortcuts ), "\uD83D\uDD17", R.string.shortcuts_empty ) );
    for( CategoryItem section : sections )
    {
      for( CategoryItem old : sectionOrder )
      {
        if( old.id.equals( section.id ) )
        {
          section.expanded = old.expanded;
        }
      }
    }
    sectionOrder.clear();
    sectionOrder.addAll( orderHelper.applyOrder( sections ) );
    categoryTabs.setCategories( categoryList );
    if( overviewAdapter != null )
    {
      overviewAdapter.refreshShortcuts();
      overviewAdapter.rebuildRows();
      overviewAdapter.notifyDataSetChanged();
    }
  }

  public void refreshShortcuts()
  {
    overviewAdapter.refreshShortcuts();
    overviewAdapter.rebuildRows();
    overviewAdapter.notifyDataSetChanged();
  }

  public void refreshAppList()
  {
    filterApps( searchField.getText().toString() );
  }

  /** Filters the apps list by label or package name, sorted by name. */
  public void filterApps( String query )
  {
    String needle = query.trim().toLowerCase( Locale.ROOT );
    ArrayList<AppEntry> result = new ArrayList<>();
    for( AppEntry app : allApps )
    {
      if( app.lowerLabel.contains( needle ) || app.lowerPackageName.contains( needle ) )
      {
        result.add( app );
      }
    }
    Collections.sort( result, new NameComparator() );
    appAdapter.submitList( result );
  }

  public boolean isOverviewHintHidden()
  {
    return !categoryList.isEmpty();
  }

  public void setOverviewEditMode( boolean active )
  {
    overviewAdapter.sortMode = active;
    overviewAdapter.focusedSection = null;
    overviewAdapter.rebuildRows();
    overviewAdapter.notifyDataSetChanged();
    updateOverviewLayout();
  }

  public void updateOverviewLayout()
  {
    CategoryItem focused = null;
    for( CategoryItem section : sectionOrder )
    {
      if( section.id.equals( overviewAdapter.focusedSection ) )
      {
        focused = section;
      }
    }
    gridLayoutManager.setSpanCount( focused != null ? spanCountFor( focused ) : gridColumns );
  }

  public int spanCountFor( CategoryItem section )
  {
    return preferences.getInt( "section_grid_columns_" + section.id, gridColumns );
  }

  public void openCategory( CategoryItem section )
  {
    section.expanded = true;
    overviewAdapter.focusedSection = section.id;
    gridLayoutManager.setSpanCount( spanCountFor( section ) );
    overviewAdapter.rebuildRows();
    overviewAdapter.notifyDataSetChanged();
    overviewList.scrollToPosition( 0 );
  }

  public void finishSelection()
  {
    overviewAdapter.focusedSection = null;
    gridLayoutManager.setSpanCount( gridColumns );
    overviewAdapter.rebuildRows();
    overviewAdapter.notifyDataSetChanged();
  }

  /** The categories a launch from this section counts for: the section's own, else the assigned ones. */
  public static Set<String> categoriesFor( CategoryItem section, HashSet<String> assigned )
  {
    if( section != null && section.id.startsWith( "category:" ) )
    {
      return Collections.singleton( section.id.substring( 9 ) );
    }
    return assigned;
  }

  public void onShortcutLaunched( CategoryItem section, Shortcut shortcut )
  {
    String category = section != null && section.id.startsWith( "category:" ) ? section.id.substring( 9 ) : null;
    usageTracker.recordUsage( "shortcuts", shortcut.shortcutId, category, categoriesFor( section, new HashSet<>( shortcut.categories ) ) );
  }

  public void openWebsite( String url )
  {
    startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
  }

  public void openAppSettings( String target )
  {
    String packageName = target.startsWith( "package:" ) ? target.substring( 8 ) : target;
    startActivity( new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts( "package", packageName, null ) )
      .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
  }

  public int getDrawerGravity()
  {
    return UiUtils.isLeftHanded( this ) ? Gravity.START : Gravity.END;
  }

  /** Applies the button colours (danger style) and the control side to a shown dialog. */
  public void applyDialogStyle( AlertDialog dialog, boolean danger )
  {
    if( danger )
    {
      new DialogButtonColorizer( this, dialog ).onShow( dialog );
    }
    else
    {
      BackupHelper.applyDialogLayoutDirection( this, dialog );
    }
  }

  public void applySorting()
  {
    // TODO(#8)
  }

  public void setCompactMode( boolean compact )
  {
    // TODO(#4)
  }

  public void updateFilterButton()
  {
    // TODO(#4)
  }

  public void showAppOptions( String packageName, Bundle state )
  {
    // TODO(#4)
  }

  public void showHiddenAppsDialog()
  {
    // TODO(#4)
  }

  public void showAddDialog()
  {
    // TODO(#5)
  }

  public void showGroupsDialog()
  {
    // TODO(#5)
  }

  public void showValuePicker( TextView target, Bundle state )
  {
    // TODO(#5)
  }

  public void showEditAppDialog( Shortcut shortcut, Bundle state )
  {
    // TODO(#6)
  }

  public void showWebAppDialog( Shortcut shortcut, Bundle state )
  {
    // TODO(#6)
  }

  public void showStatistics( boolean reorder, boolean unused )
  {
    // TODO(#7)
  }

  public void showStatisticsDialog()
  {
    // TODO(#7)
  }

  public void showStatisticsPeriod()
  {
    // TODO(#7)
  }

  public void refreshStatistics()
  {
    // TODO(#7)
  }

  public void showSortDialog()
  {
    // TODO(#8)
  }

  public void showSettingsDialog()
  {
    // TODO(#8)
  }

  public void showThemeDialog()
  {
    // TODO(#8)
  }

  public void showHelpDialog()
  {
    // TODO(#8)
  }

  public void showAboutDialog()
  {
    // TODO(#8)
  }

  /** Called on the executor once a backup is written and confirmed: shows what it holds. */
  public void onBackupWritten( BackupSummary summary )
  {
    String text = getString( R.string.backup_summary, summary.categoryCount, summary.favoriteCount, summary.packageCount,
      summary.shortcutCount );
    runOnUiThread( () -> restoreStatus.setText( text ) );
  }

  public void showRestoreError( String message )
  {
    restoreStatus.setText( null );
    AlertDialog dialog = new AlertDialog.Builder( this ).setTitle( R.string.backup_restore_error_title ).setMessage( message )
      .setPositiveButton( android.R.string.ok, null ).show();
    applyDialogStyle( dialog, false );
  }

  /** Takes the result of a finished restore; after a success the screen is built again from the restored stores. */
  public void onRefreshAction()
  {
    SharedPreferences runtime = getSharedPreferences( "backup_runtime", MODE_PRIVATE );
    if( !runtime.getBoolean( "restore_result_pending", false ) )
    {
      return;
    }
    boolean success = runtime.getBoolean( "restore_result_success", false );
    String message = runtime.getString( "restore_result_message", "" );
    runtime.edit().remove( "restore_result_pending" ).remove( "restore_result_success" ).remove( "restore_result_message" ).commit();
    restoreButton.setEnabled( true );
    restoreProgress.setVisibility( View.INVISIBLE );
    if( success )
    {
      Toast.makeText( this, R.string.backup_restored, Toast.LENGTH_SHORT ).show();
      recreate();
    }
    else
    {
      showRestoreError( message );
    }
  }

  /** Replays the journal of an interrupted restore before the stores are used; the screen is rebuilt if it did. */
  public void replayRestoreJournal()
  {
    try
    {
      if( BackupHelper.restoreJournalIfPresent( this ) )
      {
        runOnUiThread( this::recreate );
      }
    }
    catch( IOException e )
    {
      runOnUiThread( () -> showRestoreError( e.getMessage() ) );
    }
  }

  /** In automatic mode the favorites section's ids as shown, which the backup keeps as favorites; else null. */
  public ArrayList<String> autoFavoritesSnapshot()
  {
    if( !overviewAdapter.manualOrder )
    {
      return null;
    }
    for( CategoryItem section : sectionOrder )
    {
      if( "favorites".equals( section.id ) )
      {
        return overviewAdapter.sortSectionItems( section, overviewAdapter.sectionIds( section ) );
      }
    }
    return null;
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    if( resultCode != RESULT_OK )
    {
      return;
    }
    if( requestCode == 1001 )
    {
      executor.execute( new TaskRunnable( this, data.getData(), autoFavoritesSnapshot(), 1 ) );
    }
    else if( requestCode == 1002 )
    {
      restoreButton.setEnabled( false );
      restoreProgress.setVisibility( View.VISIBLE );
      executor.execute( new BackupRestoreTask( this, data.getData(), 1 ) );
    }
  }

  public void showCategoryDialog( CategoryItem2 item )
  {
    // TODO(#5)
  }

  public void onInputChanged( String query, EditText field, TextView result )
  {
    // TODO(#5)
  }

  public void updateHeader()
  {
    // TODO(#8)
  }

  public void onOptionsChanged()
  {
    // TODO(#8)
  }

  public void onModeChanged()
  {
    // TODO(#8)
  }

  public String describeFilter( FilterState state )
  {
    // TODO(#8)
    return "";
  }

  public void showComparison( TextView before, TextView after, String beforeText, String afterText )
  {
    // TODO(#8)
  }

  public SpannableString diffSpannable( String before, String after )
  {
    // TODO(#8)
    return new SpannableString( after );
  }

  public void styleComparison( SpannableString text, String reference )
  {
    // TODO(#8)
  }

  public void clearHistory( FilterState state )
  {
    // TODO(#8)
  }
}
