/*
 * Robolectric tests of backup validation, envelope decryption, and rollback of a failed restore
 * through its journal file. writeBackup seeds the categories, favorites and shortcuts stores and
 * sets the German language before creating an encrypted backup file; otherStores then overwrites
 * every store in BackupHelper.PREFERENCE_NAMES with different content, so that any restored value
 * is detectable. stores() snapshots all those stores for comparison. failingCommits wraps the
 * context so that the restore's commits return false from the tenth onward, for a chosen number of
 * commits, which drives both the rollback and the failed-rollback paths.
 */
package de.dradatec.appstow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;

import app.ui.AppCatalog;
import app.ui.AppLanguage;
import app.ui.BackupCrypto;
import app.ui.BackupHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class BackupRulesTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The restore writes this journal; the tests check whether it is left behind and also edit it
   * directly.
   */
  private final File journal = new File( context.getFilesDir(), "appstow-restore-journal.json" );

  @Test
  public void validationRejectsEveryBrokenPart() throws Exception
  {
    JSONObject valid = BackupHelper.readBackup( context, Uri.fromFile( writeBackup() ) );
    BackupHelper.validateBackup( valid );
    // Each pair is a slash-separated path into the backup JSON and a JSON literal to write there;
    // every single change must make validateBackup throw a JSONException.
    String[][] broken = { { "format", "\"notes\"" }, { "formatVersion", "2" }, { "settings/sorting/eveningStartHour", "6" },
      { "settings/sorting/automaticFavoriteCount", "31" }, { "settings/ui/language", "\"KLINGON\"" },
      { "settings/statisticsDisplay/cardOrder", "[\"total\",\"total\"]" }, { "categories/0/name", "\" Games\"" },
      { "categoryAssignments/org.example.chess", "[\"c9\"]" }, { "favoritePackages", "[\"a.b\",\"a.b\"]" },
      { "shortcuts/0/target", "\"http://example.org\"" }, { "overviewDisplay/gridColumns", "6" },
      { "sectionItemOrder/favorites", "[\"app:a\",\"app:a\"]" } };
    for( String[] change : broken )
    {
      // Each change starts from a fresh copy of the valid backup, so only one part is broken at a
      // time.
      Object node = new JSONObject( valid.toString() );
      Object root = node;
      String[] path = change[ 0 ].split( "/" );
      // Walks every path segment except the last, reading numeric segments as array indexes; for
      // example, "categories/0/name" reaches element 0 of categories and then replaces its name.
      for( int i = 0; i < path.length - 1; i++ )
      {
        node = node instanceof JSONArray ? ( (JSONArray) node ).get( Integer.parseInt( path[ i ] ) ) : ( (JSONObject) node ).get( path[ i ] );
      }
      ( (JSONObject) node ).put( path[ path.length - 1 ], new JSONTokener( change[ 1 ] ).nextValue() );
      // If validation passes, fail() reports the path that was not rejected.
      try
      {
        BackupHelper.validateBackup( (JSONObject) root );
        fail( change[ 0 ] );
      }
      catch( JSONException expected )
      {
      }
    }
  }

  @Test
  public void onlyTheUntouchedEnvelopeDecrypts() throws Exception
  {
    // The file holds the encrypted envelope as JSON, and decrypting it gives back the backup with
    // the category written by writeBackup.
    JSONObject envelope = new JSONObject( new String( Files.readAllBytes( writeBackup().toPath() ), StandardCharsets.UTF_8 ) );
    assertEquals( "Games", BackupCrypto.decrypt( envelope ).getJSONArray( "categories" ).getJSONObject( 0 ).getString( "name" ) );
    // Raising the first salt byte by one must make decryption fail with an IOException, while a
    // changed iteration count must be rejected as a JSONException.
    byte[] salt = Base64.getDecoder().decode( envelope.getString( "salt" ) );
    salt[ 0 ]++;
    JSONObject otherKey = new JSONObject( envelope.toString() ).put( "salt", Base64.getEncoder().encodeToString( salt ) );
    assertThrows( IOException.class, () -> BackupCrypto.decrypt( otherKey ) );
    assertThrows( JSONException.class, () -> BackupCrypto.decrypt( new JSONObject( envelope.toString() ).put( "iterations", 1000 ) ) );
  }

  @Test
  public void aFailedRestoreRollsEveryStoreAndTheLanguageBack() throws Exception
  {
    JSONObject backup = BackupHelper.readBackup( context, Uri.fromFile( writeBackup() ) );
    HashMap<String, Object> before = otherStores();

    // With one failing commit, the restore stops and its rollback commits succeed, so every store
    // and the language return to their earlier state and the journal is deleted.
    IOException error = assertThrows( IOException.class, () -> BackupHelper.restoreBackup( failingCommits( 1 ), backup ) );
    assertEquals( "Backup konnte nicht vollständig wiederhergestellt werden.", error.getMessage() );
    assertEquals( before, stores() );
    assertEquals( AppLanguage.SYSTEM, AppCatalog.getLanguage( context ) );
    assertFalse( journal.exists() );
  }

  @Test
  public void aFailedRollbackLeavesAJournalThatOnlyAValidReplayApplies() throws Exception
  {
    JSONObject backup = BackupHelper.readBackup( context, Uri.fromFile( writeBackup() ) );
    HashMap<String, Object> before = otherStores();

    // With 99 failures, the rollback's own commits fail as well, which leaves a mix of old and new
    // values and keeps the journal on disk.
    assertThrows( IOException.class, () -> BackupHelper.restoreBackup( failingCommits( 99 ), backup ) );
    HashMap<String, Object> mixed = stores();
    assertNotEquals( before, mixed );
    byte[] saved = Files.readAllBytes( journal.toPath() );
    // A journal marked as version 2 must be refused without touching the stores, and the journal
    // file stays in place.
    Files.write( journal.toPath(), new JSONObject( new String( saved, StandardCharsets.UTF_8 ) ).put( "version", 2 ).toString().getBytes() );
    assertThrows( IOException.class, () -> BackupHelper.restoreJournalIfPresent( context ) );
    assertEquals( mixed, stores() );
    assertTrue( journal.exists() );

    // Once the original bytes are written back, the replay succeeds, restores the earlier snapshot
    // and removes the journal.
    Files.write( journal.toPath(), saved );
    assertTrue( BackupHelper.restoreJournalIfPresent( context ) );
    assertEquals( before, stores() );
    assertEquals( AppLanguage.SYSTEM, AppCatalog.getLanguage( context ) );
    assertFalse( journal.exists() );
  }

  /** Writes a German backup of a category, an assignment, a favorite and a web app shortcut. */
  private File writeBackup() throws Exception
  {
    context.getSharedPreferences( "categories", 0 ).edit()
      .putString( "category_list", "[{\"id\":\"c1\",\"name\":\"Games\",\"symbol\":\"\uD83C\uDFAE\"}]" )
      .putString( "category_assignments", "{\"org.example.chess\":[\"c1\"]}" ).commit();
    context.getSharedPreferences( "favorites", 0 ).edit().putStringSet( "packages", Collections.singleton( "org.example.mail" ) ).commit();
    context.getSharedPreferences( "shortcuts", 0 ).edit().putString( "shortcut_list",
      "[{\"id\":\"s1\",\"name\":\"Docs\",\"type\":\"web_app\",\"target\":\"https://example.org\",\"categories\":[\"c1\"],\"favorite\":true}]" ).commit();
    AppCatalog.setLanguage( context, AppLanguage.GERMAN );
    File file = new File( context.getCacheDir(), "backup.json" );
    // The backup is written into the cache directory as a plain file URI.
    BackupHelper.createBackup( context, Uri.fromFile( file ), () -> {}, null );
    return file;
  }

  /** Replaces the stores with other content in the system language and returns them. */
  private HashMap<String, Object> otherStores()
  {
    // Every store is cleared and given a "marker" entry, so each one differs from the backup even
    // if the backup leaves it empty.
    for( String name : BackupHelper.PREFERENCE_NAMES )
    {
      context.getSharedPreferences( name, 0 ).edit().clear().putString( "marker", name ).commit();
    }
    context.getSharedPreferences( "favorites", 0 ).edit().putStringSet( "packages", Collections.singleton( "org.example.chess" ) ).commit();
    context.getSharedPreferences( "statistics_display", 0 ).edit().putInt( "statistics_top_limit", 50 ).commit();
    AppCatalog.setLanguage( context, AppLanguage.SYSTEM );
    return stores();
  }

  private HashMap<String, Object> stores()
  {
    HashMap<String, Object> stores = new HashMap<>();
    for( String name : BackupHelper.PREFERENCE_NAMES )
    {
      stores.put( name, new HashMap<>( context.getSharedPreferences( name, 0 ).getAll() ) );
    }
    return stores;
  }

  /** The app's context, except that commits fail from the restore's last one (the usage statistics) on, as often as given. */
  private Context failingCommits( int failures )
  {
    // The counter sits in a one-element array so the lambdas can change it; it is shared by every
    // store and editor handed out by this context.
    int[] commits = { 0 };
    ClassLoader loader = getClass().getClassLoader();
    return new ContextWrapper( context )
    {
      @Override
      public SharedPreferences getSharedPreferences( String name, int mode )
      {
        SharedPreferences prefs = super.getSharedPreferences( name, mode );
        // Only edit() is intercepted, and every other SharedPreferences call goes straight to the
        // real store.
        return (SharedPreferences) Proxy.newProxyInstance( loader, new Class<?>[] { SharedPreferences.class }, ( p, method, args ) -> {
          if( !"edit".equals( method.getName() ) )
          {
            return method.invoke( prefs, args );
          }
          SharedPreferences.Editor editor = prefs.edit();
          return Proxy.newProxyInstance( loader, new Class<?>[] { SharedPreferences.Editor.class }, ( e, call, values ) -> {
            // Commits are counted across all stores, and numbers 10 to 9 + failures return false
            // without writing anything; with failures set to 1, only the tenth commit fails.
            if( "commit".equals( call.getName() ) && ++commits[ 0 ] >= 10 && commits[ 0 ] < 10 + failures )
            {
              return false;
            }
            Object result = call.invoke( editor, values );
            // Editor methods return the editor for chaining, so returning the proxy instead keeps
            // later calls, including the commit, going through this counter.
            return result == editor ? e : result;
          } );
        } );
      }
    };
  }
}
