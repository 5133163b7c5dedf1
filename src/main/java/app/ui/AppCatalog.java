/*
 * Holds stateless helpers used by several screens, plus a cached emoji list. Item keys are ordered
 * by usage score through AppSortComparator, which also receives each key's first position, and
 * stored section orders are pruned of apps that can no longer launch. The emoji table is read from
 * the assets once, under the class lock, and shared as an unmodifiable list. The dialog helpers
 * build AlertDialogs and show them through BackupHelper.showDialog. The category picker mirrors
 * its open state and its unconfirmed choice into a Bundle that it hands to the activity, and the
 * app locale is read and written through LocaleManager.
 */
package app.ui;

// Static helpers shared by the overview, the emoji picker, the shortcut dialog and the settings.
public final class AppCatalog
{
  private AppCatalog()
  {
  }

  /**
   * Sorts the keys by usage when the section has auto-sorted keys; otherwise they stay as given.
   */
  public static java.util.ArrayList<String> applyCustomOrder(java.util.ArrayList<String> keys, java.util.HashSet<String> autoKeys, java.util.HashMap<String, Long> counts, java.util.HashMap<String, Long> lastUsed, java.util.HashMap<String, Boolean> flags, boolean preferRecent)
  {
    // With no auto-sorted keys the same list object is returned, not a copy, and counts, times and
    // flags are not consulted at all.
    if (autoKeys.isEmpty())
    {
      return keys;
    }
    return sortApps(keys, counts, lastUsed, flags, preferRecent);
  }

  /**
   * A sorted copy: higher usageScore first, ties in their given order.
   */
  public static java.util.ArrayList<String> sortApps(java.util.ArrayList<String> keys, java.util.Map<String, Long> counts, java.util.Map<String, Long> lastUsed, java.util.Map<String, Boolean> flags, boolean preferRecent)
  {
    java.util.HashMap<String, Integer> positions = new java.util.HashMap<>();
    // Filled from the end so that a key listed twice keeps its first index; for example, [a, b, a]
    // gives a→0 and b→1.
    for (int i = keys.size() - 1; i >= 0; i--)
    {
      positions.put(keys.get(i), i);
    }
    // Sorting a copy leaves the caller's list in its original order.
    java.util.ArrayList<String> sorted = new java.util.ArrayList<>(keys);
    sorted.sort(new AppSortComparator(counts, lastUsed, flags, preferRecent, positions));
    return sorted;
  }

  /**
   * The launch count of the key, 0 when never launched. A key flagged true counts double; with
   * preferRecent the time of the latest launch is the score instead.
   */
  public static long usageScore(String key, java.util.Map<String, Long> counts, java.util.Map<String, Long> lastUsed, java.util.Map<String, Boolean> flags, boolean preferRecent)
  {
    Long count = counts.get(key);
    // A missing, zero or negative count scores 0 before the recent or flag rules apply, so a
    // lastUsed time alone never raises a key's score.
    if (count == null || count <= 0)
    {
      return 0;
    }
    if (preferRecent)
    {
      Long last = lastUsed.get(key);
      // Without a recorded time the count is the fallback, so a key with count 3 and no lastUsed
      // entry scores 3, while a key with a recorded time scores that timestamp.
      return last != null ? last : count;
    }
    // Flags count only when preferRecent is false; a flagged key with count 5 scores 10.
    return Boolean.TRUE.equals(flags.get(key)) ? count * 2 : count;
  }

