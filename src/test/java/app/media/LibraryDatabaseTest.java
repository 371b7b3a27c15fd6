package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.data.AlbumSortField;
import app.history.AppSettings;
import app.player.DeviceDatabase;
import app.player.PlayerController;
import app.remote.ProcessState;
import app.settings.ConfigManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library database: the server's database is fetched through SQLService from the stand-in
 * media server, its progress reaches AppSettings, and the library tabs read their rows from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {

    private static ArrayList<String> names(ArrayList<ArrayList<String>> rows) {
        ArrayList<String> names = new ArrayList<>();
        for (ArrayList<String> row : rows) {
            names.add(row.get(2));
        }
        return names;
    }

    @Test
    public void downloadsTheServerDatabaseWithProgressAndFillsTheTabs() throws Exception {
        PlayerController player = PlayerController.getInstance();
        // No server with a library database is selected yet.
        assertFalse(player.isUpnpMqaCapable());
        ((UpnpService) player.controller).initialize();
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        player.setServerAlbums("uuid:standin-server-1");
        assertTrue(player.isUpnpMqaCapable());

        player.updateRendererAsync();
        for (int i = 0; i < 100 && settings.serverDBReadyEvent.getValue() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("uuid:standin-server-1", settings.serverDBReadyEvent.getValue().first);
        AppSettings.ServerDBProgress progress = settings.currentServerDBProgressLive.getValue();
        assertEquals(ProcessState.STATE_COMPLETE, progress.state);
        assertEquals(2, progress.progress);
        assertFalse(progress.processing);

        DeviceDatabase library = player.getAlbumStore();
        assertTrue(library.isReady());
        assertEquals("[Blue Meadows, Kind of Slate]", names(library.getTitleSort(null, null).sectionKey).toString());
        assertEquals("[Meadow Band, Slate Quartet]",
                names(library.getAlbumSortByArtist(null, null, AlbumSortField.ALBUM_NAME).sectionKey).toString());
        assertEquals("[Folk, Jazz]", names(library.getGenreSort(null, null).sectionKey).toString());
        assertEquals(2, library.getYearSort(null, null).sectionKey.size());
        // Songs come in groups by first letter: A, F, G, R, S.
        assertEquals("[A, F, G, R, S]", names(library.getSongSort(null, null).sectionKey).toString());
    }
}
