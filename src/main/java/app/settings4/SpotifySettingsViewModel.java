/*
 * Handles Spotify settings for one renderer. setSpotifyRenderer captures the current renderer uuid
 * and asks the player for its settings. The getters and setters then read or store values under
 * that uuid, and the setters also send each non-null value to PlayerController.
 */
package app.settings4;

import androidx.lifecycle.ViewModel;

import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class SpotifySettingsViewModel extends ViewModel {
    /**
     * Set from the current renderer uuid by setSpotifyRenderer; every getter and setter here keys
     * on it.
     */
    public String spotifyUuid;
    public boolean spotifyFlag;

    public Boolean getSpotifyEnabled() {
        return ConfigManager.getInstance().getAppSettings().getRendererSpotifyEnable(spotifyUuid);
    }

    public Boolean getSpotifyNormalization() {
        return ConfigManager.getInstance().getAppSettings().getRendererSpotifyNormalization(spotifyUuid);
    }

    public boolean isSpotifyAvailable() {
        return PlayerController.getInstance().isSpotifySupported();
    }

    public void openSpotifySettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_SPOTIFY);
    }

    public void setSpotifyEnabled(Boolean enable) {
        if (enable != null) {
            ConfigManager.getInstance().getAppSettings().setRendererSpotifyEnable(spotifyUuid, enable);
            PlayerController.getInstance().setSpotifyEnable(enable);
        }
    }

    public void setSpotifyRenderer(boolean flag) {
        this.spotifyFlag = flag;
        // Taken from the current renderer at this moment; a later renderer change does not update
        // it until setSpotifyRenderer runs again.
        this.spotifyUuid = ConfigManager.getInstance().getAppSettings().currentRendererUUID.getValue();
        PlayerController.getInstance().requestSpotifySettings();
    }

    public void setSpotifyNormalization(Boolean normalize) {
        if (normalize != null) {
            // Stored for spotifyUuid first, then sent to the player; a null choice skips both.
            ConfigManager.getInstance().getAppSettings().setRendererSpotifyNormalization(spotifyUuid, normalize);
            PlayerController.getInstance().setSpotifyNormalization(normalize);
        }
    }

    public boolean supportsMagicAudio() {
        // True for version 20 or above; for example, 19 fails and 20 passes.
        return ConfigManager.getInstance().getAppSettings().getRendererMagicAudioVersion() >= 20;
    }
}
