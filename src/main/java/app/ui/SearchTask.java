/*
 * Builds the data for the emoji search dialog and hands it to SearchUpdater. It picks German or
 * English from the first configured locale and, the first time a language is used, fills the
 * matching EmojiCatalog cache under a class lock. It then scans the AppCatalog entries again to
 * build one EmojiCategory each time a known group begins. Both lists go with the dialog views to
 * runOnUiThread, which moves all view updates onto the main thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class SearchTask implements Runnable
{
  public final MainActivity activity;
  public final AlertDialog dialog;
  public final EditText searchField;
  public final View progressView;
  public final LinearLayout categoryBar;
  public final RecyclerView recyclerView;
  public final GridLayoutManager layoutManager;
  public final SearchAdapter adapter;
  public final TextView emptyView;

  public SearchTask
  (
    MainActivity activity_,
    AlertDialog dialog_,
    EditText searchField_,
    View progressView_,
    LinearLayout categoryBar_,
    RecyclerView recyclerView_,
    GridLayoutManager layoutManager_,
    SearchAdapter adapter_,
    TextView emptyView_
  )
  {
    activity = activity_;
    dialog = dialog_;
    searchField = searchField_;
    progressView = progressView_;
    categoryBar = categoryBar_;
    recyclerView = recyclerView_;
    layoutManager = layoutManager_;
    adapter = adapter_;
    emptyView = emptyView_;
  }

  @Override
  public final void run()
  {
    Configuration config = activity.getResources().getConfiguration();
    LocaleList locales = config.getLocales();
    // Only the first locale counts; any locale whose language is "de", including regional
    // variants, selects German, and every other language selects English.
    Locale locale = locales.get( 0 );

    boolean german = "de".equals( locale.getLanguage() );

    List<NameValuePair> searchCache;

    // The lock makes the null check, the build and the store happen together, so two tasks running
    // this method cannot both build the same cache.
    synchronized( EmojiCatalog.class )
    {
      if( german ) searchCache = EmojiCatalog.germanCache;
      else searchCache = EmojiCatalog.englishCache;

      if( searchCache == null )
      {
        List<AppLink> links = AppCatalog.loadEntries( activity );
        ArrayList<NameValuePair> cache = new ArrayList<>();

        for( int i = 0; i < links.size(); i++ )
        {
          AppLink link = links.get( i );
          String searchKey;
          // Label and description swap places between the German and English titles; the key is
          // passed third in both cases.
          if( german ) searchKey = AppCatalog.formatTitle( link.label, link.description, link.key );
          else searchKey = AppCatalog.formatTitle( link.description, link.label, link.key );
          // The pair's name is the entry key and its value is the formatted title, so
          // EmojiDiffCallback tells items apart by key.
          cache.add( new NameValuePair( link.key, searchKey ) );
        }

        // The cache is stored as an unmodifiable list, so later readers of the shared field cannot
        // change it.
        searchCache = Collections.unmodifiableList( cache );
        if( german ) EmojiCatalog.germanCache = searchCache;
        else EmojiCatalog.englishCache = searchCache;
      }
    }
    // The entries are loaded again outside the lock to build the category bar.
    List<AppLink> links = AppCatalog.loadEntries( activity );
    ArrayList<EmojiCategory> categories = new ArrayList<>();
    // A category is added only where the group changes from the previous non-empty group. For
    // example, the targets "Flags", "Flags", "Objects" give categories at positions 0 and 2, and a
    // group that comes back after another group gets a second category.
    String currentGroup = "";

    for( int i = 0; i < links.size(); i++ )
    {
      AppLink link = links.get( i );
      String group = link.target;
      if( group.isEmpty() || group.equals( currentGroup ) ) continue;
      // currentGroup is updated before the symbol check, so even an unknown group ends the run of
      // the group before it.
      currentGroup = group;
      String symbol;
      switch( group )
      {
        case "Smileys & Emotion": symbol = "\uD83D\uDE00"; break;
        case "People & Body": symbol = "\uD83D\uDC4B"; break;
        case "Animals & Nature": symbol = "\uD83D\uDC3B"; break;
        case "Food & Drink": symbol = "\uD83C\uDF54"; break;
        case "Travel & Places": symbol = "\uD83D\uDE97"; break;
        case "Activities": symbol = "\u26BD"; break;
        case "Objects": symbol = "\uD83D\uDCA1"; break;
        case "Symbols": symbol = "\uD83D\uDD23"; break;
        case "Flags": symbol = "\uD83C\uDFF3\uFE0F"; break;
        default: symbol = null; break;
      }
      // Groups outside the nine names above get no category.
      if( symbol == null ) continue;
      String label;
      switch( group )
      {
        case "Smileys & Emotion": label = activity.getString( R.string.emoji_category_smileys ); break;
        case "People & Body": label = activity.getString( R.string.emoji_category_people ); break;
        case "Animals & Nature": label = activity.getString( R.string.emoji_category_animals ); break;
        case "Food & Drink": label = activity.getString( R.string.emoji_category_food ); break;
        case "Travel & Places": label = activity.getString( R.string.emoji_category_travel ); break;
        case "Activities": label = activity.getString( R.string.emoji_category_activities ); break;
        case "Objects": label = activity.getString( R.string.emoji_category_objects ); break;
        case "Symbols": label = activity.getString( R.string.emoji_category_symbols ); break;
        case "Flags": label = activity.getString( R.string.emoji_category_flags ); break;
        default: label = group; break;
      }
      // i is the position of the group's first entry in links; a cache built in this method holds
      // one pair per link in the same order.
      categories.add( new EmojiCategory( symbol, label, i ) );
    }
    List<EmojiCategory> categoryItems = Collections.unmodifiableList( categories );
    activity.runOnUiThread( new SearchUpdater( activity, dialog, searchField, progressView, categoryBar, recyclerView, layoutManager, categoryItems, adapter, searchCache, emptyView ) );
  }
}
