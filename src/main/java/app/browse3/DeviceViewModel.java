/*
 * Exposes a SourceStatus to the UI for an upgrade prompt and routes the user's choices. The
 * getters fall back to empty strings, 0, UNKNOWN or RENDERER when the device or a field is null.
 * accept, decline and cancel pick the renderer or server control of PlayerController by
 * sourceType, then clear the alert. getDeviceName writes the name it resolves back into the shared
 * SourceStatus and into resolvedName.
 */
package app.browse3;

import static app.remote.SourceStatus.DeviceRole.MEDIA_SERVER;
import static app.remote.SourceStatus.DeviceRole.RENDERER;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.SourceStatus;
import app.remote.SourceStatus.DeviceRole;
import app.remote.SourceStatus.UpgradeStep;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class DeviceViewModel extends ViewModel {
    public SourceStatus device;
    public String resolvedName;

    @NonNull
    public String getVendorName() {
        // Despite the method's name, this returns the installed version string, or "" when the
        // device or the version is missing.
        String vendor = "";
        if (device != null && device.installedVersion != null) {
            String version = device.installedVersion.getVersion();
            if (version != null) {
                vendor = version;
            }
        }
        return vendor;
    }

    public String getDeviceName() {
        if (device != null ) {
            // A stored name wins. It also refreshes resolvedName, so a later device without a name
            // can fall back to it.
            if (device.name != null) {
                resolvedName = device.name;
                return resolvedName;
            }
            PlayerController playerController = PlayerController.getInstance();
            if (device.sourceType == RENDERER) {
                String name = playerController.getRendererName();
                // An empty or null renderer name is skipped, and lookup falls through to the
                // cached resolvedName.
                if (!TextUtils.isEmpty(name)) {
                    device.name = name;
                    resolvedName = name;
                    return resolvedName;
                }
            } else if (device.sourceType == MEDIA_SERVER) {
                DeviceInfo deviceInfo = playerController.getCurrentRenderer();
                if (deviceInfo != null) {
                    // The current renderer's version string is stored and returned even when it is
                    // null, which also resets resolvedName to null.
                    String name = deviceInfo.version;
                    device.name = name;
                    resolvedName = name;
                    return resolvedName;
                }
            }
            // Reached when the role lookup gave nothing, including a sourceType that is neither
            // RENDERER nor MEDIA_SERVER.
            if (resolvedName != null) {
                // fall back to the last resolved name
                device.name = resolvedName;
                return resolvedName;
            }
        }
        return null;
    }
    @NonNull
    public UpgradeStep getState() {
        UpgradeStep state = UpgradeStep.UNKNOWN;
        if (device != null
                && device.upgradeState != null) {
            state = device.upgradeState;
        }
        return state;
    }

    @NonNull
    public String getModelName() {
        // Returns the available version string, or "" when the device or the version is missing.
        String model = "";
        if (device != null && device.availableVersion != null) {
            String version = device.availableVersion.getVersion();
            if (version != null) {
                model = version;
            }
        }
        return model;
    }
    public int getLevel() {
        return device != null ? device.progress : 0;
    }
    @NonNull
    public DeviceRole getDeviceType() {
        // A missing device or role is reported as RENDERER.
        return device != null && device.sourceType != null
                ? device.sourceType : RENDERER;
    }

    /**
     * postValue delivers the null to isVisible on the main thread later, not synchronously.
     */
    public void clearAlert() {
        AppStateViewModel.getInstance().isVisible.postValue(null);
    }

    /**
     * clearAlert runs even when the device is null or its role matches neither branch, so the
     * prompt is always dismissed.
     */
    public void cancelUpgradeDownload() {
        if (device!=null) {
            if (device.sourceType == RENDERER ) {
                PlayerController.getInstance().getRendererControl().cancelDownload();
            } else if (device.sourceType == MEDIA_SERVER) {
                PlayerController.getInstance().getServerControl().cancelDownload();
            }
        }
        clearAlert();
    }

    public void openReleaseNotes() {
        if (device!=null) {
            AppSettings locals = ConfigManager.getInstance().getAppSettings();
            String url = null;
            if (device.sourceType == RENDERER ) {
               url =  locals.getReleaseNoteUrl();
            } else if (device.sourceType == MEDIA_SERVER) {
                url =  locals.getServerReleaseNoteUrl();
            }
            if (url != null) {
                String versionId = device.availableVersion != null
                        ? device.availableVersion.getVersion() : null;
                // Example: a notes url u with available version 4.2 becomes u#4.2; without a
                // version, u alone is passed. No alert is cleared here.
                if (TextUtils.isEmpty(versionId)) {
                    AppStateViewModel.getInstance().setSearchQuery(url);
                } else {
                    AppStateViewModel.getInstance().setSearchQuery(url + "#" + versionId);
                }
            }
        }
    }

    public void declineUpgrade() {
        if (device!=null) {
            if (device.sourceType == RENDERER ) {
                PlayerController.getInstance().getRendererControl().decline();
            } else if (device.sourceType == MEDIA_SERVER) {
                PlayerController.getInstance().getServerControl().decline();
            }
        }
        clearAlert();
    }
    public void acceptUpgrade() {
        if (device!=null) {
            if (device.sourceType == RENDERER ) {
                PlayerController.getInstance().getRendererControl().accept();
            } else if (device.sourceType == MEDIA_SERVER) {
                PlayerController.getInstance().getServerControl().accept();
            }
        }
        clearAlert();
    }

    /**
     * resolvedName is kept across devices, so getDeviceName may return the previous device's name
     * until a new one is resolved.
     */
    public void setDevice(SourceStatus version) {
        this.device = version;
    }
}
