package app.remote;

/**
 * Firmware descriptor; versionCode is 0 and both strings are null until set.
 */
public class FirmwareInfo {
    public int versionCode = 0;
    public String url = null;
    public String checksum = null;
}
