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

/**
 * Every method is abstract and has no default. Each implementation must supply all of them, and
 * adding a method breaks every existing implementer.
 */
public interface PlaybackController {
    DeviceDatabase getDatabase();

    void saveNames(String folder, String name, String title);

    SourceKey getSourceKey();

    void setUserAgent(String userAgent);

    void setUser(String user);

    void loadNameAt(int index, ResultCallback<String> callback);

    void setVolume(int volume);

    boolean isMuted();

    void setQuality(int quality);

    boolean matchesPair(String key, String value);

    void setPassword(String password);

    String buildKey(String first, String second, int index);

    void rewind();

    /**
     * Methods that take a BooleanCallback or IntCallback hand their result to the callback instead
     * of returning it. When that callback runs is left to the implementation.
     */
    void confirm(BooleanCallback callback);

    void setSilent(boolean enabled);

    int getDuration();

    void queryRank(IntCallback callback);

    int getVolume();

    void setCount(int count);

    void setBlocked(boolean enabled);

    /**
     * offset and limit are plain ints. Their range and how out-of-range values are treated are set
     * by the implementation.
     */
    ArrayList<MediaItem> listItems(String query, String sort, int offset, int limit);

    void setCurrent(int index);

    void setLoop(boolean enabled);

    void listTitles(ResultCallback<String> callback);

    void rename(String oldName, String newName);

    void checkLoaded(BooleanCallback callback);

    void addFolder(String folder);

    void previous();

    boolean isInitialized();

    void setNotify(boolean enabled);

    boolean isLocked();

    void checkSupport(BooleanCallback callback);

    void setPosition(int position);

    boolean isDirect();

    void setSortMode(int mode);

    String getAlias(String device);

    boolean isCached();

    void shutdown();

    void setAlbum(String album);

    boolean isEmpty();

    void prepare();

    void setHidden(boolean hidden);

    void reset();

    boolean isPaused();

    void skipForward();

    void verifyAccess(BooleanCallback callback);

    int[] getQueue();

    void setTitle(String title);

    DeviceInfo getCurrentDevice();

    void checkAvailable(BooleanCallback callback);

    void setStep(int step);

    int getPriority();

    byte[] getArtwork();

    boolean isBuffering();

    void setDirty(boolean dirty);

    void update();

    void listNames(ResultCallback<String> callback);

    void checkState(BooleanCallback callback);

    void setAudioStream(int stream);

    void setArtist(String artist);

    int getChannel();

    int indexOf(String path);

    boolean isStreaming();

    String getStatus();

    void selectKey(String key);

    void setSelection(int[] selection);

    void queryCount(IntCallback callback);

    void setFullscreen(boolean enabled);

    void setRetryCount(int count);

    void setTrack(int track, boolean enabled);

    int lookupId(String track);

    /**
     * Callers may rely on a non-null list, empty rather than null when there are no devices. The
     * same holds for getConnectedDevices, getDevices and getDeviceList.
     */
    @NonNull
    ArrayList<DeviceInfo> getDeviceHistory();

    void setFilters(String[] filters);

    @NonNull
    ArrayList<DeviceInfo> getConnectedDevices();

    void setAutoRefresh(boolean enabled);

    void setSource(String source);

    void clearQueue();

    void setHeaders(String[] headers);

    ArrayList<SourceKey> getSourceKeys();

    void setMirror(boolean enabled);

    /**
     * The rectangle is given as x, y, width and height, with flags last. setRegion below uses
     * edges instead: left, top, right, bottom.
     */
    void setRect(int x, int y, int width, int height, int flags);

    boolean isSeekable();

    void queryLength(IntCallback callback);

    void setRoots(String[] roots);

    String findPath(String path);

    boolean isPlaying();

    String getSubtitle();

    String findKey(String item);

    void reload();

    void setAutoNext(boolean enabled);

    void checkPermission(BooleanCallback callback);

    /**
     * The listener receives an int index and a long value.
     */
    void setTimeListener(LongValueListener callback);

