/*
 * Three-value enum of automation levels; declaration order gives them ordinals 0 to 2.
 */
package app.ui;

public enum AutomationMode {
    MANUAL,

    SEMI_AUTOMATIC,

    AUTOMATIC
}
