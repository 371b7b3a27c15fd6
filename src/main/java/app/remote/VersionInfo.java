package app.remote;

/**
 * A firmware version as the device reports it in JSON (parsed with Gson, so the field names are
 * the JSON keys). Absent numbers read as 0 and absent strings as null.
 */
public class VersionInfo {
    public int versionId;
    public int versionDate;
    public String versionName;
    public String version;

    public int getVersionId() {
        return versionId;
    }

    public int getVersionDate() {
        return versionDate;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersion() {
        return version;
    }
}
