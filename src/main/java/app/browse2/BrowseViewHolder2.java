/*
 * Binds one row of a browse list to a MediaItem and turns its touches into view-model calls. bind
 * clears any earlier artwork request and resets the icons and cover overlay. It then takes one of
 * three paths by item type (PlaylistItem through bindAlbumInfo, PagedQueryParams through bindSong,
 * ItemParams through bindPlaylist) or blanks the row. Last, it installs a fresh GestureDetector
 * plus long-click and touch listeners for the current position. onItemTouch reports the pressed
 * position through setPendingSort and onSortKeyCleared, and the cover shown on press is hidden
 * through setCoverVisible or scheduleHide, which share hideRunnable; clickEnabled and
 * touchPosition carry touch state between the touch listener, the gesture callbacks, the
 * long-click handler and onRecycled.
 */
package app.browse2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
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
import app.history.AppSettings;
import com.bumptech.glide.request.target.Target;
import app.library.model.AlbumDraft;
import app.library.model.AlbumFilterRequest;
import app.library.model.BrowsableItem;
import app.library.model.ItemBatch;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistItem;
import app.library.model.StreamProvider;
import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.ui2.BaseViewHolder;

import com.bumptech.glide.Glide;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.LuminFastScrollRecyclerView;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class BrowseViewHolder2 extends BaseViewHolder<MediaItem> {
    public static final String TAG = "g1.h";

    public final BrowseViewModel browseCallback;
    public final Context context;
    public final EBrowseSort sortMode;
    public final View rootView;
    public final View heightRefView;
    public final ImageView coverImage;
    public final TextView titleText;
    public final View coverView;
    public final ImageView titleIcon;
    public final ImageView mqaIcon;
    public final TextView durationText;
    public final View dividerView;
    /**
     * False from an accepted press until a tap or long-press handler runs; onItemTouch reads it on
     * release to choose between an immediate hide and a 300 ms delayed hide.
     */
    public boolean clickEnabled = true;
    /**
     * Screen coordinates of the last accepted press, computed in onItemTouch and handed to
     * postDefaultAction when a long click follows.
     */
    public int touchOffsetX;
    public int touchOffsetY;
    /**
     * Position of the press still in progress, or -1 when none; onRecycled uses it to clear a
     * pending sort key when no release or cancel arrived.
     */
    public int touchPosition = -1;
    public int bindCount ;

    /**
     * Glide target of the last artwork load; bind clears it before reusing the row so an older
     * load cannot land on the new item.
     */
    public Target<?> imageRequest;

    /**
     * Posted with a delay by scheduleHide; setCoverVisible and scheduleHide remove it first, so at
     * most one hide from these paths stays queued.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            if(coverView != null) {
                coverView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * findViewById returns null when the layout lacks an id; setCoverVisible and hideRunnable
     * check coverView for that case.
     */
    public BrowseViewHolder2(Context context, BrowseViewModel browseCallback,
                             EBrowseSort sortMode, ViewGroup parent, int layout) {
        super(context, parent, layout);

        this.context = context;
        this.browseCallback = browseCallback;
        this.sortMode = sortMode;

        rootView = view.findViewById(ViewIds.cl_root);
        coverImage = view.findViewById(ViewIds.iv_data);
        titleText = view.findViewById(ViewIds.tv_data);
        durationText = view.findViewById(ViewIds.tv_duration);
        mqaIcon = view.findViewById(ViewIds.iv_mqa_icon);
        titleIcon = view.findViewById(ViewIds.iv_title_icon);
        heightRefView = view.findViewById(ViewIds.v_height_ref);
        dividerView = view.findViewById(ViewIds.v_divider);
        coverView = view.findViewById(ViewIds.v_cover);
    }

    /**
     * Uses the screen point stored at the last accepted press, then resets clickEnabled so the
     * following release hides the cover at once instead of after 300 ms; returning true marks the
     * long click handled.
     */
    private boolean onItemLongClick(final int position, final MediaItem item, View v) {
        performHapticFeedback();
        browseCallback.postDefaultAction(sortMode, position, item, touchOffsetX, touchOffsetY);
        setCoverVisible(false);
        clickEnabled = true;
        return true;
    }

    private boolean onItemTouch(GestureDetector gesture, int position, View v, MotionEvent e) {
        // Action 0 is ACTION_DOWN; returning true from a touch listener skips the view's own
        // handling of that event, including the start of long-press detection.
        if (e.getAction() == 0) {
            // Touches on the fast-scroll bar are consumed here
            RecyclerView parent = getParentRecyclerView();
            if (parent instanceof LuminFastScrollRecyclerView) {
                if (((LuminFastScrollRecyclerView) parent).isTouchInScrollbar(v, e))
                    return true;
            }
        }

        // The detector is fed before the branches below, so on release any onSingleTapUp handler
        // has already reset clickEnabled before scheduleHide reads it.
        gesture.onTouchEvent(e);

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchPosition = position;
            // The view model decides whether this press is accepted; a refused press hides the
            // cover and consumes the event, so no long press starts from it.
            if (browseCallback.setPendingSort(sortMode, position)) {
                Point point = UiUtils.getScreenLocation(v);
                // Local touch point plus the view's screen position; for a view at (100, 400)
                // touched at (20, 15) this stores (120, 415).
                touchOffsetX = point.x + (int) e.getX();
                touchOffsetY = point.y + (int) e.getY();
                clickEnabled = false;

                setCoverVisible(true);
            } else {
                setCoverVisible(false);
                return true;
            }
        } else if (MotionEvent.ACTION_CANCEL == e.getAction() || MotionEvent.ACTION_OUTSIDE == e.getAction()) {
            touchPosition = -1;
            browseCallback.onSortKeyCleared(sortMode, position);
            setCoverVisible(false);
            clickEnabled = true;
        } else if (MotionEvent.ACTION_UP == e.getAction()) {
            touchPosition = -1;
            browseCallback.onSortKeyCleared(sortMode, position);
            // With direct play on, onSingleTapUp already ran inside gesture.onTouchEvent and set
            // clickEnabled, so the delay is 0; with it off, onSingleTapConfirmed fires only later,
            // clickEnabled is still false and the hide waits 300 ms.
            scheduleHide(clickEnabled ? 0 : 300);
        }

        // False leaves the event to the view so its long-click detection still runs.
        return false;
    }

    // Perform view clean up
    @Override
    public void onRecycled() {
        // A row recycled mid-press never sees a release or cancel, so the view model's pending
        // sort key is cleared here instead.
        if (touchPosition >= 0) {
            Logger.debug(TAG, "Special handle clear when detached");
            browseCallback.onSortKeyCleared(sortMode, touchPosition);
        }
    }

    /**
     * Cancels any queued hide before posting a new one; a delay of zero or less hides immediately.
     */
    public final void scheduleHide(long delay) {
        try {
            coverView.removeCallbacks(hideRunnable);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        if (delay > 0)
            coverView.postDelayed(hideRunnable, delay);
        else
            coverView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only a MovableItemAdapter can supply the list; any other adapter gives null, and onItemTouch
     * then skips the scrollbar test.
     */
    public final RecyclerView getParentRecyclerView() {
        RecyclerView.Adapter<?> adapter = this.adapter;
        if (adapter instanceof MovableItemAdapter) {
            return ((MovableItemAdapter) adapter).getRecyclerView();
        } else
            return null;
    }

    /**
     * Failures are caught and printed so a sound error cannot abort the tap handlers that call
     * this.
     */
    public final void playSoundEffect() {
        try {
            view.playSoundEffect(AudioManager.FX_KEY_CLICK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long-press vibration for onItemLongClick; errors are printed and ignored.
     */
    public final void performHapticFeedback() {
        try {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts loading the item, fills a missing sortKey from the batch entry it points at, requests
     * details if the key is still empty, then loads artwork and sets the title and total duration.
     */
    public final void bindAlbumInfo(PlaylistItem info) {
        browseCallback.loadItem(info);
        if (null == info.sortKey) {
            ItemBatch list = browseCallback.listLive.getValue();
            if (null != list) {
                boolean found = false;
                // pending and items are locked separately; the membership test and the index
                // lookup each run under their own lock.
                synchronized (list.pending) {
                    found = list.pending.contains(info);
                }

                if (found) {
                    MediaItem list_item = null;
                    synchronized (list.items) {
                        // mediaType serves as an index into list.items here; an out-of-range value
                        // leaves list_item null and sortKey unset.
                        if (info.mediaType >= 0 && info.mediaType < list.items.size())
                            list_item = list.items.get(info.mediaType);
                    }

                    if (null != list_item) {
                        if (list_item instanceof PlaylistItem) {
                            PlaylistItem playlist_list_item = (PlaylistItem) list_item;
                            browseCallback.loadItem(playlist_list_item);
                        }

                        // Copies the batch entry's key so the artwork request below can use it.
                        info.sortKey = list_item.sortKey;
                    }
                }
            }
        }

        // TextUtils.isEmpty covers both null and empty, so details are requested when no key was
        // found above.
        if (TextUtils.isEmpty(info.sortKey))
            browseCallback.loadItemDetails(info);

        imageRequest = ArtworkLoader.displayArtwork(context, coverImage, info.filter, info.sortKey,
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

        String headerStr;
        // Example: label Foo with a loaded key Bar gives "Foo - Bar" outside ALBUM mode; unloaded
        // or with no key it ends as "Foo -".
        if (sortMode == EBrowseSort.ALBUM) {
            headerStr = info.label;
        } else {
            headerStr = info.label + " -";
            if (info.loaded && !TextUtils.isEmpty(info.key))
                headerStr += " " + info.key;
        }

        titleText.setText(headerStr);

        boolean showDuration = true;
        int totalDurationSec = 0;

        // Any unloaded entry blanks the total and is passed to loadItem.
        for (BrowsableItem track : info.getEntries()) {
            // Loaded entries add totalCount, which the format below reads as seconds.
            if (track.loaded)
                totalDurationSec += track.totalCount;
            else {
                browseCallback.loadItem(track);
                showDuration = false;
            }
        }
        // Example: 3725 seconds prints 62:05, since minutes are not wrapped into hours; an empty
        // entry list prints 0:00.
        if (showDuration)
            durationText.setText(String.format(Locale.US, "%d:%02d", totalDurationSec / 60, totalDurationSec % 60));
        else
            durationText.setText("");
    }

    /**
     * Rebinds a recycled row: every visibility and listener set here must be set on each call,
     * because the previous item's state stays on the views.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bind(final MediaItem item, final int position) {
        bindCount ++;
        boolean clickable;
        boolean highlighted = false;
        AppSettings mAppSettings = ConfigManager.getInstance().getAppSettings();
        // Cancels the previous artwork request; imageRequest is nulled even if clear throws.
        if (null != imageRequest) {
            try {
                Glide.with(context).clear(imageRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageRequest = null;
        }

        setCoverVisible(false);
        // bindSong and bindPlaylist only ever make these icons visible, so they are hidden first
        // for every item.
        titleIcon.setVisibility(View.GONE);
        mqaIcon.setVisibility(View.GONE);
        // PagedQueryParams is tested before ItemParams, so an item that is both takes the bindSong
        // path.
        if(item instanceof  PlaylistItem){
            PlaylistItem playlist_item = (PlaylistItem) item;
            bindAlbumInfo(playlist_item);
            // clickable is true when direct play is off; the detector then selects on single tap
            // and opens on double tap, and otherwise opens on the first tap.
            clickable = !mAppSettings.getDirectPlay();
            ArrayList<BrowsableItem> entries = playlist_item.getEntries();
            // Only playlist rows with at least one entry can be highlighted, judged by the first
            // entry's mediaType.
            if (!entries.isEmpty()) {
                BrowsableItem top = entries.get(0);
                highlighted = browseCallback.isGridPosition(top.mediaType);
            }

            coverImage.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);
            heightRefView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.GONE);
        }else if (item instanceof PagedQueryParams){
            coverImage.setVisibility(View.VISIBLE);
            PagedQueryParams info = (PagedQueryParams) item;
            bindSong(info);
            clickable = !mAppSettings.getDirectPlay();
            durationText.setVisibility(View.GONE);
        }else if(item instanceof ItemParams){
            coverImage.setVisibility(View.VISIBLE);
            ItemParams info = (ItemParams) item;
            bindPlaylist(info);
            clickable = !mAppSettings.getDirectPlay();
            durationText.setVisibility(View.GONE);
        }else {
            clickable = false;
            titleText.setText("");
            durationText.setText("");
            coverImage.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.VISIBLE);
            heightRefView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.GONE);

            heightRefView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.GONE);
        }
        int resolvedColorRes;
        if (highlighted)
            resolvedColorRes = UiUtils.resolveColorAttr(context, AttributeIds.selectedCellColor);
        else
            resolvedColorRes = UiUtils.resolveColorAttr(context, AttributeIds.allSongHeaderColor);
        rootView.setBackgroundColor(resolvedColorRes);

        // Tinting runs only when the theme enables it; otherwise both text views keep their
        // previous color.
        if (UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
            int fontColorAttr;
            if (highlighted)
                fontColorAttr = AttributeIds.general_high_light_text_color;
            else
                fontColorAttr = AttributeIds.allSongHeaderTitleFontColor;
            UiUtils.tintTextViews(context, Collections.singletonList(titleText), fontColorAttr);

            if (highlighted)
                fontColorAttr = AttributeIds.general_high_light_text_color;
            else
                fontColorAttr = AttributeIds.allSongHeaderFontColor;
            UiUtils.tintTextViews(context, Collections.singletonList(durationText), fontColorAttr);
        }
        // Copy for the anonymous listener, which can capture only effectively final locals.
        final boolean clickable_final = clickable;
        // A new detector per bind ties taps to this item and position; the listeners set below
        // replace those from the previous bind.
        GestureDetector gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!clickable_final) {
                    playSoundEffect();
                    browseCallback.onItemClick(sortMode, position, item);
                    clickEnabled = true;
                    return true;
                } else
                    return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed fires only after the double-tap window passes with no
                // second tap, so a double tap opens without also toggling selection.
                if (clickable_final) {
                    playSoundEffect();
                    browseCallback.toggleSelection(sortMode, position, item);
                    setCoverVisible(false);
                    clickEnabled = true;
                    return true;
                } else
                    return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (clickable_final) {
                    playSoundEffect();
                    browseCallback.onItemClick(sortMode, position, item);
                    clickEnabled = true;
                    return true;
                } else
                    return false;
            }
        });

        view.setOnLongClickListener(v -> onItemLongClick(position, item, v));
        view.setOnTouchListener((v, e) -> onItemTouch(gesture, position, v, e));
    }

    /**
     * AlbumDraft rows show only a title, with cover, height reference and divider hidden; other
     * songs request details when sortKey is empty, use sortKey as the image URL and key as the
     * title.
     */
    public final void bindSong(PagedQueryParams song) {
        if (song instanceof AlbumDraft) {
            titleText.setText(UiUtils.getItemTitle(context, song));
            coverImage.setVisibility(View.GONE);
            heightRefView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(song.sortKey)) {
                browseCallback.loadItemDetails(song);
            }
            imageRequest = ArtworkLoader.loadUrlImage(context, coverImage, song.sortKey,
                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

            titleText.setText(song.key);

            final int steamIconLocation = ConfigManager.getInstance().getAppSettings().getSteamIconLocation();
            StreamProvider steamProvider = StreamProvider.None;
            // Three rootKey values, compared ignoring case, select a provider; any other value,
            // including null, leaves None and no icon.
            if ("VELTABEX_HI_RES".equalsIgnoreCase(song.rootKey)) {
                steamProvider = StreamProvider.HiRes;
            } else if ("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(song.rootKey)) {
                steamProvider = StreamProvider.TidalMax;
            } else if ("MQA_HI_RES".equalsIgnoreCase(song.rootKey)) {
                steamProvider = StreamProvider.MQA;
            }

            // The icon goes beside the title or on the artwork according to the stored location
            // code; any other code shows neither.
            if (steamIconLocation == NowPlayingImage.TITLE.getCode() && steamProvider != StreamProvider.None) {
                titleIcon.setImageResource(steamProvider.getLogoRes(context));
                titleIcon.setVisibility(View.VISIBLE);
            } else if (steamIconLocation == NowPlayingImage.ALBUM_ART.getCode() && steamProvider != StreamProvider.None) {
                mqaIcon.setImageResource(steamProvider.getTabIconRes(context));
                mqaIcon.setVisibility(View.VISIBLE);
            }

            heightRefView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same flow as bindSong for ItemParams, with AlbumFilterRequest as the title-only case.
     */
    public final void bindPlaylist(ItemParams song) {
        if (song instanceof AlbumFilterRequest) {

            titleText.setText(UiUtils.getItemTitle(context, song));
            coverImage.setVisibility(View.GONE);
            heightRefView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(song.sortKey)) {
                browseCallback.loadItemDetails(song);
            }

            imageRequest = ArtworkLoader.loadUrlImage(context, coverImage, song.sortKey,
                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150),
                    UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow));

            titleText.setText(song.key);

            final int steamIconLocation = ConfigManager.getInstance().getAppSettings().getSteamIconLocation();
            StreamProvider steamProvider = StreamProvider.None;
            if ("VELTABEX_HI_RES".equalsIgnoreCase(song.rootKey)) {
                steamProvider = StreamProvider.HiRes;
            } else if ("TIDAL_HI_RES_LOSSLESS".equalsIgnoreCase(song.rootKey)) {
                steamProvider = StreamProvider.TidalMax;
            } else if ("MQA_HI_RES".equalsIgnoreCase(song.rootKey)) {
                steamProvider = StreamProvider.MQA;
            }

            if (steamIconLocation == NowPlayingImage.TITLE.getCode() && steamProvider != StreamProvider.None) {
                titleIcon.setImageResource(steamProvider.getLogoRes(context));
                titleIcon.setVisibility(View.VISIBLE);
            } else if (steamIconLocation == NowPlayingImage.ALBUM_ART.getCode() && steamProvider != StreamProvider.None) {
                mqaIcon.setImageResource(steamProvider.getTabIconRes(context));
                mqaIcon.setVisibility(View.VISIBLE);
            }

            heightRefView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing the queued hide first keeps a delayed hide from an earlier release from hiding a
     * cover shown by a new press.
     */
    public final void setCoverVisible(boolean show) {
        if (null != coverView) {
            try {
                coverView.removeCallbacks(hideRunnable);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }

            coverView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Builds holders that share one context, view model and sort mode, all inflated from the same
     * layout.
     */
    public static class BrowseViewHolderFactory implements MovableItemAdapter.ViewHolderFactory<BrowseViewHolder2> {
        public final Context context;
        public final BrowseViewModel browseCallback;
        public final EBrowseSort sortMode;

        public BrowseViewHolderFactory(Context context, BrowseViewModel browseCallback, EBrowseSort sortMode) {
            this.context = context;
            this.browseCallback = browseCallback;
            this.sortMode = sortMode;
        }

        @Override public BrowseViewHolder2 createViewHolder(ViewGroup parent) {
            return new BrowseViewHolder2(context, browseCallback, sortMode, parent, LayoutRes.view_holder_browse_all_song_album_item);
        }
    }
}
