/*
 * Carries, as immutable values, the creation time and the counts of categories, favorites,
 * packages and shortcuts that a confirmed backup contains.
 */
package app.ui;

/**
 * What a written and confirmed backup holds.
 */
public final class BackupSummary
{
  public final long createdAt;
  public final int categoryCount;
  public final int favoriteCount;
  public final int packageCount;
  public final int shortcutCount;

  public BackupSummary( long createdAt_, int categoryCount_, int favoriteCount_, int packageCount_, int shortcutCount_ )
  {
    createdAt = createdAt_;
    categoryCount = categoryCount_;
    favoriteCount = favoriteCount_;
    packageCount = packageCount_;
    shortcutCount = shortcutCount_;
  }
}
