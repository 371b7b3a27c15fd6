/*
 * Shows one string per row and reports row actions to a SavedPlaylistsViewModel. Tapping the row
 * asks it to load the playlist named by the string, the edit button calls setSelectedIndex and the
 * delete button calls setContextIndex, each with the string and its position. The factory gives
 * every holder the same context and listener and inflates the load-item layout. The divider under
 * a row is hidden only for the adapter's last row.
 */
package app.playlist.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.playlist2.SavedPlaylistsViewModel;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class StringItemViewHolder extends BaseViewHolder<String> {
    public final Context context;
    public final TextView dataText;
    public final ImageView editButton;
    public final ImageView deleteButton;
    public final View divider;
    public final SavedPlaylistsViewModel listener;

    public static class StringItemFactory implements MovableItemAdapter.ViewHolderFactory<StringItemViewHolder> {
        public final Context context;
        public final SavedPlaylistsViewModel listener;

        public StringItemFactory(Context context, SavedPlaylistsViewModel listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public StringItemViewHolder createViewHolder(ViewGroup parent) {
            return new StringItemViewHolder(context, listener, parent, LayoutRes.view_holder_playlist_load_item);
        }
    }

    public StringItemViewHolder(Context context, SavedPlaylistsViewModel listener, ViewGroup parent, int layoutId) {
        super(context, parent, layoutId);
        this.context = context;
        this.listener = listener;
        dataText = view.findViewById(ViewIds.tv_data);
        deleteButton = view.findViewById(ViewIds.iv_del);
        editButton = view.findViewById(ViewIds.iv_edit);
        divider = view.findViewById(ViewIds.v_divider);
    }

    @Override
    public void bind(String data, int position) {
        dataText.setText(data);
        // With a null listener no handlers are attached, so the row and both buttons stay inert;
        // the listener is final, so this holds for every bind of the holder.
        if(listener != null) {
            view.setOnClickListener(view -> onDataClicked(data, position, view));
            editButton.setOnClickListener(view -> onEditClicked(data, position, view));
            deleteButton.setOnClickListener(view -> onDeleteClicked(data, position, view));
        }

        // The count is -1 without an adapter, which keeps the divider visible; with 3 items the
        // row at position 2 hides it and positions 0 and 1 show it.
        int count = adapter != null ? adapter.getItemCount() : -1;
        divider.setVisibility(count > 0 && position == count - 1 ? View.GONE : View.VISIBLE);
    }

    private void onDataClicked(String data, int position, View view) {
        listener.requestLoadPlaylist(data, position);
    }
    private void onEditClicked(String data, int position, View view) {
        listener.setSelectedIndex(data, position);
    }
    private void onDeleteClicked(String data, int position, View view) {
        listener.setContextIndex(data, position);
    }
}
