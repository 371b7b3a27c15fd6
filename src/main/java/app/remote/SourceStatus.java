package app.remote;

/**
 * Mutable status of a device acting as renderer or media server, including its firmware upgrade
 * progress. sourceType and upgradeState start null, the version fields start null and no upgrade
 * is flagged.
 */
public class SourceStatus {

    public enum DeviceRole {
        RENDERER,
        MEDIA_SERVER,
    }

    public enum UpgradeStep {
        ASK_FOR_START,
        DOWNLOADING,
        UPGRADING,
        CANCELING,
        UNKNOWN,
    }

    public DeviceRole sourceType;
    public String name;
    public UpgradeStep upgradeState;
    public boolean upgradeAvailable = false;
    public int progress = 0;
    public VersionInfo installedVersion = null;
    public VersionInfo availableVersion = null;
}
