/*
 * Pairs a remote device record with a display name.
 */
package app.settings3;

public class DeviceInfo {
  public app.remote.DeviceInfo server;
  public String name;
}
