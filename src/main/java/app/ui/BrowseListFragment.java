/*
 * Shows the browse list for one EBrowseSort in a RecyclerView, filled from the batch that the
 * activity-wide BrowseViewModel publishes on listLive. onCreateView runs three steps in order: it
 * binds the views, gets the view model, then sets up the list, and setup reads the sort from the
 * fragment arguments. Every observer ends in one of three calls: notifyAdapterChanged,
 * updateAdapter (through applyBrowseState or applyLoadedState), or a direct scroll. The fragment
 * saves each list's layout state into viewModel.gridStates, keyed by sort, when it pauses or saves
 * state. A new adapter restores that state once, and clearSavedPosition drops the entry a second
 * later unless it has been saved again.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BaseBundle;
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

import app.log.UiUtils;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.browse2.BrowseViewHolder3;

import app.data.AutoMode;
import app.data.Builder;
import app.data.ToggleListener;

import app.library.model.ItemBatch;
import app.library.model.MediaItem;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import app.history.AppSettings;

import app.browse3.BrowseViewModel;

import app.ui2.ScrollControlledRecyclerView;
import app.ui2.SwipeTouchListener;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One list per EBrowseSort, all sharing the activity's BrowseViewModel. Observers are attached on
 * onOff, or at creation if the activity is already resumed, and detached on onOn or when the view
 * is destroyed. While sortKeyLive equals this fragment's sort, adapter refreshes and updates
 * are held back and replayed later.
 */
public class BrowseListFragment extends Fragment implements ToggleListener {
    /**
     * The log tag for every Logger.warn call in this class.
     */
    public static final String TAG = BrowseListFragment.class.getName();
    /**
     * Holds the sort's int value in the arguments. newInstance writes it and setupView reads it
     * back, falling back to -1 when it is absent.
     */
    private static final String SORT_TYPE_KEY = "SORT_TYPE_KEY";

    /**
     * The last state reported by the scroll listener. refreshIfIdle checks it for
     * SCROLL_STATE_SETTLING.
     */
    public int scrollState = 0;
    /**
     * The last index received from radioListUpdated. It starts at 0, so a first value of 0 does
     * not call refreshRadio.
     */
    public int lastIndex = 0;
    /**
     * Set from isRadioSort(sort) and passed on to every UiUtils.enableFastScroll call.
     */
    public boolean fastScrollable;
    /**
     * Makes attachObservers and detachObservers idempotent, so each observer is registered at most
     * once and removed only after it was added.
     */
    public boolean observing;
    /**
     * Set when an in-place item update arrives while suspended. onSortChanged replays it through
     * applyBrowseState.
     */
    public boolean pendingUpdate;
    /**
     * Set when an adapter refresh is requested while suspended. It is replayed only if no
     * pendingUpdate is waiting.
     */
    public boolean pendingRefresh;
    /**
     * True while sortKeyLive holds this fragment's sort. Checked first by notifyAdapterChanged and
     * by the in-place branch of updateAdapter.
     */
    public boolean suspended;
    /**
     * True between restoring a saved layout state and either the delayed clearSavedPosition or a
     * fresh save. While it is true, clearSavedPosition removes the gridStates entry.
     */
    public boolean restorePending;

    public BrowseViewModel viewModel;
    public RecyclerView recyclerView;
    public View progressView;
    public View settingView;
    public EBrowseSort sort;

