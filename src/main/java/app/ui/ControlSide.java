/*
 * Two control sides, declared in the order RIGHT then LEFT.
 */
package app.ui;

public enum ControlSide
{
  RIGHT, LEFT;

  ControlSide()
  {
  }
}
