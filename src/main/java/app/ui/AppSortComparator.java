/*
 * Compares package-name strings by the score AppCatalog.usageScore computes from the three maps
 * and the preferRecent flag.
 */
package app.ui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders packages by descending score, then by their original position.
 */
public final class AppSortComparator implements Comparator {
    public final Map launchCounts;
    public final Map lastLaunched;
    public final Map flags;
    public final boolean preferRecent;
    public final HashMap originalPosition;
    public AppSortComparator(Map m1, Map m2, Map m3, boolean preferRecent, HashMap orig) {
        launchCounts = m1;
        lastLaunched = m2;
        flags = m3;
        this.preferRecent      = preferRecent;
        originalPosition       = orig;
    }
    @Override
    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        long p1 = AppCatalog.usageScore(s1, launchCounts, lastLaunched, flags, preferRecent);
        long p2 = AppCatalog.usageScore(s2, launchCounts, lastLaunched, flags, preferRecent);
        // The arguments are swapped to get descending order: with scores 9 and 5, the package
        // scoring 9 sorts first.
        int cmp = Long.compare(p2, p1);
        if (cmp != 0) return cmp;
        // Ties fall back to ascending original position; every compared package must be a key in
        // originalPosition, because a missing one unboxes null and throws.
        return Integer.compare((Integer) originalPosition.get(s1), (Integer) originalPosition.get(s2));
    }
}
