package app.player;

import app.data.PlexAuthState;
import app.data.SleepTimer;
import app.history.AppSettings;
import app.log.PackageUtils;
import app.remote.ConfigKey;
import app.remote.DeviceInfo;
import app.remote.DopMode;
import app.remote.ProcessState;
import app.remote.SourceKey;
import app.remote.SourceType;
import app.remote.ToggleMode;
import app.settings.AppStateViewModel;

/**
 * Receives the device events that UpnpService relays and keeps AppSettings and the app's state in
 * step with them. PlayerController registers it and holds it, as UpnpService keeps its listener
 * only weakly. Transport, volume and queue arrive through the per-property callbacks that
 * PlayerController.listenToRenderer sets, and the firmware answers go to the upgrade controllers
 * from UpnpService itself, so their events here are left alone.
 * <p>
 * The renderer answers a request for a setting, and reports its Plex PIN and user, its service
 * logins and (as its subscription starts) each setting it holds, with a device message: the
 * setting's name and its value; the media server reports its own settings the same way.
 */
public class DeviceEvents implements PlaybackController.PlaybackListener {
    public final PlayerController player;
    /**
     * The chosen music server while it is off the network.
     */
    public String serverAway;

    public DeviceEvents(PlayerController player) {
        this.player = player;
    }

    @Override
    public void onDeviceMessage(String name, String message) {
        AppSettings settings = player.settings();
        String uuid = settings.getRendererUUID();
        boolean on = Boolean.parseBoolean(message);
        int number = PackageUtils.parseIntOrDefault(message, 0);
        switch (name == null ? "" : name) {
            case "PlexCode":
                settings.setRendererPlexCode(uuid, message);
                // once the PIN is linked, the renderer is asked for its Plex user
                if (PlexAuthState.fromValue(message) == PlexAuthState.PLEX_SUCCESS) {
                    player.postRunnable(player.controller::refreshPlexUser);
                }
                break;
            case "PlexUsername": settings.setRendererPlexUsername(uuid, message); break;
            case "PlexEmail": settings.setRendererPlexEmail(uuid, message); break;
            case "PlexFriendlyName": settings.setRendererPlexFriendlyName(uuid, message); break;
            case "Plex": settings.setRendererPlexEnable(uuid, on); break;
            case "Spotify": settings.setRendererSpotifyEnable(uuid, on); break;
            case "SpotifyNormalization": settings.setRendererSpotifyNormalization(uuid, on); break;
            case "USBSPDIFMode": settings.setRendererUSBSPDIFMode(uuid, on); break;
            case "Output0": settings.setRendererOutputEnableBnc(uuid, on); break;
            case "Output1": settings.setRendererOutputEnableCoaxial(uuid, on); break;
            case "Output2": settings.setRendererOutputEnableAes(uuid, on); break;
            case "Output3": settings.setRendererOutputEnableOptical(uuid, on); break;
            case "SMBEnable": settings.setServerSMBEnable(on); break;
            case "ServerFPBrightness": settings.setServerFPBrightness(settings.getServerUUID(), number); break;
            case "ServerNetworkLED": settings.setServerNetworkLEDEnable(settings.getServerUUID(), on); break;
            case "PublicDNS": settings.setRendererPublicDNS(uuid, on); break;
            case "NetworkLED": settings.setRendererNetworkLEDEnable(uuid, on); break;
            case "FPBrightness": settings.setRendererFPBrightness(uuid, number); break;
            case "FPMode": settings.setRendererFPMode(uuid, number); break;
            case "Screensaver": settings.setRendererSleep(uuid, (number >= 60 ? SleepTimer.AFTER_1_HOUR
                    : number > 0 ? SleepTimer.AFTER_15_MIN : SleepTimer.NEVER).getCode()); break;
            case "RAAT": settings.setRendererRoonEnable(uuid, on); break;
            case "SongcastMode": settings.setRendererSongCastEnable(uuid, on); break;
            case "MagicPlay": settings.setRendererMagicPlayEnable(uuid, on); break;
            case "TidalConnect": settings.setRendererTidalConnectEnable(uuid, on); break;
            case "DefaultRadio": settings.setRendererDefaultRadioEnable(uuid, on); break;
            case "LeedhVolume": settings.setRendererLeedhVol(uuid, on); break;
            case "VolControlDisable": settings.setRendererVolumeControlMode(uuid, ToggleMode.fromValue(number)); break;
            case "AnalogBalance": settings.setRendererAnalogBalance(uuid, number); break;
            case "AnalogOutputLevel": settings.setRendererAnalogAudioLevel(uuid, number); break;
            case "Deemphasis": settings.setRendererDeemphasis(uuid, on); break;
            case "InvertPhase": settings.setRendererInvertPhaseEnable(uuid, on); break;
            case "UltraSonicFilterDSD": settings.setRendererUSFilterDSD(uuid, on); break;
            case "ExternalClock": settings.setRendererExternalClkSource(uuid, on); break;
            case "PlaybackClockSource": settings.setRendererPlaybackClkSource(uuid, message); break;
            case "DigitalAudioEnable": settings.setRendererDigitalOut(uuid, number); break;
            case "Resampling": settings.setRendererResamplingEnable(uuid, number != 0); break;
            case "Dsd2Pcm":
                settings.setRendererResamplingDSD2PCM(uuid, number & DopMode.ENABLE_MASK.getValue());
                settings.setRendererResamplingDSDFreq(uuid, number & DopMode.ADV_MASK.getValue());
                break;
            case "TidalToken": settings.rendererTidalTokenUpdated(); break;
            case "VeltabexToken": settings.rendererVeltabexTokenUpdated(); break;
            case "TidalLoginError": settings.rendererTidalLoginErrorMsg.postValue(message); break;
            case "VeltabexLoginError": settings.rendererVeltabexLoginErrorMsg.postValue(message); break;
            default: break;
        }
    }