  /**
   * Asks before removing a favorite or unpinning a shortcut; the confirm button is styled as
   * dangerous and runs onConfirm.
   */
  public static void showConfirmation(android.content.Context context, String label, Runnable onConfirm)
  {
    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context)
        .setTitle(de.dradatec.appstow.R.string.favorite_remove_title)
        .setMessage(context.getString(de.dradatec.appstow.R.string.favorite_remove_message, label))
        .setPositiveButton(de.dradatec.appstow.R.string.favorite_remove_confirm, new ActionClickListener(0, onConfirm))
        .setNegativeButton(de.dradatec.appstow.R.string.action_cancel, null)
        .create();
    // The colorizer is attached to the show event because the dialog's buttons exist only once it
    // is shown.
    dialog.setOnShowListener(new DialogButtonColorizer(context, dialog));
    BackupHelper.showDialog(context, dialog);
  }

  /**
   * Null until loadEntries first succeeds, and read and written only inside the synchronized
   * loadEntries.
   */
  private static java.util.List<AppLink> emojiEntries;

  // Lowercases, folds accents, turns punctuation into spaces and collapses whitespace.
  public static String normalize( String text )
  {
    // NFD splits accented letters into a base letter plus combining marks, which \p{M}+ then
    // drops; with the next line, "Café, Nr.1!" becomes "cafe nr 1".
    String folded = java.text.Normalizer.normalize( text, java.text.Normalizer.Form.NFD ).replaceAll( "\\p{M}+", "" );
    // Locale.ROOT keeps the lowercasing independent of the device locale.
    return folded.toLowerCase( java.util.Locale.ROOT ).replaceAll( "[\\p{P}\\s]+", " " ).trim();
  }

  // Reads assets/emoji.tsv once: emoji, German name, English name, normalized keywords, group.
  public static synchronized java.util.List<AppLink> loadEntries( android.content.Context context )
  {
    // A failed read leaves this null, so the next call tries the asset again.
    if( emojiEntries == null )
    {
      java.util.ArrayList<AppLink> entries = new java.util.ArrayList<>();
      try( java.io.BufferedReader reader = new java.io.BufferedReader( new java.io.InputStreamReader( context.getAssets().open( "emoji.tsv" ), java.nio.charset.StandardCharsets.UTF_8 ) ) )
      {
        String line;
        while( ( line = reader.readLine() ) != null )
        {
          // Blank lines are skipped and do not advance the index given to the entries.
          if( line.isEmpty() ) continue;
          // The -1 limit keeps trailing empty columns, so a row whose last fields are empty still
          // yields five values; every non-empty line needs at least five tab-separated columns.
          String[] columns = line.split( "\t", -1 );
          // The sixth argument is the entry's index among the loaded rows, in file order.
          entries.add( new AppLink( columns[0], columns[1], columns[2], columns[3], columns[4], entries.size() ) );
        }
      }
      catch( java.io.IOException e )
      {
        // Wrapped as an unchecked exception so callers need no throws clause; the cache stays
        // unset.
        throw new java.io.UncheckedIOException( e );
      }
      emojiEntries = java.util.Collections.unmodifiableList( entries );
    }
    return emojiEntries;
  }

  public static String formatTitle( String primary, String secondary, String key )
  {
    // A value counts as blank when it is empty after trimming, but the chosen value is returned
    // untrimmed.
    if( !primary.trim().isEmpty() ) return primary;
    if( !secondary.trim().isEmpty() ) return secondary;
    return key;
  }

  /**
   * Stores a copy, so later changes to state reach the activity only through another call; the
   * host's owner must be the MainActivity.
   */
  public static void storeDialogState( support.ShortcutHost host, android.os.Bundle state )
  {
    ( (de.dradatec.appstow.MainActivity)host.owner ).shortcutDialogState = new android.os.Bundle( state );
  }

  // Sets the target field's example and the type's hint; the offline warning shows only for a web app without network.
  public static void updateTargetViews( de.dradatec.appstow.MainActivity activity, int type, android.widget.EditText target, android.widget.TextView hint, android.widget.TextView error )
  {
    switch( type )
    {
      case 1:
        target.setHint( de.dradatec.appstow.R.string.shortcut_target_example_web );
        hint.setText( de.dradatec.appstow.R.string.shortcut_target_hint_web_app );
        break;
      case 2:
        target.setHint( de.dradatec.appstow.R.string.shortcut_target_example_deep_link );
        hint.setText( de.dradatec.appstow.R.string.shortcut_target_hint_deep_link );
        break;
      default:
        target.setHint( de.dradatec.appstow.R.string.shortcut_target_example_web );
        hint.setText( de.dradatec.appstow.R.string.shortcut_target_hint_website );
        break;
    }
    // The warning text is always set, and only its visibility depends on the type and the network,
    // so switching away from type 1 hides it.
    boolean offline = type == 1 && !BackupHelper.isNetworkAvailable( activity );
    error.setText( de.dradatec.appstow.R.string.webapp_offline_hint );
    error.setVisibility( offline ? android.view.View.VISIBLE : android.view.View.GONE );
  }

  // Multi-choice over the categories; OK copies the choice into selection and updates the summary.
  public static void showSelectionDialog( de.dradatec.appstow.MainActivity activity, UiSettings store, java.util.HashSet<String> selection, android.widget.TextView summary, android.os.Bundle state, support.ShortcutHost host, java.util.ArrayList<String> restoredTemp )
  {
    java.util.ArrayList<Category> categories = store.getCategories();
    // When restoredTemp is given, it is an unconfirmed choice saved before the activity was
    // recreated, and it takes precedence over the confirmed selection.
    java.util.HashSet<String> temp = new java.util.HashSet<>( restoredTemp != null ? restoredTemp : selection );
    String[] names = new String[categories.size()];
    boolean[] checked = new boolean[categories.size()];
    for( int i = 0; i < categories.size(); i++ )
    {
      // Labels and check marks follow the order of store.getCategories(), the same list that is
      // passed to the choice listener.
      names[i] = categories.get( i ).symbol + " " + categories.get( i ).name;
      checked[i] = temp.contains( categories.get( i ).id );
    }
    // Saved before the dialog is shown, so if the activity is recreated while the picker is up,
    // state already marks it open with its current temporary choice.
    state.putStringArrayList( "shortcut_picker_temp", new java.util.ArrayList<>( temp ) );
    state.putBoolean( "shortcut_picker_open", true );
    storeDialogState( host, state );
    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder( activity )
      .setTitle( de.dradatec.appstow.R.string.shortcut_categories_title )
      .setMultiChoiceItems( names, checked, new ChoiceSelectionListener( categories, temp, state, host ) )
      .setPositiveButton( android.R.string.ok, ( d, which ) ->
      {
        // Only OK touches selection; cancelling leaves it unchanged and discards temp.
        selection.clear();
        selection.addAll( temp );
        summary.setText( selection.isEmpty() ? activity.getString( de.dradatec.appstow.R.string.shortcut_categories_none ) : store.joinNames( selection ) );
        // The confirmed choice is also written into state under its own key.
        state.putStringArrayList( "shortcut_categories", new java.util.ArrayList<>( selection ) );
      } )
      .setNegativeButton( de.dradatec.appstow.R.string.action_cancel, null )
      .create();
    // Runs after OK, after Cancel and after any other dismissal, clearing the temporary choice and
    // marking the picker closed.
    dialog.setOnDismissListener( d ->
    {
      state.remove( "shortcut_picker_temp" );
      state.putBoolean( "shortcut_picker_open", false );
      storeDialogState( host, state );
    } );
    BackupHelper.showDialog( activity, dialog );
  }

  /**
   * A copy of the section item orders without "app:" items whose package has no launcher activity.
   */
  public static org.json.JSONObject filterSectionOrder(org.json.JSONObject order, java.util.HashSet<String> launchable) throws org.json.JSONException
  {
    // A new object is built, so the given order is left untouched.
    org.json.JSONObject filtered = new org.json.JSONObject();
    java.util.Iterator<String> sectionIds = order.keys();
    while (sectionIds.hasNext())
    {
      String sectionId = sectionIds.next();
      org.json.JSONArray items = order.getJSONArray(sectionId);
      org.json.JSONArray kept = new org.json.JSONArray();
      for (int i = 0; i < items.length(); i++)
      {
        String id = items.getString(i);
        // Non-app keys such as "shortcut:7" are always kept, and substring(4) drops the "app:"
        // prefix, so "app:x" survives only if x is launchable; the relative order within each
        // section is kept.
        if (!id.startsWith("app:") || launchable.contains(id.substring(4)))
        {
          kept.put(id);
        }
      }
      filtered.put(sectionId, kept);
    }
    return filtered;
  }

  /**
   * The per-app locale; no locale, or one the app does not offer, is SYSTEM.
   */
  public static AppLanguage getLanguage(android.content.Context context)
  {
    android.os.LocaleList locales = context.getSystemService(android.app.LocaleManager.class).getApplicationLocales();
    if (locales.isEmpty())
    {
      return AppLanguage.SYSTEM;
    }
    // Only the first locale's language is compared, so "de-AT" gives GERMAN and "fr" gives SYSTEM.
    String language = locales.get(0).getLanguage();
    for (AppLanguage candidate : AppLanguage.values())
    {
      // SYSTEM's empty tag is skipped, so SYSTEM is reached only as the fallback.
      if (!candidate.tag.isEmpty() && candidate.tag.equals(language))
      {
        return candidate;
      }
    }
    return AppLanguage.SYSTEM;
  }

  public static void setLanguage(android.content.Context context, AppLanguage language)
  {
    // For SYSTEM the empty tag gives an empty LocaleList, which returns the app to the device
    // locales.
    context.getSystemService(android.app.LocaleManager.class).setApplicationLocales(android.os.LocaleList.forLanguageTags(language.tag));
  }

  public static void applyLanguage(de.dradatec.appstow.MainActivity activity, AppLanguage language)
  {
    setLanguage(activity, language);
    // Recreating the activity makes it reload its resources in the new locale.
    activity.recreate();
  }
}
