/*
 * Four statistics periods, each carrying its length in months: 1, 3, 6 or 12.
 */
package app.ui;

public enum StatisticsPeriod
{
  ONE_MONTH( 1 ),
  THREE_MONTHS( 3 ),
  SIX_MONTHS( 6 ),
  ONE_YEAR( 12 );

  public final int months;

  StatisticsPeriod( int months_ )
  {
    months = months_;
  }

}
