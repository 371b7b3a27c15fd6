/*
 * Lists the items getSortItems returns for EBrowseSort.VELTABEX in reversed order and opens a
 * tapped row through openSortItem. onCreateView finds the RecyclerView, gets the activity-scoped
 * BrowseViewModel and calls loadList, which clears the sort, posts true to canPlay and builds a
 * MovableItemAdapter of VeltabexItemHolder rows. The list is built once for each view and is not
 * observed afterwards. onDismiss clears the sort and posts false to canPlay, pairing with
 * loadList, unless instance state was just saved.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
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

import app.settings.AppStateViewModel;

import app.browse3.BrowseViewModel;

import app.log.UiUtils;

import app.ui2.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the EBrowseSort.VELTABEX sort items newest-first and passes a tapped row to selectSortItem.
 */
public class VeltabexListDialog extends DialogFragment {
    public static final String TAG = VeltabexListDialog.class.getName();

    /**
     * Activity-scoped and set by initViewModel; it stays null without an activity, and loadList
     * dereferences it.
     */
    public BrowseViewModel viewModel;
    /**
     * True from onSaveInstanceState until the next onCreateView or onResume; while set, onDismiss
     * leaves the sort and canPlay untouched.
     */
    public boolean stateSaved;

    //views
    public RecyclerView recyclerView;

    /**
     * One row; bind highlights the row that matches the view model's current VELTABEX sort index.
     */
    public static class VeltabexItemHolder extends BaseViewHolder<MediaItem> {
        public final BrowseViewModel viewModel;
        public final Context context;

        //views
        public final View rootView;
        public final TextView dataText;
        public final View coverView;

        public static class ItemHolderFactory implements MovableItemAdapter.ViewHolderFactory<VeltabexItemHolder> {
            public final Context context;
            public final BrowseViewModel viewModel;

            public ItemHolderFactory(Context context, BrowseViewModel viewModel) {
                this.context = context;
                this.viewModel = viewModel;
            }

            @Override
            public VeltabexItemHolder createViewHolder(ViewGroup parent) {
                return new VeltabexItemHolder(context, viewModel, parent, LayoutRes.view_holder_general_list);
            }
        }

        public VeltabexItemHolder(Context context, BrowseViewModel viewModel, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
            this.context = context;
            this.viewModel = viewModel;

            rootView = view.findViewById(ViewIds.cl_root);
            dataText = view.findViewById(ViewIds.tv_data);
            coverView = view.findViewById(ViewIds.v_cover);
        }

        /**
         * Passes the row's item unchanged, including a null item, to openSortItem with VELTABEX.
         */
        private void onItemClick(MediaItem item, View view) {
            viewModel.openSortItem(EBrowseSort.VELTABEX, item);
        }

        /**
         * On ACTION_DOWN a refused setPendingSort hides the cover and returns true, which consumes
         * the gesture so no click follows. Otherwise the cover stays visible until UP, CANCEL or
         * OUTSIDE clears the same index.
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
            // adapter is inherited from BaseViewHolder; without it or a context, the row colours
            // are not touched in this bind.
            if (adapter != null && context != null) {
                // the list is shown in reverse order
                int itemIndex = viewModel.getSortIndex(EBrowseSort.VELTABEX);
                int size = adapter.getItemCount() - 1;
                // getSortIndex counts in the original order, so the index is mirrored. Example: 5
                // rows give size 4, so sort index 1 highlights row 3.
                boolean selected = size - itemIndex == index;

                rootView.setBackgroundColor(UiUtils.resolveColorAttr(context,
                        selected ? AttributeIds.selectedCellColor : AttributeIds.settingCellColor));

                if (UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
                    dataText.setTextColor(UiUtils.resolveColorStateList(context,
                            selected ? AttributeIds.general_high_light_text_color : AttributeIds.settingCellTextFontColor));
                }
            }

            // A null item shows the veltabex label. Without a context the text is empty.
            String text = item != null ? UiUtils.getItemTitle(context, item) :
                    (context != null ? context.getString(StringResources.veltabex) : "");

            dataText.setText(text);

            // Replaced on each bind so the lambdas capture this binding's item and index.
            view.setOnClickListener((v) -> onItemClick(item, v));
            view.setOnTouchListener((v, event) -> onItemTouch(index, v, event));
        }
    }

    /**
     * savedInstanceState is not read; canPlay is posted true before the list is built, and
     * onDismiss posts false to undo it.
     */
    public final void loadList(Bundle savedInstanceState) {
        viewModel.clearSort();
        AppStateViewModel.getInstance().canPlay.postValue(true);
        ArrayList<MediaItem> list = viewModel.getSortItems(EBrowseSort.VELTABEX);
        // Reversed in place, so row positions run opposite to the sort indexes, which bind mirrors
        // back.
        Collections.reverse(list);

        Context context = getContext();

        // Without a context no adapter is set and the RecyclerView stays empty.
        if (context != null) {
            recyclerView.setAdapter(new MovableItemAdapter<>(list,
                    new VeltabexItemHolder.ItemHolderFactory(context, viewModel)));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    public final void findViews(View view) {
        recyclerView = view.findViewById(ViewIds.rv_list);
    }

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
            dialog.getWindow().requestFeature(STYLE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.dialog_general_list, container, false);
        stateSaved = false;
        findViews(v);
        initViewModel();
        loadList(savedInstanceState);
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped after a state save; otherwise the sort is cleared and canPlay is turned off.
        if (!stateSaved) {
            viewModel.clearSort();
            AppStateViewModel.getInstance().canPlay.postValue(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the save flag is reset here; this dialog registers no observers to restore.
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
}