    boolean isShuffle();

    void open(String url);

    MediaItem findItem(String key);

    String getCurrentName();

    void refresh();

    void clearCache();

    void checkNetwork(BooleanCallback callback);

    void restart();

    /**
     * The video track comes first and the audio track second. Swapping the arguments compiles
     * without error.
     */
    void setTracks(int videoTrack, int audioTrack);

    boolean isAlive();

    /**
     * Seven positional parameters, five of them Strings. Arguments in the wrong order still
     * compile, so keep this order at every call site.
     */
    void setMetadata(String album, String artist, String title, String genre, String subtitle, int duration, String artworkUrl);

    void setPlayIndex(int index);

    void setChannel(int channel);

    void unmute();

    void setTimeout(int timeout);

    void setPath(String path);

    void setLimit(int limit);

    String getLabel();

    void loadFlag(BooleanCallback callback);

    void checkStatus(BooleanCallback callback);

    void pause();

    void setName(String name);

    /**
     * Registers the PlaybackListener that receives the status callbacks declared below.
     */
    void setStatusListener(PlaybackListener listener);

    void setMuted(boolean muted);

    void setBitrate(int bitrate);

    void setActive(boolean enabled);

    boolean isTimeEnabled();

    void clear();

    void loadStringAt(int index, ResultCallback<String> callback);

    void setSize(int size);

    void queryOffset(IntCallback callback);

    void setRepeat(boolean enabled);

    void waitFor(BooleanCallback callback);

    void setZoom(int zoom);

    boolean hasMedia();

    void queryTotal(IntCallback callback);

    boolean isPrepared();

    String getCurrentTitle();

    void setVisible(boolean visible);

    String getName();

    void next();

    boolean isMediaLoaded();

    void setSubtitleTrack(int subtitleTrack);

    void setAutoPlay(boolean enabled);

    boolean isOnline();

    void setOnline(boolean enabled);

    void setIndex(int index);

    int getRepeatMode();

    void resetAll();

    void setEntry(int index, String value);

    void setNetworkType(int networkType);

    void setMode(int mode);

    void setSpeed(int speed);

    boolean isReady();

    /**
     * timeoutSeconds is a boxed Integer, so callers can pass null.
     */
    void applyFilters(String[] filters, Integer timeoutSeconds, boolean notifyMatch);

    void setKeyEnabled(String key, boolean enabled);

    void setForced(boolean forced);

    int getTrackCount();

    boolean isAttached();

    boolean isHdr();

    void setDebug(boolean enabled);

    DeviceInfo getSelectedDevice();

    boolean isMirror();

    void stopPreview();

    boolean isCasting();

    void removeItem(String item);

    void setTags(String[] tags);

    void setDeviceId(int deviceId);

    String getUrl();

    boolean isAccepted();

    void setPlayMode(int playMode);

    void setNote(String note);

    boolean isOpen();

    boolean isIdleOrPrepared();

    void setBuffer(int buffer);

    void start();

    boolean isStopped();

    boolean exists(String item);

    void setDelay(int delay);

    void setLatency(int latency);

    void queryValueAt(int index, IntCallback callback);

    void setEndMessage(String message);

    void setSpeedLevel(int speedLevel);

    void queryIndex(IntCallback callback);

    void setShuffle(boolean enabled);

    void stopAll();

    void setVideoTrack(int videoTrack);

    String getCodec();

    void loadIndex(IntCallback callback);

    boolean isBusy();

    boolean hasNext();

    String getServer();

    void queryState(IntCallback callback);

    int getDeviceId();

    boolean isRepeatOne();

    void setAudioTrack(int audioTrack);

    boolean isReadOnly();

    void flush();

    boolean isHealthy();

    void setBitrateLimit(int limit);

    void release();

    @NonNull
    ArrayList<DeviceInfo> getDevices();

    void stopMediaPlayer();

    void setMaxItems(int maxItems);

    void queryPosition(IntCallback callback);

