/*
 * Three theme choices: follow the SYSTEM setting, or use LIGHT or DARK.
 */
package app.ui;

public enum ThemeMode
{
  SYSTEM, LIGHT, DARK;

  ThemeMode()
  {
  }
}