    public static BrowseListFragment newInstance(EBrowseSort sort) {
        BrowseListFragment fragment = new BrowseListFragment();
        Bundle bundle = new Bundle();

        // A null sort writes no key, so setupView later passes -1 to EBrowseSort.fromValue.
        if (sort != null) {
            bundle.putInt(SORT_TYPE_KEY, sort.getValue());
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.fragment_browse_list, container, false);
        // Views are bound first because setupView and the observers use them. The view model must
        // exist before setupView, which calls into it right away.
        bindViews(root);
        initViewModel();
        setupView(savedInstanceState);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing observing here lets the next view's attachObservers register everything again.
        // Otherwise the flag would stay true and the new view would get no updates.
        detachObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the view model ask for the first visible item of this list while it is resumed.
        viewModel.setBrowseCallback(firstVisibleItemSupplier);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, the view model gets a supplier that always answers null instead of an item
        // from this list.
        viewModel.setBrowseCallback(() -> null);

        try {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                // Clearing the flag first stops a clearSavedPosition that is already posted from
                // deleting the state saved on the next line.
                restorePending = false;
                viewModel.gridStates.put(sort, recyclerView.getLayoutManager().onSaveInstanceState());
            }
        } catch (Exception ex) {
            // A failure while saving the position is only logged, so the pause still completes.
            Logger.warn(TAG, ex.toString());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Same save as in onPause, so a state save without a pause also records the current
            // position.
            restorePending = false;
            viewModel.gridStates.put(sort, recyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onOn() {
        // Being switched on stops all updates to this list.
        detachObservers();
    }

    @Override
    public void onOff() {
        try {
            // getViewLifecycleOwner throws IllegalStateException when the fragment has no view.
            // That case is logged rather than thrown.
            attachObservers();
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.toString());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupView(Bundle savedInstanceState) {
        BaseBundle bundle = getArguments();

        // Without arguments, sort keeps the value it already had, which is null on a new instance.
        if (bundle != null) {
            sort = EBrowseSort.fromValue(bundle.getInt(SORT_TYPE_KEY, -1));
        }

        fastScrollable = viewModel.isRadioSort(sort);

        // Only the scroll state is recorded here. refreshIfIdle reads it to avoid refreshing
        // mid-settle.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }
        });

        // clearSort runs only on a fresh creation. A fragment recreated from saved state keeps the
        // view model's sort state.
        if (savedInstanceState == null) {
            viewModel.clearSort();
        }

        // Applies the current index-bar setting now. Later changes come through indexBarObserver.
        applyIndexBar(ConfigManager.getInstance().getAppSettings().getIndexBar());
        // Shows whatever batch listLive already holds, but only if it belongs to this sort.
        applyBrowseState();

        Context context = getContext();

        // Swipe navigation is set up only with the tablet UI, a context and a sort that has a
        // switch bar. A left swipe goes forward and a right swipe goes back.
        if (ConfigManager.getInstance().getAppSettings().showTabletUI() && context != null && viewModel.hasSwitchBar(sort)) {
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

        // The setting view is made visible only for an empty RADIO list, so this click only
        // happens there.
        settingView.setOnClickListener(this::onSettingClicked);
    }

    public final void initViewModel() {
        ComponentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null) {
            // ViewModelProvider on the activity returns the same BrowseViewModel to every fragment
            // of that activity. That is why listLive and gridStates are shared across sorts and
            // checked against sort.
            viewModel = new ViewModelProvider(fragmentActivity).get(BrowseViewModel.class);

            if (fragmentActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                attachObservers();
            }
        }
    }

    public final void bindViews(View root) {
        recyclerView = root.findViewById(ViewIds.rv_list);
        progressView = root.findViewById(ViewIds.pb_data);
        settingView = root.findViewById(ViewIds.tv_setting);
    }

    /**
     * One shared instance, so removeCallbacks in scheduleRefresh and notifyAdapterChanged can
     * cancel a refresh that is already posted.
     */
    public Runnable refreshRunnable = () -> refreshIfIdle();

    private void refreshIfIdle() {
        // Postpone the refresh while the list is still settling
        if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            // Retries every 200 ms until the scroll state is no longer SETTLING.
            scheduleRefresh(200);
        } else {
            try {
                notifyAdapterChanged();
            } catch (Exception ex) {
                Logger.warn(TAG, ex.toString());
            }
        }
    }

