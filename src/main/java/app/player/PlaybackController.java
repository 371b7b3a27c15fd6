/*
 * Declares the control surface of a playback device: transport and queue edits, server and
 * renderer choice, device settings, service logins, firmware steps and library access through
 * getDataCache. Besides return values, data leaves through per-topic setters that take
 * BooleanCallback, IntCallback or ResultCallback. It also leaves through the PlaybackListener
 * given to setPlaybackListener and through the LongValueListener and QuadStringListener types
 * nested here. The interface fixes no call order; any ordering rules belong to the implementation.
 */
package app.player;

import androidx.annotation.NonNull;

import app.data.BooleanCallback;
import app.data.IntCallback;
import app.data.ResultCallback;
import app.library.model.MediaItem;
import app.remote.ConfigKey;
import app.remote.DeviceInfo;
import app.remote.FirmwareInfo;
import app.remote.ProcessState;
import app.remote.SourceKey;
import app.remote.ToggleMode;

import java.util.ArrayList;

public interface PlaybackController {
    DeviceDatabase getDataCache();

    /**
     * Takes the service id first, then the user name and password. getCredential returns void, so
     * it hands nothing back directly.
     */
    void setCredential(String serviceId, String userName, String password);

    SourceKey getCurrentSource();

    void deleteDatabase(String uuid);

    void removeServer(String server);

    /**
     * Callbacks keyed by an int id also appear in registerStringCallback and setIntCallback; what
     * each id selects is left to the implementation.
     */
    void setDeviceNameCallback(int id, ResultCallback<String> onDeviceNameListener);

    void setVolumeLevel(int value);

    boolean isRadioSupported();

    /**
     * seekTo takes an int id and seekSecondAbsolute an int s. Both are plain ints, so passing one
     * method's value to the other compiles without complaint.
     */
    void seekTo(int id);

    boolean searchDevice(String userName, String password);

    void setServerName(String name);

    /**
     * Takes three inputs in a fixed order (header, media list, then an int type) and returns one
     * String.
     */
    String convertDidl(String didlHeader, String mediaList, int type);

    void play();

    /**
     * Per-topic callbacks split by value kind: BooleanCallback for on/off states like this one,
     * IntCallback for numbers such as volume or position, and ResultCallback<String> for text such
     * as title or artist.
     */
    void setShuffleCallback(BooleanCallback onShuffleListener);

    void setMute(boolean value);

    int getServerState();

    void setVolumeStepCallback(IntCallback onVolumeStepListener);

    int getVolumeLevel();

    void seekSecondAbsolute(int s);

    void setUltraSonicFilterDsdEnable(boolean enabled);

    /**
     * offset and size are plain ints. Their range and how out-of-range values are treated are set
     * by the implementation.
     */
    ArrayList<MediaItem> browseMedia(String username, String searchValue, int offset, int size);

    void setAnalogBalance(int value);

    void setExternalClockEnable(boolean enabled);

    void setArtistCallback(ResultCallback<String> onArtistListener);

    void updateServer(String uuid, String value);

    void setStoppedCallback(BooleanCallback onStoppedListener);

    /**
     * The token, user name and country code setters of this group each have a getter of matching
     * name that returns a String.
     */
    void setTidalToken(String token);

    /**
     * stopNetworking and startNetworkIfNeeded, like initialize, release and releaseController,
     * have no ordering stated by this interface.
     */
    void stopNetworking();

    /**
     * Capability checks such as this return plain booleans and are not tied to their setters by
     * the interface, so a setter can be called whether or not its check returned true.
     */
    boolean isMqaSupported();

    void setRepeat(boolean value);

    boolean isTidalEnabled();

    void setEnabledCallback(BooleanCallback onEnabledListener);

    void setAnalogOutputLevel(int value);

    boolean isMagicAudioSupported();

    void setDsd2Pcm(int value);

    void getCredential(String key);

    boolean isLinnSupported();

    void pause();

    void setTidalUserName(String value);

    boolean isTidalSupported();

    void next();

    void setDeemphasis(boolean enabled);

    void stop();

    boolean isSongcastSupported();

    void previous();

    void setPausedCallback(BooleanCallback onPausedListener);

    int[] getPlaylistIds();

    void setPlaybackClockSource(String id);

    DeviceInfo getCurrentServer();

    void setMetadataCallback(BooleanCallback onMetadataListener);

    void setFpMode(int value);

    int getTrackCount();

    /**
     * Image data comes back as a raw byte[], with no format stated in the type.
     */
    byte[] getAlbumArtBytes();

    boolean isRaatSupported();

    void setNetworkLED(boolean enabled);

