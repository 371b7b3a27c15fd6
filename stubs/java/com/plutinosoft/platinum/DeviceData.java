package com.plutinosoft.platinum;

/**
 * Stands in for the Platinum UPnP SDK's DeviceData (not served anywhere): what the native layer
 * reports of one discovered device, as read by LuminController and MediaConverter.
 */
public class DeviceData {
    private final String uuid;
    private final String friendlyName;
    private final String modelName;
    private final String manufacturerName;
    private final String iconUrl;
    private final String deviceURL;

    public DeviceData(String uuid, String friendlyName, String modelName, String manufacturerName,
                      String iconUrl, String deviceURL) {
        this.uuid = uuid;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.manufacturerName = manufacturerName;
        this.iconUrl = iconUrl;
        this.deviceURL = deviceURL;
    }

    public String getUUID() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDeviceURL() {
        return deviceURL;
    }
}
