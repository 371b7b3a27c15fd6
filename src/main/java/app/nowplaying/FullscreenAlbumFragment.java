package app.nowplaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.history.AppSettings;
import app.library.model.AudioInput;
import app.library.model.Labeled;
import app.library.model.StreamProvider;
import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;
import app.player.PlayerController;
import app.playback.OverlayViewModel;
import app.playback.PlayerViewModel;
import app.remote.AudioProperties;
import app.remote.SourceType;
import app.resources.AttributeIds;
import app.resources.DarkDrawableRes;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;

import com.bumptech.glide.Glide;

/**
 * Fullscreen Now Playing overlay: displays album art, song title, artist, album,
 * and codec/audio quality info. Operates as an overlay on top of the main content.
 *
 * Data sources:
 * - {@link PlayerViewModel} (shared with the host activity) for metadata display
 * - {@link OverlayViewModel} (per-fragment) for visibility (fade) animation
 */
public class FullscreenAlbumFragment extends Fragment {
    public static final String TAG = FullscreenAlbumFragment.class.getName();

    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView detailView;
    private ImageView albumArt;

    private OverlayViewModel viewModel;
    /**
     * Reference to shared {@link PlayerViewModel} for metadata display.
     * Stored as field so observers are always removed from the correct ViewModel instance.
     */
    private PlayerViewModel sharedViewModel;

    /**
     * Tracks whether this fragment is currently observing {@link #sharedViewModel}'s
     * metadata LiveData, so {@link #stopObserving()} only removes what was registered.
     */
    private boolean observing;

    // Accumulated detail text segments from various sources.
    private String audioPropText = "";
    private String codecText = "";
    private String samplingRateText = "";
    private String bitDepthText = "";
    private String bitRateText = "";

