/*
 * Backs the main settings screen, where most methods read or write one AppSettings value obtained
 * from ConfigManager. loadRendererState and loadServerState build the renderer and server entries
 * shown on the screen and apply any name override held in AppSettings. loadRendererState also
 * records rendererUuid and registers a device-name callback whose results fill rendererNameMap.
 * openRendererOption later reads both of these to title the renderer option page. All navigation
 * goes through the AppStateViewModel singleton, and most setters ignore null so that a missing UI
 * value leaves the stored one in place.
 */
package app.settings4;

import android.os.SystemClock;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;

import app.history.AppSettings;
import app.data.ExpiringToken;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings3.ServerDetector;

public class SettingsViewModel extends ViewModel {

    /**
     * Uuid of the renderer last loaded by loadRendererState. It is null when the last renderer was
     * in standby or had no server uuid.
     */
    public String rendererUuid;
    /**
     * Maps a uuid to a name. rememberRendererName fills it and openRendererOption reads it,
     * looking up by the exact rendererUuid string.
     */
    public final HashMap<String, String> rendererNameMap = new HashMap<>();

    /**
     * A name is stored only when its uuid matches rendererUuid, ignoring case. So a callback from
     * an earlier load stores nothing once rendererUuid has changed or been cleared to null.
     */
    private void rememberRendererName(String uuid, String name) {
        if (rendererUuid != null && rendererUuid.equalsIgnoreCase(uuid))
            rendererNameMap.put(uuid, name);
    }

    public Boolean getPlaylistConfirmClear() {
        return ConfigManager.getInstance().getAppSettings().getPlaylistConfirmClear();
    }

    public app.settings3.DeviceInfo loadRendererState() {
        app.settings3.DeviceInfo renderer = new app.settings3.DeviceInfo();
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // In standby, an empty DeviceInfo is returned and rendererUuid is cleared, so a later
        // openRendererOption titles its page with null.
        if (appSettings.isLastUpnpRendererStandby()) {
            rendererUuid = null;
            return renderer;
        }

        PlayerController player = PlayerController.getInstance();
        renderer.server = player.getCurrentServer();
        renderer.name = player.getCurrentServerName();
        if (renderer.server != null && renderer.server.uuid != null) {
            String uuid = renderer.server.uuid;
            // The callback captures the local uuid, so the name is keyed by the renderer loaded
            // now, not by whatever rendererUuid holds when the name arrives.
            player.setDeviceNameCallback(0, name -> rememberRendererName(uuid, name));
            rendererUuid = uuid;

            ExpiringToken rename = appSettings.rendererOverrideName.getValue();
            // A stored override replaces the displayed name only when its key matches this uuid;
            // otherwise the player's server name stays.
            if (rename != null && rename.matchesKey(uuid)) renderer.name = rename.token;
        } else
            rendererUuid = null;

        return renderer;
    }

    public Integer getSearchMode() {
        return ConfigManager.getInstance().getAppSettings().getSearchMode();
    }

    public ServerDetector loadServerState() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        ServerDetector server = new ServerDetector();
        // In offline mode the stored device for the saved server uuid is used, except that a USB
        // server becomes null and skips the rest. Online, the player's current media server is
        // used instead.
        if (appSettings.serverIsOfflineMode()) {
            server.device = appSettings.loadServerDevice(appSettings.getServerUUID());
            if (server.isUsbServer()) server.device = null;
        } else {
            server.device = PlayerController.getInstance().getMediaServer();
        }

