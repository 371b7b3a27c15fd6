package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.history.AppSettings;
import app.settings.ConfigManager;

import com.drataro.upnpcontroller.view.BaseActivity;
import com.plutinosoft.platinum.MediaObject;
import com.velvenia.LuminController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import viewmodel.ConnectionViewModel;

/**
 * The stand-in renderer and media server reached as the app reaches them (discovery, the renderer
 * chosen, the library chosen), and screens hosted in a plain activity of the app.
 */
public final class RendererSession {
    public static final String RENDERER = "uuid:standin-renderer-1";
    public static final String SERVER = "uuid:standin-server-1";

    /** Waits up to 30 s for check to hold, letting the main thread run (and its clock go) meanwhile. */
    public static void await(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (check.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Discovers, selects and subscribes the renderer, then selects the library. */
    public static void connect() throws Exception {
        PlayerController player = PlayerController.getInstance();
        ConnectionViewModel connection = new ConnectionViewModel();
        connection.init();
        connection.onWifiAvailable();
        connection.onResume();
        await(() -> !player.getRendererListCached().isEmpty() && !player.getMediaServerList().isEmpty());
        player.setPendingRenderer(RENDERER);
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        await(() -> RENDERER.equals(settings.subscribedRendererUUID));
        player.setServerAlbums(SERVER);
    }

    /** Appends the tracks of the library's folder (an album) to the renderer's queue. */
    public static void queue(String folderId) throws Exception {
        MediaObject[] tracks = LuminController.getInstance().browseServer(folderId, 0, 50);
        String[] didls = new String[tracks.length];
        for (int i = 0; i < didls.length; i++) {
            didls[i] = tracks[i].getDIDL();
        }
        int before = queueIds().size();
        PlayerController.getInstance().addLast(didls);
        await(() -> queueIds().size() == before + didls.length);
    }

    /** The renderer's queue as it lists it: queue ids in play order. */
    public static ArrayList<Integer> queueIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id : LuminController.getInstance().getCurrentPlaylist()) {
            ids.add(id);
        }
        return ids;
    }

    public static BaseActivity host(Fragment fragment) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private RendererSession() {
    }
}
