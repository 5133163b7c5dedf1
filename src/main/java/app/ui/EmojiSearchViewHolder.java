/*
 * View holder whose item view is the TextView itself, so the root and the text view are the same
 * object.
 */
package app.ui;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class EmojiSearchViewHolder extends RecyclerView.ViewHolder
{
  public final TextView textView;

  public EmojiSearchViewHolder( TextView textView_ )
  {
    super( textView_ );
    textView = textView_;
  }
}
