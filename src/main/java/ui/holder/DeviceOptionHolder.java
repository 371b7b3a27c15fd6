/*
 * Renders the current-server row of a settings screen from a ServerDetector. The background area
 * opens the server list and the option label opens server options, both through SettingsViewModel.
 * AppSettings decides whether the row is disabled: while the server database is processing, or
 * while this uuid is being double-checked, both tap targets are removed and the text is greyed.
 * Offline mode only greys the text. A detector with no info or an empty version shows the
 * select-a-library prompt instead and stays tappable. The picture is loaded and its version stored
 * under "SERVER_PIC_VER_TAG".
 */
package ui.holder;

import android.content.Context;
import android.text.TextUtils;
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
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ServerDetector;
import app.settings4.SettingsViewModel;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class DeviceOptionHolder extends BaseViewHolder<Object> {

    private final View m_vDataBk;
    private final View m_groupData;
    private final TextView m_tvMediaData;
    private final ImageView m_ivMediaData;
    private final View m_vDivider;
    private final View m_tvOption;
    private final View m_vDivider2;

    private final Context m_context;
    /**
     * May be null, in which case both click handlers exist but do nothing.
     */
    private SettingsViewModel m_viewModel;

    public static class Factory implements MovableItemAdapter.ViewHolderFactory<DeviceOptionHolder> {
        private final Context m_context;
        private final SettingsViewModel m_viewModel;
        public Factory(Context context, SettingsViewModel viewModel) {
            m_context = context;
            m_viewModel = viewModel;
        }
        @Override
        public DeviceOptionHolder createViewHolder(ViewGroup parent) {
            return new DeviceOptionHolder(m_context, m_viewModel, parent, LayoutRes.view_holder_device_with_option );
        }
    }

    public DeviceOptionHolder(@NonNull Context context, SettingsViewModel viewModel, @NonNull ViewGroup parent, int id) {
        super(context, parent, id);
        m_context = context;
        m_viewModel = viewModel;

        m_vDataBk = view.findViewById(ViewIds.v_data_bk);
        m_groupData = view.findViewById(ViewIds.group_data);
        m_tvMediaData = view.findViewById(ViewIds.tv_data);
        m_ivMediaData = view.findViewById(ViewIds.iv_data);
        m_vDivider = view.findViewById(ViewIds.v_divider);
        m_tvOption = view.findViewById(ViewIds.tv_option);
        m_vDivider2 = view.findViewById(ViewIds.v_divider2);
    }

    /**
     * The background tap opens the server list.
     */
    private void onOptionClick(View v) {
        if (m_viewModel != null) {
            m_viewModel.openServerList();
        }
    }

    /**
     * The option label opens the server options.
     */
    private void onSelectClick(View v) {
        if (m_viewModel != null) {
            m_viewModel.openServerOption();
        }
    }

    @Override
    public void bind(Object data, int position) {
        if (data instanceof ServerDetector) {
            final ServerDetector device = (ServerDetector) data;

            // region db processing
            final AppSettings settings = ConfigManager.getInstance().getAppSettings();
            boolean disable = false;
            boolean offlineMode = false;
            // The disable flag accumulates with |=, starting from the global database-processing
            // state.
            disable |= settings.isServerDBProcessing();

            // region 基本資料
            final DeviceInfo info = device.device;
            // TextUtils.isEmpty treats a null and an empty version alike, so both take the prompt
            // branch.
            if (info != null && !TextUtils.isEmpty(info.version)) {
                // Offline mode counts only for a non-USB server whose uuid equals the stored
                // server uuid; every other device reports false.
                offlineMode = !device.isUsbServer() && TextUtils.equals(info.uuid, settings.getServerUUID()) ? settings.serverIsOfflineMode() : false;
                // A database double-check for this uuid also disables the row.
                disable |= settings.isDoubleCheckingDB(info.uuid);

                m_groupData.setVisibility(View.VISIBLE);

                m_tvMediaData.setText(info.version);

                m_ivMediaData.setVisibility(View.VISIBLE);
                // endregion

                if (disable) {
                    m_vDivider.setVisibility(View.GONE);
                    m_tvOption.setVisibility(View.GONE);
                    m_tvOption.setOnClickListener(null);
                } else {
                    m_vDivider.setVisibility(View.VISIBLE);
                    m_tvOption.setVisibility(View.VISIBLE);
                    m_tvOption.setOnClickListener(view -> {
                        onSelectClick(view);
                    });
                }

                // Reads the app-wide picture version and the version stored for this uuid, which
                // may be null.
                final long version = settings.getDevPicVersion();
                final String ver = settings.getServerString(info.uuid, "SERVER_PIC_VER_TAG", null);
                // The themed blank-device drawable is the placeholder; the callback stores the
                // current version for this server.
                ArtworkLoader.loadWithCallback(m_context, m_ivMediaData, info.ipAddress, UiUtils.resolveResourceId(m_context, AttributeIds.device_blank_35x35), String.valueOf(version), ver, () -> {
                    savePicVersion(settings, device, version);
                });
                // endregion

            } else {
                // Prompt row: the group stays visible, but the option label, its divider and the
                // picture are hidden.
                m_groupData.setVisibility(View.VISIBLE);
                m_vDivider.setVisibility(View.GONE);
                m_tvOption.setVisibility(View.GONE);
                m_tvOption.setOnClickListener(null);
                m_ivMediaData.setVisibility(View.GONE);
                m_tvMediaData.setText(StringResources.select_a_music_library);
                // Reset so the prompt row stays tappable even while the database is processing.
                disable = false;
            }

            // region option
            if (disable) {
                // Disabled rows clear the handler and clickability; in the other branch,
                // setOnClickListener makes the view clickable again.
                m_vDataBk.setOnClickListener(null);
                m_vDataBk.setClickable(false);
            } else {
                m_vDataBk.setOnClickListener(view -> {
                    onOptionClick(view);
                });
            }

            // Disabled and offline rows share the greyed text color, but only disabled rows lose
            // their taps.
            if (disable || offlineMode) {
                m_tvMediaData.setTextColor(UiUtils.resolveColorAttr(m_context, AttributeIds.settingCellTextFontDisableColor));
            } else {
                m_tvMediaData.setTextColor(UiUtils.resolveColorStateList(m_context, AttributeIds.settingClickableCellTextColor));
            }
            // endregion

            // region divider
            int itemCount = adapter != null ? adapter.getItemCount() : -1;
            m_vDivider2.setVisibility(itemCount > 0 && position == itemCount - 1 ? View.GONE : View.VISIBLE);
            // endregion

        } else {
            // Foreign data hides every part of the row and drops both click handlers.
            m_groupData.setVisibility(View.GONE);
            m_vDivider.setVisibility(View.GONE);
            m_tvOption.setVisibility(View.GONE);
            m_vDivider2.setVisibility(View.GONE);
            m_ivMediaData.setVisibility(View.GONE);
            m_vDataBk.setOnClickListener(null);
            m_tvOption.setOnClickListener(null);

        }
    }

    /**
     * Stores the version under the per-uuid key that bind reads for the next picture load.
     */
    private static void savePicVersion(AppSettings settings, ServerDetector device, long version) {
        settings.setServerString(device.device.uuid, "SERVER_PIC_VER_TAG", String.valueOf(version));
    }
}
