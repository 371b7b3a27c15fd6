package app.remote;

/**
 * Names of configuration entries, matched from strings.
 */
public enum ConfigKey {
    Unknown(""),
    Protocol("Protocol"),
    CurrentVersion("Current"),
    CheckNewVersion("CheckNew"),
    Download("Download"),
    Progress("Progress"),
    Upgrade("Upgrade"),
    LastCheckNew("LastCheckNew"),
    DownloadUpgrade("DownloadUpgrade"),
    ;

    public String value;

    ConfigKey(String value) {
        this.value = value;
    }

    /**
     * Compares ignoring case, so "protocol" returns Protocol. A null or unmatched string returns
     * Unknown, so callers never receive null.
     */
    public static ConfigKey fromString(String data) {
        ConfigKey[] keys = ConfigKey.values();
        for (ConfigKey key : keys) {
            if (data != null && data.equalsIgnoreCase(key.getValue())) {
                return key;
            }
        }
        return Unknown;
    }

    public String getValue() {
        return value;
    }
}
