/*
 * Orders map entries of id to Integer count by count, highest first, and then by the name looked
 * up in names, ignoring case.
 */
package app.ui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class CountNameComparator implements Comparator {

    public final HashMap names;

    public CountNameComparator(HashMap names) {
        this.names = names;
    }

    @Override
    public int compare(Object a, Object b) {
        Map.Entry e1 = (Map.Entry) a;
        Map.Entry e2 = (Map.Entry) b;
        int byCount = Integer.compare((Integer) e2.getValue(), (Integer) e1.getValue());
        if (byCount != 0) {
            return byCount;
        }
        // Equal counts such as 3 and 3 fall back to names, so "alpha" precedes "Beta"; an id
        // missing from names throws NullPointerException.
        return ((String) names.get(e1.getKey()))
                .compareToIgnoreCase((String) names.get(e2.getKey()));
    }
}
