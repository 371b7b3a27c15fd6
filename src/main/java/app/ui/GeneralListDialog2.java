/*
 * Shows a dialog listing the sort fields allowed for the content request stored in the shared
 * BrowseViewModel, and lets the user pick one. onCreateView binds the RecyclerView, then gets the
 * activity-scoped view model, then fills a MovableItemAdapter through populateList, in that order.
 * Rows come from ItemViewHolderFactory. Each row reads the current order from the view model to
 * highlight itself and writes the chosen field back when clicked. Opening clears the sort and
 * posts buffering as true, and a dismissal undoes both unless instance state was saved.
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
import android.view.Window;
import android.widget.ImageView;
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
import app.resources.ViewIds;
import app.resources.LayoutIds;

import app.library.model.MediaItem;
import app.library.model.ContentRequest;
import app.library.model.PlaylistFilterRequest;

import app.settings.AppStateViewModel;

import java.util.ArrayList;
import java.util.List;

import app.browse3.BrowseViewModel;

import app.ui2.BaseViewHolder;

import app.log.UiUtils;

public class GeneralListDialog2 extends DialogFragment {

    public static final String TAG = GeneralListDialog2.class.getName();

    /**
     * Scoped to the activity, so the order chosen here is the same instance other fragments of
     * that activity read.
     */
    public BrowseViewModel viewModel;
    public RecyclerView recyclerView;

    // Set once the instance state is saved, so a dismiss caused by a configuration change keeps the state
    public boolean stateSaved;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why the title is
        // dropped here rather than in onCreateView.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View root = inflater.inflate(LayoutIds.dialog_general_list, container, false);

        // A freshly created view starts unsaved, so a later dismissal of this instance resets the
        // shared state.
        stateSaved = false;

        // bindViews and initViewModel must come first, because populateList uses both recyclerView
        // and viewModel.
        bindViews(root);
        initViewModel();
        populateList(savedInstanceState);

        return root;
    }

    public final void populateList(Bundle savedInstanceState) {
        // Runs before any early return, so buffering is raised even when no list is shown, and
        // onDismiss still lowers it.
        viewModel.clearSort();
        AppStateViewModel.getInstance().isBuffering.postValue(true);
        MediaItem item = viewModel.getStoredItem(EBrowseSort.TIDAL);
        if (!(item instanceof ContentRequest)) {
            return;
        }
        // Playlist filter requests always use the PLAYLIST_TRACK fields. Any other content request
        // uses its own type.
        ContentRequest.ListType listType = item instanceof PlaylistFilterRequest ? ContentRequest.ListType.PLAYLIST_TRACK : ((ContentRequest) item).type;
        if (listType == null) {
            return;
        }
        // A list type missing from sortFieldsByType leaves the RecyclerView without an adapter.
        List<ContentRequest.SortField> items = ContentRequest.sortFieldsByType.get(listType);
        if (items == null) {
            return;
        }
        // The adapter gets its own copy rather than the list held in the shared map.
        ArrayList<ContentRequest.SortField> list = new ArrayList<>(items);
        Context context = getContext();
        if (context == null) {
            return;
        }
        recyclerView.setAdapter(new MovableItemAdapter<>(
            list, new ItemViewHolder.ItemViewHolderFactory(context, viewModel)));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    public final void bindViews(View root) {
        recyclerView = root.findViewById(ViewIds.rv_list);
    }

    public final void initViewModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal after onSaveInstanceState leaves the sort and buffering flag untouched. Any
        // other dismissal undoes what populateList started.
        if (!stateSaved) {
            viewModel.clearSort();
            AppStateViewModel.getInstance().isBuffering.postValue(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once resumed, the fragment is interactive again, so any dismissal from here on counts as
        // a real one.
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    public static class ItemViewHolder extends BaseViewHolder<ContentRequest.SortField> {

        public final View rootLayout;
        public final TextView dataText;
        public final ImageView dataImage;
        public final BrowseViewModel viewModel;
        public final Context context;
        public final View cover;

        public ItemViewHolder(Context context, BrowseViewModel viewModel, ViewGroup parent,
            int layoutId) {
            super(context, parent, layoutId);
            this.context = context;
            this.viewModel = viewModel;
            rootLayout = view.findViewById(ViewIds.cl_root);
            dataText = view.findViewById(ViewIds.tv_data);
            dataImage = view.findViewById(ViewIds.iv_data);
            cover = view.findViewById(ViewIds.v_cover);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void bind(ContentRequest.SortField item, int position) {
            if (context != null) {
                // Reference comparison against the current TIDAL order, which picks the selected
                // background and text color.
                boolean selected = viewModel.getOrderFor(EBrowseSort.TIDAL) == item;
                rootLayout.setBackgroundColor(UiUtils.resolveColorAttr(context, selected ? AttributeIds.selectedCellColor : AttributeIds.settingCellColor));

                // The text color changes only when the theme sets this boolean; otherwise the
                // layout's default color stays.
                boolean hasHighLightTextColor = UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color);
                if (hasHighLightTextColor) {
                    dataText.setTextColor(UiUtils.resolveColorStateList(context, selected ? AttributeIds.general_high_light_text_color : AttributeIds.settingCellTextFontColor));
                }
            }

            if (context != null) {
                // Repeats populateList's list-type derivation so the label and icon match the
                // request stored at bind time. If the stored item is not a content request, or its
                // type is null, the text and image keep whatever they showed before.
                MediaItem item2 = viewModel.getStoredItem(EBrowseSort.TIDAL);
                if (item2 instanceof ContentRequest) {
                    ContentRequest.ListType listType = item2 instanceof PlaylistFilterRequest ? ContentRequest.ListType.PLAYLIST_TRACK : ((ContentRequest) item2).type;
                    if (listType != null) {
                        dataText.setText(UiUtils.searchOrderLabel(context, item, listType));
                        dataImage.setImageResource(UiUtils.contentTabIcon(context, item, listType));
                    }
                }
            }

            dataImage.setVisibility(View.VISIBLE);
            // Listeners are reassigned on every bind because holders are recycled, and each lambda
            // captures this bind's item and position.
            view.setOnClickListener(v -> onItemClicked(item, v));
            view.setOnTouchListener((v, event) -> onItemTouched(position, v, event));
        }

        // Highlights the pressed row while the sort key is held and releases it when the touch ends
        private boolean onItemTouched(int position, View v, MotionEvent motionEvent) {
            // On press, the view model is asked to hold a pending sort at this position. If it
            // refuses, the cover is hidden and true is returned, so the view's own touch handling,
            // including the click, never sees this press. If it accepts, the cover shows and false
            // lets the click go through.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                boolean result = viewModel.setPendingSort(EBrowseSort.UNSORTED, position);
                if (!result) {
                    this.cover.setVisibility(View.GONE);
                    return true;
                }
                this.cover.setVisibility(View.VISIBLE);
            } else if (MotionEvent.ACTION_UP == motionEvent.getAction() || MotionEvent.ACTION_CANCEL == motionEvent
                .getAction() || MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
                // Every way a gesture can end hides the cover and clears the key set on press, so
                // no row stays highlighted.
                this.cover.setVisibility(View.GONE);
                viewModel.onSortKeyCleared(EBrowseSort.UNSORTED, position);
            }
            return false;
        }

        private void onItemClicked(ContentRequest.SortField item, View v) {
            // Stores the field as the TIDAL order, which is what bind compares against to mark the
            // selected row.
            viewModel.setTidalOrder(item);
        }

        /**
         * Hands the same context and view model to every holder it creates, each inflated from the
         * one fixed row layout.
         */
        public static class ItemViewHolderFactory implements
            MovableItemAdapter.ViewHolderFactory<ItemViewHolder> {

            public final Context context;
            public final BrowseViewModel viewModel;

            public ItemViewHolderFactory(Context context, BrowseViewModel viewModel) {
                this.context = context;
                this.viewModel = viewModel;
            }

            @Override
            public ItemViewHolder createViewHolder(ViewGroup parent) {
                return new ItemViewHolder(context, viewModel, parent,
                    LayoutIds.view_holder_general_list);
            }
        }
    }
}
