/*
 * Bundles three MethodSet values with three lookup maps into one fixed holder, and the getters
 * return those same objects.
 */
package app.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MethodTables {
    public final MethodSet primary;
    public final MethodSet fallback;
    public final MethodSet legacy;
    public final Map primaryIndex;
    public final Map secondaryIndex;
    public final Map legacyIndex;

    public MethodTables(MethodSet primary, MethodSet fallback, MethodSet legacy,
                        HashMap primaryIndex,
                        HashMap secondaryIndex,
                        HashMap legacyIndex) {
        this.primary = primary;
        this.fallback = fallback;
        this.legacy = legacy;
        // Copying before wrapping means later edits to the caller's HashMap do not show through.
        // Writes through the returned view throw UnsupportedOperationException.
        this.primaryIndex = Collections.unmodifiableMap(new HashMap<>(primaryIndex));
        this.secondaryIndex = Collections.unmodifiableMap(new HashMap<>(secondaryIndex));
        this.legacyIndex = Collections.unmodifiableMap(new HashMap<>(legacyIndex));
    }


    public final Map getPrimaryIndex() {
        return this.primaryIndex;
    }

    public final MethodSet getPrimary() {
        return this.primary;
    }

    public final MethodSet getLegacy() {
        return this.legacy;
    }

    public final Map getSecondaryIndex() {
        return this.secondaryIndex;
    }

    public final Map getLegacyIndex() {
        return this.legacyIndex;
    }

    public final MethodSet getFallback() {
        return this.fallback;
    }
}
