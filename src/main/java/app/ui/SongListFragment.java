/*
 * Shows one sort's list of media items in a RecyclerView and keeps it in step with an
 * activity-scoped BrowseViewModel, a fragment-scoped ListViewModel and LiveData from the app
 * settings. A batch from the shared listLive goes through applyState into the ListViewModel. Its
 * batchLive then reaches applyBrowseState, which updates the empty view, the adapter and fast
 * scroll. Both steps drop batches whose sort differs from sortType. While the shared sort key
 * equals sortType, the sorting flag holds adapter work back in pendingApply or pendingRefresh, and
 * onSortChanged replays that work once the key moves on.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse2.BrowseSongViewHolder;
import app.browse2.BrowseViewHolder2;
import app.browse3.BrowseViewModel;
import app.browse3.ListViewModel;
import app.data.AutoMode;
import app.data.Builder;
import app.data.ToggleListener;
import app.history.AppSettings;
import app.library.model.AlbumListRequest;
import app.library.model.AlbumRecord;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistItem;
import app.log.Logger;
import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.ui2.ScrollControlledRecyclerView;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Implements ToggleListener: onOn detaches every observer while the view stays alive, and onOff
 * attaches them again.
 */
public class SongListFragment extends Fragment implements ToggleListener {
    public static final String TAG = SongListFragment.class.getName();

    /**
     * Argument key for the sort's int value. newInstance leaves it unset for a null type, and
     * setupRecyclerView then reads -1.
     */
    private static final String SORT_TYPE_KEY = "SORT_TYPE_KEY";

    public RecyclerView recyclerView;
    public BrowseViewModel viewModel;
    public ListViewModel listViewModel;
    public EBrowseSort sortType;
    public View emptyView;
    /**
     * Last value seen from radioListUpdated. It starts at 0, so a first posted value of 0 does not
     * call refreshRadio.
     */
    public int lastValue;
    /**
     * Latest scroll state, written by the listener added in setupRecyclerView and read by
     * runRefresh.
     */
    public int scrollState;
    /**
     * Set from isRadioSort in setupRecyclerView and passed on to UiUtils.enableFastScroll on every
     * batch apply.
     */
    public boolean highlight;
    /**
     * Stops registerObservers from attaching the observers twice, and lets unregisterObservers
     * skip when none are attached.
     */
    public boolean observing;
    /**
     * True while the shared sort key equals sortType. During that time refreshAdapter and
     * updateAdapter record their work in the pending flags instead of doing it.
     */
    public boolean sorting;
    /**
     * Set when updateAdapter skipped setItems during sorting; onSortChanged then calls
     * applyPendingState.
     */
    public boolean pendingApply;
    /**
     * Set when refreshAdapter was skipped during sorting; onSortChanged replays it only when
     * pendingApply is not also set.
     */
    public boolean pendingRefresh;
    /**
     * True from the moment updateAdapter restores a saved scroll state until clearSavedScroll runs
     * or a newer state is saved. While it is true, clearSavedScroll may drop the saved state.
     */
    public boolean restorePending;
    /**
     * A single Runnable instance, so that removeCallbacks in postRefresh and refreshAdapter can
     * cancel an earlier post of the same task.
     */
    public Runnable refreshTask = this::runRefresh;

    /**
     * Handed to the shared model in onResume and replaced by a provider that returns null in
     * onPause.
     */
    public final Builder<MediaItem> firstVisibleItemProvider = this::findFirstVisibleItem;


    /**
     * Each observer is held in a final field so that the instance given to observe is the same one
     * later given to removeObserver. refreshObserver and refreshIntObserver each serve two
     * LiveData.
     */
    public final Observer<Boolean> refreshObserver = value -> onRefreshFlag(value);

    public final Observer<Integer> refreshIntObserver = value -> onRefreshInt(value);

    public final Observer<Integer> columnCountObserver = value -> onColumnCountChanged(value);

    public final Observer<Integer> sortOptionObserver = value -> onSortOptionChanged(value);

    public final Observer<Integer> indexBarObserver = value -> onIndexBarChanged(value);

    public final Observer<String> filterOnObserver = value -> onFilterOn(value);

    public final Observer<String> filterOffObserver = value -> onFilterOff(value);

    public final Observer<ItemBatch> browseStateObserver = value -> applyState(value);

    public final Observer<MediaItem> itemRemovedObserver = value -> onItemRemoved(value);

    public final Observer<HashMap> mapObserver = value -> onMapChanged(value);

    public final Observer<MediaItem> itemSelectedObserver = value -> onItemSelected(value);

