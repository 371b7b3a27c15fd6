package standin;

import com.velvenia.SQLService;

import app.remote.ProcessState;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the library-database download of the native library platinum-jni behind
 * SQLService: the selected SimulatedMediaServer writes its database to the path asked for, on a
 * thread of its own and taking a while over each album as a device does, and the progress (albums
 * written), the finished file and the end of loading go out through UPnP_Manager, on the
 * device's event thread.
 */
@Implements(SQLService.class)
public class ShadowSQLService {
    /** How long the device takes over one album. */
    static final long ALBUM_MILLIS = 300;
    private static volatile boolean stopped;
    private static Thread writer;

    /** Stops a download under way and waits for its thread to end. */
    @Resetter
    public static void reset() {
        stopped = true;
        try {
            if (writer != null) {
                writer.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static void _downloadDatabase(String uuid, String path) {
        SimulatedMediaServer server = ShadowLuminController.server;
        if (!ShadowLuminController.serverSelected || !server.device.getUUID().equals(uuid) || server.dbVersion == 0) {
            return;
        }
        stopped = false;
        SimulatedRenderer.player(l -> l.onLoadingChanged(true));
        SimulatedRenderer.device(l -> l.onProcessStateChanged(ProcessState.STATE_DOWNLOADING));
        writer = new Thread(() -> {
            server.writeDatabase(new File(path), (done, total) -> {
                if (!stopped) {
                    SimulatedRenderer.device(l -> l.onProgressChanged(done, total));
                    try {
                        Thread.sleep(ALBUM_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            if (!stopped) {
                SimulatedRenderer.device(l -> l.onProcessStateChanged(ProcessState.STATE_COMPLETE));
                SimulatedRenderer.player(l -> l.onDatabaseReplaced(uuid, path));
            }
            SimulatedRenderer.player(l -> l.onLoadingChanged(false));
        }, "platinum-database");
        writer.start();
    }

    @Implementation
    protected static void _stopConversion() {
        stopped = true;
    }
}