    void setTuneInLogin();

    void setUriCallback(ResultCallback<String> onUriListener);

    void setRepeatCallback(BooleanCallback onRepeatListener);

    void setFirmwareProtocol(int protocol);

    void setProductRoom(String value);

    int getUntaggedCount();

    int getTagCount(String tag);

    boolean isVeltabexSupported();

    String getCurrentTitle();

    void refreshCurrentArtist(String value);

    void removeMediaInBatch(int[] ids);

    void setDurationCallback(IntCallback onDurationListener);

    void setSongcastMode(boolean enabled);

    void setVolControlDisable(int value);

    void setOutputEnabled(int output, boolean enabled);

    /**
     * Returns an int whose range and meaning are set by the implementation rather than by this
     * interface.
     */
    int loadServer(String server);

    /**
     * Callers may rely on a non-null list, empty rather than null when there are no devices. The
     * same holds for getSongcastDevices, getServerList and getSenderList.
     */
    @NonNull
    ArrayList<DeviceInfo> getRendererList();

    void openMediaAfterCurrent(String[] metas);

    @NonNull
    ArrayList<DeviceInfo> getSongcastDevices();

    void setTidalConnectEnable(boolean enabled);

    void setCurrentRenderer(String name);

    void senderMetadata();

    void openMediaAndPlayDelayed(String[] uris);

    ArrayList<SourceKey> getSourceList();

    void setInvertPhaseEnable(boolean enabled);

    /**
     * Five ints, passed on in this order. getResamplingDetailAsync below takes four and a
     * callback instead.
     */
    void setResamplingDetail(int fileKind, int fromRate, int toRate, int bitDepth, int reserved);

    boolean isPlexSupported();

    void setRatingCallback(IntCallback onRatingListener);

    /**
     * One of five open methods that all take a String[]: openMedia, openMediaAfterCurrent,
     * openMediaAndPlay, openMediaAndPlayDelayed and openMediaAt. The last one adds a position and
     * an external flag.
     */
    void openMedia(String[] metas);

    String getProductRoom(String uuid);

    boolean isServerRescanSupported();

    String getTuneInId();

    String getServerDbPath(String uuid);

    void stopConversion();

    void setServerNetworkLed(boolean value);

    void setErrorCallback(BooleanCallback onErrorListener);

    /**
     * The LongValueListener given here receives an int index together with a long value.
     */
    void setTimestampListener(LongValueListener timestampListener);

    boolean isVolumeControlSupported();

    void selectServer(String svr);

    /**
     * Parses one DIDL text into a single MediaItem.
     */
    MediaItem parseMediaObject(String didl);

    String getServerDbVersion();

    void receiverPlay();

    void resumeIfNeeded();

    void setPlayStateCallback(BooleanCallback playStateCallback);

    void refreshPlexUser();

    /**
     * Moves the queue entry id after the entry afterId (0: to the top). The queue's natives take
     * queue ids, as getPlaylistIds lists them.
     */
    void moveMedia(int id, int afterId);

    boolean isAnalogBalanceSupported();

    /**
     * Seven arguments in a fixed order: six Strings, with the int deviceId sixth. Swapped String
     * arguments therefore compile without error.
     */
    void setOauth(String devName, String producer, String productName, String serverId, String productCode, int deviceId, String pluginType);

    void setFpBrightnessServer(int value);

    void setResampling(int value);

    void resetVolumeControl();

    /**
     * setSourceIndex, setSourceByIdx and setInputSource each take a single int, and selectSource
     * takes a String; the interface does not say how they differ.
     */
    void setSourceIndex(int value);

    void removeRenderer(String name);

    void setSourceByIdx(int value);

    String getServerDbHash();

    void setMuteCallback(BooleanCallback onMuteListener);

    void setSkipCallback(BooleanCallback onSkipListener);

    void refreshMute();

    void setRendererName(String name);

    /**
     * Receives the PlaybackListener declared at the end of this interface.
     */
    void setPlaybackListener(PlaybackListener playbackListener);

    void setStandby(boolean standby);

    void applyAnalogOutputLevel(int value);

    void setSpotifyEnable(boolean enabled);

    boolean isSpotifySupported();

    void refreshPlexEnable();

    void registerStringCallback(int id, ResultCallback<String> callback);

    /**
     * Firmware operations come in two families, each taking an int firmwareId. One has download,
     * request, check, upgrade and factory reset. The other has download, request, check, upgrade,
     * reset and check-last. Progress is pushed in through the two progress methods that take an
     * int.
     */
    void downloadLuminServerFirmware(int firmwareId);

    void setQueueIndexCallback(IntCallback onQueueIndexListener);

