package app.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import app.data.ResultCallback;
import app.history.AppSettings;
import app.library.model.MediaItem;
import app.media.MediaConverter;
import app.remote.BitDepthSelection;
import app.remote.DeviceInfo;
import app.remote.DigitalOutput;
import app.remote.DopMode;
import app.remote.FileKind;
import app.remote.PlaybackState;
import app.remote.ProcessState;
import app.remote.RateIndex;
import app.remote.SourceKey;
import app.remote.SourceStatus;
import app.remote.SourceType;
import app.settings.ConfigManager;

import com.plutinosoft.platinum.MediaObject;
import com.velvenia.LuminController;

import java.util.ArrayList;

import upgrade.FirmwareControl;

/**
 * The hub between the screens and the device layer. Screens call the singleton; it hands the work
 * to the PlaybackController that the app's start sets (UpnpService) and keeps AppSettings in step
 * with the selected renderer and media server.
 * <p>
 * In the screens' wording the renderer is the "server" being played on: getCurrentServer returns
 * the current renderer and getCurrentRenderer the current media server (the music library).
 * <p>
 * Work that waits on the network runs on one worker thread, in the order it was posted.
 */
public class PlayerController {
    public static final String TAG = "PlayerController";

    public static PlayerController instance;

    public PlaybackController controller;
    public Handler workerHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True once the controller's network was started by initialize. Later starts only restart the
     * network if it was stopped.
     */
    public volatile boolean started;
    /**
     * The renderer the user chose (or the last one used) until it is found on the network.
     */
    public volatile String pendingRendererUuid;
    /**
     * The string requests waiting for their answer, oldest first; stringAnswers, registered with
     * UpnpService (it holds its callbacks weakly, and drops them when a renderer is selected), hands
     * them out.
     */
    public final ArrayList<ResultCallback<String>> pendingStringCallbacks = new ArrayList<>();
    public volatile boolean stringAnswersRegistered;
    public FirmwareControl rendererControl, serverControl;
    /**
     * The device events' listener; UpnpService holds it only weakly.
     */
    public final DeviceEvents deviceEvents = new DeviceEvents(this);

    public static synchronized PlayerController getInstance() {
        if (instance == null) {
            instance = new PlayerController();
        }
        return instance;
    }

    /**
     * Called once by the app's start with the device layer.
     */
    public void setController(PlaybackController controller) {
        this.controller = controller;
        controller.setPlaybackListener(deviceEvents);
        stringAnswersRegistered = false;
        started = false;
        rendererControl = null;
        serverControl = null;
    }

    public final AppSettings settings() {
        return ConfigManager.getInstance().getAppSettings();
    }

    public final synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public void postRunnable(Runnable runnable) {
        getWorkerHandler().post(runnable);
    }

    /**
     * Drops work still queued from an earlier session and starts the device network: the first
     * call initializes the controller, later ones restart a stopped network.
     */
    public void startNetworkAfresh() {
        Handler handler = getWorkerHandler();
        handler.removeCallbacksAndMessages(null);
        handler.post(this::startNetwork);
    }

    public final void startNetwork() {
        if (!started) {
            started = true;
            controller.initialize();
        } else {
            controller.startNetworkIfNeeded();
        }
        // The last renderer used is selected again as soon as it is seen.
        AppSettings settings = settings();
        if (pendingRendererUuid == null && TextUtils.isEmpty(settings.getRendererUUID())
                && !TextUtils.isEmpty(settings.getLastUpnpRendererUUID())) {
            pendingRendererUuid = settings.getLastUpnpRendererUUID();
        }
        updateDeviceLists();
        applyPendingRenderer();
    }

    /**
     * Discovers again: restarts a stopped network, asks for the device lists and refreshes what
     * the settings keep about them and about the current renderer's services.
     */
    public void refreshRadioSupport() {
        postRunnable(() -> {
            startNetwork();
            controller.refreshServerList();
            if (controller.isRendererSelected()) {
                AppSettings settings = settings();
                settings.setRendererSupportRadio(controller.isRadioSupported());
                settings.setRendererSupportSpotify(controller.isSpotifySupported());
                settings.setRendererSupportTidal(controller.isTidalSupported(), controller.isTidalEnabled());
                settings.setRendererSupportVeltabex(controller.isVeltabexSupported(), controller.isVeltabexEnabled());
                settings.currentRendererSupportPlex.postValue(controller.isPlexSupported());
            }
        });
    }

    /**
     * Stops the device network once nothing is subscribed any more.
     */
    public void stopNetworking() {
        postRunnable(() -> controller.stopNetworking());
    }

