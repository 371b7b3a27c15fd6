package testing;

import android.os.Looper;

import app.cache.SessionManager;
import app.media.MusicDatabaseHelper;
import app.media.UpnpService;
import app.media2.LocalService;
import app.media2.TidalBrowser;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.veltabex.browse.BrowseManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import standin.ShadowLuminController;
import standin.ShadowSQLService;
import start.StartApp;

/**
 * Between tests, as a new process would: ends the stand-ins' database download and drops their
 * events not yet sent (a restart's power-on among them), puts the stand-in devices on a new
 * simulated network (Robolectric runs no resetter for a shadow named in
 * robolectric.properties), closes the activities a test started, lets go of the device events
 * once the one being handed on is handled, ends the device layer's worker threads (each after the
 * message it runs, which might still reach a singleton) and then drops the singletons the app
 * keeps for the life of its process, which Robolectric keeps from test to test: the app state (a
 * value posted there and never delivered would hold back every later post), PlayerController (its
 * worker's queue, the renderer it waits for), ConfigManager, the library database's helper
 * (closed) and the streaming services' loaders and sessions. Registered in META-INF/services.
 */
public class FreshProcess implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowSQLService.reset();
        ShadowLuminController.reset();
        endProcess();
    }

    /** Ends the app's process as reset does, the stand-ins' network left as it is. */
    public static void endProcess() {
        StartApp.close();
        ShadowLuminController.processEnded();
        PlayerController player = PlayerController.instance;
        if (player != null) {
            if (player.workerHandler != null) {
                quit(player.workerHandler.getLooper());
            }
            if (player.controller instanceof UpnpService && ((UpnpService) player.controller).workerHandler != null) {
                quit(((UpnpService) player.controller).workerHandler.getLooper());
            }
        }
        AppStateViewModel.instance = null;
        PlayerController.instance = null;
        ConfigManager.instance = null;
        MusicDatabaseHelper.reset();
        TidalBrowser.instance = null;
        LocalService.instance = null;
        SessionManager.instance = null;
        BrowseManager.instance = null;
    }

    /** Quits a worker's looper and waits (5 s at most) for the message it runs, which might still reach the singletons, to end. */
    private static void quit(Looper looper) {
        looper.quit();
        try {
            looper.getThread().join(5000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
