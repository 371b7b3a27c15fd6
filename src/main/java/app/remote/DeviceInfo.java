package app.remote;

/**
 * Descriptor of a device, every field null until set. VendorChecks reads manufacturer and model to
 * gate features.
 */
public class DeviceInfo {
    public String uuid = null;
    public String version = null;
    public String model = null;
    public String manufacturer = null;
    public String ipAddress = null;
    public String serialNumber = null;
    public String name = null;
    public String iconUrl = null;
    public String deviceUrl = null;

    /**
     * Field-by-field copy; Strings are immutable, so the copy shares no mutable state. A field
     * added to the class stays null in copies unless it is also assigned here.
     */
    public DeviceInfo copy() {
        DeviceInfo device = new DeviceInfo();
        device.uuid = this.uuid;
        device.version = this.version;
        device.model = this.model;
        device.manufacturer = this.manufacturer;
        device.ipAddress = this.ipAddress;
        device.serialNumber = this.serialNumber;
        device.name = this.name;
        device.iconUrl = this.iconUrl;
        device.deviceUrl = this.deviceUrl;
        return device;
    }
}