    /**
     * Restarts the device session: the network is stopped and started again.
     */
    public void restartNetwork() {
        postRunnable(() -> {
            controller.stopNetworking();
            controller.startNetworkIfNeeded();
        });
    }

    /**
     * Subscribes to the renderer's services. After the device layer was released (the app away,
     * Wi-Fi lost) it has no current renderer: the stored one is selected again as soon as it is
     * seen, which subscribes it.
     */
    public void startServerSubscription(String rendererUuid) {
        postRunnable(() -> {
            if (!controller.isRendererSelected()) {
                pendingRendererUuid = rendererUuid;
                applyPendingRenderer();
            } else if (controller.subscribeLinnService()) {
                settings().subscribedRendererUUID = rendererUuid;
                settings().setRendererSupportRadio(controller.isRadioSupported());
                listenToRenderer();
                settings().setRendererMagicAudioVersion(LuminController.getInstance().getMagicAudioVersion());
                getRendererControl().start();
                refreshRadioSupport();
            }
        });
    }

    /**
     * Subscribes to the media server's own service, selecting the stored server again in a device
     * layer that has none (after it was released).
     */
    public void startServerSubscriptionTask(String serverUuid) {
        postRunnable(() -> {
            if (controller.getCurrentServer() == null) {
                controller.selectServer(serverUuid);
            }
            if (LuminController.getInstance().subscribeLuminServerService()) {
                settings().subscribedServerUUID = serverUuid;
                getServerControl().start();
            }
        });
    }

    /**
     * The renderer's firmware upgrade; its answers arrive through onConfigValueChanged.
     */
    public synchronized FirmwareControl getRendererControl() {
        if (rendererControl == null) {
            rendererControl = new FirmwareControl(false);
        }
        return rendererControl;
    }

    /**
     * The music server's firmware upgrade; its answers arrive through onDetailChanged.
     */
    public synchronized FirmwareControl getServerControl() {
        if (serverControl == null) {
            serverControl = new FirmwareControl(true);
        }
        return serverControl;
    }

    /**
     * Shows an upgrade offer not answered yet (the renderer's first) once the display is free: of
     * two offers at once, each waits until the one before it is answered.
     */
    public void showWaitingOffer() {
        for (FirmwareControl control : new FirmwareControl[]{rendererControl, serverControl}) {
            SourceStatus offer = control == null ? null : control.upgrade.offer;
            if (offer != null) {
                offer.upgradeAvailable = true;
                settings().upgradeDisplay.postValue(offer);
                return;
            }
        }
    }

    public void unsubscribeLinnService() {
        LuminController.getInstance().unsubscribeLinnService();
        settings().subscribedRendererUUID = null;
    }

    public void unsubscribeLuminServerService() {
        LuminController.getInstance().unsubscribeLuminServerService();
        settings().subscribedServerUUID = null;
    }

    public final void updateDeviceLists() {
        getRendererListCached();
        getMediaServerList();
    }

    /**
     * The renderers on the network. The uuids are kept in AppSettings, which tells its observers
     * when the list changed.
     */
    public ArrayList<DeviceInfo> getRendererListCached() {
        ArrayList<DeviceInfo> list = controller.getRendererList();
        settings().cacheRendererList(list);
        return list;
    }

    /**
     * The name shown for a renderer: its room name.
     */
    public String getProductRoom(String uuid) {
        return controller.getProductRoom(uuid);
    }

    /**
     * The renderer the user picked. It becomes current, in the device layer and in AppSettings, as
     * soon as it is on the network.
     */
    public void setPendingRenderer(String uuid) {
        pendingRendererUuid = uuid;
        boolean standby = settings().isLastUpnpRendererStandby();
        settings().setLastUpnpRendererUUID(uuid);
        postRunnable(this::applyPendingRenderer);
        if (standby) {
            postRunnable(() -> controller.setStandby(false));
        }
    }

    public final void applyPendingRenderer() {
        String uuid = pendingRendererUuid;
        if (uuid == null) {
            return;
        }
        for (DeviceInfo device : controller.getRendererList()) {
            if (uuid.equals(device.uuid)) {
                pendingRendererUuid = null;
                controller.setCurrentRenderer(uuid);
                // it dropped the string listener and the answers still awaited: registered anew at the next request
                stringAnswersRegistered = false;
                synchronized (pendingStringCallbacks) {
                    pendingStringCallbacks.clear();
                }
                AppSettings settings = settings();
                settings.subscribedRendererUUID = null;
                settings.setRendererUUID(uuid);
                startServerSubscription(uuid);
                return;
            }
        }
    }

    public DeviceInfo getCurrentServer() {
        return controller.getCurrentRenderer();
    }

    public String getCurrentServerName() {
        DeviceInfo device = controller.getCurrentRenderer();
        return device != null ? getProductRoom(device.uuid) : null;
    }

