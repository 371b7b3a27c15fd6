package app.media;

/**
 * Each player property arrives through its own callback. onProgressUpdated, onAlbumChanged,
 * onTimestampUpdated and onTrackInfoChanged deliver several related values in a single call.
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

    void onSourceTypeChanged(int sourceType);

    void onProgressUpdated(int position, int duration);

    void onReadyChanged(boolean isReady);

    void onEnabledChanged(boolean isEnabled);

    void onStateCodeChanged(int state);

    void onMetadataChanged(boolean hasDetail);

    void onSkipChanged(boolean isSkipping);

    void onTimestampUpdated(int duration, long endTimestamp);

    void onTrackCountChanged(int trackCount);

    void onPositionChanged(int position);

    void onVolumeChanged(int volume);

    void onUriChanged(String uri);

    void onAlbumChanged(String album, String artist);

    void onDeviceNameChanged(String deviceName);

    void onStatusTextChanged(String statusDetail);

    void onLikedChanged(boolean isFavorite);

    void onRatingChanged(int rating);

    void onTrackInfoChanged(String title, String artist, String album, String cover);
}
