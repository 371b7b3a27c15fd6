/*
 * Drives the now-playing screen: it inflates one of three layouts, binds its views, and mirrors
 * renderer and track state into text, icons, progress bars, visibility and two child dialogs.
 * State comes from two LiveData sources: the renderer fields of the shared AppSettings and an
 * activity-scoped PlayerViewModel. Each source is paired with one observer field, and each
 * observer forwards to a private handler that redraws part of the screen. Most control changes end
 * in updateControls, and most volume changes end in updateVolumeControls. onCreateView must
 * finish, so that views are bound and viewModel is set, before onResume registers the observers,
 * and onPause unregisters the same instances.
 */
package app.nowplaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.data.NowPlayingImage;

import app.history.AppSettings;

import app.library.model.AudioInput;
import app.library.model.MediaItem;
import app.library.model.StreamProvider;

import app.log.ArtworkLoader;
import app.log.UiUtils;

import app.playback.PlayerViewModel;

import app.player.PlayerController;

import app.remote.AudioProperties;
import app.remote.PlaybackState;
import app.remote.SourceType;

import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.ConfigIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.settings.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Observers are registered only between onResume and onPause. While paused the screen keeps its
 * last drawn state until onResume re-registers and LiveData replays the latest values.
 */
public class NowPlayingFragment extends Fragment {
    public static final String TAG = NowPlayingFragment.class.getName();
    /**
     * Argument key read by isExpandMode. newInstance stores the caller's int under it.
     */
    public static String PAGE_MODE_ARG = "NOW_PLYING_PAGE_MODE";
    /**
     * A page mode of 1 requests the expanded layout, but isExpandMode grants it only when the
     * now_play_support_expend resource boolean is also true.
     */
    public static int PAGE_MODE_EXPAND = 1;
    public static int PAGE_MODE_DEFAULT = 0;

    /**
     * Screen coordinates of the last ACTION_DOWN on the cover art or the info background. The
     * touch listeners write them and the long-click handlers read them. Because the touch
     * listeners return false, the down event is recorded before the framework fires the
     * long-click, so the coordinates belong to the same gesture.
     */
    public int touchX;
    public int touchY;
    /**
     * Last playlistUpdated value acted on, used to skip repeats. It starts at 0, so an incoming 0
     * before any other value causes no refresh.
     */
    public int playlistPosition;
    /**
     * Fetched from the activity's ViewModelProvider, so every fragment of the same activity that
     * asks for PlayerViewModel shares this instance. It is assigned only when getActivity() is
     * non-null.
     */
    public PlayerViewModel viewModel;
    /**
     * Filled by bindViews from whichever layout onCreateView inflated. All handlers write to these
     * views directly.
     */
    public ImageView playButton, prevButton, nextButton, repeatButton, shuffleButton, volumeIcon, songIcon, coverArt,
            mqaIcon, radioModeIcon, verticalDivider3, vertDivider1, vertDivider2, horiDivider;
    public ProgressBar timeBar, volumeBar;
    public TextView currentTimeText, totalTimeText, currentVolumeText, totalVolumeText, songText, artistText, albumText,
            codecText, sampleRateText, bitDepthText, bitRateText, deEmphasisText;
    public View controllerLayout, barLayout, infoBackground;

    /**
     * The observers are kept as final fields so removeObservers passes exactly the instances
     * addObservers registered, because LiveData matches observers by instance. This one observes
     * viewModel.sourceId: an empty or null id hides the controller and bar layouts.
     */
    public final Observer<String> artistObserver = value -> updateInfoVisibility(value);
    /**
     * Observes the view model's panel-visible flag and opens or closes the volume dialog.
     */
    public final Observer<Boolean> infoDialogObserver = value -> onInfoDialogChanged(value);
    /**
     * Observes viewModel.getPlayingState() and shows or dismisses the settings dialog accordingly.
     */
    public final Observer<Boolean> dialogObserver = value -> onDialogChanged(value);
    public final Observer<SourceType> sourceTypeObserver = value -> onSourceTypeChanged(value);
    public final Observer<MediaItem> trackObserver = value -> onTrackChanged(value);
    public final Observer<PlaybackState> rendererStateObserver = value -> onRendererStateChanged(value);
    public final Observer<Boolean> muteObserver = value -> onMuteChanged(value);
    public final Observer<Boolean> repeatObserver = value -> onRepeatChanged(value);
    public final Observer<Boolean> shuffleObserver = value -> onShuffleChanged(value);
    public final Observer<Boolean> artworkObserver = value -> onArtworkShadowChanged(value);
    public final Observer<Integer> steamIconObserver = value -> onSteamIconChanged(value);
    public final Observer<Integer> playlistObserver = value -> onPlaylistPositionChanged(value);
    public final Observer<Integer> bitRateObserver = value -> onBitRateChanged(value);
    public final Observer<String> bitDepthObserver = value -> onBitDepthChanged(value);
    public final Observer<String> samplingRateObserver = value -> onSamplingRateChanged(value);
    public final Observer<AudioProperties> audioPropObserver = value -> onAudioPropChanged(value);
    public final Observer<String> codecObserver = value -> onCodecChanged(value);
    public final Observer<Boolean> canRepeatObserver = value -> onCanRepeatChanged(value);
    public final Observer<Boolean> canShuffleObserver = value -> onCanShuffleChanged(value);
    public final Observer<Boolean> canSkipNextObserver = value -> onCanSkipNextChanged(value);
    public final Observer<Boolean> canSkipPrevObserver = value -> onCanSkipPrevChanged(value);
    public final Observer<Boolean> canSeekObserver = value -> onCanSeekChanged(value);
    public final Observer<Boolean> canPauseObserver = value -> onCanPauseChanged(value);
    public final Observer<Integer> volumeObserver = value -> onVolumeChanged(value);
    /**
     * Registered on viewModel.position, so it receives the current playback position. The track
     * length is read separately from viewModel.duration.
     */
    @SuppressLint("SetTextI18n") public final Observer<Long> durationObserver = value -> onDurationChanged(value);
    public final Observer<String> songObserver = value -> onSongChanged(value);
    public final Observer<StreamProvider> serviceObserver = value -> onServiceChanged(value);
    public final Observer<String> artistNameObserver = value-> onArtistChanged(value);
    public final Observer<String> albumNameObserver = value-> onAlbumChanged(value);
    public final Observer<AudioInput> artworkTypeObserver = value-> onArtworkTypeChanged(value);

