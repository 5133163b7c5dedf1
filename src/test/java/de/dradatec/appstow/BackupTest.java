/*
 * Robolectric tests for backup export and import. Each UI test taps a drawer button in
 * MainActivity and answers the document picker with a file in the app's cache. It then polls the
 * main looper until a toast, a dialog or a recreated activity appears. seedStores writes known
 * JSON straight into the categories, favorites and shortcuts stores. Before an import, the tests
 * wipe or change the stores and the language, so only the restore can bring them back. Further
 * tests cover a provider that does not truncate on "w", a foreign file, replay of an interrupted
 * restore's journal, and the backup agent's sorting mirror.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.FullBackupDataOutput;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import app.ui.AppCatalog;
import app.ui.AppLanguage;
import app.ui.BackupHelper;
import app.ui.UsageStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class BackupTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void exportWritesAnEncryptedBackupOfAFreshInstall() throws Exception
  {
    // Chess goes into Games and becomes a favorite with Mail, which gives one category, two
    // favorites and one shortcut.
    seedStores( "org.example.chess" );
    MainActivity activity = TestApps.start();
    // 1001 is the export picker's request code; the returned URI is a plain cache file the test
    // can read directly.
    Uri uri = pick( activity, R.id.drawerExport, 1001, "backup.json" );

    // Export finishes off the main thread, so the test polls until its toast is posted.
    waitFor( () -> ShadowToast.getTextOfLatestToast() != null );
    assertEquals( "Backup saved.", ShadowToast.getTextOfLatestToast() );
    assertEquals( "Backup holds 1 categories, 2 favorites, 2 apps and 1 shortcuts.",
      ( (TextView) activity.findViewById( R.id.restoreStatus ) ).getText().toString() );
    String file = new String( Files.readAllBytes( new File( uri.getPath() ).toPath() ), StandardCharsets.UTF_8 );
    // The file names its cipher but must not contain the category name in plain text; readBackup
    // decrypts it for the checks below.
    assertTrue( file.contains( "AES-256-GCM" ) && !file.contains( "Games" ) );
    JSONObject backup = BackupHelper.readBackup( context, uri );
    assertEquals( "Games", backup.getJSONArray( "categories" ).getJSONObject( 0 ).getString( "name" ) );
    assertEquals( "[\"org.example.chess\",\"org.example.mail\"]", backup.getJSONArray( "favoritePackages" ).toString() );
    // No sorting mode was stored in this test, yet the backup records MANUAL.
    assertEquals( "MANUAL", backup.getJSONObject( "settings" ).getJSONObject( "sorting" ).getString( "mode" ) );
  }

  @Test
  public void exportOverALongerFileLeavesNoOldBytesBehind() throws Exception
  {
    Robolectric.setupContentProvider( UntruncatedDocuments.class, "docs" );
    // A 20000-byte file, far longer than any backup here, sits where the backup will be written.
    Files.write( new File( context.getCacheDir(), "old.json" ).toPath(), new byte[ 20000 ] );
    Uri uri = Uri.parse( "content://docs/old.json" );
    // Written straight through BackupHelper with an empty callback, without any activity.
    BackupHelper.createBackup( context, uri, () -> {}, null );
    // Parsing only succeeds if the write cut the file to the backup's own length, with none of the
    // old bytes after it.
    assertEquals( "MANUAL", BackupHelper.readBackup( context, uri ).getJSONObject( "settings" ).getJSONObject( "sorting" ).getString( "mode" ) );
  }

  /** A document provider that, like many, truncates only in mode "wt" and keeps a file's old length for "w". */
  public static class UntruncatedDocuments extends ContentProvider
  {
    @Override
    public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
    {
      // Mode "w" opens write-only with create but without MODE_TRUNCATE, so an existing file keeps
      // its length; any other mode, such as "wt", goes through parseMode unchanged.
      return ParcelFileDescriptor.open( new File( getContext().getCacheDir(), uri.getLastPathSegment() ), "w".equals( mode )
        ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE : ParcelFileDescriptor.parseMode( mode ) );
    }

    @Override
    public boolean onCreate()
    {
      return true;
    }

    /**
     * Only openFile is used by the tests; the remaining operations are stubs.
     */
    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
      return null;
    }

    @Override
    public String getType( Uri uri )
    {
      return null;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
      return null;
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
      return 0;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
      return 0;
    }
  }

  @Test
  public void importAsksThenRestoresEveryStoreAndTheLanguage() throws Exception
  {
    // org.example.gone is never installed, so after the restore its Games category is empty and it
    // is gone from the favorites.
    seedStores( "org.example.gone" );
    AppCatalog.setLanguage( context, AppLanguage.GERMAN );
    // The backup is taken while the language is German; then every store it covers is wiped.
    BackupHelper.createBackup( context, Uri.fromFile( new File( context.getCacheDir(), "saved.json" ) ), () -> {}, null );
    for( String name : BackupHelper.PREFERENCE_NAMES )
    {
      context.getSharedPreferences( name, 0 ).edit().clear().commit();
    }
    // A usage entry added after the backup, which the restore must clear.
    context.getSharedPreferences( "usage_statistics", 0 ).edit().putString( "launches", "[]" ).commit();
    AppCatalog.setLanguage( context, AppLanguage.SYSTEM );
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    MainActivity activity = controller.get();
    TestApps.awaitApps( activity );
    assertFalse( TestApps.texts( activity.overviewList ).contains( "Mail" ) );

    // 1002 is the import picker's request code; a confirmation dialog appears before anything is
    // restored.
    pick( activity, R.id.drawerImport, 1002, "saved.json" );
    waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
    ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    // A finished restore recreates the activity, so the controller hands out a new instance.
    waitFor( () -> controller.get() != activity );
    TestApps.awaitApps( controller.get() );

    // Favorites keep only the installed Mail, Games shows its empty-category text, and the Docs
    // shortcut is back.
    assertEquals( Arrays.asList( "\u2B50 Favorites", "Mail", "\uD83C\uDFAE Games", "No apps in this category yet.", "\uD83D\uDD17 Shortcuts", "Docs" ),
      TestApps.texts( controller.get().overviewList ) );
    // The uninstalled package is removed from the stored favorites, not merely hidden.
    assertEquals( Collections.singleton( "org.example.mail" ), context.getSharedPreferences( "favorites", 0 ).getStringSet( "packages", null ) );
    assertTrue( context.getSharedPreferences( "usage_statistics", 0 ).getAll().isEmpty() );
    assertEquals( AppLanguage.GERMAN, AppCatalog.getLanguage( context ) );
  }

  @Test
  public void anAutomaticBackupBringsItsFavoritesBackThoughTheUsageIsCleared() throws Exception
  {
    TestApps.install( "org.example.mail", "Mail" );
    TestApps.install( "org.example.maps", "Maps" );
    TestApps.install( "org.example.chess", "Chess" );
    // With automatic sorting, three Mail launches and two Maps launches put Mail then Maps at the
    // head of the favorites.
    context.getSharedPreferences( "sorting_settings", 0 ).edit().putString( "mode", "AUTOMATIC" ).commit();
    for( String app : Arrays.asList( "mail", "mail", "mail", "maps", "maps" ) )
    {
      new UsageStore( context ).recordUsage( "apps", "org.example." + app, null, Collections.emptySet() );
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    MainActivity activity = controller.get();
    TestApps.awaitApps( activity );
    pick( activity, R.id.drawerExport, 1001, "auto.json" );
    waitFor( () -> ShadowToast.getTextOfLatestToast() != null );

    pick( activity, R.id.drawerImport, 1002, "auto.json" );
    waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
    ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
    waitFor( () -> controller.get() != activity );
    TestApps.awaitApps( controller.get() );

    // Usage is empty after the restore, yet Mail and Maps still lead the favorites, so the backup
    // carried them.
    assertTrue( context.getSharedPreferences( "usage_statistics", 0 ).getAll().isEmpty() );
    assertEquals( Arrays.asList( "\u2B50 Favorites", "Mail", "Maps", "\uD83D\uDD17 Shortcuts" ),
      TestApps.texts( controller.get().overviewList ).subList( 0, 4 ) );
  }

  @Test
  public void importOfAForeignFileIsReported() throws Exception
  {
    MainActivity activity = TestApps.start();
    Uri uri = Uri.fromFile( new File( context.getCacheDir(), "other.json" ) );
    Files.write( new File( uri.getPath() ).toPath(), "{\"format\":\"notes\",\"formatVersion\":3}".getBytes( StandardCharsets.UTF_8 ) );
    pick( activity, R.id.drawerImport, 1002, "other.json" );
    waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null );

    ShadowAlertDialog dialog = shadowOf( ShadowAlertDialog.getLatestAlertDialog() );
    assertEquals( "Restore failed", dialog.getTitle().toString() );
    assertTrue( dialog.getMessage().toString().contains( "Backupformat v3" ) );
    // The restore button is enabled again after the failure.
    assertTrue( activity.restoreButton.isEnabled() );
  }

  @Test
  public void aJournalLeftByAnInterruptedRestoreIsReplayedAtStart() throws Exception
  {
    seedStores( "org.example.chess" );
    // The journal holds the current stores; clearing categories and favorites afterwards imitates
    // a restore cut off halfway.
    BackupHelper.writeRestoreJournal( context );
    context.getSharedPreferences( "categories", 0 ).edit().clear().commit();
    context.getSharedPreferences( "favorites", 0 ).edit().clear().commit();

    File journal = new File( context.getFilesDir(), "appstow-restore-journal.json" );
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    // The journal file is deleted once it has been replayed at start-up.
    waitFor( () -> !journal.exists() );
    // The pause and extra idle let work queued after the deletion reach the main thread before the
    // overview is read.
    Thread.sleep( 100 );
    shadowOf( Looper.getMainLooper() ).idle();
    TestApps.awaitApps( controller.get() );

    // Chess and Mail are favorites again and the Games section is back, so both cleared stores
    // came from the journal.
    assertEquals( Arrays.asList( "\u2B50 Favorites", "Chess", "Games", "Mail", "\uD83C\uDFAE Games" ),
      TestApps.texts( controller.get().overviewList ).subList( 0, 5 ) );
  }

  @Test
  public void theAgentWritesTheSortingMirrorAndRestoresOnlyAValidOne() throws Exception
  {
    SharedPreferences sorting = context.getSharedPreferences( "sorting_settings", 0 );
    SharedPreferences mirror = context.getSharedPreferences( "system_backup_sorting", 0 );
    SharedPreferences usage = context.getSharedPreferences( "usage_statistics", 0 );
    sorting.edit().putString( "mode", "AUTOMATIC" ).putInt( "automatic_favorite_count", 12 ).commit();
    AppStowBackupAgent agent = Robolectric.setupBackupAgent( AppStowBackupAgent.class );
    // The agent copies the sorting settings as JSON into the mirror store under configuration_v1.
    agent.onFullBackup( new FullBackupDataOutput( Long.MAX_VALUE ) );
    JSONObject saved = new JSONObject( mirror.getString( "configuration_v1", "" ) );
    // Mode and count are joined into one string: AUTOMATIC plus 12 gives AUTOMATIC12.
    assertEquals( "AUTOMATIC12", saved.getString( "mode" ) + saved.getInt( "automaticFavoriteCount" ) );

    usage.edit().putString( "launches", "[]" ).commit();
    // put changes saved in place, so the mirror written in the third step still carries a count of
    // 20.
    mirror.edit().putString( "configuration_v1", saved.put( "mode", "SEMI_AUTOMATIC" ).put( "automaticFavoriteCount", 20 ).toString() ).commit();
    // A valid mirror is applied to the sorting store, and usage is cleared.
    agent.onRestoreFinished();
    assertEquals( "SEMI_AUTOMATIC20", sorting.getString( "mode", "" ) + sorting.getInt( "automatic_favorite_count", 0 ) );
    assertTrue( usage.getAll().isEmpty() );

    usage.edit().putString( "launches", "[]" ).commit();
    // An eveningStartHour of 24 makes this mirror invalid: sorting keeps SEMI_AUTOMATIC and usage
    // is left untouched.
    mirror.edit().putString( "configuration_v1", saved.put( "mode", "MANUAL" ).put( "eveningStartHour", 24 ).toString() ).commit();
    agent.onRestoreFinished();
    assertEquals( "SEMI_AUTOMATIC", sorting.getString( "mode", "" ) );
    assertFalse( usage.getAll().isEmpty() );
  }

  /** Mail and Chess are installed; the given app is a favorite with Mail and is in Games; one website shortcut. */
  private void seedStores( String gamesApp )
  {
    TestApps.install( "org.example.mail", "Mail" );
    TestApps.install( "org.example.chess", "Chess" );
    context.getSharedPreferences( "categories", 0 ).edit()
      .putString( "category_list", "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"\uD83C\uDFAE\"}]" )
      .putString( "category_assignments", "{\"" + gamesApp + "\":[\"c1\"]}" ).commit();
    context.getSharedPreferences( "favorites", 0 ).edit()
      .putStringSet( "packages", new HashSet<>( Arrays.asList( "org.example.mail", gamesApp ) ) ).commit();
    context.getSharedPreferences( "shortcuts", 0 ).edit().putString( "shortcut_list",
      "[{\"id\":\"s1\",\"name\":\"Docs\",\"type\":\"website\",\"target\":\"https://example.org\",\"categories\":[],\"favorite\":false}]" ).commit();
  }

  /** Taps a drawer button, checks the document picker it starts and answers it with a file in the cache. */
  private Uri pick( MainActivity activity, int button, int requestCode, String name )
  {
    activity.findViewById( button ).performClick();
    ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
    assertEquals( requestCode, started.requestCode );
    // 1001 is export and must create a document; any other code used here is import and must open
    // one.
    assertEquals( requestCode == 1001 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction() );
    Uri uri = Uri.fromFile( new File( context.getCacheDir(), name ) );
    // Answers as the system picker would, with RESULT_OK and the file URI as data.
    shadowOf( activity ).receiveResult( started.intent, Activity.RESULT_OK, new Intent().setData( uri ) );
    return uri;
  }

  /**
   * Polls up to 3000 times with 5 ms sleeps, about 15 seconds, idling the main looper each round
   * so results posted from background threads are delivered; the final assert fails the test if
   * the condition never held.
   */
  private static void waitFor( BooleanSupplier condition ) throws InterruptedException
  {
    for( int i = 0; i < 3000 && !condition.getAsBoolean(); i++ )
    {
      Thread.sleep( 5 );
      shadowOf( Looper.getMainLooper() ).idle();
    }
    assertTrue( condition.getAsBoolean() );
  }
}
