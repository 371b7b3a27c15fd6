/*
 * Keeps upgrade state for the currently selected renderer device and supplies UpgradeController's
 * abstract storage. Firmware date, firmware id, protocol version and update state go through
 * deviceStore's renderer int settings, keyed by the renderer UUID. The recorded version id and
 * date live only in two in-memory maps keyed by the same UUID. Every accessor reads the UUID
 * afresh, so selecting another renderer changes which values are seen without a reset. Unset
 * values read back as -1, except protocol version, which reads as 0.
 */
package upgrade;

import androidx.annotation.NonNull;

import java.util.HashMap;

import app.remote.SourceStatus;
import app.remote.UpgradeState;

public class RendererUpgradeController extends UpgradeController {
    /**
     * These maps are held in memory only, so they start empty whenever the controller is created,
     * and the record getters return -1 until a check stores a value.
     */
    public final HashMap<String, Integer> rendererVersionIds = new HashMap<>();
    public final HashMap<String, Integer> rendererVersionDates = new HashMap<>();

    public RendererUpgradeController(@NonNull AppServices listener) { super(listener); }

    @Override
    public void setCurrentFirmware(final int version) {
        deviceStore.setRendererInt(deviceStore.getRendererUUID(), "RENDERER_CURRENT_FIRMWARE", version);
    }

    @Override
    public void setCurrentFirmwareId(final int version) {
        deviceStore.setRendererInt(deviceStore.getRendererUUID(), "RENDERER_CURRENT_FIRMWARE_ID", version);
    }

    @Override
    public void setRecordVersionDate(int recordVersion) {
        String renderer = deviceStore.getRendererUUID();
        // A null UUID means no renderer is selected, and the value is dropped instead of being
        // stored under a null key.
        if (renderer != null) rendererVersionDates.put(renderer, recordVersion);
    }

    @Override
    public void setRecordVersionId(int recordVersion) {
        String renderer = deviceStore.getRendererUUID();
        if (renderer != null) rendererVersionIds.put(renderer, recordVersion);
    }
    @Override
    public void setProtocolVersion(int version) {
        deviceStore.setRendererInt(deviceStore.getRendererUUID(), "RENDERER_FIRMWARE_PROTOCOL_VERSION", version);
    }

    @Override
    public void setUpdateState(UpgradeState state) {
        // A null state is stored as -1. getUpdateState passes the stored int back through
        // UpgradeState.fromValue.
        deviceStore.setRendererInt(deviceStore.getRendererUUID(), "RENDERER_UPDATE_STATE", state != null ? state.getValue() : -1);
    }
    ///////////////////////////////////////////////////////////////////////////
    // [Renderer Upgrade] Create instance of SourceStatus
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public SourceStatus createUpgradeDisplay() {
        // Only the device role is set here; the base class fills in name, step and versions before
        // posting the status.
        SourceStatus min = new SourceStatus();
        min.sourceType = SourceStatus.DeviceRole.RENDERER;
        return min;
    }

    @Override
    public int getCurrentFirmware() {
        return deviceStore.getRendererInt(deviceStore.getRendererUUID(), "RENDERER_CURRENT_FIRMWARE", -1);
    }

    @Override
    public int getCurrentFirmwareId() {
        return deviceStore.getRendererInt(deviceStore.getRendererUUID(), "RENDERER_CURRENT_FIRMWARE_ID", -1);
    }

    @Override
    public int getRecordVersionDate() {
        String renderer = deviceStore.getRendererUUID();
        Integer date = renderer != null ? rendererVersionDates.get(renderer) : null;
        // Both a missing UUID and a UUID with no entry read as -1. CheckNewVersion's Math.max then
        // lets the current firmware date win.
        return (date == null) ? -1 : date;
    }

    @Override
    public int getRecordVersionId() {
        String renderer = deviceStore.getRendererUUID();
        Integer version = renderer != null ? rendererVersionIds.get(renderer) : null;
        return (version == null) ? -1 : version;
    }

    @Override
    public int getProtocolVersion() {
        // The default of 0 matches neither kCheckDone branch in dispatchState (1, or 2 and above),
        // so no callback fires until a Protocol message stores a positive value.
        return deviceStore.getRendererInt(deviceStore.getRendererUUID(), "RENDERER_FIRMWARE_PROTOCOL_VERSION", 0);
    }

    @Override
    public UpgradeState getUpdateState() {
        return UpgradeState.fromValue(deviceStore.getRendererInt(deviceStore.getRendererUUID(), "RENDERER_UPDATE_STATE", -1));
    }

    @Override
    public boolean isAutoCheckFirmware() { return deviceStore.getRendererAutoCheckFirmware(deviceStore.getRendererUUID()); }
}