    void setHeader(String key, String value);

    boolean isEnabled();

    MediaItem getItemAt(int index);

    void disable();

    void setPreload(int preload);

    boolean isFullscreen();

    int[] getSelection();

    /**
     * Unlike the other setters, this one also takes a callback. The result arrives as an int code
     * plus three strings.
     */
    void setRegion(int left, int top, int right, int bottom, QuadStringListener callback);

    FirmwareInfo getFirmware(int index);

    void queryDuration(IntCallback callback);

    void clearAll();

    boolean isRunning();

    @NonNull
    ArrayList<DeviceInfo> getDeviceList();

    int getBufferPercent();

    String getVersion();

    String getSourceName();

    void setEnabled(boolean enabled);

    void setRepeatCount(int count);

    void setCredentials(String user, String pass);

    void stop();

    void checkConnection(BooleanCallback callback);

    void setPriority(int priority);

    void fetchNames(ResultCallback<String> callback);

    void checkValid(BooleanCallback callback);

    void setLabel(String label);

    MediaItem getCurrentItem();

    void setSecure(boolean enabled);

    void setShowTitle(boolean enabled);

    void resume();

    void checkReady(BooleanCallback callback);

    void setVolumeStep(int step);

    void reboot();

    void checkAccess(BooleanCallback callback);

    /**
     * Member interfaces of an interface are implicitly public and static, whether marked or not.
     */
    interface LongValueListener {
        void onValue(int index, long value);
    }

    /**
     * Receives one int code and three strings, in the order first, second, third.
     */
    interface QuadStringListener {
        void onResult(int code, String first, String second, String third);
    }

    /**
     * Every callback is abstract with no default. A listener must implement all of them, even
     * those it ignores.
     */
    public interface PlaybackListener {
        void onSearch();

        void onConfigChanged(ConfigKey key, String label);

        void onIndex(int index);

        void onServer(String server);

        void onSource(String source);

        void onDevice(DeviceInfo device);

        void onStop();

        void onActive(boolean active);

        void onKeyChanged(ConfigKey key, String label);

        void onDisplay(String display);

        void onPause();

        void onRestart();

        void onOnline(boolean online);

        void onReady();

        void onProgress(int progress);

        void onLoading();

        void onIdle();

        void onDeviceAdded(DeviceInfo device);

        void onSpeed(int speed);

        void onPrepared();

        void onBuffer(int buffer);

        void onEnabled(boolean enabled);

        void onMessage(String message);

        void onState(int state);

        void onRepeat(boolean repeat);

        void onKey(String key);

        void onChange(boolean change);

        void onError(String error);

        void onDeviceStatus(DeviceInfo device, boolean connected);

        void onNext();

        void onHeader(String header);

        void onUrl(String url);

        void onPath(String path);

        void onName(String name);

        void onQuality(int quality);

        void onLoop(boolean loop);

        void onCompleted();

        void onLabel(String label);

        void onCover(String url);

        void onProcessState(ProcessState processState);

        void onDeviceChanged(DeviceInfo device);

        void onFullscreen(boolean fullscreen);

        /**
         * current and total are longs, unlike the int positions and durations used elsewhere in
         * the controller.
         */
        void onTimeUpdate(long current, long total);

        void onSkip();

        void onWarning(String warning);

        void onMute(boolean mute);

        void onEnd();

        void onVolume(int volume);

        void onShuffle(boolean shuffle);

        void onArtist(String artist);

        void onDeviceName(String name);

        void onAlbum(String album);

        void onBuffering(boolean buffering);

        void onSizeChanged(int width, int height);

        void onMuteChanged(boolean mute);

        void onTrack(int track);

        void onMetadata(String title, String artist, String key);

        void onTitle(String title);

        void onSeekable(boolean seekable);

        void onToggle(ToggleMode mode);

        void onSubtitle(String subtitle);

        void onClear();

        void onStatus(String status);

        void onPair(String key, String value);
    }
}
