/*
 * Renders one renderer as a list row. bind takes a DeviceInfo with a server and a name, highlights
 * the row and changes the title colour when the server's uuid matches the id the RendererCallback
 * reports as selected, and loads the icon through ArtworkLoader with the global picture version
 * and the version last stored for that renderer. The loader's completion callback stores the
 * current global version through tagPicVersion. A tap passes the item and its position to the
 * callback. Items without a server or name, and elements that are not DeviceInfo, hide the row's
 * content and clear its click listener.
 */
package ui.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.history.AppSettings;
import app.log.ArtworkLoader;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.DeviceInfo;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

// 렌더러 목록에서 항목 하나를 보여주는 ViewHolder 조각입니다.
public class RendererItemViewHolder extends BaseViewHolder<Object> {

    public final Context context;

    /**
     * May be null; then no row is highlighted and rows are not clickable.
     */
    public RendererCallback callback;

    public final View rootView;
    public final TextView titleText;
    public final ImageView icon;
    public final View divider;

    /**
     * The view lookups below read the inherited view, so they run after the super call.
     */
    public RendererItemViewHolder(Context context, RendererCallback callback, ViewGroup viewGroup, int viewType) {
        super(context, viewGroup, viewType);

        this.context = context;
        this.callback = callback;

        rootView = view.findViewById(ViewIds.cl_root);
        titleText = view.findViewById(ViewIds.tv_data);
        icon = view.findViewById(ViewIds.iv_data);

        divider = view.findViewById(ViewIds.v_divider);
    }

    // 렌더러 이미지 버전을 설정에 기록합니다.
    public static void tagPicVersion(AppSettings appSettings, DeviceInfo deviceInfo, long version) {
        // Stores the version as a string under the renderer's uuid; bind reads the same key back
        // as picVer. deviceInfo.server must be non-null.
        appSettings.setRendererString(deviceInfo.server.uuid, "RENDERER_PIC_VER_TAG", String.valueOf(version));
    }

    private void onItemClick(DeviceInfo deviceInfo, int position, View view) {
        // Without a callback a tap has no effect.
        if (callback != null) {
            callback.onRendererSelected(deviceInfo, position);
        }
    }

    @Override
    public void bind(Object selected, int index) {
        if (selected instanceof DeviceInfo) {
            final DeviceInfo item = (DeviceInfo) selected;

            // A renderer without a server or name cannot be shown or loaded, so the row is hidden
            // and bind returns before touching the background, icon or divider.
            if (item.server == null || TextUtils.isEmpty(item.name)) {
                titleText.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                view.setOnClickListener(null);

                return;
            }

            // A null callback or a null id leaves every row unhighlighted.
            final String currentRendererId = (callback != null) ? callback.getSelectedDeviceId() : null;

            // The selected id is compared with the server's uuid, so rows are matched by server
            // identity.
            if (currentRendererId != null && currentRendererId.equals(item.server.uuid)) {
                rootView.setBackgroundColor(UiUtils.resolveColorAttr(context, AttributeIds.settingSelectedCellColor));
                // The text colour changes together with the background, and the other branch sets
                // both again, so a recycled row never mixes the two styles.
                titleText.setTextColor(UiUtils.resolveColorStateList(context, AttributeIds.settingRadioTextFontColor));
            } else {
                rootView.setBackgroundResource(UiUtils.resolveResourceId(context, AttributeIds.itemCellColorBk));
                titleText.setTextColor(UiUtils.resolveColorStateList(context, AttributeIds.settingCellTextColor));
            }

            // Made visible again because an earlier bind of this recycled holder may have hidden
            // them.
            titleText.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);

            titleText.setText(item.name);

            final AppSettings appSettings = ConfigManager.getInstance().getAppSettings();

            // devPicVersion is app-wide, while picVer is the value stored for this renderer, or
            // null if it was never stored.
            final long devPicVersion = appSettings.getDevPicVersion();
            final String picVer = appSettings.getRendererString(item.server.uuid, "RENDERER_PIC_VER_TAG", null);

            // The completion callback stores the current global version for this renderer, so a
            // later bind reads it back as picVer.
            ArtworkLoader.loadWithCallback(
                    context,
                    icon,
                    item.server.ipAddress,
                    UiUtils.resolveResourceId(context, AttributeIds.device_blank_35x35),
                    String.valueOf(devPicVersion),
                    picVer,
                    () -> tagPicVersion(appSettings, item, devPicVersion)
            );

            // setOnClickListener marks the view clickable even when given null, so
            // setClickable(false) follows it in the other branch.
            if (callback != null) {
                view.setOnClickListener(v -> onItemClick(item, index, v));
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            // Last adapter position, or -1 without an adapter. With 4 rows the divider is hidden
            // only at index 3.
            int count = (adapter != null) ?  adapter.getItemCount() - 1 : -1;
            divider.setVisibility((count >= 0 && index == count) ? View.GONE : View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }
    }

    /**
     * Supplies the selected id compared with each server uuid and receives row taps.
     */
    public interface RendererCallback {
        String getSelectedDeviceId();
        void onRendererSelected(DeviceInfo deviceInfo, int position);
    }

    /**
     * Passes the same context and callback to every holder it creates.
     */
    public static class RendererItemFactory implements MovableItemAdapter.ViewHolderFactory<RendererItemViewHolder> {

        public final Context context;
        public final RendererCallback callback;

        public RendererItemFactory(Context context, RendererCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public RendererItemViewHolder createViewHolder(ViewGroup parent) {
            // Uses the same layout resource as DeviceItemFactory, so both holders find the same
            // view ids.
            return new RendererItemViewHolder(context, callback, parent, LayoutRes.view_holder_device_item);
        }
    }
}
