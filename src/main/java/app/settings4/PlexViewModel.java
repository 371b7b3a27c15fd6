/*
 * Exposes the Plex state of the current renderer to the settings UI. Each settings read and write
 * is keyed by the renderer UUID from the AppSettings captured at construction, while enabling and
 * disabling also reach the PlayerController singleton. The stored Plex code is mapped through
 * PlexAuthState.fromValue to tell a connected renderer from one that is enabled but not yet
 * authorized or failing, and codeError carries the code error flag to observers.
 */
package app.settings4;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.PlexAuthState;
import app.history.AppSettings;
import app.log.Logger;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class PlexViewModel extends ViewModel {
    public static final String TAG = "r1.d";
    public final AppSettings settings;
    public MutableLiveData<Boolean> codeError = new MutableLiveData<>();

    public PlexViewModel() {
        this.settings = ConfigManager.getInstance().getAppSettings();
    }

    public String getPlexEmail() {
        return this.settings.getRendererPlexEmail(settings.getRendererUUID());
    }

    public String getPlexFriendlyName() {
        return this.settings.getRendererPlexFriendlyName(settings.getRendererUUID());
    }

    public String getPlexUsername() {
        return this.settings.getRendererPlexUsername(settings.getRendererUUID());
    }

    /**
     * Clears codeError by posting null only when the value maps to PLEX_4CHAR_CODE; a null value
     * or any other state leaves the flag as it is.
     */
    public void validatePlexCode(String device_id) {
        if (device_id != null) {
            if (PlexAuthState.fromValue(device_id) == PlexAuthState.PLEX_4CHAR_CODE) {
                this.codeError.postValue(null);
            }
        }
    }

    public void openPlex() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openSettings(AppStateViewModel.SettingsScreen.SETTING_PLEX);
    }

    /**
     * Stores the disabled flag for the current renderer before telling the player to turn Plex
     * off.
     */
    public void disablePlex() {
        this.settings.setRendererPlexEnable(this.settings.getRendererUUID(), false);

        PlayerController player = PlayerController.getInstance();
        player.setPlexEnable(false);
    }

    /**
     * Only tells the player to enable Plex and posts isEditing true; the stored enable flag is not
     * written here.
     */
    public void enablePlex() {
        PlayerController player = PlayerController.getInstance();
        player.setPlexEnable(true);

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.isEditing.postValue(true);
    }

    public void showPlexCodeError() {
        this.codeError.postValue(true);
    }

    public boolean isPlexDisabled() {
        return !this.settings.getRendererPlexEnable(this.settings.getRendererUUID());
    }

    public boolean isPlexConnected() {
        boolean enabled = this.settings.getRendererPlexEnable(this.settings.getRendererUUID());
        String device_id = this.settings.getRendererPlexCode(this.settings.getRendererUUID());
        Logger.debug(TAG,"showDetail - Plex code(" + this.settings.getRendererUUID() + "):" + device_id);
        PlexAuthState code = PlexAuthState.fromValue(device_id);
        return enabled && code == PlexAuthState.PLEX_SUCCESS;
    }

    public boolean isPlexEnabled() {
        return this.settings.getRendererPlexEnable(this.settings.getRendererUUID());
    }
    /**
     * True for enabled renderers whose code is not PLEX_SUCCESS.
     */
    public boolean isPlexEnabledWithError() {
        boolean enabled = this.settings.getRendererPlexEnable(this.settings.getRendererUUID());
        String device_id = this.settings.getRendererPlexCode(this.settings.getRendererUUID());
        PlexAuthState code = PlexAuthState.fromValue(device_id);
        return enabled &&  code != PlexAuthState.PLEX_SUCCESS;
    }
}
