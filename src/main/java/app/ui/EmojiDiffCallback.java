/*
 * DiffUtil callback for NameValuePair items: two items are the same item when their names are
 * equal, and they have the same contents when both name and value are equal. Items of any other
 * type fail the cast.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

public final class EmojiDiffCallback extends DiffUtil.ItemCallback
{
  @Override
  public final boolean areContentsTheSame( Object a, Object b )
  {
    NameValuePair oldItem = (NameValuePair)a;
    NameValuePair newItem = (NameValuePair)b;
    return oldItem.name.equals( newItem.name ) && oldItem.value.equals( newItem.value );
  }

  @Override
  public final boolean areItemsTheSame( Object a, Object b )
  {
    NameValuePair oldItem = (NameValuePair)a;
    NameValuePair newItem = (NameValuePair)b;
    return oldItem.name.equals( newItem.name );
  }
}
