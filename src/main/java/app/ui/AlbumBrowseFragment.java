/*
 * Shows one sort's media items from an activity-scoped browse view model as a zoomable grid,
 * keeping the column count, scroll position and empty or settings placeholders in step with that
 * list. onCreateView binds views, fetches the view model and wires listeners, in that order, and
 * the first fill is deferred until the list has been laid out so its measured width can set the
 * column count. The observer fields feed settings and view-model changes into a few shared steps:
 * refreshList redraws the adapter, updateList swaps in or rebuilds it, and applySpanCount changes
 * the columns. A sort-change flag defers refreshes and adapter updates until a different sort key
 * is emitted, and list positions are stored per sort in the view model on pause and restored once
 * when the grid is rebuilt.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;
import app.log.UiUtils;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.ScalingRecyclerView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.data.AutoMode;
import app.data.Builder;
import app.data.ToggleListener;

import app.library.model.ItemBatch;
import app.library.model.MediaItem;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import app.history.AppSettings;

import app.browse2.BrowseViewHolder;

import app.browse3.BrowseViewModel;

import app.ui2.SwipeTouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumBrowseFragment extends Fragment implements ToggleListener {
    /**
     * Log tag shared by every Logger call here.
     */
    public static final String TAG = AlbumBrowseFragment.class.getName();


    // View references
    public ScalingRecyclerView recyclerView;
    /**
     * Progress view shown by updateEmptyView while the list for an available sort is still empty.
     */
    public View loadingView;
    /**
     * Settings entry shown only when the RADIO sort has no items; clicking it asks the view model
     * to open radio settings.
     */
    public View settingView;
    /**
     * Replaced by a new instance each time updateList rebuilds the adapter, so handlers null-check
     * it before use.
     */
    public GridLayoutManager layoutManager;

    // State tracking
    public boolean observing;
    /**
     * Set when refreshList is called while sortChanging is true; onSortChanged replays the refresh
     * when a different sort key arrives.
     */
    public boolean pendingRefresh;
    /**
     * While true, refreshList and in-place adapter updates only record pending work instead of
     * touching the adapter.
     */
    public boolean sortChanging;
    /**
     * Set by updateList when an in-place item update is deferred; takes precedence over
     * pendingRefresh in onSortChanged.
     */
    public boolean pendingAdapterUpdate;
    /**
     * Computed once in setupListeners from isRadioSort and passed to enableFastScroll on each list
     * update.
     */
    public boolean showIndex;
    /**
     * Latest RecyclerView scroll state from the scroll listener; refreshListSafely and the width
     * handlers act only when it allows.
     */
    public int scrollState;
    /**
     * Last value seen from radioListUpdated; starts at 0, so an initial 0 does not trigger
     * refreshRadio.
     */
    public int scaleSpan;
    /**
     * Column count last applied through applySpanCount; 0 until the first apply, which
     * getSpanCountOrDefault and onSizeChanged treat as not yet known.
     */
    public int spanCount;

    /**
     * elapsedRealtime taken in setupListeners; width-change timestamps not greater than it are
     * ignored.
     */
    public long startTime;
    /**
     * Read from the arguments in setupListeners; batches, saved positions and view holders are all
     * keyed by it.
     */
    public EBrowseSort sort;

    public BrowseViewModel viewModel;

    /**
     * Held in a field so removeCallbacks can cancel an earlier post of this same instance.
     */
    public final Runnable refreshListRunnable = () -> refreshListSafely();

    /**
     * Handed to the view model in onResume so it can ask for the first visible item.
     */
    public final Builder<MediaItem> currentItemSupplier = this::getCurrentItem;

    /**
     * Observers are kept as final fields because unregisterObservers must pass the same instances
     * that registerObservers added.
     */
    public final Observer<Boolean> toggleObserver = value -> onToggleChanged(value);
    public final Observer<Integer> intRefreshObserver = value -> onIntChanged(value);
    public final Observer<Integer> spanObserver = value -> onSpanChanged(value);
    public final Observer<Integer> artistSortObserver = value -> onArtistSortChanged(value);
    public final Observer<Integer> indexBarObserver = value -> onIndexBarChanged(value);

    /**
     * This runs loadSort only when isSortSearchableList(sort) is false, the reverse of the check in
     * onFilterChanged, which handles uuidLive.
     */
    public final Observer<String> filterObserver = new Observer<>() {
        @Override
        public void onChanged(String it) {
            if (!viewModel.isSortSearchableList(sort)) {
                viewModel.loadSort(sort);
            }
        }
    };
    /**
     * Reacts to uuidLive and loads the sort only for searchable sorts, the complement of
     * filterObserver above.
     */
    public final Observer<String> stringFilterObserver = value -> onFilterChanged(value);
    public final Observer<ItemBatch> listStateObserver = value -> onListStateChanged(value);
    public final Observer<MediaItem> currentItemObserver = value -> onCurrentItemChanged(value);
    public final Observer<HashMap> mapObserver = value -> onMapChanged(value);
    public final Observer<Integer> scrollObserver = value -> scrollToItem(value);
    public final Observer<Boolean> scrollTopObserver = value -> onScrollTopRequested(value);
    public final Observer<EBrowseSort> sortChangedObserver = value -> onSortChanged(value);
    public final Observer<Boolean> zoomEnabledObserver = value -> setZoomEnabled(value);
    public final Observer<Long> widthGrowObserver = value -> onMinWidthIncreased(value);
    public final Observer<Long> widthShrinkObserver = value -> onMinWidthDecreased(value);


    /**
     * When sortType is null the key is left out, so setupListeners reads the default of -1.
     */
    public static AlbumBrowseFragment newInstance(EBrowseSort sortType) {
        AlbumBrowseFragment fragment = new AlbumBrowseFragment();
        Bundle arg = new Bundle();
        if (sortType != null) {
            arg.putInt("SORT_TYPE_KEY", sortType.getValue());
        }
        fragment.setArguments(arg);
        return fragment;
    }


    /**
     * Runs after a pinch ends; a width of 0 means the list is not yet measured, so nothing
     * changes.
     */
    private void onScaleFinished(float scale) {
        int width = recyclerView.getMeasuredWidth();
        if (layoutManager == null || width == 0) return;

        int currentSpan = layoutManager.getSpanCount();
        // Example: width 1000, 4 columns, scale 1.3 gives 3 columns of 333 px, whose width is
        // reported to the view model before the redraw.
        int newSpan = calculateSpanCountForScale(width, currentSpan, scale);

        if (currentSpan != newSpan) {
            applySpanCount(newSpan);
            int colWidth = width / newSpan;
            viewModel.setGridWidth(colWidth);
            refreshList();
        }
    }


    /**
     * Shows the sort key on items only while a zoom gesture is in progress.
     */
    private void onZoomingChanged(boolean zooming) {
        viewModel.setShowSortKey(zooming);
    }


    /**
     * Only width changes matter, and only after a span has been applied once; a height-only change
     * keeps the columns.
     */
    private void onSizeChanged(int w, int h, int oldW, int oldH) {
        if (w != oldW && spanCount > 0) {
            int newSpan = calculateSpanCount(w);
            applySpanCount(newSpan);
        }
    }


    /**
     * The click view is ignored; the settings request goes through the view model.
     */
    private void onSettingClicked(View v) {
        viewModel.openRadioSettings();
    }


    /**
     * Passes the new secondary order to the view model together with this fragment's sort.
     */
    private void onArtistSortChanged(Integer it) {
        if (it != null) {
            viewModel.onSortUpdated(sort, it);
        }
    }


    /**
     * A null value leaves the fast-scroll bar unchanged.
     */
    private void onIndexBarChanged(Integer it) {
        if (it != null) {
            updateFastScroll(it.intValue());
        }
    }


    private void onFilterChanged(String it) {
        if (viewModel.isSortSearchableList(sort)) {
            viewModel.loadSort(sort);
        }
    }


    /**
     * The view model's list is shared, so batches built for another sort are skipped.
     */
    private void onListStateChanged(ItemBatch batch) {
        if (batch != null && batch.sort == sort) {
            updateEmptyView(batch);
            updateList(batch.items, batch.loaded);
            UiUtils.enableFastScroll(recyclerView, batch, false, showIndex);
            // Clearing loaded means the next update for this batch reuses the existing adapter
            // instead of rebuilding it.
            batch.loaded = false;
        }
    }


    /**
     * Redraws after 100 ms when the changed item is in the shown list, then posts null to
     * itemLive, which this handler ignores, so the value is consumed.
     */
    private void onCurrentItemChanged(MediaItem it) {
        if (it != null) {
            ItemBatch batch = viewModel.listLive.getValue();
            if (batch != null) {
                boolean contains;
                // The item list is locked while searching it, matching the locking used in
                // getCurrentItem and updateList.
                synchronized (batch.items) {
                    contains = batch.items.contains(it);
                    recyclerView.getLayoutManager();
                }
                if (contains) refreshListDelayed(100);
            }
            viewModel.itemLive.postValue(null);
        }
    }


    private void onMapChanged(HashMap it) {
        if (it != null) {
            refreshList();
        }
    }


    /**
     * A target already on screen is scrolled to without moving it to the top; otherwise it is
     * placed at the top with offset 0. The list is redrawn even when pos is null.
     */
    private void scrollToItem(Integer pos) {
        if (pos != null && layoutManager != null) {
            if (pos >= layoutManager.findFirstVisibleItemPosition() && pos <= layoutManager.findLastVisibleItemPosition()) {
                layoutManager.scrollToPosition(pos);
            } else layoutManager.scrollToPositionWithOffset(pos, 0);
        }
        refreshList();
    }


    /**
     * Jumps to the first item, then posts null to refreshLive so the request is handled once.
     */
    private void onScrollTopRequested(Boolean it) {
        if (it != null) {
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
            viewModel.refreshLive.postValue(null);
        }
    }


    /**
     * Receiving this fragment's own sort starts a sort change; any other value ends it and replays
     * one deferred update, with a deferred adapter update preferred over a plain refresh.
     */
    private void onSortChanged(EBrowseSort newSort) {
        if (newSort == sort) sortChanging = true;
        else {
            sortChanging = false;
            if (pendingAdapterUpdate) refreshListFromCache();
            else if (pendingRefresh) refreshList();
            pendingAdapterUpdate = false;
            pendingRefresh = false;
        }
    }


    /**
     * Only an explicit TRUE locks touch; null or FALSE unlocks it.
     */
    private void setZoomEnabled(Boolean it) {
        if (recyclerView != null) {
            recyclerView.setTouchLocked(it == Boolean.TRUE);
        }
    }


    /**
     * Adds one column when the list is idle, not being scaled and the timestamp is newer than this
     * view's setup. Example: width 1000 and minimum cell width 200 give at most 5 columns, so at 5
     * columns nothing changes.
     */
    private void onMinWidthIncreased(Long t) {
        if (t != null) {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isScaling() && (t > startTime)) {
                int width = recyclerView.getMeasuredWidth();
                int currentCols = (layoutManager != null) ? layoutManager.getSpanCount() : 0;
                if (layoutManager != null && width != 0) {
                    float minWidth = getResources().getDimension(Dimens.browse_grid_min_width);
                    int maxCols = (int) ((float) width / minWidth + 0.5);
                    int targetCols = Math.min(maxCols, currentCols + 1);
                    if (currentCols != targetCols) {
                        applySpanCount(targetCols);
                        int colWidth = width / targetCols;
                        viewModel.setGridWidth(colWidth);
                        refreshList();
                    }
                }
            }
            // Posting null to durationMs is ignored by the null checks in the width handlers.
            AppStateViewModel.getInstance().durationMs.postValue(null);
        }
    }


    private void onMinWidthDecreased(Long t) {
        if (t != null) {
            // Same guards as onMinWidthIncreased; removes one column but never goes below 1.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isScaling() && (t > startTime)) {
                int width = recyclerView.getMeasuredWidth();
                int currentCols = (layoutManager != null) ? layoutManager.getSpanCount() : 0;
                if (layoutManager != null && width != 0) {
                    int targetCols = Math.max(1, currentCols - 1);
                    if (currentCols != targetCols) {
                        applySpanCount(targetCols);
                        int colWidth = width / targetCols;
                        viewModel.setGridWidth(colWidth);
                        refreshList();
                    }
                }
            }
            // Posting null clears the value that triggered this handler, and the null check above
            // makes it a no-op.
            AppStateViewModel.getInstance().positionMs.postValue(null);
        }
    }


    // Runnable helper
    private void refreshListSafely() {
        // While a fling is settling the redraw is pushed back 200 ms and tried again rather than
        // run now.
        if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            refreshListDelayed(200);
            return;
        }
        // Exceptions from the redraw are logged so the posted runnable never throws out to the
        // view.
        try {
            Logger.debug(TAG, "refreshListRunnable");
            refreshList();
        } catch (Exception e) {
            Logger.warn(TAG, e.toString());
        }
    }


    @Nullable
    private MediaItem getCurrentItem() {
        MediaItem item = null;
        if (layoutManager != null) {
            int pos = layoutManager.findFirstVisibleItemPosition();
            ItemBatch batch = viewModel.listLive.getValue();
            if (batch != null) {
                ArrayList<MediaItem> copy;
                synchronized (batch.items) {
                    // Copied under the list lock so the lookup does not see a concurrent change.
                    copy = new ArrayList<>(batch.items);
                }
                if (pos >= 0 && pos < copy.size()) {
                    item = copy.get(pos);
                }
            }
        }
        return item;
    }


    private void onToggleChanged(Boolean it) {
        if (it != null) {
            refreshList();
        }
    }


    private void onIntChanged(Integer it) {
        if (it != null) {
            refreshList();
        }
    }


    /**
     * Only a value different from the last one seen triggers refreshRadio.
     */
    private void onSpanChanged(Integer it) {
        if (it != null && it.intValue() != scaleSpan) {
            scaleSpan = it;
            viewModel.refreshRadio();
        }
    }


    @Override
    public void onOn() {
        unregisterObservers();
    }


    @Override
    public void onOff() {
        // registerObservers reads getViewLifecycleOwner, which throws IllegalStateException when
        // the fragment has no view; that case is logged and skipped.
        try {
            registerObservers();
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.toString());
        }
    }


    public final void unregisterObservers() {
        // Removes from every LiveData that registerObservers used, so the two lists must stay in
        // step.
        if (observing) {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.artworkShadowLive.removeObserver(toggleObserver);
            appSettings.browseDirectPlayLive.removeObserver(toggleObserver);
            appSettings.artworkAlignmentLive.removeObserver(intRefreshObserver);
            appSettings.steamIconLocationLive.removeObserver(intRefreshObserver);
            appSettings.radioListUpdated.removeObserver(spanObserver);
            appSettings.artistSecondarySortLive.removeObserver(artistSortObserver);
            appSettings.indexBarLive.removeObserver(indexBarObserver);
            viewModel.keyLive.removeObserver(filterObserver);
            viewModel.uuidLive.removeObserver(stringFilterObserver);
            viewModel.listLive.removeObserver(listStateObserver);
            viewModel.itemLive.removeObserver(currentItemObserver);
            viewModel.selectionLive.removeObserver(mapObserver);
            viewModel.scrollLive.removeObserver(scrollObserver);
            viewModel.refreshLive.removeObserver(scrollTopObserver);
            viewModel.sortKeyLive.removeObserver(sortChangedObserver);
            AppStateViewModel.getInstance().isHighlighted.removeObserver(zoomEnabledObserver);
            AppStateViewModel.getInstance().durationMs.removeObserver(widthGrowObserver);
            AppStateViewModel.getInstance().positionMs.removeObserver(widthShrinkObserver);
            observing = false;
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    public final void refreshList() {
        if (sortChanging) pendingRefresh = true;
        else if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                try {
                    recyclerView.removeCallbacks(refreshListRunnable);
                } catch (Exception e) {
                    Logger.warn(TAG, e.toString());
                }
                Logger.debug(TAG, "real refreshList");
                adapter.notifyDataSetChanged();
                // An empty RADIO list shows the settings entry; every other case hides it.
                if (adapter.getItemCount() <= 0 &&
                        sort == EBrowseSort.RADIO) {
                    settingView.setVisibility(View.VISIBLE);
                } else {
                    settingView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Cancelling first makes repeated calls collapse into one run, timed by the latest delay.
     */
    public final void refreshListDelayed(long delay) {
        if (recyclerView != null) {
            try {
                recyclerView.removeCallbacks(refreshListRunnable);
            } catch (Exception e) {
                Logger.warn(TAG, e.toString());
            }
            recyclerView.postDelayed(refreshListRunnable, delay);

        }
    }


    /**
     * Observers follow the view lifecycle, so they also detach when the view is destroyed; the
     * observing flag keeps a second call from adding duplicates.
     */
    public final void registerObservers() {
        if (!observing) {
            LifecycleOwner owner = getViewLifecycleOwner();
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            appSettings.artworkShadowLive.observe(owner, toggleObserver);
            appSettings.browseDirectPlayLive.observe(owner, toggleObserver);
            appSettings.artworkAlignmentLive.observe(owner, intRefreshObserver);
            appSettings.steamIconLocationLive.observe(owner, intRefreshObserver);
            appSettings.radioListUpdated.observe(owner, spanObserver);
            appSettings.artistSecondarySortLive.observe(owner, artistSortObserver);
            appSettings.indexBarLive.observe(owner, indexBarObserver);
            viewModel.keyLive.observe(owner, filterObserver);
            viewModel.uuidLive.observe(owner, stringFilterObserver);
            viewModel.listLive.observe(owner, listStateObserver);
            viewModel.itemLive.observe(owner, currentItemObserver);
            viewModel.selectionLive.observe(owner, mapObserver);
            viewModel.scrollLive.observe(owner, scrollObserver);
            viewModel.refreshLive.observe(owner, scrollTopObserver);
            viewModel.sortKeyLive.observe(owner, sortChangedObserver);
            AppStateViewModel.getInstance().isHighlighted.observe(owner, zoomEnabledObserver);
            AppStateViewModel.getInstance().durationMs.observe(owner, widthGrowObserver);
            AppStateViewModel.getInstance().positionMs.observe(owner, widthShrinkObserver);
            observing = true;
            // Reported only when registration actually happens.
            appSettings.setAnalysisScreen("album", AlbumBrowseFragment.class.getSimpleName());
        }
    }


    /**
     * Mode ON keeps the fast-scroll bar permanently visible and shows it at once; other modes let
     * it auto-hide.
     */
    public final void updateFastScroll(int it) {
        if (recyclerView instanceof FastScrollRecyclerView) {
            recyclerView.setAutoHideEnabled(
                    !(it == AutoMode.ON.getCode()));
            if (it == AutoMode.ON.getCode()) {
                recyclerView.showScrollbar();
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    public final void setupListeners(Bundle savedInstanceState) {
        // The sort must be read first because everything below depends on it.
        Bundle args = getArguments();
        if (args != null) {
            sort = EBrowseSort.fromValue(args.getInt("SORT_TYPE_KEY", -1));
        }

        startTime = SystemClock.elapsedRealtime();
        showIndex = viewModel.isRadioSort(sort);
        // The sort is cleared only on a fresh start, not when restoring from saved state.
        if (savedInstanceState == null) {
            viewModel.clearSort();
        }
        recyclerView.setOnScaleFinishListener(
                (it) -> onScaleFinished(it));
        recyclerView.setOnZoomingListener(
                (it) -> onZoomingChanged(it));

        updateFastScroll(
                ConfigManager.getInstance().getAppSettings().getIndexBar());

        // Waits for layout because the span calculation needs the list's measured width.
        UiUtils.runWhenLaidOut(recyclerView, () -> refreshListFromCache());
        recyclerView.setOnSizeChangeListener(
                (w, h, oldW, oldH) -> onSizeChanged(w, h, oldW, oldH));

        // Keeps scrollState current for refreshListSafely and the width handlers.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                Logger.debug(TAG, "onScrollStateChanged newState:" + newState);
                scrollState = newState;
            }
        });

        Context context = getContext();
        // Swipe navigation is set up only for the tablet UI and only for sorts that have a switch
        // bar: left goes forward, right goes back.
        if (ConfigManager.getInstance().getAppSettings().showTabletUI() && context != null &&
                viewModel.hasSwitchBar(sort)) {
            new SwipeTouchListener(context, recyclerView) {
                @Override
                public void onSwipeLeft() {
                    viewModel.navigateForward();
                }


                @Override
                public void onSwipeRight() {
                    viewModel.handleBack();
                }
            };
        }

        settingView.setOnClickListener(
                (it) -> onSettingClicked(it));
    }

    /**
     * Must run before initViewModel and setupListeners, which use these views.
     */
    public final void bindViews(View view) {
        this.recyclerView = view.findViewById(ViewIds.rv_list);
        this.loadingView = view.findViewById(ViewIds.pb_data);
        this.settingView = view.findViewById(ViewIds.tv_setting);
    }


    /**
     * Clamps to at least 1 column and stores the result in spanCount. Scale limits depend on the
     * measured width, so they are updated after layout.
     */
    public final void applySpanCount(int count) {
        final int span = Math.max(1, count);
        spanCount = span;
        if (recyclerView != null) {
            recyclerView.setSpanCount(span);
        }
        UiUtils.runWhenLaidOut(recyclerView, () -> updateScale(span));
    }


    /**
     * Returns 0 while the list is unmeasured and no span has been applied; updateList then skips
     * building the grid.
     */
    public final int getSpanCountOrDefault() {
        if (spanCount > 0) return spanCount;
        int width = recyclerView.getMeasuredWidth();
        return (width > 0) ? calculateSpanCount(width) : 0;
    }


    /**
     * Rounds width over cell width and caps it by the minimum-width count. Example: width 1080,
     * item width 300 gives 4, minimum width 200 gives 5, so 4 is returned.
     */
    public final int calculateSpanCount(int width) {
        float viewWidth = viewModel.getGridItemWidth();
        if (viewWidth == 0) {
            viewWidth = getResources().getDimension(Dimens.browse_grid_default_width);
        }
        int maxSpan = (int) ((float) width / viewWidth + 0.5f);
        float minWidth = getResources().getDimension(Dimens.browse_grid_min_width);
        int minSpan = (int) ((float) width / minWidth + 0.5);
        return Math.min(minSpan, maxSpan);
    }


    // Zooming in drops at least one column, zooming out adds at least one, capped by the minimum cell width.
    public final int calculateSpanCountForScale(float width, int currentSpan, float scale) {
        // Example: width 1000, 4 columns, scale 1.08 gives cells of 270 px and rounds back to 4,
        // which is outside the small dead band, so zooming in yields 3.
        float currentWidth = width / currentSpan * scale;
        int newSpan = (int) (width / currentWidth + 0.5);
        if (newSpan == currentSpan && scale < 1.05f && scale > 0.95f) {
            return currentSpan;
        }
        if (scale > 1f) {
            return Math.max(1, Math.min(newSpan, currentSpan - 1));
        } else if (scale < 1f) {
            float minWidth = getResources().getDimension(Dimens.browse_grid_min_width);
            int maxSpan = (int) (width / minWidth + 0.5);
            // Example: 4 columns, scale 0.9 gives 4 by rounding, which is raised to 5 and capped
            // by 1000/200 rounded, which is 5. This branch also applies the new span itself before
            // returning it.
            newSpan = Math.min(maxSpan, Math.max(newSpan, currentSpan + 1));
            applySpanCount(newSpan);
            return newSpan;
        }
        return currentSpan;
    }


    /**
     * Sets pinch limits for the current columns. Example: width 1000, 4 columns, minimum width 200
     * give max scale 4 and min scale 0.8, then scaling is enabled.
     */
    private void updateScale(int span) {
        int width = recyclerView.getMeasuredWidth();
        if (width == 0) return;
        float maxScale = (float) Math.max(1.5, span);
        float colWidth = width / (float) span;
        float minWidth = getResources().getDimension(Dimens.browse_grid_min_width);
        float minScale = Math.min(0.9f, minWidth / colWidth);
        recyclerView.setMaxScale(maxScale);
        recyclerView.setMinScale(minScale);
        recyclerView.setEnable(true);
    }

    /**
     * The view model is scoped to the activity, so other fragments of the same activity share it.
     * Observers are registered here only if the activity is already resumed.
     */
    public final void initViewModel() {
        ComponentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
            if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                registerObservers();
            }
        }
    }


    /**
     * Same steps as onListStateChanged, but applied to the list value already held, so the grid
     * can be filled without waiting for a new emission.
     */
    public final void refreshListFromCache() {
        ItemBatch batch = viewModel.listLive.getValue();
        if (batch != null && batch.sort == sort) {
            updateEmptyView(batch);
            updateList(batch.items, batch.loaded);
            UiUtils.enableFastScroll(recyclerView, batch, false, showIndex);
            batch.loaded = false;
        }
    }


    /**
     * Reuses the existing adapter unless the batch is marked loaded or no such adapter exists. In
     * that case a new adapter and grid layout are built, provided a context and a column count are
     * available.
     */
    public final void updateList(@NonNull ArrayList<MediaItem> items, boolean isOffLine) {
        ArrayList<MediaItem> copy;
        // Copied under the caller's list lock so the adapter gets a snapshot.
        synchronized (items) {
            copy = new ArrayList<>(items);
        }
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter instanceof MovableItemAdapter && !isOffLine) {
            if (sortChanging) {
                pendingAdapterUpdate = true;
            } else {
                ((MovableItemAdapter) currentAdapter).setItems(copy);
            }
        } else {
            Context context = getContext();
            int colCount = getSpanCountOrDefault();
            if (context != null && colCount != 0) {
                applySpanCount(colCount);
                layoutManager = new GridLayoutManager(context, spanCount);

                // A pending position from the view model wins. Otherwise the saved state for this
                // sort is restored once and removed so it is not applied again.
                int offset = viewModel.findPendingPosition(items);
                if (offset >= 0) {
                    layoutManager.scrollToPositionWithOffset(offset, 0);
                } else if (!copy.isEmpty()) {
                    Logger.debug(TAG, "Load list pos of:" + sort);
                    Parcelable state = viewModel.radioStates.get(sort);
                    if (state != null) {
                        layoutManager.onRestoreInstanceState(state);
                        viewModel.radioStates.remove(sort);
                    }
                }

                recyclerView.setAdapter(new MovableItemAdapter<>(
                        copy, new BrowseViewHolder.Factory(context, viewModel, sort)));
                recyclerView.setLayoutManager(layoutManager);
            }
        }

        // An empty RADIO list shows the settings entry; every other case hides it.
        if (copy.isEmpty() && sort == EBrowseSort.RADIO) {
            settingView.setVisibility(View.VISIBLE);
        } else {
            settingView.setVisibility(View.GONE);
        }
    }


    public final void updateEmptyView(ItemBatch batch) {
        // INVISIBLE rather than GONE keeps the progress view's space in the layout.
        boolean shouldShow = !batch.reversed && batch.items.isEmpty() && viewModel.isSortAvailable(sort);
        loadingView.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_browse_album, container, false);
        bindViews(view);
        initViewModel();
        setupListeners(savedInstanceState);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterObservers();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Lets the view model ask for the first visible item only while the fragment is resumed.
        viewModel.setBrowseCallback(currentItemSupplier);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Swapped for a supplier that always returns null while paused. The scroll state is then
        // saved per sort for updateList to restore.
        viewModel.setBrowseCallback(() -> null);
        try {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                Logger.debug(TAG, "Save list pos of:" + sort);
                viewModel.radioStates.put(
                        sort, recyclerView.getLayoutManager().onSaveInstanceState());
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.toString());
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position as in onPause, then clears the sort and hides sort keys as part of
        // saving state.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            Logger.debug(TAG, "Save list pos of:" + sort);
            viewModel.radioStates.put(
                    sort, recyclerView.getLayoutManager().onSaveInstanceState());
            viewModel.clearSort();
            viewModel.setShowSortKey(false);
        }
    }

}
