package viewmodel;

import static testing.Started.await;

import app.history.AppSettings;
import app.media.UpnpService;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.settings.ConfigManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;

/**
 * Discovery started as MainActivity starts it, against the stand-in renderer and media server
 * (stubs/test/standin): the renderer used last is chosen again once it is switched on, and
 * subscribed again when Wi-Fi comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionViewModelTest {
    private static final String RENDERER = "uuid:standin-renderer-1";
    private static final String SERVER = "uuid:standin-server-1";

    private static boolean contains(ArrayList<DeviceInfo> devices, String uuid) {
        for (DeviceInfo device : devices) {
            if (uuid.equals(device.uuid)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void discoversThenSelectsTheRendererSwitchedOnLaterAndSubscribesAgainOnWifi() throws Exception {
        PlayerController player = PlayerController.getInstance();
        // The app's start (ControllerApplication) gave PlayerController its UpnpService.
        UpnpService service = (UpnpService) player.controller;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // The renderer used last is still switched off as the app starts.
        settings.setLastUpnpRendererUUID(RENDERER);
        ShadowLuminController.powerRenderer(false);
        ConnectionViewModel connection = new ConnectionViewModel();
        connection.init();
        connection.onWifiAvailable();
        connection.onResume();

        await(() -> !service.idle && contains(player.getMediaServerList(), SERVER));
        // Switched on, it reaches the renderer list's observers and is selected again.
        ShadowLuminController.powerRenderer(true);
        await(() -> settings.rendererFoundInCache(RENDERER) && RENDERER.equals(settings.getRendererUUID())
                && RENDERER.equals(settings.subscribedRendererUUID));

        // Wi-Fi comes back after the subscription was dropped: the renderer is subscribed again.
        player.unsubscribeLinnService();
        connection.onWifiLost();
        connection.onWifiAvailable();
        await(() -> RENDERER.equals(settings.subscribedRendererUUID));
    }
}
