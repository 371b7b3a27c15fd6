/*
 * Shows a horizontally scrolling strip of sort tabs, with left and right arrows that appear while
 * tabs lie beyond either edge. allSorts fixes the tab order, and availableSorts, the list given to
 * the adapter, holds the allowed subset that updateAvailable rebuilds. The selection is shared
 * with the tab view holders through adapterListener: taps arrive at onSortSelected and are
 * reported with fromUser true, while setSelected and updateAvailable report with fromUser false. A
 * scroll listener tracks user drags so automatic scrolling is skipped mid-drag, and the arrows
 * refresh on scroll, on layout and on every rebuild.
 */
package com.drataro.upnpcontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.UiUtils;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.ui.browse.SortTabViewHolder;

import com.drataro.upnpcontroller.data.EBrowseSort;

import java.util.ArrayList;
import java.util.Arrays;

public class BrowseSortBar extends FrameLayout {

    public final ArrayList<EBrowseSort> allSorts;
    /**
     * Mutated in place and never replaced, since the adapter was created over this same list.
     */
    public final ArrayList<EBrowseSort> availableSorts;
    public Context context;
    public View leftArrow;
    public View rightArrow;
    public RecyclerView recyclerView;
    public MovableItemAdapter<EBrowseSort, SortTabViewHolder> adapter;
    public EBrowseSort selectedSort;
    public SortChangedListener sortListener;
    /**
     * True only in SCROLL_STATE_DRAGGING; a settling fling counts as not dragging.
     */
    public boolean dragging;
    public CenterLayoutManager layoutManager;

    public BrowseSortBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // availableSorts must exist before initView, because its setupRecyclerView hands the list
        // to the adapter; adapterListener is already set here because field initializers run right
        // after super().
        allSorts = new ArrayList<>(Arrays.asList(EBrowseSort.SONG, EBrowseSort.ALBUM, EBrowseSort.ARTIST, EBrowseSort.ALBUM_ARTIST, EBrowseSort.COMPOSER, EBrowseSort.GENRE, EBrowseSort.YEAR, EBrowseSort.LAST_MOD, EBrowseSort.UPNP, EBrowseSort.TIDAL, EBrowseSort.VELTABEX, EBrowseSort.RADIO, EBrowseSort.SPOTIFY));
        availableSorts = new ArrayList<>(allSorts);

