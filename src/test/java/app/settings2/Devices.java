package app.settings2;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.history.AppSettings;
import app.player.PlayerController;
import app.settings.ConfigManager;
import app.settings3.ChoicePreference;
import app.settings3.DeviceInfo;
import app.settings3.MenuItem;
import app.settings3.Option;
import app.settings3.ServerDetector;
import app.settings3.Setting;
import app.settings4.RendererListViewModel;
import app.settings4.ServerListViewModel;
import com.drataro.upnpcontroller.view.BaseActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowLuminController;

import viewmodel.ConnectionViewModel;

/**
 * The settings tests' start: the network searched as the main screen does, then the renderer and
 * the music library chosen on their list pages (jobs 2 and 3), against the stand-in devices.
 */
public final class Devices {
    public static final String RENDERER = "uuid:standin-renderer-1";
    public static final String SERVER = "uuid:standin-server-1";

    /** Waits up to 30 s for check to hold, letting the main thread run and its clock go on. */
    public static void await(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (check.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    public static AppSettings settings() {
        return ConfigManager.getInstance().getAppSettings();
    }

    public static void connect() throws Exception {
        ShadowLuminController.reset();
        join();
    }

    /** Joins the network as it stands (the stand-in may have been given other devices). */
    public static void join() throws Exception {
        ConnectionViewModel connection = new ConnectionViewModel();
        connection.init();
        connection.onWifiAvailable();
        connection.onResume();
        RendererListViewModel renderers = new RendererListViewModel();
        ServerListViewModel servers = new ServerListViewModel();
        await(() -> {
            renderers.loadRenderers();
            servers.loadDevices();
            return !renderers.rendererList.isEmpty() && !servers.devices.isEmpty();
        });
        for (DeviceInfo row : renderers.rendererList) {
            if (RENDERER.equals(row.server.uuid)) {
                renderers.onRendererSelected(row, 0);
            }
        }
        servers.onItemClick(new ServerDetector(servers.devices.get(0)), 0);
        await(() -> RENDERER.equals(settings().subscribedRendererUUID) && SERVER.equals(settings().getServerUUID()));
    }

    /** Shows the page in a plain activity of the app, as MainActivity shows a settings page. */
    public static <T extends Fragment> T show(T fragment) throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await(() -> true);
        return fragment;
    }

    /** The choice row under the heading with this label, or null when the page hides it. */
    public static ChoicePreference<?> row(List<Object> items, int label) {
        for (int i = 0; i < items.size() - 1; i++) {
            Object item = items.get(i);
            if (item instanceof Setting && ((Setting) item).maxValue != null && ((Setting) item).maxValue == label
                    && items.get(i + 1) instanceof ChoicePreference) {
                return (ChoicePreference<?>) items.get(i + 1);
            }
        }
        return null;
    }

    static MenuItem menu(List<Object> items, int label) {
        for (Object item : items) {
            if (item instanceof MenuItem && ((MenuItem) item).iconRes != null && ((MenuItem) item).iconRes == label) {
                return (MenuItem) item;
            }
        }
        return null;
    }

    static Option option(List<Object> items, int label) {
        for (Object item : items) {
            if (item instanceof Option && ((Option) item).value == label) {
                return (Option) item;
            }
        }
        return null;
    }

    static PlayerController player() {
        return PlayerController.getInstance();
    }

    /** Answers yes to the confirmation the page shows. */
    static void confirm() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
