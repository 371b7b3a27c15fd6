/*
 * Binds one row of a media browse list to a MediaItem and turns touches on that row into calls on
 * the BrowseViewModel, each tagged with this holder's EBrowseSort. bind first undoes what the
 * previous item left on the reused row: the pending cover load, the overlay, the icons and the
 * colours. setupViewHolder then picks a binder by the item's runtime type and reports whether taps
 * use the double-tap-to-play scheme. A GestureDetector built on each bind and the onTouch handler
 * share tapEnabled, pressedPosition and the last touch point with the overlay helpers. The overlay
 * shows on press and hides when the press ends, is cancelled or turns into a long press.
 */
package app.browse2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browse3.BrowseViewModel;
import app.data.NowPlayingImage;
import app.data.UpnpClass;
import app.history.AppSettings;
import com.bumptech.glide.request.target.Target;
import app.library.model.Album2;
import app.library.model.AlbumDraft;
import app.library.model.AlbumFilterRequest;
import app.library.model.AlbumRequest;
import app.library.model.AudioInput;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.OffsetParams;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistItem;
import app.library.model.VeltabexRequest;
import app.library.model.RemoteItem;
import app.library.model.StreamProvider;
import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.ui2.BaseViewHolder;
import app.ui2.SwipeTouchListener;

import com.bumptech.glide.Glide;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.LuminFastScrollRecyclerView;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The adapter reuses each instance for many rows, so bind has to reset every visibility, colour
 * and listener that an earlier item may have changed.
 */
public class BrowseViewHolder3 extends BaseViewHolder<MediaItem> {

    public static final String TAG = "g1.v";

    public final Context context;
    public final BrowseViewModel browseController;
    public final EBrowseSort sort;
    public final View rootView;
    public final ImageView coverImage;
    public final ImageView upnpTypeIcon;
    public final ImageView mqaIcon;
    public final ImageView headerIcon;
    public final TextView headerText;
    public final TextView detailText;
    public final TextView songIndexText;
    public final ImageView songTitleIcon;
    public final TextView songTitleText;
    public final TextView songDurationText;
    public final TextView songAlbumText;
    public final TextView songArtistText;
    public final TextView songYearText;
    public final TextView songGenreText;
    public final View coverOverlay;
    /**
     * The nine text views of the layout in one fixed-size list. It is handed to UiUtils together
     * with headerViews to switch between the song layout and the header layout, and it is tinted
     * as a group in bind.
     */
    public final List<View> textViews;
    /**
     * The header pair, a subset of textViews, used as the second argument to the UiUtils show and
     * hide helpers.
     */
    public final List<View> headerViews;

    /**
     * Counts the calls to bind on this instance and grows by one on each. Nothing in this holder
     * reads it.
     */
    public int bindCount;
    /**
     * Handle of the last artwork load. bind clears it through Glide before loading again, so an
     * image that was still loading for an old item cannot land in the reused row.
     */
    public Target<?> coverTarget;
    /**
     * Screen coordinates of the last accepted ACTION_DOWN. onLongPress passes them to
     * postDefaultAction, so the action is placed where the finger went down.
     */
    public int lastTouchX;
    public int lastTouchY;

    /**
     * Gives the adapter holders that share one context, controller and sort. Every holder it makes
     * inflates the same header-item layout.
     */
    public static class ViewHolderFactory implements MovableItemAdapter.ViewHolderFactory<BrowseViewHolder3> {

        public final Context context;
        public final BrowseViewModel browseController;
        public final EBrowseSort sort;

        public ViewHolderFactory(Context context, BrowseViewModel browseController, EBrowseSort sort) {
            this.context = context;
            this.browseController = browseController;
            this.sort = sort;
        }

        @Override
        public BrowseViewHolder3 createViewHolder(ViewGroup parent) {
            return new BrowseViewHolder3(context, browseController, sort, parent, LayoutRes.view_holder_browse_header_item);
        }
    }

