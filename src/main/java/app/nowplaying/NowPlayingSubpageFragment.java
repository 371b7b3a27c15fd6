package app.nowplaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.data.ToggleListener;
import app.history.AppSettings;
import app.library.model.AudioInput;
import app.library.model.MediaItem;
import app.library.model.StreamProvider;
import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;
import app.player.PlayerController;
import app.playback.PlayerViewModel;
import app.remote.AudioProperties;
import app.remote.SourceType;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

/**
 * Now Playing page fragment containing album art, song metadata, audio quality info,
 * and the management of music panel shadow visibility.
 * <p>
 * Observes shared ViewModels ({@link PlayerViewModel},
 * {@link ConfigManager#getAppSettings()}) for reactive state updates.
 */
public class NowPlayingSubpageFragment extends Fragment implements ToggleListener, View.OnTouchListener {
    private static final String TAG = NowPlayingSubpageFragment.class.getName();

    private ImageView albumArt;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView detailView;
    private View topShadow;
    private View bottomShadow;

    private View rootView;

    private PlayerViewModel sharedViewModel;
    /**
     * Tracks whether this fragment is currently observing {@link #sharedViewModel}'s
     * metadata LiveData.
     */
    private boolean observing;

    // Accumulated detail text segments from various sources.
    private String audioPropText = "";
    private String codecText = "";
    private String samplingRateText = "";
    private String bitDepthText = "";
    private String bitRateText = "";

    // ==================== Metadata detail display ====================
    private final Observer<String> titleObserver = this::updateTitle;
    private final Observer<String> artistObserver = this::updateArtist;
    private final Observer<String> albumObserver = this::updateAlbum;
    private final Observer<AudioInput> artworkObserver = this::updateArtwork;
    /**
     * INVISIBLE rather than GONE keeps the detail line's space while there is no current track
     * data.
     */
    private final Observer<MediaItem> visibilityObserver = detailItem -> {
        detailView.setVisibility(detailItem != null ? View.VISIBLE : View.INVISIBLE);
    };

    /**
     * A null panel position is ignored.
     */
    private final Observer<Boolean> panelPositionObserver = isVisible -> {
        if (isVisible != null) {
            updateShadows(isVisible);
        }
    };

    private final Observer<Integer> bitRateObserver = bitRate -> {
        bitRateText = (bitRate != null) ? UiUtils.formatBitrate(bitRate) : "";
        refreshDisplayText();
    };
    private final Observer<String> bitDepthObserver = bitDepth -> {
        bitDepthText = (bitDepth != null) ? bitDepth : "";
        refreshDisplayText();
    };
    private final Observer<String> samplingRateObserver = samplingRate -> {
        samplingRateText = (samplingRate != null) ? samplingRate : "";
        refreshDisplayText();
    };
    private final Observer<AudioProperties> audioPropObserver = this::updateAudioProperties;
    private final Observer<String> codecObserver = this::updateCodec;

    /** Time of the last press on the artwork; 0 when no press is pending. */
    private long lastPressTime;
    private int lastTouchX;
    private int lastTouchY;
    /** Tracks whether long press was triggered on artwork. */
    private boolean longPressTriggered;
    // ==================== Observer: title ====================

    private void updateTitle(String title) {
        setTextOrHide(titleView, title);
    }

    // ==================== Observer: artist ====================

    private void updateArtist(String artist) {
        setTextOrHide(artistView, artist);
    }

    // ==================== Observer: codec ====================

    private void updateCodec(String codec) {
        codecText = (codec != null) ? codec : "";
        refreshDisplayText();
    }

    @Override
    public void onOn() {
        stopObserving();
    }

    @Override
    public void onOff() {
        try {
            // getViewLifecycleOwner throws IllegalStateException while the fragment has no view.
            // The toggle can arrive then, so the failure is only logged and observing stays false.
            startObserving();
        } catch (IllegalStateException e) {
            Logger.warn(TAG, e.toString());
        }
    }

    /** Runs the long-press check after the long-press timeout. */
    private final Runnable longPressRunnable = this::onLongPress;

