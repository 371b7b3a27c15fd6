/*
 * Shows a list dialog of playlist targets for the item held in AppStateViewModel.currentRenderer,
 * and adds that item to the tapped target. onCreateView finds the RecyclerView, gets the
 * activity-scoped BrowseViewModel and calls checkSelection. checkSelection empties
 * userPlaylistsLive and asks loadPlaylistTargets to fill it, dismissing the dialog when there is
 * no selection or the load returns false. While resumed, listObserver feeds userPlaylistsLive into
 * updateList, which prepends a null "create new" row and hands the list to a MovableItemAdapter of
 * BrowseItemHolder rows. A handled tap posts null to currentRenderer, and onDismiss does the same
 * unless instance state was just saved.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.library.model.MediaItem;
import app.library.model.PlaylistFilterRequest;
import app.library.model.PlaylistRequest;

import app.settings.AppStateViewModel;

import app.browse3.BrowseViewModel;

import app.log.UiUtils;

import app.ui2.BaseViewHolder;

import java.util.ArrayList;

/**
 * Lists the entries of BrowseViewModel.userPlaylistsLive for the selection held in
 * AppStateViewModel.currentRenderer. The dialog dismisses itself when there is no selection or the
 * load is refused.
 */
public class BrowseListDialog extends DialogFragment {
    public static final String TAG = BrowseListDialog.class.getName();

    /**
     * Activity-scoped and set by initViewModel; it stays null if the fragment has no activity, and
     * every later step dereferences it.
     */
    public BrowseViewModel viewModel;
    /**
     * Snapshot of currentRenderer taken in checkSelection; each row holder takes its own separate
     * snapshot when it is constructed.
     */
    public AppStateViewModel.SortedItem selection;
    /**
     * True from onSaveInstanceState until the next onCreateView or onResume; while it is set,
     * onDismiss skips its cleanup so the shared state survives a dismissal that follows a state
     * save.
     */
    public boolean stateSaved;

    //views
    public RecyclerView recyclerView;

    /**
     * One row of the list; a null item is the "create new" row, while real items are
     * PlaylistRequest or PlaylistFilterRequest targets.
     */
    public static class BrowseItemHolder extends BaseViewHolder<MediaItem> {
        public final BrowseViewModel viewModel;
        public final Context context;
        public final AppStateViewModel.SortedItem selection;

        //views
        public final View rootView;
        public final TextView dataText;
        public final ImageView dataImage;
        public final View coverView;

        /**
         * Every holder it creates uses the same general list row layout and shares the dialog's
         * context and view model.
         */
        public static class ItemHolderFactory implements MovableItemAdapter.ViewHolderFactory<BrowseItemHolder> {
            public final Context context;
            public final BrowseViewModel viewModel;

            public ItemHolderFactory(Context context, BrowseViewModel viewModel) {
                this.context = context;
                this.viewModel = viewModel;
            }

            @Override
            public BrowseItemHolder createViewHolder(ViewGroup parent) {
                return new BrowseItemHolder(context, viewModel, parent, LayoutRes.view_holder_general_list);
            }
        }

        public BrowseItemHolder(Context context, BrowseViewModel viewModel, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
            this.context = context;
            this.viewModel = viewModel;

            rootView = view.findViewById(ViewIds.cl_root);
            dataText = view.findViewById(ViewIds.tv_data);
            dataImage = view.findViewById(ViewIds.iv_data);
            coverView = view.findViewById(ViewIds.v_cover);

            // Read once here, so a row keeps the selection that was current when it was created
            // even if currentRenderer changes later; onItemClick and bind both use this copy.
            selection = AppStateViewModel.getInstance().currentRenderer.getValue();
        }

        /**
         * A PlaylistRequest target is addressed by its numeric playlistId and a
         * PlaylistFilterRequest by its playlistUuid, and currentRenderer is cleared after adding.
         * The null row acts only for the two EBrowseSort values checked, republishing the
         * selection to selectedItem first; with no selection, or for any other item, a tap does
         * nothing.
         */
        private void onItemClick(MediaItem item, View view) {
            if (selection != null && item instanceof PlaylistRequest) {
                viewModel.addToPlaylistTarget(selection.item, ((PlaylistRequest) item).playlistId);
                AppStateViewModel.getInstance().currentRenderer.postValue(null);
            }
            else if (selection != null && item instanceof PlaylistFilterRequest) {
                viewModel.addToPlaylistTarget(selection.item, ((PlaylistFilterRequest) item).playlistUuid);
                AppStateViewModel.getInstance().currentRenderer.postValue(null);
            }
            else if (selection != null && item == null) {
                if (selection.sort == EBrowseSort.VELTABEX ||
                        selection.sort == EBrowseSort.TIDAL) {
                    AppStateViewModel.getInstance().selectedItem.postValue(selection);
                    AppStateViewModel.getInstance().currentRenderer.postValue(null);
                }
            }
        }

        /**
         * On ACTION_DOWN it asks setPendingSort for this index; a refusal hides the cover and
         * returns true, which consumes the gesture so no click follows. Otherwise the cover stays
         * visible until UP, CANCEL or OUTSIDE clears the same index. Returning false lets the
         * click listener still get the gesture.
         */
        private boolean onItemTouch(int index, View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!viewModel.setPendingSort(EBrowseSort.UNSORTED, index)) {
                    coverView.setVisibility(View.GONE);
                    return true;
                }
                coverView.setVisibility(View.VISIBLE);
            }
            else if (MotionEvent.ACTION_UP == event.getAction() ||
                    MotionEvent.ACTION_CANCEL == event.getAction() ||
                    MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                viewModel.onSortKeyCleared(EBrowseSort.UNSORTED, index);
                coverView.setVisibility(View.GONE);
            }

