/*
 * Three start behaviors, declared in the order NEVER, START_ONLY, ALWAYS_FOREGROUND.
 */
package app.ui;

public enum StartBehavior
{
  NEVER, START_ONLY, ALWAYS_FOREGROUND;

  StartBehavior()
  {
  }
}
