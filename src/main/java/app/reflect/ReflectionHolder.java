/*
 * Holds an EMPTY MethodSet whose three methods are all null, next to a mutable shared current set.
 */
package app.reflect;

import app.ui.MethodSet;

import java.lang.reflect.Method;

public abstract class ReflectionHolder {

    public static final MethodSet EMPTY;

    public static MethodSet current;

    static {
        EMPTY = new MethodSet((Method) null, (Method) null, (Method) null);
    }
}
