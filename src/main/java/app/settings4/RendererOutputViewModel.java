/*
 * Backs the output settings of one renderer. It tracks which renderer id is shown, reads and
 * writes per-renderer output toggles in app settings, and forwards each change to the player
 * controller. The getters and setters all key on rendererId, so setRendererId should run first,
 * directly or through refreshOutputs. refreshOutputs falls back to the controller's current
 * server, then asks for the USB S/PDIF mode and the enabled outputs only where the device and the
 * settings version allow it.
 */
package app.settings4;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.DigitalOutput;
import app.remote.VendorChecks;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class RendererOutputViewModel extends ViewModel {
    /**
     * Posts true each time rendererId changes and never posts false.
     */
    public MutableLiveData<Boolean> rendererChangedLiveData = new MutableLiveData<>();

    public String rendererId;

    public void openOutputSettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_OUTPUT);
    }

    /**
     * A null or empty id opens the renderer option screen instead and keeps the old id. The
     * comparison ignores case, so "ABC" after "abc" posts nothing.
     */
    public void setRendererId(String rid) {
        if (TextUtils.isEmpty(rid)) {
            AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
        } else {
            if (rendererId == null || !rendererId.equalsIgnoreCase(rid)) {
                this.rendererId = rid;
                rendererChangedLiveData.postValue(true);
            }
        }
    }

    public void refreshOutputs() {
        PlayerController manager = PlayerController.getInstance();

        // Only when no id is set yet does the current server supply one; an id that is already set
        // is never replaced here.
        if (rendererId == null) {
            DeviceInfo dev = manager.getCurrentServer();
            if (null != dev) {
                setRendererId(dev.uuid);
            }
        }

        // Checked again because setRendererId leaves it null when there is no current server or
        // when that server's uuid is empty.
        if (rendererId != null) {
            if (isUsbOutputAvailable()) {
                manager.requestUsbSpdifMode();
            }
        }

        if (rendererId != null) {
            if (isMagicAudioSupported()) {
                manager.requestOutputsEnabled();
            }
        }
    }

    public void onVersionChanged(Integer version) {
    }

    public Integer getMinVersion() {
        return 0;
    }

    /**
     * Depends on the current server, not on rendererId, so it can differ from the renderer being
     * edited.
     */
    public boolean isUsbOutputAvailable() {
        DeviceInfo dev = PlayerController.getInstance().getCurrentServer();
        return null != dev && VendorChecks.isAllowedForDsdOutput(dev);
    }

    public boolean isMagicAudioSupported() {
        final AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int version = settings.getRendererMagicAudioVersion();
        // 21 is the lowest version counted as supported: 20 gives false and 21 gives true.
        return version >= 21;
    }

    public Boolean isCoaxialEnabled() {
        return ConfigManager.getInstance().getAppSettings().getRendererOutputEnableCoaxial(rendererId);
    }

    public void setCoaxialEnabled(Boolean enable) {
        // A null argument is ignored. Otherwise the value is saved for rendererId before the
        // controller is told, and the optical, AES and BNC setters follow the same order.
        if (enable != null) {
            ConfigManager.getInstance().getAppSettings().setRendererOutputEnableCoaxial(rendererId, enable);
            PlayerController.getInstance().setOutputEnabled(DigitalOutput.COAXIAL, enable);
        }
    }

    public Boolean isOpticalEnabled() {
        return ConfigManager.getInstance().getAppSettings().getRendererOutputEnableOptical(rendererId);
    }

    public void setOpticalEnabled(Boolean enable) {
        if (enable != null) {
            ConfigManager.getInstance().getAppSettings().setRendererOutputEnableOptical(rendererId, enable);
            PlayerController.getInstance().setOutputEnabled(DigitalOutput.OPTICAL, enable);
        }
    }

    public Boolean isAesEnabled() {
        return ConfigManager.getInstance().getAppSettings().getRendererOutputEnableAes(rendererId);
    }

    public void setAesEnabled(Boolean enable) {
        if (enable != null) {
            ConfigManager.getInstance().getAppSettings().setRendererOutputEnableAes(rendererId, enable);
            PlayerController.getInstance().setOutputEnabled(DigitalOutput.AES, enable);
        }
    }

    public Boolean isBncEnabled() {
        return ConfigManager.getInstance().getAppSettings().getRendererOutputEnableBnc(rendererId);
    }

    public void setBncEnabled(Boolean enable) {
        if (enable != null) {
            ConfigManager.getInstance().getAppSettings().setRendererOutputEnableBnc(rendererId, enable);
            PlayerController.getInstance().setOutputEnabled(DigitalOutput.BNC, enable);
        }
    }

    public Boolean isUsbSpdifEnabled() {
        // Without magic audio support this returns false, whatever mode is saved.
        if (!isMagicAudioSupported()) {
            return false;
        }

        return ConfigManager.getInstance().getAppSettings().getRendererUSBSPDIFMode(rendererId);
    }

    public void setUsbSpdifMode(Boolean enable) {
        // Unlike isUsbSpdifEnabled, this saves and sends the mode without checking magic audio
        // support.
        if (enable != null) {
            ConfigManager.getInstance().getAppSettings().setRendererUSBSPDIFMode(rendererId, enable);
            PlayerController.getInstance().setUsbSpdifMode(enable);
        }
    }
}
