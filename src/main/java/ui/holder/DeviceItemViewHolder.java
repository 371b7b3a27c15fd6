/*
 * Renders one device as a list row. bind accepts any element but only fills the row for a
 * DeviceInfo: it highlights the row when the item's uuid matches the id the DeviceCallback reports
 * as selected, shows item.version as the title, loads the icon from item.ipAddress with Glide and
 * routes clicks back to the callback. DeviceItemFactory keeps one context and one callback and
 * passes them to every holder it creates, so all rows built by one factory share the same
 * selection source and click handler. Any other element hides the row's content and clears its
 * click listener.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.remote.DeviceInfo;
import app.history.AppSettings;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.log.UiUtils;
import app.settings.ConfigManager;
import app.ui2.BaseViewHolder;

import com.bumptech.glide.Glide;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import app.cache2.ObjectKey;

// 여러 재생 기기 중 항목 하나를 보여주는 ViewHolder 조각입니다.
public class DeviceItemViewHolder extends BaseViewHolder<Object> {

    public final Context context;

    /**
     * May be null: bind then highlights no row and makes the row non-clickable.
     */
    public DeviceCallback callback;

    public final View rootView;
    public final TextView titleText;
    public final ImageView deviceIcon;
    public final View divider;

    // UI 구조를 초기화하거나 이어받습니다.
    public DeviceItemViewHolder(Context context, DeviceCallback callback, ViewGroup viewGroup, int viewType) {
        super(context, viewGroup, viewType);

        this.context = context;
        this.callback = callback;

        // These lookups read the inherited view, so they can only run after the super call.
        rootView = view.findViewById(ViewIds.cl_root);
        titleText = view.findViewById(ViewIds.tv_data);
        deviceIcon = view.findViewById(ViewIds.iv_data);
        divider = view.findViewById(ViewIds.v_divider);
    }

    // 아이템 클릭에 따른 로직을 수행합니다.
    private void onItemClick(DeviceInfo deviceInfo, int position, View view) {
        // Clicks are ignored when no callback was supplied.
        if (callback != null) {
            callback.onDeviceSelected(deviceInfo, position);
        }
    }

    @Override
    // 기기 정보를 화면에 표시합니다.
    public void bind(Object selected, int index) {
        if (selected instanceof DeviceInfo) {
            final DeviceInfo item = (DeviceInfo) selected;

            // A null callback or a null selected id leaves every row in the normal background.
            final String currentDeviceId = (callback != null) ? callback.getSelectedDeviceId() : null;

            if (currentDeviceId != null && currentDeviceId.equals(item.uuid)) {
                rootView.setBackgroundColor(UiUtils.resolveColorAttr(context, AttributeIds.settingSelectedCellColor));
            } else {
                // Both branches set a background, so a recycled row that was highlighted before is
                // reset here.
                rootView.setBackgroundResource(UiUtils.resolveResourceId(context, AttributeIds.itemCellColorBk));
            }

            // Made visible again because the non-device branch may have hidden them on this
            // recycled holder.
            titleText.setVisibility(View.VISIBLE);
            deviceIcon.setVisibility(View.VISIBLE);

            titleText.setText(item.version);

            final AppSettings appSettings = ConfigManager.getInstance().getAppSettings();

            Glide.with(context)
              .load(item.ipAddress)
              .placeholder(UiUtils.resolveResourceId(context, AttributeIds.device_blank_35x35))
              .signature(new ObjectKey(String.valueOf(appSettings.getDevPicVersion())))
              .into(deviceIcon);

            // setOnClickListener marks a view clickable even when given null, so
            // setClickable(false) has to come after it.
            if (callback != null) {
                view.setOnClickListener(v -> onItemClick(item, index, v));
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            // Index of the last row, or -1 without an adapter. With 5 items count is 4, so the
            // divider is hidden only at index 4; with no adapter every row keeps its divider.
            int count = (adapter != null) ? adapter.getItemCount() - 1 : -1;
            divider.setVisibility((count >= 0 && index == count) ? View.GONE : View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }
    }

    /**
     * Supplies the selected device id used for highlighting and receives row taps with the bound
     * item and its position.
     */
    public interface DeviceCallback {
        String getSelectedDeviceId();
        void onDeviceSelected(DeviceInfo deviceInfo, int position);
    }

    // ViewHolder 를 만드는 팩토리입니다.
    public static class DeviceItemFactory implements MovableItemAdapter.ViewHolderFactory<DeviceItemViewHolder> {

        /**
         * Passed unchanged to every holder this factory creates.
         */
        public final Context context;
        public final DeviceCallback callback;

        // UI 구조를 초기화하거나 이어받습니다.
        public DeviceItemFactory(Context context, DeviceCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        // 화면 조각을 생성한 뒤 구성합니다.
        public DeviceItemViewHolder createViewHolder(ViewGroup parent) {
            // Each holder is built with the device item layout.
            return new DeviceItemViewHolder(context, callback, parent, LayoutRes.view_holder_device_item);
        }
    }
}
