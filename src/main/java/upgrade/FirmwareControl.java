package upgrade;

import app.player.PlaybackController;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.UpgradeState;

/**
 * The firmware of the renderer or of the music server: sends the version, check, download,
 * upgrade and progress requests to the device, whose answers go to the UpgradeController, and
 * takes the user's answers from the settings and the upgrade dialog.
 */
public class FirmwareControl implements AppServices {
    public final boolean server;
    public final UpgradeController upgrade;

    public FirmwareControl(boolean server) {
        this.server = server;
        upgrade = server ? new ServerUpgradeController(this) : new RendererUpgradeController(this);
    }

    private PlaybackController device() {
        return PlayerController.getInstance().controller;
    }

    /**
     * The device was subscribed (again, after an upgrade's restart): an upgrade still shown ends,
     * and the device is asked for its protocol and installed version. A download under way (or
     * being cancelled) goes on undisturbed.
     */
    public void start() {
        UpgradeState state = upgrade.getUpdateState();
        if (state == UpgradeState.kDownloading || state == UpgradeState.kCancelUpgrade) {
            return;
        }
        upgrade.onIdle();
        if (server) {
            device().setFirmwareProtocol(0);
            device().requestLuminServerFirmware(0);
        } else {
            device().setMagicAudioFirmwareProtocol(0);
            device().requestMagicAudioFirmware(0);
        }
    }

    public String getVersion() {
        return upgrade.getVersionString();
    }

    public void startFirmwareCheck() {
        upgrade.startCheck();
    }

    public void stopFirmwareCheck() {
        upgrade.stopUpgrade();
    }

    /** Yes to the offered version: download it, then upgrade. */
    public void accept() {
        upgrade.offer = null;
        if (server) {
            device().downloadLuminServerFirmware(0);
        } else {
            device().downloadMagicAudioFirmware(0);
        }
    }

    /** No to the offered version. */
    public void decline() {
        upgrade.offer = null;
        upgrade.resetState();
        upgrade.deviceStore.upgradeDisplay.postValue(null);
    }

    /** Cancel while downloading: the download's end upgrades nothing. */
    public void cancelDownload() {
        upgrade.cancelUpgrade();
    }

    @Override
    public void rescanDevice() {
        PlayerController.getInstance().postRendererRefreshAll();
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onChecking() {
        if (server) {
            device().checkLuminServerFirmware(0);
        } else {
            device().checkMagicAudioFirmware(0);
        }
    }

    /** The download started: its progress is asked for until it ends. */
    @Override
    public void onDownloading() {
        onRefresh();
    }

    /** The download ended: the downloaded version is installed. */
    @Override
    public void onUpgrading() {
        if (server) {
            device().upgradeLuminServer(0);
        } else {
            device().upgradeMagicAudioFirmware(0);
        }
    }

    @Override
    public void onFinished() {
        if (upgrade.getUpdateState() == UpgradeState.kCancelUpgrade) {
            upgrade.postCanceling();
        }
    }

    @Override
    public void onUpdateAvailable() {
    }

    @Override
    public void onProtocolChanged() {
    }

    /** Asks for the download's progress again. */
    @Override
    public void onRefresh() {
        if (server) {
            device().reportLuminServerProgress(0);
        } else {
            device().updateMagicAudioProgress(0);
        }
    }

    @Override
    public void onUpgradeStarted() {
    }

    @Override
    public String getSourceName() {
        if (server) {
            DeviceInfo device = PlayerController.getInstance().getCurrentRenderer();
            return device != null ? device.name : null;
        }
        return PlayerController.getInstance().getRendererName();
    }
}