    @Override
    public void onRendererListChanged() {
        // A renderer picked before it was seen becomes current now.
        player.postRunnable(() -> {
            player.getRendererListCached();
            player.applyPendingRenderer();
        });
    }

    @Override
    public void onServerListChanged() {
        player.postRunnable(player::getMediaServerList);
    }

    /**
     * The renderer switched its source: the current source and the inputs it lists.
     */
    @Override
    public void onMediaSourceChanged(String source) {
        AppSettings settings = player.settings();
        SourceKey current = player.controller.getCurrentSource();
        settings.setCurrentSource(current == null ? SourceType.SOURCE_TYPE_UNKNOWN : PlayerController.toSourceType(current.name));
        settings.rendererSourceList.postValue(player.controller.getSourceList());
    }

    @Override
    public void onErrorMessage(String message) {
        AppStateViewModel.getInstance().message.postValue(message);
    }

    @Override
    public void onProcessStateChanged(ProcessState state) {
        player.settings().setCurrentServerDBState(state);
    }

    @Override
    public void onProgressChanged(int current, int total) {
        player.settings().setCurrentDBScanProgress(current, total);
    }

    @Override
    public void onPlaybackError() {
    }

    @Override
    public void onDetailChanged(ConfigKey key, String value) {
    }

    @Override
    public void onTrackCompleted(int item) {
    }

    @Override
    public void onPlaybackStatus(String status) {
    }

    @Override
    public void onPlaybackMessage(String message) {
    }

    @Override
    public void onDeviceChanged(DeviceInfo device) {
    }

    @Override
    public void onPlaylistUpdated() {
    }

    @Override
    public void onLoadingStateChanged(boolean loading) {
    }

    @Override
    public void onConfigValueChanged(ConfigKey key, String value) {
    }

    @Override
    public void onAlbumDetail(String detail) {
    }

    @Override
    public void onAlbumsRefreshed() {
    }

    @Override
    public void onPlaylistEnded() {
    }

    @Override
    public void onSourceStateChanged(boolean en) {
    }

    @Override
    public void onServerReady() {
    }

