package app.ui;

import java.util.List;

/**
 * The emoji lists per language, built once by SearchTask; guarded by the EmojiCatalog class lock.
 */
public final class EmojiCatalog {
    /**
     * Null until built for that language.
     */
    public static List<NameValuePair> germanCache;
    public static List<NameValuePair> englishCache;

    private EmojiCatalog() {
    }
}
