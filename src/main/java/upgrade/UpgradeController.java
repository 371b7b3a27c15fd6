/*
 * Drives one device's firmware upgrade as a state machine fed by device messages. dispatchMessage
 * turns each ConfigKey and its text into state changes that subclasses persist through the
 * abstract accessors. It then calls back into the AppServices listener and posts SourceStatus
 * snapshots to deviceStore.upgradeDisplay for the UI. A full run goes Protocol and CurrentVersion,
 * then kChecking, CheckNewVersion with an offer, and Download or DownloadUpgrade. It continues
 * with Progress reaching 100 or an Upgrade message, and ends in kUpgrading with a rescan
 * scheduled. cancelUpgrade sets kCancelUpgrade, and the later download and completion messages
 * then unwind to kIdle.
 */
package upgrade;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.log.Logger;
import app.log.PackageUtils;
import app.history.AppSettings;
import app.remote.ConfigKey;
import app.remote.SourceStatus;
import app.remote.UpgradeState;
import app.remote.VersionInfo;
import app.settings.ConfigManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class UpgradeController {
    public final AppSettings deviceStore;
    public final AppServices listener;
    public final Handler handler;
    public final String tag = UpgradeController.class.getName();

    /**
     * This holds the installed version from the last CurrentVersion message and is null until one
     * parses.
     */
    public VersionInfo versionInfo;
    /** The version offered and not answered yet; FirmwareControl drops it on Yes or No. */
    public SourceStatus offer;

    public UpgradeController(@NonNull AppServices listener) {
        this.listener = listener;
        // The handler is bound to the main looper, so the delayed rescan and refresh callbacks run
        // on the main thread whichever thread posts them.
        handler = new Handler(Looper.getMainLooper());
        deviceStore = ConfigManager.getInstance().getAppSettings();
    }

    /**
     * There is one shared Runnable instance, so cancelRescan can remove every pending post of it
     * by identity.
     */
    public final Runnable rescanTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                Logger.error(tag, "force rescan device");
                listener.rescanDevice();
            }
        }
    };

    public void postCanceling() {
        SourceStatus min = createUpgradeDisplay();
        min.upgradeState = SourceStatus.UpgradeStep.CANCELING;
        // postValue hands the status over to be delivered on the main thread, so this can be
        // called from any thread.
        deviceStore.upgradeDisplay.postValue(min);
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Cancel the pending rescan
    ///////////////////////////////////////////////////////////////////////////
    public final void cancelRescan() {
        // removeCallbacks has no effect when nothing is pending, so this may be called at any
        // time.
        try { handler.removeCallbacks(rescanTask); } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    public void resetState() {
        cancelRescan();
        setUpdateState(UpgradeState.kIdle);
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Cancel upgrade
    ///////////////////////////////////////////////////////////////////////////
    public void cancelUpgrade() {
        // dispatchState reports kCancelUpgrade as finished. Download, Progress 100 and Upgrade
        // messages that arrive later check this state and clear the display instead of proceeding.
        setUpdateState(UpgradeState.kCancelUpgrade);
        dispatchState();
    }

    public void dispatchState() {
        UpgradeState state = getUpdateState();
        // A stored value that fromValue cannot map yields null here, and no callback fires.
        if (state == null) return;
        switch (state) {
            case kIdle:
                listener.onIdle();
                break;
            case kChecking:
                listener.onChecking();
                break;
            case kDownloading:
            case kDownloadingAndUpgrade:
                listener.onDownloading();
                break;
            case kUpgrading:
                listener.onUpgrading();
                break;
            case kCheckDone:
                // The protocol version decides what a finished check means. With 1 the listener is
                // told the flow is finished; with 2 or higher an update is reported. With 0
                // (unset) or less nothing is called.
                int protocol = getProtocolVersion();
                if (protocol == 1) {
                    listener.onFinished();
                } else if (protocol >= 2) {
                    listener.onUpdateAvailable();
                }
            break;
            case kCancelUpgrade:
                listener.onFinished();
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Called at check done
    ///////////////////////////////////////////////////////////////////////////
    public void onCheckDone() {
        setUpdateState(UpgradeState.kCheckDone);
        dispatchState();
    }

    // Rescan devices two minutes after the upgrade has started
    public final void scheduleRescan() {
        handler.postDelayed(rescanTask, 120000L);
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Called at Idle
    ///////////////////////////////////////////////////////////////////////////
    public void onIdle() {
        cancelRescan();
        // The display is cleared only when an upgrade was running. An idle event in any other
        // state only cancels the rescan and keeps the stored state.
        if (getUpdateState() == UpgradeState.kUpgrading) {
            deviceStore.upgradeDisplay.postValue(null);
            setUpdateState(UpgradeState.kIdle);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Start Check
    ///////////////////////////////////////////////////////////////////////////
    public void startCheck() {
        // Resetting both records to -1 makes the next CheckNewVersion compare only against the
        // current firmware, since Math.max(-1, current) is current.
        setRecordVersionId(-1);
        setRecordVersionDate(-1);
        setUpdateState(UpgradeState.kChecking);
        dispatchState();
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Get Version String
    ///////////////////////////////////////////////////////////////////////////
    public String getVersionString() {
        if (versionInfo != null) return versionInfo.getVersionName();
        return null;
    }

    public void handleMessage(ConfigKey cmd, String mesg) {
        // With onProgress false, a Progress message also schedules a listener refresh 200 ms
        // later.
        dispatchMessage(cmd, mesg, false);
    }

    public final void dispatchMessage(ConfigKey cmd, String mesg, boolean onProgress) {
        Logger.debug(tag, "handleMessage cmd:" + cmd + ",msg:" + mesg);
        if (cmd == null) return;
        // Trimming lets numeric parsing and JSON parsing tolerate surrounding whitespace or
        // newlines in device replies.
        if (mesg != null) mesg = mesg.trim();
        switch (cmd) {
            case Protocol:
                int protocol = PackageUtils.parseIntOrDefault(mesg, -1);
                // An unparseable or non-positive value maps to -1 or less and is ignored, so the
                // stored protocol is never overwritten with it.
                if (protocol > 0) {
                    setProtocolVersion(protocol);
                    listener.onProtocolChanged();
                }
                break;
            case CurrentVersion:
                try {
                    // Gson returns null for a null or empty message, and the null check below then
                    // skips every update.
                    versionInfo = new Gson().fromJson(mesg, VersionInfo.class);
                    if (versionInfo != null) {
                        setCurrentFirmwareId(versionInfo.getVersionId());
                        setCurrentFirmware(versionInfo.getVersionDate());
                        if (isAutoCheckFirmware()) {
                            setUpdateState(UpgradeState.kChecking);
                            dispatchState();
                        }
                    }
                } catch (JsonSyntaxException e) {
                    Logger.warn(tag, e.toString());
                }
                break;
            case CheckNewVersion:
                try {
                    VersionInfo newVersion = new Gson().fromJson(mesg, VersionInfo.class);
                    if (newVersion != null) {
                        // The baseline is the higher of the last recorded offer and the installed
                        // firmware. For example, recorded id -1 with current id 5 gives 5, and a
                        // new id 7 then prompts.
                        int recordVersionDate = Math.max(getRecordVersionDate(), getCurrentFirmware());
                        int recordVersionId = Math.max(getRecordVersionId(), getCurrentFirmwareId());
                        if (versionInfo != null) {
                            if (recordVersionId < versionInfo.getVersionId())   {
                                recordVersionId = versionInfo.getVersionId(); setRecordVersionId(recordVersionId);
                            }
                            if (recordVersionDate < versionInfo.getVersionDate()) {
                                recordVersionDate = versionInfo.getVersionDate(); setRecordVersionDate(recordVersionDate);
                            }
                        }
                        Logger.debug(tag, "recordVersionDate:" + recordVersionDate + " newVersionDate:" + newVersion.getVersionDate());
                        Logger.debug(tag, "recordVersionId:" + recordVersionId + " newVersionId:" + newVersion.getVersionId());
                        // A newer date or a newer id alone is enough to ask.
                        if (recordVersionDate < newVersion.getVersionDate() || recordVersionId < newVersion.getVersionId()) {
                            askForStart(versionInfo, newVersion);
                        }
                        // The new version is recorded whether or not it was offered. Repeating the
                        // message with id 7 then gives max(7, 5) = 7, which is not below 7, so the
                        // user is not asked twice.
                        setRecordVersionId(newVersion.getVersionId());
                        setRecordVersionDate(newVersion.getVersionDate());
                    }
                } catch (JsonSyntaxException e) {
                    Logger.warn(tag, e.toString());
                }
                break;
            case DownloadUpgrade:
            case Download:
                if (getUpdateState() != UpgradeState.kCancelUpgrade) {
                    startDownload(versionInfo);
                    // Download keeps the device in kDownloading, and DownloadUpgrade uses
                    // kDownloadingAndUpgrade. This affects whether the 100 percent step below
                    // fires onUpgrading.
                    setUpdateState(cmd == ConfigKey.Download ? UpgradeState.kDownloading : UpgradeState.kDownloadingAndUpgrade);
                    dispatchState();
                } else {
                    postCanceling();
                    listener.onRefresh();
                }
                break;
            case Progress:
                int percent = PackageUtils.parseIntOrDefault(mesg, -1);
                // The 100 percent case is the handoff from download to install. A cancelled run
                // instead goes back to kIdle with no display and no rescan.
                if (percent == 100) {
                    if (getUpdateState() == UpgradeState.kCancelUpgrade) {
                        setUpdateState(UpgradeState.kIdle);
                        cancelRescan();
                        deviceStore.upgradeDisplay.postValue(null);
                    } else {
                        notifyUpgrading();
                        // Only the plain download state dispatches onUpgrading.
                        // kDownloadingAndUpgrade moves to kUpgrading silently, because
                        // notifyUpgrading has already updated the display.
                        if (getUpdateState() == UpgradeState.kDownloading) {
                            setUpdateState(UpgradeState.kUpgrading);
                            dispatchState();
                        } else {
                            setUpdateState(UpgradeState.kUpgrading);
                        }
                        scheduleRescan();
                        listener.onUpgradeStarted();
                    }
                } else {
                    // The value -1 means the text did not parse, so the display keeps its last
                    // progress.
                    if (percent != -1) updateDownloadProgress(versionInfo, percent);
                    // Calls coming through onProgress skip this refresh, so each device-reported
                    // progress message triggers at most one delayed refresh.
                    if (!onProgress) handler.postDelayed(listener::onRefresh, 200L);
                }
                break;
            case Upgrade:
                UpgradeState state = getUpdateState();
                // Ignoring Upgrade in kIdle or kUpgrading keeps a repeated message from posting
                // another rescan or calling onUpgradeStarted again.
                if (state != UpgradeState.kIdle && state != UpgradeState.kUpgrading) {
                    if (state == UpgradeState.kCancelUpgrade)  {
                        setUpdateState(UpgradeState.kIdle);
                        cancelRescan();
                        deviceStore.upgradeDisplay.postValue(null);
                    } else {
                        notifyUpgrading();
                        if (state == UpgradeState.kDownloading) {
                            setUpdateState(UpgradeState.kUpgrading);
                            dispatchState();
                        } else {
                            setUpdateState(UpgradeState.kUpgrading);
                        }
                        scheduleRescan();
                        listener.onUpgradeStarted();
                    }
                }
                break;
            case LastCheckNew:
                listener.onRefresh();
                break;
        }
    }

    public abstract int getProtocolVersion();
    public abstract void setProtocolVersion(int version);

    public abstract void setUpdateState(UpgradeState state);
    public abstract UpgradeState getUpdateState();

    public abstract SourceStatus createUpgradeDisplay();
    public abstract void setCurrentFirmware(final int version);
    public abstract int getCurrentFirmware();

    public abstract void setCurrentFirmwareId(final int version);
    public abstract int getCurrentFirmwareId();

    public abstract void setRecordVersionId(int recordVersion);
    public abstract int getRecordVersionId();

    public abstract void setRecordVersionDate(int recordVersion);
    public abstract int getRecordVersionDate();

    public abstract boolean isAutoCheckFirmware();


    /**
     * installed may be null when no CurrentVersion has been parsed yet. The posted status is also
     * kept in offer until the user answers.
     */
    public void askForStart(VersionInfo installed, VersionInfo available) {
        SourceStatus min = createUpgradeDisplay();
        min.name = listener.getSourceName();
        min.upgradeState = SourceStatus.UpgradeStep.ASK_FOR_START;
        min.installedVersion = installed;
        min.availableVersion = available;
        min.upgradeAvailable = true;
        offer = min;
        deviceStore.upgradeDisplay.postValue(min);
    }

    public void startDownload(VersionInfo version) {
        SourceStatus min = createUpgradeDisplay();
        min.name = listener.getSourceName();
        min.upgradeState = SourceStatus.UpgradeStep.DOWNLOADING;
        // The installed version is shown while downloading, and the progress starts at 0 until
        // Progress messages arrive.
        min.installedVersion = version;
        min.upgradeAvailable = true;
        min.progress = 0;
        deviceStore.upgradeDisplay.postValue(min);
    }

    public void updateDownloadProgress(VersionInfo version, int percent) {
        SourceStatus min = createUpgradeDisplay();
        min.name = listener.getSourceName();
        min.upgradeState = SourceStatus.UpgradeStep.DOWNLOADING;
        min.installedVersion = version;
        min.upgradeAvailable = true;
        min.progress = percent;
        deviceStore.upgradeDisplay.postValue(min);
    }

    public void notifyUpgrading() {
        SourceStatus min = createUpgradeDisplay();
        min.name = listener.getSourceName();
        min.upgradeState = SourceStatus.UpgradeStep.UPGRADING;
        min.upgradeAvailable = true;
        deviceStore.upgradeDisplay.postValue(min);
    }

    public void onProgress(final int percent) {
        // Values outside 0 to 100 are dropped before formatting. The idle check keeps stray
        // progress events from restarting the upgrade display.
        if (percent < 0 || percent > 100) return;
        if (getUpdateState() != UpgradeState.kIdle) {
            dispatchMessage(ConfigKey.Progress, Integer.toString(percent), true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // [All UpgradeController] Stop Upgrade
    ///////////////////////////////////////////////////////////////////////////
    public void stopUpgrade() {
        cancelRescan();
        // As in onIdle, the display is cleared only during an upgrade. Unlike onIdle, the state is
        // forced to kIdle whatever it was.
        if (getUpdateState() == UpgradeState.kUpgrading)
            deviceStore.upgradeDisplay.postValue(null);
        setUpdateState(UpgradeState.kIdle);
    }
}