    void setPlexEnable(boolean enabled);

    void setConnectedCallback(BooleanCallback onConnectedListener);

    void requestLuminServerFirmware(int firmwareId);

    boolean isUsFilterSupported();

    void setTrackCountCallback(IntCallback onTrackListener);

    boolean isInputLabelSupported();

    String getSongcastSender();

    void setLeedhVolumeEnable(boolean enabled);

    String getCurrentProductRoom();

    void startNetworkIfNeeded();

    boolean isLeedhVolumeSupported();

    void checkLuminServerFirmware(int firmwareId);

    void setShuffle(boolean value);

    boolean isServerFPBrightnessSupported();

    void setSpotifyNormalization(boolean value);

    void upgradeLuminServer(int firmwareId);

    int getTotalCount();

    void refreshVolume();

    void setInputLabel(int index, String value);

    void factoryResetLuminServer(int firmwareId);

    void downloadMagicAudioFirmware(int firmwareId);

    void requestMagicAudioFirmware(int firmwareId);

    boolean isRendererSelected();

    /**
     * index is a boxed Integer, so callers can pass null.
     */
    void openMediaAt(String[] metas, Integer index, boolean isExternal);

    void setCredentialEnabled(String value, boolean enabled);

    void setDefaultRadioEnable(boolean enabled);

    int getCurrentSongIndex();

    boolean isDefaultRadioSupported();

    boolean isVeltabexEnabled();

    void setRaatEnable(boolean enabled);

    DeviceInfo getCurrentRenderer();

    boolean isUsingTidalOAuth();

    void rescanLuminServer();

    boolean subscribeLinnService();

    void setVeltabexToken(String token);

    void openMediaAndPlay(String[] paths);

    void setMqaMode(int value);

    String getTidalCountryCode();

    boolean isTidalConnectSupported();

    void checkMagicAudioFirmware(int firmwareId);

    void setTidalCountryCode(String countryCode);

    boolean isExternalClockSupported();

    boolean isLuminServer();

    void upgradeMagicAudioFirmware(int firmwareId);

    void refreshLuminServerSwitch();

    boolean isLuminX1();

    boolean hasServerDb(String uuid);

    void upgradeMagicAudioFirmwareDownload(int firmwareId);

    void checkLastMagicAudioFirmware(int firmwareId);

    void setIntCallback(int callbackId, IntCallback intCallback);

    /**
     * Like deleteDatabase, hasServerDb and getServerDbPath, it names its target by a String uuid.
     */
    void downloadDatabaseInBackground(String uuid);

    void updateMagicAudioProgress(int progress);

    void setMqaModeCallback(IntCallback onMqaModeListener);

    void setLedControl(boolean enabled);

    void unselectMediaRenderer();

    void reportLuminServerProgress(int progress);

    String getVeltabexAppId();

    void setStateCallback(IntCallback onStateListener);

    boolean isLuminAmp();

    boolean isLuminD3();

    String getTidalUserName();

    void setVolumeCallback(IntCallback onVolumeListener);

    int getPlayerState();

    boolean isLuminW1();

    void resetMagicAudioFirmware(int firmwareId);

    boolean isLuminSupportDSD256();

    void initialize();

    boolean isRaatEnabled();

    void setMagicAudioFirmwareProtocol(int firmwareId);

    void release();

    @NonNull
    ArrayList<DeviceInfo> getServerList();

    void refreshTime();

    void setChannelBit(int value);

    void setPositionCallback(IntCallback onPositionListener);

    /**
     * Takes the sender first and then the receiver, the reverse of the order in the method name.
     */
    void setReceiverSender(String sender, String receiver);

    boolean getSearchCap();

    MediaItem getMediaItem(int id);

    void unselectMediaServer();

    void changeRadioChannel(int id);

    boolean isPlaying();

    int[] getSelectedIds();

    /**
     * The four ints go in this order. The answer comes back through the QuadStringListener, as an
     * int code plus three Strings, instead of as a return value.
     */
    void getResamplingDetailAsync(int volMax, int isVol, int outType, int volList, QuadStringListener callback);

    /**
     * Returns a FirmwareInfo for an int id, the same id type that changeRadioChannel takes.
     */
    FirmwareInfo getRadioData(int id);

    void setSeekCallback(IntCallback onSeekListener);

    void refreshServerList();

    boolean isLedControl();

    @NonNull
    ArrayList<DeviceInfo> getSenderList();

    int getCurrentSongId();

    String getTidalToken();

    String getFirmwareVersion();

    void setVeltabexEnable(boolean enabled);

    void setInputSource(int value);

    void setAccount(String userName, String password);

