package app.ui;

import android.widget.TextView;

/**
 * The item view is itself the TextView, so no child lookup is needed.
 */
public final class EmojiSearchViewHolder extends w.I0
{
  public final TextView textView;

  public EmojiSearchViewHolder( TextView textView_ )
  {
    super( textView_ );
    textView = textView_;
  }
}
