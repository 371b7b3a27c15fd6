/*
 * Binds one media entry into a browse grid cell and turns touches on that cell into view-model
 * calls. bind picks a binder by the entry's runtime type, starts an artwork load whose Glide
 * target is kept so the next bind can cancel it, styles the text by sort and selection, and builds
 * a fresh gesture listener. onTouch relays events to the listener from the latest bind, and a bind
 * counter makes listeners from earlier binds ignore events. A cover view shows while a press lasts
 * and is hidden on release, either at once or through a posted runnable. With centre alignment and
 * a title stream logo, an alternate title view mirrors the auto-resizing title, and its text and
 * size are cached per title and grid width.
 */
package app.browse2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.AutoResizeTextView;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;

import app.resources.AttributeIds;
import app.resources.ConfigIds;
import app.resources.FontIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.data.Alignment;
import app.data.NowPlayingImage;
import app.data.UpnpClass;

import app.library.model.Album2;
import app.library.model.AlbumDraft;
import app.library.model.AlbumFilterRequest;
import app.library.model.AlbumRequest;
import app.library.model.AudioInput;
import app.library.model.ContentRequest;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.OffsetParams;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistItem;
import app.library.model.VeltabexRequest;
import app.library.model.RemoteItem;
import app.library.model.StreamProvider;

import app.settings.ConfigManager;
import app.history.AppSettings;
import app.ui2.BaseViewHolder;
import app.ui2.LruValueCache;
import app.browse3.BrowseViewModel;
import com.bumptech.glide.request.target.Target;

/**
 * Implements View.OnTouchListener only as a relay: onTouch hands each event to touchListener,
 * which bind rebuilds every time.
 */
public class BrowseViewHolder extends BaseViewHolder<MediaItem> implements View.OnTouchListener {

    private final static String TAG = BrowseViewHolder.class.getName();

    private final Context context;
    /**
     * Receives every click, selection toggle, sort-key set and clear, detail load and list refresh
     * from this cell; each call passes the fixed sort.
     */
    private final BrowseViewModel callbacks;
    /**
     * Fixed per holder. It keys the selection list, chooses the style branch in applyTextStyle and
     * is the only gate for the UPnP binder.
     */
    private final EBrowseSort sort;
    private final View root;
    /**
     * interpret is the target of every artwork load; mqaIcon is the badge drawn over the artwork,
     * while titleIcon and titleIconAlt carry the logo beside the title.
     */
    private final ImageView interpret, typeIcon, mqaIcon, titleIcon, titleIconAlt;
    private final TextView titleText, titleTextAlt, artistText, extraText;
    private final View coverView, selectCover;
    /**
     * Incremented on each bind. Each touch listener keeps the value it was built with and drops
     * events once a newer bind has run.
     */
    private int bindCounter;

    /**
     * Target of the last artwork load, cleared at the start of the next bind so an image from the
     * previous entry cannot land in this reused cell.
     */
    private Target<?> pendingRequest;
    /**
     * Reset to false on each down. Set true once a tap, double tap or long press is handled, or on
     * cancel. It stops a later long press from acting, and on up it picks a 0 ms cover hide when
     * true or 300 ms when false.
     */
    private boolean suppressClick;
    /**
     * Null until the first bind, so onTouch does nothing before then.
     */
    private View.OnTouchListener touchListener;
    /**
     * Screen position of the last down: the cell's screen location plus the touch offset inside
     * it. These values are passed to postDefaultAction on a long press.
     */
    private int touchX, touchY;
    /**
     * Position of a press still in progress, or -1 when there is none; onRecycled reads it.
     */
    private int activeIndex = -1;
    /**
     * Latest size in pixels reported by the auto-resizing title; applyTitleSize reads it when its
     * posted run executes.
     */
    private float textSize;
    /**
     * Latest text seen by the title's watcher; applyFilter reads it when its posted run executes.
     */
    private String filterText;

    /**
     * Creates holders that share one context, view model and sort.
     */
    public static class Factory implements MovableItemAdapter.ViewHolderFactory<BrowseViewHolder> {

        private final Context context;
        private final BrowseViewModel callbacks;
        private final EBrowseSort sort;

        public Factory(Context context, BrowseViewModel callbacks, EBrowseSort sort) {
            this.context = context;
            this.callbacks = callbacks;
            this.sort = sort;
        }

