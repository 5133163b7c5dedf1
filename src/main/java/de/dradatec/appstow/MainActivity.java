/*
 * Runs the launcher's three screens: the overview grid of sections, the searchable apps list and
 * the statistics cards. It also runs the dialogs that edit categories, shortcuts, sorting and UI
 * settings. onCreate opens the stores, wires views and listeners, and then calls applySorting and
 * reloadApps; the app query runs on a single-thread executor and returns to the UI thread through
 * ListRefreshRunnable. applySorting rereads the sorting settings and fills usageCounts, lastUsed
 * and slotFlags, which the overview adapter and sortAppsByUsage both read. Open dialogs keep their
 * state in Bundles and fields so onSaveInstanceState can reopen them after recreation, and restore
 * results come back through the "backup_runtime" preferences, which onResume reads.
 */
package de.dradatec.appstow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ToolbarActionListener;
import app.ui.ActivityHolder;
import app.ui.AdapterRefreshRunnable;
import app.ui.AppCatalog;
import app.ui.AppEntry;
import app.ui.AppGridAdapter;
import app.ui.AppLanguage;
import app.ui.AppPackageReceiver;
import app.ui.AutomationMode;
import app.ui.BackupHelper;
import app.ui.BackupRestoreTask;
import app.ui.BackupSummary;
import app.ui.CallbackPair;
import app.ui.CardDragCallback;
import app.ui.CategoryAdapter;
import app.ui.CategoryItem;
import app.ui.Category;
import app.ui.FavoriteStore;
import app.ui.CategoryTabs;
import app.ui.CountNameComparator;
import app.ui.ChoiceSelectionListener;
import app.ui.DialogButtonColorizer;
import app.ui.DialogClickListener;
import app.ui.DialogReferenceDismissListener;
import app.ui.DialogDismissListener;
import app.ui.EmojiScrollListener;
import app.ui.DialogClickHandler;
import app.ui.ShortcutDialogShowListener;
import app.ui.FavoriteToggleListener;
import app.ui.CheckedFilterListener;
import app.ui.CheckedLabelsListener;
import app.ui.ClearHistoryListener;
import app.ui.ControlSide;
import app.ui.DialogShowListener;
import app.ui.SortingSettings;
import app.ui.FocusCleanupDismissListener;
import app.ui.GridColumnsLongClickListener;
import app.ui.GridSpanLookup;
import app.ui.IconLoader;
import app.ui.InsetsPaddingListener;
import app.ui.ListRefreshRunnable;
import app.ui.MethodSet;
import app.ui.MenuClickListener;
import app.ui.NameComparator;
import app.ui.OrderStore;
import app.ui.OverviewAdapter;
import app.ui.SearchAdapter;
import app.ui.SearchDialogShowListener;
import app.ui.RunnableTextWatcher;
import app.ui.RadioCheckListener;
import app.ui.SearchTextWatcher;
import app.ui.EmojiSearchTextWatcher;
import app.ui.CategoryNameWatcher;
import app.ui.SectionOrderStore;
import app.ui.Shortcut;
import app.ui.ShortcutRepository;
import app.ui.ShortcutTypeSelectedListener;
import app.ui.ShowDialogClickListener;
import app.ui.SortingSettingsStore;
import app.ui.SpinnerFocusListener;
import app.ui.SortTimeListener;
import app.ui.StartBehavior;
import app.ui.StatisticsCardAdapter;
import app.ui.StatisticsPeriod;
import app.ui.ThemeMode;
import app.ui.TaskRunnable;
import app.ui.UiSettings;
import app.ui.UsageStore;
import app.ui2.UiUtils;
import support.ShortcutHost;

import java.time.ZonedDateTime;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher screen: the overview of sections, the apps list and the statistics, with the
 * stores behind them.
 */
public final class MainActivity extends Activity
{
  public static final DateTimeFormatter FILE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern( "yyyyMMdd-HHmmss" );
  /**
   * The broadcast action that restoreReceiver listens for. It is registered with
   * RECEIVER_NOT_EXPORTED.
   */
  public static final String ACTION_RESTORE_RESULT = "de.dradatec.appstow.action.RESTORE_RESULT";

  /**
   * One thread, so the journal replay, the app queries and the backup and restore tasks run one
   * after another in the order they were submitted. searchExecutor is a separate thread, and
   * onDestroy shuts it down together with this one.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

  public SharedPreferences preferences;
  public SharedPreferences statisticsPrefs;
  public UiSettings appCategories;
  public FavoriteStore favoriteStore;
  public ShortcutRepository shortcutStore;
  public UsageStore usageTracker;
  public OrderStore orderStore;
  public SectionOrderStore sectionOrderStore;
  public SortingSettingsStore sortingStore;
  public final CategoryTabs categoryTabs = new CategoryTabs();
  public final ArrayList<Category> categoryList = new ArrayList<>();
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

  /**
   * One of "overview", "apps" or "statistics", as set by showScreen.
   */
  public String currentTab = "overview";
  /**
   * The search text is kept per screen; the statistics screen has none and shows an empty field.
   */
  public String overviewSearchQuery = "";
  public String appsSearchQuery = "";
  public int gridColumns;
  /**
   * -1 means every line, as countLines treats it.
   */
  public int statisticsLimit;
  public StatisticsPeriod statisticsPeriod;
  public boolean compactMode;
  public boolean filterEnabled;
  public boolean cardReorderMode;
  /**
   * appsLoading is true while a query runs on the executor; reloadApps then only sets
   * reloadRequested instead of starting a second query.
   */
  public boolean appsLoading;
  public boolean appsLoaded;
  public boolean reloadRequested;
  /**
   * onResume sets pendingUpdate when a load is running, instead of sorting against a list that is
   * about to change.
   */
  public boolean pendingUpdate;
  public boolean pendingForcedUpdate;
  public boolean paused;
  /**
   * Checked in onResume, where a deferred reload is started and the flag cleared.
   */
  public boolean reloadPending;
  /**
   * Cleared by onAppListChanged; loadOverview rebuilds the sections only while it is false.
   */
  public boolean overviewValid;
  /**
   * Set to true only while the dialog code checks the stored radio buttons, so a check change
   * during that time comes from the code and not from the user.
   */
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
    // True when the activity is recreated from saved state, so onStart does not treat a recreation
    // as a cold start for START_ONLY.
    started = savedInstanceState != null;
    // Queued first on the single-thread executor, so the journal replay finishes before the app
    // query that reloadApps queues later in onCreate.
    executor.execute( this::replayRestoreJournal );
    preferences = getSharedPreferences( "overview_display", MODE_PRIVATE );
    statisticsPrefs = getSharedPreferences( "statistics_display", MODE_PRIVATE );
    appCategories = new UiSettings( this );
    favoriteStore = new FavoriteStore( this );
    shortcutStore = new ShortcutRepository( this );
    usageTracker = new UsageStore( this );
    orderStore = new OrderStore( this );
    sectionOrderStore = new SectionOrderStore( this );
    sortingStore = new SortingSettingsStore( this );
    gridColumns = preferences.getInt( "grid_columns", 4 );
    statisticsLimit = statisticsPrefs.getInt( "statistics_top_limit", 10 );
    // An empty or unknown stored name makes valueOf throw, which falls back to ONE_MONTH.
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
    // Runs before overviewAdapter exists: its null checks skip the adapter refresh, but
    // sectionOrder is filled so the adapter is built with the sections.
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
    // Must come after the adapter is created, because it reads the adapter's focusedSection.
    updateOverviewLayout();

    appAdapter = new AppGridAdapter( favoriteStore, appCategories, iconLoader, holder );
    appsListView.setLayoutManager( new LinearLayoutManager( this ) );
    appsListView.setAdapter( appAdapter );

