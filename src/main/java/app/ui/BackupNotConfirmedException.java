package app.ui;

import java.io.IOException;

/**
 * The backup was written, but the storage provider did not return the same bytes when read back.
 */
public final class BackupNotConfirmedException extends IOException
{
  /**
   * A subclass of IOException, so handlers catching IOException also catch it.
   */
  public BackupNotConfirmedException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
