/*
 * Builds the list of renderer devices shown in settings, publishes it through LiveData, and passes
 * a tapped renderer on to the player controller. loadRenderers reads the controller's cached
 * renderer list and keeps the devices that have a room name. It applies an override name from
 * settings, then stores the result in rendererList and posts it. refresh and reload both just
 * rerun loadRenderers.
 */
package app.settings4;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.ExpiringToken;
import app.history.AppSettings;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import ui.holder.RendererItemViewHolder;

import java.util.ArrayList;

public class RendererListViewModel extends ViewModel implements RendererItemViewHolder.RendererCallback {
    /**
     * Replaced as a whole by each loadRenderers call, and always the same list object that was
     * last posted.
     */
    public ArrayList<app.settings3.DeviceInfo> rendererList;
    public MutableLiveData<ArrayList<app.settings3.DeviceInfo>> rendererListLiveData = new MutableLiveData<>();

    public void refresh() {
        loadRenderers();
    }

    /**
     * A null cached list, null entries and devices with an empty getProductRoom are all skipped. An
     * empty list is still posted, so observers see an empty list rather than stale items.
     */
    public final void loadRenderers() {
        final AppSettings settings = ConfigManager.getInstance().getAppSettings();
        final ArrayList<DeviceInfo> devices = PlayerController.getInstance().getRendererListCached();
        final ArrayList<app.settings3.DeviceInfo> items = new ArrayList<>();

        if (devices != null) {
            for (DeviceInfo rdr : devices) {
                if (rdr != null) {
                    // The displayed name comes from the controller's room name for the uuid; a
                    // device with no room name is left out of the list.
                    String name = PlayerController.getInstance().getProductRoom(rdr.uuid);
                    if (!TextUtils.isEmpty(name)) {
                        app.settings3.DeviceInfo info = new app.settings3.DeviceInfo();
                        info.server = rdr;
                        info.name = name;
                        // Read once per device: the device takes oname.token as its name only when
                        // oname.matchesKey its uuid, otherwise the room name stays.
                        ExpiringToken oname = settings.rendererOverrideName.getValue();
                        if (null != oname) {
                            if (oname.matchesKey(rdr.uuid)) {
                                info.name = oname.token;
                            }
                        }
                        items.add(info);
                    }
                }
            }
        }

        this.rendererList = items;
        // postValue hands the list to observers on the main thread, so loadRenderers can run off
        // the main thread, while the field above is set at once.
        rendererListLiveData.postValue(items);
    }

    @Override
    public String getSelectedDeviceId() {
        // The selection is read from settings on each call, so the holder always sees the current
        // renderer uuid.
        return ConfigManager.getInstance().getAppSettings().currentRendererUUID.getValue();
    }

    @Override
    public void onRendererSelected(app.settings3.DeviceInfo dev, int pos) {
        if (null != dev) {
            if (null != dev.server) {
                if (null != dev.server.uuid) {
                    AppStateViewModel.getInstance().requestSettingsRoot();
                    PlayerController.getInstance().setPendingRenderer(dev.server.uuid);
                }
            }
        }
    }

    public void openRendererSettings() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_RENDERER_LIST);
    }

    public void reload() {
        loadRenderers();
    }
}
