/*
 * Bundles the values restored from a backup's settings block into one immutable object, so
 * sorting, UI settings, language, statistics period, top limit and card order travel together.
 */
package app.ui;

import java.util.ArrayList;

/**
 * The settings block of a backup, parsed and checked by BackupHelper.parseBackupSettings.
 */
public final class RestoreData
{
  public final SortingSettings filter;
  public final UiSettings ui;
  public final AppLanguage language;
  public final StatisticsPeriod period;
  public final int topLimit;
  public final ArrayList<String> cardOrder;

  public RestoreData( SortingSettings filter_, UiSettings ui_, AppLanguage language_, StatisticsPeriod period_, int topLimit_,
                      ArrayList<String> cardOrder_ )
  {
    filter = filter_;
    ui = ui_;
    language = language_;
    period = period_;
    topLimit = topLimit_;
    cardOrder = cardOrder_;
  }
}
