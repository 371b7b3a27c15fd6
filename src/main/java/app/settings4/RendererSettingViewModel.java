package app.settings4;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class RendererSettingViewModel extends ViewModel {
    public MutableLiveData<Boolean> nameSaved = new MutableLiveData<>();
    public MutableLiveData<Boolean> nameEdited = new MutableLiveData<>();

    public String displayName;

    /**
     * Caches the renderer's TuneIn user on first use and keeps it until setDisplayName replaces
     * it. A null from the player is not cached, so the next call asks again.
     */
    public String getDisplayName() {
        if(this.displayName == null) {
            PlayerController player = PlayerController.getInstance();
            String name =player.getTuneInId();
            this.displayName = name;
        }
        return this.displayName;
    }

    public Boolean isDefaultRadioEnabled() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.getRendererDefaultRadioEnable(
                settings.getRendererUUID()
        );
    }

    public boolean isMagicAudioSupported() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // Version 15 itself counts as unsupported; above it, the renderer must also report the
        // support.
        if(settings.getRendererMagicAudioVersion() > 15){
            PlayerController player = PlayerController.getInstance();
            return player.isMagicAudioSupported();
        }
        return false;
    }

    public void setDisplayName(String name) {
        String newname = name != null ? name : "";
        String oldname = this.displayName;

        newname = newname.trim();
        // An empty name is always sent to the player, even if the cache is already empty. A
        // non-empty name is sent only if it differs from the cache after trimming: " Den " is
        // cached and sent as "Den".
        if (newname.isEmpty() || !newname.equals(displayName)) {
            this.displayName = newname;
            String renderer_name = this.displayName;

            PlayerController player = PlayerController.getInstance();
            player.setTuneInDetails(renderer_name);

            player.getPlaylistSlots();
        }

        // Compares the untrimmed input with the previous cache, so "Den " after "Den" posts
        // nameEdited even though nothing was sent.
        if(name != null && !name.equals(oldname)) {
            this.nameEdited.postValue(true);
        }

        // nameSaved and loading are posted on every call, whether or not anything was sent.
        this.nameSaved.postValue(true);

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.loading.postValue(true);
    }

    public void setDefaultRadioEnabled(Boolean enabled) {
        if(enabled != null){
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.setRendererDefaultRadioEnable(settings.getRendererUUID(), enabled);

            PlayerController player = PlayerController.getInstance();
            player.setDefaultRadioEnable(enabled);
        }
    }

    public void openRadio() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openSettings(AppStateViewModel.SettingsScreen.SETTING_RADIO);
    }

    /**
     * Sends an empty TuneIn user and empties displayName, so getDisplayName returns an empty name.
     */
    public void clearDisplayName() {
        this.displayName = "";
        PlayerController player = PlayerController.getInstance();
        player.setTuneInDetails("");

        // trigger update
        player.getPlaylistSlots();

        // go back tot setting root
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.requestSettingsRoot();
    }

    public void resetRenderer() {
        PlayerController player = PlayerController.getInstance();
        player.setTuneInLogin();

        // go back tot setting root
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.requestSettingsRoot();
    }

}
