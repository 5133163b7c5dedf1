package app.ui;

import java.util.function.Predicate;

/**
 * Kind 0 matches Category entries by id. Any other kind matches Shortcut entries by
 * shortcutId.
 */
public final class RemoveByNamePredicate implements Predicate
{
  public final int kind;
  public final String value;

  public RemoveByNamePredicate( String value_, int kind_ )
  {
    kind = kind_;
    value = value_;
  }

  @Override
  public final boolean test( Object entry )
  {
    switch( kind )
    {
      case 0:
      {
        Category cached = (Category)entry;
        return( cached.id.equals( value ) );
      }
      // Entries must be Shortcut here, or the cast throws.
      default:
      {
        Shortcut shortcut = (Shortcut)entry;
        return( shortcut.shortcutId.equals( value ) );
      }
    }
  }
}
