/*
 * One shared instance stands for the absence of a value.
 */
package app.result;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    public final String toString() {
        return "kotlin.Unit";
    }
}