    /**
     * Constructs a fragment newInstance.
     * @param info metadata info
     * @return result
     */
    public static FullscreenAlbumFragment newInstance(Labeled info) {
        // With null info the bundle stays empty, so loadArguments hands the view model a null
        // title, a null subtitle and false for visibility.
        FullscreenAlbumFragment fragment = new FullscreenAlbumFragment();
        Bundle args = new Bundle();
        if (info != null) {
            args.putString("URL_KEY", info.key);
            args.putString("SERVER_UUID_KEY", info.value);
            args.putBoolean("TRY_ALL_HOST_KEY", info.enabled);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void updateTitle(String title) {
        setTextOrHide(titleView, title);
    }

    private void updateArtist(String artist) {
        setTextOrHide(artistView, artist);
    }

    private void updateAlbum(String album) {
        setTextOrHide(albumView, album);
    }

    private void updateArtwork(AudioInput session) {
        Context context = getContext();
        if (context != null) {
            ArtworkLoader.displayTrackWithShadow(context, albumArt, session, pickPlaceholderArt(context), false);
        }
        // Runs even when no context is attached and the artwork load above is skipped.
        viewModel.updateOverlay();
    }

    /**
     * Selects the fallback artwork drawable when no album art is available.
     * <p>
     * Priority order (highest first):
     * <ol>
     *   <li>No current renderer: blank now-playing art</li>
     *   <li>NetAux: TIDAL Connect / Plex logo, or generic NetAux art</li>
     *   <li>Radio: radio art</li>
     *   <li>Otherwise: blank cover art if the playlist has entries, else blank now-playing art</li>
     * </ol>
     *
     * @param context Fragment context for resource resolution.
     */
    private int pickPlaceholderArt(@NonNull Context context) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // sharedViewModel is set in initViewModels only when an activity was attached; this method
        // relies on it being set.
        SourceType createSession = sharedViewModel.sourceType;
        if (appSettings.currentRendererUUID.getValue() == null) {
            return UiUtils.resolveResourceId(context, AttributeIds.cover_art_now_playing_blank);
        } else if (createSession == SourceType.SOURCE_TYPE_NETAUX) {
            StreamProvider audioQuality = sharedViewModel.audioQuality.getValue();
            if (audioQuality == StreamProvider.TidalConnect) {
                return DarkDrawableRes.dark_tidal_connect_vertical_500;
            } else if (audioQuality == StreamProvider.Plex) {
                return DarkDrawableRes.dark_plex_big_logo_500;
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

    // ==================== Overlay visibility animation ====================

    /**
     * Show/hide the content group and its background view.
     *
     * <p>Hiding fades the content out over 200ms when the panel was previously
     * visible; otherwise both views are hidden immediately. Showing is immediate
     * with full opacity and cancels any pending fade.
     *
     * <p>{@link #animationToken} is incremented on every animated hide and on every
     * show. Each still-running {@link Animation} compares its captured token against
     * the current value: if they differ, a newer transition has taken over and the
     * animation neither applies its transformation nor hides the views.
     *
     * <p>Checks against {@link #lastVisible} state to avoid redundant transitions.
     *
     * @param isShow {@code true} to show, {@code false} to hide.
     */
    private void onPanelVisibilityChanged(Boolean isShow) {
        // A null value is ignored and leaves lastVisible untouched. A repeat of the current state
        // returns before any transition, so a running fade is not restarted.
        if (isShow == null || (lastVisible != null && lastVisible == isShow)) {
            if (isShow != null) {
                lastVisible = isShow;
            }
            return;
        }

        if (!isShow) {
            // Hide: animate only if the panel was previously visible (not a startup state).
            // On initial observer setup, lastVisible is null, so we skip the animation.
            if (lastVisible != null && lastVisible == Boolean.TRUE) {
                // Each animation captures its own token. Any later show or animated hide bumps the
                // field, and this animation then stops acting.
                final int token = ++animationToken;
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f) {
                    @Override
                    protected void applyTransformation(float v, Transformation transformation) {
                        if (token > 0 && token == animationToken) {
                            final float alpha = 1.0f - v;
                            // The AlphaAnimation fades only contentGroup, so the background alpha
                            // is set by hand here. The endpoints are skipped: at v = 0.25 the
                            // background gets 0.75, but at v = 1 it keeps its last partial value
                            // until onAnimationEnd hides it.
                            if (alpha > 0 && alpha < 1) {
                                backgroundView.setAlpha(alpha);
                            }
                            // A superseded animation skips super, so it no longer writes the
                            // fading alpha into the transformation.
                            super.applyTransformation(v, transformation);
                        }
                    }
                };
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding only while the token is current means a show that arrives
                        // mid-fade is not undone when the old animation ends.
                        if (token > 0 && token == animationToken) {
                            contentGroup.setVisibility(View.GONE);
                            backgroundView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                contentGroup.startAnimation(animation);
            } else {
                // This covers startup (lastVisible null) or a panel that was already hidden: hide
                // at once without a fade.
                contentGroup.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);
            }
        } else {
            // Show: immediately visible with full opacity and cancel any pending hide.
            ++animationToken;
            contentGroup.clearAnimation();
            // Both alphas are reset because a cancelled fade can leave either of them partly
            // transparent.
            contentGroup.setAlpha(1f);
            contentGroup.setVisibility(View.VISIBLE);
            backgroundView.setAlpha(1f);
            backgroundView.setVisibility(View.VISIBLE);
        }

        lastVisible = isShow;
    }

    /**
     * Counter incremented on every animated hide and every show.
     * Each animation captures its creation-time token and skips
     * {@code applyTransformation()} if a newer transition has superseded it.
     */
    private int animationToken = 0;

    /**
     * Tracks the last known overlay visibility state to detect changes.
     * It is {@code null} until the first non-null value arrives.
     */
    private Boolean lastVisible;

    // ==================== Observers ====================

    private final Observer<String> titleObserver = this::updateTitle;
    private final Observer<String> artistObserver = this::updateArtist;
    private final Observer<String> albumObserver = this::updateAlbum;
    private final Observer<AudioInput> artworkObserver = this::updateArtwork;
    private final Observer<Boolean> panelVisibleObserver = this::onPanelVisibilityChanged;
    private final Observer<Boolean> artworkVisibleObserver = this::updateArtworkVisibility;

    /**
     * Show or hide the album artwork image view.
     *
     * <p>Wired to {@link OverlayViewModel#controlsVisible}. When hidden, the
     * artwork becomes invisible rather than gone.
     *
     * @param isVisible {@code true} to show artwork, {@code false} to hide.
     */
    private void updateArtworkVisibility(Boolean isVisible) {
        // INVISIBLE keeps the image's layout space, so the layout does not reflow when the
        // controls toggle.
        albumArt.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    // ==================== Metadata detail display ====================

    private final Observer<Integer> bitRateObserver = bitRate -> {
        // A null bit rate clears its segment; refreshDisplayText decides whether it is shown.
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

    /** Time of the initial setup; updates within the first second are shown immediately. */
    private long lastShownTime;

    /** Cached display text for throttling rapid updates. */
    private String lastDetailText = null;

    /** Shows the cached detail text after the delay. */
    private final Runnable showDetailRunnable = () -> {
        refreshDetail();
    };

    private View contentGroup;
    private View backgroundView;

    private void refreshDetail() {
        setTextOrHide(detailView, lastDetailText);
    }

    private void updateAudioProperties(AudioProperties audioProperties) {
        audioPropText = UiUtils.describePhase(getContext(), audioProperties);
        refreshDisplayText();
    }

    private void updateCodec(String codec) {
        codecText = (codec != null) ? codec : "";
        refreshDisplayText();
    }

    /**
     * Sets visibility of the value if the string has a value or hide it.
     *
     * @param textView the text view
     * @param value     the String to put in the TextView
     */
    private void setTextOrHide(TextView textView, String value) {
        // Null and empty both hide the view; the previous text stays set on the hidden view.
        if (TextUtils.isEmpty(value)) {

            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);

            textView.setVisibility(View.VISIBLE);
        }
    }

    // ==================== Observer registration ====================

    /**
     * Applies the fragment arguments to the overlay view model.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // The keys map onto the view model as newInstance wrote them. URL_KEY becomes the
            // title, SERVER_UUID_KEY the subtitle and TRY_ALL_HOST_KEY the visibility flag.
            // Missing keys read as null, or false for the flag.
            viewModel.setTitle(args.getString("URL_KEY"));
            viewModel.setSubtitle(args.getString("SERVER_UUID_KEY"));
            viewModel.setVisible(args.getBoolean("TRY_ALL_HOST_KEY"));
        }
    }

    private void stopObserving() {
        // The metadata observers are removed only when startObserving actually registered them.
        if (observing) {
            sharedViewModel.title.removeObserver(titleObserver);
            sharedViewModel.artist.removeObserver(artistObserver);
            sharedViewModel.album.removeObserver(albumObserver);
            sharedViewModel.cover.removeObserver(artworkObserver);
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.rendererCurrentBitRate.removeObserver(bitRateObserver);
            appSettings.rendererCurrentBitDepthStr.removeObserver(bitDepthObserver);
            appSettings.rendererCurrentSamplingRateStr.removeObserver(samplingRateObserver);
            appSettings.rendererCurrentAudioProp.removeObserver(audioPropObserver);
            appSettings.rendererCurrentCodecStr.removeObserver(codecObserver);

            observing = false;
        }
        // The overlay observers are registered on every resume whatever the title, so they are
        // removed unconditionally.
        viewModel.overlayVisible.removeObserver(panelVisibleObserver);
        viewModel.controlsVisible.removeObserver(artworkVisibleObserver);
    }

    private void startObserving() {
        // The assignment records whether metadata is observed: only when the overlay view model
        // has no title. When the arguments supplied a title, the overlay keeps the artwork set in
        // loadArtwork, and the text and detail lines are not fed.
        if (observing = viewModel.isTitleEmpty()) {
            // The fragment itself is the lifecycle owner. onPause removes these observers
            // explicitly and onResume adds them again.
            sharedViewModel.title.observe(this, titleObserver);
            sharedViewModel.artist.observe(this, artistObserver);
            sharedViewModel.album.observe(this, albumObserver);
            sharedViewModel.cover.observe(this, artworkObserver);
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.rendererCurrentBitRate.observe(this, bitRateObserver);
            appSettings.rendererCurrentBitDepthStr.observe(this, bitDepthObserver);
            appSettings.rendererCurrentSamplingRateStr.observe(this, samplingRateObserver);
            appSettings.rendererCurrentAudioProp.observe(this, audioPropObserver);
            appSettings.rendererCurrentCodecStr.observe(this, codecObserver);
        }
        viewModel.overlayVisible.observe(this, panelVisibleObserver);
        viewModel.controlsVisible.observe(this, artworkVisibleObserver);
    }

    /**
     * Initializes all ViewModel references needed by this fragment.
     * <p>
     * Acquires the shared {@link PlayerViewModel} from the host activity
     * (allowing multiple fragments in the same Activity to share the same data) and
     * the per-fragment {@link OverlayViewModel} for visibility state.
     */
    private void initViewModels() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            sharedViewModel = new ViewModelProvider(activity).get(PlayerViewModel.class);
        }

        // This view model is scoped to this fragment, unlike sharedViewModel, which is shared
        // through the activity.
        viewModel = new ViewModelProvider(this).get(OverlayViewModel.class);
    }

    /**
     * Inflates the layout, binds the views, sets up the view models and loads the initial artwork.
     */
    @SuppressLint("RtlHardcoded")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_fullscreen_album, container, false);
        // The order matters: loadArtwork needs the bound views and both view models.
        bindViews(rootView);
        initViewModels();
        loadArtwork(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        startObserving();
    }

    // ==================== Setup ====================

    /**
     * Setup
     *  @param savedInstanceState Previous state, if available.
     */
    private void loadArtwork(Bundle savedInstanceState) {
        // Arguments reach the view model before init runs and before isTitleEmpty is read below.
        loadArguments();
        viewModel.scheduleShow();
        albumArt.setOnClickListener(this::onArtworkClick);
        Context context = getContext();
        // Initial artwork is loaded only when the arguments gave a title. A session from the view
        // model wins. Otherwise, with an empty subtitle, Glide loads the title directly; if not,
        // displayArtwork uses the subtitle. Every path uses the blank cover art as placeholder.
        if (!viewModel.isTitleEmpty() && context != null) {
            int placeholderRes = UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_500x500);
            String iconUrl = viewModel.getSubtitle();
            AudioInput session = viewModel.createSession();
            if (session != null) {
                ArtworkLoader.displayTrackWithShadow(context, albumArt, session, placeholderRes, false);
            } else if (TextUtils.isEmpty(iconUrl)) {
                Glide.with(context).load(viewModel.getTitle()).placeholder(placeholderRes).into(albumArt);
            } else {
                ArtworkLoader.displayArtwork(context, albumArt, iconUrl, viewModel.getTitle(), placeholderRes, placeholderRes);
            }
        }


        // This starts the one-second window in refreshDisplayText in which every update is shown
        // at once.
        lastShownTime = SystemClock.elapsedRealtime();
    }

