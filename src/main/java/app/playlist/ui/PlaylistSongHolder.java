/*
 * Renders one playlist row for a MediaItem in one of two sub-layouts, picked on each bind by the
 * view model's group-by-album flag: a grouped row that sits under album headers, or an ungrouped
 * row with cover art and a streaming-provider badge. Both bind paths work out whether the row is
 * playing by mapping the view model's current index to a display position. They also show the edit
 * controls in edit mode, connect the drag handle to the ItemTouchHelper, and install either
 * single-tap or double-tap handling. Every touch handler stores the last touch in screen
 * coordinates, and the long-press listener passes that point to the view model.
 */
package app.playlist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import app.data.NowPlayingImage;

import app.history.AppSettings;

import app.library.model.AudioInput;
import app.library.model.MediaItem;
import app.library.model.MediaSnapshot;
import app.library.model.StreamProvider;

import app.log.ArtworkLoader;
import app.log.UiUtils;

import app.playlist2.PlaylistViewModel;

import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.settings.ConfigManager;

import app.ui2.BaseViewHolder;

import java.util.ArrayList;

/**
 * One holder keeps references to both sub-layouts for its whole life, and bind only switches which
 * one is visible.
 */
public class PlaylistSongHolder extends BaseViewHolder<MediaItem> {
    public final Context context;
    public final ItemTouchHelper dragHelper;
    public final PlaylistViewModel viewModel;
    /**
     * Filled once in the constructor from the v_grouped sub-layout.
     */
    public final GroupedViews groupedViews = new GroupedViews();
    /**
     * Filled once in the constructor from the v_ungrouped sub-layout.
     */
    public final UngroupedViews ungroupedViews = new UngroupedViews();
    /**
     * Absolute screen position of the latest touch: the view's screen location plus the event's
     * local offset. Touch listeners write it and long-click listeners read it.
     */
    public int lastTouchX, lastTouchY;

    /**
     * View references inside the grouped sub-layout; highlight may be null, so every use checks it
     * first.
     */
    public static class GroupedViews {
        public View view, extHeightRef, removeButton, dragHandle;
        public TextView titleText, artistText, durationText;
        public View playingIcon;
        public TextView trackNumText;
        public View cellBackground, divider;
        public View highlight;
    }

    /**
     * View references inside the ungrouped sub-layout; highlight may be null here too.
     */
    public static class UngroupedViews {
        public View view, removeButton, dragHandle;
        public ImageView titleIcon;
        public TextView titleText, artistText, durationText;
        public View playingIcon;
        public View divider;
        public ImageView coverArt, coverMqa;
        public View highlight;
    }

    /**
     * Both sub-layout roots must exist in the inflated layout, since the find methods call
     * findViewById on the parent they are given.
     */
    public PlaylistSongHolder(Context context, PlaylistViewModel viewModel, ItemTouchHelper dragHelper, ViewGroup parent, int viewId) {
        super(context, parent, viewId);
        this.context = context;
        this.viewModel = viewModel;
        this.dragHelper = dragHelper;
        findGroupedViews(groupedViews, view.findViewById(ViewIds.v_grouped));
        findUngroupedViews(ungroupedViews, view.findViewById(ViewIds.v_ungrouped));
    }

