/*
 * Backs the server settings screens. It reads and writes per-server options in ConfigManager's
 * AppSettings keyed by serverUuid, forwards changes to the PlayerController singleton, and signals
 * the UI through MutableLiveData flags and AppStateViewModel navigation. serverUuid stays null
 * until setServerUuid runs, which loadServerInfo does with the stored server while it fetches the
 * custom name and URL asynchronously. Most device checks fall back from the player's current
 * renderer to the device stored for serverUuid. A MinimServer rescan is a plain-text POST, tried
 * first one port below the device URL's port and otherwise at the host of an album art URL found
 * by a content search.
 */
package app.settings4;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.ExpiringToken;
import app.data.IntCallback;
import app.data.ResultCallback;
import app.history.AppSettings;
import app.library.model.MediaItem;
import app.log.FileUtils;
import app.log.Logger;
import app.log.PackageUtils;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.ProcessState;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings3.ServerDetector;

import com.drataro.upnpcontroller.data.EBrowseSort;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ServerSettingViewModel extends ViewModel {
    /**
     * Matched case-insensitively against DeviceInfo.model to decide whether the MinimServer-only
     * rescan applies.
     */
    public final String minimServerType = "MinimServer";
    public final static String TAG = "r1.c0";

    /**
     * Signals for observers. Each Boolean flag is posted only with true and carries no data, while
     * serverUuidChanged and serverUrlChanged carry the new value. postValue lets the callbacks and
     * background threads below set them.
     */
    public MutableLiveData<Boolean> settingsUpdated = new MutableLiveData<>();
    public MutableLiveData<Boolean> customNameChanged = new MutableLiveData<>();
    public MutableLiveData<String> serverUuidChanged = new MutableLiveData<>();
    public MutableLiveData<String> serverUrlChanged = new MutableLiveData<>();
    public MutableLiveData<Boolean> portInvalid = new MutableLiveData<>();
    public MutableLiveData<Boolean> refreshRequested = new MutableLiveData<>();
    public MutableLiveData<Boolean> clearRequested = new MutableLiveData<>();

    /**
     * serverUuid selects which server's stored settings every getter and setter touches.
     * customName caches the device's custom name and is reset to null whenever serverUuid changes.
     */
    public String serverUuid;
    public String serverUrl;
    public String customName;

    /**
     * Precedence is the cached customName, then a serverOverrideName token whose key matches the
     * device UUID, then the device's version field. The device is the player's current renderer
     * or, only in offline mode, the stored device for serverUuid; with no device the result is
     * null.
     */
    public String getServerName()              {
        if(this.customName != null){
            return this.customName;
        }

        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        PlayerController player = PlayerController.getInstance();
        DeviceInfo info = player.getCurrentRenderer();
        if(info == null && settings.serverIsOfflineMode()){
            info = settings.loadServerDevice(serverUuid);
        }

        final ExpiringToken overrideName = settings.serverOverrideName.getValue();
        if(overrideName != null && info != null && overrideName.matchesKey(info.uuid)){
            return overrideName.token;
        }

        return info != null ? info.version :  null;
    }

    public void setServerName(String name) {
        // An empty or null name stores nothing but still posts customNameChanged, loading and
        // settingsUpdated.
        if(TextUtils.isEmpty(name)){
            customNameChanged.postValue(true);
        }
        else if(!name.equals(customName)) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();

            final String serverUUID = settings.getServerUUID();
            // The name is applied only when PackageUtils.isSame matches this serverUuid with the
            // stored current server; otherwise it is dropped, though loading and settingsUpdated
            // are still posted below.
            if (PackageUtils.isSame(this.serverUuid, serverUUID)) {
                this.customName = name;
                PlayerController player = PlayerController.getInstance();
                player.setServerCustomName(name);
                this.customNameChanged.postValue(true);
                // The override token keyed by serverUuid lets getServerName return this name for
                // the matching device even after customName is reset.
                settings.serverOverrideName.postValue(new ExpiringToken(this.serverUuid, name));
            }
        }
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.loading.postValue(true);
        this.settingsUpdated.postValue(true);

    }

    public Boolean getNetworkLedEnabled() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.getServerNetworkLEDEnable(this.serverUuid);
    }

    public void setNetworkLedEnabled(Boolean enabled) {
        if(enabled != null){
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.setServerNetworkLEDEnable(serverUuid, enabled);

            PlayerController player = PlayerController.getInstance();
            player.setNetworkLedEnable(enabled);
        }
    }

    /**
     * A value set within the last refreshTimeoutMs is returned from memory; otherwise the stored
     * value is read. Example: a value of 40 set at time t reads as 40 from memory at t+2000 ms,
     * but at t+4000 ms the stored value is read.
     */
    public Integer getBrightness() {
        if(isBrightnessFresh(brightnessTime)) {
            return brightness;
        }

        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.getServerFPBrightness(this.serverUuid);
    }

    public void setBrightness(Integer value) {
        if(value != null){
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.setServerFPBrightness(this.serverUuid, value);

            this.brightness = value;
            // elapsedRealtime is monotonic, so wall-clock changes do not affect the freshness
            // window.
            this.brightnessTime = SystemClock.elapsedRealtime();

            PlayerController player = PlayerController.getInstance();
            player.setFrontPanelBrightness(value);
        }
    }

    public void openServerAbout() {
        // The about screen receives serverUuid as its title and serverUrl as its subtitle.
        AppStateViewModel.NavigationTarget settings = new AppStateViewModel.NavigationTarget(AppStateViewModel.SettingsScreen.SETTING_SERVER_ABOUT);
        settings.title = this.serverUuid;
        settings.subtitle = this.serverUrl;

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openNavigation(settings);
    }

    /**
     * Writes both the global remote-mode flag and a per-server copy under REMOTE_SETTING_ENABLE.
     */
    public void setRemoteModeEnabled(boolean b) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setServerIsEnableRemoteMode(b);
        settings.setServerBoolean(serverUuid, "REMOTE_SETTING_ENABLE", b);
    }

    public void setSmbEnabled(boolean b) {
        PlayerController player = PlayerController.getInstance();
        player.setSmbEnable(b);
    }

    public String getRemoteHost() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.getServerString(serverUuid, "REMOTE_SETTING_HOST", "");
    }

    public void setRemoteHost(String value) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setServerString(serverUuid, "REMOTE_SETTING_HOST", value);

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.loading.postValue(true);
        this.settingsUpdated.postValue(true);
    }

    /**
     * A stored port wins, with -1 meaning none is stored. Otherwise the port is read from the
     * current renderer's serialNumber taken as a URL, which gives "-1" when that URL has no
     * explicit port. With no renderer, an empty serialNumber or a parse error, "0" is returned.
     * Example: a serialNumber at port 9790 yields "9790".
     */
    public String getRemotePort() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int port = settings.getServerInt(serverUuid, "REMOTE_SETTING_PORT", -1);
        if(port != -1){
            return String.valueOf(port);
        }

        PlayerController player = PlayerController.getInstance();
        DeviceInfo info = player.getCurrentRenderer();
        if(info != null && !TextUtils.isEmpty(info.serialNumber)) {
            try {
                URL url = new URL(info.serialNumber);
                return String.valueOf(url.getPort());
            }
            catch (Exception e){
                Logger.error(TAG, e.toString());
            }
        }

        return "0";
    }

    /**
     * The port is stored only when it parses and lies in the accepted range. A non-number or
     * out-of-range value stores nothing and posts portInvalid after the usual loading and
     * settingsUpdated signals. Example: "8080" is stored, while "abc" and "-5" post portInvalid.
     */
    public void setRemotePort(String value) {
        boolean success = false;
        int port = 0;
        try{
            port = Integer.parseInt(value);
            if(port >= 0 && port <=25535) {
                AppSettings settings = ConfigManager.getInstance().getAppSettings();
                settings.setServerInt(serverUuid, "REMOTE_SETTING_PORT", port);

                success = true;
            }
        }
        catch (NumberFormatException e){
            Logger.warn(TAG, e.toString());
        }

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.loading.postValue(true);
        this.settingsUpdated.postValue(true);

        if(!success) {
            this.portInvalid.postValue(true);
        }
    }

    public boolean isAutoCheckFirmware() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.getServerAutoCheckFirmware(serverUuid);
    }

    /**
     * A null value is ignored. The stored value is read before it is overwritten, so the player's
     * firmware check starts or stops only when the setting actually changes.
     */
    public void setAutoCheckFirmware(Boolean value) {
        if(value != null){
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            boolean oldValue = settings.getServerAutoCheckFirmware(serverUuid);
            settings.setServerAutoCheckFirmware(serverUuid, value);

            PlayerController player = PlayerController.getInstance();
            if (value != oldValue) {
                if (value) {
                    player.getServerControl().startFirmwareCheck();
                } else {
                    player.getServerControl().stopFirmwareCheck();
                }
            }
        }
    }

    public void requestRefresh() {
        this.refreshRequested.postValue(true);
    }

    // action
    public void requestReset() {
        this.clearRequested.postValue(true);
    }

    public void clearServerIndex() {
        final PlayerController player = PlayerController.getInstance();
        // Index files are cleared only while no server database is being built. The index is a
        // subfolder named by serverUuid. The settings root is requested either way.
        if(!player.isServerDbProcessing()) {
            final AppSettings settings = ConfigManager.getInstance().getAppSettings();
            File folder = new File(FileUtils.getStorageFile(settings.getContext(), "server_index"), serverUuid);
            FileUtils.clearDirectory(folder);

            // The player's server state is refreshed only after the index folder has been cleared.
            player.refreshServerState(true);
        }

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.requestSettingsRoot();
    }

    // Requests the current server details from the device, then selects the stored server
    public void loadServerInfo() {
        PlayerController player = PlayerController.getInstance();
        // Device fetches happen only while the server is connected. The stored UUID is applied
        // afterwards either way.
        if (player.isServerConnected()) {
            // Both fetches answer through callbacks that post their own changes, so the name and
            // URL may arrive after this method returns.
            player.fetchServerCustomName(name -> onCustomNameLoaded(name));
            player.fetchServerUrl(0, url -> onServerUrlLoaded(url));
            // The SMB, firmware and database requests are sent only when the capability checks
            // below report support for them.
            if (isNetworkScanEnabled()) {
                player.requestSmbEnable();
            }
            if (canUpdateFirmware()) {
                player.requestFirmwareState();
            }
            if (canUpdateDatabase()) {
                player.requestDatabaseState();
            }
        }

        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        String serverUUID = settings.getServerUUID();
        // A null stored UUID leaves serverUuid unchanged; an empty one makes setServerUuid open
        // the server option screen.
        if (serverUUID != null) {
            setServerUuid(serverUUID);
        }
    }

    private void onCustomNameLoaded(String name) {
        // TextUtils.equals treats two nulls as equal, so observers are notified only when the name
        // actually changes.
        if (!TextUtils.equals(this.customName, name)) {
            this.customName = name;
            this.customNameChanged.postValue(true);
        }
    }

    private void onServerUrlLoaded(String url) {
        this.serverUrl = url;
        this.serverUrlChanged.postValue(url);
    }

    /**
     * An empty or null uuid opens the server option screen and keeps the current serverUuid. A
     * different uuid replaces it, notifies observers and drops the cached customName; the same
     * uuid does nothing.
     */
    public void setServerUuid(String uuid) {
        if(TextUtils.isEmpty(uuid)){
            AppStateViewModel app = AppStateViewModel.getInstance();
            app.openSettings(AppStateViewModel.SettingsScreen.SETTING_SERVER_OPTION);
        }
        else if (serverUuid == null || !serverUuid.equals(uuid)) {
            serverUuid = uuid;
            serverUuidChanged.postValue(uuid);
            customName = null;
        }
    }

    /**
     * isOnline, isOnlineMode and isServerOnline each return the inverse of the stored offline-mode
     * flag.
     */
    public boolean isOnline() {
        return !ConfigManager.getInstance().getAppSettings().serverIsOfflineMode();
    }

    /**
     * True only in offline mode with remote mode off.
     */
    public boolean isOfflineOnly() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.serverIsOfflineMode() && !settings.serverIsEnableRemoteMode();
    }

    public boolean isOnlineMode() {
        return !ConfigManager.getInstance().getAppSettings().serverIsOfflineMode();
    }

    public boolean isServerOnline() {
        return !ConfigManager.getInstance().getAppSettings().serverIsOfflineMode();
    }

    public boolean isConnected() {
        PlayerController player = PlayerController.getInstance();
        return player.isServerConnected();
    }

    public boolean isRemoteModeEnabled() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.serverIsEnableRemoteMode();
    }

    public boolean isSearchEnabled() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.getServerSearchOnOff();
    }

    public void setSearchEnabled(boolean enabled) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setServerSearchOnOff(enabled);
    }

    public boolean isSmbEnabled() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        return settings.isServerSMBEnable() == Boolean.TRUE;
    }

    public boolean hasSharedFolder() {
        PlayerController player = PlayerController.getInstance();
        return !TextUtils.isEmpty(player.getCurrentInputName());
    }

    public boolean hasServerUrl() {
        return !TextUtils.isEmpty(serverUrl);
    }

    /**
     * The device is the player's current renderer or, when there is none, the stored device for
     * serverUuid. isUsbServer, canUpdateFirmware and canUpdateDatabase use the same fallback and
     * return false when no device is found.
     */
    public boolean isMinimServer() {
        PlayerController player = PlayerController.getInstance();
        DeviceInfo info = player.getCurrentRenderer();
        if(info == null) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            info = settings.loadServerDevice(serverUuid);
        }

        return info != null && minimServerType.equalsIgnoreCase(info.model);
    }

    public boolean isUsbServer() {
        PlayerController player = PlayerController.getInstance();
        DeviceInfo info = player.getCurrentRenderer();
        if(info == null) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            info = settings.loadServerDevice(serverUuid);
        }
        if(info == null)
            return false;

        ServerDetector detector = new ServerDetector(info);
        return detector.isUsbServer();
    }

    public boolean isAutoScanEnabled()     { return PlayerController.getInstance().isServerRescanSupported(); }

    public boolean isNetworkScanEnabled()     { return PlayerController.getInstance().isServerSmbSupported(); }

    /**
     * Requires both that the player reports a vendor server and that ServerDetector.isLumin is
     * true for the device.
     */
    public boolean canUpdateFirmware() {
        PlayerController player = PlayerController.getInstance();
        if(!player.isVendorServer())
            return false;

        DeviceInfo info = player.getCurrentRenderer();
        if(info == null) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            info = settings.loadServerDevice(serverUuid);
        }
        if(info == null)
            return false;

        ServerDetector detector = new ServerDetector(info);
        return detector.isLumin();
    }

    /**
     * Requires both a server database version from the player and ServerDetector.isPixelMagic
     * being true for the device.
     */
    public boolean canUpdateDatabase() {
        PlayerController player = PlayerController.getInstance();
        if(!player.hasServerDbVersion())
            return false;

        DeviceInfo info = player.getCurrentRenderer();
        if(info == null) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            info = settings.loadServerDevice(serverUuid);
        }
        if(info == null)
            return false;

        ServerDetector detector = new ServerDetector(info);
        return detector.isPixelMagic();
    }

    public void openServerOptions() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openSettings(AppStateViewModel.SettingsScreen.SETTING_SERVER_OPTION);
    }

    // ui actions
    public void deleteServer() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();

        // A USB server is never deleted. If it is the stored server, the view goes to root, a
        // reload is requested and browsing resets to UPnP. The method returns either way. Only
        // otherwise is the database wiped on a background thread.
        if(isUsbServer()){
            if(TextUtils.equals(this.serverUuid, settings.getServerUUID())) {
                AppStateViewModel app = AppStateViewModel.getInstance();
                app.requestSettingsRoot();

                settings.reloadServerDataEvent.postValue(serverUuid);
                app.browseSort.postValue(EBrowseSort.UPNP); // ->browse At root
            }
            return;
        }

        // 1. Set boolean state to view deleting
        settings.setServerDBProcessing(true);
        settings.setCurrentServerDBState(ProcessState.STATE_DELETING);

        // 2. Async delete server database
        new Thread(() -> clearServerDatabase(settings)).start();

        // Navigation and the lock are posted right away, without waiting for the background
        // deletion.
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.requestSettingsRoot();
        app.isLocked.postValue(true);

        // Half a second later, on the main thread, resetBrowseSort sends browsing back to the UPnP
        // root.
        mainHandler.postDelayed(ServerSettingViewModel::resetBrowseSort, 500);
    }

    public static void resetBrowseSort() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.browseSort.postValue(EBrowseSort.UPNP); // -> at root
    }

    public void forgetServer() {
        PlayerController player = PlayerController.getInstance();
        Runnable run = () -> clearServerUuid();
        // clearServerUuid is handed to deleteDatabase rather than called here. Navigation and the
        // lock are posted immediately.
        player.deleteDatabase(this.serverUuid, run);

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.requestSettingsRoot();
        app.isLocked.postValue(true);
    }

    /**
     * Leaves the stored server UUID null, which loadServerInfo then skips when it selects a
     * server.
     */
    public static void clearServerUuid() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setServerUUID(null);
    }

    /**
     * Rescans only while connected; when disconnected nothing happens, not even navigation.
     */
    public void clearServerCache() {
        PlayerController player = PlayerController.getInstance();
        if(isConnected()) {
            player.rescanServer();

            AppStateViewModel app = AppStateViewModel.getInstance();
            app.requestSettingsRoot();
        }
    }

    /**
     * Only a MinimServer is rescanned, starting on the remote-mode path; other servers get no
     * action and no navigation.
     */
    public void rescanMinimServer() {
        if (isMinimServer()) {
            startRemoteSearch();

            AppStateViewModel app = AppStateViewModel.getInstance();
            app.requestSettingsRoot();
        }
    }

    /**
     * Runs on the thread started by deleteServer. In order, it drops the server's stored table,
     * posts isFavorite, stops conversion, waits for background processing and clears album art. It
     * then deletes the database with reloadLibrary as the callback, so the server is reselected
     * afterwards.
     */
    private void clearServerDatabase(AppSettings settings) {
        // Clear data table
        settings.clearAll("server_index" + serverUuid);

        AppStateViewModel app = AppStateViewModel.getInstance();
        app.isFavorite.postValue(true);

        final PlayerController player = PlayerController.getInstance();
        player.stopConversion();

        // Wait for background processing to end, checking at most 10 times
        int count = 10;
        // Up to 10 sleeps of 500 ms, so the wait ends after about 5 seconds even if processing
        // continues; an interrupt is printed and counting goes on.
        while (settings.isServerDBBackgroundProcessing()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count--;

            if (count <= 0) break;
        }

        Logger.debug(TAG, "pressConfirmReloadLibrary Thread check Processing end");

        // Delete pre-fetched album art
        final String renderer_uuid = this.serverUuid;
        File folder = new File(settings.getAlbumArtFolder(renderer_uuid));
        FileUtils.clearDirectory(folder);

        Runnable run = () -> reloadLibrary(renderer_uuid);
        player.deleteDatabase(renderer_uuid, run);
    }

    public static void reloadLibrary(String renderer_uuid) {
        PlayerController player = PlayerController.getInstance();
        player.reselectServer(renderer_uuid, true);
    }

    /* server rescan */
    public final long refreshTimeoutMs = 3500;
    /**
     * Brightness cache for getBrightness. A brightnessTime of 0 means never set, and
     * refreshTimeoutMs bounds how long the cached value is preferred.
     */
    public int brightness = 0;
    public long brightnessTime = 0;
    /**
     * Bound to the main looper, so delayed tasks such as resetBrowseSort run on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A non-positive time is never fresh. Example: saved at 10000 ms and checked at 12000 ms gives
     * 2000 < 3500, so fresh; at 14000 ms it is stale.
     */
    public final boolean isBrightnessFresh(long savedAtMs) {
        if (savedAtMs <= 0) return false;
        return (SystemClock.elapsedRealtime() - savedAtMs) < refreshTimeoutMs;
    }

    public final void startRemoteSearch() {
        searchServer(null, 0, true);
    }

    private void onRescanResponse(DeviceInfo device, int responseCode) {
        // A response code of 300 or more counts as failure and falls back to the album-art search
        // with the retry count at 0.
        if (responseCode >= 300) searchServer(device, 0,false);
    }

    private void onRescanError(DeviceInfo device, Exception e) {
        searchServer(device, 0,false);
    }

    /**
     * Both paths apply only to a MinimServer device. Remote mode posts to the device URL's host
     * one port below its own, and any failure switches to the non-remote path. The non-remote path
     * searches for one audio item and rescans at the host and port of its album art URL, retrying
     * up to MAX_SEARCH_TRY times. If selected_device is no longer the current device, the search
     * stops.
     */
    public final void searchServer(DeviceInfo selected_device, int retry_count, boolean remote_mode) {
        PlayerController playerController = PlayerController.getInstance();
        DeviceInfo current_device = playerController.getCurrentRenderer();
        if (current_device == null) {
            // if device from setting, get from local persisted
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            current_device = settings.loadServerDevice(serverUuid);
        }

        // only search for Mini Server
        if (current_device != null && minimServerType.equalsIgnoreCase(current_device.model)) {
            // stop if the requested device is no longer the current one
            if (selected_device != null && !TextUtils.equals(selected_device.uuid, current_device.uuid)) {
                return;
            }

            if (remote_mode) {
                try {
                    URL url = new URL(current_device.serialNumber);
                    // Example: a device URL at port 9791 gives the same protocol and host at port
                    // 9790 with an empty path. A URL without an explicit port gives -2, which the
                    // URL constructor rejects, so the catch below switches to the non-remote path.
                    url = new URL(url.getProtocol(), url.getHost(), url.getPort()-1 ,"");

                    DeviceInfo finalSelected_device = current_device;
                    IntCallback callback = (responseCode) -> {
                        onRescanResponse(finalSelected_device, responseCode);
                    };
                    ResultCallback<Exception> e_callback = (error) -> {
                        onRescanError(finalSelected_device, error);
                    };
                    startRescan(url, callback, e_callback);
                } catch (MalformedURLException exception) {
                    exception.printStackTrace();
                    searchServer(current_device, 0, false);
                }
            } else {
                // get album art url
                ResultCallback callback = (album_art) -> rescanAtHost((String) album_art);
                DeviceInfo finalSelected_device1 = current_device;
                // Asks container "0" for at most one item (start 0, count 1) whose UPnP class
                // derives from object.item.audioItem.
                playerController.searchContent("0",  "(upnp:class derivedfrom \"object.item.audioItem\")", 0, 1,
                        (ResultCallback<ArrayList>) (content) -> onSearchResults(callback, retry_count, finalSelected_device1, content));
            }
        }
    }


    /**
     * Uses the first result's imageUrl. An empty or null list, or a missing image, searches again
     * with the count raised by one while it is below MAX_SEARCH_TRY, so a start at 0 runs at most
     * four searches.
     */
    private void onSearchResults(ResultCallback callback, int retry_count, DeviceInfo selected_device, ArrayList berResults) {
        if (berResults != null && !berResults.isEmpty()) {
            MediaItem item = (MediaItem) berResults.get(0);
            String album_art = item.imageUrl;
            if(!TextUtils.isEmpty(album_art)){
                callback.onResult(album_art);
                return;
            }

        }

        if (retry_count < MAX_SEARCH_TRY) searchServer(selected_device, retry_count + 1,false);
    }

    /**
     * Keeps only the protocol, host and port of the album art URL and posts there without
     * callbacks, so the outcome is not acted upon.
     */
    private void rescanAtHost(String album_art) {
        try {
            URL url = new URL(album_art);
            startRescan(new URL(url.getProtocol(), url.getHost(), url.getPort(), ""), null, null);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private static final int MAX_SEARCH_TRY = 3;
    /**
     * Each request runs on its own new thread, and the callbacks are invoked on that thread.
     */
    public final void startRescan(URL url, IntCallback callback, ResultCallback<Exception> e_callback) {
        new Thread(() -> sendRescanRequest(url, callback, e_callback)).start();
    }

    // send rescan request.
    public static void sendRescanRequest(URL url, IntCallback callback, ResultCallback<Exception> e_callback) {
        try {

            String content = "rescan";

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(content.getBytes().length));
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(content);
            wr.flush();
            wr.close();

            // getResponseCode waits for the server's reply. Any exception on the way, I/O errors
            // included, goes to e_callback instead of callback.
            int responseCode = connection.getResponseCode();
            if (callback != null) callback.onResult(responseCode);
        } catch (Exception e) {
            e.printStackTrace();
            if (e_callback != null) {
                e_callback.onResult(e);
            }
        }
    }
}