    /** Forwards clicks on the artwork to the overlay view model. */
    private void onArtworkClick(View v) {
        viewModel.disableAutoHide();
    }

    private void bindViews(View rootView) {
        // Initialize metadata view references
        albumArt = rootView.findViewById(ViewIds.iv_fullscreen_album);
        titleView = rootView.findViewById(ViewIds.tv_song_title);
        artistView = rootView.findViewById(ViewIds.tv_song_artist);
        albumView = rootView.findViewById(ViewIds.tv_song_album);
        detailView = rootView.findViewById(ViewIds.tv_song_detail);

        // Containers shown and hidden with the overlay
        contentGroup = rootView.findViewById(ViewIds.cl_content);
        backgroundView = rootView.findViewById(ViewIds.v_content_bg);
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
     * Concatenates all known detail text segments and updates the display.
     * <p>
     * Within the first second after setup, or when the text is empty, the text is
     * shown immediately; otherwise a changed text is shown after 1.5 seconds.
     */
    private void refreshDisplayText() {
        // Empty segments still add their separator, and only the ends are trimmed. For example,
        // codec "FLAC", no sampling rate, bit depth "24bit" and nothing else give "FLAC  24bit"
        // with two inner spaces. The bit rate is dropped because the sampling rate is empty.
        String newText = (codecText + " " + samplingRateText + " " + bitDepthText + " " + getDetailText() + " " + audioPropText).trim();

        // Within the first 1000 ms after setup, even an unchanged text is re-shown immediately.
        boolean isRapidUpdate = (SystemClock.elapsedRealtime() - lastShownTime) < 1000;
        if (isRapidUpdate || !TextUtils.equals(lastDetailText, newText)) {
            lastDetailText = newText;
            try {
                // Dropping the pending show means only the latest text ever appears. Frequent
                // changes keep pushing the display back: changes at 2.0 s and 2.8 s show only the
                // second text, at 4.3 s.
                detailView.removeCallbacks(showDetailRunnable);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
            // An empty text hides the view at once instead of waiting out the delay.
            if (isRapidUpdate || newText.isEmpty()) {
                setTextOrHide(detailView, lastDetailText);
            } else {
                detailView.postDelayed(showDetailRunnable, 1500);
            }
        }
    }
}