    public String getRendererName() {
        return controller.getCurrentProductRoom();
    }

    /**
     * The TuneIn user the renderer signs in with.
     */
    public String getTuneInId() {
        return controller.getTuneInId();
    }

    /**
     * Renames the renderer's room.
     */
    public void setProductRoom(String name) {
        controller.setProductRoom(name);
    }

    /**
     * Gives the renderer the TuneIn user; an empty one signs it out.
     */
    public void setTuneInDetails(String name) {
        LuminController.getInstance().setTuneInDetails(name);
    }

    public void setDeviceNameCallback(int id, ResultCallback<String> callback) {
        controller.setDeviceNameCallback(id, callback);
    }

    /**
     * Has the renderer sign in to TuneIn again, which reloads the user's stations.
     */
    public void setTuneInLogin() {
        controller.setTuneInLogin();
    }

    /** The settings page's call before enterStandby, which always sends: nothing to keep. */
    public void setForceRefresh(boolean force) {
    }

    /**
     * The Power switch turned off: the current renderer goes to standby. Choosing it again on the
     * renderer list wakes it (setPendingRenderer).
     */
    public void enterStandby() {
        postRunnable(() -> controller.setStandby(true));
    }

    /**
     * Scans the network for renderers again, after stopRendererScan stopped it.
     */
    public void postRendererRefreshAll() {
        postRunnable(() -> {
            controller.startNetworkIfNeeded();
            controller.refreshServerList();
        });
    }

    public void stopRendererScan() {
        postRunnable(() -> controller.stopNetworking());
    }

    public void startRendererDownload() {
        controller.refreshServerList();
    }

    /**
     * Never null. The uuids and addresses are kept in AppSettings.
     */
    public ArrayList<DeviceInfo> getMediaServerList() {
        ArrayList<DeviceInfo> list = controller.getServerList();
        AppSettings settings = settings();
        settings.cacheMediaServerList(list);
        settings.cacheMediaServerIP(list);
        return list;
    }

    public DeviceInfo getCurrentRenderer() {
        return controller.getCurrentServer();
    }

    public DeviceInfo getMediaServer() {
        return controller.getCurrentServer();
    }

    /**
     * Makes the media server current, in the device layer and in AppSettings, and keeps it for the
     * next start. A saved server that is not on the network is offline: its saved library
     * database is opened.
     */
    public void setMediaServer(String uuid) {
        controller.selectServer(uuid);
        AppSettings settings = settings();
        settings.subscribedServerUUID = null;
        DeviceInfo device = controller.getCurrentServer();
        boolean online = device != null && uuid.equals(device.uuid);
        settings.setServerIsOfflineMode(!online);
        settings.setServerUUID(uuid);
        settings.setLastUpnpServerUUID(uuid);
        // Library tabs need the server's database; without it the server is browsed by folder.
        settings.setServerIsUpnpOnly(!controller.hasServerDb(uuid));
        // A reload of a library whose server offers no database ends here.
        if (settings.getCurrentServerDBState() == ProcessState.STATE_DELETING && !hasServerDbVersion()) {
            settings.setServerDBProcessing(false);
            settings.setCurrentServerDBState(ProcessState.STATE_IDLE);
        }
        if (online) {
            settings.saveServerDevice(device);
        } else {
            // opened now: the browse page, told of the offline library by the posts above, loads its tabs from it
            getAlbumStore().deleteDatabase(uuid);
        }
        startServerSubscriptionTask(uuid);
    }

    public void selectServer(String uuid) {
        setMediaServer(uuid);
    }

    /**
     * Selects the media server again; with force also when it is current already.
     */
    public void reselectServer(String uuid, boolean force) {
        if (force || !TextUtils.equals(uuid, settings().getServerUUID())) {
            setMediaServer(uuid);
        }
    }

    public void reconnectServer() {
        String uuid = settings().getServerUUID();
        if (!TextUtils.isEmpty(uuid)) {
            controller.selectServer(uuid);
        }
    }

    public void refreshServerState(boolean force) {
        reselectServer(settings().getServerUUID(), force);
    }

    /**
     * Deletes the library database kept for the server, then runs done on the main thread.
     */
    public void deleteDatabase(String uuid, Runnable done) {
        postRunnable(() -> {
            controller.deleteDatabase(uuid);
            mainHandler.post(done);
        });
    }

    public void stopConversion() {
        controller.stopConversion();
    }

    public DeviceDatabase getAlbumStore() {
        return controller.getDataCache();
    }

    public void setServerCustomName(String name) {
        controller.setServerName(name);
    }

    public void fetchServerCustomName(ResultCallback<String> callback) {
        registerStringCallback(1, callback);
    }

