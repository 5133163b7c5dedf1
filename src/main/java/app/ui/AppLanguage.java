package app.ui;

/**
 * The app's language; the names are stored in backups and in the restore journal. SYSTEM follows the
 * device and has an empty tag.
 */
public enum AppLanguage
{
  SYSTEM( "" ),
  GERMAN( "de" ),
  ENGLISH( "en" );

  /**
   * Empty for SYSTEM; otherwise compared against Locale.getLanguage().
   */
  public final String tag;

  AppLanguage( String tag_ )
  {
    tag = tag_;
  }
}