        initView(context);
    }

    public BrowseSortBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        allSorts = new ArrayList<>(Arrays.asList(EBrowseSort.SONG, EBrowseSort.ALBUM, EBrowseSort.ARTIST, EBrowseSort.ALBUM_ARTIST, EBrowseSort.COMPOSER, EBrowseSort.GENRE, EBrowseSort.YEAR, EBrowseSort.LAST_MOD, EBrowseSort.UPNP, EBrowseSort.TIDAL, EBrowseSort.VELTABEX, EBrowseSort.RADIO, EBrowseSort.SPOTIFY));
        availableSorts = new ArrayList<>(allSorts);

        initView(context);
    }

    /**
     * indexOf gives -1 for a null or unavailable selection, which skips scrolling. Otherwise the
     * strip scrolls only when the tab is outside the visible range, e.g. visible positions 2 to 5
     * with the selection at 7 scrolls to 7, while 3 leaves it still.
     */
    public void scrollToSelected() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if ((lm instanceof LinearLayoutManager)) {
            int index = availableSorts.indexOf(selectedSort);
            if (index >= 0) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                if (index < llm.findFirstVisibleItemPosition() || index > llm.findLastVisibleItemPosition()) {
                    recyclerView.smoothScrollToPosition(index);
                }
            }
        }
    }

    /**
     * A null list empties the bar and clears any selection, reporting null to the listener. A null
     * _selectedSort keeps the current selection if it is still available. oldCount is read before
     * the rebuild so the final check can see whether the tab count changed.
     */
    public void updateAvailable(ArrayList<EBrowseSort> allowedSorts, EBrowseSort _selectedSort) {
        int oldCount = availableSorts.size();

        if (allowedSorts == null) {
            availableSorts.clear();

            if (selectedSort != null) {
                selectedSort = null;

                if (sortListener != null) {
                    sortListener.onSortChanged(selectedSort, false);
                }
            }

            // setSelected is not called on this path, so the adapter is refreshed here.
            setupRecyclerView();
        } else {
            // keep only the allowed sorts, in the default order
            ArrayList<EBrowseSort> removedSorts = new ArrayList<>(allSorts);
            // Rebuilding from allSorts also drops unknown entries and duplicates, e.g. allowed
            // [GENRE, SONG, SONG] yields [SONG, GENRE].
            removedSorts.removeAll(allowedSorts);
            availableSorts.clear();
            availableSorts.addAll(allSorts);
            availableSorts.removeAll(removedSorts);

            EBrowseSort oldSelectedSort = selectedSort;
            setSelected(_selectedSort != null ? _selectedSort : selectedSort);

            // Auto-scroll needs a changed selection, a changed tab count and no drag in progress.
            if ((selectedSort != null) && oldSelectedSort != selectedSort && oldCount != availableSorts.size() && !dragging) {
                scrollToSelected();
            }
        }
    }

    /**
     * The left arrow hides once the first tab is completely visible, and the right arrow once the
     * last one is, e.g. with 6 tabs when the last completely visible position is 5. When no tab is
     * completely visible, both positions are -1 and both arrows show.
     */
    public final void updateArrows() {
        if ((availableSorts.size() <= 0) || !layoutManager.canScrollHorizontally()) {
            leftArrow.setVisibility(INVISIBLE);
            rightArrow.setVisibility(INVISIBLE);
        } else {
            leftArrow.setVisibility(layoutManager.findFirstCompletelyVisibleItemPosition() == 0 ? INVISIBLE : VISIBLE);
            rightArrow.setVisibility(layoutManager.findLastCompletelyVisibleItemPosition() == availableSorts.size() - 1 ? INVISIBLE : VISIBLE);
        }
    }

    public final void initView(Context context) {
        this.context = context;

        // A theme can supply a replacement layout, with 0 meaning none; either layout needs the
        // three view ids looked up below.
        int layoutOverride = UiUtils.resolveResourceId(context, AttributeIds.override_widget_browse_sort_bar);
        if (layoutOverride == 0) {
            layoutOverride = LayoutRes.widget_browse_sort_bar;
        }
        View.inflate(context, layoutOverride, this);

        recyclerView = findViewById(ViewIds.rv_sort);
        leftArrow = findViewById(ViewIds.iv_left);
        rightArrow = findViewById(ViewIds.iv_right);

        setupRecyclerView();
    }

    /**
     * Only the first call builds the adapter, layout manager and scroll listener; later calls hand
     * the current list to the existing adapter so the tabs redraw.
     */
    public final void setupRecyclerView() {
        if (adapter != null) {
            adapter.setItems(availableSorts);
        } else {
            adapter = new MovableItemAdapter<>(availableSorts, new SortTabViewHolder.SortTabViewHolderFactory(context, adapterListener));
            layoutManager = new CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    dragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    updateArrows();
                }
            });
        }

        updateArrows();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateArrows();
    }

    public void setAvailable(ArrayList<EBrowseSort> allowedSorts) {
        updateAvailable(allowedSorts, null);
    }

    public void setOnSortChangedListener(SortChangedListener listener) {
        sortListener = listener;
    }

    /**
     * A null or unavailable sort becomes null. The listener hears only of an actual change, and
     * the adapter is refreshed either way so the tabs repaint.
     */
    public void setSelected(EBrowseSort _selectedSort) {
        EBrowseSort previousSort = selectedSort;

        if (!availableSorts.contains(_selectedSort)) {
            _selectedSort = null;
        }

        selectedSort = _selectedSort;

        if ((previousSort != selectedSort) && (sortListener != null)) {
            sortListener.onSortChanged(_selectedSort, false);
        }

        setupRecyclerView();
    }

    /**
     * On a tap, the selection is set without an availability check and all tabs repaint. The strip
     * then scrolls to the tab unless a drag is in progress, and the listener is told even when the
     * same tab is tapped again.
     */
    public final SortTabViewHolder.SortSelectionListener adapterListener = new SortTabViewHolder.SortSelectionListener() {
        @Override
        public EBrowseSort getSelectedSort() {
            return selectedSort;
        }

        @Override
        public void onSortSelected(EBrowseSort browseSort, int position) {
            selectedSort = browseSort;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (!dragging) {
                recyclerView.smoothScrollToPosition(position);
            }

            if (sortListener != null) {
                sortListener.onSortChanged(selectedSort, true);
            }
        }
    };

    public interface SortChangedListener {
        void onSortChanged(EBrowseSort BrowseSort, boolean fromUser);
    }
}
