/*
 * Immutable value that holds the sorting mode, the four semi-automatic flags, the day and evening
 * start hours, the automatic favorite count and the suggestion settings. SortingSettingsStore
 * reads and writes it one field at a time. resolve makes a copy with two flags replaced.
 */
package app.ui;

/**
 * The sorting and automation settings, stored by SortingSettingsStore.
 */
public final class SortingSettings
{
  public final AutomationMode mode;
  public final boolean semiFavorites;
  public final boolean semiCategories;
  public final boolean semiApps;
  public final boolean semiShortcuts;
  public final boolean timeProfileEnabled;
  /**
   * Hours of the day; the constructor does not check their range. MainActivity.isDayHour counts
   * the hours from dayStartHour up to eveningStartHour as day, wrapping past midnight when the day
   * start is not below the evening start.
   */
  public final int dayStartHour;
  public final int eveningStartHour;
  /**
   * The number of favorites picked automatically in AUTOMATIC mode.
   */
  public final int automaticFavoriteCount;
  public final boolean alwaysStartFavorites;
  public final boolean suggestionsEnabled;
  public final int suggestionIntervalDays;

  public SortingSettings( AutomationMode mode_, boolean semiFavorites_, boolean semiCategories_, boolean semiApps_,
                      boolean semiShortcuts_, boolean timeProfileEnabled_, int dayStartHour_, int eveningStartHour_,
                      int automaticFavoriteCount_, boolean alwaysStartFavorites_, boolean suggestionsEnabled_,
                      int suggestionIntervalDays_ )
  {
    mode = mode_;
    semiFavorites = semiFavorites_;
    semiCategories = semiCategories_;
    semiApps = semiApps_;
    semiShortcuts = semiShortcuts_;
    timeProfileEnabled = timeProfileEnabled_;
    dayStartHour = dayStartHour_;
    eveningStartHour = eveningStartHour_;
    automaticFavoriteCount = automaticFavoriteCount_;
    alwaysStartFavorites = alwaysStartFavorites_;
    suggestionsEnabled = suggestionsEnabled_;
    suggestionIntervalDays = suggestionIntervalDays_;
  }

  /**
   * A copy with the time profile and suggestion flags replaced.
   */
  public final SortingSettings resolve( boolean timeProfile, boolean suggestions )
  {
    // Every other field is copied unchanged. timeProfile goes into timeProfileEnabled and
    // suggestions into suggestionsEnabled.
    return new SortingSettings( mode, semiFavorites, semiCategories, semiApps, semiShortcuts, timeProfile, dayStartHour,
        eveningStartHour, automaticFavoriteCount, alwaysStartFavorites, suggestions, suggestionIntervalDays );
  }
}