    searchField.addTextChangedListener( new SearchTextWatcher( this ) );
    // buttons and codes are parallel arrays of 20 entries each: the button at index i gets a
    // ToolbarActionListener with codes[i]. For example, searchClear at index 5 gets 19, and
    // drawerImport, the last, gets 23.
    int[] buttons = { R.id.editButton, R.id.layoutButton, R.id.filterButton, R.id.compactButton, R.id.menuButton,
      R.id.searchClear, R.id.tabStatistics, R.id.drawerAddCategory, R.id.drawerCategories, R.id.drawerSettings,
      R.id.drawerTheme, R.id.drawerSort, R.id.drawerHelp, R.id.drawerAbout, R.id.drawerHiddenApps,
      R.id.drawerStatistics, R.id.drawerAddShortcut, R.id.drawerAddWebApp, R.id.drawerExport, R.id.drawerImport };
    int[] codes = { 0, 1, 2, 7, 8, 19, 16, 9, 10, 11, 12, 13, 14, 15, 17, 18, 20, 21, 22, 23 };
    for( int i = 0; i < buttons.length; i++ )
    {
      findViewById( buttons[ i ] ).setOnClickListener( new ToolbarActionListener( this, codes[ i ] ) );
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
    // Package broadcasts come from the system, so this receiver is exported.
    registerReceiver( packageReceiver, packageFilter, Context.RECEIVER_EXPORTED );
    restoreReceiver = new AppPackageReceiver( this, 1 );
    registerReceiver( restoreReceiver, new IntentFilter( ACTION_RESTORE_RESULT ), Context.RECEIVER_NOT_EXPORTED );

    // allApps is still empty here; reloadApps below queries the installed apps off the UI thread.
    applySorting();
    reloadApps();
    // Each dialog reopens only when its key was saved by onSaveInstanceState.
    Bundle assignment = savedInstanceState == null ? null : savedInstanceState.getBundle( "assignment_dialog_state" );
    if( assignment != null )
    {
      showAppOptions( assignment.getString( "app_assignment_package" ), assignment );
    }
    if( savedInstanceState != null && savedInstanceState.containsKey( "category_name" ) )
    {
      // The category dialog reopens with the name and symbol as they were typed, not with the
      // stored values. A null id keeps it in add mode.
      showCategoryDialog( new Category( savedInstanceState.getString( "category_id" ), savedInstanceState.getString( "category_name" ),
        savedInstanceState.getString( "category_symbol" ) ) );
      // The picker opens after the category dialog, because its target is that dialog's symbol
      // view.
      if( savedInstanceState.containsKey( "emoji_picker" ) )
      {
        showEmojiPicker( categoryDialog.findViewById( R.id.categorySymbolInput ), savedInstanceState.getBundle( "emoji_picker" ) );
      }
    }
    if( savedInstanceState != null && savedInstanceState.getBundle( "shortcutDialogState" ) != null )
    {
      // edited stays null when no shortcut has the saved id (or the saved id is null), and the
      // dialog then opens as a new shortcut.
      Shortcut edited = null;
      for( Shortcut shortcut : shortcutStore.items )
      {
        if( shortcut.shortcutId.equals( savedInstanceState.getString( "editedShortcut" ) ) )
        {
          edited = shortcut;
        }
      }
      showShortcutDialog( edited, savedInstanceState.getBundle( "shortcutDialogState" ) );
    }
  }