    @Override
    public void bind(MediaItem item, int position) {
        // With no view model the row is left exactly as it was last bound.
        if (viewModel == null) { return; }
        // A null flag, meaning no value has been posted yet, selects the ungrouped layout.
        final boolean isGrouped = viewModel.groupByAlbumLiveData.getValue() == Boolean.TRUE;
        if (isGrouped) {
            groupedViews.view.setVisibility(View.VISIBLE);
            ungroupedViews.view.setVisibility(View.GONE);
            bindGrouped(groupedViews, item, position);
        } else {
            groupedViews.view.setVisibility(View.GONE);
            ungroupedViews.view.setVisibility(View.VISIBLE);
            bindUngrouped(ungroupedViews, item, position);
        }
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void bindGrouped(GroupedViews vh, MediaItem item, int position) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // displayItems is the list the adapter shows; songs is only used to number rows when track
        // numbers are off.
        final ArrayList<MediaItem> displayItems = viewModel.itemsLiveData.getValue();
        final ArrayList<MediaItem> songs = viewModel.songs;

        boolean isPlaying = false;
        // The current index is converted with toDisplayIndex before it is compared with this
        // adapter position; a null index means no row is marked playing.
        Integer currentIndex = viewModel.currentIndexLiveData.getValue();
        if (currentIndex != null) {
            int displayIdx = viewModel.toDisplayIndex(currentIndex);
            isPlaying = (displayIdx == position);
        }

        // A null item clears every text and hides the decorations, so a recycled holder shows no
        // stale data.
        if (item == null) {
            vh.titleText.setText("");
            vh.extHeightRef.setVisibility(View.GONE);
            vh.artistText.setVisibility(View.GONE);
            vh.cellBackground.setVisibility(View.GONE);
            vh.durationText.setText("");
            vh.trackNumText.setText("");
            vh.playingIcon.setVisibility(View.GONE);
            if (vh.highlight != null) { vh.highlight.setVisibility(View.GONE); }
            vh.divider.setVisibility(View.INVISIBLE);
        } else {
            vh.titleText.setText(item.key);

            // The artist line is hidden when it is empty or equals the artist text of the header
            // found before this position. Example: header "A; B" and item "A; B" hides it, while
            // item "C" shows it and makes extHeightRef visible.
            final MediaSnapshot currHeader = viewModel.findHeaderBefore(position);
            final String artistName = UiUtils.joinArtistNames(item);

            vh.cellBackground.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(artistName) || artistName.equals(UiUtils.joinArtistNames(currHeader))) {
                vh.extHeightRef.setVisibility(View.GONE);
                vh.artistText.setVisibility(View.GONE);
            } else {
                vh.extHeightRef.setVisibility(View.VISIBLE);
                vh.artistText.setVisibility(View.VISIBLE);
                vh.artistText.setText(artistName);
            }
            // The duration text is formatted from totalCount.
            vh.durationText.setText(UiUtils.formatDuration(item.totalCount));

            // With the setting on, item.position is shown as "3." for 3, and 0 or below shows
            // blank. Otherwise the row is numbered by its 1-based index in songs: indexOf
            // returning 4 gives "5.", and not found gives blank. indexOf returns the first equal
            // entry.
            if (appSettings.getPlaylistShowTrackNum()) {
                vh.trackNumText.setText(item.position > 0 ? (item.position + ".") : "");
            } else {
                int songPos = songs != null ? songs.indexOf(item) : -1;
                if (songPos >= 0) { vh.trackNumText.setText((songPos + 1) + "."); }
                else { vh.trackNumText.setText(""); }
            }

            // A playing row shows the icon and highlight in place of the track number. INVISIBLE
            // rather than GONE keeps the row layout from shifting.
            vh.playingIcon.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
            if (vh.highlight != null) { vh.highlight.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE); }
            vh.trackNumText.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
            // The divider is hidden when the list is missing, on the last row, or when the next
            // row is a MediaSnapshot header. Example: with size 10, position 9 satisfies 9 >= 9,
            // so the divider is hidden.
            vh.divider.setVisibility((displayItems == null || position >= (displayItems.size() - 1) || (displayItems.get(position + 1) instanceof MediaSnapshot)) ? View.INVISIBLE : View.VISIBLE);
        }

        // A null edit-mode value counts as not editing.
        final boolean isEditMode = viewModel.editModeLiveData.getValue() == Boolean.TRUE;
        vh.removeButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        vh.dragHandle.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        // Listeners are reattached on every bind because the lambdas capture position; a recycled
        // holder would otherwise act on its old row.
        vh.dragHandle.setOnTouchListener((v, ev) -> onGroupedDragTouch(v, ev));
        vh.removeButton.setOnClickListener(v -> onGroupedRemoveClick(position, v));

        // Double-tap mode clears the click listener so a single tap does nothing. A new
        // GestureDetector is built per bind, and its double tap plays the click sound and reports
        // the captured position.
        if (appSettings.getDoubleTapPlaylist()) {
            view.setOnClickListener(null);
            final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDoubleTap(MotionEvent e) {
                    try { view.playSoundEffect(SoundEffectConstants.CLICK); } catch (Exception exception) { exception.printStackTrace(); }
                    viewModel.onItemDoubleClicked(position);
                    return true;
                }
            });
            // The touch listener records the touch point, then forwards the event to the detector
            // and returns its result.
            view.setOnTouchListener((v, ev) -> onGroupedGestureTouch(gestureDetector, v, ev));
        } else {
            // Edit mode installs no click listener, so taps do not select the row.
            view.setOnClickListener(isEditMode ? null : new View.OnClickListener() {
                @Override public void onClick(View v) { viewModel.onItemPressed(position); }
            });
            view.setOnTouchListener((v, ev) -> onGroupedTouch(v, ev));
        }

        // The listener re-reads edit mode when the press happens, because the mode may have
        // changed since this bind. It returns true only when it handled the press.
        view.setOnLongClickListener(isEditMode ? null : new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                final boolean isEdit = viewModel.editModeLiveData.getValue() == Boolean.TRUE;
                if (!isEdit) { viewModel.longPressItem(position, lastTouchX, lastTouchY); return true; }
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindUngrouped(UngroupedViews vh, MediaItem item, int position) {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        // Unlike bindGrouped, this path does not use the songs list.
        final ArrayList<MediaItem> displayItems = viewModel.itemsLiveData.getValue();

        boolean isPlaying = false;
        Integer currentIndex = viewModel.currentIndexLiveData.getValue();
        if (currentIndex != null) {
            int displayIdx = viewModel.toDisplayIndex(currentIndex);
            isPlaying = (displayIdx == position);
        }

        // For a null item, the title icon, cover and badge are hidden and shifted up by one
        // playlist_item_height. A later bind with an item resets the shift to 0.
        if (item == null) {
            vh.titleIcon.setVisibility(View.GONE);
            vh.titleText.setText("");
            vh.artistText.setText("");
            vh.durationText.setText("");
            vh.playingIcon.setVisibility(View.GONE);
            if (vh.highlight != null) { vh.highlight.setVisibility(View.GONE); }
            vh.divider.setVisibility(View.INVISIBLE);
            vh.coverArt.setVisibility(View.INVISIBLE);
            vh.coverMqa.setVisibility(View.INVISIBLE);

            if (context != null) {
                vh.titleIcon.setTranslationY(-context.getResources().getDimension(Dimens.playlist_item_height));
                vh.coverArt.setTranslationY(-context.getResources().getDimension(Dimens.playlist_item_height));
                vh.coverMqa.setTranslationY(-context.getResources().getDimension(Dimens.playlist_item_height));
            }
        } else {
            // The translation is reset because a recycled holder may still carry the shift from a
            // null bind.
            vh.coverArt.setVisibility(View.VISIBLE);
            vh.coverArt.setTranslationY(0);

            final AudioInput key = UiUtils.toItemKey(item);
            if (context != null) {
                // The placeholder drawable is resolved from a theme attribute, with or without a
                // shadow depending on the settings.
                final int blankRes = appSettings.showArtworkShadow()
                        ? UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow)
                        : UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150);
                ArtworkLoader.displayTrack(context, vh.coverArt, key, blankRes);
            }

            vh.titleText.setText(item.key);

            // The setting is compared with NowPlayingImage codes: TITLE puts the provider logo
            // next to the title, and ALBUM_ART puts the provider tab icon over the cover.
            // StreamProvider.None or a null context hides both.
            int showOnImageInt = appSettings.getSteamIconLocation();
            // The provider is derived from the item's parentKey and rootKey.
            StreamProvider streamProvider = StreamProvider.fromUri(item.parentKey, item.rootKey);
            if (showOnImageInt == NowPlayingImage.TITLE.getCode() && streamProvider != StreamProvider.None && context != null) {
                vh.titleIcon.setImageResource(streamProvider.getLogoRes(context));
                vh.titleIcon.setVisibility(View.VISIBLE);
                vh.titleIcon.setTranslationY(0);
            } else {
                vh.titleIcon.setVisibility(View.GONE);
                if (context != null) { vh.titleIcon.setTranslationY(-context.getResources().getDimension(Dimens.playlist_item_height)); }
            }
            if (showOnImageInt == NowPlayingImage.ALBUM_ART.getCode() && streamProvider != StreamProvider.None && context != null) {
                vh.coverMqa.setImageResource(streamProvider.getTabIconRes(context));
                vh.coverMqa.setVisibility(View.VISIBLE);
                vh.coverMqa.setTranslationY(0);
            } else {
                vh.coverMqa.setVisibility(View.INVISIBLE);
                if (context != null) { vh.coverMqa.setTranslationY(-context.getResources().getDimension(Dimens.playlist_item_height)); }
            }

            final String artistName = UiUtils.joinArtistNames(item);
            vh.artistText.setText(artistName);
            vh.durationText.setText(UiUtils.formatDuration(item.totalCount));
            // Here GONE is used for non-playing rows, unlike the grouped layout, which uses
            // INVISIBLE.
            vh.playingIcon.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            if (vh.highlight != null) { vh.highlight.setVisibility(isPlaying ? View.VISIBLE : View.GONE); }
            // Only the last row, or a missing list, hides the divider; header rows are not checked
            // in this layout.
            vh.divider.setVisibility((displayItems == null || position >= (displayItems.size() - 1)) ? View.INVISIBLE : View.VISIBLE);
        }

        // Edit controls, listeners and double-tap handling follow the same rules as bindGrouped,
        // but call the ungrouped handlers.
        final boolean isEditMode = viewModel.editModeLiveData.getValue() == Boolean.TRUE;
        vh.removeButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        vh.dragHandle.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        vh.dragHandle.setOnTouchListener((v, ev) -> onUngroupedDragTouch(v, ev));
        vh.removeButton.setOnClickListener(v -> onUngroupedRemoveClick(position, v));

        if (appSettings.getDoubleTapPlaylist()) {
            view.setOnClickListener(null);
            final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDoubleTap(MotionEvent e) {
                    try { view.playSoundEffect(SoundEffectConstants.CLICK); } catch (Exception exception) { exception.printStackTrace(); }
                    viewModel.onItemDoubleClicked(position);
                    return true;
                }
            });
            view.setOnTouchListener((v, ev) -> onUngroupedGestureTouch(gestureDetector, v, ev));
        } else {
            view.setOnClickListener(isEditMode ? null : new View.OnClickListener() {
                @Override public void onClick(View v) { viewModel.onItemPressed(position); }
            });
            view.setOnTouchListener((v, ev) -> onUngroupedTouch(v, ev));
        }

        view.setOnLongClickListener(isEditMode ? null : new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                final boolean isEdit = viewModel.editModeLiveData.getValue() == Boolean.TRUE;
                if (!isEdit) { viewModel.longPressItem(position, lastTouchX, lastTouchY); return true; }
                return false;
            }
        });
    }

    /**
     * The same view IDs occur in both sub-layouts. Searching from each sub-layout root keeps the
     * grouped and ungrouped references apart.
     */
    public final void findGroupedViews(GroupedViews views, View parent) {
        views.view = parent;
        views.extHeightRef = parent.findViewById(ViewIds.v_ext_height_ref);
        views.removeButton = parent.findViewById(ViewIds.iv_remove);
        views.dragHandle = parent.findViewById(ViewIds.iv_drag);
        views.titleText = parent.findViewById(ViewIds.tv_title);
        views.artistText = parent.findViewById(ViewIds.tv_artist);
        views.durationText = parent.findViewById(ViewIds.tv_duration);
        views.playingIcon = parent.findViewById(ViewIds.iv_playing);
        views.trackNumText = parent.findViewById(ViewIds.tv_track);
        views.cellBackground = parent.findViewById(ViewIds.v_cell_bk);
        views.divider = parent.findViewById(ViewIds.v_divider);
        views.highlight = parent.findViewById(ViewIds.v_highlight);
    }

    /**
     * Looks up the ungrouped row's views, including the cover, badge and title icon that the
     * grouped row lacks.
     */
    public final void findUngroupedViews(UngroupedViews views, View parent) {
        views.view = parent;
        views.removeButton = parent.findViewById(ViewIds.iv_remove);
        views.dragHandle = parent.findViewById(ViewIds.iv_drag);
        views.titleIcon = parent.findViewById(ViewIds.iv_title_icon);
        views.titleText = parent.findViewById(ViewIds.tv_title);
        views.artistText = parent.findViewById(ViewIds.tv_artist);
        views.durationText = parent.findViewById(ViewIds.tv_duration);
        views.playingIcon = parent.findViewById(ViewIds.iv_playing);
        views.divider = parent.findViewById(ViewIds.v_divider);
        views.coverArt = parent.findViewById(ViewIds.iv_cover_art);
        views.coverMqa = parent.findViewById(ViewIds.iv_cover_mqa);
        views.highlight = parent.findViewById(ViewIds.v_highlight);
    }

    /**
     * On ACTION_DOWN, unless the view model reports it is modifying, this sets isPaused and starts
     * a drag of this holder. It returns false so the event continues to other handlers.
     */
    private boolean onGroupedDragTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!viewModel.isModifying()) {
                viewModel.isPaused = true;
                dragHelper.startDrag(this);
            }
        }
        return false;
    }

    /**
     * The position is the one captured at bind time.
     */
    private void onGroupedRemoveClick(int position, View view) {
        viewModel.removeItem(position);
    }

    /**
     * Records the screen touch point before the detector sees the event, so a long press has the
     * coordinates available.
     */
    private boolean onGroupedGestureTouch(GestureDetector gestureDetector, View v, MotionEvent ev) {
        Point xy = UiUtils.getScreenLocation(v);
        this.lastTouchX = xy.x + (int) ev.getX();
        this.lastTouchY = xy.y + (int) ev.getY();
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Only records the touch point; returning false leaves normal click and long-click processing
     * in place.
     */
    private boolean onGroupedTouch(View v, MotionEvent ev) {
        Point xy = UiUtils.getScreenLocation(v);
        this.lastTouchX = xy.x + (int) ev.getX();
        this.lastTouchY = xy.y + (int) ev.getY();
        return false;
    }

    /**
     * Same drag start as the grouped handle: it runs only on ACTION_DOWN, is skipped while the
     * view model is modifying, and never consumes the event.
     */
    private boolean onUngroupedDragTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!viewModel.isModifying()) {
                viewModel.isPaused = true;
                dragHelper.startDrag(this);
            }
        }
        return false;
    }

    /**
     * Removes the row at the position captured when the listener was installed.
     */
    private void onUngroupedRemoveClick(int position, View view) {
        viewModel.removeItem(position);
    }

    /**
     * Records the screen touch point and then lets the double-tap detector decide whether the
     * event is consumed.
     */
    private boolean onUngroupedGestureTouch(GestureDetector gestureDetector, View v, MotionEvent ev) {
        Point xy = UiUtils.getScreenLocation(v);
        this.lastTouchX = xy.x + (int) ev.getX();
        this.lastTouchY = xy.y + (int) ev.getY();
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Records the screen touch point and returns false, so clicks and long clicks still fire.
     */
    private boolean onUngroupedTouch(View v, MotionEvent ev) {
        Point xy = UiUtils.getScreenLocation(v);
        this.lastTouchX = xy.x + (int) ev.getX();
        this.lastTouchY = xy.y + (int) ev.getY();
        return false;
    }

    /**
     * Supplies holders to MovableItemAdapter, and every holder shares this factory's context, view
     * model and drag helper.
     */
    public static class Factory implements MovableItemAdapter.ViewHolderFactory<BaseViewHolder<MediaItem>> {
        public final Context context;
        public final PlaylistViewModel viewModel;
        public final ItemTouchHelper dragHelper;

        public Factory(Context context, PlaylistViewModel viewModel, ItemTouchHelper dragHelper) {
            this.context = context;
            this.viewModel = viewModel;
            this.dragHelper = dragHelper;
        }

        @Override
        public BaseViewHolder<MediaItem> createViewHolder(ViewGroup parent) {
            // Each holder inflates view_holder_playlist_song, which must contain both the grouped
            // and ungrouped sub-layouts.
            return new PlaylistSongHolder(context, viewModel, dragHelper, parent, LayoutRes.view_holder_playlist_song);
        }
    }
}
