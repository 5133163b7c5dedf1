/*
 * Wraps a Throwable as a serializable value that equals any other Failure holding an equal
 * exception.
 */
package app.result;

import java.io.Serializable;

import app.ui2.UiUtils;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    public final boolean equals(Object other) {
        // areEqual counts two null exceptions as equal.
        return other instanceof Failure && UiUtils.areEqual(this.exception, ((Failure) other).exception);
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ")";
    }
}
