/*
 * Shows a dialog listing the UPNP sort's items from the activity-scoped BrowseViewModel in reverse
 * order, with the row that matches the model's stored UPNP index highlighted. While the dialog is
 * shown, AppStateViewModel.showServerList is TRUE. A real dismiss sets it to FALSE and clears the
 * shared sort, but a dismiss after a state save does not, which stateSaved tracks. A click opens a
 * row's item through the shared model; a press sets a pending UNSORTED sort for the row and shows
 * a cover view that the release hides again.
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
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.AppSettings;
import app.library.model.MediaItem;
import app.log.UiUtils;
import app.browse3.BrowseViewModel;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class UpnpServerDialog extends DialogFragment {
    public static final String TAG = UpnpServerDialog.class.getName();

    public RecyclerView listView;
    public BrowseViewModel viewModel;
    /**
     * True from onSaveInstanceState until the next onResume or onCreateView; read by onDismiss.
     */
    public boolean stateSaved;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.dialog_general_list, container, false);
        // Reset here so that a dialog rebuilt after a save starts out unsaved.
        stateSaved = false;
        bindViews(view);
        initViewModel();
        loadList(savedInstanceState);
        return view;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must be called before the window gets its content, which is why it
        // happens here rather than after the view is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(dialog.getWindow() != null){
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reset the shared sort and the showServerList flag only on a real dismiss; after a state save
        // the dialog is about to be recreated and calls loadList again.
        if (!stateSaved) {
            viewModel.clearSort();
            AppStateViewModel.getInstance().showServerList.postValue(Boolean.FALSE);
        }
    }

    public final void bindViews(View view) {
        listView = view.findViewById(ViewIds.rv_list);
    }

    public final void initViewModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
        }
    }

    public final void loadList(final Bundle savedInstanceState){
        // Clears any earlier sort before raising the showServerList flag that onDismiss lowers again.
        viewModel.clearSort();
        AppStateViewModel.getInstance().showServerList.postValue(Boolean.TRUE);
        ArrayList<MediaItem> items = viewModel.getSortItems(EBrowseSort.UPNP);
        // Reversed so the last stored item is shown first; bind relies on this order to map the
        // stored index onto a row.
        Collections.reverse(items);
        Context context = getContext();
        if (context != null) {
            MovableItemAdapter<MediaItem, ServerViewHolder> adapter =
                    new MovableItemAdapter<>(items,
                            new ServerViewHolder.ServerViewHolderFactory(context, viewModel));
            listView.setAdapter(adapter);
            listView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Binds one server row. Background and text colors mark the selected row, the title comes from
     * the item or the saved server, and touches drive a pending sort.
     */
    public static class ServerViewHolder extends BaseViewHolder<MediaItem> {
        public final Context context;
        public final TextView nameView;
        public final BrowseViewModel viewModel;
        public final View coverView;
        public final View rootView;

        public ServerViewHolder(Context context,
                         BrowseViewModel viewModel,
                         ViewGroup root,
                         int layoutId) {
            super(context, root, layoutId);
            this.context = context;
            this.viewModel = viewModel;
            rootView = view.findViewById(ViewIds.cl_root);
            nameView = view.findViewById(ViewIds.tv_data);
            coverView = view.findViewById(ViewIds.v_cover);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void bind(final MediaItem item, final int itemPos) {
            if (adapter != null && context != null) {
                // Example: with 5 rows and a stored index of 1, realPos is 5 - 1 - 1 = 3, so the
                // fourth row on screen is highlighted.
                int index = viewModel.getSortIndex(EBrowseSort.UPNP);
                // the list is shown reversed, so the stored index counts from the end
                int realPos = adapter.getItemCount() - 1 - index;
                boolean selected = realPos == itemPos;
                rootView.setBackgroundColor(UiUtils.resolveColorAttr(context,
                        selected ? AttributeIds.selectedCellColor : AttributeIds.settingCellColor));
                // The text color changes only when this theme attribute is true; otherwise the
                // layout's text color stays.
                boolean textSelected = UiUtils.resolveBooleanAttr(context,
                        AttributeIds.support_high_light_text_color);
                if (textSelected) {
                    nameView.setTextColor(UiUtils.resolveColorStateList(context,
                            selected ? AttributeIds.general_high_light_text_color : AttributeIds.settingCellTextFontColor));
                }
            }
            // A null item shows the saved server's name instead of an item title.
            nameView.setText(item != null ? UiUtils.getItemTitle(context, item) : getServerName());
            // Listeners are set again on every bind, so a recycled view acts on its current item
            // and position.
            view.setOnClickListener(view -> onItemClick(item, view));
            view.setOnTouchListener((view, event) -> onItemTouch(itemPos, view, event));
        }

        /**
         * Looks up the saved server UUID, first through a stored device record and then through
         * the current renderer if its uuid matches ignoring case. Returns an empty string when no
         * UUID is saved or nothing matches.
         */
        private String getServerName() {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            String uuid = settings.getServerUUID();
            if (!TextUtils.isEmpty(uuid)) {
                DeviceInfo device = settings.loadServerDevice(uuid);
                if (device != null) {
                    return device.model;
                }
                device = PlayerController.getInstance().getCurrentRenderer();
                if (device != null && uuid.equalsIgnoreCase(device.uuid)) {
                    return device.model;
                }
            }
            return "";
        }

        private void onItemClick(MediaItem item, View view) {
            viewModel.openSortItem(EBrowseSort.UPNP, item);
        }

        /**
         * On press, shows the cover if setPendingSort accepts the position. If it is refused, the
         * cover is hidden and true is returned, so the view's own touch handling, click included,
         * never sees the press. Release, cancel or outside clears the pending key and hides the
         * cover. Every other path returns false so normal clicks still work.
         */
        private boolean onItemTouch(int position, View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (viewModel.setPendingSort(EBrowseSort.UNSORTED, position)) {
                    coverView.setVisibility(View.VISIBLE);
                } else {
                    coverView.setVisibility(View.GONE);
                    return true;
                }
            } else if (MotionEvent.ACTION_UP == event.getAction() ||
                    MotionEvent.ACTION_CANCEL == event.getAction() ||
                    MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                viewModel.onSortKeyCleared(EBrowseSort.UNSORTED, position);
                coverView.setVisibility(View.GONE);
            }
            return false;
        }

        /**
         * Builds each holder with the shared context and view model and the general list row
         * layout.
         */
        public static class ServerViewHolderFactory implements
                MovableItemAdapter.ViewHolderFactory<ServerViewHolder> {
            public final Context context;
            public final BrowseViewModel viewModel;

            public ServerViewHolderFactory(Context context,
                                    BrowseViewModel viewModel) {
                this.context = context;
                this.viewModel = viewModel;
            }

            @Override
            public ServerViewHolder createViewHolder(ViewGroup root) {
                return new ServerViewHolder(context, viewModel, root,
                        LayoutRes.view_holder_general_list);
            }
        }
    }
}
