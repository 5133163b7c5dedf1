package app.ui;

import java.util.Comparator;

public final class ScoreComparator implements Comparator
{
  public final int kind;

  public ScoreComparator( int kind_ )
  {
    kind = kind_;
  }

  @Override
  public final int compare( Object a, Object b )
  {
    // Kind 0 orders IndexedEntry by score, then by entry.flags. Any other kind orders AppEntry by
    // label, ignoring case, like NameComparator.
    switch( kind )
    {
      case 0 :
      {
        IndexedEntry a1 = (IndexedEntry)a;
        IndexedEntry b1 = (IndexedEntry)b;
        int byScore = Integer.compare( a1.score, b1.score );
        return byScore != 0 ? byScore : Integer.compare( a1.entry.flags, b1.entry.flags );
      }
      default :
      {
        AppEntry app_a = (AppEntry)a;
        AppEntry app_b = (AppEntry)b;
        return( (app_a).label.compareToIgnoreCase( (app_b).label ) );
      }
    }
  }
}
