/*
 * Keeps upgrade state for the currently selected media server, in the same layout as the renderer
 * controller. It reads the server UUID and uses deviceStore's server int settings, passing the
 * same key strings as the renderer variant to the server-side accessors. The recorded version id
 * and date are kept in memory per server UUID and are lost when the controller is recreated. Unset
 * values read back as -1, and the protocol version as 0.
 */
package upgrade;

import androidx.annotation.NonNull;

import java.util.HashMap;

import app.remote.SourceStatus;
import app.remote.UpgradeState;

public class ServerUpgradeController extends UpgradeController {
    /**
     * These are in-memory records of the last version offered per server UUID; they are empty
     * after construction, so the getters return -1.
     */
    public final HashMap<String, Integer> serverVersionIds = new HashMap<>();
    public final HashMap<String, Integer> serverVersionDates = new HashMap<>();

    public ServerUpgradeController(@NonNull AppServices listener) { super(listener); }
    @Override
    public void setCurrentFirmware(final int version) {
        deviceStore.setServerInt(deviceStore.getServerUUID(), "RENDERER_CURRENT_FIRMWARE", version);
    }

    @Override
    public void setCurrentFirmwareId(final int version) {
        deviceStore.setServerInt(deviceStore.getServerUUID(), "RENDERER_CURRENT_FIRMWARE_ID", version);
    }

    @Override
    public void setRecordVersionDate(int recordVersion) {
        String server = deviceStore.getServerUUID();
        // With no server selected the UUID is null and nothing is recorded.
        if (server != null) serverVersionDates.put(server, recordVersion);
    }

    @Override
    public void setRecordVersionId(int recordVersion) {
        String server = deviceStore.getServerUUID();
        if (server != null) serverVersionIds.put(server, recordVersion);
    }
    @Override
    public void setProtocolVersion(int version) {
        deviceStore.setServerInt(deviceStore.getServerUUID(), "RENDERER_FIRMWARE_PROTOCOL_VERSION", version);
    }

    @Override
    public void setUpdateState(UpgradeState state) {
        // A null state is persisted as -1 and decoded again by UpgradeState.fromValue on read.
        deviceStore.setServerInt(deviceStore.getServerUUID(), "RENDERER_UPDATE_STATE", state != null ? state.getValue() : -1);
    }
    ///////////////////////////////////////////////////////////////////////////
    // [Server Upgrade] Create instance of SourceStatus
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public SourceStatus createUpgradeDisplay() {
        SourceStatus min = new SourceStatus();
        // The MEDIA_SERVER role is the only field set here, and it tells the UI which device the
        // posted status belongs to.
        min.sourceType = SourceStatus.DeviceRole.MEDIA_SERVER;
        return min;
    }

    @Override
    public int getCurrentFirmware() {
        return deviceStore.getServerInt(deviceStore.getServerUUID(), "RENDERER_CURRENT_FIRMWARE", -1);
    }

    @Override
    public int getCurrentFirmwareId() {
        return deviceStore.getServerInt(deviceStore.getServerUUID(), "RENDERER_CURRENT_FIRMWARE_ID", -1);
    }

    @Override
    public int getRecordVersionDate() {
        String server = deviceStore.getServerUUID();
        Integer date = server != null ? serverVersionDates.get(server) : null;
        // A missing UUID or entry gives -1, which is below any real date, so the current firmware
        // value decides the comparison in CheckNewVersion.
        return (date == null) ? -1 : date;
    }

    @Override
    public int getRecordVersionId() {
        String server = deviceStore.getServerUUID();
        Integer version = server != null ? serverVersionIds.get(server) : null;
        return (version == null) ? -1 : version;
    }

    @Override
    public int getProtocolVersion() {
        // This is 0 until a Protocol message stores a positive version, and at 0 a kCheckDone
        // dispatch stays silent.
        return deviceStore.getServerInt(deviceStore.getServerUUID(), "RENDERER_FIRMWARE_PROTOCOL_VERSION", 0);
    }

    @Override
    public UpgradeState getUpdateState() {
        return UpgradeState.fromValue(deviceStore.getServerInt(deviceStore.getServerUUID(), "RENDERER_UPDATE_STATE", -1));
    }

    @Override
    public boolean isAutoCheckFirmware() { return deviceStore.getServerAutoCheckFirmware(deviceStore.getServerUUID()); }
}
