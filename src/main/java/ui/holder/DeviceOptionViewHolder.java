/*
 * Shows the currently chosen renderer together with two actions. bind fills the title and icon
 * from a DeviceInfo, or, when the item has no server or no name, shows a prompt string with the
 * icon and option hidden. A tap on the background asks the SettingsViewModel to open the renderer
 * list, and a tap on the option view asks it to open the renderer options. The icon is loaded
 * through ArtworkLoader along with the global picture version and the version last stored for this
 * renderer, and a completion callback stores the current global version through tagPicVersion.
 * Elements that are not DeviceInfo hide every part and clear both listeners.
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
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.DeviceInfo;
import app.settings4.SettingsViewModel;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

// 재생 기기 선택과 추가 동작을 함께 보여주는 ViewHolder 조각입니다.
public class DeviceOptionViewHolder extends BaseViewHolder<Object> {

    public final Context context;

    /**
     * May be null; both click handlers then do nothing.
     */
    public SettingsViewModel listener;

    public final View backgroundView;
    public final View dataGroup;
    public final TextView titleText;
    public final View divider;
    public final ImageView icon;
    public final View optionView;
    public final View divider2;

    // UI 구조를 초기화하거나 이어받습니다.
    public DeviceOptionViewHolder(Context context, SettingsViewModel listener, ViewGroup viewGroup, int viewType) {
        super(context, viewGroup, viewType);

        this.context = context;
        this.listener = listener;

        // The background view gets a click listener for both the empty and the filled state.
        backgroundView = view.findViewById(ViewIds.v_data_bk);
        dataGroup = view.findViewById(ViewIds.group_data);
        titleText = view.findViewById(ViewIds.tv_data);

        divider = view.findViewById(ViewIds.v_divider);

        icon = view.findViewById(ViewIds.iv_data);
        optionView = view.findViewById(ViewIds.tv_option);
        divider2 = view.findViewById(ViewIds.v_divider2);
    }

    // 렌더러 이미지 버전을 설정에 기록합니다.
    public static void tagPicVersion(AppSettings appSettings, DeviceInfo deviceInfo, long version) {
        // Stores the version as a string under the renderer's uuid; bind reads the same key back
        // as picVer. deviceInfo.server must be non-null.
        appSettings.setRendererString(deviceInfo.server.uuid, "RENDERER_PIC_VER_TAG", String.valueOf(version));
    }

    // 사용자가 옵션 항목을 눌렀을 때 동작을 실행합니다.
    private void onOptionClick(View v) {
        // Without a listener a tap on the option view has no effect.
        if (listener != null) {
            listener.openRendererOption();
        }
    }

    // 사용자가 배경 영역을 눌렀을 때 동작을 실행합니다.
    private void onBackgroundClick(View v) {
        // Reached from the background in both the prompt state and the filled state.
        if (listener != null) {
            listener.openRendererList();
        }
    }

    @Override
    // 선택된 기기 정보를 화면에 표시합니다.
    public void bind(Object selected, int index) {
        if (selected instanceof DeviceInfo) {
            final DeviceInfo item = (DeviceInfo) selected;

            // An item with no server or an empty name is shown as a prompt: the title asks the
            // user to pick a device, and the icon, divider and option view are hidden so there is
            // nothing to configure.
            if (item.server == null || TextUtils.isEmpty(item.name)) {
                dataGroup.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                optionView.setVisibility(View.GONE);
                // Cleared so a recycled holder does not keep the option listener from a filled
                // binding.
                optionView.setOnClickListener(null);

                titleText.setText(StringResources.select_a_lumin);
            } else {
                dataGroup.setVisibility(View.VISIBLE);
                // Set back to visible because the prompt branch or the non-device branch may have
                // hidden them on this recycled holder.
                divider.setVisibility(View.VISIBLE);
                optionView.setVisibility(View.VISIBLE);

                icon.setVisibility(View.VISIBLE);

                titleText.setText(item.name);

                final AppSettings appSettings = ConfigManager.getInstance().getAppSettings();

                // devPicVersion is app-wide, while picVer is the value stored for this renderer's
                // uuid, or null if it was never stored.
                final long devPicVersion = appSettings.getDevPicVersion();
                final String picVer = appSettings.getRendererString(item.server.uuid, "RENDERER_PIC_VER_TAG", null);

                // The completion callback stores the global version for this renderer through
                // tagPicVersion, so a later bind reads that version back as picVer.
                ArtworkLoader.loadWithCallback(
                        context,
                        icon,
                        item.server.ipAddress,
                        UiUtils.resolveResourceId(context, AttributeIds.device_blank_35x35),
                        String.valueOf(devPicVersion),
                        picVer,
                        () -> tagPicVersion(appSettings, item, devPicVersion)
                );

                optionView.setOnClickListener(this::onOptionClick);
            }

            // Set in both branches, so even the prompt row can open the renderer list.
            backgroundView.setOnClickListener(this::onBackgroundClick);

            // Last adapter position, or -1 without an adapter. With 3 items the second divider is
            // hidden only at index 2.
            int count = adapter != null ? adapter.getItemCount() - 1 : -1;
            divider2.setVisibility(count >= 0 && index == count ? View.GONE : View.VISIBLE);
        } else {
            // Every part is hidden and both listeners are removed, so a recycled holder bound to
            // another element type shows nothing and reacts to no taps.
            dataGroup.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            optionView.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            backgroundView.setOnClickListener(null);
            optionView.setOnClickListener(null);
        }
    }

    // ViewHolder 를 만드는 팩토리입니다.
    public static class DeviceOptionFactory implements MovableItemAdapter.ViewHolderFactory<DeviceOptionViewHolder> {

        /**
         * The context and listener are handed unchanged to every holder this factory builds.
         */
        public final Context context;
        public final SettingsViewModel listener;

        // UI 구조를 초기화하거나 이어받습니다.
        public DeviceOptionFactory(Context context, SettingsViewModel listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        // 화면 조각을 생성한 뒤 구성합니다.
        public DeviceOptionViewHolder createViewHolder(ViewGroup parent) {
            // Uses the device-with-option layout, which must contain every view id looked up in
            // the constructor.
            return new DeviceOptionViewHolder(context, listener, parent, LayoutRes.view_holder_device_with_option);
        }
    }
}