    /**
     * layoutId is inflated by BaseViewHolder, and every lookup below runs against that inflated
     * view, so the layout must hold each of these ids.
     */
    public BrowseViewHolder3(Context context, BrowseViewModel browseController, EBrowseSort sort,
                             ViewGroup parent, int layoutId) {
        super(context, parent, layoutId);
        this.context = context;
        this.browseController = browseController;
        this.sort = sort;

        this.rootView = view.findViewById(ViewIds.cl_root);
        this.coverImage = (ImageView) view.findViewById(ViewIds.iv_data);
        this.upnpTypeIcon = (ImageView) view.findViewById(ViewIds.iv_upnp_type);
        this.mqaIcon = (ImageView) view.findViewById(ViewIds.iv_mqa_icon);
        this.headerIcon = (ImageView) view.findViewById(ViewIds.iv_header_icon);
        this.headerText = (TextView) view.findViewById(ViewIds.tv_header);
        this.detailText = (TextView) view.findViewById(ViewIds.tv_detail);

        this.songIndexText = (TextView) view.findViewById(ViewIds.tv_song_index);
        this.songTitleIcon = (ImageView) view.findViewById(ViewIds.iv_song_title_icon);
        this.songTitleText = (TextView) view.findViewById(ViewIds.tv_song_title);
        this.songDurationText = (TextView) view.findViewById(ViewIds.tv_song_duration);
        this.songAlbumText = (TextView) view.findViewById(ViewIds.tv_song_album);
        this.songArtistText = (TextView) view.findViewById(ViewIds.tv_song_artist);
        this.songYearText = (TextView) view.findViewById(ViewIds.tv_song_year);
        this.songGenreText = (TextView) view.findViewById(ViewIds.tv_song_genre);
        this.coverOverlay = view.findViewById(ViewIds.v_cover);

        // The list order does not matter to the UiUtils helpers shown here, but headerText and
        // detailText must appear in both lists for the header/song switch to act on them.
        this.textViews = Arrays.asList(headerText, detailText, songIndexText, songTitleText,
                songDurationText, songAlbumText, songArtistText, songYearText, songGenreText);
        this.headerViews = Arrays.asList(headerText, detailText);
    }

