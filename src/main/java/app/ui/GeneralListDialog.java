/*
 * Shows the TIDAL sort's items from the shared BrowseViewModel in a dialog, newest last in the
 * source list but shown first, and highlights the selected one. Opening clears the sort state and
 * posts isMuted true. Dismissing clears it again and posts isMuted false, unless state was saved
 * after the last resume. Each row opens its item on click; pressing sets a pending UNSORTED sort
 * and shows a cover view, and releasing clears it.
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

import app.log.UiUtils;

import app.browse3.BrowseViewModel;

import app.ui2.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public class GeneralListDialog extends DialogFragment {
    public static final String TAG = GeneralListDialog.class.getName();

    public BrowseViewModel viewModel;
    public RecyclerView recyclerView;

    /**
     * Decides whether onDismiss restores the view model and the mute state. It is set on view
     * creation and resume, and cleared on state save.
     */
    public boolean needCleanup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.dialog_general_list, container, false);
        needCleanup = true;
        bindViews(root);
        initViewModel();
        loadItems(savedInstanceState);
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // Requests no title bar before the dialog gets its content, since
            // Window.requestFeature must be called before content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (needCleanup) {
            cleanup();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A dismissal after the state was saved skips the cleanup
        needCleanup = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming after a state save allows cleanup on a later dismissal again.
        needCleanup = true;
    }

    public final void bindViews(View root) {
        recyclerView = root.findViewById(ViewIds.rv_list);
    }

    public final void initViewModel() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null) {
            // The activity-scoped view model is shared with the browse lists.
            viewModel = new ViewModelProvider(fragmentActivity).get(BrowseViewModel.class);
        }
    }

    public final void loadItems(Bundle savedInstanceState) {
        viewModel.clearSort();
        // Muted for as long as the dialog is open; cleanup posts false.
        AppStateViewModel.getInstance().isMuted.postValue(true);

        ArrayList<MediaItem> contentItems = viewModel.getSortItems(EBrowseSort.TIDAL);
        // The list is reversed in place for display. bind counts the selected index from the
        // end to match this order.
        Collections.reverse(contentItems);
        Context context = getContext();

        if (context != null) {
            // The adapter gets the reversed list itself, not a copy.
            recyclerView.setAdapter(new MovableItemAdapter<>(contentItems, new GeneralListHolder.GeneralListHolderFactory(context, viewModel)));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Undoes both steps of loadItems.
     */
    private void cleanup() {
        viewModel.clearSort();
        AppStateViewModel.getInstance().isMuted.postValue(false);
    }

    /**
     * One row: its background and text colour mark the selected TIDAL index, and touch toggles the
     * cover view.
     */
    public static class GeneralListHolder extends BaseViewHolder<MediaItem> {
        public final Context context;
        public final BrowseViewModel viewModel;

        public final View cellRoot;
        public final TextView textView;
        public final View coverView;

        /**
         * Lets MovableItemAdapter create rows that all share one context and view model.
         */
        public static class GeneralListHolderFactory implements MovableItemAdapter.ViewHolderFactory<GeneralListHolder> {
            public final Context context;
            public final BrowseViewModel viewModel;

            public GeneralListHolderFactory(Context context, BrowseViewModel viewModel) {
                this.context = context;
                this.viewModel = viewModel;
            }

            @Override
            public GeneralListHolder createViewHolder(ViewGroup parent) {
                return new GeneralListHolder(context, viewModel, parent, LayoutRes.view_holder_general_list);
            }
        }

        public GeneralListHolder(Context context, BrowseViewModel viewModel, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);

            this.context = context;
            this.viewModel = viewModel;
            cellRoot = view.findViewById(ViewIds.cl_root);
            textView = view.findViewById(ViewIds.tv_data);
            coverView = view.findViewById(ViewIds.v_cover);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void bind(MediaItem item, int position) {
            if (adapter != null && context != null) {
                int sortIndex = viewModel.getSortIndex(EBrowseSort.TIDAL);
                // The list is shown reversed, so the selected index is counted from the end
                boolean active = (adapter.getItemCount() - 1) - sortIndex == position;
                cellRoot.setBackgroundColor(UiUtils.resolveColorAttr(context, active ? AttributeIds.selectedCellColor : AttributeIds.settingCellColor));

                // The text colour changes only when the theme attribute enables highlight text
                // colours.
                if (UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
                    textView.setTextColor(UiUtils.resolveColorStateList(context, active ? AttributeIds.general_high_light_text_color : AttributeIds.settingCellTextFontColor));
                }
            }

            // A null item shows the TIDAL string, or an empty string when there is no context.
            String nameString = item != null ? UiUtils.getItemTitle(context, item) : (context != null ? context.getString(StringResources.tidal) : "");
            textView.setText(nameString);

            view.setOnClickListener(v -> onItemClicked(item, v));
            view.setOnTouchListener((v, event) -> onItemTouched(position, v, event));
        }

        private void onItemClicked(MediaItem item, View view) {
            viewModel.openSortItem(EBrowseSort.TIDAL, item);
        }

        /**
         * A failed setPendingSort on press hides the cover and returns true. That consumes the
         * gesture, so the click listener does not fire for that press. All other paths return
         * false and leave normal click handling in place.
         */
        private boolean onItemTouched(int position, View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!viewModel.setPendingSort(EBrowseSort.UNSORTED, position)) {
                    coverView.setVisibility(View.GONE);
                    return true;
                } else {
                    coverView.setVisibility(View.VISIBLE);
                }
            } else if (MotionEvent.ACTION_UP == motionEvent.getAction() || MotionEvent.ACTION_CANCEL == motionEvent.getAction() || MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
                // Up, cancel and outside all release the key for this position and hide the cover.
                viewModel.onSortKeyCleared(EBrowseSort.UNSORTED, position);
                coverView.setVisibility(View.GONE);
            }

            return false;
        }
    }
}
