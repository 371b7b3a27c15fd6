/*
 * Binds MediaItem rows for a browse list sorted by one EBrowseSort mode, filling cover, index,
 * title, duration, album, artist, year and genre differently for BrowsableItem, AlbumRequest and
 * Album2. bind attaches a raw touch listener that feeds a GestureDetector and tracks press state.
 * ACTION_DOWN asks the BrowseViewModel's setPendingSort and shows a cover overlay as press
 * feedback; release or cancel clears it through onSortKeyCleared, and onRecycled clears a press
 * that never ended. Depending on the direct-play setting, taps either play the item or toggle its
 * selection. A long press posts the default action at the recorded screen point.
 * BrowseSongHolderFactory picks the row layout from the sort mode.
 */
package app.browse2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.AppSettings;
import app.library.model.Album2;
import app.library.model.AlbumRequest;
import app.library.model.BrowsableItem;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistItem;
import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;

import com.bumptech.glide.Glide;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.LuminFastScrollRecyclerView;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import com.bumptech.glide.request.target.Target;

import java.util.Arrays;
import java.util.Locale;

import app.browse3.BrowseViewModel;

import app.ui2.BaseViewHolder;

public class BrowseSongViewHolder extends BaseViewHolder<MediaItem> {

    /**
     * Tag for Logger calls from this class.
     */
    public static final String TAG = "g1.k";

