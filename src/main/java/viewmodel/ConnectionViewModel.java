/*
 * Tracks the screen lifecycle and network state to decide when device subscriptions are kept,
 * dropped or renewed. onPause creates a main-looper handler and schedules two standby tasks 10 s
 * later; they unsubscribe the renderer and server services and enter schedulePauseUpnp, which
 * re-polls every second until both subscriptions are empty and then stops networking. onResume
 * cancels those tasks and posts resumeDiscovery to resubscribe, while onWifiLost and
 * onWifiAvailable gate reconnects through wifiEnabled. Settings come from the ConfigManager
 * singleton and UI state goes to the AppStateViewModel singleton. The last volume doubles as a
 * standby signal and as an index compared in selectIndex and notifyIndexChanged.
 */
package viewmodel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.Builder;
import app.data.PlexAuthState;
import app.data.StringPair;
import app.history.AppSettings;
import app.log.Logger;
import app.media2.MediaLoader;
import app.player.PlayerController;
import app.veltabex.browse.BrowseManager;
import app.remote.DeviceInfo;
import app.remote.SourceStatus;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import com.drataro.upnpcontroller.data.EBrowseSort;

public class ConnectionViewModel extends ViewModel {
    public boolean running;
    /**
     * True from onResume until onPause; resumeDiscovery, onWifiAvailable and schedulePauseUpnp all
     * check it.
     */
    public boolean discovering;
    /**
     * Starts false, so resumeDiscovery does nothing until onWifiAvailable has run once.
     */
    public boolean wifiEnabled;
    public static final String TAG = "g";
    public PlayerController upnpManager;
    public BrowseManager browser;
    /**
     * Created only by onPause on the main looper; while it is null, onResume and schedulePauseUpnp
     * post nothing.
     */
    public Handler handler;

    /**
     * Last value from onVolumeChanged, null until the first call; selectIndex and
     * notifyIndexChanged also treat it as a list index.
     */
    public Integer lastVolumeState;
    /**
     * Set by selectIndex; getPendingIndex reports -1 while it is null.
     */
    public Integer pendingIndex;

    /**
     * Starts FALSE so onVolumeChanged posts only on a real change into or out of volume 0.
     */
    public MutableLiveData<Boolean> standbyLiveData = new MutableLiveData<>(Boolean.FALSE);
    public MutableLiveData<Integer> indexLiveData = new MutableLiveData<>();


    /**
     * Runs 10 s after onResume if the app was still busy; it clears the busy state.
     */
    private void stopDiscoveryAfterTimeout() {
        cancelStopTimeout();
        AppStateViewModel.getInstance().setBusy(false);
    }