        @Override
        public BrowseViewHolder createViewHolder(ViewGroup parent) {
            // Always passes the album item layout, whatever the parent.
            return new BrowseViewHolder(context, callbacks, sort, parent, LayoutRes.view_holder_browse_album_item);
        }
    }

    /**
     * The base class supplies the inflated view; findViewById returns null for an id the layout
     * lacks, which is why coverView is null-checked in setCoverVisible and in the hide runnable.
     */
    public BrowseViewHolder(Context context, BrowseViewModel callbacks, EBrowseSort sort, ViewGroup parent, int viewType) {
        super(context, parent, viewType);
        this.context = context;
        this.callbacks = callbacks;
        this.sort = sort;

        root = view.findViewById(ViewIds.cl_root);
        interpret = view.findViewById(ViewIds.iv_data);
        typeIcon = view.findViewById(ViewIds.iv_upnp_type);
        mqaIcon = view.findViewById(ViewIds.iv_mqa_icon);
        titleIcon = view.findViewById(ViewIds.iv_title_icon);
        titleText = view.findViewById(ViewIds.tv_title);

        artistText = view.findViewById(ViewIds.tv_artist);
        extraText = view.findViewById(ViewIds.tv_ext);
        coverView = view.findViewById(ViewIds.v_cover);
        selectCover = view.findViewById(ViewIds.v_select_cover);
        titleIconAlt = view.findViewById(ViewIds.iv_title_icon_alt);
        titleTextAlt = view.findViewById(ViewIds.tv_title_alt);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bind(final MediaItem item, final int position) {
        // The captured value ties the touch listener built below to this bind only.
        final int inBindCounter = ++this.bindCounter;
        final AppSettings settings  = ConfigManager.getInstance().getAppSettings();
        // Cancels the previous entry's artwork load before this bind starts its own; a failure is
        // only printed, and the field is nulled either way.
        if (pendingRequest != null) {
            try {
                Glide.with(context).clear(pendingRequest);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            pendingRequest = null;
        }
        boolean canPlay = false;
        // Hides any cover left from a press on the previous entry and removes its pending hide.
        this.setCoverVisible(false);
        // Selection is matched by item name, as the selection list holds it; a null item is looked
        // up as an empty string. A grid position counts as selected too.
        boolean isSelect =  callbacks.getSelectionList(sort).contains(item != null ? item.name : "");
        Logger.debug(TAG, "position:" + position + " didl:" + (item != null ? item.description : ""));
        // Debug output only; it reads the first selected name when the list is not empty.
        Logger.debug(TAG, "selected first didl:" + (callbacks.getSelectionList(sort).size() > 0 ? callbacks.getSelectionList(sort).get(0) : "null"));
        isSelect |= callbacks.isGridPosition(position);
        // Selection changes both the cell background and the selection overlay, and applyTextStyle
        // below may switch to a highlight text colour.
        root.setBackgroundColor(UiUtils.resolveColorAttr(context, isSelect ? AttributeIds.selectedCellColor : AttributeIds.browseBackgroundColor));
        selectCover.setVisibility(isSelect ? View.VISIBLE : View.GONE);
        // Only AlbumRequest and Album2 carry the flag, so every other type is styled as
        // streamable.
        boolean streamable = true;
        if (item instanceof AlbumRequest) {
            streamable = ((AlbumRequest) item).streamable;
        } else if (item instanceof Album2) {
            streamable = ((Album2) item).streamable;
        }
        // Styling runs before the binders, so a binder can still override extraText visibility, as
        // the filter and draft case below does.
        applyTextStyle(sort, isSelect, streamable);
        setTextGravity(settings.getArtworkAlignment() == Alignment.CENTER.getCode());
        typeIcon.setVisibility(View.GONE);
        mqaIcon.setVisibility(View.GONE);
        // Detaches the resize listener and text watcher from the previous bind and restores the
        // plain title before any binder re-enables the alternate title.
        clearAutoResize();
        int width = settings.getGridItemWidth();
        // The first matching type wins, so the order of these checks decides which binder an entry
        // gets.
        if (item instanceof OffsetParams) {
            bindRadioItem(item, width);
            // When canPlay is true, a confirmed single tap toggles selection and a double tap
            // opens the entry. When it is false, because direct play is on or the type is never
            // playable, the first tap-up opens it.
            canPlay = !settings.getDirectPlay();
        } else if (item instanceof RemoteItem) {
            bindStreamItem(item, width);
            canPlay = !settings.getDirectPlay();
        } else if (item instanceof VeltabexRequest || item instanceof ContentRequest) {
            bindTrackItem(item, width);
            // Only reached for entries that are already VeltabexRequest or ContentRequest. It
            // replaces the artist line set by bindTrackItem with sourceKey and shows the joined
            // artist names in extraText.
            if (item instanceof AlbumFilterRequest || item instanceof AlbumDraft) {
                artistText.setText(item.sourceKey);
                extraText.setText(UiUtils.joinArtistNames(item));
                extraText.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof AlbumRequest || item instanceof Album2) {
            bindGenericItem(item, width);
            canPlay = !settings.getDirectPlay();
        } else if (item instanceof PlaylistItem) {
            bindCollectionItem((PlaylistItem) item, width);
        } else if (item != null && sort == EBrowseSort.UPNP) {
            UpnpClass upnpClass = bindUpnpItem(item, width);
            // Only audio items become playable; containers, artists and genres keep canPlay false.
            if (upnpClass == UpnpClass.AUDIO_ITEM) {
                canPlay = !settings.getDirectPlay();
            }
        } else {
            // Blank fallback: clears all three text lines and hides the artwork view while keeping
            // its layout space.
            titleText.setText("");
            artistText.setText("");
            extraText.setText("");
            interpret.setVisibility(View.INVISIBLE);
        }
        final boolean finalCanPlay = canPlay;
        // A new detector is built per bind so its callbacks capture this bind's position, entry
        // and canPlay.
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Acts only for playable entries; for others the first tap-up has already opened
                // the entry.
                if (finalCanPlay) {
                    playSoundEffect();
                    callbacks.onItemClick(sort, position, item);
                    suppressClick = true;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap window passes without a second tap, so playable
                // entries toggle selection a little after release. It hides the cover directly,
                // which also removes the 300 ms hide posted on up.
                if (finalCanPlay) {
                    playSoundEffect();
                    callbacks.toggleSelection(sort, position, item);
                    setCoverVisible(false);
                    suppressClick = true;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Opens non-playable entries on the first release, without waiting for the
                // double-tap window.
                if (!finalCanPlay) {
                    playSoundEffect();
                    callbacks.onItemClick(sort, position, item);
                    suppressClick = true;
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Acts only when no tap was handled since the last down and no cancel arrived.
                // Either way the sort key set on down is cleared.
                if (!suppressClick) {
                    performHapticFeedback();
                    callbacks.postDefaultAction(sort, position, item, touchX, touchY);
                    setCoverVisible(false);
                    suppressClick = true;
                }
                callbacks.onSortKeyCleared(sort, position);
            }
        });
        // Always returns false, so this listener never consumes an event.
        touchListener = (v, event) -> {
            // filter old Touch
            if (inBindCounter != bindCounter) return false;
            // The detector is fed first, so any gesture callback triggered by this event runs
            // before the action branches below update state.
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                activeIndex = position;
                callbacks.setPendingSort(sort, position);
                final Point point = UiUtils.getScreenLocation(v);
                // Example: a cell located at screen (100, 400) touched at (20, 30) inside it gives
                // touchX 120 and touchY 430.
                touchX = point.x + (int) event.getX();
                touchY = point.y + (int) event.getY();
                setCoverVisible(true);
                suppressClick = false;
            } else if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                activeIndex = -1;
                callbacks.onSortKeyCleared(sort, position);
                setCoverVisible(false);
                suppressClick = true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                activeIndex = -1;
                callbacks.onSortKeyCleared(sort, position);
                // Example: a non-playable tap has already set suppressClick in onSingleTapUp, so
                // the cover hides at once. A playable tap is not confirmed yet at this point, so
                // the hide waits 300 ms or until onSingleTapConfirmed hides it.
                scheduleHideCover(suppressClick ? 0: 300);
            }
            return false;
        };
        // Binding the last position loads the rest of the list for this sort.
        if (position + 1 == adapter.getItemCount()) {
            callbacks.refreshSortList(sort);
        }
    }

    /**
     * Posted by scheduleHideCover and removed by both cover helpers, so only the most recent hide
     * request can run. INVISIBLE keeps the cover's layout space.
     */
    private final Runnable hideCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (coverView != null)
                coverView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Loads artwork from the URL in sortKey with a blank cover placeholder, then picks a stream
     * badge from rootKey, which is compared ignoring case. The stream icon location setting
     * decides where the badge goes: the title logos (switching to the alternate title under centre
     * alignment) or the artwork badge. Any other setting value, or no matching rootKey, leaves
     * both hidden as bind left them.
     */
    private void bindGenericItem(MediaItem item, int width) {
        artistText.setText(UiUtils.joinArtistNames(item));
        pendingRequest = ArtworkLoader.loadUrlImageResized(context, interpret, item.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150_with_shadow), width);
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int iconLocation = settings.getSteamIconLocation();
        StreamProvider streamIcon = StreamProvider.None;
        if ("VELTABEX_HI_RES".equalsIgnoreCase(item.rootKey)) {
            streamIcon = StreamProvider.HiRes;
        } else if ("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(item.rootKey)) {
            streamIcon = StreamProvider.TidalMax;
        } else if ("MQA_HI_RES".equalsIgnoreCase(item.rootKey)) {
            streamIcon = StreamProvider.MQA;
        }
        if (iconLocation == NowPlayingImage.TITLE.getCode() && streamIcon != StreamProvider.None) {
            titleIcon.setImageResource(streamIcon.getLogoRes(context));
            titleIconAlt.setImageResource(streamIcon.getLogoRes(context));
            titleIcon.setVisibility(View.VISIBLE);
            if (settings.getArtworkAlignment() == Alignment.CENTER.getCode()) {
                enableAutoResize();
            }
        } else if (iconLocation == NowPlayingImage.ALBUM_ART.getCode() && streamIcon != StreamProvider.None) {
            mqaIcon.setImageResource(streamIcon.getTabIconRes(context));
            mqaIcon.setVisibility(View.VISIBLE);
        }
        // Read again from settings; this is the same value bind passed in.
        width = settings.getGridItemWidth();
        // The alternate title's text and size come from the cache keyed by title and width.
        // applyFilter and applyTitleSize fill that cache, and a null size keeps the size copied in
        // enableAutoResize.
        titleTextAlt.setText(LruValueCache.getInstance().getString(UiUtils.getItemTitle(context, item), width));
        Float size = LruValueCache.getInstance().getFloat(UiUtils.getItemTitle(context, item), width);
        if (size != null) {
            titleTextAlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        titleText.setText(UiUtils.getItemTitle(context, item));
        // PagedQueryParams is checked first, so bindTabIcon runs only for entries that are not
        // PagedQueryParams.
        if (item instanceof PagedQueryParams) {
            bindTypeIcon((PagedQueryParams)item);
        } else if (item instanceof ItemParams) {
            bindTabIcon((ItemParams) item);
        }
    }

    /**
     * Derives the UPnP class from item.extra and shows item.key as the title. For non-audio
     * classes it shows a kind icon. A class with no icon case still shows an empty icon slot, and
     * a null class hides the slot. The class is returned so bind can decide playability.
     */
    private UpnpClass bindUpnpItem(MediaItem item, int width) {
        UpnpClass upnpClass = UpnpClass.fromObjectClass(item.extra);
        boolean showTypeIcon = upnpClass != UpnpClass.AUDIO_ITEM;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        titleText.setText(item.key);
        artistText.setText(UiUtils.joinArtistNames(item));
        if (upnpClass != null && showTypeIcon) {
            int iconRes;
            switch (upnpClass) {
                case AUDIO_ITEM:
                    iconRes = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song);
                    break;
                case AUDIO_ALBUM:
                    iconRes = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album);
                    break;
                case PERSON:
                    iconRes = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist);
                    break;
                case GENRE:
                    iconRes = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_genre);
                    break;
                case CONTAINER:
                case FOLDER:
                    iconRes = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder);
                    break;
                default:
                    iconRes = 0;
                    break;
            }
            if (iconRes != 0) {
                typeIcon.setImageResource(iconRes);
                typeIcon.setVisibility(View.VISIBLE);
            } else {
                typeIcon.setImageDrawable(null);
                typeIcon.setVisibility(View.VISIBLE);
            }
        } else {
            typeIcon.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(item.sortKey)) {
            // An empty artwork key asks the view model for details; the artwork request below
            // still runs now with the current key.
            callbacks.loadItemDetails(item);
        }
        boolean isAudio = upnpClass == UpnpClass.AUDIO_ITEM;
        // Audio items fall back to blank cover art and everything else to folder art, both for the
        // placeholder and for the shadowed variant.
        int defaultRes = isAudio ? UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150) : UiUtils.resolveResourceId(context, AttributeIds.cover_art_folder_150x150);
        int overlayRes = UiUtils.resolveResourceId(context, isAudio ? AttributeIds.cover_art_blank_150_with_shadow : AttributeIds.cover_art_folder_150_with_shadow);
        // Artwork is addressed by the current server's UUID together with sortKey.
        pendingRequest = ArtworkLoader.displayArtworkResized(context, interpret, settings.getServerUUID(), item.sortKey, defaultRes, overlayRes, width);
        return upnpClass;
    }

    /**
     * Removing the pending hide first stops a delayed hide from a previous release from undoing a
     * visibility set now.
     */
    private void setCoverVisible(boolean visible) {
        if (coverView != null) {
            try {
                coverView.removeCallbacks(hideCoverRunnable);
            } catch (Exception ignore) {
                Logger.error(TAG, ignore.toString());
            }
            coverView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * For a loaded entry, shows key as the title and either label or the joined artist names as
     * the artist line. For an unloaded entry, fills a placeholder by sort: album shows label as
     * the title, artist sorts show label as the artist, and other sorts show nothing.
     */
    private void bindCollectionItem(PlaylistItem item, int width) {
        callbacks.queueItem(item, false);
        if (item.loaded) {
            titleText.setText(item.key);
        if (item.sort == EBrowseSort.ALBUM_ARTIST || item.sort == EBrowseSort.ARTIST) {
            artistText.setText(item.label);
        } else {
            artistText.setText(UiUtils.joinArtistNames(item));
        }
        } else if (item.sort == EBrowseSort.ALBUM) {
            titleText.setText(item.label);
            artistText.setText("");
        } else if (item.sort == EBrowseSort.ALBUM_ARTIST || item.sort == EBrowseSort.ARTIST) {
            titleText.setText("");
            artistText.setText(item.label);
        } else {
            titleText.setText("");
            artistText.setText("");
        }
        if (TextUtils.isEmpty(item.sortKey)) {
            callbacks.loadItemDetails(item);
        }
        // Artwork is addressed by item.filter together with sortKey.
        pendingRequest = ArtworkLoader.displayArtworkResized(context, interpret, item.filter, item.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150_with_shadow), width);
        // extraText is left empty when it would repeat the title. Example: a YEAR entry whose
        // label is "0" or empty shows the unknown string instead of a year.
        if (TextUtils.equals(item.key, item.label)) {
            extraText.setText("");
        } else if (item.sort == EBrowseSort.YEAR && (TextUtils.isEmpty(item.label)  || item.label.equals("0"))) {
            extraText.setText(StringResources.unknown);
        } else {
            extraText.setText(item.label);
        }
    }

    /**
     * Shows the title only; the artwork comes from an AudioInput built from the service URL and
     * connection flag, with the grid width passed through setInputId.
     */
    private void bindStreamItem(MediaItem item, int width) {
        titleText.setText(UiUtils.getItemTitle(context, item));
        artistText.setText("");
        RemoteItem streamItem = (RemoteItem) item;
        final AudioInput input = AudioInput.fromName(streamItem.serviceUrl, streamItem.connected);
        input.setInputId(width);
        pendingRequest = ArtworkLoader.displayTrack(context, interpret, input,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150));
    }


    /**
     * Follows the same badge and alternate-title flow as bindGenericItem, but first asks for
     * details when sortKey is empty.
     */
    private void bindTrackItem(MediaItem item, int width) {
        artistText.setText(UiUtils.joinArtistNames(item));
        if (TextUtils.isEmpty(item.sortKey)) {
            callbacks.loadItemDetails(item);
        }
        pendingRequest = ArtworkLoader.loadUrlImageResized(context, interpret, item.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150_with_shadow), width);
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int iconLocation = settings.getSteamIconLocation();
        StreamProvider streamIcon = StreamProvider.None;
        if ("VELTABEX_HI_RES".equalsIgnoreCase(item.rootKey)) {
            streamIcon = StreamProvider.HiRes;
        } else if ("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(item.rootKey)) {
            streamIcon = StreamProvider.TidalMax;
        } else if ("MQA_HI_RES".equalsIgnoreCase(item.rootKey)) {
            streamIcon = StreamProvider.MQA;
        }
        if (iconLocation == NowPlayingImage.TITLE.getCode() && streamIcon != StreamProvider.None) {
            titleIcon.setImageResource(streamIcon.getLogoRes(context));
            titleIconAlt.setImageResource(streamIcon.getLogoRes(context));
            titleIcon.setVisibility(View.VISIBLE);
            if (settings.getArtworkAlignment() == Alignment.CENTER.getCode()) {
                enableAutoResize();
            }
        } else if (iconLocation == NowPlayingImage.ALBUM_ART.getCode() && streamIcon != StreamProvider.None) {
            mqaIcon.setImageResource(streamIcon.getTabIconRes(context));
            mqaIcon.setVisibility(View.VISIBLE);
        }
        width = settings.getGridItemWidth();
        titleTextAlt.setText(LruValueCache.getInstance().getString(UiUtils.getItemTitle(context, item), width));
        Float size = LruValueCache.getInstance().getFloat(UiUtils.getItemTitle(context, item), width);
        if (size != null) {
            titleTextAlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        titleText.setText(UiUtils.getItemTitle(context, item));
        if (item instanceof PagedQueryParams) {
            bindTypeIcon((PagedQueryParams) item);
        } else if (item instanceof ItemParams) {
            bindTabIcon((ItemParams) item);
        }
    }

    /**
     * Like the stream binder, but it loads from the URL in sortKey with radio placeholders.
     */
    private void bindRadioItem(MediaItem item, int width) {
        titleText.setText(UiUtils.getItemTitle(context, item));
        artistText.setText("");
        pendingRequest = ArtworkLoader.loadUrlImageResized(context, interpret, item.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_150_with_shadow), width);
    }

    /**
     * Centre alignment centres the title and pins both lower lines to the bottom centre; otherwise
     * the title sits at the start and the artist and extra lines sit at the bottom end and bottom
     * start.
     */
    private void setTextGravity(boolean isCenter) {
        if (isCenter) {
            titleText.setGravity(Gravity.CENTER);
            artistText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            extraText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            artistText.setGravity(Gravity.BOTTOM | Gravity.END);
            extraText.setGravity(Gravity.BOTTOM | Gravity.START);
        }
    }

    /**
     * When the config flag asks for font-based bold, typefaces come from font resources and fall
     * back to asset files. If both fail they stay null and the typeface setters are skipped, so
     * the views keep whatever typeface they last had. Without the flag, the style is applied to
     * the default typeface.
     */
    private void applyTextStyle(EBrowseSort sort, boolean isSelect, boolean streamable) {
        Typeface boldTypeface = null, lightTypeface = null;
        boolean boldFont = context.getResources().getBoolean(ConfigIds.set_text_bold_by_font);
        if (boldFont) {
            try { // if bold font file is available use them
                boldTypeface = ResourcesCompat.getFont(context, FontIds.helvetica_condensed_bold);
                lightTypeface = ResourcesCompat.getFont(context, FontIds.helv_condensed_regular);
            } catch (Exception e) {
                try { // fall back to the font files in the assets
                    boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_condensed_bold.ttf");
                    lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/helv_condensed_regular.ttf");
                } catch (Exception ex) {
                    Logger.error(TAG, e.toString());
                    Logger.error(TAG, ex.toString());
                }
            }
        }
        int albumViewAlbumLabelColor = UiUtils.resolveColorAttr(context, AttributeIds.albumViewAlbumLabelColor);
        int albumViewOtherLabelColor = UiUtils.resolveColorAttr(context, AttributeIds.albumViewOtherLabelColor);
        int gridItemDisabled = UiUtils.resolveColorAttr(context, AttributeIds.settingCellTextFontDisableColor);
        // Selection changes only the emphasised colour, and only where the theme enables highlight
        // text.
        if (isSelect && UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
            albumViewAlbumLabelColor = UiUtils.resolveColorAttr(context, AttributeIds.general_high_light_text_color);
        }
        // A null sort becomes UNSORTED, which has no case below and so is styled by the default
        // branch.
        if (sort == null)
            sort = EBrowseSort.UNSORTED;
        switch (sort) {
            case ALBUM:
                if (boldFont) {
                    if (lightTypeface != null) artistText.setTypeface(lightTypeface);
                    if (boldTypeface != null) {
                        titleText.setTypeface(boldTypeface);
                        titleTextAlt.setTypeface(boldTypeface);
                    }
                } else {
                    artistText.setTypeface(null, Typeface.NORMAL);
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleTextAlt.setTypeface(null, Typeface.BOLD);
                }
                titleText.setTextColor(streamable ? albumViewAlbumLabelColor : gridItemDisabled);
                titleTextAlt.setTextColor(streamable ? albumViewAlbumLabelColor : gridItemDisabled);
                artistText.setTextColor(streamable ? albumViewOtherLabelColor : gridItemDisabled);
                extraText.setVisibility(View.GONE);
                break;
            // Artist sorts invert the emphasis: the artist line is bold in the emphasised colour
            // and the title is plain.
            case ARTIST:
            case ALBUM_ARTIST:
                if (boldFont) {
                    if (lightTypeface != null) titleText.setTypeface(lightTypeface);
                    if (boldTypeface != null) artistText.setTypeface(boldTypeface);
                } else {
                    titleText.setTypeface(null, Typeface.NORMAL);
                    artistText.setTypeface(null, Typeface.BOLD);
                }
                titleText.setTextColor(albumViewOtherLabelColor);
                titleTextAlt.setTextColor(albumViewOtherLabelColor);
                artistText.setTextColor(albumViewAlbumLabelColor);
                extraText.setVisibility(View.GONE);
                break;
            case UPNP:
            case VELTABEX:
            case TIDAL:
            case RADIO:
            case INPUT:
                if (boldFont) {
                    if (lightTypeface != null) artistText.setTypeface(lightTypeface);
                    if (boldTypeface != null) {
                        titleText.setTypeface(boldTypeface);
                        titleTextAlt.setTypeface(boldTypeface);
                    }
                } else {
                    artistText.setTypeface(null, Typeface.NORMAL);
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleTextAlt.setTypeface(null, Typeface.BOLD);
                }
                titleText.setTextColor(streamable ? albumViewAlbumLabelColor : gridItemDisabled);
                titleTextAlt.setTextColor(streamable ? albumViewAlbumLabelColor : gridItemDisabled);
                artistText.setTextColor(streamable ? albumViewOtherLabelColor : gridItemDisabled);
                extraText.setVisibility(View.GONE);
                break;
            // The streamable flag is not used here, so these sorts never draw dimmed text.
            default:
                if (boldFont) {
                    if (lightTypeface != null) {
                        titleText.setTypeface(lightTypeface);
                        titleTextAlt.setTypeface(lightTypeface);
                        artistText.setTypeface(lightTypeface);
                    }
                    if (boldTypeface != null) extraText.setTypeface(boldTypeface);
                } else {
                    titleText.setTypeface(null, Typeface.NORMAL);
                    titleTextAlt.setTypeface(null, Typeface.NORMAL);
                    artistText.setTypeface(null, Typeface.NORMAL);
                    extraText.setTypeface(null, Typeface.BOLD);
                }
                titleText.setTextColor(albumViewOtherLabelColor);
                titleTextAlt.setTextColor(albumViewOtherLabelColor);
                artistText.setTextColor(albumViewOtherLabelColor);
                extraText.setTextColor(albumViewAlbumLabelColor);
                extraText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows a kind icon only for loaded entries: song for AlbumRequest, and album, artist or
     * folder for VeltabexRequest by its contentType. An unloaded entry or any other type hides the
     * icon.
     */
    private void bindTypeIcon(PagedQueryParams item) {
        Integer res = null;
        if (item.loaded) {
            if (item instanceof AlbumRequest) {
                res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song);
            } else if (item instanceof VeltabexRequest) {
                VeltabexRequest veltabexItem = (VeltabexRequest) item;
                if (veltabexItem.contentType == VeltabexRequest.ContentType.ALBUM) {
                    res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album);
                } else if (veltabexItem.contentType == VeltabexRequest.ContentType.ARTIST) {
                    res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist);
                } else {
                    res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder);
                }
            }
        }
        if (res != null) {
            typeIcon.setImageResource(res);
            typeIcon.setVisibility(View.VISIBLE);
        } else {
            typeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Does the same for ItemParams entries, using Album2 for the song icon and
     * ContentRequest.source for album, artist or folder.
     */
    private void bindTabIcon(ItemParams item) {
        Integer res = null;
        if (item.loaded) {
            if (item instanceof Album2) {
                res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_song);
            } else if (item instanceof ContentRequest) {
                ContentRequest contentItem = (ContentRequest) item;
                if (contentItem.source == ContentRequest.ListSource.ALBUM) {
                    res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_album);
                } else if (contentItem.source == ContentRequest.ListSource.ARTIST) {
                    res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_artist);
                } else {
                    res = UiUtils.resolveResourceId(context, AttributeIds.tab_icon_folder);
                }
            }
        }
        if (res != null) {
            typeIcon.setImageResource(res);
            typeIcon.setVisibility(View.VISIBLE);
        } else {
            typeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Works only when the title is an AutoResizeTextView. The primary title and icon become
     * INVISIBLE, so the title keeps its layout and still resizes, while the alternate pair shows.
     * The alternate starts at the title's current size and then follows it through the resize
     * listener and text watcher, which clearAutoResize detaches on the next bind.
     */
    private void enableAutoResize() {
        if (titleText instanceof AutoResizeTextView) {
            final AutoResizeTextView resizeTitle = (AutoResizeTextView) (titleText);
            titleIcon.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.INVISIBLE);
            titleTextAlt.setVisibility(View.VISIBLE);
            titleIconAlt.setVisibility(View.VISIBLE);
            titleTextAlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resizeTitle.getTextSize());
            resizeTitle.setOnResizeListener((textView, oldSize, newSize) -> onTitleResized(resizeTitle, textView, oldSize, newSize));
            resizeTitle.addTextChangedListener(textWatcher);
        }
    }

    /**
     * The new size is applied through a post on the alternate title rather than inside the resize
     * callback.
     */
    private void onTitleResized(AutoResizeTextView title, TextView view, float oldSize, float newSize) {
        textSize = newSize;
        titleTextAlt.post(() -> applyTitleSize(title));
    }

    /**
     * Records each text change of the auto-resizing title and posts applyFilter; the before and
     * after callbacks are unused.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterText = s != null ? s.toString() : null;
            titleTextAlt.post(this::applyFilter);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private void applyFilter() {
            try {
                String regex = filterText;
                if (titleText instanceof AutoResizeTextView) {
                    String title = ((AutoResizeTextView) titleText).getOriginalText().toString();
                    AppSettings settings = ConfigManager.getInstance().getAppSettings();
                    int width = settings.getGridItemWidth();
                    titleTextAlt.setText(regex);
                    LruValueCache.getInstance().putString(title, regex, width);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    /**
     * Example: a title resized to 36 px at grid width 300 is cached as 36 under that title and
     * 300, so a later bind of the same title at that width restores 36 px at once.
     */
    private void applyTitleSize(AutoResizeTextView title) {
        try {
            float scale = textSize;
            titleTextAlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            int width = settings.getGridItemWidth();
            LruValueCache.getInstance().putFloat(title.getOriginalText().toString(), scale, width);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Exceptions are printed and swallowed, so click feedback cannot interrupt gesture handling;
     * performHapticFeedback below does the same.
     */
    private void playSoundEffect() {
        try {
            view.playSoundEffect(0);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private void performHapticFeedback() {
        try {
            view.performHapticFeedback(0);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }


    @Override
    public void onRecycled() {
        // A cell recycled mid-press never sees its up or cancel, so the sort key set on down is
        // cleared here using the stored position.
        if (activeIndex >= 0) {
            Logger.debug(TAG, "Special handle clear when detached");
            callbacks.onSortKeyCleared(sort, activeIndex);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the view's own click and long-click handling still receives each event.
        if (touchListener != null) {
            touchListener.onTouch(v, event);
        }
        return false;
    }

    /**
     * Restores the default title state: plain title visible, and title icon, alternate title and
     * alternate icon hidden. Listener removal errors are logged and do not stop the reset.
     */
    private void clearAutoResize() {
        try {
            if (titleText instanceof AutoResizeTextView) {
                AutoResizeTextView resizeTitle = (AutoResizeTextView) (titleText);
                resizeTitle.setOnResizeListener(null);
                resizeTitle.removeTextChangedListener(textWatcher);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        titleText.setVisibility(View.VISIBLE);
        titleIcon.setVisibility(View.GONE);
        titleTextAlt.setVisibility(View.GONE);
        titleIconAlt.setVisibility(View.GONE);
    }


    /**
     * Removes any pending hide first. A positive delay posts the hide runnable; zero or less hides
     * the cover at once.
     */
    private void scheduleHideCover(long delayedMs) {
        try {
            coverView.removeCallbacks(hideCoverRunnable);
        } catch (Exception ignored) {
            Logger.error(TAG, ignored.toString());
        }
        if (delayedMs > 0) {
            coverView.postDelayed(hideCoverRunnable, delayedMs);
        } else {
            coverView.setVisibility(View.INVISIBLE);
        }
    }
}