        if (server.device != null) {
            ExpiringToken rename = appSettings.serverOverrideName.getValue();
            if (rename != null && rename.matchesKey(server.device.uuid)) {
                // The override token is written into the version field of the object returned by
                // copy(), and server.device is then replaced by that object.
                DeviceInfo clone = server.device.copy();
                clone.version = rename.token;
                server.device = clone;
            }

            // Both follow-up requests need a Lumin server. The firmware check also needs a vendor
            // server, and the database download needs a server database version. They run each
            // time this method is called with a device.
            if (PlayerController.getInstance().isVendorServer() && server.isLumin())
                PlayerController.getInstance().checkServerFirmware();
            if (PlayerController.getInstance().hasServerDbVersion() && server.isLumin())
                PlayerController.getInstance().downloadServerDatabase();
        }
        return server;
    }

    public Boolean getArtworkShadow() {
        return ConfigManager.getInstance().getAppSettings().getArtworkShadow();
    }

    public Boolean getShowBackButtonLayout() {
        return ConfigManager.getInstance().getAppSettings().getShowBackButtonLayout();
    }

    public Boolean getPlaylistShowTrackNum() {
        return ConfigManager.getInstance().getAppSettings().getPlaylistShowTrackNum();
    }

    public Boolean getTabletUI() {
        return ConfigManager.getInstance().getAppSettings().getTabletUI();
    }

    public Boolean getTrackGroupingMode() {
        return ConfigManager.getInstance().getAppSettings().getTrackGroupingMode();
    }

    /**
     * Starts the renderer download and stamps setDevPicVersion with elapsedRealtime, the monotonic
     * milliseconds since boot, so each call stores a larger value than the last.
     */
    public void refreshDevPicVersion() {
        PlayerController.getInstance().startRendererDownload();
        ConfigManager.getInstance().getAppSettings().setDevPicVersion(SystemClock.elapsedRealtime());
    }

    public void openAboutSettings() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_ABOUT);
    }

    /**
     * Only requests the settings root; no setting is read or written here.
     */
    public void refreshSettings() {
        AppStateViewModel.getInstance().requestSettingsRoot();
    }

    public void openRendererList() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_RENDERER_LIST);
    }

    public void openRendererOption() {
        // The page title carries the renderer uuid and the subtitle carries its remembered name.
        // The subtitle stays null until the name callback has stored an entry for that uuid.
        AppStateViewModel.NavigationTarget nav = new AppStateViewModel.NavigationTarget(AppStateViewModel.SettingsScreen.SETTING_RENDERER_OPTION);
        nav.title = this.rendererUuid;
        nav.subtitle = this.rendererNameMap.get(rendererUuid);
        AppStateViewModel.getInstance().openNavigation(nav);
    }

    public void openServerList() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_SERVER_LIST);
    }

    public void openServerOption() {
        AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_SERVER_OPTION);
    }

    /**
     * From here on, the setters share one pattern: a null argument is ignored, and any other value
     * goes straight to the matching AppSettings setter.
     */
    public void setArtistSecondarySort(Integer artistSort) {
        if (artistSort != null)
            ConfigManager.getInstance().getAppSettings().setArtistSecondarySort(artistSort);
    }

    public void setArtworkAlignment(Integer halign) {
        if (halign != null)
            ConfigManager.getInstance().getAppSettings().setArtworkAlignment(halign);
    }

    public void setAutoLockScreen(Integer screen) {
        if (screen != null)
            ConfigManager.getInstance().getAppSettings().setAutoLockScreen(screen);
    }

    public void setColorTheme(Integer theme) {
        if (theme != null)
            ConfigManager.getInstance().getAppSettings().setColorTheme(theme);
    }

    public void setComposerTab(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setComposerTab(enable);
    }

    public void setDirectPlay(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setDirectPlay(enable);
    }

    public void setDoubleTapPlaylist(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setDoubleTapPlaylist(enable);
    }

    public void setFollowNowPlaying(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setFollowNowPlaying(enable);
    }

    public void setFullScreenAlbumDisplayMode(Integer mode) {
        if (mode != null)
            ConfigManager.getInstance().getAppSettings().setFullScreenAlbumDisplayMode(mode);
    }

    public void setGroupAlbumByArtistType(Integer type) {
        if (type != null)
            ConfigManager.getInstance().getAppSettings().setGroupAlbumByArtistType(type);
    }

    public void setGroupByAlbumInPlaylist(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setGroupByAlbumInPlaylist(enable);
    }

    public void setSteamIconLocation(Integer location) {
        if (location != null)
            ConfigManager.getInstance().getAppSettings().setSteamIconLocation(location);
    }

    public void setIndexBar(Integer mode) {
        if (mode != null)
            ConfigManager.getInstance().getAppSettings().setIndexBar(mode);
    }

    public void setMusicPanelAtBottom(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setMusicPanelAtBottom(enable);
    }

    public void setPlayNow(Boolean enable) {
        if (enable != null)
            ConfigManager.getInstance().getAppSettings().setPlayNow(enable);
    }

    /**
     * Passes the argument to AppSettings as given, null included.
     */
    public void setPlayWithAlbum(Integer resumeAlbum) {
        ConfigManager.getInstance().getAppSettings().setPlayWithAlbum(resumeAlbum);
    }

    public void setPlaylistConfirmClear(Boolean clearConfirm) {
        if (clearConfirm != null)
            ConfigManager.getInstance().getAppSettings().setPlaylistConfirmClear(clearConfirm);
    }

    public void setSearchMode(Integer searchMode) {
        if (searchMode != null)
            ConfigManager.getInstance().getAppSettings().setSearchMode(searchMode);
    }

    public void setArtworkShadow(Boolean shadowed) {
        if (shadowed != null)
            ConfigManager.getInstance().getAppSettings().setArtworkShadow(shadowed);
    }

    public int getArtistSecondarySort() {
        return ConfigManager.getInstance().getAppSettings().getArtistSecondarySort();
    }

    public void setShowBackButtonLayout(Boolean showBackButton) {
        if (showBackButton != null)
            ConfigManager.getInstance().getAppSettings().setShowBackButtonLayout(showBackButton);
    }

    public Integer getArtworkAlignment() {
        return ConfigManager.getInstance().getAppSettings().getArtworkAlignment();
    }

    public void setPlaylistShowTrackNum(Boolean trackNumber) {
        if (trackNumber != null)
            ConfigManager.getInstance().getAppSettings().setPlaylistShowTrackNum(trackNumber);
    }

    public Integer getAutoLockScreen() {
        return ConfigManager.getInstance().getAppSettings().getAutoLockScreen();
    }

    public void setTabletUI(Boolean tabletUI) {
        if (tabletUI != null) {
            // The settings root is requested before the tablet setting is stored.
            AppStateViewModel.getInstance().requestSettingsRoot();
            ConfigManager.getInstance().getAppSettings().setTabletUI(tabletUI);
        }
    }

    public Integer getColorTheme() {
        return ConfigManager.getInstance().getAppSettings().getColorTheme();
    }

    public void setTrackGroupingMode(Boolean enableGroup) {
        if (enableGroup != null) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            // The old value is read before the write so that a change can be detected. For
            // example, stored true and new false posts isSeeking true, while setting true again
            // posts nothing.
            boolean wasGrouping = appSettings.getTrackGroupingMode();
            appSettings.setTrackGroupingMode(enableGroup);
            if (wasGrouping != enableGroup)
                AppStateViewModel.getInstance().isSeeking.postValue(true);
        }
    }

    public Boolean getComposerTab() {
        return ConfigManager.getInstance().getAppSettings().getComposerTab();
    }

    public Boolean getDirectPlay() {
        return ConfigManager.getInstance().getAppSettings().getDirectPlay();
    }

    public Boolean getDoubleTapPlaylist() {
        return ConfigManager.getInstance().getAppSettings().getDoubleTapPlaylist();
    }

    public Boolean getFollowNowPlaying() {
        return ConfigManager.getInstance().getAppSettings().getFollowNowPlaying();
    }

    public Integer getFullScreenAlbumDisplayMode() {
        return ConfigManager.getInstance().getAppSettings().getFullScreenAlbumDisplayMode();
    }

    public Integer getGroupAlbumByArtistType() {
        return ConfigManager.getInstance().getAppSettings().getGroupAlbumByArtistType();
    }

    public Boolean getGroupByAlbumInPlaylist() {
        return ConfigManager.getInstance().getAppSettings().getGroupByAlbumInPlaylist();
    }

    public Integer getSteamIconLocation() {
        return ConfigManager.getInstance().getAppSettings().getSteamIconLocation();
    }

    public Integer getIndexBar() {
        return ConfigManager.getInstance().getAppSettings().getIndexBar();
    }

    public Boolean getMusicPanelAtBottom() {
        return ConfigManager.getInstance().getAppSettings().getMusicPanelAtBottom();
    }

    public Boolean getPlayNow() {
        return ConfigManager.getInstance().getAppSettings().getPlayNow();
    }

    public Integer getPlayWithAlbum() {
        return ConfigManager.getInstance().getAppSettings().getPlayWithAlbum();
    }
}