    public void fetchServerUrl(int id, ResultCallback<String> callback) {
        registerStringCallback(id, callback);
    }

    /**
     * Asks the renderer for its about string of this id, which it answers as the renderer's
     * other about requests (setDeviceNameCallback); the string requests go to the media server.
     */
    public void queryRendererValue(int id, ResultCallback<String> callback) {
        controller.setDeviceNameCallback(id, callback);
    }

    /**
     * Asks the media server for a string (its about string of this id). The server answers in
     * turn and UpnpService hands each answer to every callback it holds, so one listener, held
     * here, takes the answers and gives each to the oldest request waiting.
     */
    public final void registerStringCallback(int id, ResultCallback<String> callback) {
        if (controller.getCurrentServer() == null) {
            return;
        }
        synchronized (pendingStringCallbacks) {
            pendingStringCallbacks.add(callback);
        }
        controller.registerStringCallback(id, stringAnswersRegistered ? null : stringAnswers);
        stringAnswersRegistered = true;
    }

    public final ResultCallback<String> stringAnswers = value -> {
        ResultCallback<String> callback;
        synchronized (pendingStringCallbacks) {
            if (pendingStringCallbacks.isEmpty()) {
                return;
            }
            callback = pendingStringCallbacks.remove(0);
        }
        callback.onResult(value);
    };

    public void setNetworkLedEnable(Boolean enabled) {
        controller.setServerNetworkLed(enabled);
    }

    public void setFrontPanelBrightness(Integer value) {
        controller.setFpBrightnessServer(value);
    }

    public void setSmbEnable(boolean enabled) {
        LuminController.getInstance().luminServerSetSmbEnable(enabled);
        settings().setServerSMBEnable(enabled);
    }

    public void requestSmbEnable() {
        LuminController.getInstance().luminServerGetSmbEnable();
    }

    public void requestFirmwareState() {
        LuminController.getInstance().luminServerFirmwareGetCurrent(0);
    }

    public void requestDatabaseState() {
        LuminController.getInstance().luminServerGetServerState();
    }

    public void checkServerFirmware() {
        controller.checkLuminServerFirmware(0);
    }

    public void downloadServerDatabase() {
        controller.downloadDatabaseInBackground(settings().getServerUUID());
    }

    /**
     * Resets the server's library database.
     */
    public void factoryResetServer() {
        controller.factoryResetLuminServer(0);
    }

    public void resetServer() {
        controller.refreshServerList();
    }

    /**
     * Rescans the server's library.
     */
    public void rescanServer() {
        controller.rescanLuminServer();
    }

    public void searchContent(String containerId, String criteria, int offset, int count, ResultCallback<ArrayList> callback) {
        postRunnable(() -> {
            ArrayList<MediaItem> items = new ArrayList<>();
            MediaObject[] objects = LuminController.getInstance().searchServer(containerId, criteria, offset, count);
            if (objects != null) {
                for (MediaObject object : objects) {
                    items.add(MediaConverter.toDataObject(object));
                }
            }
            mainHandler.post(() -> callback.onResult(items));
        });
    }

    /**
     * The server is connected when its own service is subscribed.
     */
    public boolean isServerConnected() {
        return !TextUtils.isEmpty(settings().subscribedServerUUID);
    }

    /**
     * While the server database is being built, the index must stay.
     */
    public boolean isServerDbProcessing() {
        AppSettings settings = settings();
        return settings.isServerDBProcessing() || settings.isServerDBBackgroundProcessing();
    }

    public boolean isServerRescanSupported() {
        return controller.isServerRescanSupported();
    }

    public boolean isServerSmbSupported() {
        return LuminController.getInstance().isServerSMBSupport();
    }

    public boolean isVendorServer() {
        return controller.isLuminServer();
    }

    public boolean hasServerDbVersion() {
        return !TextUtils.isEmpty(controller.getServerDbVersion());
    }

    public String getCurrentInputName() {
        SourceKey source = controller.getCurrentSource();
        return source != null ? source.address : null;
    }

    public void play() {
        controller.play();
    }

    public void pause() {
        controller.pause();
    }

    /** The now-playing panel's previous button. */
    public void previous() {
        controller.previous();
    }

    public void next() {
        controller.next();
    }

    /**
     * Seeks to the given second of the current track.
     */
    public void seekSecondAbsolute(int seconds) {
        controller.seekSecondAbsolute(seconds);
    }

    public void setRepeat(boolean repeat) {
        controller.setRepeat(repeat);
    }

    public void setShuffle(boolean shuffle) {
        controller.setShuffle(shuffle);
    }

    public void setMute(boolean mute) {
        controller.setMute(mute);
    }

