/*
 * Orders AppEntry objects alphabetically by label, ignoring case; any other type fails the cast.
 */
package app.ui;

import java.util.Comparator;

public final class NameComparator implements Comparator
{
  @Override
  public final int compare( Object a, Object b )
  {
    AppEntry app_a = (AppEntry)a;
    AppEntry app_b = (AppEntry)b;
    return( (app_a).label.compareToIgnoreCase( (app_b).label ) );
  }
}
