package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dradatec.appstow.R;

/**
 * Shows emoji search results, one TextView per NameValuePair.
 */
public final class SearchAdapter extends w.a0
{
  public static final EmojiDiffCallback diffCallback = new EmojiDiffCallback();

  public final CallbackPair callbacks;

  public SearchAdapter( CallbackPair callbacks_ )
  {
    super( diffCallback );
    callbacks = callbacks_;
  }

  @Override
  public final void d( w.I0 holder, int position )
  {
    EmojiSearchViewHolder viewHolder = (EmojiSearchViewHolder)holder;
    NameValuePair item = (NameValuePair)this.c.f.get( position );
    String name = item.name;
    TextView view = viewHolder.textView;
    String value = item.value;
    String label = item.name;
    // The content description is value, a space, then name, while the text shows name alone.
    CharSequence description = value + " " + label;
    view.setText( name );
    view.setContentDescription( description );
    view.setOnClickListener( new MenuClickListener( this, item, 1 ) );
  }

  @Override
  public final w.I0 e( ViewGroup parent, int viewType )
  {
    // The layout's root must be a TextView, or the cast throws.
    View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_emoji_search, parent, false );
    TextView textView = (TextView)itemView;
    return new EmojiSearchViewHolder( textView );
  }
}
