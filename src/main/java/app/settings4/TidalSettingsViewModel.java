/*
 * Mirrors the Tidal enabled and logged-in states into two LiveData fields. Each user action
 * records an expected value with an elapsedRealtime stamp. refreshEnabledState and
 * refreshLoggedInState report that expected value while isFresh holds for its stamp, and after
 * 3500 ms they query the player or MediaLoader instead. A refresh posts only when the value
 * differs from its cached copy. The actions then send the change through PlayerController and
 * request the settings root.
 */
package app.settings4;

import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.history.AppSettings;
import app.media2.MediaLoader;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class TidalSettingsViewModel extends ViewModel {
    /**
     * Window, in milliseconds, during which a pending local value overrides the queried state.
     */
    public final long timeoutMs = 3500;

    /**
     * Expected login state and when it was set. The initial stamp of 0 means no local change, so
     * the queried state is used.
     */
    public boolean pendingLoggedIn;
    public long loggedInCheckedAt;

    /**
     * Expected enabled state and its stamp, with the same rule of 0 meaning unset.
     */
    public boolean pendingEnabled;
    public long enabledCheckedAt;

    public MutableLiveData<Boolean> tidalLoggedInLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> tidalEnabledLiveData = new MutableLiveData<>();

    /**
     * Last posted values. Null means nothing has been posted yet, so the first refresh always
     * posts.
     */
    public Boolean cachedLoggedIn;
    public Boolean cachedEnabled;

    public String getTidalUserId() {
        return PlayerController.getInstance().getTidalUserName();
    }

    /**
     * Read from AppSettings for the current renderer uuid, not from the player.
     */
    public Boolean getTidalConnectEnabled() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        return appSettings.getRendererTidalConnectEnable(appSettings.getRendererUUID());
    }

    // A locally set state wins over the renderer's report for a short while.
    public final boolean isFresh(long checkTime) {
        // Zero or negative means never stamped. For example, a stamp of 10000 with now at 12000
        // gives 2000, which is under 3500, so the value is fresh; with now at 14000 the gap of
        // 4000 is stale.
        if (checkTime <= 0)
            return false;
        return (SystemClock.elapsedRealtime() - checkTime) < timeoutMs;
    }

    public Boolean isTidalEnabled() {
        refreshEnabledState();
        // The reference comparison with Boolean.TRUE works because the posted values come from
        // autoboxing, which yields Boolean.TRUE. A null LiveData value counts as false.
        return tidalEnabledLiveData.getValue() == Boolean.TRUE;
    }

    public Boolean isTidalLoggedIn() {
        refreshLoggedInState();
        return tidalLoggedInLiveData.getValue() == Boolean.TRUE;
    }

    public boolean supportsTidal() {
        // This needs version 16 or above, because the test is strictly greater than 15, and also
        // isTidalConnectSupported().
        if (ConfigManager.getInstance().getAppSettings().getRendererMagicAudioVersion() > 15)
            return PlayerController.getInstance().isTidalConnectSupported();
        return false;
    }

    public void openTidalSettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_TIDAL);
    }

    public void disableTidal() {
        pendingEnabled = false;
        enabledCheckedAt = SystemClock.elapsedRealtime();
        // The flag is sent only while isTidalEnabled() is true.
        refreshEnabledState();
        if (PlayerController.getInstance().isTidalEnabled()) {
            MediaLoader tidal = MediaLoader.getInstance();
            PlayerController.getInstance().setCredentialEnabled(tidal.getSourceId(), false);
        }
        ConfigManager.getInstance().getAppSettings().setRendererVeltabexEnable(false);
        AppStateViewModel.getInstance().requestSettingsRoot();
    }

    public void enableTidal() {
        pendingEnabled = true;
        enabledCheckedAt = SystemClock.elapsedRealtime();
        refreshEnabledState();
        // The flag is sent only while isTidalEnabled() is false.
        if (!PlayerController.getInstance().isTidalEnabled()) {
            MediaLoader tidal = MediaLoader.getInstance();
            PlayerController.getInstance().setCredentialEnabled(tidal.getSourceId(), true);
        }
        AppStateViewModel.getInstance().requestSettingsRoot();
    }

    /**
     * Pending true is set before the refresh, so logged-in is reported for the next 3500 ms while
     * the login flow runs.
     */
    public void onTidalLoginStarted() {
        pendingLoggedIn = true;
        loggedInCheckedAt = SystemClock.elapsedRealtime();
        refreshLoggedInState();
        AppStateViewModel.getInstance().requestSettingsRoot();
        // the OAuth generation (TidalBrowser) signs in through the OAuth page, the other by password
        if (MediaLoader.isAvailable()) {
            AppStateViewModel.getInstance().tidalOAuthRequest.postValue(true);
        } else {
            AppStateViewModel.getInstance().showTidalLogin.postValue(true);
        }
    }

    public void onTidalLogout() {
        pendingLoggedIn = false;
        loggedInCheckedAt = SystemClock.elapsedRealtime();
        refreshLoggedInState();
        AppStateViewModel.getInstance().requestSettingsRoot();

        // Order: clear the session, log the renderer out of the source id's service, clear the
        // cache, post TIDAL as the default sort, then clear the Tidal user name.
        MediaLoader tidal = MediaLoader.getInstance();
        MediaLoader.clearBrowserToken();
        PlayerController.getInstance().clearCredentialAccount(tidal.getSourceId());
        MediaLoader.resetAllOffsets();
        AppStateViewModel.getInstance().defaultSort.postValue(EBrowseSort.TIDAL);
        PlayerController.getInstance().setTidalUserName("");
    }

    /**
     * Stored under the current renderer uuid, then sent to the player; null is ignored.
     */
    public void setTidalConnectEnabled(Boolean enable) {
        if (enable != null) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.setRendererTidalConnectEnable(appSettings.getRendererUUID(), enable);
            PlayerController.getInstance().setTidalConnectEnable(enable);
        }
    }

    public final void refreshEnabledState() {
        boolean newValue;
        if (isFresh(enabledCheckedAt)) {
            newValue = pendingEnabled;
        } else {
            PlayerController player = PlayerController.getInstance();
            // When the value is stale and there is no current server, the renderer option screen
            // is opened before the state is read.
            if (player.getCurrentServer() == null) {
                AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
            }
            // When stale, the enabled state is read from isTidalEnabled().
            newValue = player.isTidalEnabled();
        }
        // cachedEnabled != newValue unboxes the cached Boolean, so values are compared rather than
        // references. A post happens only on a change.
        if (cachedEnabled == null || cachedEnabled != newValue) {
            cachedEnabled = newValue;
            tidalEnabledLiveData.postValue(cachedEnabled);
        }
    }

    public final void refreshLoggedInState() {
        boolean newValue;
        if (isFresh(loggedInCheckedAt)) {
            newValue = pendingLoggedIn;
        } else {
            PlayerController player = PlayerController.getInstance();
            // As in refreshEnabledState, a stale read with no current server also opens the
            // renderer option screen.
            if (player.getCurrentServer() == null) {
                AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
            }
            // When stale, the logged-in state is read from MediaLoader.isRendererReady().
            newValue = MediaLoader.isRendererReady();
        }
        if (cachedLoggedIn == null || cachedLoggedIn != newValue) {
            cachedLoggedIn = newValue;
            tidalLoggedInLiveData.postValue(cachedLoggedIn);
        }
    }
}