    public final Observer<Integer> positionObserver = value -> onPositionChanged(value);

    public final Observer<Integer> scrollToObserver = value -> scrollToIndex(value);

    public final Observer<Boolean> scrollTopObserver = value -> scrollToTop(value);

    public final Observer<ItemBatch> stateRefreshObserver = value -> applyBrowseState(value);

    public final Observer<EBrowseSort> sortChangeObserver = value -> onSortChanged(value);

    public final Observer<Boolean> scrollEnabledObserver = value -> setScrollEnabled(value);

    /**
     * Forwards a batch from the shared listLive into this fragment's ListViewModel only when the
     * batch belongs to this sort, since listLive comes from the activity-scoped model.
     */
    private void applyState(ItemBatch value) {
        if (value == null) {
            return;
        }
        if (value.sort != sortType) {
            return;
        }
        listViewModel.applyBatch(value);
    }

    /**
     * Schedules a refresh 300 ms later when the removed item is in the current batch's items or
     * pending list. Each list is read under its own monitor, in the same way as the other readers
     * of these lists.
     */
    private void onItemRemoved(MediaItem value) {
        if (value == null) {
            return;
        }
        ItemBatch batch = listViewModel.batchLive.getValue();
        if (batch != null) {
            boolean refresh = false;
            synchronized (batch.items) {
                if (batch.items.contains(value)) {
                    refresh = true;
                }
            }
            synchronized (batch.pending) {
                if (batch.pending.contains(value)) {
                    refresh = true;
                }
            }
            if (refresh) {
                postRefresh(300L);
            }
        }
        // Resets itemLive to null so the same removal is not delivered again when an observer
        // reattaches, because LiveData hands its last value to new observers.
        viewModel.itemLive.postValue(null);
    }

    private void onMapChanged(HashMap value) {
        if (value != null) {
            refreshAdapter();
        }
    }

    private void onItemSelected(MediaItem value) {
        listViewModel.selectItem(value);
    }

    private void onPositionChanged(Integer value) {
        listViewModel.setPosition(value);
    }