    public void setVolume(int volume) {
        controller.setVolumeLevel(volume);
    }

    /**
     * The renderer's answer is kept in AppSettings.rendererVolume.
     */
    public void requestVolume() {
        controller.setVolumeCallback(volume -> settings().rendererVolume.postValue(volume));
    }

    /**
     * The renderer's answer is kept in AppSettings.rendererMuteState.
     */
    public void requestMuteState() {
        controller.setMuteCallback(muted -> settings().rendererMuteState.postValue(muted));
    }

    /**
     * Keeps AppSettings in step with what the subscribed renderer reports: transport state and
     * source, repeat and shuffle, volume, mute and its range, the queue (the renderer sends its
     * track count with every change of the queue) and the playing entry, position and duration.
     */
    public void listenToRenderer() {
        AppSettings settings = settings();
        controller.setStateCallback(code -> {
            SourceKey source = controller.getCurrentSource();
            settings.setCurrentSource(source == null ? SourceType.SOURCE_TYPE_UNKNOWN : toSourceType(source.name));
            settings.rendererCurrentState.postValue(PlaybackState.fromValue(code));
        });
        controller.setRepeatCallback(settings.rendererRepeatState::postValue);
        controller.setShuffleCallback(settings.rendererShuffleState::postValue);
        controller.setVolumeStepCallback(max -> {
            settings.rendererMaxVolume = max;
            settings.setRendererMaxVol(settings.getRendererUUID(), max);
        });
        controller.setMqaModeCallback(mode -> settings.setRendererMQAMode(settings.getRendererUUID(), mode));
        requestVolume();
        requestMuteState();
        controller.setTrackCountCallback(count -> settings.playlistUpdated());
        controller.setQueueIndexCallback(index -> {
            settings.rendererCurrentMedia.postValue(controller.getCurrentMediaItem());
            settings.rendererSongId.postValue(index);
        });
        controller.setDurationCallback(duration -> settings.rendererMaxDuration = duration);
        controller.setPositionCallback(position -> settings.rendererCurrentDuration.postValue((long) position));
    }

    /**
     * The renderer names a source by its type: Playlist, Radio, Receiver (SongCast), UpnpAv,
     * NetAux, Spotify; any other is an input.
     */
    public static SourceType toSourceType(String type) {
        switch (type == null ? "" : type) {
            case "Playlist": return SourceType.SOURCE_TYPE_PLAYLIST;
            case "Radio": return SourceType.SOURCE_TYPE_RADIO;
            case "Receiver": return SourceType.SOURCE_TYPE_SONGCAST;
            case "UpnpAv": return SourceType.SOURCE_TYPE_UPNPAV;
            case "NetAux": return SourceType.SOURCE_TYPE_NETAUX;
            case "Spotify": return SourceType.SOURCE_TYPE_SPOTIFY;
            default: return SourceType.SOURCE_TYPE_INPUT;
        }
    }

    public int[] getPlaylistIds() {
        return controller.getPlaylistIds();
    }

    public int[] getPlaylistSlots() {
        return controller.getPlaylistIds();
    }

    public int[] getQueueIds() {
        return controller.getPlaylistIds();
    }

    /**
     * The queue entry with this id, or null.
     */
    public MediaItem getPlaylistItem(int id) {
        return MediaConverter.toDataObject(LuminController.getInstance().getPlaylistItem(id));
    }

    /**
     * The position of the playing entry in the queue.
     */
    public int getCurrentSongIndex() {
        return controller.getCurrentSongIndex();
    }

    /**
     * Opens the items at index (-1: where the renderer puts them), playing them with playNow.
     */
    public void addToQueue(String[] ids, int index, boolean playNow) {
        controller.openMediaAt(ids, index, playNow);
    }

    /**
     * Opens the items at index and plays the one at start among them.
     */
    public void playFrom(String[] ids, int index, int start) {
        postRunnable(() -> {
            ArrayList<Integer> before = new ArrayList<>();
            int[] queue = controller.getPlaylistIds();
            if (queue != null) {
                for (int id : queue) {
                    before.add(id);
                }
            }
            controller.openMediaAt(ids, index, false);
            int[] after = controller.getPlaylistIds();
            int added = 0;
            if (after != null) {
                for (int id : after) {
                    if (!before.contains(id) && added++ == start) {
                        controller.seekTo(id);
                        return;
                    }
                }
            }
        });
    }

    public void addNext(String[] ids) {
        controller.openMediaAfterCurrent(ids);
    }

    public void addLast(String[] ids) {
        controller.openMedia(ids);
    }

    public void addAndPlay(String[] ids) {
        controller.openMediaAndPlay(ids);
    }