    /**
     * Kept as one field so that removeCallbacks can find and cancel the same Runnable that
     * postDelayed queued earlier.
     */
    public final Runnable hideOverlayTask = new Runnable() {
        @Override
        public void run() {
            if (coverOverlay != null)
                coverOverlay.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Cancels any delayed hide before setting the overlay state. Without that, a hide queued by an
     * earlier touch could blank an overlay that was just shown again. A missing overlay view makes
     * this a no-op.
     */
    public final void setOverlayVisible(boolean visible) {
        if (coverOverlay != null) {
            try {
                coverOverlay.removeCallbacks(hideOverlayTask);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
            coverOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onRecycled() {
        // A pressed row detached before its touch ended: release its key
        if (pressedPosition >= 0) {
            Logger.debug(TAG, "Special handle clear when detached");
            // Clears the key at the position that was stored on the press, not at any position
            // bound later, so the controller hears about the same key it was given in
            // setPendingSort.
            browseController.onSortKeyCleared(sort, pressedPosition);
        }
    }

    /**
     * Hides the cover overlay now or after a delay. At most one hide is ever queued, because the
     * previous one is removed first.
     */
    public final void postHideOverlay(long delayMs) {

        try {
            coverOverlay.removeCallbacks(hideOverlayTask);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        // With delayMs 300 the overlay stays for 300 ms and then the queued task hides it. With 0
        // or a negative value it is hidden at once.
        if (delayMs > 0) {
            coverOverlay.postDelayed(hideOverlayTask, delayMs);
        } else {
            coverOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null when the adapter is not a MovableItemAdapter. onTouch checks the result with
     * instanceof, which treats null as false.
     */
    public final RecyclerView getRecyclerView() {
        RecyclerView.Adapter<?> adapter = this.adapter;
        if (adapter instanceof MovableItemAdapter) {
            return ((MovableItemAdapter) adapter).getRecyclerView();
        } else {
            return null;
        }
    }

    /**
     * False from an accepted ACTION_DOWN until a tap, a long press or a cancel sets it back.
     * ACTION_UP reads it to decide how long the overlay stays.
     */
    public boolean tapEnabled = true;
    /**
     * Position of the row being pressed, or -1. It is set on DOWN even when the key is refused,
     * and cleared on UP and CANCEL. onRecycled reads it to release a key whose UP never arrived.
     */
    public int pressedPosition = -1;

    /**
     * Returning true takes the event from the view, so its long-click listener never sees that
     * DOWN. Returning false lets the view keep its normal click and long-click handling.
     */
    private boolean onTouch(GestureDetector gestureDetector, int position, View v, MotionEvent event) {

        // The scrollbar check comes before the detector on purpose. A DOWN on the fast-scroll bar
        // never reaches the detector or the controller, so dragging the bar cannot start a tap or
        // a press.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            RecyclerView rcl = getRecyclerView();
            if (rcl instanceof LuminFastScrollRecyclerView) {
                if (((LuminFastScrollRecyclerView) rcl).isTouchInScrollbar(v, event)) {
                    // Allow scrollbar touch without interference
                    return true;
                }
            }
        }

        // The detector sees the event before the branches below. On ACTION_UP its tap callbacks
        // have therefore already run and may have set tapEnabled to true before the UP branch
        // reads it.
        gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            pressedPosition = position;
            // When setPendingSort refuses the key, returning true stops the view from handling this
            // DOWN, so its long-press listener is not armed. The detector has still seen the
            // event, and pressedPosition stays set until the matching UP or CANCEL.
            if (!browseController.setPendingSort(sort, position)) {
                setOverlayVisible(false);
                return true;
            }

            // Turns the view-local touch point into screen coordinates. For example, a view at
            // screen (100, 400) touched at (20, 30) gives lastTouchX 120 and lastTouchY 430.
            Point ptLoc = UiUtils.getScreenLocation(v);
            lastTouchX = ptLoc.x + (int) event.getX();
            lastTouchY = ptLoc.y + (int) event.getY();

            setOverlayVisible(true);
            tapEnabled = false;

        } else if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_OUTSIDE == event.getAction()) {

            // Treats a cancelled or outside event as the end of the press: the key is released and
            // the overlay is hidden now, not after a delay.
            pressedPosition = -1;
            browseController.onSortKeyCleared(sort, position);
            setOverlayVisible(false);
            tapEnabled = true;

        } else if (MotionEvent.ACTION_UP == event.getAction()) {

            pressedPosition = -1;
            browseController.onSortKeyCleared(sort, position);
            // Example: a quick tap with tapToPlay false runs onSingleTapUp inside the detector,
            // which sets tapEnabled to true, so the delay is 0 and the overlay hides now. With
            // tapToPlay true no handler has run yet, so the overlay stays 300 ms. If
            // onSingleTapConfirmed fires later, it cancels that hide through setOverlayVisible.
            postHideOverlay(tapEnabled ? 0 : 300);
        }

        return false;
    }

    /**
     * Fires through the view's long-click listener, which only arms when onTouch returned false on
     * DOWN. A refused key or a scrollbar touch therefore gives no long press.
     */
    private boolean onLongPress(int position, MediaItem item, @SuppressWarnings("unused") View view) {

        performHapticTap();

        // Passes the screen point recorded on DOWN, not the view-local one.
        browseController.postDefaultAction(sort, position, item, lastTouchX, lastTouchY);

        setOverlayVisible(false);
        tapEnabled = true; // unblock single tap

        // Returning true consumes the long click, so the view does not also report a plain click
        // for this press.
        return true;
    }

    /**
     * Any error from the sound call is printed and ignored, so a tap still reaches the controller
     * without the click sound.
     */
    public final void playClickSound() {
        try {
            view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the long-press feedback constant, and a failure only prints a stack trace.
     */
    public final void performHapticTap() {
        try {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a type icon only when mediaType is true. AlbumRequest gets the song icon, and
     * VeltabexRequest gets an icon by content type, with folder for any other type. All other cases
     * leave the icon GONE.
     */
    public final void updateTypeIcon(PagedQueryParams item) {

        Integer resource = null;
        if (item.mediaType) {
            if (item instanceof AlbumRequest) {
                resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song);
            } else if (item instanceof VeltabexRequest) {
                VeltabexRequest.ContentType contentType = ((VeltabexRequest) item).contentType;
                if (contentType == VeltabexRequest.ContentType.ALBUM) {
                    resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album);
                } else if (contentType == VeltabexRequest.ContentType.ARTIST) {
                    resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist);
                } else {
                    resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder);
                }
            }
        }

        // A null resource also covers mediaType false and any other request subtype. For those the
        // icon is removed from the layout with GONE, not left as blank space.
        if (resource != null) {
            upnpTypeIcon.setImageResource(resource);
            upnpTypeIcon.setVisibility(View.VISIBLE);
        } else {
            upnpTypeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the song-style row from an Album2. The colour rules, the text fields and the
     * streaming-badge choice match bindSong, but the keys differ: the year column reads artistName
     * and the badge reads the MQA and Tidal root keys.
     */
    public final void bindTrack(Album2 track, boolean contained) {

        // The cover is keyed by sortKey. The two placeholder resources are resolved from theme
        // attributes on each call, so they follow the current theme.
        coverTarget = ArtworkLoader.loadUrlImage(context, coverImage, track.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

        // Rows with streamable false are drawn in the disabled colour. The highlight below applies
        // only when the row is contained, the theme supports it and streamable is true.
        int textColor = track.streamable ? UiUtils.resolveColorAttr(context, AttributeIds.allSongCellFontFontColor) :
                UiUtils.resolveColorAttr(context, AttributeIds.settingCellTextFontDisableColor);

        int titleColor = track.streamable ? UiUtils.resolveColorAttr(context, AttributeIds.allSongCellTitleFontColor) :
                UiUtils.resolveColorAttr(context, AttributeIds.settingCellTextFontDisableColor);

        if (contained && UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)
                && track.streamable) {
            textColor = UiUtils.resolveColorAttr(context, AttributeIds.general_high_light_text_color);
            titleColor = textColor;
        }

        // Position 3 shows "3." and a position of 0 or below shows an empty index.
        songIndexText.setText(track.position > 0 ? track.position + "." : "");
        songIndexText.setTextColor(textColor);
        songTitleText.setText(UiUtils.getItemTitle(context, track));
        songTitleText.setTextColor(titleColor);

        // totalCount is read as seconds. For example, 245 shows "4:05" and 59 shows "0:59".
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        songDurationText.setText(String.format(Locale.US, "%d:%02d",
                track.totalCount / 60, track.totalCount % 60));
        songDurationText.setTextColor(textColor);

        songAlbumText.setText(track.sourceKey);
        songAlbumText.setTextColor(titleColor);

        // Null tags give an empty column, and several tags are joined with a comma and a space.
        songArtistText.setText(track.tags == null ? "" : TextUtils.join(", ", track.tags));
        songArtistText.setTextColor(titleColor);

        // Only the first 10 characters are shown. For example, "abcdefghijkl" shows "abcdefghij",
        // and a null value shows empty text.
        songYearText.setText(track.artistName == null ? "" :
                (track.artistName.length() > 10 ? track.artistName.substring(0, 10) : track.artistName));
        songYearText.setTextColor(textColor);

        songGenreText.setText(track.childKeys != null ? TextUtils.join(", ", track.childKeys) : "");
        songGenreText.setTextColor(textColor);

        // Reads the icon-location setting again on each bind, so a change takes effect on the next
        // bind without a new adapter.
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        int steamIcon = appSettings.getSteamIconLocation();

        StreamProvider streamingProvider = StreamProvider.None;
        // Both root-key matches ignore case. Any other value, including null, leaves the provider
        // at None and no badge is shown.
        if ("MQA_HI_RES".equalsIgnoreCase(track.rootKey)) {
            streamingProvider = StreamProvider.MQA;
        } else if ("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(track.rootKey)) {
            streamingProvider = StreamProvider.TidalMax;
        }

        // TITLE puts the provider logo beside the title, and ALBUM_ART puts the tab icon on the
        // cover. Any other setting shows neither, and both views stay GONE from the reset in bind.
        if (steamIcon == NowPlayingImage.TITLE.getCode() && streamingProvider != StreamProvider.None) {
            songTitleIcon.setImageResource(streamingProvider.getLogoRes(context));
            songTitleIcon.setVisibility(View.VISIBLE);
        } else if (steamIcon == NowPlayingImage.ALBUM_ART.getCode() && streamingProvider != StreamProvider.None) {
            mqaIcon.setImageResource(streamingProvider.getTabIconRes(context));
            mqaIcon.setVisibility(View.VISIBLE);
        }

        // With mediaType true this shows the song type icon, since Album2 is the first case
        // bindFolderIcon checks.
        bindFolderIcon(track);
    }

    /**
     * Same layout and colour rules as bindTrack for an AlbumRequest. Only the VELTABEX root key
     * maps to a badge (HiRes), and the type icon comes from updateTypeIcon.
     */
    public final void bindSong(AlbumRequest song, boolean contained) {

        coverTarget = ArtworkLoader.loadUrlImage(context, coverImage, song.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

        // Same colour rule as bindTrack, keyed on AlbumRequest.streamable instead of
        // Album2.streamable.
        int textColor = song.streamable ? UiUtils.resolveColorAttr(context, AttributeIds.allSongCellFontFontColor) :
                UiUtils.resolveColorAttr(context, AttributeIds.settingCellTextFontDisableColor);

        int titleColor = song.streamable ? UiUtils.resolveColorAttr(context, AttributeIds.allSongCellTitleFontColor) :
                UiUtils.resolveColorAttr(context, AttributeIds.settingCellTextFontDisableColor);

        if (contained && UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)
                && song.streamable) {
            textColor = UiUtils.resolveColorAttr(context, AttributeIds.general_high_light_text_color);
            titleColor = textColor;
        }

        songIndexText.setText(song.position > 0 ? song.position + "." : "");
        songIndexText.setTextColor(textColor);
        songTitleText.setText(UiUtils.getItemTitle(context, song));
        songTitleText.setTextColor(titleColor);

        songDurationText.setText(String.format(Locale.US, "%d:%02d",
                song.totalCount / 60, song.totalCount % 60));
        songDurationText.setTextColor(textColor);

        songAlbumText.setText(song.sourceKey);
        songAlbumText.setTextColor(titleColor);

        songArtistText.setText(song.tags == null ? "" : TextUtils.join(", ", song.tags));
        songArtistText.setTextColor(titleColor);

        // Here the year column shows albumId, cut to 10 characters like the other song binders.
        songYearText.setText(song.albumId == null ? "" :
                (song.albumId.length() > 10 ? song.albumId.substring(0, 10) : song.albumId));
        songYearText.setTextColor(textColor);

        songGenreText.setText(song.childKeys != null ? TextUtils.join(", ", song.childKeys) : "");
        songGenreText.setTextColor(textColor);

        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        int steamIcon = appSettings.getSteamIconLocation();

        StreamProvider streamingProvider = StreamProvider.None;
        if ("VELTABEX_HI_RES".equalsIgnoreCase(song.rootKey)) {
            streamingProvider = StreamProvider.HiRes;
        }

        if (steamIcon == NowPlayingImage.TITLE.getCode() && streamingProvider != StreamProvider.None) {
            songTitleIcon.setImageResource(streamingProvider.getLogoRes(context));
            songTitleIcon.setVisibility(View.VISIBLE);
        } else if (steamIcon == NowPlayingImage.ALBUM_ART.getCode() && streamingProvider != StreamProvider.None) {
            mqaIcon.setImageResource(streamingProvider.getTabIconRes(context));
            mqaIcon.setVisibility(View.VISIBLE);
        }

        // With mediaType true an AlbumRequest gets the song icon, and otherwise the icon is
        // hidden.
        updateTypeIcon(song);
    }

    /**
     * Radio rows show only the title and use the radio placeholder art, never the blank cover art.
     */
    public final void bindRadio(MediaItem radio) {

        headerText.setText(UiUtils.getItemTitle(context, radio));
        detailText.setText("");
        coverTarget = ArtworkLoader.loadUrlImage(context, coverImage, radio.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_with_shadow));
    }

    /**
     * The cast to RemoteItem relies on setupViewHolder calling this only for RemoteItem instances.
     * The artwork comes from an AudioInput built from the service URL and the connected flag, not
     * from a sortKey.
     */
    public final void bindPlaylist(MediaItem playlist) {

        headerText.setText(UiUtils.getItemTitle(context, playlist));
        detailText.setText("");

        AudioInput input = AudioInput.fromName(((RemoteItem) playlist).serviceUrl,
                ((RemoteItem) playlist).connected);

        coverTarget = ArtworkLoader.displayTrack(context, coverImage, input,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150));
    }

    /**
     * When the item has no sortKey yet, the controller is asked to load its details. The art
     * request below still runs with the empty key, so the placeholder shows until a later bind has
     * the key.
     */
    public final void bindCollection(MediaItem collection) {

        headerText.setText(UiUtils.getItemTitle(context, collection));
        detailText.setText(UiUtils.joinArtistNames(collection));
        if (TextUtils.isEmpty(collection.sortKey)) {
            browseController.loadItemDetails(collection);
        }

        coverTarget = ArtworkLoader.loadUrlImage(context, coverImage, collection.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        int steamIcon = appSettings.getSteamIconLocation();

        StreamProvider streamingProvider = StreamProvider.None;
        // Three root keys map to badges here, compared without case. The first match wins, and
        // unknown keys show no badge.
        if ("VELTABEX_HI_RES".equalsIgnoreCase(collection.rootKey)) {
            streamingProvider = StreamProvider.HiRes;
        } else if ("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(collection.rootKey)) {
            streamingProvider = StreamProvider.TidalMax;
        } else if ("MQA_HI_RES".equalsIgnoreCase(collection.rootKey)) {
            streamingProvider = StreamProvider.MQA;
        }

        if (steamIcon == NowPlayingImage.TITLE.getCode() && streamingProvider != StreamProvider.None) {
            // Collections put the logo beside the header text in headerIcon, not beside the song
            // title.
            headerIcon.setImageResource(streamingProvider.getLogoRes(context));
            headerIcon.setVisibility(View.VISIBLE);
        } else if (steamIcon == NowPlayingImage.ALBUM_ART.getCode() && streamingProvider != StreamProvider.None) {
            mqaIcon.setImageResource(streamingProvider.getTabIconRes(context));
            mqaIcon.setVisibility(View.VISIBLE);
        }

        // The type icon comes from updateTypeIcon for PagedQueryParams and from bindFolderIcon for
        // ItemParams. An item of neither type keeps the icon hidden from bind.
        if (collection instanceof PagedQueryParams)
            updateTypeIcon((PagedQueryParams) collection);

        else if (collection instanceof ItemParams)
            bindFolderIcon((ItemParams) collection);
    }

    /**
     * Same shape as updateTypeIcon for ItemParams: Album2 gets the song icon, and ContentRequest
     * picks album, artist or folder by its source. Any other case hides the icon.
     */
    public final void bindFolderIcon(ItemParams item) {

        Integer resource = null;
        if (item.mediaType) {
            if (item instanceof Album2) {
                resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song);
            } else if (item instanceof ContentRequest) {
                ContentRequest.ListSource source = ((ContentRequest) item).source;
                if (source == ContentRequest.ListSource.ALBUM) {
                    resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album);
                } else if (source == ContentRequest.ListSource.ARTIST) {
                    resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist);
                } else {
                    resource = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder);
                }
            }
        }

        if (resource != null) {
            upnpTypeIcon.setImageResource(resource);
            upnpTypeIcon.setVisibility(View.VISIBLE);
        } else {
            upnpTypeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a folder or grouping row. A missing sortKey is looked up in the controller's current
     * batch before the details are requested, and the second text line depends on the item's sort.
     */
    public final void bindFolderItem(PlaylistItem item) {

        browseController.loadItem(item);

        // Only a null sortKey triggers the batch lookup. An empty but non-null key skips it and
        // goes straight to loadItemDetails below.
        if (item.sortKey == null) {
            ItemBatch batch = browseController.listLive.getValue();
            if (batch != null) {
                boolean pending;
                // Both batch collections are locked while being read, which implies another thread
                // can change them.
                synchronized (batch.pending) {
                    pending = batch.pending.contains(item);
                }

                if (pending) {
                    MediaItem ready = null;
                    synchronized (batch.items) {
                        // Here mediaType is used as an index into batch.items. The range check
                        // leaves ready null for a negative or too large value, so the key stays
                        // missing.
                        if (item.mediaType >= 0 && item.mediaType < batch.items.size()) {
                            ready = batch.items.get(item.mediaType);
                        }
                    }
                    if (ready != null) {
                        if (ready instanceof PlaylistItem) {
                            browseController.loadItem((PlaylistItem) ready);
                        }
                        // Copies the key from the batch entry onto this item, so later binds of
                        // the same object skip the lookup.
                        item.sortKey = ready.sortKey;
                    }
                }
            }
        }

        // Requested when the key is still null or empty after the lookup.
        if (TextUtils.isEmpty(item.sortKey)) {
            browseController.loadItemDetails(item);
        }

        // Unlike loadUrlImage, this call also passes the item's filter together with the sortKey.
        coverTarget = ArtworkLoader.displayArtwork(context, coverImage, item.filter, item.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

        headerText.setText(item.label);
        // A null sort is treated as UNSORTED, which ends in the default branch with an empty
        // detail line.
        EBrowseSort resolve = item.sort != null ? item.sort : EBrowseSort.UNSORTED;

        switch (resolve) {
            case ALBUM:
                detailText.setText(UiUtils.joinArtistNames(item));
                break;

            case SONG:
                // duration holds a count here. For example, 1 gives the count followed by the song
                // string, and 2 also has the plural string appended. Zero counts as plural too.
                String infoText2 = item.duration + " " + context.getString(StringResources.song);
                if (item.duration != 1) infoText2 += context.getString(StringResources.plural);
                detailText.setText(infoText2);
                break;

            // There is no break here: after replacing an empty or "0" label with the unknown text,
            // YEAR falls through and shows the album count like the cases below.
            case YEAR:
                if (TextUtils.isEmpty(item.label) || item.label.equals("0")) {
                    headerText.setText(StringResources.unknown);
                }
            case LAST_MOD:
            case GENRE:
            case COMPOSER:
            case ARTIST:
            case ALBUM_ARTIST:
                String infoText = item.duration + " " + context.getString(StringResources.album);
                if (item.duration != 1) infoText += context.getString(StringResources.plural);
                detailText.setText(infoText);
                break;

            default:
                // Every sort not listed above shows no detail text.
                detailText.setText("");
                break;
        }
    }

    /**
     * Fills a row for a UPnP object and returns its class, so the caller can choose the layout.
     * Audio items get the song columns, and everything else gets the header title and artist
     * names.
     */
    public final UpnpClass bindUpnpItem(MediaItem item, boolean contained) {

        // The class comes from the item's extra string. fromObjectClass may return null, which is
        // handled below.
        UpnpClass upnpClass = UpnpClass.fromObjectClass(item.extra);
        boolean audio = upnpClass == UpnpClass.AUDIO_ITEM;
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();

        if (audio) {
            int textColor = UiUtils.resolveColorAttr(context, AttributeIds.allSongCellFontFontColor);
            int titleColor = UiUtils.resolveColorAttr(context, AttributeIds.allSongCellTitleFontColor);

            // The disabled colour is never used here, unlike bindTrack and bindSong. Only the
            // contained highlight changes the colours.
            if (contained && UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
                textColor = UiUtils.resolveColorAttr(context, AttributeIds.general_high_light_text_color);
                titleColor = textColor;
            }

            songIndexText.setText(item.position > 0 ? item.position + "." : "");
            songIndexText.setTextColor(textColor);
            songTitleText.setText(UiUtils.getItemTitle(context, item));
            songTitleText.setTextColor(titleColor);

            songDurationText.setText(String.format(Locale.US, "%d:%02d",
                    item.totalCount / 60, item.totalCount % 60));
            songDurationText.setTextColor(textColor);

            songAlbumText.setText(item.sourceKey);
            songAlbumText.setTextColor(titleColor);

            songArtistText.setText(item.tags == null ? "" : TextUtils.join(", ", item.tags));
            songArtistText.setTextColor(titleColor);

            // For UPnP audio the year column shows link, cut to 10 characters.
            songYearText.setText(item.link == null ? "" :
                    (item.link.length() > 10 ? item.link.substring(0, 10) : item.link));
            songYearText.setTextColor(textColor);

            songGenreText.setText(item.childKeys != null ? TextUtils.join(", ", item.childKeys) : "");
            songGenreText.setTextColor(textColor);
        } else {
            // Non-audio rows show key as their title, not the title from getItemTitle.
            headerText.setText(item.key);
            detailText.setText(UiUtils.joinArtistNames(item));
        }

        // The type icon is only shown for non-audio classes. A null class hides it, and a class
        // with no matching case is shown with no drawable.
        if (upnpClass != null && !audio) {
            switch (upnpClass) {
                case AUDIO_ITEM:
                    upnpTypeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song));
                    break;
                case AUDIO_ALBUM:
                    upnpTypeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album));
                    break;
                case PERSON:
                    upnpTypeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist));
                    break;
                case GENRE:
                    upnpTypeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_genre));
                    break;
                case CONTAINER:
                case FOLDER:
                    upnpTypeIcon.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder));
                    break;
                default:
                    upnpTypeIcon.setImageDrawable(null);
                    break;
            }
            upnpTypeIcon.setVisibility(View.VISIBLE);
        } else {
            upnpTypeIcon.setVisibility(View.GONE);
        }

        // As in the other binders, an empty sortKey asks the controller for details. The art below
        // then shows its placeholder until the key arrives.
        if (TextUtils.isEmpty(item.sortKey)) {
            browseController.loadItemDetails(item);
        }

        // Audio items fall back to blank art, containers to folder art
        int placeholder = audio ? UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150)
                : UiUtils.resolveResourceId(context, AttributeIds.cover_art_folder_150x150);
        // Both placeholders depend on the audio flag, so an audio row never shows folder art.
        int shadowPlaceholder = UiUtils.resolveResourceId(context, audio
                ? AttributeIds.cover_art_blank_150_with_shadow : AttributeIds.cover_art_folder_150_with_shadow);
        // Artwork is keyed by the server UUID from the settings together with the sortKey.
        coverTarget = ArtworkLoader.displayArtwork(context, coverImage, appSettings.getServerUUID(), item.sortKey,
                placeholder, shadowPlaceholder);

        return upnpClass;
    }

    /**
     * Picks one binder by runtime type and returns tapToPlay. When it is true, a single tap
     * toggles selection and a double tap plays. When it is false, each single tap calls
     * onItemClick at once.
     */
    private boolean setupViewHolder(MediaItem item, boolean contained) {

        boolean tapToPlay = false;

        // The order of these checks is significant: the first matching type wins. The UPnP branch
        // only runs for an item that matched none of the typed classes.
        if (item instanceof OffsetParams) {
            bindRadio(item);
            UiUtils.showOnlyInvisible(textViews, headerViews);
            // Playable rows get the two-tap scheme only when direct play is off. With direct play
            // on, tapToPlay stays false and a single tap plays.
            boolean directPlay = ConfigManager.getInstance().getAppSettings().getDirectPlay();
            tapToPlay = !directPlay;

        } else if (item instanceof RemoteItem) {
            bindPlaylist(item);
            UiUtils.showOnlyInvisible(textViews, headerViews);
            boolean directPlay = ConfigManager.getInstance().getAppSettings().getDirectPlay();
            tapToPlay = !directPlay;

        } else if (item instanceof PlaylistItem) {
            bindFolderItem((PlaylistItem) item);
            UiUtils.showOnlyInvisible(textViews, headerViews);

        } else if (item instanceof VeltabexRequest || item instanceof ContentRequest) {
            bindCollection(item);
            // Both checks can add the suffix. For example, a title "Live" with sourceKey "Disc 2"
            // shows "Live - Disc 2". A request that is both types gets the same text set twice.
            if (item instanceof AlbumFilterRequest && !TextUtils.isEmpty(item.sourceKey)) {
                headerText.setText(UiUtils.getItemTitle(context, item) + " - " + item.sourceKey);
            }

            if (item instanceof AlbumDraft && !TextUtils.isEmpty(item.sourceKey)) {
                headerText.setText(UiUtils.getItemTitle(context, item) + " - " + item.sourceKey);
            }
            UiUtils.showOnlyInvisible(textViews, headerViews);

        } else if (item instanceof AlbumRequest) {
            bindSong((AlbumRequest) item, contained);
            UiUtils.hideOnly(textViews, headerViews);
            boolean directPlay = ConfigManager.getInstance().getAppSettings().getDirectPlay();
            tapToPlay = !directPlay;

            // Runs after hideOnly, since it only acts on a visible index column.
            hideUnlessMixedSources();

        } else if (item instanceof Album2) {
            bindTrack((Album2) item, contained);
            UiUtils.hideOnly(textViews, headerViews);
            boolean directPlay = ConfigManager.getInstance().getAppSettings().getDirectPlay();
            tapToPlay = !directPlay;

            hideUnlessMixedSources();

        } else if (item != null && sort == EBrowseSort.UPNP) {
            UpnpClass cls = bindUpnpItem(item, contained);
            if (cls == UpnpClass.AUDIO_ITEM) {
                UiUtils.hideOnly(textViews, headerViews);
                boolean directPlay = ConfigManager.getInstance().getAppSettings().getDirectPlay();
                tapToPlay = !directPlay;

                hideUnlessMixedSources();

            } else {
                UiUtils.showOnlyInvisible(textViews, headerViews);
            }

        } else {
            // The fallback, including a null item, blanks both header texts and hides the cover.
            // bind sets the cover back to VISIBLE before the next item is bound.
            UiUtils.showOnlyInvisible(textViews, headerViews);
            headerText.setText("");
            detailText.setText("");
            coverImage.setVisibility(View.INVISIBLE);
        }

        return tapToPlay;
    }

    /**
     * Hides the track-number column unless every item in the current batch has the same non-empty
     * sortKey. The answer is cached on the batch in its dirty field.
     */
    public final void hideUnlessMixedSources() {

        View view = songIndexText;
        if (view == null)
            return;

        // Does nothing when the column is already hidden or the layout has no index view.
        if (view.getVisibility() == View.VISIBLE) {
            boolean fullSame = false;
            ItemBatch batch = browseController.listLive.getValue();
            if (batch != null && batch.items != null) {
                synchronized (batch.items) {
                    // A cached value is reused as is, so the scan runs once per batch. A batch of
                    // one item or none is never scanned, leaves fullSame false and always hides
                    // the index.
                    if (batch.dirty != null) {
                        fullSame = batch.dirty;
                    } else if (batch.items.size() > 1) {
                        String rootKey = null;
                        fullSame = true;
                        for (MediaItem media : batch.items) {
                            if (TextUtils.isEmpty(media.sortKey)
                                    || rootKey != null && TextUtils.equals(rootKey, media.sortKey) == false) {
                                fullSame = false;
                                break;
                            } else {
                                rootKey = media.sortKey;
                            }
                        }
                        // The result is stored while still holding the items lock, so later binds
                        // on this batch read the cached flag.
                        batch.dirty = fullSame;
                    }
                }
            }
            if (!fullSame) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void bind(MediaItem item, int position) {

        // Counts the calls to this method, and nothing in this holder reads the count.
        ++bindCount;
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();

        // Cancels the previous item's cover request before anything else, so its image cannot
        // arrive after the new item is bound.
        if (coverTarget != null) {
            try {
                Glide.with(context).clear(coverTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            coverTarget = null;
        }
        setOverlayVisible(false);

        // A null item looks up an empty name in the selection list.
        String baseline = item != null ? item.name : "";
        boolean contained = browseController.getSelectionList(sort).contains(baseline);
        // A row counts as contained if its name is in the selection list or its position is
        // a grid position.
        contained |= browseController.isGridPosition(position);

        // The background colour and the text tint both follow contained, so the selected and
        // unselected styles switch together.
        rootView.setBackgroundColor(UiUtils.resolveColorAttr(context, contained ?
                AttributeIds.selectedCellColor : AttributeIds.allSongCellColor));

        boolean support_high_light_text_color = UiUtils.resolveBooleanAttr(context,
                AttributeIds.support_high_light_text_color);
        if (support_high_light_text_color) {
            UiUtils.tintTextViews(context, textViews, contained ?
                    AttributeIds.general_high_light_text_color : AttributeIds.albumViewAlbumLabelColor);
        }

        // Every icon is hidden and the cover is shown before the binders run. The binders only
        // turn on what their item needs, so nothing is left over from the previous row.
        upnpTypeIcon.setVisibility(View.GONE);
        mqaIcon.setVisibility(View.GONE);
        headerIcon.setVisibility(View.GONE);
        songTitleIcon.setVisibility(View.GONE);
        coverImage.setVisibility(View.VISIBLE);

        // tapToPlay is captured by the detector callbacks below, so each bind's listeners act on
        // that bind's choice.
        boolean tapToPlay = setupViewHolder(item, contained);

        // Swipe handling is only used with the tablet UI
        final SwipeTouchListener swipeListener = !appSettings.showTabletUI() ? null
                : new SwipeTouchListener(context, null) {
            @Override
            public void onSwipeRight() {
                browseController.handleBack();
            }

            @Override
            public void onSwipeLeft() {
                browseController.navigateForward();
            }
        };
        // A new detector is built on every bind, so position and item in its callbacks always
        // belong to the current binding.
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (swipeListener != null) {
                    return swipeListener.handleFling(e1, e2, velocityX, velocityY);
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only rows that use the two-tap scheme play on a double tap. The row is then
                // marked tapEnabled so that the UP which follows hides the overlay at once.
                if (tapToPlay) {
                    playClickSound();
                    browseController.onItemClick(sort, position, item);
                    tapEnabled = true;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Without the two-tap scheme, the tap acts on UP without waiting for the
                // double-tap timeout.
                if (!tapToPlay) {
                    playClickSound();
                    browseController.onItemClick(sort, position, item);
                    tapEnabled = true;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Fires only after the double-tap timeout has passed with no second tap, so a
                // double tap never also toggles the selection.
                if (tapToPlay) {
                    playClickSound();
                    browseController.toggleSelection(sort, position, item);
                    setOverlayVisible(false);
                    tapEnabled = true;
                    return true;
                }
                return false;
            }
        });


        // The listeners are replaced on each bind, which drops the ones built for the previous
        // item.
        view.setOnLongClickListener(view -> onLongPress(position, item, view));
        // onTouch gets this bind's detector and position, so the press state and sort key always
        // refer to the row as it is now bound.
        view.setOnTouchListener((v, event) -> onTouch(detector, position, v, event));


        // Binding the last adapter position triggers refreshSortList for this sort.
        if (position + 1 == adapter.getItemCount()) {
            browseController.refreshSortList(sort);
        }
    }
}
