/*
 * Listener with separate callbacks for a switch turning on and turning off.
 */
package app.data;

public interface ToggleListener {
  void onOn();

  void onOff();
}
