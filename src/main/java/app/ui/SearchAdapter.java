/*
 * ListAdapter of NameValuePair entries, each shown as one TextView inflated from
 * item_emoji_search. A tap on an item goes to a MenuClickListener created with code 1.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.R;

public final class SearchAdapter extends ListAdapter<NameValuePair, RecyclerView.ViewHolder>
{
  /**
   * Shared by every instance; it matches items by name and compares their contents by name and
   * value.
   */
  public static final EmojiDiffCallback diffCallback = new EmojiDiffCallback();

  public final CallbackPair callbacks;

  public SearchAdapter( CallbackPair callbacks_ )
  {
    super( diffCallback );
    callbacks = callbacks_;
  }

  @Override
  public final void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
  {
    EmojiSearchViewHolder viewHolder = (EmojiSearchViewHolder)holder;
    NameValuePair item = getItem( position );
    String name = item.name;
    TextView view = viewHolder.textView;
    String value = item.value;
    String label = item.name;
    // The visible text is the name alone, while the content description is the value, a space and
    // then the name. For example, name "A" and value "B" give the text "A" and the description "B
    // A".
    CharSequence description = value + " " + label;
    view.setText( name );
    view.setContentDescription( description );
    view.setOnClickListener( new MenuClickListener( this, item, 1 ) );
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
  {
    View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_emoji_search, parent, false );
    // The cast requires the layout's root view to be a TextView.
    TextView textView = (TextView)itemView;
    return new EmojiSearchViewHolder( textView );
  }
}