    void refreshRadioList();

    void setBufferingCallback(BooleanCallback onBufferingListener);

    void setScreensaver(int value);

    void setTitleCallback(ResultCallback<String> onTitleListener);

    void setReadyCallback(BooleanCallback onReady);

    void selectSource(String source);

    MediaItem getCurrentMediaItem();

    void setTidalEnable(boolean enabled);

    void setAutoPlay(boolean enabled);

    void refreshAlbums();

    void setLoadingCallback(BooleanCallback onLoadingListener);

    void setFpBrightness(int value);

    void releaseController();

    void setPlayingCallback(BooleanCallback onPlayingListener);

    /**
     * Nested interfaces of an interface are implicitly public and static, so this type and
     * QuadStringListener are as visible as PlaybackListener despite lacking the modifier.
     */
    interface LongValueListener {
        void onValue(int index, long value);
    }

    /**
     * Used by getResamplingDetailAsync: the int code comes first, then three Strings in a fixed
     * order.
     */
    interface QuadStringListener {
        void onResult(int code, String first, String second, String third);
    }

    /**
     * Every method here is abstract with no default body, so an implementer must supply all of
     * them, even for events it ignores.
     */
    public interface PlaybackListener {
        void onPlaybackError();

        /**
         * onDetailChanged and onConfigValueChanged share the (ConfigKey, String) shape, so a
         * listener tells them apart only by which method was called.
         */
        void onDetailChanged(ConfigKey key, String value);

        void onTrackCompleted(int item);

        void onPlaybackStatus(String status);

        void onPlaybackMessage(String message);

        void onDeviceChanged(DeviceInfo device);

        void onPlaylistUpdated();

        void onLoadingStateChanged(boolean loading);

        void onConfigValueChanged(ConfigKey key, String value);

        void onAlbumDetail(String detail);

        void onAlbumsRefreshed();

        void onPlaylistEnded();

        void onSourceStateChanged(boolean en);

        void onServerReady();

        void onIndexSelected(int index);

        void onLoaded();

        void onPlaybackStarted();

        void onSourceChanged(DeviceInfo device);

        /**
         * A single int here, whereas onProgressChanged reports a current and total pair.
         */
        void onFirmwareProgress(int progress);

        void onPlaybackStopped();

        void onSeekResult(int result);

        void onMuteStateChanged(boolean muted);

        void onServerMessage(String message);

        void onStatusCode(int code);

        void onReceiverChanged(boolean en);

        void onErrorMessage(String message);

        void onSearchDone(boolean done);

        void onPathChanged(String path);

        /**
         * Carries a boolean next to the DeviceInfo, unlike onDeviceChanged, onDeviceSelected and
         * onSourceChanged, which pass the DeviceInfo alone.
         */
        void onDeviceUpdate(DeviceInfo device, boolean isNew);

        void onPlaybackReset();

        void onMediaSourceChanged(String source);

        void onSongTitleChanged(String title);

        void onSongArtistChanged(String artist);

        void onSongUrlChanged(String url);

        void onPresetChanged(int preset);

        void onFolderChanged(boolean changed);

        void onPlayerReset();

        void onPlaylistChanged(String playlistName);

        void onSourceNameChanged(String name);

        void onProcessStateChanged(ProcessState state);

        void onDeviceSelected(DeviceInfo device);

        void onSongcastChanged(boolean songcast);

        /**
         * position and duration are longs, unlike the int positions and durations used elsewhere in
         * the controller.
         */
        void onPositionUpdated(long position, long duration);

        void onRendererListChanged();

        void onServerChanged(String server);

        void onShuffleModeChanged(boolean enabled);

        void onServerListChanged();

        void onPlayerIndexChanged(int index);

        void onRepeatStateChanged(boolean enabled);

        void onAlbumChangedString(String album);

        void onCredentialNameChanged(String changed);

        void onPlaylistNameChanged(String name);

        void onStandbyChanged(boolean standby);

        void onProgressChanged(int current, int total);

        void onSenderChanged(boolean sender);

        void onPlaybackIndexChanged(int index);

        /**
         * Three Strings in the order resampleMode, outType, volMax; swapping them still compiles.
         */
        void onUpnpInfo(String resampleMode, String outType, String volMax);

        void onRoomNameChanged(String name);

        void onConnectionStateChanged(boolean connected);

        void onToggleModeChanged(ToggleMode mode);

        void onFirmwareVersionChanged(String version);

        void onSongcastListChanged();

        void onClockSourceChanged(String source);

        /**
         * Two Strings: the name first, then the message.
         */
        void onDeviceMessage(String name, String message);
    }
}