    /**
     * Jumps to a position posted on positionLive. When shouldOffset is true,
     * scrollToPositionWithOffset(value, 0) puts the item at the top edge; otherwise
     * scrollToPosition only scrolls as far as needed to show it.
     */
    private void scrollToIndex(Integer value) {
        if (value != null) {
            if(recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    boolean isGrid = listViewModel.shouldOffset(this.sortType);
                    if (isGrid) {
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(value, 0);
                    } else {
                        ((LinearLayoutManager) layoutManager).scrollToPosition(value);
                    }
                }
            }
        }
        // The adapter is refreshed even when value is null or no view is bound.
        refreshAdapter();
    }

    private void scrollToTop(Boolean value) {
        if (value != null) {
            if(recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
                }
            }
            // Resets refreshLive to null after the jump; the null check above keeps a reattached
            // observer from scrolling to the top again.
            viewModel.refreshLive.postValue(null);
        }
    }

    /**
     * Runs for every batch posted to the ListViewModel's batchLive. It shows or hides the empty
     * view, hands the pending items to updateAdapter, then sets up fast scroll.
     */
    private void applyBrowseState(ItemBatch value) {
        if (value == null) {
            return;
        }
        if (value.sort != sortType) {
            return;
        }
        updateEmptyView(value);
        updateAdapter(value.pending, value.loaded);
        UiUtils.enableFastScroll(recyclerView, value, true, highlight);
        // loaded is cleared after use, so a later apply of the same batch passes reload false to
        // updateAdapter and does not force a rebuild.
        value.loaded = false;
        // Called only after the empty view, adapter and fast scroll have been set up from this
        // batch.
        listViewModel.clearPending();
    }

    /**
     * Example: with sortType X, a key of X sets sorting. A later key Y clears it, runs a deferred
     * apply if one was recorded or else a deferred refresh, and then resets both flags.
     */
    private void onSortChanged(EBrowseSort value) {
        if (value == sortType) sorting = true;
        else {
            sorting = false;
            if (pendingApply) {
                applyPendingState();
            } else if (pendingRefresh) {
                refreshAdapter();
            }
            pendingApply = pendingRefresh = false;
        }
    }

    private void setScrollEnabled(Boolean value) {
        if(recyclerView instanceof ScrollControlledRecyclerView) {
            ScrollControlledRecyclerView spr = (ScrollControlledRecyclerView) recyclerView;
            // Only TRUE locks scrolling; anything else, null included, unlocks it.
            spr.setTouchLocked(value == Boolean.TRUE);
        }
    }

    /**
     * Maps the first visible adapter position onto a copy of the batch's pending list, taken under
     * its lock. Returns null when there is no batch or LinearLayoutManager, or when the position
     * is out of range, such as -1 on an empty list.
     */
    private MediaItem findFirstVisibleItem() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            int pos = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            ItemBatch batch = listViewModel.batchLive.getValue();
            if (batch != null) {
                ArrayList<MediaItem> items;
                synchronized (batch.pending) {
                    items = new ArrayList<>(batch.pending);
                }
                if (pos >= 0 && pos < items.size()) {
                    return items.get(pos);
                }
            }
        }
        return null;
    }

    private void onRefreshFlag(Boolean value) {
        if (value != null) {
            refreshAdapter();
        }
    }

    private void onRefreshInt(Integer value) {
        if (value != null) {
            refreshAdapter();
        }
    }

    /**
     * Calls refreshRadio only when the value differs from the last one seen, so repeated equal
     * posts and redelivery on reattach do nothing.
     */
    private void onColumnCountChanged(Integer value) {
        if (value != null) {
            if (value != lastValue) {
                lastValue = value;
                viewModel.refreshRadio();
            }
        }
    }

    /**
     * Passes the new option to the shared model along with this fragment's sort.
     */
    private void onSortOptionChanged(Integer value) {
        if (value != null) {
            viewModel.onSortUpdated(sortType, value);
        }
    }

    private void onIndexBarChanged(Integer value) {
        if (value != null) {
            updateFastScroll(value);
        }
    }

    /**
     * Reloads this sort only when it is not a searchable list; the posted string itself is
     * ignored.
     */
    private void onFilterOn(String value) {
        if (!viewModel.isSortSearchableList(sortType)) {
            viewModel.loadSort(sortType);
        }
    }

    /**
     * The inverse of onFilterOn: reloads only when this sort is a searchable list.
     */
    private void onFilterOff(String value) {
        if (viewModel.isSortSearchableList(sortType)) {
            viewModel.loadSort(sortType);
        }
    }

    /**
     * Runs one second after a saved scroll state was restored and removes that state from
     * listStates, so a later rebuild does not restore it again. It does nothing if onPause or
     * onSaveInstanceState saved a newer state in the meantime, because both clear restorePending.
     */
    private void clearSavedScroll() {
        if (restorePending) {
            viewModel.listStates.remove(sortType);
            restorePending = false;
        }
    }

    /**
     * A null type stores no argument, so setupRecyclerView passes -1 to fromValue.
     */
    public static SongListFragment newInstance(EBrowseSort type) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        if (type != null) {
            args.putInt(SORT_TYPE_KEY, type.getValue());
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void runRefresh() {
        // postpone the refresh while the list is still settling
        if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            postRefresh(200L);
            return;
        }
        // Runs from the view's message queue, so a failure is logged here rather than thrown.
        try {
            refreshAdapter();
        } catch (Exception ex) {
            Logger.warn(TAG, ex.toString());
        }
    }

    /**
     * Redraws every row. While sorting, it only sets pendingRefresh. Any posted refreshTask is
     * cancelled first, since this refresh already covers it.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshAdapter() {
        if (sorting) {
            pendingRefresh = true;
            return;
        }
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                try {
                    recyclerView.removeCallbacks(refreshTask);
                } catch (Exception ex) {
                    Logger.warn(TAG, ex.toString());
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Debounces refreshes. Each call removes the earlier post, so several calls within the delay
     * produce one refresh, run delay ms after the last call. Does nothing before the view is
     * bound.
     */
    public final void postRefresh(long delay) {
        if(recyclerView != null){
            try {
                recyclerView.removeCallbacks(refreshTask);
            } catch (Exception ex) {
                Logger.warn(TAG, ex.toString());
            }
            recyclerView.postDelayed(refreshTask, delay);
        }
    }

    /**
     * Attaches every observer with the view's lifecycle owner, so LiveData drops them when the
     * view is destroyed. It needs a live view, because getViewLifecycleOwner throws
     * IllegalStateException without one, which onOff catches.
     */
    public final void registerObservers() {
        if (observing) {
            return;
        }
        LifecycleOwner owner = getViewLifecycleOwner();
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.artworkShadowLive.observe(owner, refreshObserver);
        settings.browseDirectPlayLive.observe(owner, refreshObserver);
        settings.artworkAlignmentLive.observe(owner, refreshIntObserver);
        settings.steamIconLocationLive.observe(owner, refreshIntObserver);
        settings.radioListUpdated.observe(owner, columnCountObserver);
        settings.artistSecondarySortLive.observe(owner, sortOptionObserver);
        settings.indexBarLive.observe(owner, indexBarObserver);
        viewModel.keyLive.observe(owner, filterOnObserver);
        viewModel.uuidLive.observe(owner, filterOffObserver);
        viewModel.listLive.observe(owner, browseStateObserver);
        viewModel.itemLive.observe(owner, itemRemovedObserver);
        viewModel.selectionLive.observe(owner, mapObserver);
        viewModel.focusLive.observe(owner, itemSelectedObserver);
        viewModel.scrollLive.observe(owner, positionObserver);
        viewModel.refreshLive.observe(owner, scrollTopObserver);
        viewModel.sortKeyLive.observe(owner, sortChangeObserver);
        listViewModel.batchLive.observe(owner, stateRefreshObserver);
        listViewModel.positionLive.observe(owner, scrollToObserver);
        AppStateViewModel.getInstance().isHighlighted.observe(owner, scrollEnabledObserver);
        // Set before the screen report below, so a failure there cannot lead to a second
        // registration.
        observing = true;
        settings.setAnalysisScreen("all_song", SongListFragment.class.getSimpleName());
    }

    /**
     * Removes exactly the instances that registerObservers added. This is needed for onOn, which
     * detaches while the view is still alive and its owner would not drop them.
     */
    public final void unregisterObservers() {
        if (observing) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            settings.artworkShadowLive.removeObserver(refreshObserver);
            settings.browseDirectPlayLive.removeObserver(refreshObserver);
            settings.artworkAlignmentLive.removeObserver(refreshIntObserver);
            settings.steamIconLocationLive.removeObserver(refreshIntObserver);
            settings.radioListUpdated.removeObserver(columnCountObserver);
            settings.artistSecondarySortLive.removeObserver(sortOptionObserver);
            settings.indexBarLive.removeObserver(indexBarObserver);
            viewModel.keyLive.removeObserver(filterOnObserver);
            viewModel.uuidLive.removeObserver(filterOffObserver);
            viewModel.listLive.removeObserver(browseStateObserver);
            viewModel.itemLive.removeObserver(itemRemovedObserver);
            viewModel.selectionLive.removeObserver(mapObserver);
            viewModel.focusLive.removeObserver(itemSelectedObserver);
            viewModel.scrollLive.removeObserver(positionObserver);
            viewModel.refreshLive.removeObserver(scrollTopObserver);
            viewModel.sortKeyLive.removeObserver(sortChangeObserver);
            listViewModel.batchLive.removeObserver(stateRefreshObserver);
            listViewModel.positionLive.removeObserver(scrollToObserver);
            AppStateViewModel.getInstance().isHighlighted.removeObserver(scrollEnabledObserver);
            observing = false;
        }
    }

    /**
     * Example: a value equal to AutoMode.ON's code turns auto-hide off and shows the scrollbar at
     * once; any other value lets the scrollbar hide itself.
     */
    public final void updateFastScroll(int value) {
        if (recyclerView instanceof FastScrollRecyclerView) {
            ((FastScrollRecyclerView) recyclerView).setAutoHideEnabled(
                    value != AutoMode.ON.getCode());
            if (value == AutoMode.ON.getCode()) {
                ((FastScrollRecyclerView) recyclerView).showScrollbar();
            }
        }
    }

    /**
     * BrowseViewModel is scoped to the activity and shared through it, while ListViewModel is
     * scoped to this fragment. Observers are attached here only if the activity is already
     * resumed; otherwise onOff is what attaches them.
     */
    public final void initViewModels() {
        ComponentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
            listViewModel = new ViewModelProvider(this).get(ListViewModel.class);
            if(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                registerObservers();
            }
        }
    }

    @Override
    public void onOn() {
        unregisterObservers();
    }


    /**
     * Replays a deferred apply from the ListViewModel's current batch, with the same sort check
     * and steps as applyBrowseState.
     */
    public final void applyPendingState() {
        ItemBatch value = listViewModel.batchLive.getValue();
        if (value == null) {
            return;
        }
        if (value.sort != sortType) {
            return;
        }
        updateEmptyView(value);
        updateAdapter(value.pending, value.loaded);
        UiUtils.enableFastScroll(recyclerView, value, true, highlight);
        value.loaded = false;
        listViewModel.clearPending();
    }

    @Override
    public void onOff() {
        try {
            registerObservers();
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.toString());
        }
    }

    /**
     * Works on a copy of items taken under its lock. With an existing MovableItemAdapter and
     * reload false, the items are swapped in place, or deferred through pendingApply while
     * sorting. In every other case a new MultiTypeAdapter and layout manager are built.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final void updateAdapter(@NonNull ArrayList<MediaItem> items, boolean reload) {
        ArrayList<MediaItem> copy;
        synchronized (items) {
            copy = new ArrayList<>(items);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof MovableItemAdapter && !reload) {
            if (sorting) {
                pendingApply = true;
            } else {
                ((MovableItemAdapter) adapter).setItems(copy);
            }
        } else {
            Context context = getContext();
            if (context != null) {
                // Keys are item classes mapped to view holder factories; the three listed classes
                // share one factory instance.
                LinkedHashMap map = new LinkedHashMap<>();
                BrowseViewHolder2.BrowseViewHolderFactory browse2 = new BrowseViewHolder2.BrowseViewHolderFactory(
                        context, viewModel, sortType);
                map.put(PlaylistItem.class, browse2);
                map.put(AlbumRecord.class, browse2);
                map.put(AlbumListRequest.class, browse2);
                // any other item type is shown as a song row
                map.put(null, new BrowseSongViewHolder.BrowseSongHolderFactory(
                        context, viewModel, sortType));
                LinearLayoutManager lm = new LinearLayoutManager(context);
                // Scroll target order: a pending position from the shared model comes first.
                // Otherwise, for a non-empty list, this sort's saved state is restored and cleared
                // one second later by clearSavedScroll.
                int index = viewModel.findPendingPosition(items);
                if (index >= 0) {
                    lm.scrollToPositionWithOffset(index, 0);
                } else if (!copy.isEmpty()) {
                    Parcelable state = viewModel.listStates.get(sortType);
                    if (state != null) {
                        lm.onRestoreInstanceState(state);
                        restorePending = true;
                        recyclerView.postDelayed(this::clearSavedScroll, 1000L);
                    }
                }
                MultiTypeAdapter a = new MultiTypeAdapter(copy, map);
                // The layout manager is set after the adapter, with its start position already
                // applied.
                recyclerView.setAdapter(a);
                recyclerView.setLayoutManager(lm);
            }
        }
    }

    /**
     * Shows emptyView only when the batch is not reversed, has no pending items and the sort is
     * available. Otherwise it is INVISIBLE, so it keeps its layout space.
     */
    public final void updateEmptyView(ItemBatch value) {
        boolean visible = !value.reversed && value.pending.isEmpty() &&
                viewModel.isSortAvailable(sortType);
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Order matters: bindViews must set recyclerView and initViewModels must set viewModel before
     * setupRecyclerView uses both.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_browse_list,
                container, false);
        bindViews(view);
        initViewModels();
        setupRecyclerView(savedInstanceState);
        return view;
    }

    /**
     * Clears the observing flag as well, so the next view can register again; LiveData alone would
     * drop the observers but leave the flag set.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterObservers();
    }

    /**
     * Lets the shared model query this list's first visible item only while the fragment is
     * resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.setBrowseCallback(firstVisibleItemProvider);
    }

    /**
     * Swaps in a provider that returns null, then saves this sort's scroll state. restorePending
     * is cleared first so that a pending clearSavedScroll keeps the new state.
     */
    @Override
    public void onPause() {
        super.onPause();
        viewModel.setBrowseCallback(() -> null);
        try {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                restorePending = false;
                viewModel.listStates.put(sortType, recyclerView.getLayoutManager().onSaveInstanceState());
            }
        } catch (Exception ex) {
            Logger.warn(TAG, ex.toString());
        }
    }

    /**
     * Saves the scroll state again at the moment the fragment state is saved, with the same
     * restorePending reset as onPause.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            restorePending = false;
            viewModel.listStates.put(sortType, recyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    /**
     * Reads sortType from the arguments before highlight and the rest depend on it; a missing key
     * gives fromValue(-1).
     */
    public final void setupRecyclerView(Bundle savedInstanceState) {
        if (getArguments() != null) {
            sortType = EBrowseSort.fromValue(getArguments().getInt(SORT_TYPE_KEY, -1));
        }
        highlight = viewModel.isRadioSort(sortType);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }
        });
        // Only a fresh creation clears the shared sort; after a recreation the existing state is
        // kept.
        if (savedInstanceState == null) {
            viewModel.clearSort();
        }
        updateFastScroll(ConfigManager.getInstance().getAppSettings().getIndexBar());
    }

    public final void bindViews(View view) {
        recyclerView = view.findViewById(ViewIds.rv_list);
        emptyView = view.findViewById(ViewIds.pb_data);
    }
}