    /**
     * Clears the queue, then plays the items.
     */
    public void replaceQueue(String[] ids) {
        settings().markPlaylistStartReplace();
        postRunnable(() -> {
            clearQueue();
            controller.openMediaAndPlayDelayed(ids);
        });
    }

    public void postAddLast(String[] paths) {
        postRunnable(() -> addLast(paths));
    }

    public void postAddNext(String[] paths) {
        postRunnable(() -> addNext(paths));
    }

    public void postAddAndPlay(String[] paths) {
        postRunnable(() -> addAndPlay(paths));
    }

    public void postReplaceQueue(String[] paths) {
        replaceQueue(paths);
    }

    public void postAddToQueue(String[] paths, int index, boolean playNow) {
        postRunnable(() -> addToQueue(paths, index, playNow));
    }

    public final void clearQueue() {
        int[] ids = controller.getPlaylistIds();
        if (ids != null && ids.length > 0) {
            controller.removeMediaInBatch(ids);
        }
    }

    public void postClearQueue() {
        postRunnable(this::clearQueue);
    }

    /**
     * Removes the entries with these ids.
     */
    public void removeMediaInBatch(ArrayList<Integer> ids) {
        int[] array = new int[ids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ids.get(i);
        }
        controller.removeMediaInBatch(array);
    }

    public void removeMedia(Integer id) {
        controller.removeMediaInBatch(new int[]{id});
    }

    /**
     * Moves the entry after the entry afterId; a null afterId moves it to the top.
     */
    public void moveMedia(Integer id, Integer afterId) {
        controller.moveMedia(id, afterId == null ? 0 : afterId);
    }

    /**
     * Moves the entries, in their order, after the entry afterId.
     */
    public void postPlaylistChange(ArrayList<Integer> ids, Integer afterId) {
        postRunnable(() -> {
            int after = afterId == null ? 0 : afterId;
            for (Integer id : ids) {
                controller.moveMedia(id, after);
                after = id;
            }
        });
    }

    /**
     * Plays the queue entry with this id.
     */
    public void seekTo(int id) {
        controller.seekTo(id);
    }

    public void subscribeLinnService() {
        postRunnable(() -> controller.subscribeLinnService());
    }

    /**
     * What the renderer opens for an item: its DIDL-Lite metadata.
     */
    public String getMediaUri(MediaItem item) {
        return item.description;
    }

    public String getItemId(MediaItem item) {
        return getMediaUri(item);
    }

    /**
     * What the renderer opens for an object of the current server's library: its row in the
     * library database.
     */
    public String toServerId(String objectId) {
        MediaItem item = controller.getDataCache().getDataObject(objectId);
        return item != null ? getMediaUri(item) : null;
    }

    /** A row of the server's folders: its row in the library database, or else its own DIDL. */
    public String toServerId(MediaItem row) {
        String id = toServerId(row.name);
        return id != null ? id : getMediaUri(row);
    }

    public void playPreset(int index) {
        controller.changeRadioChannel(index);
    }

    public void selectInput(int index) {
        controller.setSourceByIdx(index);
    }

    public void renameInput(int index, String name) {
        controller.setInputLabel(index, name);
    }

    public boolean isInputAvailable() {
        return !controller.getSourceList().isEmpty();
    }

    public ArrayList<DeviceInfo> getSongcastDevices() {
        return controller.getSongcastDevices();
    }

    /**
     * The SongCast metadata of the sender with this uuid.
     */
    public String getSongcastMeta(String uuid) {
        return LuminController.getInstance().getSongcastMeta(uuid);
    }

    public MediaItem parseMediaObject(String didl) {
        return controller.parseMediaObject(didl);
    }

    public String getSongcastSender() {
        return controller.getSongcastSender();
    }

    public void startSongCast(String senderUri, String metadata) {
        controller.setReceiverSender(senderUri, metadata);
        controller.receiverPlay();
    }

    public byte[] getCredentialPublicKey() {
        return LuminController.getInstance().getCredentialPublicKey();
    }

    public void setCredential(String serviceId, String user, String password) {
        postRunnable(() -> controller.setCredential(serviceId, user, password));
    }

    /**
     * Logs the renderer out of the service.
     */
    public void clearCredentialAccount(String serviceId) {
        postRunnable(() -> LuminController.getInstance().clearCredentialAccount(serviceId));
    }

    public void setCredentialEnabled(String serviceId, boolean enabled) {
        postRunnable(() -> controller.setCredentialEnabled(serviceId, enabled));
        refreshRadioSupport();
    }

    /**
     * Asks the renderer to log in to the service again.
     */
    public void loginCredentialService(String serviceId) {
        postRunnable(() -> LuminController.getInstance().loginCredentialService(serviceId));
    }

