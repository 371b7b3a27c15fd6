/*
 * Mirrors the renderer's playback state into LiveData for the UI: track metadata, position and
 * duration, volume, source type and two visibility flags. Every timer runs on one main-looper
 * Handler. hideControlsRunnable clears playingState 10 s after the last interaction,
 * resetPositionRunnable zeroes the position after the track is cleared, and seekRunnable sends the
 * pending seek. Local seeks and volume changes update LiveData at once and stamp seekTime or
 * volumeTime. For 3500 ms after that, onPlaybackPosition and onVolumeChanged drop renderer reports
 * that disagree, so the UI does not jump back. Commands go to the PlayerController singleton, and
 * renderer flags are read from ConfigManager's app settings.
 */
package app.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.library.model.Album2;
import app.library.model.AudioInput;
import app.library.model.AlbumRequest;
import app.library.model.ContainerItem;
import app.library.model.FolderItem;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.OffsetParams;
import app.library.model.PagedQueryParams;
import app.library.model.RemoteItem;
import app.library.model.SortedCategory;
import app.library.model.StreamProvider;

import app.data.MediaType;

import app.log.Logger;
import app.log.UiUtils;

import app.player.PlayerController;

import app.remote.PlaybackState;
import app.remote.SourceType;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class PlayerViewModel extends ViewModel {
    public static final String TAG = "p1.f";

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * elapsedRealtime of the last local progress change, read by getHideDelay. Zero means none
     * yet.
     */
    public long lastUpdateTime;

    public long lastDuration;

    /**
     * Position and duration from the last local setPlaybackProgress. onPlaybackPosition compares
     * renderer reports against them.
     */
    public long lastPosition;

    public int lastVolume;

    /**
     * elapsedRealtime of the last local volume change. Zero turns off the filter in
     * onVolumeChanged.
     */
    public long volumeTime;

    public long duration;

    /**
     * elapsedRealtime of the last local progress change. Zero means no seek window is open.
     */
    public long seekTime;

    /**
     * Taken only from accepted renderer volume reports. While it is zero, changeVolume does
     * nothing.
     */
    public int maxVolume;

    public MutableLiveData<String> sourceId = new MutableLiveData<>();

    public final MutableLiveData<Boolean> playingState = new MutableLiveData<>(false);

    public final MutableLiveData<Boolean> panelVisible = new MutableLiveData<>(false);

    public MutableLiveData<Integer> volume = new MutableLiveData<>();
    public MutableLiveData<Long> position = new MutableLiveData<>();

    public MutableLiveData<String> title = new MutableLiveData<>();
    public MutableLiveData<String> artist = new MutableLiveData<>();
    public MutableLiveData<String> album = new MutableLiveData<>();
    public MutableLiveData<StreamProvider> audioQuality = new MutableLiveData<>();
    public MutableLiveData<AudioInput> cover = new MutableLiveData<>();

    /**
     * True after a local change and false after a renderer report has been applied.
     */
    public boolean positionSynced;
    public boolean volumeSynced;

    public SourceType sourceType;
    public Integer playlistPosition;

    public MutableLiveData<SourceType> sourceTypeData = new MutableLiveData<>();
    public MutableLiveData<MediaItem> currentTrackData = new MutableLiveData<>();

    public MediaItem currentTrack;

    public boolean isLiveStream;

    public final Runnable resetPositionRunnable = () -> resetPosition();

    private void resetPosition() {
        duration = 0;
        position.postValue(0L);
    }

    private void hideControls() {
        setPlayingState(false);
    }

    public void fastForward() {
        if (!isLiveStream) {
            seekRelative(2);
            resetHideTimer();
        }
    }

    public void toggleMute() {
        // When the mute state is still unknown (null), it asks the renderer for the mute state and
        // the volume instead of toggling.
        Boolean muteEnabled = ConfigManager.getInstance().getAppSettings().rendererMuteState.getValue();
        if (muteEnabled != null)
            PlayerController.getInstance().setMute(!muteEnabled);
        else {
            PlayerController.getInstance().requestMuteState();
            PlayerController.getInstance().requestVolume();
        }
        refreshPanel();
    }

    public void playNext() {
        PlayerController.getInstance().next();
    }

    public void togglePlayPause() {
        // Any state other than playing, including null, leads to play.
        if (ConfigManager.getInstance().getAppSettings().rendererCurrentState.getValue() == PlaybackState.LUMIN_PLAYING)
            PlayerController.getInstance().pause();
        else
            PlayerController.getInstance().play();
    }

    public void stop() {
        ConfigManager.getInstance().getAppSettings();
        PlayerController.getInstance().previous();
    }


    public boolean isRendererEmpty() {
        int[] pos = PlayerController.getInstance().getPlaylistSlots();
        return pos == null || pos.length == 0;
    }

    public void toggleRepeat() {
        // A null state counts as false, so an unknown state turns repeat on.
        boolean repeat = ConfigManager.getInstance().getAppSettings().rendererRepeatState.getValue() == Boolean.TRUE;
        PlayerController.getInstance().setRepeat(!repeat);
    }

    public void restartTrack() {
        if (!isLiveStream) {
            ConfigManager.getInstance().getAppSettings();
            // Mirrors the seek to zero locally. This also opens the seek window, so stale renderer
            // positions are dropped for a while.
            PlayerController.getInstance().seekSecondAbsolute(0);

            setPlaybackProgress(0, duration);
            resetHideTimer();
        }
    }

    public void toggleShuffle() {
        boolean shuffle = ConfigManager.getInstance().getAppSettings().rendererShuffleState.getValue() == Boolean.TRUE;
        PlayerController.getInstance().setShuffle(!shuffle);
    }

    public void showControlsIfSeekable() {
        // Only an explicit FALSE blocks this; null still goes on. Radio and input sources never
        // show the controls.
        if (ConfigManager.getInstance().getAppSettings().rendererCanSeek.getValue() == Boolean.FALSE)
            return;
        if (sourceType != SourceType.SOURCE_TYPE_RADIO && sourceType != SourceType.SOURCE_TYPE_INPUT)
            setPlayingState(true);
    }

    public final long getHideDelay() {
        long delay = 500;
        if (lastUpdateTime > 0) {
            long now = SystemClock.elapsedRealtime();
            long diffTime = now - lastUpdateTime;
            if (diffTime < 1500 && lastUpdateTime > now)
                delay = Math.max(1500 - diffTime, delay);
        }
        return delay;
    }

    /**
     * A null track blanks the metadata and schedules a position reset after getHideDelay. A
     * non-null track cancels any pending reset, so a new track that arrives within that delay
     * keeps its position. Cancelling before posting leaves at most one reset pending.
     */
    public void setCurrentTrack(MediaItem track) {
        currentTrack = track;
        if (track == null) {
            audioQuality.postValue(StreamProvider.None);
            title.postValue("");
            album.postValue("");
            artist.postValue("");
            cover.postValue(null);
            cancelCallback(resetPositionRunnable);
            handler.postDelayed(resetPositionRunnable, getHideDelay());
        } else {
            audioQuality.postValue(StreamProvider.fromUri(track.parentKey, track.rootKey));
            title.postValue(track.key);
            artist.postValue(UiUtils.joinArtistNames(track));
            album.postValue(track.sourceKey);
            cover.postValue(UiUtils.toItemKey(track));

            cancelCallback(resetPositionRunnable);
        }



        currentTrackData.postValue(currentTrack);
    }

    public void setSourceId(String id) {
        // The comparison ignores case. A null id always resets, even when the previous id was null
        // too, and only a null id sets the source type to unknown.
        if (id == null || !id.equalsIgnoreCase(sourceId.getValue())) {
            if (id == null)
                setSourceType(SourceType.SOURCE_TYPE_UNKNOWN);
            resetState();
            pendingSeekPosition = -1;
            sourceId.postValue(id);
            if (ConfigManager.getInstance().getAppSettings().rendererMuteState.getValue() == null) {
                PlayerController.getInstance().requestMuteState();
                PlayerController.getInstance().requestVolume();
            }
            setPanelVisible(false);
            setPlayingState(false);

            AppStateViewModel.getInstance().connected.postValue(null);
            AppStateViewModel.getInstance().refreshing.postValue(null);
        }
    }

    public void rewind() {
        if (!isLiveStream) {
            seekRelative(-2);
            resetHideTimer();
        }
    }

    public final long seekWindowMs = 3500;
    public int pendingSeekPosition = -1;

    /**
     * Sends the seek only when pendingSeekPosition lies between 0 and duration. The value -1 means
     * nothing is pending, and it is set back to -1 after the seek is sent.
     */
    public final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingSeekPosition >= 0 && pendingSeekPosition <= duration) {
                PlayerController.getInstance().seekSecondAbsolute(pendingSeekPosition);

                if (seekTime != 0)
                    seekTime = SystemClock.elapsedRealtime();
                pendingSeekPosition = -1;
            }
        }
    };

    /**
     * Cancels the timer before posting, so repeated calls restart the 10 s window instead of
     * stacking timers. When enabled is false, any existing timer is left alone.
     */
    public final void scheduleHide(boolean enabled) {
        if (enabled) {
            cancelCallback(hideControlsRunnable);
            handler.postDelayed(hideControlsRunnable, 10_000);
        }
    }

    public final Runnable hideControlsRunnable = () -> hideControls();

    public void volumeDown() {
        adjustVolume(-1);
    }

    public void volumeUp() {
        adjustVolume(1);
    }

    public void adjustVolume(int direction) {
        changeVolume(direction);
        refreshPanel();
    }

    public void refreshPanel() {
        panelVisible.getValue();
    }

    /**
     * Restarts the hide timer only while the controls are shown.
     */
    public void resetHideTimer() {
        scheduleHide(playingState.getValue() == Boolean.TRUE);
    }

    public final void cancelCallback(Runnable callback) {
        try {
            handler.removeCallbacks(callback);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Cancels a queued seek first, so quick repeated steps collapse into one renderer call. With a
     * duration of zero, nothing is sent, but pendingSeekPosition is left as it is.
     */
    public final void scheduleSeek(int delay) {
        cancelCallback(seekRunnable);
        if (duration == 0)
            return;

        if (delay == 0)
            handler.post(seekRunnable);
        else
            handler.postDelayed(seekRunnable, delay);
    }

    /**
     * A null position counts as 0, and the target is clamped to between 0 and duration. For
     * example, position 10, delta -2 and duration 300 give 8, and position 1 with delta -2 gives
     * 0. pendingSeekPosition must be set after setPlaybackProgress, because that call resets it to
     * -1.
     */
    public final void seekRelative(int delta) {
        if (duration == 0)
            return;
        Long currentPosition = position.getValue();
        long target = (currentPosition == null ? 0 : currentPosition) + delta;
        if (target > duration)
            target = duration;
        if (target < 0)
            target = 0;
        setPlaybackProgress(target, duration);
        pendingSeekPosition = (int) target;
        scheduleSeek(500);
    }

    public LiveData<Boolean> getPlayingState() {
        return playingState;
    }

    /**
     * Posts only when the value changes. Showing starts the 10 s hide timer and hiding cancels it.
     * postValue is applied later on the main thread, so getValue can lag behind a post that is
     * still pending.
     */
    public void setPlayingState(boolean visible) {
        if (visible) {
            if (getPlayingState().getValue() != Boolean.TRUE) {
                playingState.postValue(true);
                scheduleHide(true);
            }
            return;
        }
        if (getPlayingState().getValue() != Boolean.FALSE) {
            playingState.postValue(false);
            cancelCallback(hideControlsRunnable);
        }
    }

    public LiveData<Boolean> getPanelVisible() {
        return panelVisible;
    }

    public void showPanel() {
        setPanelVisible(true);
    }

    public void setPanelVisible(boolean visible) {
        if (visible) {
            if (getPanelVisible().getValue() != Boolean.TRUE)
                panelVisible.postValue(true);
        } else {
            if (getPanelVisible().getValue() != Boolean.FALSE)
                panelVisible.postValue(false);
        }
    }

    public void setSourceType(SourceType sourceType) {
        boolean newSource = this.sourceType != sourceType;
        this.sourceType = sourceType;
        sourceTypeData.postValue(sourceType);
        // Resets only when the source switches to playlist while no playlist position is known.
        if (newSource && playlistPosition == null && sourceType == SourceType.SOURCE_TYPE_PLAYLIST) {
            resetState();
            pendingSeekPosition = -1;
        }
    }

    public void setPlaylistPosition(Integer position) {
        playlistPosition = position;
        if (position == null && sourceType == SourceType.SOURCE_TYPE_PLAYLIST) {
            resetState();
            pendingSeekPosition = -1;
        }
    }

    /**
     * Leaves sourceId, volume and pendingSeekPosition untouched. Callers clear pendingSeekPosition
     * themselves.
     */
    public final void resetState() {
        title.postValue("");
        artist.postValue("");
        album.postValue("");
        cancelCallback(resetPositionRunnable);
        positionSynced = false;
        duration = 0;
        currentTrack = null;
        currentTrackData.postValue(null);
        position.postValue(0L);
        audioQuality.postValue(StreamProvider.None);
        cover.postValue(null);
    }

    /**
     * The class of the track picks the service first. The source type is used only for tracks that
     * match none of the listed classes. ContainerItem and the songcast, Spotify and netaux sources
     * need a non-empty description. The result tells whether a state was posted to importMode, and
     * it is false when there is no track.
     */
    public boolean sendPlaybackRequest(int position, int slot) {
        boolean hasRequest = false;
        if (currentTrack != null) {
            AppStateViewModel.SelectionState state = new AppStateViewModel.SelectionState();
            state.startIndex = position;
            state.endIndex = slot;
            state.item = currentTrack;
            if (currentTrack instanceof AlbumRequest) {
                state.service = MediaType.VELTABEX_SONG;
                hasRequest = true;
            } else if (currentTrack instanceof Album2) {
                state.service = MediaType.TIDAL_SONG;
                hasRequest = true;
            } else if (currentTrack instanceof OffsetParams) {
                state.service = MediaType.RADIO;
                hasRequest = true;
            } else if (currentTrack instanceof ContainerItem) {
                if (!TextUtils.isEmpty(currentTrack.description)) {
                    state.service = MediaType.SONG;
                    hasRequest = true;
                }
            } else if (currentTrack instanceof RemoteItem || currentTrack instanceof ItemParams || currentTrack instanceof PagedQueryParams || currentTrack instanceof SortedCategory || currentTrack instanceof FolderItem) {
                hasRequest = false;
            } else if (sourceType == SourceType.SOURCE_TYPE_PLAYLIST) {
                state.service = MediaType.PLAYLIST;

                hasRequest = true;
            } else if (sourceType == SourceType.SOURCE_TYPE_RADIO) {
                state.service = MediaType.RADIO;
                hasRequest = true;
            } else if (sourceType == SourceType.SOURCE_TYPE_SONGCAST || sourceType == SourceType.SOURCE_TYPE_SPOTIFY || sourceType == SourceType.SOURCE_TYPE_NETAUX) {
                if (!TextUtils.isEmpty(currentTrack.description)) {
                    state.service = MediaType.SONG;
                    hasRequest = true;
                }
            }

            if (hasRequest)
                AppStateViewModel.getInstance().importMode.postValue(state);
        }
        return hasRequest;
    }


    /**
     * Stamping volumeTime opens the window in which onVolumeChanged accepts only this value.
     */
    public final void setVolumeValue(int result) {
        lastVolume = result;
        volumeTime = SystemClock.elapsedRealtime();
        volumeSynced = true;
        volume.postValue(result);
    }

    /**
     * A null volume counts as 0, and the result is clamped to between 0 and maxVolume. For
     * example, with a max of 100, volume 10 plus 1 gives 11, volume 100 plus 1 stays 100, and
     * volume 0 minus 1 stays 0.
     */
    public final void changeVolume(int dir) {
        if (maxVolume == 0)
            return;
        Integer currentVolume = volume.getValue();
        int base = currentVolume == null
                ? 0
                : currentVolume;
        int y = base + dir;
        int volumeIncrement = y > maxVolume
                ? maxVolume
                : y;
        int result = volumeIncrement > 0
                ? volumeIncrement
                : 0;
        PlayerController.getInstance().setVolume(result);
        PlayerController.getInstance().requestVolume();
        setVolumeValue(result);
    }

    public void enableInteraction() {
        // Needs a renderer UUID, a current track and a cover. Otherwise nothing changes.
        if (ConfigManager.getInstance().getAppSettings().getRendererUUID() != null && currentTrack != null && cover.getValue() != null)
            AppStateViewModel.getInstance().setFullAlbum(true);
    }

    /**
     * The window applies only when seekTime is nonzero, less than 3500 ms have passed, and either
     * the duration equals the last local duration or the duration is 0 with a nonzero position.
     * Inside it, a report is dropped when it falls outside lastPosition to lastPosition+4. For
     * example, after a local seek to 120, a report of 118 is dropped and 122 is accepted. A report
     * outside the window sets seekTime to 0, which closes the window.
     */
    public void onPlaybackPosition(long pos, long dur) {
        // Within the seek window, ignore renderer positions that contradict the pending local seek
        if (((dur != 0 && lastDuration == dur) || (dur == 0 && pos != 0)) && seekTime != 0 && SystemClock.elapsedRealtime() - seekTime < seekWindowMs) {
            if (pendingSeekPosition != -1 && pendingSeekPosition == lastPosition)
                return;
            if (lastPosition > pos || pos > lastPosition + 1 + 3 || dur == 0) {
                return;
            }
        } else {
            seekTime = 0;
        }
        positionSynced = false;
        cancelCallback(resetPositionRunnable);
        duration = dur;
        position.postValue(pos);
    }

    /**
     * Clears pendingSeekPosition, so callers that queue a seek must set it afterwards. It opens
     * the seek window and restarts the hide timer.
     */
    public final void setPlaybackProgress(long position, long duration) {
        pendingSeekPosition = -1;
        lastPosition = position;
        lastDuration = duration;
        seekTime = SystemClock.elapsedRealtime();
        positionSynced = true;
        this.duration = duration;
        this.position.postValue(position);
        cancelCallback(resetPositionRunnable);
        lastUpdateTime = SystemClock.elapsedRealtime();
        resetHideTimer();
    }

    /**
     * Scales a seek-bar value to the duration. For example, duration 240, max 1000 and seek 500
     * give 120, and when duration equals max the value is used as it is. Live streams update the
     * UI but send no seek, and a duration or max of zero skips everything except the hide timer.
     */
    public void onSeekProgress(int seek, int max) {
        if (duration > 0 && max > 0) {
            long result;
            if (duration == max)
                result = seek;
            else
                result = (duration * seek) / max;
            setPlaybackProgress(result, duration);
            pendingSeekPosition = (int) result;
            if (!isLiveStream) {
                scheduleSeek(0);
            }
        }
        resetHideTimer();
    }

    /**
     * Applies the volume only when max matches the last max reported by the renderer and the
     * volume lies between 0 and that max. For example, with maxVolume 100, a call with (50, 100)
     * is sent, while (50, 80) is ignored.
     */
    public void adjustVolume(int volume, int max) {
        if (max > 0 && max == maxVolume && volume >= 0 && volume <= maxVolume) {
            PlayerController.getInstance().setVolume(volume);
            PlayerController.getInstance().requestVolume();
            setVolumeValue(volume);
        }
        refreshPanel();
    }

    public void onVisibilityChanged(Boolean currentSource) {
        // Only an explicit FALSE hides the controls. Null and TRUE change nothing.
        if (currentSource == Boolean.FALSE)
            setPlayingState(false);
    }

    /**
     * For example, after a local set to 30, a renderer report of 28 within 3.5 s is dropped, and
     * maxVolume is not updated either. A report of 30 is accepted.
     */
    public void onVolumeChanged(int volume, int max) {
        // Within the window after a local change, only accept the volume that was set
        if (volumeTime != 0 && SystemClock.elapsedRealtime() - volumeTime < seekWindowMs) {
            if (volume != lastVolume)
                return;
        } else {
            volumeTime = 0;
        }
        volumeSynced = false;
        maxVolume = max;
        this.volume.postValue(volume);
    }
}
