/*
 * Binds one album row of the playlist list while the presenter's group-by-album flag is on, and
 * hides the row's handles while it is off. Each bind reads the presenter's edit-mode flag and the
 * shared app settings. It then fills the title, artists, artwork and provider icon, and installs
 * click, double-tap, long-press, drag and remove handlers that report the bound position to the
 * presenter. Touch listeners write the finger's screen coordinates into touchX and touchY, and the
 * long-press handler later passes those to the presenter. Dragging starts through the
 * ItemTouchHelper given at construction.
 */
package app.playlist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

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
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.Arrays;
import java.util.List;

public class PlaylistAlbumViewHolder extends BaseViewHolder<MediaItem> {
    public final String tag = PlaylistAlbumViewHolder.class.getSimpleName();

    public final View removeView;
    public final View dragView;
    public final ImageView coverArt;
    public final ImageView mqaBadge;
    public final ImageView titleIcon;
    public final TextView albumTitleText;
    public final TextView albumArtistText;

    /**
     * Views passed to UiUtils.showOnlyGone in bind, including the height reference view;
     * Arrays.asList makes this a fixed-size list.
     */
    public final List<View> touchTargets;
    public final ItemTouchHelper dragHelper;
    public final PlaylistViewModel presenter;
    public final Context context;
    /**
     * Last touch point in screen coordinates, written by the row's touch listeners on each event
     * and read by the long-press handler, so the presenter gets where the finger went down rather
     * than the row's origin.
     */
    public int touchX;
    public int touchY;

    /**
     * Builds album holders for the movable adapter; every holder it creates shares one context,
     * presenter and ItemTouchHelper and inflates the album layout.
     */
    public static class PlaylistAlbumFactory implements MovableItemAdapter.ViewHolderFactory<BaseViewHolder<MediaItem>> {
        public final Context context;
        public final PlaylistViewModel presenter;
        public final ItemTouchHelper touchHelper;

        public PlaylistAlbumFactory(Context context, PlaylistViewModel presenter, ItemTouchHelper touchHelper) {
            this.context = context;
            this.presenter = presenter;
            this.touchHelper = touchHelper;
        }

        @Override
        public BaseViewHolder<MediaItem> createViewHolder(ViewGroup parent) {
            return new PlaylistAlbumViewHolder(context, presenter, touchHelper, parent, LayoutRes.view_holder_playlist_album);
        }
    }