  /** Keeps the open dialogs: app options, a shortcut dialog, a category dialog and its emoji picker (query and scroll position). */
  @Override
  protected void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    // This bundle is saved while it is non-null, so the app options dialog reopens with its
    // checked categories.
    if( assignmentDialogState != null )
    {
      outState.putBundle( "assignment_dialog_state", assignmentDialogState );
    }
    // Reads the live dialog views, so the text typed so far survives recreation. editedCategory.id
    // is null for a new category.
    if( categoryDialog != null )
    {
      outState.putString( "category_id", editedCategory.id );
      outState.putString( "category_name", ( (EditText) categoryDialog.findViewById( R.id.categoryNameInput ) ).getText().toString() );
      outState.putString( "category_symbol", ( (TextView) categoryDialog.findViewById( R.id.categorySymbolInput ) ).getText().toString() );
    }
    // emojiPickerState holds the picker's query and scroll position.
    if( searchDialog != null )
    {
      outState.putBundle( "emoji_picker", emojiPickerState );
    }
    if( shortcutDialogState != null )
    {
      outState.putBundle( "shortcutDialogState", shortcutDialogState );
      outState.putString( "editedShortcut", editedShortcut != null ? editedShortcut.shortcutId : null );
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    paused = false;
    // A reload deferred earlier runs now. If a load is already running, the sort waits for it
    // through pendingUpdate. Otherwise only the sorting is applied again, from the stored usage.
    if( reloadPending )
    {
      reloadPending = false;
      reloadApps();
    }
    else if( appsLoading )
    {
      pendingUpdate = true;
    }
    else
    {
      applySorting();
    }
    // Picks up a restore result that was written while the activity was not resumed.
    applyRestoreResult();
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
    // The loader is flagged as cancelled before its executor is interrupted.
    iconLoader.cancelled = true;
    iconLoader.executor.shutdownNow();
    // shutdownNow interrupts a running query or restore task and drops any queued ones.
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
    findViewById( R.id.appsHeader ).setVisibility( "apps".equals( screen ) ? View.VISIBLE : View.GONE );
    statisticsList.setVisibility( "statistics".equals( screen ) ? View.VISIBLE : View.GONE );
    // Changing the text fires the search watcher; the statistics screen gets an empty field.
    searchField.setText( "overview".equals( screen ) ? overviewSearchQuery : "apps".equals( screen ) ? appsSearchQuery : "" );
    if( "apps".equals( screen ) )
    {
      new AdapterRefreshRunnable( 0, appAdapter ).run();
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
    // The package manager, the own package name, a copy of allApps and appsLoaded are taken on the
    // UI thread, so the background task reads none of the activity's live fields.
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
        // The launcher's own package is left out of the list.
        if( !ownPackage.equals( packageName ) )
        {
          // The last argument is the app's position among the entries added so far, in query
          // order, before sorting.
          apps.add( new AppEntry( String.valueOf( info.loadLabel( packageManager ) ), packageName, info, apps.size() ) );
        }
      }
      Collections.sort( apps, new NameComparator() );
      // The list counts as updated on the first load, when the count changes, or when any package
      // or label differs at the same sorted position. For example, renaming one app with the count
      // unchanged still gives true.
      boolean updated = !loaded || apps.size() != previous.size();
      for( int i = 0; !updated && i < apps.size(); i++ )
      {
        updated = !apps.get( i ).packageName.equals( previous.get( i ).packageName )
          || !apps.get( i ).label.equals( previous.get( i ).label );
      }
      // The result goes back to the UI thread.
      runOnUiThread( new ListRefreshRunnable( this, updated, apps ) );
    } );
  }

  public void runPendingUpdate( boolean forced )
  {
    if( forced )
    {
      // Clearing appsLoaded makes the next load count as updated (the !loaded test in reloadApps).
      appsLoaded = false;
      reloadApps();
    }
    else
    {
      applySorting();
    }
  }

  /** The automatic favorites and section contents depend on the installed apps. */
  public void onAppListChanged()
  {
    // Marks the sections stale, so the next loadOverview rebuilds them.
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
    // Set before rebuilding, so a loadOverview call during the rebuild does not start another one.
    overviewValid = true;
    overviewAdapter.refreshFavorites();
    refreshCategories();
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
    // Favorites come first, then "category:<id>" for each category, then shortcuts. applyOrder
    // moves the stored ids to the front; sections it does not know keep this order at the end.
    sections.add( new CategoryItem( "favorites", getString( R.string.section_favorites ), "\u2B50", R.string.favorites_empty ) );
    for( Category category : categoryList )
    {
      sections.add( new CategoryItem( "category:" + category.id, category.name, category.symbol, R.string.category_empty ) );
    }
    sections.add( new CategoryItem( "shortcuts", getString( R.string.section_shortcuts ), "\uD83D\uDD17", R.string.shortcuts_empty ) );
    // A section with the same id as an earlier one keeps its expanded flag. New sections keep
    // their default.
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
    sectionOrder.addAll( sectionOrderStore.applyOrder( sections ) );
    categoryTabs.setCategories( categoryList );
    // isOverviewHintHidden is true once any category exists, so the hint shows only on the
    // overview with no categories and a blank query.
    overviewHintView.setVisibility( "overview".equals( currentTab ) && overviewSearchQuery.trim().isEmpty() && !isOverviewHintHidden()
      ? View.VISIBLE : View.GONE );
    // categoryAdapter is non-null only while the categories dialog is open.
    if( categoryAdapter != null )
    {
      showCategoryList();
    }
    // This is null during the first call from onCreate.
    if( overviewAdapter != null )
    {
      refreshShortcuts();
      new AdapterRefreshRunnable( 0, appAdapter ).run();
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
    // Filters again with the current search text.
    filterApps( searchField.getText().toString() );
  }

  /** Filters the apps list by label or package name, sorted by name; the filter keeps the apps without a category. */
  public void filterApps( String query )
  {
    // The query is trimmed and lower-cased with Locale.ROOT, then matched against the lower-cased
    // label or package name. An empty query matches every app, because contains("") is true.
    String needle = query.trim().toLowerCase( Locale.ROOT );
    ArrayList<AppEntry> result = new ArrayList<>();
    for( AppEntry app : allApps )
    {
      if( ( app.lowerLabel.contains( needle ) || app.lowerPackageName.contains( needle ) )
        && ( !filterEnabled || appCategories.getAssignedNames( app.packageName ).isEmpty() ) )
      {
        result.add( app );
      }
    }
    // Sorting by name comes first. The usage sort uses List.sort, which is stable, so apps with
    // equal scores stay in name order.
    Collections.sort( result, new NameComparator() );
    sortAppsByUsage( result );
    appAdapter.submitList( result );
  }

  public boolean isOverviewHintHidden()
  {
    return !categoryList.isEmpty();
  }

  public void setOverviewEditMode( boolean active )
  {
    // Focus is cleared, so the grid goes back to gridColumns through updateOverviewLayout.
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
    // The grid uses the focused section's own column count, or the global count when no section is
    // focused.
    gridLayoutManager.setSpanCount( focused != null ? spanCountFor( focused ) : gridColumns );
  }

  public int spanCountFor( CategoryItem section )
  {
    // The key is per section, for example "section_grid_columns_favorites", and defaults to
    // gridColumns.
    return preferences.getInt( "section_grid_columns_" + section.id, gridColumns );
  }

  public void openCategory( CategoryItem section )
  {
    // Expands and focuses the section, sets its column count and scrolls to the top.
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
    // "category:" is 9 characters long, so substring(9) is the id; for example "category:abc"
    // gives "abc". The favorites and shortcuts sections, and a null section, count for the
    // assigned set.
    if( section != null && section.id.startsWith( "category:" ) )
    {
      return Collections.singleton( section.id.substring( 9 ) );
    }
    return assigned;
  }

  public void onShortcutLaunched( CategoryItem section, Shortcut shortcut )
  {
    // The category is recorded only for a launch from a category section; with null, recordUsage
    // leaves the field out.
    String category = section != null && section.id.startsWith( "category:" ) ? section.id.substring( 9 ) : null;
    usageTracker.recordUsage( "shortcuts", shortcut.shortcutId, category, categoriesFor( section, new HashSet<>( shortcut.categories ) ) );
  }

  public void openWebsite( String url )
  {
    startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
  }

  public void openAppSettings( String target )
  {
    // A "package:" prefix (8 characters) is stripped; for example "package:org.example" becomes
    // "org.example". Any other target is used as it is.
    String packageName = target.startsWith( "package:" ) ? target.substring( 8 ) : target;
    startActivity( new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts( "package", packageName, null ) )
      .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
  }

  public int getDrawerGravity()
  {
    // Left-handed puts the drawer at START, otherwise at END.
    return UiUtils.isLeftHanded( this ) ? Gravity.START : Gravity.END;
  }

  /** Applies the button colours (danger style) and the control side to a shown dialog. */
  public void applyDialogStyle( AlertDialog dialog, boolean danger )
  {
    // The danger style calls the colorizer's onShow directly, because the dialog is already shown.
    // Otherwise only the layout direction is applied.
    if( danger )
    {
      new DialogButtonColorizer( this, dialog ).onShow( dialog );
    }
    else
    {
      BackupHelper.applyDialogLayoutDirection( this, dialog );
    }
  }

  /**
   * These three maps are replaced on each applySorting and read by the overview adapter and
   * sortAppsByUsage.
   */
  public HashMap<String, Long> usageCounts = new HashMap<>();
  public HashMap<String, Long> lastUsed = new HashMap<>();
  /**
   * Keys launched at least once in the current part of the day. The map stays empty unless the
   * time profile is on.
   */
  public HashMap<String, Boolean> slotFlags = new HashMap<>();
  /**
   * True in AUTOMATIC mode, or in SEMI_AUTOMATIC mode with semiApps on.
   */
  public boolean appsByUsage;

  /**
   * Applies the stored sorting settings to the overview and the apps list. In AUTOMATIC mode the
   * favorites are the most used apps and shortcuts; with the time profile, the keys launched in the
   * current part of the day (day or evening) count double.
   */
  public void applySorting()
  {
    SortingSettings state = sortingStore.load();
    boolean automatic = state.mode == AutomationMode.AUTOMATIC;
    // A start time of 0 counts every stored launch.
    usageCounts = usageTracker.usageCounts( 0 );
    lastUsed = usageTracker.lastUsed();
    slotFlags = new HashMap<>();
    // The current part of the day, from the local hour.
    boolean day = isDayHour( state, LocalTime.now().getHour() );
    // With the time profile off, an empty array leaves slotFlags empty, so no key gets the bonus.
    JSONArray launches = state.timeProfileEnabled ? usageTracker.load() : new JSONArray();
    for( int i = 0; i < launches.length(); i++ )
    {
      JSONObject launch = launches.optJSONObject( i );
      // Each launch time is converted to an hour in the system zone. With day from 6 and evening
      // from 18, at 20:00 a launch at 21:30 is flagged and one at 10:00 is not.
      if( isDayHour( state, Instant.ofEpochMilli( launch.optLong( "time" ) ).atZone( ZoneId.systemDefault() ).getHour() ) == day )
      {
        slotFlags.put( UsageStore.keyOf( launch ), true );
      }
    }
    // The first argument is true in both SEMI_AUTOMATIC and AUTOMATIC modes.
    overviewAdapter.applyState( state.mode != AutomationMode.MANUAL, state.semiFavorites, state.semiApps, state.semiCategories,
      state.semiShortcuts, usageCounts, lastUsed, slotFlags, false );
    if( automatic )
    {
      // ids lists every candidate: an app key for each installed app and a shortcut key for each
      // shortcut. restored lists the ones currently marked as favorite or pinned.
      ArrayList<String> ids = new ArrayList<>();
      ArrayList<String> restored = new ArrayList<>();
      for( AppEntry app : allApps )
      {
        ids.add( OrderStore.appKey( app.packageName ) );
        if( favoriteStore.favorites.contains( app.packageName ) )
        {
          restored.add( OrderStore.appKey( app.packageName ) );
        }
      }
      for( Shortcut shortcut : shortcutStore.getShortcuts() )
      {
        ids.add( OrderStore.shortcutKey( shortcut.shortcutId ) );
        if( shortcut.pinned )
        {
          restored.add( OrderStore.shortcutKey( shortcut.shortcutId ) );
        }
      }
      overviewAdapter.automaticMode = true;
      // Until new usage counts, the favorites that an automatic backup brought back stand in.
      overviewAdapter.automaticFavoriteIds.addAll( BackupHelper.mergeFavorites( BackupHelper.getTopApps( ids, state.automaticFavoriteCount, usageCounts,
        lastUsed, slotFlags, false ), restored, sortingStore.prefs.getBoolean( "restored_auto_favorites_pending", false ) ) );
      // The favorites are rebuilt first, then the rows, then the list is redrawn.
      overviewAdapter.refreshFavorites();
      overviewAdapter.rebuildRows();
      overviewAdapter.notifyDataSetChanged();
    }
    // && binds tighter than ||, so this reads automatic || (SEMI_AUTOMATIC && semiApps).
    appsByUsage = automatic || state.mode == AutomationMode.SEMI_AUTOMATIC && state.semiApps;
    // In AUTOMATIC mode the favorites come from usage, so the apps list shows no favorite button.
    appAdapter.showFavoriteButton = !automatic;
    appAdapter.notifyDataSetChanged();
    // Filters and re-sorts the apps list with the new counts.
    refreshAppList();
    // Refreshes an open sort dialog; it does nothing when none is open.
    updateSortDialog();
  }

  public static boolean isDayHour( SortingSettings state, int hour )
  {
    // With day start below evening start, the day runs from day start up to the hour before
    // evening start; with 6 and 18, hours 6 to 17 are day. Otherwise the day wraps past midnight;
    // with 20 and 4, hours 20 to 23 and 0 to 3 are day. Equal starts make every hour a day hour.
    return state.dayStartHour < state.eveningStartHour ? hour >= state.dayStartHour && hour < state.eveningStartHour
      : hour >= state.dayStartHour || hour < state.eveningStartHour;
  }

  public void sortAppsByUsage( ArrayList<AppEntry> apps )
  {
    if( appsByUsage )
    {
      // b is scored first, so the sort is descending: the highest usage score comes first.
      apps.sort( ( a, b ) -> Long.compare( AppCatalog.usageScore( OrderStore.appKey( b.packageName ), usageCounts, lastUsed, slotFlags, false ),
        AppCatalog.usageScore( OrderStore.appKey( a.packageName ), usageCounts, lastUsed, slotFlags, false ) ) );
    }
  }

  /** The apps list as grid cells (compact) or as list rows. */
  public void setCompactMode( boolean compact )
  {
    compactMode = compact;
    appAdapter.compactLayout = compact;
    // The compact grid uses the same column count as the overview.
    appsListView.setLayoutManager( compact ? new GridLayoutManager( this, gridColumns ) : new LinearLayoutManager( this ) );
    appAdapter.notifyDataSetChanged();
  }

  /**
   * The button's label shows whether only apps without a category are listed.
   */
  public void updateFilterButton()
  {
    ( (TextView) filterButton ).setText( filterEnabled ? R.string.apps_filter_active : R.string.action_filter );
  }

  /** The app's options: its categories as a multi-choice list; the state survives recreation. */
  @SuppressWarnings( "unchecked" )
  public void showAppOptions( String packageName, Bundle state )
  {
    // Without a restored state, the state is built fresh from the app's label and its current
    // category ids; an app with no assignments gets an empty list.
    if( state == null )
    {
      state = new Bundle();
      state.putString( "app_assignment_package", packageName );
      for( AppEntry app : allApps )
      {
        if( app.packageName.equals( packageName ) )
        {
          state.putString( "app_assignment_label", app.label );
        }
      }
      Set<String> assigned = ( (HashMap<String, Set<String>>) appCategories.assignments ).get( packageName );
      state.putStringArrayList( "app_assignment_categories", assigned == null ? new ArrayList<>() : new ArrayList<>( assigned ) );
    }
    // onSaveInstanceState saves this bundle while it is non-null.
    assignmentDialogState = new Bundle( state );
    HashSet<String> selected = new HashSet<>( state.getStringArrayList( "app_assignment_categories" ) );
    ArrayList<Category> categories = appCategories.getCategories();
    String[] names = new String[ categories.size() ];
    boolean[] checked = new boolean[ categories.size() ];
    // names and checked are indexed like categories. A box is checked when that category's id is
    // in the selection.
    for( int i = 0; i < names.length; i++ )
    {
      names[ i ] = getString( R.string.category_list_label, categories.get( i ).symbol, categories.get( i ).name );
      checked[ i ] = selected.contains( categories.get( i ).id );
    }
    AlertDialog.Builder builder = new AlertDialog.Builder( this )
      .setTitle( getString( R.string.assign_categories_title, state.getString( "app_assignment_label", packageName ) ) )
      .setMultiChoiceItems( names, checked, new ChoiceSelectionListener( this, categories, selected, state ) )
      .setPositiveButton( android.R.string.ok, new DialogClickListener( this, packageName, selected, 0 ) )
      .setNegativeButton( R.string.action_cancel, null );
    // With no categories, a message takes the place of the empty list.
    if( categories.isEmpty() )
    {
      builder.setMessage( R.string.categories_empty );
    }
    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener( new DialogReferenceDismissListener( this, 0 ) );
    BackupHelper.showDialog( this, dialog );
  }

  /** Lists the apps that no category holds; picking one opens its options. */
  public void showHiddenAppsDialog()
  {
    // packages and labels are filled together, so the tapped index "which" picks the matching
    // package.
    ArrayList<String> packages = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    for( AppEntry app : allApps )
    {
      if( appCategories.getAssignedNames( app.packageName ).isEmpty() )
      {
        packages.add( app.packageName );
        labels.add( app.label );
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder( this )
      .setTitle( R.string.drawer_hidden_apps )
      .setNegativeButton( R.string.action_cancel, null );
    if( labels.isEmpty() )
    {
      builder.setMessage( R.string.apps_without_category_none );
    }
    else
    {
      builder.setItems( labels.toArray( new String[ 0 ] ), ( dialog, which ) -> showAppOptions( packages.get( which ), null ) );
    }
    BackupHelper.showDialog( this, builder.create() );
  }

  public void showAddCategoryDialog()
  {
    // A null id makes the dialog create a new category with a default symbol.
    showCategoryDialog( new Category( null, "", "\uD83D\uDCC1" ) );
  }

  /** The open category list's adapter and empty message; null while the list is closed. */
  public CategoryAdapter categoryAdapter;
  public TextView categoriesEmptyView;

  /** The category list: rows or grid cells with their actions, a button to add, one to switch the layout. */
  public void showCategoriesDialog()
  {
    // The dialog sets categoryAdapter and categoriesEmptyView, which showCategoryList then uses.
    View view = getLayoutInflater().inflate( R.layout.dialog_categories, null );
    RecyclerView list = view.findViewById( R.id.categoriesList );
    categoriesEmptyView = view.findViewById( R.id.categoriesEmpty );
    categoryAdapter = new CategoryAdapter( new ActivityHolder( this ) );
    list.setLayoutManager( new LinearLayoutManager( this ) );
    list.setAdapter( categoryAdapter );
    showCategoryList();
    AlertDialog dialog = new AlertDialog.Builder( this )
      .setTitle( R.string.categories_title )
      .setView( view )
      .setPositiveButton( R.string.category_add, null )
      .setNeutralButton( R.string.categories_toggle_grid, null )
      .setNegativeButton( R.string.categories_close, null )
      .create();
    // Clearing the adapter on dismiss stops refreshCategories from updating a closed list.
    dialog.setOnDismissListener( d -> categoryAdapter = null );
    BackupHelper.showDialog( this, dialog );
    // The buttons exist only once the dialog is shown, so their listeners are set after
    // showDialog. Setting them this way keeps the dialog open when a button is pressed.
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( v -> showAddCategoryDialog() );
    dialog.getButton( AlertDialog.BUTTON_NEUTRAL ).setOnClickListener( v -> {
      categoryAdapter.grid = !categoryAdapter.grid;
      // The grid has 3 columns; the list is linear.
      list.setLayoutManager( categoryAdapter.grid ? new GridLayoutManager( this, 3 ) : new LinearLayoutManager( this ) );
      categoryAdapter.notifyDataSetChanged();
    } );
  }

  public void showCategoryList()
  {
    // The adapter gets a copy, not categoryList itself.
    categoryAdapter.submitList( new ArrayList<>( categoryList ) );
    categoriesEmptyView.setVisibility( categoryList.isEmpty() ? View.VISIBLE : View.GONE );
  }

  /**
   * The emoji picker for the target field: all emoji with a tab per group, or the search results
   * for the query. The state holds the query and the scroll position; it comes back after recreation.
   */
  public void showEmojiPicker( TextView target, Bundle state )
  {
    // A null state starts the picker with no query at position 0.
    Bundle searchState = state != null ? state : new Bundle();
    View view = getLayoutInflater().inflate( R.layout.dialog_emoji_picker, null );
    EditText searchBox = view.findViewById( R.id.emojiSearch );
    ImageButton clearButton = view.findViewById( R.id.emojiSearchClear );
    View tabsScroll = view.findViewById( R.id.emojiTabsScroll );
    LinearLayout tabs = view.findViewById( R.id.emojiTabs );
    View progress = view.findViewById( R.id.emojiProgress );
    RecyclerView grid = view.findViewById( R.id.emojiGrid );
    TextView emptyView = view.findViewById( R.id.emojiEmpty );
    AlertDialog dialog = new AlertDialog.Builder( this )
      .setTitle( R.string.emoji_picker_title )
      .setView( view )
      .setNegativeButton( R.string.action_cancel, null )
      .create();
    SearchAdapter adapter = new SearchAdapter( new CallbackPair( target, dialog ) );
    GridLayoutManager layoutManager = new GridLayoutManager( this, 6 );
    grid.setLayoutManager( layoutManager );
    grid.setAdapter( adapter );
    grid.addOnScrollListener( new EmojiScrollListener( this, layoutManager, searchState ) );
    int position = searchState.getInt( "emoji_position", 0 );
    // A one-time observer: the first insertion scrolls to the saved position and then unregisters,
    // so later loads do not jump back there.
    adapter.registerAdapterDataObserver( new RecyclerView.AdapterDataObserver()
    {
      @Override
      public void onItemRangeInserted( int start, int count )
      {
        adapter.unregisterAdapterDataObserver( this );
        layoutManager.scrollToPositionWithOffset( position, 0 );
      }
    } );
    // Single-element arrays, so the watcher and the dismiss listener read and change the same
    // counter and pending task.
    int[] counter = { 0 };
    Runnable[] pending = { null };
    searchBox.addTextChangedListener( new EmojiSearchTextWatcher( this, searchState, counter, pending, searchBox, clearButton, tabsScroll,
      emptyView, adapter, grid, layoutManager, tabs, progress, dialog ) );
    clearButton.setOnClickListener( v -> searchBox.setText( "" ) );
    dialog.setOnShowListener( new SearchDialogShowListener( this, searchBox, view, dialog, adapter, grid, layoutManager, tabsScroll, tabs,
      progress, emptyView ) );
    dialog.setOnDismissListener( new DialogDismissListener( this, counter, pending, searchBox ) );
    searchDialog = dialog;
    // A copy of the state, which onSaveInstanceState stores.
    emojiPickerState = new Bundle( searchState );
    BackupHelper.showDialog( this, dialog );
    // The restored query is set after the dialog is shown, so the watcher runs the search.
    String query = searchState.getString( "emoji_query", "" );
    if( !query.isEmpty() )
    {
      searchBox.setText( query );
    }
  }

  /** The shortcut dialog, for a new shortcut or the edited one (which it can also delete); state reopens it as it was. */
  public void showShortcutDialog( Shortcut shortcut, Bundle state )
  {
    Bundle saved = state != null ? state : new Bundle();
    ShortcutHost host = new ShortcutHost( this );
    View root = getLayoutInflater().inflate( R.layout.dialog_shortcut, null );
    EditText name = root.findViewById( R.id.shortcutName );
    Spinner type = root.findViewById( R.id.shortcutType );
    EditText target = root.findViewById( R.id.shortcutTarget );
    TextView hint = root.findViewById( R.id.shortcutTargetHint );
    TextView error = root.findViewById( R.id.shortcutTargetError );
    TextView categories = root.findViewById( R.id.shortcutCategories );
    CheckBox favorite = root.findViewById( R.id.shortcutFavorite );
    // Restored state comes first, then the edited shortcut's values, then empty defaults. The same
    // order holds for the name, target, type and favorite below.
    HashSet<String> selection = new HashSet<>( saved.containsKey( "shortcut_categories" ) ? saved.getStringArrayList( "shortcut_categories" )
      : shortcut != null ? shortcut.categories : Collections.emptySet() );
    // The spinner index is 1 for "web_app", 2 for "deep_link" and 0 for any other type or a new
    // shortcut; a restored "shortcut_type" takes priority.
    int[] lastType = { saved.getInt( "shortcut_type", shortcut == null ? 0 : "web_app".equals( shortcut.type ) ? 1 : "deep_link".equals( shortcut.type ) ? 2 : 0 ) };
    name.setText( saved.getString( "shortcut_name", shortcut != null ? shortcut.label : "" ) );
    target.setText( saved.getString( "shortcut_target", shortcut != null ? shortcut.target : "" ) );
    type.setSelection( lastType[ 0 ] );
    // The type cannot be changed for an "app_settings" shortcut.
    type.setEnabled( shortcut == null || !"app_settings".equals( shortcut.type ) );
    favorite.setChecked( saved.getBoolean( "shortcut_favorite", shortcut != null && shortcut.pinned ) );
    categories.setText( selection.isEmpty() ? getString( R.string.shortcut_categories_none ) : appCategories.joinNames( selection ) );
    // Each edit is written into saved and passed to AppCatalog.storeDialogState, so the dialog can
    // reopen as it was.
    name.addTextChangedListener( new RunnableTextWatcher( () -> {
      saved.putString( "shortcut_name", name.getText().toString() );
      AppCatalog.storeDialogState( host, saved );
    } ) );
    target.addTextChangedListener( new RunnableTextWatcher( () -> {
      saved.putString( "shortcut_target", target.getText().toString() );
      AppCatalog.storeDialogState( host, saved );
    } ) );
    type.setOnItemSelectedListener( new ShortcutTypeSelectedListener( target, lastType, this, hint, error, saved, host ) );
    favorite.setOnCheckedChangeListener( new FavoriteToggleListener( host, saved ) );
    categories.setOnClickListener( new ShowDialogClickListener( this, appCategories, selection, categories, saved, host ) );
    SpinnerFocusListener focusListener = new SpinnerFocusListener( this, type, target, hint, error );
    root.getViewTreeObserver().addOnWindowFocusChangeListener( focusListener );
    AlertDialog.Builder builder = new AlertDialog.Builder( this )
      .setTitle( shortcut == null ? R.string.shortcut_add_title : R.string.shortcut_edit_title )
      .setView( root )
      .setPositiveButton( R.string.shortcut_save, null )
      .setNegativeButton( R.string.action_cancel, null );
    // Only an existing shortcut gets the delete button, which asks for confirmation first.
    if( shortcut != null )
    {
      builder.setNeutralButton( R.string.shortcut_delete_confirm, ( d, which ) -> {
        AlertDialog confirm = new AlertDialog.Builder( this )
          .setTitle( R.string.shortcut_delete_title )
          .setMessage( getString( R.string.shortcut_delete_message, shortcut.label ) )
          .setPositiveButton( R.string.shortcut_delete_confirm, new DialogClickHandler( this, shortcut, 2 ) )
          .setNegativeButton( R.string.action_cancel, null )
          .create();
        confirm.setOnShowListener( new DialogButtonColorizer( this, confirm ) );
        BackupHelper.showDialog( this, confirm );
      } );
    }
    AlertDialog dialog = builder.create();
    // A dialog keeps one dismiss listener: this one runs both.
    FocusCleanupDismissListener focusCleanup = new FocusCleanupDismissListener( root, focusListener, host );
    DialogReferenceDismissListener stateCleanup = new DialogReferenceDismissListener( this, 1 );
    dialog.setOnDismissListener( d -> {
      focusCleanup.onDismiss( d );
      stateCleanup.onDismiss( d );
    } );
    dialog.setOnShowListener( new ShortcutDialogShowListener( new CallbackPair( this, shortcut ), dialog, favorite, name, target, type, hint, error, this, selection ) );
    // These fields are what onSaveInstanceState reads.
    shortcutDialog = dialog;
    editedShortcut = shortcut;
    AppCatalog.storeDialogState( host, saved );
    BackupHelper.showDialog( this, dialog );
    // A category picker that was open reopens with its unconfirmed selection.
    if( saved.getBoolean( "shortcut_picker_open" ) )
    {
      AppCatalog.showSelectionDialog( this, appCategories, selection, categories, saved, host, saved.getStringArrayList( "shortcut_picker_temp" ) );
    }
  }

  /** The shortcut dialog preset to the web app type. */
  public void showWebAppDialog( Shortcut shortcut, Bundle state )
  {
    // The web-app preset applies only without a restored state; a restored state keeps its own
    // type.
    Bundle preset = new Bundle();
    preset.putInt( "shortcut_type", 1 );
    showShortcutDialog( shortcut, state != null ? state : preset );
  }

  /**
   * The default card order. refreshStatistics appends it after the stored order, so every card key
   * is in the string that BackupHelper.parseCardOrder reads, even when nothing is stored.
   */
  public static final String STATISTICS_CARDS = "total,top_apps,top_shortcuts,top_categories,custom_shortcuts,unused_apps";
  /**
   * Indexed by statisticsPeriod.ordinal().
   */
  public static final int[] PERIOD_LABELS = { R.string.statistics_period_one_month, R.string.statistics_period_three_months,
    R.string.statistics_period_six_months, R.string.statistics_period_one_year };

  /** Shows the statistics cards; in reorder mode their handles drag them. */
  public void showStatistics( boolean reorder, boolean unused )
  {
    // The adapter and its drag helper are created once, on the first call.
    if( statisticsCardAdapter == null )
    {
      statisticsCardAdapter = new StatisticsCardAdapter( this );
      statisticsList.setLayoutManager( new LinearLayoutManager( this ) );
      statisticsList.setAdapter( statisticsCardAdapter );
      cardTouchHelper = new ItemTouchHelper( new CardDragCallback( this, 0 ) );
      cardTouchHelper.attachToRecyclerView( statisticsList );
    }
    cardReorderMode = reorder;
    statisticsCardAdapter.setReorderEnabled( reorder );
    showScreen( "statistics" );
    showStatisticsPeriod();
    refreshStatistics();
  }

  /** The statistics options with their current values: period, top limit, reorder, reset. */
  public void showStatisticsDialog()
  {
    // The statistics screen opens first, with the current reorder mode.
    showStatistics( cardReorderMode, false );
    CharSequence[] items = { getString( R.string.statistics_menu_period, getString( PERIOD_LABELS[ statisticsPeriod.ordinal() ] ) ),
      getString( R.string.statistics_menu_limit, statisticsLimit == -1 ? getString( R.string.statistics_limit_all ) : String.valueOf( statisticsLimit ) ),
      getString( cardReorderMode ? R.string.statistics_menu_reorder_done : R.string.statistics_menu_reorder ),
      getString( R.string.statistics_menu_reset ) };
    // codes is parallel to items: period 6, limit 5, reorder 3 (or 16 to finish reordering), reset
    // 4. The tapped index picks the code.
    int[] codes = { 6, 5, cardReorderMode ? 16 : 3, 4 };
    BackupHelper.showDialog( this, new AlertDialog.Builder( this ).setTitle( R.string.drawer_statistics )
      .setItems( items, ( dialog, which ) -> new ToolbarActionListener( this, codes[ which ] ).onClick( null ) )
      .setNegativeButton( R.string.action_cancel, null ).create() );
  }

  public void showStatisticsPeriod()
  {
    if( statisticsCardAdapter != null )
    {
      // Refreshes the subtitle of every card.
      statisticsCardAdapter.subtitle = getString( PERIOD_LABELS[ statisticsPeriod.ordinal() ] );
      statisticsCardAdapter.notifyDataSetChanged();
    }
  }

  /** Counts the launches of the chosen period into the cards, in the stored card order. */
  public void refreshStatistics()
  {
    // Nothing is counted until the statistics screen has been opened.
    if( statisticsCardAdapter == null )
    {
      return;
    }
    // The counts cover launches from statisticsPeriod.months months back, in the local zone, until
    // now.
    MethodSet counts = usageTracker.countsSince( ZonedDateTime.now().minusMonths( statisticsPeriod.months ).toInstant().toEpochMilli() );
    HashMap<String, String> appNames = new HashMap<>();
    ArrayList<String> unusedApps = new ArrayList<>();
    for( AppEntry app : allApps )
    {
      appNames.put( app.packageName, app.label );
      // Installed apps with no launch in the period count as unused.
      if( !counts.getFirst().containsKey( app.packageName ) )
      {
        unusedApps.add( app.label );
      }
    }
    HashMap<String, String> shortcutNames = new HashMap<>();
    HashMap<String, Integer> shortcutCounts = new HashMap<>();
    for( Shortcut shortcut : shortcutStore.items )
    {
      shortcutNames.put( shortcut.shortcutId, shortcut.label );
      // Every shortcut gets an entry, 0 when it was not launched, so the custom_shortcuts card
      // lists all of them.
      shortcutCounts.put( shortcut.shortcutId, (Integer) counts.getSecond().getOrDefault( shortcut.shortcutId, 0 ) );
    }
    HashMap<String, String> categoryNames = new HashMap<>();
    for( Category category : categoryList )
    {
      categoryNames.put( category.id, category.name );
    }
    HashMap<String, CharSequence> texts = new HashMap<>();
    texts.put( "total", String.valueOf( counts.totalCount() ) );
    // The top lists are cut to statisticsLimit; the custom_shortcuts card passes -1 and shows
    // every shortcut.
    texts.put( "top_apps", countLines( counts.getFirst(), appNames, statisticsLimit ) );
    texts.put( "top_shortcuts", countLines( counts.getSecond(), shortcutNames, statisticsLimit ) );
    texts.put( "top_categories", countLines( counts.getThird(), categoryNames, statisticsLimit ) );
    texts.put( "custom_shortcuts", countLines( shortcutCounts, shortcutNames, -1 ) );
    texts.put( "unused_apps", String.join( "\n", unusedApps ) );
    statisticsCardAdapter.setCards( BackupHelper.parseCardOrder( statisticsPrefs.getString( "statistics_card_order_v2", "" ) + "," + STATISTICS_CARDS ),
      texts );
  }

  /** One "name: count" line per entry with a known name, most used first, at most limit lines (-1 = all). */
  public String countLines( Map<String, Integer> counts, HashMap<String, String> names, int limit )
  {
    ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>();
    for( Map.Entry<String, Integer> entry : counts.entrySet() )
    {
      // Keys without a name are dropped, for example an app that is no longer installed or a
      // deleted shortcut or category.
      if( names.containsKey( entry.getKey() ) )
      {
        entries.add( entry );
      }
    }
    Collections.sort( entries, new CountNameComparator( names ) );
    ArrayList<String> lines = new ArrayList<>();
    // With limit 10 and 25 entries this gives 10 lines; -1 gives all of them. No entries give "",
    // which the card shows as empty.
    for( int i = 0; i < entries.size() && ( limit == -1 || i < limit ); i++ )
    {
      lines.add( getString( R.string.statistics_row, names.get( entries.get( i ).getKey() ), entries.get( i ).getValue() ) );
    }
    // The result is joined with newlines and has no trailing newline.
    return String.join( "\n", lines );
  }

  public AlertDialog sortDialog;
  public View sortDialogView;

  /**
   * The sort dialog: the mode group and the picker rows save at once; the check boxes are saved by
   * the confirm button that DialogShowListener installs.
   */
  public void showSortDialog()
  {
    SortingSettings state = sortingStore.load();
    View view = getLayoutInflater().inflate( R.layout.dialog_sorting, null );
    CheckBox favorites = view.findViewById( R.id.sortSemiFavorites );
    CheckBox categories = view.findViewById( R.id.sortSemiCategories );
    CheckBox apps = view.findViewById( R.id.sortSemiApps );
    CheckBox shortcuts = view.findViewById( R.id.sortSemiShortcuts );
    CheckBox timeProfile = view.findViewById( R.id.sortTimeProfile );
    favorites.setChecked( state.semiFavorites );
    categories.setChecked( state.semiCategories );
    apps.setChecked( state.semiApps );
    shortcuts.setChecked( state.semiShortcuts );
    timeProfile.setChecked( state.timeProfileEnabled );
    ( (CheckBox) view.findViewById( R.id.sortSuggestions ) ).setChecked( state.suggestionsEnabled );
    RadioGroup mode = view.findViewById( R.id.sortMode );
    mode.setOnCheckedChangeListener( new RadioCheckListener( this, 3 ) );
    // The radio child at index mode.ordinal() is checked; onModeChanged maps the checked index
    // back through AutomationMode.values().
    updatingMode = true;
    ( (RadioButton) mode.getChildAt( state.mode.ordinal() ) ).setChecked( true );
    updatingMode = false;
    view.findViewById( R.id.sortDayRow ).setOnClickListener( v -> showHourPicker( true ) );
    view.findViewById( R.id.sortEveningRow ).setOnClickListener( v -> showHourPicker( false ) );
    view.findViewById( R.id.sortCountRow ).setOnClickListener( v -> showFavoriteCountPicker() );
    view.findViewById( R.id.sortIntervalRow ).setOnClickListener( v -> showIntervalPicker() );
    // The confirmation is shown with the danger style, and the listener gets the settings as they
    // are when the row is tapped.
    view.findViewById( R.id.sortClearHistory ).setOnClickListener( v -> applyDialogStyle( new AlertDialog.Builder( this )
      .setTitle( R.string.sorting_clear_history ).setMessage( R.string.sorting_clear_message )
      .setPositiveButton( R.string.sorting_clear_confirm, new ClearHistoryListener( this, sortingStore.load() ) )
      .setNegativeButton( R.string.action_cancel, null ).show(), true ) );
    sortDialogView = view;
    sortDialog = new AlertDialog.Builder( this ).setTitle( R.string.drawer_sort ).setView( view )
      .setPositiveButton( R.string.sorting_save, null ).setNegativeButton( R.string.sorting_close, null ).create();
    sortDialog.setOnShowListener( new DialogShowListener( state, sortDialog, favorites, categories, apps, shortcuts, timeProfile, this ) );
    // A null view makes updateSortDialog do nothing.
    sortDialog.setOnDismissListener( d -> sortDialogView = null );
    // Must run after sortDialogView is set, or updateSortDialog returns at once.
    updateSortDialog();
    BackupHelper.showDialog( this, sortDialog );
  }

  public void showHourPicker( boolean day )
  {
    SortingSettings state = sortingStore.load();
    // 24 items with index equal to the hour, so the stored hour is the checked index.
    CharSequence[] hours = new CharSequence[ 24 ];
    for( int i = 0; i < hours.length; i++ )
    {
      hours[ i ] = getString( R.string.sorting_hour, i );
    }
    showChoice( day ? R.string.sorting_day_title : R.string.sorting_evening_title, hours,
      day ? state.dayStartHour : state.eveningStartHour, new SortTimeListener( this, day, state ) );
  }

  public void showFavoriteCountPicker()
  {
    SortingSettings state = sortingStore.load();
    // 28 items for the counts 3 to 30; the index is count − 3, so the default of 8 checks index 5.
    CharSequence[] counts = new CharSequence[ 28 ];
    for( int i = 0; i < counts.length; i++ )
    {
      counts[ i ] = String.valueOf( i + 3 );
    }
    showChoice( R.string.sorting_count_title, counts, state.automaticFavoriteCount - 3, new DialogClickHandler( this, state, 5 ) );
  }

  public void showIntervalPicker()
  {
    SortingSettings state = sortingStore.load();
    int[] days = { 7, 14, 30, 60, 90 };
    CharSequence[] items = new CharSequence[ days.length ];
    int checked = -1;
    for( int i = 0; i < days.length; i++ )
    {
      items[ i ] = getString( R.string.sorting_days, days[ i ] );
      // checked stays -1, so nothing is checked, when the stored interval is not one of the five
      // choices; 14 checks index 1.
      checked = days[ i ] == state.suggestionIntervalDays ? i : checked;
    }
    showChoice( R.string.sorting_interval_title, items, checked, new DialogClickListener( this, state, days, 9 ) );
  }

  public void showChoice( int title, CharSequence[] items, int checked, DialogInterface.OnClickListener listener )
  {
    BackupHelper.showDialog( this, new AlertDialog.Builder( this ).setTitle( title ).setSingleChoiceItems( items, checked, listener )
      .setNegativeButton( R.string.action_cancel, null ).create() );
  }

  public static int checkedIndex( View view, int groupId )
  {
    RadioGroup group = view.findViewById( groupId );
    // With nothing checked, findViewById(-1) gives null, and indexOfChild(null) gives -1.
    return group.indexOfChild( group.findViewById( group.getCheckedRadioButtonId() ) );
  }

  public AlertDialog optionsDialog;
  public View optionsView;
  public boolean started;

  public void showSettingsDialog()
  {
    showOptionsDialog( R.string.drawer_settings, View.VISIBLE );
  }

  /** The settings dialog with only its theme group. */
  public void showThemeDialog()
  {
    showOptionsDialog( R.string.drawer_theme, View.GONE );
  }

  /** Start behaviour, control side and theme as radio groups in enum order, and the language row. */
  public void showOptionsDialog( int title, int others )
  {
    // The passed visibility applies to the language row and the start section; the theme dialog
    // passes GONE.
    UiSettings ui = UiUtils.loadUiSettings( this );
    View view = getLayoutInflater().inflate( R.layout.dialog_settings, null );
    int[] groups = { R.id.settingsStart, R.id.settingsSide, R.id.settingsTheme };
    int[] checked = { ui.startBehavior.ordinal(), ui.controlSide.ordinal(), ui.themeMode.ordinal() };
    updatingControls = true;
    for( int i = 0; i < groups.length; i++ )
    {
      RadioGroup group = view.findViewById( groups[ i ] );
      // Group indexes 0, 1 and 2 name the start, side and theme groups to RadioCheckListener; the
      // sort dialog's mode group uses 3.
      group.setOnCheckedChangeListener( new RadioCheckListener( this, i ) );
      ( (RadioButton) group.getChildAt( checked[ i ] ) ).setChecked( true );
    }
    updatingControls = false;
    // Indexed by the AppLanguage ordinal: system, German, English.
    String[] languages = { getString( R.string.language_system ), getString( R.string.language_german ), getString( R.string.language_english ) };
    AppLanguage language = AppCatalog.getLanguage( this );
    TextView languageRow = view.findViewById( R.id.settingsLanguage );
    languageRow.setText( getString( R.string.settings_language, languages[ language.ordinal() ] ) );
    languageRow.setOnClickListener( v -> showChoice( R.string.settings_language_title, languages, language.ordinal(),
      new DialogClickListener( this, AppLanguage.values(), language, 1 ) ) );
    languageRow.setVisibility( others );
    view.findViewById( R.id.settingsStartSection ).setVisibility( others );
    optionsView = view;
    optionsDialog = new AlertDialog.Builder( this ).setTitle( title ).setView( view ).setPositiveButton( R.string.sorting_close, null ).create();
    BackupHelper.showDialog( this, optionsDialog );
  }

  /** Theme and control side at every start; START_ONLY opens the favorites on a cold start, ALWAYS_FOREGROUND on every return too. */
  @Override
  protected void onStart()
  {
    super.onStart();
    StartBehavior start = UiUtils.loadUiSettings( this ).startBehavior;
    // && binds tighter: ALWAYS_FOREGROUND on every start, START_ONLY only until the first onStart
    // or a recreation sets started.
    if( start == StartBehavior.ALWAYS_FOREGROUND || start == StartBehavior.START_ONLY && !started )
    {
      showScreen( "overview" );
      for( CategoryItem section : sectionOrder )
      {
        if( "favorites".equals( section.id ) )
        {
          openCategory( section );
        }
      }
    }
    started = true;
    applyUiSettings();
  }

  /** The theme's night mode, and for the control side the drawer's side and the text gravity. */
  public void applyUiSettings()
  {
    UiSettings ui = UiUtils.loadUiSettings( this );
    // Indexed by the ThemeMode ordinal: automatic, light, dark night mode.
    int[] nightModes = { UiModeManager.MODE_NIGHT_AUTO, UiModeManager.MODE_NIGHT_NO, UiModeManager.MODE_NIGHT_YES };
    getSystemService( UiModeManager.class ).setApplicationNightMode( nightModes[ ui.themeMode.ordinal() ] );
    ( (DrawerLayout.LayoutParams) drawerView.getLayoutParams() ).gravity = getDrawerGravity();
    drawerView.requestLayout();
    // The drawer's first child holds its rows; only TextView rows get the gravity.
    ViewGroup items = (ViewGroup) ( (ViewGroup) drawerView ).getChildAt( 0 );
    for( int i = 0; i < items.getChildCount(); i++ )
    {
      if( items.getChildAt( i ) instanceof TextView )
      {
        UiUtils.applyGravity( this, (TextView) items.getChildAt( i ) );
      }
    }
    UiUtils.applyGravity( this, searchField );
  }

  public void showHelpDialog()
  {
    BackupHelper.showDialog( this, new AlertDialog.Builder( this ).setTitle( R.string.drawer_help ).setMessage( R.string.help_text )
      .setPositiveButton( android.R.string.ok, null ).create() );
  }

  public void showAboutDialog()
  {
    String version;
    try
    {
      // Not finding the app's own package is turned into an IllegalStateException.
      version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
    }
    catch( PackageManager.NameNotFoundException e )
    {
      throw new IllegalStateException( e );
    }
    BackupHelper.showDialog( this, new AlertDialog.Builder( this ).setTitle( R.string.drawer_about )
      .setMessage( getString( R.string.about_text, getString( R.string.app_name ), version ) )
      .setPositiveButton( android.R.string.ok, null ).create() );
  }

  /** Called on the executor once a backup is written and confirmed: shows what it holds. */
  public void onBackupWritten( BackupSummary summary )
  {
    // Runs on the executor, so the text is built there and only setText is posted to the UI
    // thread.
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
  public void applyRestoreResult()
  {
    SharedPreferences runtime = getSharedPreferences( "backup_runtime", MODE_PRIVATE );
    if( !runtime.getBoolean( "restore_result_pending", false ) )
    {
      return;
    }
    boolean success = runtime.getBoolean( "restore_result_success", false );
    String message = runtime.getString( "restore_result_message", "" );
    // The keys are removed with commit() before the result is acted on, so a later onResume does
    // not apply the same result again.
    runtime.edit().remove( "restore_result_pending" ).remove( "restore_result_success" ).remove( "restore_result_message" ).commit();
    restoreButton.setEnabled( true );
    restoreProgress.setVisibility( View.INVISIBLE );
    if( success )
    {
      Toast.makeText( this, R.string.backup_restored, Toast.LENGTH_SHORT ).show();
      // Recreation builds the screen again from the restored stores.
      recreate();
    }
    else
    {
      showRestoreError( message );
    }
  }

  /** Replays the journal of an interrupted restore on the executor; the activity is recreated if it did, so it reads the replayed stores. */
  public void replayRestoreJournal()
  {
    try
    {
      // Runs on the executor from onCreate. A true result means stores were replayed, so the
      // activity is recreated on the UI thread.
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
    // Null outside automatic mode, and also when there is no favorites section.
    if( !overviewAdapter.automaticMode )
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
    // 1001 writes a backup through TaskRunnable with the automatic favorites shown now. 1002
    // restores one; the button stays disabled and the progress visible until applyRestoreResult
    // resets them.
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

  public AlertDialog categoryDialog;
  public Category editedCategory;

  /**
   * Creates (item without id) or edits a category: name and emoji symbol. Save refuses an empty name
   * or one that another category has, ignoring case; an edit keeps the id.
   */
  @SuppressWarnings( "unchecked" )
  public void showCategoryDialog( Category item )
  {
    View view = getLayoutInflater().inflate( R.layout.dialog_category, null );
    TextView symbolView = view.findViewById( R.id.categorySymbolInput );
    EditText nameField = view.findViewById( R.id.categoryNameInput );
    TextView errorView = view.findViewById( R.id.categoryNameError );
    symbolView.setText( item.symbol );
    symbolView.setOnClickListener( new MenuClickListener( this, symbolView, 2 ) );
    nameField.setText( item.name );
    nameField.addTextChangedListener( new CategoryNameWatcher( this, item.id, nameField, errorView, 0 ) );
    AlertDialog dialog = new AlertDialog.Builder( this )
      .setTitle( item.id == null ? R.string.category_add_title : R.string.category_edit_title )
      .setView( view )
      .setPositiveButton( R.string.category_save, null )
      .setNegativeButton( R.string.action_cancel, null )
      .create();
    // Clearing the field on dismiss makes onSaveInstanceState skip the category fields.
    dialog.setOnDismissListener( d -> categoryDialog = null );
    categoryDialog = dialog;
    editedCategory = item;
    BackupHelper.showDialog( this, dialog );
    // Replacing the button's listener keeps the dialog open when the name check fails.
    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( v -> {
      // The name is checked again on save, and an error left visible blocks the save.
      checkCategoryName( item.id, nameField, errorView );
      if( errorView.getVisibility() == View.VISIBLE )
      {
        return;
      }
      // A new category gets a random UUID, while an edit keeps its id. The name is saved trimmed.
      Category saved = new Category( item.id == null ? UUID.randomUUID().toString() : item.id,
        nameField.getText().toString().trim(), symbolView.getText().toString() );
      ArrayList<Category> categories = (ArrayList<Category>) appCategories.categories;
      if( item.id == null )
      {
        categories.add( saved );
      }
      else
      {
        // The edited category is replaced by id, keeping its position in the list.
        categories.replaceAll( category -> category.id.equals( item.id ) ? saved : category );
      }
      // The categories are saved first, then the sections, tabs and lists are rebuilt.
      appCategories.saveCategories();
      refreshCategories();
      dialog.dismiss();
    } );
  }

  /** The live name check: shows why the name cannot be saved (empty, or another category's), else nothing. */
  public void checkCategoryName( String categoryId, EditText field, TextView result )
  {
    String name = field.getText().toString().trim();
    // 0 means no error; an empty name is reported before a duplicate one.
    int error = name.isEmpty() ? R.string.category_name_required
      : appCategories.containsName( name, categoryId ) ? R.string.category_name_duplicate : 0;
    result.setText( error == 0 ? "" : getString( error ) );
    result.setVisibility( error == 0 ? View.GONE : View.VISIBLE );
  }

  /**
   * Shows the stored settings in the open sort dialog: the rows of its mode, their values and the
   * before/after preview of the time profile and suggestions boxes.
   */
  public void updateSortDialog()
  {
    if( sortDialogView == null )
    {
      return;
    }
    SortingSettings state = sortingStore.load();
    View view = sortDialogView;
    // Semi rows show only in SEMI_AUTOMATIC, the count row only in AUTOMATIC, the time rows in
    // every mode but MANUAL, and the suggestion rows in every mode but AUTOMATIC.
    view.findViewById( R.id.sortSemiRows ).setVisibility( state.mode == AutomationMode.SEMI_AUTOMATIC ? View.VISIBLE : View.GONE );
    view.findViewById( R.id.sortCountRow ).setVisibility( state.mode == AutomationMode.AUTOMATIC ? View.VISIBLE : View.GONE );
    view.findViewById( R.id.sortTimeRows ).setVisibility( state.mode != AutomationMode.MANUAL ? View.VISIBLE : View.GONE );
    view.findViewById( R.id.sortSuggestionRows ).setVisibility( state.mode != AutomationMode.AUTOMATIC ? View.VISIBLE : View.GONE );
    ( (TextView) view.findViewById( R.id.sortCountRow ) ).setText( getString( R.string.sorting_favorite_count, state.automaticFavoriteCount ) );
    ( (TextView) view.findViewById( R.id.sortDayRow ) ).setText( getString( R.string.sorting_day_start, state.dayStartHour ) );
    ( (TextView) view.findViewById( R.id.sortEveningRow ) ).setText( getString( R.string.sorting_evening_start, state.eveningStartHour ) );
    ( (TextView) view.findViewById( R.id.sortIntervalRow ) ).setText( getString( R.string.sorting_interval, state.suggestionIntervalDays ) );
    CheckBox timeProfile = view.findViewById( R.id.sortTimeProfile );
    CheckBox suggestions = view.findViewById( R.id.sortSuggestions );
    TextView before = view.findViewById( R.id.sortBefore );
    TextView after = view.findViewById( R.id.sortAfter );
    // The description of the stored settings is the "before" text for both previews.
    String description = describeSorting( state );
    CheckedLabelsListener timeListener = new CheckedLabelsListener( this, view.findViewById( R.id.sortTimeBefore ),
      view.findViewById( R.id.sortTimeAfter ), getString( R.string.sorting_time_off ),
      getString( R.string.sorting_time_on, state.dayStartHour, state.eveningStartHour ), state, suggestions, before, after, description );
    timeProfile.setOnCheckedChangeListener( timeListener );
    suggestions.setOnCheckedChangeListener( new CheckedFilterListener( this, before, after, description, state, timeProfile ) );
    // Calling the listener once fills the preview for the box's current state.
    timeListener.onCheckedChanged( timeProfile, timeProfile.isChecked() );
  }

  /** Saves and applies the three choices of the settings or theme dialog. */
  public void onOptionsChanged()
  {
    // Each checked index selects the enum value of the same ordinal, the same order
    // showOptionsDialog used to check them.
    UiSettings ui = new UiSettings( StartBehavior.values()[ checkedIndex( optionsView, R.id.settingsStart ) ],
      ControlSide.values()[ checkedIndex( optionsView, R.id.settingsSide ) ], ThemeMode.values()[ checkedIndex( optionsView, R.id.settingsTheme ) ] );
    getSharedPreferences( "ui_settings", MODE_PRIVATE ).edit()
      .putString( "start_behavior", ui.startBehavior.name() )
      .putString( "control_side", ui.controlSide.name() )
      .putString( "theme_mode", ui.themeMode.name() )
      .apply();
    applyUiSettings();
    // The open dialog gets the new control side's layout direction.
    BackupHelper.applyDialogLayoutDirection( this, optionsDialog );
  }

  /** Saves and applies the mode chosen in the sort dialog. */
  public void onModeChanged()
  {
    SortingSettings state = sortingStore.load();
    // Only the mode changes; every other field is copied from the stored settings.
    sortingStore.save( new SortingSettings( AutomationMode.values()[ checkedIndex( sortDialogView, R.id.sortMode ) ], state.semiFavorites,
      state.semiCategories, state.semiApps, state.semiShortcuts, state.timeProfileEnabled, state.dayStartHour, state.eveningStartHour,
      state.automaticFavoriteCount, state.alwaysStartFavorites, state.suggestionsEnabled, state.suggestionIntervalDays ) );
    applySorting();
  }

  /** The settings as lines for the preview; a line that does not apply to the mode is a dash. */
  public String describeSorting( SortingSettings state )
  {
    String[] modes = { getString( R.string.sorting_mode_manual ), getString( R.string.sorting_mode_semi ), getString( R.string.sorting_mode_automatic ) };
    boolean[] flags = { state.semiFavorites, state.semiCategories, state.semiApps, state.semiShortcuts };
    int[] names = { R.string.section_favorites, R.string.drawer_categories, R.string.tab_apps, R.string.section_shortcuts };
    ArrayList<String> lists = new ArrayList<>();
    for( int i = 0; i < flags.length; i++ )
    {
      if( flags[ i ] )
      {
        lists.add( getString( names[ i ] ) );
      }
    }
    // The usage line shows the favorite count in AUTOMATIC mode, a dash in MANUAL, and otherwise
    // the list of sorted lists, or "none" when no flag is on.
    String usage = state.mode == AutomationMode.AUTOMATIC ? getString( R.string.sorting_favorite_count, state.automaticFavoriteCount )
      : state.mode == AutomationMode.MANUAL ? "\u2014"
      : getString( R.string.sorting_describe_lists, lists.isEmpty() ? getString( R.string.sorting_describe_none ) : String.join( ", ", lists ) );
    String time = state.mode == AutomationMode.MANUAL ? "\u2014" : state.timeProfileEnabled
      ? getString( R.string.sorting_time_on, state.dayStartHour, state.eveningStartHour ) : getString( R.string.sorting_time_off );
    String suggestions = state.mode == AutomationMode.AUTOMATIC ? "\u2014" : state.suggestionsEnabled
      ? getString( R.string.sorting_describe_suggestions, state.suggestionIntervalDays ) : getString( R.string.sorting_describe_suggestions_off );
    // Four lines in the order mode, usage, time, suggestions, so line-by-line comparison matches
    // the same setting.
    return getString( R.string.sorting_describe_mode, modes[ state.mode.ordinal() ] ) + "\n" + usage + "\n" + time + "\n" + suggestions;
  }

  /** The first text as it is, the second with the lines marked that differ from the first. */
  public void showComparison( TextView before, TextView after, String beforeText, String afterText )
  {
    ( (EllipsizedLinesTextView) before ).setComparisonText( beforeText );
    ( (EllipsizedLinesTextView) after ).setComparisonText( diffSpannable( beforeText, afterText ) );
  }

  public SpannableString diffSpannable( String before, String after )
  {
    // The spans are set on the after text, with the before text as the reference.
    SpannableString text = new SpannableString( after );
    styleComparison( text, before );
    return text;
  }

  /** Marks each line of the text that differs from the reference, bold in the accent colour. */
  public void styleComparison( SpannableString text, String reference )
  {
    boolean[] changed = BackupHelper.markChangedLines( reference, text.toString() );
    // The -1 limit keeps trailing empty lines, so there is one entry for each line of the text.
    String[] lines = text.toString().split( "\n", -1 );
    int start = 0;
    for( int i = 0; i < lines.length; i++ )
    {
      // Offsets follow the line lengths; for "ab\ncd" the lines span 0–2 and 3–5.
      int end = start + lines[ i ].length();
      if( changed[ i ] )
      {
        text.setSpan( new ForegroundColorSpan( getColor( R.color.ui_accent ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        text.setSpan( new StyleSpan( Typeface.BOLD ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
      }
      // The + 1 skips the newline between lines.
      start = end + 1;
    }
  }

  /** Deletes the usage history and what was derived from it, then applies the given settings. */
  public void clearHistory( SortingSettings state )
  {
    usageTracker.clear();
    // Keys derived from the history are removed along with it.
    sortingStore.prefs.edit().remove( "automatic_history_approved" ).remove( "last_suggestion_handled_at" )
      .remove( "restored_auto_favorites_pending" ).apply();
    // The settings are saved after the clear, then the sorting and the statistics are applied
    // again to the empty history; refreshStatistics does nothing until the statistics screen has
    // been opened.
    sortingStore.save( state );
    applySorting();
    refreshStatistics();
  }
}
