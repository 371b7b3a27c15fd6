/*
 * Builds the media server list for the settings screen and handles taps on it. loadDevices merges
 * the servers found on the current network with the saved servers not already present, skipping
 * saved USB servers. It wraps each server in a ServerDetector and posts the list. The devices and
 * newDevices fields are rebuilt on every load, and newDevices holds only the saved servers that
 * were added, which is what getItems returns.
 */
package app.settings4;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.ExpiringToken;
import app.history.AppSettings;
import app.log.PackageUtils;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings3.ServerDetector;
import ui.holder.DeviceItemHolder;

import java.util.ArrayList;

public class ServerListViewModel extends ViewModel implements DeviceItemHolder.Listener {
    public final MutableLiveData<ArrayList<ServerDetector>> devicesLiveData = new MutableLiveData<>();

    public ArrayList<DeviceInfo> devices;
    public ArrayList<DeviceInfo> newDevices;

    public void refresh() {
        loadDevices();
    }

    public final void loadDevices() {
        final AppSettings settings = ConfigManager.getInstance().getAppSettings();

        // New lists are made on each call, so getItems returns null until the first load.
        devices = new ArrayList<>();
        newDevices = new ArrayList<>();
        ArrayList<ServerDetector> items = new ArrayList<>();

        // fill device list from current network
        ArrayList<DeviceInfo> currentDevices = PlayerController.getInstance().getMediaServerList();
        if (!currentDevices.isEmpty()) {
            devices.addAll(currentDevices);
        }
        // fill saved device list
        ArrayList<DeviceInfo> savedDevices = settings.loadAllSavedServerDevice();
        // A saved server is skipped when its uuid matches one already in devices by
        // PackageUtils.textEquals. Each added server joins devices too, so a later saved duplicate
        // is skipped as well.
        for (DeviceInfo dev : savedDevices) {
            boolean found = false;
            for (DeviceInfo old : devices) {
                if (PackageUtils.textEquals(old.uuid, dev.uuid)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ServerDetector serverDetector = new ServerDetector(dev);
                // Only saved servers are filtered for USB; network servers are kept whatever their
                // type.
                if (!serverDetector.isUsbServer()) {
                    devices.add(dev);
                    newDevices.add(dev);
                }
            }
        }

        // wrap servers
        for (DeviceInfo dev : devices) {
            ServerDetector detector = new ServerDetector();
            detector.device = dev;
            final ExpiringToken oname = settings.serverOverrideName.getValue();
            // When the override matches the uuid, the object returned by copy() gets oname.token
            // as its version and replaces dev in the detector, and dev itself is not written to.
            if (null != oname && dev != null) {
                if (oname.matchesKey(dev.uuid)) {
                    DeviceInfo serverCopy = dev.copy();
                    serverCopy.version = oname.token;
                    detector.device = serverCopy;
                }
            }
            items.add(detector);
        }

        devicesLiveData.postValue(items);
    }

    @Override
    public void onItemClick(ServerDetector detector, int i) {
        if (null != detector && null != detector.device) {
            if (null != detector.device.uuid) {
                // the chosen library, tapped again, is to be unselected: MainActivity asks first
                if (detector.device.uuid.equals(getSelectedId())) {
                    AppStateViewModel.getInstance().unselectMusicLibrary.postValue(Boolean.TRUE);
                } else {
                    PlayerController.getInstance().setMediaServer(detector.device.uuid);
                }
            }
        }

        AppStateViewModel.getInstance().requestSettingsRoot();
    }

    @Override
    public String getSelectedId() {
        return ConfigManager.getInstance().getAppSettings().getServerUUID();
    }

    public void openServerList() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_SERVER_LIST);
    }

    public ArrayList<DeviceInfo> getItems() {
        return newDevices;
    }

    public void reload() {
        loadDevices();
    }
}