            return false;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void bind(MediaItem item, int index) {
            boolean selected = false;

            // Real items show their key with no icon; the null row shows the create-new text and a
            // theme-resolved add icon.
            if (item != null) {
                dataText.setText(item.key);
                dataImage.setVisibility(View.GONE);
            }
            else {
                dataText.setText(StringResources.create_new);
                dataImage.setImageResource(UiUtils.resolveResourceId(context, AttributeIds.add_circle_outline));
                dataImage.setVisibility(View.VISIBLE);
            }

            // A Long payload marks a PlaylistRequest by its playlistId value. A String payload
            // marks a PlaylistFilterRequest by its playlistUuid. Any other payload leaves every row
            // unselected.
            if (selection != null && selection.payload instanceof Long && item instanceof PlaylistRequest) {
                // Example: a payload of 42L marks only the PlaylistRequest row whose playlistId is
                // 42.
                long playlistId = (long) selection.payload;
                selected = ((PlaylistRequest) item).playlistId == playlistId;
            }

            if (selection != null && selection.payload instanceof String && item instanceof PlaylistFilterRequest) {
                String filter = (String) selection.payload;
                // TextUtils.equals treats two nulls as equal, so a null playlistUuid matches a null
                // filter.
                selected = TextUtils.equals(((PlaylistFilterRequest) item).playlistUuid, filter);
            }

            // Both colours are set on every bind, so a recycled row never keeps a highlight from
            // an earlier item.
            rootView.setBackgroundColor(UiUtils.resolveColorAttr(context,
                    selected ? AttributeIds.selectedCellColor : AttributeIds.settingCellColor));

            // The text colour is changed only when the theme enables
            // support_high_light_text_color; otherwise the layout's colour is left alone.
            if (UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
                dataText.setTextColor(UiUtils.resolveColorStateList(context,
                        selected ? AttributeIds.general_high_light_text_color : AttributeIds.settingCellTextFontColor));
            }

            // Listeners are replaced on each bind so the lambdas capture this binding's item and
            // index, not those of a recycled earlier one.
            view.setOnClickListener((v) -> onItemClick(item, v));
            view.setOnTouchListener((v, event) -> onItemTouch(index, v, event));
        }
    }

    /**
     * The list the adapter holds; updateList refills this same instance in place and passes it to
     * setItems.
     */
    @NonNull
    public ArrayList<MediaItem> items = new ArrayList<>();

    //observers
    public final Observer<ArrayList<MediaItem>> listObserver = this::updateList;

    /**
     * A null or empty list hides the RecyclerView and adds no create-new row. Example: two
     * playlists become three rows, with null first.
     */
    private void updateList(@Nullable ArrayList<MediaItem> list) {
        if (list == null || list.size() == 0) {
            items.clear();
            recyclerView.setVisibility(View.GONE);
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        items.clear();
        items.addAll(list);

        // a null first entry is shown as the "create new" row
        if (items.size() > 0 && items.get(0) != null) {
            // Added only when the first entry is not already null, so a list that already starts
            // with null does not get a second create-new row.
            items.add(0, null);
        }

        // Later loads reuse the adapter; the first load creates it together with the layout
        // manager, but only while the fragment has a context.
        if (adapter instanceof MovableItemAdapter) {
            ((MovableItemAdapter<MediaItem, BrowseItemHolder>) adapter).setItems(items);
        }
        else {
            Context context = getContext();

            if (context != null) {
                recyclerView.setAdapter(new MovableItemAdapter<>(items,
                        new BrowseItemHolder.ItemHolderFactory(context, viewModel)));
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on each view creation, with savedInstanceState unread. Posting null first means the
     * observer starts from an empty list before loadPlaylistTargets repopulates it.
     */
    public final void checkSelection(Bundle savedInstanceState) {
        viewModel.clearSort();
        Dialog dialog = getDialog();
        viewModel.userPlaylistsLive.postValue(null);
        selection = AppStateViewModel.getInstance().currentRenderer.getValue();

        // The dialog is dismissed when there is no selection, or when loading returns false; if
        // getDialog() is null, nothing is dismissed.
        if (selection != null && dialog != null) {
            if ( viewModel.loadPlaylistTargets(selection) == false) {
                dialog.dismiss();
            }
            return;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void findViews(View view) {
        recyclerView = view.findViewById(ViewIds.rv_list);
    }

    public final void unobserveList() {
        viewModel.userPlaylistsLive.removeObserver(listObserver);
    }

    /**
     * Uses the fragment as lifecycle owner; onResume registers it and onPause removes it, so
     * updates arrive only while resumed.
     */
    public final void observeList() {
        viewModel.userPlaylistsLive.observe(this, listObserver);
    }

    /**
     * Taken from the activity's provider, so this is the BrowseViewModel instance the activity and
     * its other fragments share.
     */
    public final void initViewModel() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            viewModel = (new ViewModelProvider(activity)).get(BrowseViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // requestFeature must run before the window gets its content, which is why the title
            // is removed here when the dialog is created.
            dialog.getWindow().requestFeature(STYLE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: checkSelection needs the view model from initViewModel, and
        // updateList needs the RecyclerView from findViews.
        View v = inflater.inflate(LayoutRes.dialog_general_list, container, false);
        stateSaved = false;
        findViews(v);
        initViewModel();
        checkSelection(savedInstanceState);
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped after a state save; otherwise the pending sort and the currentRenderer selection
        // are both cleared.
        if (!stateSaved) {
            viewModel.clearSort();
            AppStateViewModel.getInstance().currentRenderer.postValue(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unobserveList();
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        observeList();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
}