    /**
     * Maps the first visible position into pending when it has items, and into items otherwise.
     * This is the same choice applyBrowseState makes, so the index matches the rows on screen.
     * Each list is copied under its own lock. The result is null when there is no
     * LinearLayoutManager or no batch, or when the position is out of range; for example, -1 is
     * returned when nothing is visible.
     */
    private MediaItem getFirstVisibleItem() {
        MediaItem mediaItem = null;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            int firstPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            ItemBatch itemBatch = viewModel.listLive.getValue();

            if (itemBatch != null) {
                ArrayList<MediaItem> contentItems = null;

                synchronized (itemBatch.pending) {
                    if (!itemBatch.pending.isEmpty()) {
                        contentItems = new ArrayList<>(itemBatch.pending);
                    }
                }

                synchronized (itemBatch.items) {
                    if (contentItems == null) {
                        contentItems = new ArrayList<>(itemBatch.items);
                    }
                }

                if (firstPosition >= 0 && firstPosition < contentItems.size()) {
                    mediaItem = contentItems.get(firstPosition);
                }
            }
        }

        return mediaItem;
    }


    /**
     * Handed to the view model in onResume.
     */
    public final Builder<MediaItem> firstVisibleItemSupplier = () -> getFirstVisibleItem();

    /**
     * Shared by the artwork-shadow and direct-play settings. Any non-null value rebinds all rows.
     */
    public final Observer<Boolean> displayOptionObserver = flag -> onFlagChanged(flag);

    private void onFlagChanged(Boolean flag) {
        if (flag != null) {
            notifyAdapterChanged();
        }
    }

    /**
     * Shared by two layout settings. The count itself is unused; any non-null value only triggers
     * a rebind.
     */
    public final Observer<Integer> alignmentObserver = count -> onCountChanged(count);

    private void onCountChanged(Integer count) {
        if (count != null) {
            notifyAdapterChanged();
        }
    }

    public final Observer<Integer> radioListObserver = index -> onSortIndexChanged(index);

    /**
     * With lastIndex at 3, a value of 3 does nothing, while 5 stores 5 and calls refreshRadio
     * once.
     */
    private void onSortIndexChanged(Integer index) {
        if (index != null && index != lastIndex) {
            lastIndex = index;
            viewModel.refreshRadio();
        }
    }

    public final Observer<Integer> secondarySortObserver = value -> onSortValueChanged(value);

    /**
     * Forwards the new secondary-sort value along with this list's sort.
     */
    private void onSortValueChanged(Integer value) {
        if (value != null) {
            viewModel.onSortUpdated(sort, value);
        }
    }

    public final Observer<Integer> indexBarObserver = indexBar -> onIndexBarChanged(indexBar);

    private void onIndexBarChanged(Integer indexBar) {
        if (indexBar != null) {
            applyIndexBar(indexBar);
        }
    }

    public final Observer<String> titleObserver = title -> onTitleChanged(title);

    /**
     * A change of keyLive reloads only lists whose sort is not searchable, and the title value is
     * ignored. filterObserver covers the searchable lists.
     */
    private void onTitleChanged(String title) {
        if (!viewModel.isSortSearchableList(sort)) {
            viewModel.loadSort(sort);
        }
    }

    public final Observer<String> filterObserver = letter -> onLetterChanged(letter);

    /**
     * A change of uuidLive reloads only searchable lists. Together with titleObserver, each sort
     * reacts to exactly one of the two.
     */
    private void onLetterChanged(String letter) {
        if (viewModel.isSortSearchableList(sort)) {
            viewModel.loadSort(sort);
        }
    }

    public final Observer<ItemBatch> browseStateObserver = itemBatch -> applyLoadedState(itemBatch);

    /**
     * Batches for other sorts are ignored because every list observes the same listLive. The
     * loaded flag, passed as isUpdate, forces a new adapter. Resetting it afterwards means
     * LiveData re-delivering the same batch to a re-attached observer only updates the items in
     * place.
     */
    private void applyLoadedState(ItemBatch itemBatch) {
        if (itemBatch != null && itemBatch.sort == sort) {
            updateEmptyView(itemBatch);

            if (!itemBatch.pending.isEmpty()) {
                updateAdapter(itemBatch.pending, itemBatch.loaded);
                UiUtils.enableFastScroll(recyclerView, itemBatch, true, fastScrollable);
            } else {
                updateAdapter(itemBatch.items, itemBatch.loaded);
                UiUtils.enableFastScroll(recyclerView, itemBatch, false, fastScrollable);
            }

            itemBatch.loaded = false;
        }
    }

    public final Observer<MediaItem> currentItemObserver = item -> onCurrentItemChanged(item);

    /**
     * The refresh is scheduled only when the item is in items or pending. A refresh scheduled
     * within 100 ms of another replaces it. itemLive is posted null whenever a non-null item
     * arrives, and this method ignores that null.
     */
    private void onCurrentItemChanged(MediaItem item) {
        if (item != null) {
            ItemBatch itemBatch = viewModel.listLive.getValue();

            if (itemBatch != null) {
                boolean exists = false;

                synchronized (itemBatch.items) {
                    exists = exists || itemBatch.items.contains(item);
                }

                synchronized (itemBatch.pending) {
                    exists = exists | itemBatch.pending.contains(item);
                }

                if (exists) {
                    scheduleRefresh(100);
                }
            }

            viewModel.itemLive.postValue(null);
        }
    }


    public final Observer<HashMap> sortMapObserver = map -> onSortMapChanged(map);

    /**
     * Any non-null selection map rebinds all rows.
     */
    private void onSortMapChanged(HashMap map) {
        if (map != null) {
            notifyAdapterChanged();
        }
    }

    public final Observer<Integer> scrollPositionObserver = index -> onScrollPositionChanged(index);

    /**
     * If visible rows are 10 to 20, position 15 uses scrollToPosition, while 40 uses
     * scrollToPositionWithOffset(40, 0) and lands at the top. notifyAdapterChanged runs even for a
     * null position or a missing view.
     */
    private void onScrollPositionChanged(Integer position) {
        if (position != null && recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (layoutManager != null) {
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                    if (position >= linearLayoutManager.findFirstVisibleItemPosition() && position <= linearLayoutManager.findLastVisibleItemPosition()) {
                        linearLayoutManager.scrollToPosition(position);
                    } else {
                        linearLayoutManager.scrollToPositionWithOffset(position, 0);
                    }
                } else {
                    layoutManager.scrollToPosition(position);
                }
            }
        }

        notifyAdapterChanged();
    }

    public final Observer<Boolean> scrollToTopObserver = flag -> onScrollToTop(flag);

    /**
     * Any non-null value jumps to the first row. Posting null back consumes the event, and this
     * observer ignores that null.
     */
    private void onScrollToTop(Boolean top) {
        if (top != null) {
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
                }
            }

            viewModel.refreshLive.postValue(null);
        }
    }

    public final Observer<EBrowseSort> sortObserver = newSort -> onSortChanged(newSort);

    /**
     * When the sort moves away, a waiting item update takes priority over a bare refresh. Both
     * flags are cleared either way.
     */
    private void onSortChanged(EBrowseSort newSort) {
        // Updates are deferred while the header sort equals this list's sort
        if (newSort == sort) {
            suspended = true;
        } else {
            suspended = false;

            if (pendingUpdate) {
                applyBrowseState();
            } else if (pendingRefresh) {
                notifyAdapterChanged();
            }

            pendingUpdate = false;
            pendingRefresh = false;
        }
    }

    public final Observer<Boolean> mediaStateObserver = states -> onMediaStateChanged(states);

    private void onMediaStateChanged(Boolean states) {
        // Touch is locked only for Boolean.TRUE. Both false and null unlock it.
        if (recyclerView instanceof ScrollControlledRecyclerView) {
            ((ScrollControlledRecyclerView) recyclerView).setTouchLocked(states == Boolean.TRUE);
        }
    }

    /**
     * Every observer is tied to the view lifecycle, so LiveData stops delivery when the view is
     * destroyed. On attach, LiveData delivers each source's latest value once the owner is
     * started, so this can start an immediate loadSort or adapter update.
     */
    public final void attachObservers() {
        if (!observing) {
            LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
            ConfigManager configManager = ConfigManager.getInstance();
            AppSettings appSettings = configManager.getAppSettings();
            appSettings.artworkShadowLive.observe(lifecycleOwner, displayOptionObserver);
            appSettings.browseDirectPlayLive.observe(lifecycleOwner, displayOptionObserver);
            appSettings.artworkAlignmentLive.observe(lifecycleOwner, alignmentObserver);
            appSettings.steamIconLocationLive.observe(lifecycleOwner, alignmentObserver);
            appSettings.radioListUpdated.observe(lifecycleOwner, radioListObserver);
            appSettings.artistSecondarySortLive.observe(lifecycleOwner, secondarySortObserver);
            appSettings.indexBarLive.observe(lifecycleOwner, indexBarObserver);
            viewModel.keyLive.observe(lifecycleOwner, titleObserver);
            viewModel.uuidLive.observe(lifecycleOwner, filterObserver);
            viewModel.listLive.observe(lifecycleOwner, browseStateObserver);
            viewModel.itemLive.observe(lifecycleOwner, currentItemObserver);
            viewModel.selectionLive.observe(lifecycleOwner, sortMapObserver);
            viewModel.scrollLive.observe(lifecycleOwner, scrollPositionObserver);
            viewModel.refreshLive.observe(lifecycleOwner, scrollToTopObserver);
            viewModel.sortKeyLive.observe(lifecycleOwner, sortObserver);
            AppStateViewModel.getInstance().isHighlighted.observe(lifecycleOwner, mediaStateObserver);
            observing = true;
        }
    }

    /**
     * Each removeObserver here pairs with an observe call in attachObservers. A source added to
     * only one list would keep updating after onOn.
     */
    public final void detachObservers() {
        if (observing) {
            ConfigManager configManager = ConfigManager.getInstance();
            AppSettings appSettings = configManager.getAppSettings();
            appSettings.artworkShadowLive.removeObserver(displayOptionObserver);
            appSettings.browseDirectPlayLive.removeObserver(displayOptionObserver);
            appSettings.artworkAlignmentLive.removeObserver(alignmentObserver);
            appSettings.steamIconLocationLive.removeObserver(alignmentObserver);
            appSettings.radioListUpdated.removeObserver(radioListObserver);
            appSettings.artistSecondarySortLive.removeObserver(secondarySortObserver);
            appSettings.indexBarLive.removeObserver(indexBarObserver);
            viewModel.keyLive.removeObserver(titleObserver);
            viewModel.uuidLive.removeObserver(filterObserver);
            viewModel.listLive.removeObserver(browseStateObserver);
            viewModel.itemLive.removeObserver(currentItemObserver);
            viewModel.selectionLive.removeObserver(sortMapObserver);
            viewModel.scrollLive.removeObserver(scrollPositionObserver);
            viewModel.refreshLive.removeObserver(scrollToTopObserver);
            viewModel.sortKeyLive.removeObserver(sortObserver);
            AppStateViewModel.getInstance().isHighlighted.removeObserver(mediaStateObserver);
            observing = false;
        }
    }

    /**
     * Posted one second after a restore. If no save has happened since, the entry is dropped so a
     * later adapter rebuild does not jump back to the old position.
     */
    private void clearSavedPosition() {
        if (restorePending) {
            viewModel.gridStates.remove(sort);
            restorePending = false;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void notifyAdapterChanged() {
        // While suspended, only the flag is set. onSortChanged performs the refresh later.
        if (suspended) {
            pendingRefresh = true;
        } else if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                try {
                    // Cancels any delayed refresh, because this call already covers it.
                    recyclerView.removeCallbacks(refreshRunnable);
                } catch (Exception ex) {
                    Logger.warn(TAG, ex.toString());
                }

                adapter.notifyDataSetChanged();

                // The RADIO sort shows the settings entry when its adapter has no rows.
                if (adapter.getItemCount() <= 0 && sort == EBrowseSort.RADIO) {
                    settingView.setVisibility(View.VISIBLE);
                } else {
                    settingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Works as a debounce: each call replaces the previous posting. Calls at 0 ms and 50 ms with a
     * 100 ms delay give one refresh at 150 ms.
     */
    public final void scheduleRefresh(long delay) {
        if (recyclerView != null) {
            try {
                recyclerView.removeCallbacks(refreshRunnable);
            } catch (Exception ex) {
                Logger.warn(TAG, ex.toString());
            }

            recyclerView.postDelayed(refreshRunnable, delay);
        }
    }

    /**
     * Has an effect only on a FastScrollRecyclerView. The ON code turns auto-hide off and shows
     * the scrollbar at once; any other value lets it auto-hide.
     */
    public final void applyIndexBar(int option) {
        if (recyclerView instanceof FastScrollRecyclerView) {
            ((FastScrollRecyclerView) recyclerView).setAutoHideEnabled(option != AutoMode.ON.getCode());

            if (option == AutoMode.ON.getCode()) {
                ((FastScrollRecyclerView) recyclerView).showScrollbar();
            }
        }
    }

    public final void applyBrowseState() {
        // Reads listLive's current value directly and repeats the steps of applyLoadedState, so it
        // also works where no observer delivery happens.
        ItemBatch itemBatch = viewModel.listLive.getValue();

        if (itemBatch != null && itemBatch.sort == sort) {
            updateEmptyView(itemBatch);

            if (!itemBatch.pending.isEmpty()) {
                updateAdapter(itemBatch.pending, itemBatch.loaded);
                UiUtils.enableFastScroll(recyclerView, itemBatch, true, fastScrollable);
            } else {
                updateAdapter(itemBatch.items, itemBatch.loaded);
                UiUtils.enableFastScroll(recyclerView, itemBatch, false, fastScrollable);
            }

            itemBatch.loaded = false;
        }
    }

    /**
     * The adapter always gets a snapshot copied under the source list's lock. A new adapter and
     * layout manager are built when there is no MovableItemAdapter or isUpdate is true; otherwise
     * the items are replaced in place. Only the in-place path defers while suspended, so a full
     * rebuild goes ahead even when suspended.
     */
    public final void updateAdapter(@NonNull ArrayList<MediaItem> contentItems, boolean isUpdate) {
        ArrayList<MediaItem> items = new ArrayList<>();

        synchronized (contentItems) {
            items.addAll(contentItems);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (!(adapter instanceof MovableItemAdapter<?, ?>) || isUpdate) {
            Context context = getContext();

            // Without a context, no adapter is installed, but the setting view's visibility is
            // still updated below.
            if (context != null) {
                recyclerView.setAdapter(new MovableItemAdapter<>(items, new BrowseViewHolder3.ViewHolderFactory(context, viewModel, sort)));
                // A non-negative pending position is scrolled to the top and takes priority over
                // any saved state in gridStates.
                int current = viewModel.findPendingPosition(contentItems);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);

                if (current >= 0) {
                    layoutManager.scrollToPositionWithOffset(current, 0);
                } else if (!items.isEmpty()) {
                    Parcelable state = viewModel.gridStates.get(sort);

                    if (state != null) {
                        layoutManager.onRestoreInstanceState(state);
                        restorePending = true;
                        // Gives the restored state one second before clearSavedPosition may
                        // discard it.
                        recyclerView.postDelayed(() -> clearSavedPosition(), 1000);
                    }
                }

                recyclerView.setLayoutManager(layoutManager);
            }
        } else if (suspended) {
            pendingUpdate = true;
        } else {
            ((MovableItemAdapter) adapter).setItems(items);
        }

        // Same rule as in notifyAdapterChanged, but checked against the new snapshot.
        if (items.isEmpty() && sort == EBrowseSort.RADIO) {
            settingView.setVisibility(View.VISIBLE);
        } else {
            settingView.setVisibility(View.GONE);
        }
    }


    private void onSettingClicked(View view) {
        viewModel.openRadioSettings();
    }

    public final void updateEmptyView(ItemBatch itemBatch) {
        // The progress view shows only when the batch is not reversed, both lists are empty and
        // the sort is available. INVISIBLE keeps its layout space when hidden.
        boolean visible = !itemBatch.reversed && itemBatch.items.isEmpty() && itemBatch.pending.isEmpty() && viewModel.isSortAvailable(sort);
        progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
