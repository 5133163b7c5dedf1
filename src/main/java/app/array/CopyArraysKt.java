/*
 * Static helpers copy a range of one array into another through System.arraycopy; copyLongs and
 * copyObjects first reject null arrays with a named-parameter NullPointerException, while copyInts
 * takes its arrays last and does no such check.
 */
package app.array;

import app.ui2.UiUtils;

public abstract class CopyArraysKt {
    public static void copyLongs(long[] source, long[] destination, int startIndex, int offset, int endIndex) {
        UiUtils.checkParameterNotNull(source, "<this>");
        UiUtils.checkParameterNotNull(destination, "destination");
        // Moves endIndex - offset elements from source[offset] into destination[startIndex]; for
        // example, offset 2 and endIndex 5 copy three elements.
        System.arraycopy(source, offset, destination, startIndex, endIndex - offset);
    }

    public static void copyObjects(Object[] source, Object[] destination, int startIndex, int offset, int endIndex) {
        UiUtils.checkParameterNotNull(source, "<this>");
        UiUtils.checkParameterNotNull(destination, "destination");
        System.arraycopy(source, offset, destination, startIndex, endIndex - offset);
    }

    public static void copyInts(int startIndex, int offset, int endIndex, int[] source, int[] destination) {
        System.arraycopy(source, offset, destination, startIndex, endIndex - offset);
    }
}
