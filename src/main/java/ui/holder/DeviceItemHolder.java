/*
 * Renders one discovered-server row from a ServerDetector: the device's version text, its picture,
 * a selection background and a divider. The Listener supplies the selected uuid and the saved
 * DeviceInfo list that bind compares against, and it receives row clicks. ArtworkLoader loads the
 * picture, given the current picture version from AppSettings and the version last stored for this
 * server under "SERVER_PIC_VER_TAG". Its completion callback stores the current version through
 * savePicVersion. Data that is not a ServerDetector, or a detector with no device, blanks the row.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.remote.DeviceInfo;
import app.history.AppSettings;
import app.log.ArtworkLoader;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ServerDetector;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;

public class DeviceItemHolder extends BaseViewHolder<Object> {

    private final View m_rvImageRoot;
    private final Context m_context;
    private final TextView m_tvMediaData;
    private final ImageView m_ivMediaData;
    private final View m_vDivider;
    /**
     * May be null; rows then get no click handler and neither the selected nor the saved styling.
     */
    private Listener m_listener;

    /**
     * Supplies the state bind reads on every call and receives the clicked device with its bound
     * position.
     */
    public interface Listener {
        void onItemClick(ServerDetector device, int position);
        String getSelectedId();
        ArrayList<DeviceInfo> getItems();
    }
    /**
     * Passes the same context and listener to every holder it creates.
     */
    public static class Factory implements MovableItemAdapter.ViewHolderFactory<DeviceItemHolder> {
        private final Context m_context;
        private final Listener m_listener;
        public Factory(Context context, Listener listener) {
            m_context = context;
            m_listener = listener;
        }
        @Override
        public DeviceItemHolder createViewHolder(ViewGroup parent) {
            return new DeviceItemHolder(m_context, m_listener, parent, LayoutRes.view_holder_device_item);
        }
    }

    public DeviceItemHolder(@NonNull Context context, Listener listener, @NonNull ViewGroup parent, int id) {
        super(context, parent, id);
        m_context = context;
        m_listener = listener;

        m_rvImageRoot = view.findViewById(ViewIds.cl_root);
        m_tvMediaData = view.findViewById(ViewIds.tv_data);
        m_ivMediaData = view.findViewById(ViewIds.iv_data);
        m_vDivider = view.findViewById(ViewIds.v_divider);
    }

    /**
     * Forwards the device and the position captured at bind time to the listener when one is set.
     */
    private void onItemClick(ServerDetector device, int position, View view) {
        if (m_listener != null) {
            m_listener.onItemClick(device, position);
        }
    }

    @Override
    public void bind(Object data, int position) {
        if (data instanceof ServerDetector) {
            ServerDetector device = (ServerDetector) data;
            // A detector without device info shows nothing and loses its click handler; the early
            // return skips all later styling.
            if (device.device == null) {
                m_tvMediaData.setVisibility(View.GONE);
                m_vDivider.setVisibility(View.GONE);
                m_ivMediaData.setVisibility(View.GONE);
                view.setOnClickListener(null);
                return;
            }

            // Selection is matched by uuid; calling equals on selectId means a null uuid simply
            // counts as not selected.
            String selectId = m_listener != null ? m_listener.getSelectedId() : null;
            if (selectId != null && selectId.equals(device.device.uuid)) {
                m_rvImageRoot.setBackgroundColor(UiUtils.resolveColorAttr(m_context, AttributeIds.settingSelectedCellColor));
            } else {
                m_rvImageRoot.setBackgroundResource(UiUtils.resolveResourceId(m_context, AttributeIds.itemCellColorBk));
            }

            ArrayList<DeviceInfo> savedList = m_listener != null ? m_listener.getItems() : null;
            // ArrayList.contains compares with DeviceInfo.equals, so a match depends on how that
            // class defines equality.
            boolean isItemContains = savedList != null && savedList.contains(device.device);
            // The greyed color for a saved device takes priority over the selected color, even
            // when the device is also selected.
            if (isItemContains) {
                m_tvMediaData.setTextColor(UiUtils.resolveColorAttr(m_context, AttributeIds.settingCellTextFontDisableColor));
            } else if (selectId != null && selectId.equals(device.device.uuid)) {
                m_tvMediaData.setTextColor(UiUtils.resolveColorStateList(m_context, AttributeIds.settingRadioTextFontColor));
            } else {
                m_tvMediaData.setTextColor(UiUtils.resolveColorStateList(m_context, AttributeIds.settingCellTextColor));
            }

            m_tvMediaData.setVisibility(View.VISIBLE);
            m_ivMediaData.setVisibility(View.VISIBLE);

            m_tvMediaData.setText(device.device.version);

            // Two values drive the picture load: the app-wide picture version and the version
            // string stored for this uuid, or null if none is stored.
            final AppSettings settings = ConfigManager.getInstance().getAppSettings();
            final long version = settings.getDevPicVersion();
            final String ver = settings.getServerString(device.device.uuid, "SERVER_PIC_VER_TAG", null);
            // The themed blank-device drawable is the placeholder; the callback records the
            // current version for this server once the loader invokes it.
            ArtworkLoader.loadWithCallback(m_context, m_ivMediaData, device.device.ipAddress, UiUtils.resolveResourceId(m_context, AttributeIds.device_blank_35x35), String.valueOf(version), ver, () -> {
                savePicVersion(settings, device, version);
            });

            // Without a listener the row is made non-clickable, since a click would have nowhere
            // to go.
            if (m_listener != null) {
                view.setOnClickListener(v -> {
                    onItemClick(device, position, v);
                });
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            // The divider is hidden only on the last row; with no adapter, itemCount is -1 and the
            // divider stays visible.
            int itemCount = adapter != null ? adapter.getItemCount() : -1;
            m_vDivider.setVisibility(itemCount > 0 && position == itemCount - 1 ? View.GONE : View.VISIBLE);
        } else {
            m_tvMediaData.setVisibility(View.GONE);
            m_vDivider.setVisibility(View.GONE);
            m_ivMediaData.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }
    }

    /**
     * Stores the version under the same per-uuid key that bind reads back on the next load.
     */
    private static void savePicVersion(AppSettings settings, ServerDetector device, long version) {
        settings.setServerString(device.device.uuid, "SERVER_PIC_VER_TAG", String.valueOf(version));
    }
}
