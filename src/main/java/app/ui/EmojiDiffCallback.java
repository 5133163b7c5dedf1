package app.ui;

/**
 * Compares NameValuePair items: one check uses name and value, the other uses name alone.
 */
public final class EmojiDiffCallback extends w.c_2
{
  @Override
  public final boolean a( Object a, Object b )
  {
    NameValuePair oldItem = (NameValuePair)a;
    NameValuePair newItem = (NameValuePair)b;
    return oldItem.name.equals( newItem.name ) && oldItem.value.equals( newItem.value );
  }

  @Override
  public final boolean b( Object a, Object b )
  {
    NameValuePair oldItem = (NameValuePair)a;
    NameValuePair newItem = (NameValuePair)b;
    return oldItem.name.equals( newItem.name );
  }
}
