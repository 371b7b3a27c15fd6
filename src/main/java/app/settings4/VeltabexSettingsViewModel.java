/*
 * Each action sets a pending value with an elapsedRealtime stamp, refreshes, sends the change
 * through PlayerController and requests the settings root. refreshEnabledState and
 * refreshLoggedInState choose between that pending value and a queried one. The queried values are
 * player.isVeltabexEnabled() and BrowseManager.hasToken(), and each refresh posts to its LiveData
 * only when the value changes. isVeltabexEnabled and isVeltabexLoggedIn run a refresh and then
 * read the LiveData.
 */
package app.settings4;

import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.veltabex.browse.BrowseManager;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

/**
 * Mirrors Veltabex enabled and logged-in state. After a local change, that value is reported for 3500
 * ms before the renderer's state is read again.
 */
public class VeltabexSettingsViewModel extends ViewModel {

    public final long timeoutMs = 3500;

    /**
     * Expected login state and its stamp. The initial stamp of 0 means never set, so the queried
     * value is used.
     */
    public boolean pendingLoggedIn;
    public long loggedInCheckedAt;

    /**
     * Expected enabled state and its stamp, with the same rule.
     */
    public boolean pendingEnabled;
    public long enabledCheckedAt;

    public MutableLiveData<Boolean> veltabexLoggedInLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> veltabexEnabledLiveData = new MutableLiveData<>();

    /**
     * Last posted values. Null means nothing has been posted yet, so the first refresh always
     * posts.
     */
    public Boolean cachedLoggedIn;
    public Boolean cachedEnabled;

    public String getVeltabexUserId() {
        return PlayerController.getInstance().getVeltabexUserName();
    }

    // A locally set state wins over the renderer's report for a short while.
    public final boolean isFresh(long checkTime) {
        // The boundary is exclusive. For example, a stamp of 5000 is fresh at now 8400 (gap 3400)
        // but stale at now 8500 (gap 3500, not less than timeoutMs).
        if (checkTime <= 0)
            return false;
        return (SystemClock.elapsedRealtime() - checkTime) < timeoutMs;
    }

    public boolean isVeltabexEnabled() {
        refreshEnabledState();
        // A null LiveData value, before any post has been delivered, counts as false.
        return veltabexEnabledLiveData.getValue() == Boolean.TRUE;
    }

    public boolean isVeltabexLoggedIn() {
        refreshLoggedInState();
        return veltabexLoggedInLiveData.getValue() == Boolean.TRUE;
    }

    public void openVeltabexSettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_VELTABEX);
    }

    public void disableVeltabex() {
        pendingEnabled = false;
        enabledCheckedAt = SystemClock.elapsedRealtime();
        refreshEnabledState();
        // The flag is sent only while isVeltabexEnabled() is true. Disabling is also stored in
        // settings.
        if (PlayerController.getInstance().isVeltabexEnabled()) {
            PlayerController.getInstance().setCredentialEnabled("veltabex.com", false);
        }
        ConfigManager.getInstance().getAppSettings().setRendererVeltabexEnable(false);
        AppStateViewModel.getInstance().requestSettingsRoot();
    }

    public void enableVeltabex() {
        pendingEnabled = true;
        enabledCheckedAt = SystemClock.elapsedRealtime();
        refreshEnabledState();
        // The flag is sent only while isVeltabexEnabled() is false. Unlike disableVeltabex, nothing
        // is stored in settings.
        if (!PlayerController.getInstance().isVeltabexEnabled()) {
            PlayerController.getInstance().setCredentialEnabled("veltabex.com", true);
        }
        AppStateViewModel.getInstance().requestSettingsRoot();
    }

    public void onVeltabexLoginStarted() {
        // Pending true makes logged-in read as true for 3500 ms whatever BrowseManager reports.
        pendingLoggedIn = true;
        loggedInCheckedAt = SystemClock.elapsedRealtime();
        refreshLoggedInState();
        AppStateViewModel.getInstance().requestSettingsRoot();
        // hasSelection is posted true after the settings root is requested.
        AppStateViewModel.getInstance().hasSelection.postValue(true);
    }

    public void onVeltabexLogout() {
        pendingLoggedIn = false;
        loggedInCheckedAt = SystemClock.elapsedRealtime();
        refreshLoggedInState();
        AppStateViewModel.getInstance().requestSettingsRoot();

        // Besides the state, logout also resets the browse request time and posts VELTABEX as the
        // default sort.
        PlayerController.getInstance().clearCredentialAccount("veltabex.com");
        BrowseManager.resetRequestTime();
        AppStateViewModel.getInstance().defaultSort.postValue(EBrowseSort.VELTABEX);
    }

    public final void refreshEnabledState() {
        boolean newValue;
        if (isFresh(enabledCheckedAt)) {
            newValue = pendingEnabled;
        } else {
            PlayerController player = PlayerController.getInstance();
            // When the value is stale and there is no current server, the renderer option screen
            // is opened before the player is queried.
            if (player.getCurrentServer() == null) {
                AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
            }
            newValue = player.isVeltabexEnabled();
        }
        // Unboxing makes this a value comparison. The cache is updated and posted only on a
        // change, so repeated refreshes with the same value post nothing.
        if (cachedEnabled == null || cachedEnabled != newValue) {
            cachedEnabled = newValue;
            veltabexEnabledLiveData.postValue(cachedEnabled);
        }
    }

    public final void refreshLoggedInState() {
        boolean newValue;
        if (isFresh(loggedInCheckedAt)) {
            newValue = pendingLoggedIn;
        } else {
            PlayerController player = PlayerController.getInstance();
            if (player.getCurrentServer() == null) {
                AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
            }
            // Once stale, the login state is whether BrowseManager holds a token.
            newValue = BrowseManager.hasToken();
        }
        if (cachedLoggedIn == null || cachedLoggedIn != newValue) {
            cachedLoggedIn = newValue;
            veltabexLoggedInLiveData.postValue(cachedLoggedIn);
        }
    }
}
