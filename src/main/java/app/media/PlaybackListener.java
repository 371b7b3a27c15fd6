/*
 * Declares the callbacks through which player state changes reach a listener, one method per
 * property, each mostly taking a single boolean, int or String. An implementation must provide
 * every method, even ones it ignores, and nothing here fixes which thread calls them or in what
 * order.
 */
package app.media;

/**
 * Each player property arrives through its own callback. onProgressUpdated, onDatabaseReplaced,
 * onTimestampUpdated and onResamplingDetail deliver several related values in a single call.
 */
public interface PlaybackListener {
    void onMuteChanged(boolean isMuted);

    void onVolumeStepChanged(int maxVolume);

    void onRepeatChanged(boolean isRepeatOn);

    void onSeekPositionChanged(int position);

    void onShuffleChanged(boolean isShuffleOn);

    void onBufferProgress(int progress);

    void onTitleChanged(String title);

    void onQueueIndexChanged(int queueIndex);

    void onPlayingChanged(boolean isPlaying);

    void onPausedChanged(boolean isPaused);

    void onDurationChanged(int duration);

    void onStoppedChanged(boolean isStopped);

    void onLoadingChanged(boolean isLoading);

    void onArtistChanged(String artist);

    void onErrorStateChanged(boolean isError);

    void onBufferingChanged(boolean isBuffering);

    void onConnectedChanged(boolean isConnected);

    void onMqaModeChanged(int mode);

    void onProgressUpdated(int position, int duration);

    void onReadyChanged(boolean isReady);

    void onEnabledChanged(boolean isEnabled);

    void onStateCodeChanged(int state);

    void onMetadataChanged(boolean hasDetail);

    void onSkipChanged(boolean isSkipping);

    /**
     * Pairs an int duration with an end timestamp given as a long, unlike the int positions in the
     * other callbacks.
     */
    void onTimestampUpdated(int duration, long endTimestamp);

    void onTrackCountChanged(int trackCount);

    void onPositionChanged(int position);

    void onVolumeChanged(int volume);

    void onUriChanged(String uri);

    void onDatabaseReplaced(String uuid, String path);

    void onDeviceNameChanged(String deviceName);

    void notifyStringCallbacks(String value);

    void onLikedChanged(boolean isFavorite);

    void onRatingChanged(int rating);

    /**
     * Delivers one type string together with three string values.
     */
    void onResamplingDetail(String type, String value1, String value2, String value3);
}