    public void reloginCredentialService(String serviceId, String token) {
        postRunnable(() -> LuminController.getInstance().reloginCredentialService(serviceId, token));
    }

    public void setOauth(String service, String userName, String password, String accessToken,
                                  String refreshToken, int expiresIn, String userId) {
        controller.setOauth(service, userName, password, accessToken, refreshToken, expiresIn, userId);
    }

    public String getTidalToken() {
        return controller.getTidalToken();
    }

    public String getTidalCountryCode() {
        return controller.getTidalCountryCode();
    }

    public String getTidalUserName() {
        return controller.getTidalUserName();
    }

    public void setTidalUserName(String userName) {
        controller.setTidalUserName(userName);
    }

    public void setTidalToken(String token) {
        controller.setTidalToken(token);
    }

    public String getVeltabexToken() {
        return LuminController.getInstance().getVeltabexToken();
    }

    public String getVeltabexAppId() {
        return controller.getVeltabexAppId();
    }

    public String getVeltabexUserName() {
        return LuminController.getInstance().getVeltabexUserName();
    }

    public boolean isTidalEnabled() {
        return controller.isTidalEnabled();
    }

    public boolean isVeltabexEnabled() {
        return controller.isVeltabexEnabled();
    }

    public boolean isTidalConnectSupported() {
        return controller.isTidalConnectSupported();
    }

    public boolean isTidalSupported() {
        return controller.isTidalSupported();
    }

    public boolean isUsingTidalOAuth() {
        return controller.isUsingTidalOAuth();
    }

    public boolean isVeltabexAvailable() {
        return controller.isVeltabexSupported() && controller.isVeltabexEnabled();
    }

    public void setTidalConnectEnable(Boolean enabled) {
        controller.setTidalConnectEnable(enabled);
    }

    public void setSpotifyEnable(Boolean enabled) {
        controller.setSpotifyEnable(enabled);
    }

    public void setSpotifyNormalization(Boolean normalize) {
        controller.setSpotifyNormalization(normalize);
    }

    /**
     * Asks the renderer for its Spotify settings.
     */
    public void requestSpotifySettings() {
        LuminController.getInstance().getSpotifyEnable();
        LuminController.getInstance().getSpotifyNormalization();
    }

    public void setPlexEnable(boolean enabled) {
        controller.setPlexEnable(enabled);
    }

    public void setPlexEnabled(boolean enabled) {
        setPlexEnable(enabled);
    }

    public void sendMaxVol(int value) {
        LuminController.getInstance().setMaxVolume(value);
    }

    public void sendAnalogBalance(int value) {
        controller.setAnalogBalance(value);
    }

    public void sendAnalogAudioLevel(int level) {
        controller.setAnalogOutputLevel(level);
    }

    public void sendOutputClkSource(String source) {
        LuminController.getInstance().setOutputClockSource(source);
    }

    public void sendPlaybackClkSource(String source) {
        controller.setPlaybackClockSource(source);
    }

    public void sendMagicPlayEnable(Boolean enabled) {
        LuminController.getInstance().setMagicPlayEnable(enabled);
    }

    public void sendVolumeControlMode(int mode) {
        controller.setVolControlDisable(mode);
    }

    /**
     * Re-reads the current renderer's volume control mode from the settings into its live value.
     */
    public void updateRendererFlags() {
        AppSettings settings = settings();
        settings.rendererVolumeControlMode.postValue(settings.getRendererVolumeControlMode());
    }

    public void sendLeedhVol(Boolean enabled) {
        controller.setLeedhVolumeEnable(enabled);
    }

    public void sendInvertPhaseEnable(Boolean enabled) {
        controller.setInvertPhaseEnable(enabled);
    }

    public void sendRoonEnable(Boolean enabled) {
        controller.setRaatEnable(enabled);
    }

    public void sendSongCastEnable(Boolean enabled) {
        controller.setSongcastMode(enabled);
    }

    public void sendNetworkLEDEnable(Boolean enabled) {
        controller.setNetworkLED(enabled);
    }

    public void sendExternalClkSource(Boolean enabled) {
        controller.setExternalClockEnable(enabled);
    }

    public void sendUSFilterDSD(Boolean enabled) {
        controller.setUltraSonicFilterDsdEnable(enabled);
    }

    /**
     * Sleeps the front panel after the minutes when on is 1; (0, 0) never.
     */
    public void sendSleep(int on, int minutes) {
        controller.setScreensaver(on == 0 ? 0 : minutes);
    }

    public void sendDeemphasis(Boolean enabled) {
        controller.setDeemphasis(enabled);
    }

    public void sendDigitalOut(Integer output) {
        LuminController.getInstance().setDigitalAudioEnable(output);
    }

