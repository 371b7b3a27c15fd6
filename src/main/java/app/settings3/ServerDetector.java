/*
 * Classifies a remote device by matching its model and manufacturer strings; every check returns
 * false when no device is set.
 */
package app.settings3;

import java.util.Locale;

import app.remote.DeviceInfo;

public class ServerDetector {
  public DeviceInfo device;

  public ServerDetector() {
  }

  public ServerDetector(DeviceInfo device) {
    this.device = device;
  }

  public boolean isUsbServer() {
    // Case-insensitive substring match, lower-casing with Locale.ROOT so the result does not
    // depend on the device locale.
    return device != null && device.model.toLowerCase(Locale.ROOT).contains("usb server");
  }

  public boolean isLumin() {
    return device != null && device.model.equalsIgnoreCase("LUMIN L2 Music Server") && device.manufacturer.equalsIgnoreCase("Pixel Magic Systems Ltd.");
  }

  public boolean isPixelMagic() {
    return device != null && device.model.equalsIgnoreCase("LUMIN L2 Music Server") && device.manufacturer.equalsIgnoreCase("Pixel Magic Systems Ltd.");
  }
}