    /**
     * Looks up each child view once so that bind only updates them; bind touches every view found
     * here, so the layout needs all these ids.
     */
    public PlaylistAlbumViewHolder(Context context, PlaylistViewModel presenter, ItemTouchHelper dragHelper, ViewGroup parent, int layoutId) {
        super(context, parent, layoutId);
        this.context = context;
        this.presenter = presenter;
        this.dragHelper = dragHelper;
        removeView = view.findViewById(ViewIds.iv_remove);
        dragView = view.findViewById(ViewIds.iv_drag);
        coverArt = view.findViewById(ViewIds.iv_cover_art);
        mqaBadge = view.findViewById(ViewIds.iv_cover_mqa);
        titleIcon = view.findViewById(ViewIds.iv_album_title_icon);
        albumTitleText = view.findViewById(ViewIds.tv_album_title);
        albumArtistText = view.findViewById(ViewIds.tv_album_artist);
        touchTargets = Arrays.asList(
                view.findViewById(ViewIds.v_height_ref),
                coverArt,
                mqaBadge,
                titleIcon,
                albumTitleText,
                albumArtistText
        );
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bind(MediaItem item, int position) {
        // Comparing with Boolean.TRUE treats a null value as off, so until the presenter posts a
        // value the row takes the ungrouped branch.
        if (presenter.groupByAlbumLiveData.getValue() == Boolean.TRUE) {
            UiUtils.showOnlyGone(touchTargets, touchTargets);

            // Edit mode shows the remove and drag handles; the same flag later drops the click and
            // long-click handlers for this bind.
            boolean shouldShowRemove = presenter.editModeLiveData.getValue() == Boolean.TRUE;
            removeView.setVisibility(shouldShowRemove ? View.VISIBLE : View.GONE);
            dragView.setVisibility(shouldShowRemove ? View.VISIBLE : View.GONE);

            boolean isEditMode = shouldShowRemove;
            // Only a non-empty MediaSnapshot gets content and row handlers; any other item falls
            // to the placeholder branch below.
            if (item instanceof MediaSnapshot && !((MediaSnapshot) item).isEmpty()) {
                albumArtistText.setText(UiUtils.joinArtistNames(item));
                coverArt.setVisibility(View.VISIBLE);

                AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
                AudioInput audioInput = UiUtils.toItemKey(item);
                // Without a context no fallback attribute can be resolved, so the artwork load is
                // skipped.
                if (context != null) {
                    // The fallback image handed to the loader comes from a theme attribute, with
                    // or without a shadow according to the setting.
                    int fallbackIcon = appSettings.showArtworkShadow() ?
                            UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_with_shadow) :
                            UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_150x150);

                    ArtworkLoader.displayTrack(context, coverArt, audioInput, fallbackIcon);
                }

                // With double-tap on, a single tap does nothing: the click listener is removed and
                // a new GestureDetector, built on every bind, decides from the touch stream.
                if (appSettings.getDoubleTapPlaylist()) {
                    view.setOnClickListener(null);
                    GestureDetector doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // A failure to play the click sound is printed and ignored, so the
                            // double-click still reaches the presenter.
                            try {
                                getItemView(PlaylistAlbumViewHolder.this).playSoundEffect(SoundEffectConstants.CLICK);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Reports the position captured when this row was bound.
                            getPresenter(PlaylistAlbumViewHolder.this).onItemDoubleClicked(position);
                            return true;
                        }
                    });
                    // Stores the screen point before handing the event to the detector, and
                    // returns whatever the detector returns.
                    view.setOnTouchListener((view, event) -> onDoubleTapTouch(doubleTapDetector, view, event));
                } else {
                    // In edit mode no click listener is set, so a tap on the row does nothing.
                    view.setOnClickListener(isEditMode ? null : view -> onItemClicked(position, view));
                    // Only records the touch point and returns false, so the view's own click and
                    // long-click handling still runs.
                    view.setOnTouchListener((view, event) -> onTouchPosition(view, event));
                }
                // Set only outside edit mode; the handler checks the presenter again at press time
                // because edit mode can turn on without a rebind, and then returns false so the
                // press is not consumed.
                view.setOnLongClickListener(isEditMode ? null : new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        boolean isInEditMode = getPresenter(PlaylistAlbumViewHolder.this).editModeLiveData.getValue() == Boolean.TRUE;
                        if (!isInEditMode) {
                            getPresenter(PlaylistAlbumViewHolder.this).longPressItem(position, getTouchX(PlaylistAlbumViewHolder.this), getTouchY(PlaylistAlbumViewHolder.this));
                            return true;
                        }
                        return false;
                    }
                });
                // The item's key is shown as the album title.
                albumTitleText.setText(item.key);
                // One setting places the stream icon beside the title or over the cover; for
                // example, a value equal to ALBUM_ART's code with a provider other than None shows
                // the provider's tab icon on the cover and hides the title icon.
                int streamIconLocation = appSettings.getSteamIconLocation();
                // The provider is derived from the item's parent and root keys; None means no icon
                // in either place.
                StreamProvider provider = StreamProvider.fromUri(item.parentKey, item.rootKey);
                if (streamIconLocation == NowPlayingImage.TITLE.getCode() && provider != StreamProvider.None && context != null) {
                    titleIcon.setImageResource(provider.getLogoRes(context));
                    titleIcon.setVisibility(View.VISIBLE);
                } else {
                    titleIcon.setVisibility(View.GONE);
                }

                // Every path that does not show the badge sets it to GONE, so a recycled row does
                // not keep a previous item's badge.
                if (streamIconLocation == NowPlayingImage.ALBUM_ART.getCode() && provider != StreamProvider.None) {
                    if(context != null) {
                        mqaBadge.setImageResource(provider.getTabIconRes(context));
                        mqaBadge.setVisibility(View.VISIBLE);
                    }
                    else {
                        mqaBadge.setVisibility(View.GONE);
                    }
                }
                else {
                    mqaBadge.setVisibility(View.GONE);
                }
            } else {
                // Placeholder row: the title reads unknown and all three row listeners are
                // cleared, so a recycled holder does not act on a previous item's position.
                titleIcon.setVisibility(View.GONE);
                albumTitleText.setText(StringResources.unknown);
                albumArtistText.setText("");
                coverArt.setVisibility(View.GONE);
                mqaBadge.setVisibility(View.GONE);
                view.setOnLongClickListener(null);
                view.setOnClickListener(null);
                view.setOnTouchListener(null);
            }

            // Drag and remove handlers are set in grouped mode even for placeholder rows; the
            // handles themselves are visible only in edit mode.
            dragView.setOnTouchListener((view, event) -> onDragTouch(view, event));
            removeView.setOnClickListener(view -> onRemoveClicked(position, view));
        } else {
            // Ungrouped: the handles are hidden and no listeners are changed.
            UiUtils.showOnlyGone(touchTargets, null);
            removeView.setVisibility(View.GONE);
            dragView.setVisibility(View.GONE);
        }
    }

    /**
     * These static accessors let the anonymous listener classes read this holder's fields through
     * PlaylistAlbumViewHolder.this.
     */
    public static View getItemView(PlaylistAlbumViewHolder viewHolder) {
        return viewHolder.view;
    }

    public static PlaylistViewModel getPresenter(PlaylistAlbumViewHolder viewHolder) {
        return viewHolder.presenter;
    }

    public static int getTouchX(PlaylistAlbumViewHolder viewHolder) {
        return viewHolder.touchX;
    }

    public static int getTouchY(PlaylistAlbumViewHolder viewHolder) {
        return viewHolder.touchY;
    }

    /**
     * Converts the event's view-local point to screen coordinates: a row at screen (0, 400)
     * touched at (120, 35) stores touchX 120 and touchY 435.
     */
    private boolean onDoubleTapTouch(GestureDetector doubleTapDetector, View view, MotionEvent event) {
        Point viewPosition = UiUtils.getScreenLocation(view);
        this.touchX = viewPosition.x + (int) event.getX();
        this.touchY = viewPosition.y + (int) event.getY();
        return doubleTapDetector.onTouchEvent(event);
    }

    private void onItemClicked(int position, View view) {
        presenter.onItemPressed(position);
    }

    private boolean onTouchPosition(View view, MotionEvent event) {
        Point viewPosition = UiUtils.getScreenLocation(view);
        this.touchX = viewPosition.x + (int) event.getX();
        this.touchY = viewPosition.y + (int) event.getY();
        return false;
    }

    /**
     * A drag begins on the handle's ACTION_DOWN only while the presenter is not modifying the
     * list, and it sets the presenter's isPaused flag first. Returning false leaves the event to
     * other handlers.
     */
    private boolean onDragTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !presenter.isModifying()) {
            presenter.isPaused = true;
            dragHelper.startDrag(this);
        }
        return false;
    }

    /**
     * Removes the item at the position captured when the row was bound.
     */
    private void onRemoveClicked(int position, View view) {
        presenter.removeItem(position);
    }
}