    public void sendFPBrightness(Integer value) {
        controller.setFpBrightness(value);
    }

    public void sendFPMode(Integer mode) {
        controller.setFpMode(mode);
    }

    public void sendMQAMode(Integer mode) {
        controller.setMqaMode(mode);
    }

    public void sendResamplingEnable(Boolean enabled) {
        controller.setResampling(enabled ? 1 : 0);
    }

    /**
     * The DSD-to-PCM value carries the mode in its low bits and the frequency in its high bits;
     * each send keeps the other part as stored for the current renderer.
     */
    public void sendResamplingDSD2PCM(int mode) {
        AppSettings settings = settings();
        int freq = settings.getRendererResamplingDSDFreq(settings.getRendererUUID());
        controller.setDsd2Pcm((mode & DopMode.ENABLE_MASK.getValue()) | (freq & DopMode.ADV_MASK.getValue()));
    }

    public void sendResamplingDSDFreq(DopMode freq) {
        AppSettings settings = settings();
        int mode = settings.getRendererResamplingDSD2PCM(settings.getRendererUUID());
        controller.setDsd2Pcm((mode & DopMode.ENABLE_MASK.getValue()) | (freq.getValue() & DopMode.ADV_MASK.getValue()));
    }

    /**
     * Resampling details are sent as file kind, input rate, output rate, bit depth; a NIL part is
     * left unchanged.
     */
    public void sendResamplingRate(FileKind kind, RateIndex from, RateIndex to) {
        controller.setResamplingDetail(kind.getValue(), from.getValue(), to.getValue(),
                BitDepthSelection.UNCHANGE.getValue(), 0);
    }

    public void sendResamplingBitDepth(BitDepthSelection depth) {
        controller.setResamplingDetail(FileKind.NIL.getValue(), RateIndex.NIL.getValue(), RateIndex.NIL.getValue(),
                depth.getValue(), 0);
    }

    public void setOutputEnabled(DigitalOutput output, Boolean enabled) {
        controller.setOutputEnabled(output.getValue(), enabled);
    }

    /**
     * Asks the renderer for its USB/SPDIF mode.
     */
    public void requestUsbSpdifMode() {
        LuminController.getInstance().getUsbSpdifMode();
    }

    /**
     * Asks the renderer which digital outputs are enabled.
     */
    public void requestOutputsEnabled() {
        for (DigitalOutput output : DigitalOutput.values()) {
            LuminController.getInstance().getOutputEnable(output.getValue());
        }
    }

    public void setUsbSpdifMode(Boolean enabled) {
        LuminController.getInstance().setUsbSpdifMode(enabled);
    }

    public void setPublicDNS(Boolean enabled) {
        LuminController.getInstance().setPublicDNS(enabled);
    }

    public void setDefaultRadioEnable(Boolean enabled) {
        controller.setDefaultRadioEnable(enabled);
    }

    public void updateServerList() {
        controller.refreshServerList();
    }

    // Capabilities of the current renderer that the renderer settings page shows options for.

    public boolean isRendererSelected() {
        return controller.isRendererSelected();
    }

    public boolean isRadioSupported() {
        return controller.isRadioSupported();
    }

    public boolean isVeltabexSupported() {
        return controller.isVeltabexSupported();
    }

    public boolean isServerReady() {
        return controller.isTidalSupported();
    }

    public boolean isMagicAudioSupported() {
        return controller.isMagicAudioSupported();
    }

    public boolean isBasicModel() {
        return controller.isLuminD3();
    }

    public boolean isDsdModel() {
        return controller.isLuminAmp();
    }

    public boolean isUsbModel() {
        return controller.isLuminW1();
    }

    public boolean isPlaylistReady() {
        return controller.isDefaultRadioSupported();
    }

    public boolean isDsd256Supported() {
        return controller.isLuminSupportDSD256();
    }

    public boolean isRendererPlexCapable() {
        return controller.isPlexSupported();
    }

    public boolean isServerDbReady() {
        return controller.isMagicAudioSupported();
    }

    public boolean isLedControl() {
        return controller.isLedControl();
    }

    public boolean isAnalogBalanceSupported() {
        return controller.isAnalogBalanceSupported();
    }

    public boolean isExternalClockSupported() {
        return controller.isExternalClockSupported();
    }

    public boolean isInputCapable() {
        return controller.isInputLabelSupported();
    }

    public boolean isUsFilterSupported() {
        return controller.isUsFilterSupported();
    }

    public boolean isSpotifySupported() {
        return controller.isSpotifySupported();
    }

    public boolean isLeedhVolumeSupported() {
        return controller.isLeedhVolumeSupported();
    }

    public boolean isTidalReady() {
        return controller.isTidalSupported();
    }
}