    /**
     * This handler and the other capability handlers ignore the delivered value. refreshControls
     * rereads every capability flag from AppSettings, so a single change redraws all controls
     * consistently.
     */
    private void onCanShuffleChanged(Boolean value) {
        refreshControls();
    }

    private void onCanSkipNextChanged(Boolean value) {
        refreshControls();
    }

    private void onCanSkipPrevChanged(Boolean value) {
        refreshControls();
    }

    /**
     * Seek capability does not affect the drawn controls here. It is only forwarded to the view
     * model.
     */
    private void onCanSeekChanged(Boolean value) {
        viewModel.onVisibilityChanged(value);
    }

    private void onCanPauseChanged(Boolean value) {
        refreshControls();
    }

    /**
     * Draws the position display. The bar is scaled to a fixed max of 1000, and progress is
     * value*1000/duration. For example, a position of 30000 in a track of 120000 gives 250, a
     * quarter-full bar. The multiplication happens in long arithmetic before the division, so
     * short tracks do not round to zero. A duration of 0 means the length is unknown. Then the
     * total text is blanked and the position is printed only while the renderer is playing and the
     * position is non-zero.
     */
    private void onDurationChanged(Long value) {
        // A null position leaves the display as it was.
        if (value == null) return;
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        long duration = viewModel.duration;
        timeBar.setMax(1000);
        // Unknown length: there is nothing to divide by, so the bar stays at 0.
        if (duration == 0) {
            totalTimeText.setText("");
            if (value != 0 && appSettings.rendererCurrentState.getValue() == PlaybackState.LUMIN_PLAYING) {
                currentTimeText.setText(UiUtils.formatDuration(value));
            } else {
                currentTimeText.setText("");
            }
            timeBar.setProgress(0);
        } else {
            StringBuilder sb = new StringBuilder();
            // The total is shown with a leading "/ " so it reads as a suffix to the current-time
            // text beside it.
            sb.append("/ ").append(UiUtils.formatDuration(duration));
            totalTimeText.setText(sb.toString());
            // A negative position is drawn as zero on both the text and the bar.
            if (value >= 0) {
                currentTimeText.setText(UiUtils.formatDuration(value));
                int progress = (int) ((value * 1000) / duration);
                timeBar.setProgress(progress);
            } else {
                currentTimeText.setText(UiUtils.formatDuration(0));
                timeBar.setProgress(0);
            }
        }
        // The time color depends on sync and playback state, so it is re-evaluated on every
        // position tick.
        updateTimeColor(viewModel.positionSynced, appSettings.rendererCurrentState.getValue());
    }

    /**
     * A title change keeps the currently selected stream provider. onServiceChanged is the mirror
     * image and keeps the current title, so either change redraws both the title and the provider
     * icon.
     */
    private void onSongChanged(String value) {
        updateSongInfo(value, viewModel.audioQuality.getValue());
    }

    private void onServiceChanged(StreamProvider value) {
        updateSongInfo(viewModel.title.getValue(), value);
    }

    private void onArtistChanged(String value) {
        artistText.setText(value);
    }

    private void onAlbumChanged(String value) {
        albumText.setText(value);
    }

    /**
     * The fallback resource from getArtworkResId is passed along with the new cover, so the loader
     * has a placeholder that matches the current source type.
     */
    private void onArtworkTypeChanged(AudioInput value) {
        // refresh the artwork as the artwork got type
        Context context = getContext();
        // getContext() is null while the fragment is detached, and then the artwork is left
        // unchanged.
        if (context != null) {
            ArtworkLoader.displayTrack(context, coverArt, value, getArtworkResId(context));
        }
    }