    /**
     * Resubscribes each saved device whose subscription is not recorded, then asks
     * PlayerController to refresh when a current device is missing or differs from the saved uuid.
     * It acts only when wifiEnabled and discovering are both true.
     */
    private void resumeDiscovery(){
        if (wifiEnabled && discovering) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            String linnUuid = appSettings.getRendererUUID();
            // Subscribes only when a renderer uuid is saved and subscribedRendererUUID is empty;
            // otherwise it just logs both values.
            if (!TextUtils.isEmpty(linnUuid) && TextUtils.isEmpty(appSettings.subscribedRendererUUID)) {
                Logger.debug(TAG, "subscribeLinnService when resume");
                PlayerController.getInstance().startServerSubscription(linnUuid);
            } else {
                Logger.debug(TAG, "uuid:" + linnUuid + " subscribedRendererUUID:" + appSettings.subscribedRendererUUID);
            }

            DeviceInfo lastServer = PlayerController.getInstance().getCurrentServer();
            boolean rendererChanged;
            // True when getCurrentServer returns null or its uuid differs from getRendererUUID;
            // TextUtils.equals treats two nulls as equal.
            rendererChanged = lastServer == null || !TextUtils.equals(lastServer.uuid, linnUuid);

            String lumenUuid = appSettings.getServerUUID();
            if (!TextUtils.isEmpty(lumenUuid) && TextUtils.isEmpty(appSettings.subscribedServerUUID)) {
                Logger.debug(TAG, "subscribeLuminServerService when resume");
                PlayerController.getInstance().startServerSubscriptionTask(lumenUuid);
            } else {
                Logger.debug(TAG, "uuid:" + lumenUuid + " subscribedServerUUID:" + appSettings.subscribedServerUUID);
            }

            DeviceInfo lastRenderer = PlayerController.getInstance().getCurrentRenderer();
            // The |= keeps an earlier true: one mismatch or one null device on either side is
            // enough to trigger the refresh.
            rendererChanged |= lastRenderer == null || !TextUtils.equals(lastRenderer.uuid, lumenUuid);

            if (rendererChanged) {
                Logger.debug(TAG, "doDiscover when resume");
                PlayerController.getInstance().refreshRadioSupport();
            }
        }
    }
    /**
     * handler must be non-null; onResume posts this only after checking it.
     */
    private void postResume() {
        // resumeDiscovery runs on the handler's main looper, whatever thread postRunnable used.
        handler.post(() -> resumeDiscovery());
    }

    /**
     * While not discovering, this re-posts itself every second as long as either subscription is
     * active. stopNetworking runs only once both are inactive.
     */
    public final void schedulePauseUpnp() {
        if (!discovering) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            String serverUuid = appSettings.getRendererUUID();
            String rendererUuid = appSettings.getServerUUID();
            // Example: renderer uuid saved and subscribedRendererUUID set, server uuid empty; the
            // first clause is true, so this polls again after 1000 ms instead of stopping.
            boolean needScheduleDelayedTask  = (!TextUtils.isEmpty(serverUuid) && !TextUtils.isEmpty(appSettings.subscribedRendererUUID)) ||
                    (!TextUtils.isEmpty(rendererUuid) && !TextUtils.isEmpty(appSettings.subscribedServerUUID));
            if (needScheduleDelayedTask) {
                // With no handler the polling simply ends, and networking is not stopped.
                if (handler != null) {
                    // Removing first keeps at most one pauseTask pending, even though both standby
                    // tasks call in here.
                    removeCallbacksSafely(handler, pauseTask);
                    handler.postDelayed(pauseTask, 1000L);
                }
            } else {
                PlayerController.getInstance().stopNetworking();
                Logger.debug(TAG, "Pause UPNP");
            }
        }
    }

    /**
     * Logs and swallows any exception from removeCallbacks so the calling lifecycle method carries
     * on.
     */
    public final void removeCallbacksSafely(Handler handler, Runnable task) {
        try {
            handler.removeCallbacks(task);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
    }

    /**
     * linnStandbyTask runs this 10 s after onPause. It then hands off to
     * schedulePauseUpnp.
     */
    private void unsubscribeLinnAfterStandby() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        String uuid = appSettings.getRendererUUID();
        if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(appSettings.subscribedRendererUUID)) {
            PlayerController.getInstance().unsubscribeLinnService();
            Logger.debug(TAG, "unsubscribeLinnService after standby");
        }

        // Called even when nothing was unsubscribed, so a pause still reaches stopNetworking once
        // both subscriptions are empty.
        schedulePauseUpnp();
    }

    /**
     * Does for the server uuid what unsubscribeLinnAfterStandby does for the renderer;
     * luminStandbyTask runs it at the same 10 s mark.
     */
    private void unsubscribeLuminAfterStandby() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        String uuid = appSettings.getServerUUID();
        if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(appSettings.subscribedServerUUID)) {
            PlayerController.getInstance().unsubscribeLuminServerService();
            Logger.debug(TAG, "unsubscribeLuminServerService after standby");
        }

        schedulePauseUpnp();
    }

    public void openSpotifyOrPopup() {
        AppStateViewModel.getInstance().setSpotifyLoginMode(AppStateViewModel.SpotifyLoginMode.SPOTIFY_OR_POPUP);
    }

    /**
     * A 4-character code state posts the code itself as errorText and ends editing, but only when
     * Plex is enabled for the saved renderer. A success state clears errorText, and other states
     * or null change nothing.
     */
    public void onPlexCodeChanged(String value) {
        if (value != null) {
            Logger.debug(TAG, "plexCodeChanged:" + value);
            PlexAuthState state = PlexAuthState.fromValue(value);
            if (state == PlexAuthState.PLEX_4CHAR_CODE) {
                AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
                if (appSettings.getRendererPlexEnable(appSettings.getRendererUUID())) {
                    AppStateViewModel.getInstance().isEditing.postValue(Boolean.FALSE);
                    AppStateViewModel.getInstance().errorText.postValue(value);
                }
            } else if (state == PlexAuthState.PLEX_SUCCESS) {
                AppStateViewModel.getInstance().errorText.postValue(null);
            }
        }
    }

    public void onPlexStateChanged(Boolean isReady) {
        // Compared by identity with Boolean.FALSE; TRUE and null leave errorText as it is.
        if (isReady == Boolean.FALSE) {
            AppStateViewModel.getInstance().errorText.postValue(null);
        }
    }

    /**
     * Marks the app busy and puts the Plex link URL with the stored code into the filter text, but
     * only when Plex is enabled and the code is in the 4-character state. Returns false on every
     * path.
     */
    public boolean requestPlexLink() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (appSettings.getRendererPlexEnable(appSettings.getRendererUUID())) {
            String serverUuid = appSettings.getRendererUUID();
            String plexCode = appSettings.getRendererPlexCode(serverUuid);
            if (PlexAuthState.fromValue(plexCode) == PlexAuthState.PLEX_4CHAR_CODE && appSettings.getRendererPlexEnable(serverUuid)) {
                AppStateViewModel.getInstance().setBusy(true);
                AppStateViewModel.getInstance().setFilterText("https://www.plex.tv/link/?pin=" + plexCode);
            }
        }
        return false;
    }

    public void dismissDialog() {
        AppStateViewModel.getInstance().requestSettingsRoot();
    }
    /**
     * init must run first, since browser is assigned there. Posts the user name once: only when
     * the saved login pair matches the saved renderer uuid and the current user name, after which
     * the pair is cleared.
     */
    public void onVeltabexLogin() {
        browser.login();
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        StringPair lastLoginInfo = appSettings.lastVeltabexLoginInfo;
        if (lastLoginInfo != null && TextUtils.equals(lastLoginInfo.first, appSettings.getRendererUUID())) {
            String name = PlayerController.getInstance().getVeltabexUserName();
            if (TextUtils.equals(lastLoginInfo.second, name)) {
                AppStateViewModel.getInstance().veltabexLoginSuccess.postValue(name);
                appSettings.lastVeltabexLoginInfo = null;
            }
        }
    }
    public void resetUpnpSession() {
        // upnpManager is null until init has run.
        upnpManager.restartNetwork();
    }

    /**
     * Removes only stopTimeoutTask; standby and pause tasks stay scheduled.
     */
    public void cancelStopTimeout() {
        if (handler != null) {
            try {
                handler.removeCallbacks(stopTimeoutTask);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * Held as final fields so the same instance is posted and later removed; a fresh lambda would
     * not match in removeCallbacks.
     */
    public final Runnable stopTimeoutTask = this::stopDiscoveryAfterTimeout;

    public final Runnable linnStandbyTask = () -> unsubscribeLinnAfterStandby();
    public final Runnable luminStandbyTask = () -> unsubscribeLuminAfterStandby();
    public final Runnable pauseTask = () -> schedulePauseUpnp();

    /**
     * Example: standbyLiveData holds FALSE and volume 0 arrives, so isStandby is true, the stored
     * value maps to false, true != false, and TRUE is posted. A null stored value counts as true.
     */
    public void onVolumeChanged(int volume) {
        boolean isStandby = volume == 0;
        boolean changed = isStandby;
        lastVolumeState = volume;
        changed = changed != (Boolean.FALSE == standbyLiveData.getValue() ? false : true);
        if (changed) {
            standbyLiveData.postValue(isStandby);
        }
    }

    /**
     * With no volume seen yet, the result is true.
     */
    public boolean hasNonZeroVolume() {
        if (lastVolumeState != null) {
            return lastVolumeState != 0;
        }
        return true;
    }

    /**
     * This cancels pending pause and standby tasks, so leaving discovery briefly keeps the
     * subscriptions. Only the first call after onPause resumes anything.
     */
    public void onResume() {
        if (handler != null) {
            removeCallbacksSafely(handler, pauseTask);
            removeCallbacksSafely(handler, linnStandbyTask);
            removeCallbacksSafely(handler, luminStandbyTask);
        }
        if (!discovering) {
            discovering = true;
            // Before the first onPause the handler is null, so discovering becomes true without
            // resuming anything.
            if (handler != null) {
                PlayerController.getInstance().postRunnable(()->postResume());

                // The 10 s timeout is set only if busy is already set at resume; busy set later
                // gets no timeout here.
                if (AppStateViewModel.getInstance().isBusy()) {
                    // Clear the busy state if it is still set after the timeout
                    handler.postDelayed(stopTimeoutTask, 10000L);
                }
            }

        }

    }
    public void refreshMedia() {
        MediaLoader.getInstance().retryLoad();
    }
    public void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Clearing the flag stops resumeDiscovery and lets the next onWifiAvailable resubscribe.
     */
    public void onWifiLost() {
        wifiEnabled = false;
    }

    public void onWifiAvailable() {
        if (!wifiEnabled) {
            // reconnect
            if (discovering) {
                AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
                String linnUuid = appSettings.getRendererUUID();
                if (!TextUtils.isEmpty(linnUuid) && TextUtils.isEmpty(appSettings.subscribedRendererUUID)) {
                    Logger.debug(TAG, "subscribeLinnService when wifi enable");
                    PlayerController.getInstance().startServerSubscription(linnUuid);
                } else {
                    Logger.debug(TAG, "uuid:" + linnUuid + " subscribedRendererUUID:" + appSettings.subscribedRendererUUID);
                }

                String lumenUdn = appSettings.getServerUUID();
                if (!TextUtils.isEmpty(lumenUdn) && TextUtils.isEmpty(appSettings.subscribedServerUUID)) {
                    Logger.debug(TAG, "subscribeLuminServerService when wifi enable");
                    PlayerController.getInstance().startServerSubscriptionTask(lumenUdn);
                } else {
                    Logger.debug(TAG, "uuid:" + lumenUdn + " subscribedServerUUID:" + appSettings.subscribedServerUUID);
                }
                Logger.debug(TAG, "doDiscover when wifi enable");
                // Unlike resumeDiscovery, this refresh runs on every reconnect while discovering,
                // without comparing the current devices.
                PlayerController.getInstance().refreshRadioSupport();
            }
            // This is set even when not discovering, so a later call does nothing until
            // onWifiLost runs.
            wifiEnabled = true;
        }
    }

    /**
     * While the server database is processing, posts the locked state and UPNP sort and returns
     * true; otherwise it returns false and posts nothing.
     */
    public boolean showServerBusy() {
        if (ConfigManager.getInstance().getAppSettings().isServerDBProcessing()) {
            AppStateViewModel.getInstance().isLocked.postValue(Boolean.TRUE);
            AppStateViewModel.getInstance().browseSort.postValue(EBrowseSort.UPNP);
            return true;
        }
        return false;
    }

    /**
     * Turns Plex off for the saved renderer in both settings and PlayerController, then clears the
     * busy state directly and drops the pending stop timeout.
     */
    public void disablePlex() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        String rendererUdn = appSettings.getRendererUUID();
        appSettings.setRendererPlexEnable(rendererUdn, false);
        PlayerController.getInstance().setPlexEnabled(false);
        cancelStopTimeout();
        AppStateViewModel.getInstance().setBusy(false);
    }

    public int getPendingIndex() {
        if (pendingIndex != null) {
            return pendingIndex;
        }
        return -1;
    }

    /**
     * Stores selectedIndex as pending but returns lastVolumeState when it is a valid index below
     * listCount. Example: lastVolumeState 2, listCount 5, selectedIndex 4 returns 2; with
     * listCount 2 it returns 4.
     */
    public int selectIndex(int selectedIndex, int listCount) {
        pendingIndex = selectedIndex;
        if (lastVolumeState != null && lastVolumeState >= 0 && lastVolumeState < listCount) {
            return lastVolumeState;
        } else {
            return selectedIndex;
        }
    }

    /**
     * @return 音量未变化则返回false，否则返回true
     */
    public boolean notifyIndexChanged() {
        // Compares int values, so equal boxed values outside the Integer cache still count as
        // equal. Example: lastVolumeState 2 and pendingIndex 4 posts 4 and returns true.
        if (lastVolumeState != null && pendingIndex != null && lastVolumeState.intValue() != pendingIndex.intValue()) {
            indexLiveData.postValue(pendingIndex);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Stops at the first step that consumes back: a pending request is cleared, then onBack is
     * asked, then a changed index is posted. Only a result identical to Boolean.TRUE counts;
     * false, null or a missing onBack fall through.
     */
    public boolean handleBackPressed(Builder<Boolean> onBack) {
        if (AppStateViewModel.getInstance().requestLive.getValue() != null) {
            AppStateViewModel.getInstance().clearRequest();
            return true;
        }
        if ((onBack != null && onBack.build() == Boolean.TRUE)) {
            return true;
        } else {
            if (notifyIndexChanged()) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null status posts null visibility; a status with upgradeAvailable posts TRUE and clears
     * the flag on that object, so the same status does not show it again.
     */
    public void onRendererChanged(SourceStatus sourceStatus) {
        if (sourceStatus == null) {
            AppStateViewModel.getInstance().isVisible.postValue(null);
            // an offer that came meanwhile shows now
            PlayerController.getInstance().showWaitingOffer();
        } else if (sourceStatus.upgradeAvailable) {
            AppStateViewModel.getInstance().isVisible.postValue(Boolean.TRUE);
            sourceStatus.upgradeAvailable = false;
        }
    }

    /**
     * This is the only place the handler is created. Until it runs, onResume posts
     * nothing.
     */
    public void onPause() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            // A handler kept from an earlier pause may still hold its tasks; removing them
            // restarts the 10 s standby window instead of stacking posts.
            removeCallbacksSafely(handler, pauseTask);
            removeCallbacksSafely(handler, linnStandbyTask);
            removeCallbacksSafely(handler, luminStandbyTask);
        }

        handler.postDelayed(linnStandbyTask, 10000L);
        handler.postDelayed(luminStandbyTask, 10000L);
        // Cleared after posting; schedulePauseUpnp checks it when the standby tasks run and does
        // nothing if onResume has set it again.
        discovering = false;
    }

    /**
     * Must run before resetUpnpSession and onVeltabexLogin, which use the fields set here. Clears
     * the saved renderer uuid when getCurrentServer finds nothing after networking restarts.
     */
    public void init() {
        upnpManager = PlayerController.getInstance();
        upnpManager.startNetworkAfresh();
        if (upnpManager.getCurrentServer() == null) {
            ConfigManager.getInstance().getAppSettings().setRendererUUID(null);
        }

        browser = BrowseManager.getInstance();
        browser.loadGenres();
        MediaLoader.reloadAll();
    }

}
