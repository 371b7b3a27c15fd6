/*
 * Backs the settings screens for one renderer. The caller sets the renderer's uuid and its
 * newline-separated name text through setRendererUuid and setRendererNames before using the other
 * methods. Most actions first check that this uuid is the app's current renderer. They then
 * forward to the PlayerController singleton, store values through the AppSettings from
 * ConfigManager, or navigate through AppStateViewModel. Changes are reported through two LiveData
 * fields, and restartRendererScan schedules its follow-up refresh on a main-thread Handler.
 */
package app.settings4;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Arrays;

import app.history.AppSettings;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class RendererViewModel extends ViewModel {

    /**
     * Bound to the main Looper, so anything posted here runs on the UI thread, whichever thread
     * schedules it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String rendererUuid;
    public String rendererNamesText;

    public MutableLiveData<Boolean> statusLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> renderersChangedLiveData = new MutableLiveData<>();

    /**
     * Static, so the delayed method reference in restartRendererScan holds no reference to this
     * ViewModel.
     */
    public static void refreshAllRenderers() {
        PlayerController.getInstance().postRendererRefreshAll();
    }

    public ArrayList<String> getRendererNameList() {
        // Null or empty text gives null, not an empty list. split drops trailing empty strings, so
        // "A\nB\n" yields [A, B], while "A\n\nB" keeps an empty middle entry.
        if (TextUtils.isEmpty(rendererNamesText)) return null;
        String[] nameList = rendererNamesText.split("\n");
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size, so the caller can add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(nameList));
    }

    public Boolean getRendererPublicDns() {
        return ConfigManager.getInstance().getAppSettings().getRendererPublicDNS(rendererUuid);
    }

    /**
     * The server list is refreshed only when isMagicAudioV18 holds; otherwise this does nothing.
     */
    public void refreshMagicAudio() {
        if (isMagicAudioV18()) PlayerController.getInstance().updateServerList();
    }

    /**
     * True only when this uuid matches the current renderer uuid, ignoring case, and the stored
     * version is at least 12. The version read is the app-wide value, not one looked up by
     * rendererUuid. For example, version 15 passes here but fails isMagicAudioV18.
     */
    public boolean isMagicAudioV12() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        String currentRenderer = appSettings.currentRendererUUID.getValue();
        return (currentRenderer != null)
                && currentRenderer.equalsIgnoreCase(rendererUuid)
                && (appSettings.getRendererMagicAudioVersion() >= 12);
    }

    public boolean isMagicAudioV18() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        String currentRenderer = appSettings.currentRendererUUID.getValue();
        return (currentRenderer != null)
                && currentRenderer.equalsIgnoreCase(rendererUuid)
                && (appSettings.getRendererMagicAudioVersion() >= 18);
    }

    /**
     * Posts true only for the current renderer (a case-insensitive match). For any other uuid, or
     * when there is no current renderer, observers hear nothing. postValue lets this run from any
     * thread.
     */
    public void notifyRendererChanged() {
        String currentRenderer = ConfigManager.getInstance().getAppSettings().currentRendererUUID.getValue();
        if ((currentRenderer != null)
                && (currentRenderer.equalsIgnoreCase(rendererUuid))) {
            renderersChangedLiveData.postValue(true);
        }
    }

    public void openRendererAbout() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_ABOUT);
    }

    public void openRendererSettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
    }

    /**
     * The user agreed: the current renderer goes back to its factory settings.
     */
    public void confirmFactoryReset() {
        // TextUtils.equals is case-sensitive, unlike the equalsIgnoreCase checks above, and it
        // treats two nulls as equal.
        if (TextUtils.equals(ConfigManager.getInstance().getAppSettings().getRendererUUID(), rendererUuid)) {
            PlayerController.getInstance().controller.resetMagicAudioFirmware(0);
            AppStateViewModel.getInstance().requestSettingsRoot();
        }
    }

    public void openReleaseNotes() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        AppStateViewModel.getInstance().requestSettingsRoot();
        // Joins the release-note base and the renderer version with '#'. For example, base "B" and
        // version "2.1" give "B#2.1", which goes to setSearchQuery after the settings root is
        // requested.
        String url = String.format("%s#%s", appSettings.getReleaseNoteUrl(), PlayerController.getInstance().getRendererControl().getVersion());
        AppStateViewModel.getInstance().setSearchQuery(url);
    }

    public void restartRendererScan() {
        // The network stop and navigation happen now. The full refresh follows 2000 ms later on
        // the main thread.
        PlayerController.getInstance().stopRendererScan();
        AppStateViewModel.getInstance().requestSettingsRoot();
        mainHandler.postDelayed(RendererViewModel::refreshAllRenderers, 2000);
    }

    public void setRendererNames(String rendererNames) {
        rendererNamesText = rendererNames;
    }

    public void setRendererUuid(String rendererUuid) {
        this.rendererUuid = rendererUuid;
    }

    /**
     * A null choice is ignored. The value is stored for this uuid and sent to the player only when
     * this uuid exactly equals the current renderer uuid; otherwise nothing happens.
     */
    public void setRendererPublicDns(Boolean useDns) {
        if (useDns != null) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            if (TextUtils.equals(appSettings.getRendererUUID(), rendererUuid)) {
                appSettings.setRendererPublicDNS(rendererUuid, useDns);
                PlayerController.getInstance().setPublicDNS(useDns);
            }
        }
    }
}
