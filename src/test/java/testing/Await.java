package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.history.AppSettings;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.player.PlayerController;
import app.settings.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import viewmodel.ConnectionViewModel;

/** Waiting for answers that arrive on the main thread, and reading browse results. */
public final class Await {
    private Await() {
    }

    /** Waits up to 30 s for check to hold, letting the main thread run meanwhile. */
    public static void until(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Discovery as the main screen starts it, then the stand-in renderer chosen. */
    public static void selectRenderer() throws Exception {
        ConnectionViewModel connection = new ConnectionViewModel();
        connection.init();
        connection.onWifiAvailable();
        connection.onResume();
        PlayerController player = PlayerController.getInstance();
        until(() -> !player.getRendererListCached().isEmpty());
        player.setPendingRenderer("uuid:standin-renderer-1");
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        until(() -> "uuid:standin-renderer-1".equals(settings.getRendererUUID()));
    }

    /** Starts a load with the callback it gets, and waits for the batch. */
    public static ItemBatch batch(Consumer<Consumer<ItemBatch>> load) throws Exception {
        AtomicReference<ItemBatch> got = new AtomicReference<>();
        load.accept(got::set);
        until(() -> got.get() != null);
        return got.get();
    }

    /** The keys (titles) of the batch's items, in order. */
    public static List<String> keys(ItemBatch batch) {
        List<String> keys = new ArrayList<>();
        for (MediaItem item : batch.items) {
            keys.add(item.key);
        }
        return keys;
    }
}