    /** Long press: trigger playback session. */
    private void onLongPress() {
        // This acts only while a press is still pending and has not fired yet. A release or any
        // other action zeroes lastPressTime, so a check that was already queued does nothing.
        if (lastPressTime != 0 && !longPressTriggered) {
            // The flag takes the request's result, so a refused request lets the release be
            // handled as a short click.
            longPressTriggered = sharedViewModel.sendPlaybackRequest(lastTouchX, lastTouchY);
            if (longPressTriggered) {
                // postValue delivers on the main thread later, not during this call.
                AppStateViewModel.getInstance().isSelected.postValue(true);
                try {
                    albumArt.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void removeLongPressCallback() {
        if (albumArt != null) {
            try {
                albumArt.removeCallbacks(longPressRunnable);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    private void updateAlbum(String album) {
        setTextOrHide(albumView, album);
    }

    /**
     * Creates the view. Inflates layout; delegates to helpers for binding,
     * ViewModel setup, and panel position state.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View importViewResult = inflater.inflate(LayoutRes.fragment_now_playing_subpage, container, false);
        bindViews(importViewResult);
        initViewModels();
        applyPanelPosition(savedInstanceState); // Apply the current panel position to the shadows
        return importViewResult;
    }

    private void updateArtwork(AudioInput session) {
        Context context = getContext();
        if (context != null) {
            ArtworkLoader.displayTrackWithShadow(context, albumArt, session, pickPlaceholderArt(context), false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observers bound to the view lifecycle owner go away with the view. Resetting the flag
        // here lets the next view register them again.
        stopObserving();
    }

    // ==================== Touch handling (long-press) ====================

    /**
     * Handles touch events that land on the album art.
     *
     * <p>A press starts the long-press timer ({@link ViewConfiguration#getLongPressTimeout()}).
     * Releasing without a long press plays the click sound and forwards the click;
     * releasing after a long press, or any other action, clears the selection state
     * in {@link AppStateViewModel}. Touches outside the artwork are not consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // These are screen coordinates of the touch: the view's position plus the event's local
        // offset. A view at (100, 200) with an event at (30, 40) gives (130, 240).
        final Point location = UiUtils.getScreenLocation(v);
        int touchX = location.x + (int) event.getX();
        int touchY = location.y + (int) event.getY();

        if (albumArt == null) {
            return false;
        }
        int width = albumArt.getMeasuredWidth();
        int height = albumArt.getMeasuredHeight();

        // Before the first layout the artwork has no size and cannot be hit-tested.
        if (width == 0 || height == 0) {
            return false;
        }

        Point imageLocation = UiUtils.getScreenLocation(albumArt);

        // Edges count as inside. Touches outside return here before the action handling, so they
        // neither cancel a pending long press nor update lastTouchX and lastTouchY.
        if (touchX < imageLocation.x || touchX > imageLocation.x + width
                || touchY < imageLocation.y || touchY > imageLocation.y + height) {
            return false;
        }

        if (1 == event.getAction()) {
            // Zeroing lastPressTime makes an already queued long-press check a no-op.
            lastPressTime = 0;
            removeLongPressCallback();
            if (!longPressTriggered) {
                // Short click
                try {
                    albumArt.playSoundEffect(SoundEffectConstants.CLICK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sharedViewModel.enableInteraction();
            } else {
                // Long press already handled: clear the selection state.
                AppStateViewModel.getInstance().isSelected.postValue(false);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each press clears the previous long-press result and replaces any queued check with
            // a fresh one.
            longPressTriggered = false;
            lastPressTime = SystemClock.elapsedRealtime();
            removeLongPressCallback();
            albumArt.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
        } else {
            // Other touch events (move, cancel, etc.).
            // Clear selected state if it was set before.
            if (longPressTriggered) {
                // There is no touch-slop check: any move reported inside the artwork cancels the
                // pending long press and clears the selection.
                AppStateViewModel.getInstance().isSelected.postValue(false);
                longPressTriggered = false;
            }
            lastPressTime = 0;
            removeLongPressCallback();
        }
        // The position is recorded for every consumed event; onLongPress sends the last recorded
        // one.
        lastTouchX = touchX;
        lastTouchY = touchY;
        return true;
    }

    /** Hides the top and bottom gradient shadows whatever the music panel mode. */
    public void updateShadows(boolean isPanelBelow) {
        /**
         * Hide top and bottom gradient shadows
         * <p>
         * 隐藏顶部和底部的渐变阴影
         */
        topShadow.setVisibility(View.INVISIBLE);
        bottomShadow.setVisibility(View.INVISIBLE);
    }

    // ==================== Shadow visibility management ====================

    /**
     * Applies the shadow state for the current music panel position.
     *
     * @param savedInstanceState Previous state, if available; not used.
     */
    private void applyPanelPosition(Bundle savedInstanceState) {
        updateShadows(ConfigManager.getInstance().getAppSettings().getMusicPanelAtBottom());
    }

    /**
     * Binds the view references from the inflated layout.
     */
    private void bindViews(View rootView) {
        this.rootView = rootView;
        albumArt = rootView.findViewById(ViewIds.iv_fullscreen_album);
        titleView = rootView.findViewById(ViewIds.tv_song_title);
        artistView = rootView.findViewById(ViewIds.tv_song_artist);
        albumView = rootView.findViewById(ViewIds.tv_song_album);

        detailView = rootView.findViewById(ViewIds.tv_song_detail);

        topShadow = rootView.findViewById(ViewIds.group_top_shadow);
        bottomShadow = rootView.findViewById(ViewIds.group_bottom_shadow);
    }

    private void stopObserving() {
        if (observing) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.musicPanelAtBottomLive.removeObserver(panelPositionObserver);
            appSettings.rendererCurrentBitRate.removeObserver(bitRateObserver);
            appSettings.rendererCurrentBitDepthStr.removeObserver(bitDepthObserver);
            appSettings.rendererCurrentSamplingRateStr.removeObserver(samplingRateObserver);
            appSettings.rendererCurrentAudioProp.removeObserver(audioPropObserver);
            appSettings.rendererCurrentCodecStr.removeObserver(codecObserver);
            sharedViewModel.title.removeObserver(titleObserver);
            sharedViewModel.artist.removeObserver(artistObserver);
            sharedViewModel.album.removeObserver(albumObserver);
            sharedViewModel.cover.removeObserver(artworkObserver);
            sharedViewModel.currentTrackData.removeObserver(visibilityObserver);
            observing = false;
        }
    }

    private void startObserving() {
        // The flag makes repeated calls from onOff and initViewModels register each observer only
        // once.
        if (!observing) {
            // Observers follow the view lifecycle, so a view must exist; without one
            // getViewLifecycleOwner throws IllegalStateException.
            LifecycleOwner owner = getViewLifecycleOwner();
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.musicPanelAtBottomLive.observe(owner, panelPositionObserver);
            appSettings.rendererCurrentBitRate.observe(owner, bitRateObserver);
            appSettings.rendererCurrentBitDepthStr.observe(owner, bitDepthObserver);
            appSettings.rendererCurrentSamplingRateStr.observe(owner, samplingRateObserver);
            appSettings.rendererCurrentAudioProp.observe(owner, audioPropObserver);
            appSettings.rendererCurrentCodecStr.observe(owner, codecObserver);
            sharedViewModel.title.observe(owner, titleObserver);
            sharedViewModel.artist.observe(owner, artistObserver);
            sharedViewModel.album.observe(owner, albumObserver);
            sharedViewModel.cover.observe(owner, artworkObserver);
            sharedViewModel.currentTrackData.observe(owner, visibilityObserver);
            observing = true;
        }
    }

    private void setTextOrHide(TextView textView, String value) {
        if (TextUtils.isEmpty(value)) {

            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);

            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Best effort. Get the fragment activity. If it works get the view model.
     * <p>
     * 最大努力。尝试获取宿主Activity。如果成功，则获取 ViewModel。
     */
    private void initViewModels() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without an activity nothing is observed. If the activity is not yet resumed,
            // observation starts only through onOff, since this fragment does not start it on
            // resume.
            sharedViewModel = new ViewModelProvider(activity).get(PlayerViewModel.class);
            // Start observing right away only if the activity is already resumed.
            if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                startObserving();
            }
        }
    }

    private void updateAudioProperties(AudioProperties audioProperties) {
        audioPropText = UiUtils.describePhase(getContext(), audioProperties);
        refreshDisplayText();
    }

    private void refreshDisplayText() {
        // Segments are joined as in the fullscreen overlay: empty ones leave double spaces inside.
        // The bit rate appears only once both the sampling rate and the bit depth are known.
        String newText = (codecText + " " + samplingRateText + " " + bitDepthText + " " + getDetailText() + " " + audioPropText).trim();

        // There is no throttling here. An empty text leaves the view blank but not hidden, since
        // visibilityObserver drives its visibility.
        detailView.setText(newText);
    }

    /**
     * Returns the bit rate text only if both sampling rate and bit depth are known;
     * otherwise empty.
     *
     * @return the bit rate text or an empty string.
     */
    private String getDetailText() {
        if (!TextUtils.isEmpty(samplingRateText) && !TextUtils.isEmpty(bitDepthText)) {
            return bitRateText;
        } else {
            return "";
        }
    }

    /**
     * Selects the fallback artwork drawable when no album art is available.
     * <p>
     * Priority order (highest first):
     * <ol>
     *   <li>No current renderer: blank now-playing art</li>
     *   <li>NetAux: TIDAL Connect / Plex vertical logo, or generic NetAux art</li>
     *   <li>Radio: radio art</li>
     *   <li>Otherwise: blank cover art if the playlist has entries, else blank now-playing art</li>
     * </ol>
     *
     * @param context Fragment context for resource resolution.
     */
    private int pickPlaceholderArt(@NonNull Context context) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // This relies on sharedViewModel having been set in initViewModels.
        SourceType createSession = sharedViewModel.sourceType;
        if (appSettings.currentRendererUUID.getValue() == null) {
            return UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_blank);
        } else if (createSession == SourceType.SOURCE_TYPE_NETAUX) {
            StreamProvider audioQuality = sharedViewModel.audioQuality.getValue();
            if (audioQuality == StreamProvider.TidalConnect) {
                return UiUtils.resolveResourceId(context, AttributeIds.tidal_connect_vertical_500);
            } else if (audioQuality == StreamProvider.Plex) {
                return UiUtils.resolveResourceId(context, AttributeIds.plex_vertical_500);
            } else {
                return UiUtils.resolveResourceId(context, AttributeIds.cover_art_netaux_500x500);
            }
        } else if (createSession == SourceType.SOURCE_TYPE_RADIO) {
            return UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_500x500);
        } else {
            // A null or empty playlist falls through to the blank now-playing art.
            int[] ids = PlayerController.getInstance().getPlaylistIds();
            return (ids != null && ids.length > 0) ? UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_500x500) : UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_blank);
        }
    }
}