    @Override
    public void onIndexSelected(int index) {
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onSourceChanged(DeviceInfo device) {
    }

    @Override
    public void onFirmwareProgress(int progress) {
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void onSeekResult(int result) {
    }

    @Override
    public void onMuteStateChanged(boolean muted) {
    }

    @Override
    public void onServerMessage(String message) {
    }

    @Override
    public void onStatusCode(int code) {
    }

    @Override
    public void onReceiverChanged(boolean en) {
    }

    @Override
    public void onSearchDone(boolean done) {
    }

    @Override
    public void onPathChanged(String path) {
    }

    /**
     * The chosen renderer or music server left the network (switched off, or restarting after an
     * upgrade): once it is back it is chosen again as a first selection does, which subscribes it
     * anew (the renderer through onRendererListChanged). So is the chosen music server that was
     * offline (not on the network when it was chosen) once it is on the network.
     */
    @Override
    public void onDeviceUpdate(DeviceInfo device, boolean isNew) {
        AppSettings settings = player.settings();
        String uuid = device == null ? null : device.uuid;
        if (uuid == null) {
            return;
        }
        if (!isNew && uuid.equals(settings.getRendererUUID())) {
            player.pendingRendererUuid = uuid;
        } else if (!isNew && uuid.equals(settings.getServerUUID())) {
            serverAway = uuid;
        } else if (isNew && (uuid.equals(serverAway) || settings.serverIsOfflineMode() && uuid.equals(settings.getServerUUID()))) {
            serverAway = null;
            player.mainHandler.post(() -> player.setMediaServer(uuid));
        }
    }

    @Override
    public void onPlaybackReset() {
    }


    @Override
    public void onSongTitleChanged(String title) {
    }

    @Override
    public void onSongArtistChanged(String artist) {
    }

    @Override
    public void onSongUrlChanged(String url) {
    }

    /**
     * The renderer's radio presets changed (a TuneIn sign-in, update or sign-out): the radio lists
     * load them again.
     */
    @Override
    public void onPresetChanged(int preset) {
        player.settings().radioListUpdated();
    }

    @Override
    public void onFolderChanged(boolean changed) {
    }

    @Override
    public void onPlayerReset() {
    }

    @Override
    public void onPlaylistChanged(String playlistName) {
    }

    @Override
    public void onSourceNameChanged(String name) {
    }

    @Override
    public void onDeviceSelected(DeviceInfo device) {
    }

    @Override
    public void onSongcastChanged(boolean songcast) {
    }

    @Override
    public void onPositionUpdated(long position, long duration) {
    }

    @Override
    public void onServerChanged(String server) {
    }

    @Override
    public void onShuffleModeChanged(boolean enabled) {
    }

    @Override
    public void onPlayerIndexChanged(int index) {
    }

    @Override
    public void onRepeatStateChanged(boolean enabled) {
    }

    @Override
    public void onAlbumChangedString(String album) {
    }

    @Override
    public void onCredentialNameChanged(String changed) {
    }

    @Override
    public void onPlaylistNameChanged(String name) {
    }

    @Override
    public void onStandbyChanged(boolean standby) {
        player.settings().setLastUpnpRendererStandby(standby);
    }

    @Override
    public void onSenderChanged(boolean sender) {
    }

    @Override
    public void onPlaybackIndexChanged(int index) {
    }

    @Override
    public void onUpnpInfo(String resampleMode, String outType, String volMax) {
    }

    @Override
    public void onRoomNameChanged(String name) {
        // The renderer lists show the room names; they read them again.
        player.settings().updateRendererVersion();
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
    }

    @Override
    public void onToggleModeChanged(ToggleMode mode) {
    }

    @Override
    public void onFirmwareVersionChanged(String version) {
    }

    @Override
    public void onSongcastListChanged() {
    }

    /**
     * The renderer reports its output clock source (only a renderer that has one).
     */
    @Override
    public void onClockSourceChanged(String source) {
        player.settings().setRendererOutputClkSource(player.settings().getRendererUUID(), source);
    }
}