    /**
     * The int argument is stored as the page mode. Only PAGE_MODE_EXPAND changes behavior, through
     * isExpandMode.
     */
    public static NowPlayingFragment newInstance(int position) {
        NowPlayingFragment instance = new NowPlayingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE_MODE_ARG, position);
        instance.setArguments(bundle); // 设置 Arguments
        return instance;
    }

    /**
     * The framework recreates fragments through the public no-argument constructor. Arguments set
     * by newInstance survive that recreation, but constructor parameters would not.
     */
    public NowPlayingFragment() {
    }

    private void onPlayClick(View view) {
        viewModel.togglePlayPause();
    }

    private void onPrevClick(View view) {
        viewModel.stop();
    }

    private void onTimeBarClick(View view) {
        viewModel.showControlsIfSeekable();
    }

    private void onVolumeBarClick(View view) {
        viewModel.showPanel();
    }

    private void onNextClick(View view) {
        viewModel.playNext();
    }

    private void onRepeatClick(View view) {
        viewModel.toggleRepeat();
    }

    private void onShuffleClick(View view) {
        viewModel.toggleShuffle();
    }

    private void onArtworkClick(View view) {
        viewModel.enableInteraction();
    }

    /**
     * Converts the view-local touch point to screen coordinates by adding the view's on-screen
     * origin. For example, a view at (100, 200) touched at (30, 40) stores (130, 240). It returns
     * false so the view still runs its own click and long-click detection.
     */
    private boolean onArtworkTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Point screenLocation = UiUtils.getScreenLocation(v);
            touchX = screenLocation.x + (int) event.getX();
            touchY = screenLocation.y + (int) event.getY();
        }
        return false;
    }

    /**
     * Same coordinate capture as onArtworkTouch, for the info background, so long-clicks on either
     * area report where the finger went down.
     */
    private boolean onInfoTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Point screenLocation = UiUtils.getScreenLocation(v);
            touchX = screenLocation.x + (int) event.getX();
            touchY = screenLocation.y + (int) event.getY();

        }
        return false;
    }

    /**
     * The boolean from the view model is returned to the framework as "consumed". A false result
     * lets the long-press fall through to a normal click when the finger lifts.
     */
    private boolean onArtworkLongClick(View v) {
        return viewModel.sendPlaybackRequest(touchX, touchY);
    }

    private boolean onInfoLongClick(View view) {
        return viewModel.sendPlaybackRequest(touchX, touchY);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden layouts' space, so the surrounding layout does
     * not shift when the source id appears or disappears.
     */
    private void updateInfoVisibility(String value) {
        if (TextUtils.isEmpty(value)) {
            controllerLayout.setVisibility(View.INVISIBLE);
            barLayout.setVisibility(View.INVISIBLE);
        } else {
            controllerLayout.setVisibility(View.VISIBLE);
            barLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opening or closing the volume dialog changes which volume views should show, so the volume
     * controls are recomputed right after.
     */
    private void onInfoDialogChanged(Boolean visible) {
        showInfoDialog(visible);
        updateVolumeControls();
    }

    /**
     * The tag lookup stops a second dialog from opening when true arrives again or when the child
     * manager has already restored one after recreation. A null value is not Boolean.TRUE, so it
     * takes the dismiss path.
     */
    private void onDialogChanged(Boolean visible) {
        FragmentManager fm = getChildFragmentManager();
        if (visible == Boolean.TRUE) {
            if (fm.findFragmentByTag(SettingsDialogFragment.TAG) == null) {
                new SettingsDialogFragment().show(fm, SettingsDialogFragment.TAG);
            }
        } else {
            Fragment fragmentByTag = fm.findFragmentByTag(SettingsDialogFragment.TAG);
            // The instanceof check also covers the case where no fragment has the tag: a null
            // reference fails instanceof, so nothing is dismissed.
            if (fragmentByTag instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) fragmentByTag;
                dialog.dismiss();
            }
        }
    }

    /**
     * This handler and the two that follow feed updateControls the same three inputs. Each one
     * uses its own freshly delivered value and rereads the other two from the view model or
     * AppSettings.
     */
    private void onSourceTypeChanged(SourceType value) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        updateControls(value, appSettings.rendererCurrentState.getValue(), viewModel.currentTrack != null);
    }

    private void onTrackChanged(MediaItem value) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        updateControls(viewModel.sourceType, appSettings.rendererCurrentState.getValue(), value != null);
    }

    private void onRendererStateChanged(PlaybackState value) {
        updateControls(viewModel.sourceType, value, viewModel.currentTrack != null);
    }

    /**
     * A null mute value leaves the icon unchanged, but the volume views are still recomputed from
     * the stored mute state.
     */
    private void onMuteChanged(Boolean value) {
        Context context = getContext();
        if (value != null && context != null) {
            if (value) {
                volumeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_volume_muted));
            } else {
                volumeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_volume));
            }
        }
        updateVolumeControls();
    }

    /**
     * Both null and false show the repeat-off icon.
     */
    private void onRepeatChanged(Boolean value) {
        Context context = getContext();
        if (context != null) {
            if (value == Boolean.TRUE) {
                repeatButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_repeat_on));
            } else {
                repeatButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_repeat_off));
            }
        }
    }

    /**
     * Both null and false show the shuffle-off icon.
     */
    private void onShuffleChanged(Boolean value) {
        Context context = getContext();
        if (context != null) {
            if (value == Boolean.TRUE) {
                shuffleButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_shuffle_on));
            } else {
                shuffleButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_shuffle_off));
            }
        }
    }

    /**
     * The delivered flag itself is not used. getArtworkResId reads showArtworkShadow() from the
     * settings again, so any non-null change only triggers a reload.
     */
    private void onArtworkShadowChanged(Boolean value) {
        if (value != null) {
            updateArtwork();
        }
    }

    /**
     * The new location is not read from the value. updateSongInfo fetches getSteamIconLocation()
     * itself, so this handler only needs to trigger a redraw with the current title and provider.
     */
    private void onSteamIconChanged(Integer value) {
        if (value != null) {
            StreamProvider provider = viewModel.audioQuality.getValue();
            updateSongInfo(viewModel.title.getValue(), provider);
        }
    }

    /**
     * Controls are redrawn only when the playlist value actually differs from the last one
     * handled. The stored value is updated before the redraw, so re-entrant deliveries of the same
     * number are ignored.
     */
    private void onPlaylistPositionChanged(Integer value) {
        if (value != null && (value != playlistPosition)) {
            playlistPosition = value;
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            updateControls(viewModel.sourceType, appSettings.rendererCurrentState.getValue(), viewModel.currentTrack != null);
        }
    }

    /**
     * The bitrate text depends on the sampling rate, the bit depth and the bitrate together. Each
     * of the three handlers therefore calls updateBitRateText, which reads all three from
     * AppSettings.
     */
    private void onBitRateChanged(Integer value) {
        updateBitRateText();
    }

    private void onBitDepthChanged(String value) {
        bitDepthText.setText(value);
        updateBitRateText();
    }

    private void onSamplingRateChanged(String value) {
        sampleRateText.setText(value);
        updateBitRateText();
    }

    /**
     * The phase description is rebuilt from the whole properties object on every change.
     */
    private void onAudioPropChanged(AudioProperties value) {
        deEmphasisText.setText(UiUtils.describePhase(getContext(), value));
    }

    private void onCodecChanged(String value) {
        codecText.setText(value);
    }

    private void onCanRepeatChanged(Boolean value) {
        refreshControls();
    }


    /**
     * Must list the same LiveData and observer pairs as addObservers. onResume registers them all
     * again, so a pair missing here would stay registered across pause and keep drawing on a
     * paused screen.
     */
    public void removeObservers() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        appSettings.rendererCurrentState.removeObserver(rendererStateObserver);
        appSettings.rendererMuteState.removeObserver(muteObserver);
        appSettings.rendererRepeatState.removeObserver(repeatObserver);
        appSettings.rendererShuffleState.removeObserver(shuffleObserver);
        appSettings.artworkShadowLive.removeObserver(artworkObserver);
        appSettings.steamIconLocationLive.removeObserver(steamIconObserver);
        appSettings.playlistUpdated.removeObserver(playlistObserver);
        appSettings.rendererCurrentBitRate.removeObserver(bitRateObserver);
        appSettings.rendererCurrentBitDepthStr.removeObserver(bitDepthObserver);
        appSettings.rendererCurrentSamplingRateStr.removeObserver(samplingRateObserver);
        appSettings.rendererCurrentAudioProp.removeObserver(audioPropObserver);
        appSettings.rendererCurrentCodecStr.removeObserver(codecObserver);
        appSettings.rendererCanRepeat.removeObserver(canRepeatObserver);
        appSettings.rendererCanShuffle.removeObserver(canShuffleObserver);
        appSettings.rendererCanSkipNext.removeObserver(canSkipNextObserver);
        appSettings.rendererCanSkipPrev.removeObserver(canSkipPrevObserver);
        appSettings.rendererCanSeek.removeObserver(canSeekObserver);
        appSettings.rendererCanPause.removeObserver(canPauseObserver);
        viewModel.sourceId.removeObserver(artistObserver);
        viewModel.sourceTypeData.removeObserver(sourceTypeObserver);
        viewModel.currentTrackData.removeObserver(trackObserver);
        viewModel.getPlayingState().removeObserver(dialogObserver);
        viewModel.getPanelVisible().removeObserver(infoDialogObserver);
        viewModel.volume.removeObserver(volumeObserver);
        viewModel.position.removeObserver(durationObserver);
        viewModel.title.removeObserver(songObserver);
        viewModel.audioQuality.removeObserver(serviceObserver);
        viewModel.artist.removeObserver(artistNameObserver);
        viewModel.album.removeObserver(albumNameObserver);
        viewModel.cover.removeObserver(artworkTypeObserver);
    }

    /**
     * Shows the current cover from the view model, with the source-dependent fallback image. Both
     * setupClickListeners and the shadow setting call it.
     */
    public final void updateArtwork() {
        AudioInput cover = viewModel.cover.getValue();
        Context context = getContext();
        if (context != null) {
            ArtworkLoader.displayTrack(context, coverArt, cover, getArtworkResId(context));
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateVolumeText(int progress, int max) {
        if (max > 0) {
            currentVolumeText.setText(Integer.toString(progress));
            totalVolumeText.setText("/" + max);
        } else {
            currentVolumeText.setText("");
            totalVolumeText.setText("");
        }
    }

    /**
     * When the renderer's max volume is known, the bar uses it as its range. Otherwise the bar is
     * reset to 0 of 100. A null volume skips the bar and text updates but still recomputes the
     * volume views.
     */
    public final void onVolumeChanged(Integer volume) {
        if (volume != null) {
            int max = viewModel.maxVolume;
            if (max > 0) {
                volumeBar.setProgress(volume);
                volumeBar.setMax(max);
            } else {
                volumeBar.setProgress(0);
                volumeBar.setMax(100);
            }
            updateVolumeText(volume, max);
        }
        updateVolumeControls();
    }

    /**
     * Registered with the fragment itself as the owner. LiveData delivers the latest stored value
     * to each newly active observer, so every handler runs once on resume with current state
     * before any further change arrives.
     */
    public void addObservers() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        LifecycleOwner owner = this;
        appSettings.rendererCurrentState.observe(owner, rendererStateObserver);
        appSettings.rendererMuteState.observe(owner, muteObserver);
        appSettings.rendererRepeatState.observe(owner, repeatObserver);
        appSettings.rendererShuffleState.observe(owner, shuffleObserver);
        appSettings.artworkShadowLive.observe(owner,artworkObserver);
        appSettings.steamIconLocationLive.observe(owner, steamIconObserver);
        appSettings.playlistUpdated.observe(owner, playlistObserver);
        appSettings.rendererCurrentBitRate.observe(owner, bitRateObserver);
        appSettings.rendererCurrentBitDepthStr.observe(owner, bitDepthObserver);
        appSettings.rendererCurrentSamplingRateStr.observe(owner, samplingRateObserver);
        appSettings.rendererCurrentAudioProp.observe(owner, audioPropObserver);
        appSettings.rendererCurrentCodecStr.observe(owner, codecObserver);
        appSettings.rendererCanRepeat.observe(owner, canRepeatObserver);
        appSettings.rendererCanShuffle.observe(owner, canShuffleObserver);
        appSettings.rendererCanSkipNext.observe(owner, canSkipNextObserver);
        appSettings.rendererCanSkipPrev.observe(owner, canSkipPrevObserver);
        appSettings.rendererCanSeek.observe(owner, canSeekObserver);
        appSettings.rendererCanPause.observe(owner, canPauseObserver);
        // The view model's sources are registered after the AppSettings ones. Handlers that
        // cross-read the view model may therefore see fields that their own observer has not yet
        // redrawn.
        viewModel.sourceId.observe(owner, artistObserver);
        viewModel.sourceTypeData.observe(owner, sourceTypeObserver);
        viewModel.currentTrackData.observe(owner, trackObserver);
        viewModel.getPlayingState().observe(owner, dialogObserver);
        viewModel.getPanelVisible().observe(owner, infoDialogObserver);
        viewModel.volume.observe(owner, volumeObserver);
        viewModel.position.observe(owner, durationObserver);
        viewModel.title.observe(owner, songObserver);
        viewModel.audioQuality.observe(owner, serviceObserver);
        viewModel.artist.observe(owner, artistNameObserver);
        viewModel.album.observe(owner, albumNameObserver);
        viewModel.cover.observe(owner, artworkTypeObserver);
    }

    /**
     * Scoped to the activity so the state survives this fragment's view being recreated and is
     * shared with other screens of that activity.
     */
    public void initViewModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(PlayerViewModel.class);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupClickListeners(Bundle savedInstanceState) {
        playButton.setOnClickListener(v -> onPlayClick(v));
        prevButton.setOnClickListener(v -> onPrevClick(v));
        nextButton.setOnClickListener(v -> onNextClick(v));
        repeatButton.setOnClickListener(v -> onRepeatClick(v));
        shuffleButton.setOnClickListener(v -> onShuffleClick(v));
        coverArt.setOnClickListener(v -> onArtworkClick(v));
        coverArt.setOnTouchListener((v, event) -> onArtworkTouch(v, event));
        infoBackground.setOnTouchListener((v, event) -> onInfoTouch(v, event));
        coverArt.setOnLongClickListener(v -> onArtworkLongClick(v));

        infoBackground.setOnLongClickListener(v -> onInfoLongClick(v));
        timeBar.setOnClickListener(view -> onTimeBarClick(view));
        volumeBar.setOnClickListener(view -> onVolumeBarClick(view));
        // Draws the artwork once immediately, because the cover observer only starts delivering
        // values after onResume.
        updateArtwork(); // initial display
    }

    /**
     * Mirrors onDialogChanged for the volume dialog. The tag check prevents duplicates, and the
     * instanceof check both filters the type and skips dismissal when nothing is shown.
     */
    public void showInfoDialog(boolean visible) {
        FragmentManager fm = getChildFragmentManager();
        if (visible) {
            if (fm.findFragmentByTag(VolumeControlDialog.TAG) == null) {
                new VolumeControlDialog().show(fm, VolumeControlDialog.TAG);
            }
        } else {
            Fragment fragmentByTag = fm.findFragmentByTag(VolumeControlDialog.TAG);
            if (fragmentByTag instanceof VolumeControlDialog) {
                VolumeControlDialog dialog = (VolumeControlDialog) fragmentByTag;
                dialog.dismiss();
            }
        }
    }

    /**
     * Must run before any handler or listener setup, since every view field is null until it does.
     * Views are looked up by id, so each inflated layout variant has to provide these ids.
     */
    public final void bindViews(View rootView) {
        playButton = rootView.findViewById(ViewIds.v_now_playing_play);
        prevButton = rootView.findViewById(ViewIds.v_now_playing_prev);
        nextButton = rootView.findViewById(ViewIds.v_now_playing_next);
        repeatButton = rootView.findViewById(ViewIds.v_now_playing_repeat);
        shuffleButton = rootView.findViewById(ViewIds.v_now_playing_shuffle);
        timeBar = rootView.findViewById(ViewIds.pb_now_playing_time);
        currentTimeText = rootView.findViewById(ViewIds.tv_now_playing_current_time);
        totalTimeText = rootView.findViewById(ViewIds.tv_now_playing_total_time);
        volumeBar = rootView.findViewById(ViewIds.pb_now_playing_vol);
        currentVolumeText = rootView.findViewById(ViewIds.tv_now_playing_current_vol);
        totalVolumeText = rootView.findViewById(ViewIds.tv_now_playing_total_vol);
        volumeIcon = rootView.findViewById(ViewIds.iv_now_playing_vol);
        radioModeIcon = rootView.findViewById(ViewIds.iv_now_playing_radio_mode);
        songIcon = rootView.findViewById(ViewIds.iv_now_playing_song_icon);
        songText = rootView.findViewById(ViewIds.tv_now_playing_song);
        artistText = rootView.findViewById(ViewIds.tv_now_playing_artist);
        albumText = rootView.findViewById(ViewIds.tv_now_playing_album);
        coverArt = rootView.findViewById(ViewIds.iv_now_playing_cover_art);
        mqaIcon = rootView.findViewById(ViewIds.iv_cover_mqa);
        controllerLayout = rootView.findViewById(ViewIds.cl_now_playing_controller);
        barLayout = rootView.findViewById(ViewIds.cl_now_playing_bar);
        horiDivider = rootView.findViewById(ViewIds.now_playing_hori_div);
        vertDivider1 = rootView.findViewById(ViewIds.now_playing_vert_div_1);
        vertDivider2 = rootView.findViewById(ViewIds.now_playing_vert_div_2);
        verticalDivider3 = rootView.findViewById(ViewIds.now_playing_vert_div_3);

        codecText = rootView.findViewById(ViewIds.tv_now_playing_codec);
        sampleRateText = rootView.findViewById(ViewIds.tv_now_playing_sample_rate);
        bitDepthText = rootView.findViewById(ViewIds.tv_now_playing_bit_depth);
        bitRateText = rootView.findViewById(ViewIds.tv_now_playing_bit_rate);
        deEmphasisText = rootView.findViewById(ViewIds.tv_now_playing_de_em_inv_ph);

        infoBackground = rootView.findViewById(ViewIds.v_info_bk);

    }

    /**
     * The bitrate is shown only when both the sampling rate and the bit depth are non-empty. A
     * null bitrate with both present also yields an empty text rather than a formatted value.
     */
    public final void updateBitRateText() {
        // Display the bitrate only when both sampling rate and bit depth are known
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (TextUtils.isEmpty(appSettings.rendererCurrentSamplingRateStr.getValue()) ||
                TextUtils.isEmpty(appSettings.rendererCurrentBitDepthStr.getValue())) {
            bitRateText.setText("");
        } else {
            Integer val = appSettings.rendererCurrentBitRate.getValue();
            String bitrate = "";
            if (val != null) {
                bitrate = UiUtils.formatBitrate(val);
            }
            bitRateText.setText(bitrate);
        }
    }

    /**
     * Chooses the placeholder cover. No selected renderer gives the idle image. A NETAUX source
     * whose provider is TidalConnect or Plex gets that provider's image regardless of shadow
     * settings. Other NETAUX sources, radio, and other sources with a non-empty playlist each get
     * their own image, and an empty playlist falls back to the idle image. Within each group,
     * shadow off picks the plain image, and shadow on picks the tablet or phone shadow variant.
     * For example, a renderer selected, a radio source, shadow on and the phone UI give
     * cover_art_radio_with_shadow.
     */
    public final int getArtworkResId(@NonNull Context context) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        boolean tabletUI = appSettings.showTabletUI();
        boolean hasShadow = appSettings.showArtworkShadow();
        SourceType sourceType = viewModel.sourceType;
        // get different artwork based on the parameters
        if (appSettings.currentRendererUUID.getValue() == null) {
            // no renderer selected, idle status
            return !hasShadow ?
                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_blank) :
                    tabletUI ?
                            UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_150_with_shadow) :
                            UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_with_shadow);
        } else {
            if (sourceType == SourceType.SOURCE_TYPE_NETAUX) {
                StreamProvider provider = viewModel.audioQuality.getValue();
                if (provider == StreamProvider.TidalConnect) {
                    return UiUtils.resolveResourceId(context, AttributeIds.tidal_connect_vertical);
                } else if (provider == StreamProvider.Plex) {
                    return UiUtils.resolveResourceId(context, AttributeIds.plex_vertical);
                } else {
                    return !hasShadow ?
                            UiUtils.resolveResourceId(context, AttributeIds.cover_art_netaux_150x150) :
                            tabletUI ?
                                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_netaux_150_with_shadow) :
                                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_netaux_with_shadow);
                }
            } else if (sourceType == SourceType.SOURCE_TYPE_RADIO) {
                return !hasShadow ?
                        UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_150x150) :
                        tabletUI ?
                                UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_150_with_shadow) :
                                UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_with_shadow);
            } else {
                // A null or empty id array counts as no playlist and falls through to the idle
                // image below.
                int[] ids = PlayerController.getInstance().getPlaylistIds();
                if (ids != null && ids.length > 0) {
                    // has list.
                    return !hasShadow ?
                            UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150) :
                            tabletUI ?
                                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150_with_shadow) :
                                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow);
                }
                // no playlist, idle status.
                return !hasShadow ?
                        UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_blank) :
                        tabletUI ?
                                UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_150_with_shadow) :
                                UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_with_shadow);
            }
        }
    }

    /**
     * A synced position always uses the fixed time color. Otherwise stopped or paused states grey
     * the text, and every other state, including null, uses the normal font color.
     */
    public final void updateTimeColor(boolean positionSynced, PlaybackState state) {
        // Change the color of the current time text based on sync and playback state
        Context context = getContext();
        if (context != null) {
            if (positionSynced) {
                int color = ContextCompat.getColor(context, ColorIds.time_circle_color);
                currentTimeText.setTextColor(color);
            } else {
                if (state == PlaybackState.LUMIN_STOPPED || state == PlaybackState.LUMIN_PAUSED) {
                    int textColor = UiUtils.resolveColorAttr(context, AttributeIds.nowPlayingTextFontDisableColor);
                    currentTimeText.setTextColor(textColor);
                } else {
                    int textColor = UiUtils.resolveColorAttr(context, AttributeIds.nowPlayingTextFontColor);
                    currentTimeText.setTextColor(textColor);
                }
            }
        }
    }

    /**
     * Requires both the argument and the resource flag. Missing arguments or a missing key count
     * as the default mode, and the resource lets a configuration turn expansion off even when a
     * caller requests it.
     */
    public final boolean isExpandMode() {
        Bundle arguments = getArguments();
        int pageMode = arguments != null ?
                arguments.getInt(PAGE_MODE_ARG, PAGE_MODE_DEFAULT) : PAGE_MODE_DEFAULT;
        return pageMode == PAGE_MODE_EXPAND
                && getResources().getBoolean(ConfigIds.now_play_support_expend);
    }

    /**
     * Only the mute flag affects the color: muted greys the current volume text, and unmuted
     * restores the normal font color.
     */
    public final void updateVolumeColor(boolean volumeSynced, boolean currentMute) {
        // Grey out the current volume text when muted
        Context context = getContext();
        if (context != null) {
            if (currentMute) {
                int textColor = UiUtils.resolveColorAttr(context, AttributeIds.nowPlayingTextFontDisableColor);
                currentVolumeText.setTextColor(textColor);
            } else {
                int textColor = UiUtils.resolveColorAttr(context, AttributeIds.nowPlayingTextFontColor);
                currentVolumeText.setTextColor(textColor);
            }
        }
    }

    /**
     * The location setting decides where the provider logo appears: beside the title (songIcon) or
     * over the album art (mqaIcon). A null provider is normalized to None and a null title to "",
     * and None hides both icons. The title icon uses GONE so the title can take its space, while
     * the art overlay uses INVISIBLE and keeps its place.
     */
    public final void updateSongInfo(String title, StreamProvider service) {
        Context context = getContext();
        int location = ConfigManager.getInstance().getAppSettings().getSteamIconLocation();
        if (service == null) {
            service = StreamProvider.None;
        }
        if (title == null) {
            title = "";
        }
        songText.setText(title);
        if (location == NowPlayingImage.TITLE.getCode() && service != StreamProvider.None && context != null) {
            songIcon.setImageResource(service.getLogoRes(context));
            songIcon.setVisibility(View.VISIBLE);
        } else {
            songIcon.setVisibility(View.GONE);
        }

        if (location == NowPlayingImage.ALBUM_ART.getCode() && service != StreamProvider.None &&
                context != null) {
            mqaIcon.setImageResource(service.getTabIconRes(context));
            mqaIcon.setVisibility(View.VISIBLE);
        } else {
            mqaIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Recomputes the controls from stored state only. Handlers that do not carry one of
     * updateControls' inputs use this.
     */
    public final void refreshControls() {
        updateControls(viewModel.sourceType, ConfigManager.getInstance().getAppSettings().rendererCurrentState.getValue(),
                viewModel.currentTrack != null);
    }

    /**
     * Redraws all transport controls for one source type, renderer state and track presence. Each
     * case picks which members of disableSet to keep, as noted in its comments, and sets the play,
     * next and prev icons. After the switch, each capability flag that is explicitly FALSE hides
     * its button, and the five audio-detail texts are shown only when a track is present.
     */
    public final void updateControls(SourceType sourceType, PlaybackState rendererState, boolean hasTrack) {
        Context context = getContext();
        List<View> disableSet = Arrays.asList(playButton, nextButton, prevButton, horiDivider, vertDivider1,
                vertDivider2, verticalDivider3, shuffleButton, repeatButton, radioModeIcon, currentTimeText, totalTimeText, timeBar);
        // A null source type hides every control and clears the playing state. The early return
        // also skips the capability checks and the audio-detail visibility.
        if (sourceType == null) {
            UiUtils.showOnlyInvisible(disableSet, null);
            viewModel.setPlayingState(false);
            return;
        }
        switch (sourceType) {
            case SOURCE_TYPE_NETAUX:
                // When a track and metadata are both present, the controls are first hidden and
                // the playing state cleared. The pause-capability check below still runs and can
                // show the controls again, so the final layout depends on canPause.
                boolean hasMetaData = !TextUtils.isEmpty(ConfigManager.getInstance().getAppSettings().getRendererMetaData());
                if (hasTrack && hasMetaData) {
                    ConfigManager.getInstance().getAppSettings().rendererMetaData.getValue();
                    UiUtils.showOnlyInvisible(disableSet, null);
                    viewModel.setPlayingState(false);
                }
                // Only an explicit TRUE counts as pausable. Null or false takes the "show nothing"
                // branch.
                if (ConfigManager.getInstance().getAppSettings().rendererCanPause.getValue() == Boolean.TRUE) {
                    // show play/pause
                    UiUtils.hideOnly(disableSet, Collections.singletonList(radioModeIcon));
                    if (context != null) {
                        if (rendererState == PlaybackState.LUMIN_PLAYING) {
                            playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_pause));
                        } else {
                            playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_play));
                        }
                    }
                } else {
                    // show nothing
                    UiUtils.showOnlyInvisible(disableSet, null);
                    viewModel.setPlayingState(false);
                }
                break;
            // These three source types share one path: no transport controls and the playing state
            // cleared.
            case SOURCE_TYPE_INPUT:
            case SOURCE_TYPE_UNSUPPORT:
            case SOURCE_TYPE_UNKNOWN:
                // show nothing
                UiUtils.showOnlyInvisible(disableSet, null);
                viewModel.setPlayingState(false);
                break;
            // The next and prev icons are the same in both branches, and only the play/pause icon
            // follows the renderer state.
            case SOURCE_TYPE_SPOTIFY:
                // show play/pause, next, prev
                UiUtils.hideOnly(disableSet, Collections.singletonList(radioModeIcon));
                if (context != null) {
                    if (rendererState == PlaybackState.LUMIN_PLAYING) {
                        nextButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_next));
                        prevButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_prev));
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_pause));
                    } else {
                        nextButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_next));
                        prevButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_prev));
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_play));
                    }
                }
                break;
            // Songcast keeps only the play button and the time views. Skip, repeat and shuffle
            // stay hidden.
            case SOURCE_TYPE_SONGCAST:
                // only show play/pause and the time views
                List<View> showSet = Arrays.asList(playButton, currentTimeText, totalTimeText, timeBar);
                UiUtils.showOnlyInvisible(disableSet, showSet);
                if (context != null) {
                    if (rendererState == PlaybackState.LUMIN_PLAYING) {
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_pause));
                    } else {
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_play));
                    }
                }
                break;
            // The base set for radio always includes the radio mode icon and the time views. Next,
            // prev and their dividers are added only when viewModel.isRendererEmpty() is false,
            // and their icons are refreshed only in that case.
            case SOURCE_TYPE_RADIO:
                ArrayList<View> radioShowSet = new ArrayList<>(
                        Arrays.asList(playButton, radioModeIcon, currentTimeText, totalTimeText, timeBar));
                if (!viewModel.isRendererEmpty()) {
                    radioShowSet.addAll(Arrays.asList(nextButton, prevButton, vertDivider1, vertDivider2));
                    if (context != null) {
                        nextButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_next));
                        prevButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_prev));
                    }
                }
                viewModel.setPlayingState(false);
                UiUtils.showOnlyInvisible(disableSet, radioShowSet);
                if (context != null) {
                    if (rendererState == PlaybackState.LUMIN_PLAYING) {
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_pause));
                    } else {
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_play));
                    }
                }
                break;
            // Covers every source type not listed above. When not playing, an empty or null
            // playlist switches all three transport icons to their disabled images.
            default:
                // show play/pause, prev, next
                UiUtils.hideOnly(disableSet, Collections.singletonList(radioModeIcon));
                if (context != null) {
                    if (rendererState == PlaybackState.LUMIN_PLAYING) {
                        nextButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_next));
                        prevButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_prev));
                        playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_pause));
                    } else {
                        // does playlist have list?
                        int[] ids = PlayerController.getInstance().getPlaylistIds();
                        if (ids == null || ids.length <= 0) {
                            nextButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_next_disabled));
                            prevButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_prev_disabled));
                            playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_play_disabled));
                        } else {
                            nextButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_next));
                            prevButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_skip_prev));
                            playButton.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.controls_icon_play));
                        }
                    }
                }
                break;
        }
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // Only an explicit FALSE hides these buttons. A null capability leaves whatever visibility
        // the case above chose.
        if (appSettings.rendererCanRepeat.getValue() == Boolean.FALSE) {
            repeatButton.setVisibility(View.INVISIBLE);
        }
        if (appSettings.rendererCanShuffle.getValue() == Boolean.FALSE) {
            shuffleButton.setVisibility(View.INVISIBLE);
        }
        if (appSettings.rendererCanSkipPrev.getValue() == Boolean.FALSE) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (appSettings.rendererCanSkipNext.getValue() == Boolean.FALSE) {
            nextButton.setVisibility(View.INVISIBLE);
        }

        // The time color is refreshed here too, because a renderer state change alone does not
        // deliver a new position.
        updateTimeColor(viewModel.positionSynced, rendererState);
        // Codec, sample rate, bit depth, bitrate and phase texts are kept in layout with INVISIBLE
        // when there is no track, so the info area does not reflow.
        codecText.setVisibility(hasTrack ? View.VISIBLE : View.INVISIBLE);
        sampleRateText.setVisibility(hasTrack ? View.VISIBLE : View.INVISIBLE);
        bitDepthText.setVisibility(hasTrack ? View.VISIBLE : View.INVISIBLE);
        bitRateText.setVisibility(hasTrack ? View.VISIBLE : View.INVISIBLE);
        deEmphasisText.setVisibility(hasTrack ? View.VISIBLE : View.INVISIBLE);
    }

    // Updates the volume views and their color based on panel, mute and max volume state
    public final void updateVolumeControls() {

        // isMax is true only when the volume is known, the max is positive and the volume has
        // reached it. For example, 100 of 100 is max, while any volume with a max of 0 is never
        // max. An open panel takes precedence over mute and max, and mute takes precedence over
        // max.
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        List<View> disableSet = Arrays.asList(currentVolumeText, totalVolumeText, volumeIcon);
        Boolean panelVisible = viewModel.getPanelVisible().getValue();
        Integer value = viewModel.volume.getValue();
        int maxVolume = viewModel.maxVolume;
        boolean isMax = false;
        if (value != null && maxVolume > 0 && value >= maxVolume) {
            isMax = true;
        }
        boolean isMuted = appSettings.rendererMuteState.getValue() == Boolean.TRUE;

        // shows only icons when info dialog is opened
        if (panelVisible == Boolean.TRUE) {
            UiUtils.hideOnly(disableSet, Arrays.asList(volumeIcon));
        } else {
            if (isMuted) {
                // Only shows the mute icon
                UiUtils.showOnlyInvisible(disableSet, Arrays.asList(volumeIcon));
            } else if (isMax) {
                UiUtils.showOnlyInvisible(disableSet, Arrays.asList(volumeIcon));
            } else {
                UiUtils.hideOnly(disableSet, Arrays.asList(volumeIcon, totalVolumeText));
            }
        }
        // The color follows the same stored mute flag used for visibility, so the text and icon
        // stay consistent after either a mute change or a volume change.
        updateVolumeColor(viewModel.volumeSynced, isMuted);
    }

    /**
     * The tablet layout takes priority, so expand mode is considered only on the non-tablet path.
     * The order of the three setup calls matters: views must be bound before listeners are set,
     * and the view model must exist before setupClickListeners draws the artwork.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = null;
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (appSettings.showTabletUI()) {
            rootView = inflater.inflate(LayoutRes.fragment_now_playing_tablet, container, false);
        } else {
            rootView = inflater.inflate(isExpandMode() ?
                    LayoutRes.fragment_now_playing_expand : LayoutRes.fragment_now_playing, container, false);
        }

        bindViews(rootView);
        initViewModel();
        setupClickListeners(savedInstanceState);
        return rootView;
    }

    /**
     * Unregistering here means no handler runs while paused. super.onPause() is called first, as
     * the framework requires.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeObservers();
    }

    /**
     * Registering on every resume pairs with the removal in onPause. Each observer immediately
     * receives the current value, so changes that happened while paused are drawn at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        addObservers();
    }
}