    /**
     * Screen coordinates of the last ACTION_DOWN that was accepted, later handed to
     * postDefaultAction on long press.
     */
    public int touchX;
    public int touchY;
    /**
     * Counts bind calls on this holder; nothing in this class reads it.
     */
    public int bindCount;
    /**
     * Glide target of the last artwork load. It is cleared at the next bind so a slow load cannot
     * land in a recycled row.
     */
    public Target<?> imageRequest;
    /**
     * True means the next release hides the overlay at once, false means after 300 ms. ACTION_DOWN
     * sets it false and every handled gesture sets it back to true.
     */
    public boolean instantFeedback = true;
    /**
     * Row position of a press still in progress, or -1 when none is pending.
     */
    public int pressedPosition = -1;
    /**
     * Hides the overlay. hideCoverDelayed posts it, and setCoverVisible and hideCoverDelayed
     * cancel it before acting.
     */
    public final Runnable hideCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (BrowseSongViewHolder.getCoverView(BrowseSongViewHolder.this) != null) {
                BrowseSongViewHolder.getCoverView(BrowseSongViewHolder.this).setVisibility(View.INVISIBLE);
            }
        }
    };
    public final Context context;
    public final BrowseViewModel browseCallback;
    public final EBrowseSort sortMode;
    public final View rootLayout;
    public final ImageView coverImage;
    public final TextView indexText;
    public final TextView titleText;
    public final TextView durationText;
    public final TextView albumText;
    public final TextView artistText;
    public final TextView yearText;
    public final TextView genreText;
    public final View coverOverlay;

    public BrowseSongViewHolder(Context context, BrowseViewModel browseCallback, EBrowseSort sortMode, ViewGroup viewGroup, int layoutId) {
        super(context, viewGroup, layoutId);
        this.context = context;
        this.browseCallback = browseCallback;
        this.sortMode = sortMode;
        this.rootLayout = view.findViewById(ViewIds.cl_root);
        coverImage = (ImageView) view.findViewById(ViewIds.iv_data);
        indexText = (TextView) view.findViewById(ViewIds.tv_song_index);
        titleText = (TextView) view.findViewById(ViewIds.tv_song_title);
        durationText = (TextView) view.findViewById(ViewIds.tv_song_duration);
        albumText = (TextView) view.findViewById(ViewIds.tv_song_album);
        artistText = (TextView) view.findViewById(ViewIds.tv_song_artist);
        yearText = (TextView) view.findViewById(ViewIds.tv_song_year);
        genreText = (TextView) view.findViewById(ViewIds.tv_song_genre);
        coverOverlay = view.findViewById(ViewIds.v_cover);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void bind(MediaItem mediaItem, int i) {
        // Clears the previous artwork request before anything else, so its result cannot overwrite
        // this item's cover.
        bindCount++;
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (this.imageRequest != null) {
            try {
                Glide.with(this.context).clear(this.imageRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.imageRequest = null;
        }
        // Also cancels any delayed hide left from the previous item.
        setCoverVisible(false);
        // Membership is checked by name, with "" for a null item. The non-short-circuit |
        // means isCurrentItem is always called.
        boolean selected = this.browseCallback.getSelectionList(this.sortMode).contains(mediaItem != null ? mediaItem.name : "") | this.browseCallback.isCurrentItem(mediaItem);
        // Selected and current rows share one highlight background.
        this.rootLayout.setBackgroundColor(UiUtils.resolveColorAttr(this.context, selected ? AttributeIds.selectedCellColor : AttributeIds.allSongCellColor));
        // Text tinting is applied only when the theme enables highlight text colours.
        if (UiUtils.resolveBooleanAttr(this.context, AttributeIds.support_high_light_text_color)) {
            UiUtils.tintTextViews(this.context, Arrays.asList(new View[]{this.titleText, this.albumText, this.artistText}), selected ? AttributeIds.general_high_light_text_color : AttributeIds.allSongCellTitleFontColor);
            UiUtils.tintTextViews(this.context, Arrays.asList(new View[]{this.indexText, this.durationText, this.yearText, this.genreText}), selected ? AttributeIds.general_high_light_text_color : AttributeIds.allSongCellFontFontColor);
        }
        // Without direct play a single tap selects and a double tap plays; with it a tap plays.
        boolean selectOnTap;
        // Each known item kind fills the row itself. The play/select choice is the same for all
        // three known kinds.
        if (mediaItem instanceof BrowsableItem) {
            bindSongItem((BrowsableItem) mediaItem);
            selectOnTap = !appSettings.getDirectPlay();
        } else if (mediaItem instanceof AlbumRequest) {
            bindSecondaryItem((AlbumRequest) mediaItem);
            selectOnTap = !appSettings.getDirectPlay();
        } else if (mediaItem instanceof Album2) {
            bindTertiaryItem((Album2) mediaItem);
            selectOnTap = !appSettings.getDirectPlay();
        } else {
            // For an unknown kind, selectOnTap false means a single tap plays.
            this.coverImage.setVisibility(View.INVISIBLE);
            clearTexts();
            selectOnTap = false;
        }
        // A new detector per bind captures this bind's position and item.
        GestureDetector gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                // A double tap plays only in select mode; in play mode a single tap has already
                // played.
                if (selectOnTap) {
                    BrowseSongViewHolder.playTapSoundFor(BrowseSongViewHolder.this);
                    BrowseSongViewHolder.getBrowseCallback(BrowseSongViewHolder.this).onItemClick(BrowseSongViewHolder.getSortMode(BrowseSongViewHolder.this), i, mediaItem);
                    BrowseSongViewHolder.setInstantFeedback(BrowseSongViewHolder.this, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if (selectOnTap) {
                    return false;
                }
                BrowseSongViewHolder.playTapSoundFor(BrowseSongViewHolder.this);
                BrowseSongViewHolder.getBrowseCallback(BrowseSongViewHolder.this).onItemClick(BrowseSongViewHolder.getSortMode(BrowseSongViewHolder.this), i, mediaItem);
                BrowseSongViewHolder.setInstantFeedback(BrowseSongViewHolder.this, true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                boolean handled = false;
                if (selectOnTap) {
                    BrowseSongViewHolder.playTapSoundFor(BrowseSongViewHolder.this);
                    BrowseSongViewHolder.getBrowseCallback(BrowseSongViewHolder.this).toggleSelection(BrowseSongViewHolder.getSortMode(BrowseSongViewHolder.this), i, mediaItem);
                    BrowseSongViewHolder.setCoverVisibleFor(BrowseSongViewHolder.this, false);
                    handled = true;
                    BrowseSongViewHolder.setInstantFeedback(BrowseSongViewHolder.this, true);
                }
                return handled;
            }
        });
        // The View's own long-click detection drives this, so it only fires when onItemTouch
        // returned false for ACTION_DOWN.
        this.view.setOnLongClickListener(view -> {
            return onItemLongPress(i, mediaItem, view);
        });
        this.view.setOnTouchListener((touchedView, motionEvent) -> {
            return onItemTouch(gestureDetector, i, touchedView, motionEvent);
        });
    }

    public static void playTapSoundFor(BrowseSongViewHolder viewHolder) {
        viewHolder.playTapSound();
    }

    public static EBrowseSort getSortMode(BrowseSongViewHolder viewHolder) {
        return viewHolder.sortMode;
    }

    public static BrowseViewModel getBrowseCallback(BrowseSongViewHolder viewHolder) {
        return viewHolder.browseCallback;
    }

    /**
     * Returns the value it stored so it can be used inside an expression.
     */
    public static boolean setInstantFeedback(BrowseSongViewHolder viewHolder, boolean z) {
        viewHolder.instantFeedback = z;
        return z;
    }

    public static void setCoverVisibleFor(BrowseSongViewHolder viewHolder, boolean z) {
        viewHolder.setCoverVisible(z);
    }

    public static View getCoverView(BrowseSongViewHolder viewHolder) {
        return viewHolder.coverOverlay;
    }

    /**
     * Hides the overlay and sets instantFeedback, so the following ACTION_UP hides immediately
     * instead of waiting 300 ms.
     */
    private boolean onItemLongPress(int i, MediaItem mediaItem, View view) {
        hapticTap();
        this.browseCallback.postDefaultAction(this.sortMode, i, mediaItem, this.touchX, this.touchY);
        setCoverVisible(false);
        this.instantFeedback = true;
        return true;
    }

    /**
     * Returning true consumes the event, which stops the View's own handling, including long-press
     * detection. Returning false lets that handling run as well.
     */
    private boolean onItemTouch(GestureDetector gestureDetector, int i, View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN. A press on the fast-scroll bar is consumed before the gesture
        // detector sees it, so dragging the bar never taps a row.
        if (motionEvent.getAction() == 0) {
            RecyclerView recyclerView = getRecyclerView();
            if ((recyclerView instanceof LuminFastScrollRecyclerView) && ((LuminFastScrollRecyclerView) recyclerView).isTouchInScrollbar(view, motionEvent)) {
                return true;
            }
        }
        // The detector sees every remaining event, including the UP that triggers onSingleTapUp
        // before the release branch below reads instantFeedback.
        gestureDetector.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == 0) {
            BrowseViewModel callback = this.browseCallback;
            EBrowseSort eBrowseSort = this.sortMode;
            this.pressedPosition = i;
            // When the callback refuses the pending sort, the press gets no overlay, and consuming
            // DOWN also suppresses long press for this gesture.
            if (!callback.setPendingSort(eBrowseSort, i)) {
                setCoverVisible(false);
                return true;
            }
            Point screenLocation = UiUtils.getScreenLocation(view);
            // Event coordinates are view-relative, so the view's screen position is added: a view
            // at (0, 400) touched at (50, 20) records (50, 420).
            this.touchX = screenLocation.x + ((int) motionEvent.getX());
            this.touchY = screenLocation.y + ((int) motionEvent.getY());
            setCoverVisible(true);
            // Until a gesture handler resets it, a release will keep the overlay up for 300 ms as
            // visible press feedback.
            this.instantFeedback = false;
            return false;
        }
        // ACTION_CANCEL or ACTION_OUTSIDE
        if (3 == motionEvent.getAction() || 4 == motionEvent.getAction()) {
            // A cancelled press ends like a release but hides the overlay at once.
            this.pressedPosition = -1;
            this.browseCallback.onSortKeyCleared(this.sortMode, i);
            setCoverVisible(false);
            this.instantFeedback = true;
            return false;
        }
        // Action 1 is ACTION_UP; moves and any other action pass through unhandled.
        if (1 != motionEvent.getAction()) {
            return false;
        }
        this.pressedPosition = -1;
        this.browseCallback.onSortKeyCleared(this.sortMode, i);
        // In play mode onSingleTapUp has already set instantFeedback true, so the overlay hides at
        // once. In select mode the delayed hide is later cancelled by onSingleTapConfirmed.
        hideCoverDelayed(this.instantFeedback ? 0L : 300L);
        return false;
    }

    /**
     * Cancels any pending delayed hide first, so an earlier release cannot hide an overlay that
     * has just been shown. 0 is VISIBLE and 4 is INVISIBLE.
     */
    public final void setCoverVisible(boolean z) {
        View cover = this.coverOverlay;
        if (cover != null) {
            try {
                cover.removeCallbacks(this.hideCoverRunnable);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
            this.coverOverlay.setVisibility(z ? 0 : 4);
        }
    }

    @Override
    public void onRecycled() {
        // A row recycled mid-press never receives UP or CANCEL, so its pending sort key is cleared
        // here instead.
        if (this.pressedPosition >= 0) {
            Logger.debug(TAG, "Special handle clear when detached");
            this.browseCallback.onSortKeyCleared(this.sortMode, this.pressedPosition);
        }
    }

    public final void hideCoverDelayed(long j) {
        try {
            this.coverOverlay.removeCallbacks(this.hideCoverRunnable);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        // A delay of zero or less hides the overlay synchronously.
        if (j > 0) {
            this.coverOverlay.postDelayed(this.hideCoverRunnable, j);
        } else {
            this.coverOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears text only; colours and visibility keep whatever the last bind set.
     */
    public final void clearTexts() {
        this.indexText.setText("");
        this.titleText.setText("");
        this.durationText.setText("");
        this.albumText.setText("");
        this.artistText.setText("");
        this.yearText.setText("");
        this.genreText.setText("");
    }

    /**
     * Returns null unless the adapter is a MovableItemAdapter, in which case the scrollbar check
     * in onItemTouch is skipped.
     */
    public final RecyclerView getRecyclerView() {
        RecyclerView.Adapter<?> adapter = this.adapter;
        if (adapter instanceof MovableItemAdapter) {
            return ((MovableItemAdapter) adapter).getRecyclerView();
        }
        return null;
    }

    public final void playTapSound() {
        try {
            // 0 is SoundEffectConstants.CLICK.
            this.view.playSoundEffect(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hapticTap() {
        try {
            // 0 is HapticFeedbackConstants.LONG_PRESS.
            this.view.performHapticFeedback(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void bindSongItem(BrowsableItem browsableItem) {
        // Asks the callback to load the item before any field is read.
        this.browseCallback.loadItem(browsableItem);
        boolean notSongSort = this.sortMode != EBrowseSort.SONG;
        // Cover art appears only in the SONG sort; every other sort hides the cover and shows the
        // index instead.
        if (notSongSort) {
            this.coverImage.setVisibility(View.GONE);
        } else {
            this.coverImage.setVisibility(View.VISIBLE);
            // With no sortKey, the item may be waiting in the live batch. If it is in the batch's
            // pending set, its mediaType is used as an index into the batch's items to borrow that
            // entry's sortKey.
            if (browsableItem.sortKey == null) {
                ItemBatch value = this.browseCallback.listLive.getValue();
                if (value != null) {
                    boolean pending = false;
                    // Each collection is locked only while it is read, so other threads holding
                    // the same locks are kept out.
                    synchronized (value.pending) {
                        if (value.pending.contains(browsableItem)) {
                            pending = true;
                        }
                    }
                    MediaItem itemFromList = null;
                    if (pending) {
                        synchronized (value.items) {
                            // The bounds check leaves itemFromList null for a negative or
                            // too-large mediaType.
                            if (browsableItem.mediaType >= 0 && browsableItem.mediaType < value.items.size()) {
                                itemFromList = value.items.get(browsableItem.mediaType);
                            }
                        }
                        if (itemFromList != null) {
                            if (itemFromList instanceof PlaylistItem) {
                                this.browseCallback.loadItem((PlaylistItem) itemFromList);
                            }
                            browsableItem.sortKey = itemFromList.sortKey;
                        }
                    }
                }
            }
            // If the sortKey is still empty after the batch lookup, details are requested from the
            // callback.
            if (TextUtils.isEmpty(browsableItem.sortKey)) {
                this.browseCallback.loadItemDetails(browsableItem);
            }
            // The returned target is kept so the next bind can clear it.
            this.imageRequest = ArtworkLoader.displayArtwork(this.context, this.coverImage, browsableItem.filter, browsableItem.sortKey, UiUtils.resolveResourceId(this.context, AttributeIds.cover_art_blank_150x150), UiUtils.resolveResourceId(this.context, AttributeIds.cover_art_blank_with_shadow));
        }
        // Text fields are filled only once the item reports loaded; until then the row shows
        // blanks.
        if (browsableItem.loaded) {
            // Position 3 gives "3."; zero or negative positions give an empty index.
            String string = browsableItem.position > 0 ? browsableItem.position + "." : "";
            this.indexText.setText(browsableItem.position > 0 ? browsableItem.position + "." : string);
            this.indexText.setVisibility(notSongSort ? 0 : 8);
            this.titleText.setText(UiUtils.getItemTitle(this.context, browsableItem));
            // totalCount is treated as seconds: 245 becomes "4:05".
            this.durationText.setText(String.format(Locale.US, "%d:%02d", Integer.valueOf(browsableItem.totalCount / 60), Integer.valueOf(browsableItem.totalCount % 60)));
            this.albumText.setText(browsableItem.sourceKey);
            // The album line is shown only in the SONG sort.
            this.albumText.setVisibility(!notSongSort ? 0 : 8);
            this.artistText.setText(browsableItem.tags == null ? "" : TextUtils.join(", ", browsableItem.tags));
            // Fields that equal the current sort key are hidden: artist in ARTIST and ALBUM_ARTIST
            // sorts, year in YEAR and LAST_MOD sorts, genre in GENRE sort.
            this.artistText.setVisibility(this.sortMode != EBrowseSort.ARTIST && this.sortMode != EBrowseSort.ALBUM_ARTIST ? 0 : 8);
            // Only the part before the first '-' is shown as the year.
            int dashIndex = browsableItem.link != null ? browsableItem.link.indexOf("-") : -1;
            // "1999-05-01" yields "1999"; a link without a dash is used whole.
            String year = dashIndex >= 0 ? browsableItem.link.substring(0, dashIndex) : browsableItem.link;
            String shownYear = "";
            // An empty year or the "----" placeholder leaves the year blank.
            if (!TextUtils.isEmpty(year) && !"----".equals(year)) {
                shownYear = year;
            }
            this.yearText.setText(shownYear);
            this.yearText.setVisibility(this.sortMode != EBrowseSort.YEAR && this.sortMode != EBrowseSort.LAST_MOD ? 0 : 8);
            this.genreText.setText(browsableItem.childKeys == null ? "" : TextUtils.join(", ", browsableItem.childKeys));
            this.genreText.setVisibility(this.sortMode == EBrowseSort.GENRE ? 8 : 0);
            return;
        }
        clearTexts();
    }

    /**
     * Colours follow streamable; an item that is not streamable uses the disabled text colour
     * throughout. albumId fills the year slot, cut to 10 characters: "2001-02-03T10" becomes
     * "2001-02-03".
     */
    public final void bindSecondaryItem(AlbumRequest albumRequest) {
        int fontColor;
        // Rows of this kind never show a cover.
        this.coverImage.setVisibility(View.GONE);
        if (albumRequest.streamable) {
            fontColor = UiUtils.resolveColorAttr(this.context, AttributeIds.allSongCellFontFontColor);
        } else {
            fontColor = UiUtils.resolveColorAttr(this.context, AttributeIds.settingCellTextFontDisableColor);
        }
        int titleColor = albumRequest.streamable ? UiUtils.resolveColorAttr(this.context, AttributeIds.allSongCellTitleFontColor) : UiUtils.resolveColorAttr(this.context, AttributeIds.settingCellTextFontDisableColor);
        String genres = "";
        this.indexText.setText(albumRequest.position > 0 ? albumRequest.position + "." : "");
        this.indexText.setTextColor(fontColor);
        this.indexText.setVisibility(View.VISIBLE);
        this.titleText.setText(UiUtils.getItemTitle(this.context, albumRequest));
        this.titleText.setTextColor(titleColor);
        this.titleText.setVisibility(View.VISIBLE);
        this.durationText.setText(String.format(Locale.US, "%d:%02d", Integer.valueOf(albumRequest.totalCount / 60), Integer.valueOf(albumRequest.totalCount % 60)));
        this.durationText.setTextColor(fontColor);
        this.durationText.setVisibility(View.VISIBLE);
        this.albumText.setText(albumRequest.sourceKey);
        this.albumText.setTextColor(titleColor);
        // Album text is set and coloured but always hidden for this kind.
        this.albumText.setVisibility(View.GONE);
        this.artistText.setText(albumRequest.tags == null ? "" : TextUtils.join(", ", albumRequest.tags));
        this.artistText.setTextColor(titleColor);
        this.artistText.setVisibility(View.VISIBLE);
        // A null albumId leaves the year slot empty.
        this.yearText.setText(albumRequest.albumId == null ? "" : albumRequest.albumId.length() > 10 ? albumRequest.albumId.substring(0, 10) : albumRequest.albumId);
        this.yearText.setTextColor(fontColor);
        this.yearText.setVisibility(View.VISIBLE);
        TextView textView = this.genreText;
        if (albumRequest.childKeys != null) {
            genres = TextUtils.join(", ", albumRequest.childKeys);
        }
        textView.setText(genres);
        this.genreText.setTextColor(fontColor);
        this.genreText.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as bindSecondaryItem, keyed on streamable, with artistName cut to 10 characters
     * in the year slot. Only albumText visibility is set here; the cover and the other views keep
     * whatever visibility the last bind left.
     */
    public final void bindTertiaryItem(Album2 album2) {
        int fontColor;
        if (album2.streamable) {
            fontColor = UiUtils.resolveColorAttr(this.context, AttributeIds.allSongCellFontFontColor);
        } else {
            fontColor = UiUtils.resolveColorAttr(this.context, AttributeIds.settingCellTextFontDisableColor);
        }
        int titleColor = album2.streamable ? UiUtils.resolveColorAttr(this.context, AttributeIds.allSongCellTitleFontColor) : UiUtils.resolveColorAttr(this.context, AttributeIds.settingCellTextFontDisableColor);
        String genres = "";
        this.indexText.setText(album2.position > 0 ? album2.position + "." : "");
        this.indexText.setTextColor(fontColor);
        this.titleText.setText(UiUtils.getItemTitle(this.context, album2));
        this.titleText.setTextColor(titleColor);
        // Same minutes:seconds format as the song rows, for example 61 becomes "1:01".
        this.durationText.setText(String.format(Locale.US, "%d:%02d", Integer.valueOf(album2.totalCount / 60), Integer.valueOf(album2.totalCount % 60)));
        this.durationText.setTextColor(fontColor);
        this.albumText.setText(album2.sourceKey);
        this.albumText.setTextColor(titleColor);
        this.albumText.setVisibility(View.GONE);
        this.artistText.setText(album2.tags == null ? "" : TextUtils.join(", ", album2.tags));
        this.artistText.setTextColor(titleColor);
        // A null artistName leaves the year slot empty.
        this.yearText.setText(album2.artistName == null ? "" : album2.artistName.length() > 10 ? album2.artistName.substring(0, 10) : album2.artistName);
        this.yearText.setTextColor(fontColor);
        TextView textView = this.genreText;
        if (album2.childKeys != null) {
            genres = TextUtils.join(", ", album2.childKeys);
        }
        textView.setText(genres);
        this.genreText.setTextColor(fontColor);
    }

    /**
     * Every holder it creates shares the Context, callback and sort mode given at construction.
     */
    public static class BrowseSongHolderFactory implements MovableItemAdapter.ViewHolderFactory<BrowseSongViewHolder> {

        public final Context context;

        public final BrowseViewModel browseCallback;

        public final EBrowseSort sortMode;

        public BrowseSongHolderFactory(Context context, BrowseViewModel browseCallback, EBrowseSort eBrowseSort) {
            this.context = context;
            this.browseCallback = browseCallback;
            this.sortMode = eBrowseSort;
        }

        @Override
        public BrowseSongViewHolder createViewHolder(ViewGroup viewGroup) {
            // The SONG sort uses the all-song layout; every other sort uses the song-item layout.
            if (this.sortMode == EBrowseSort.SONG) {
                return new BrowseSongViewHolder(this.context, this.browseCallback, this.sortMode, viewGroup, LayoutRes.view_holder_browse_all_song_item);
            }
            return new BrowseSongViewHolder(this.context, this.browseCallback, this.sortMode, viewGroup, LayoutRes.view_holder_browse_all_song_song_item);
        }
    }
}
