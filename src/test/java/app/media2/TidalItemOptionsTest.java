package app.media2;

import static testing.Started.await;
import static testing.Started.confirm;
import static testing.Started.dialog;
import static testing.Started.finger;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


import app.playlist.PlaylistFragment;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.ui.BrowseFragment;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;
import com.velvenia.LuminController;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.TidalServer;
import start.StartApp;
import testing.Started;
import testing.TidalAccount;

/**
 * The Tidal jobs that start from the started app's screens, the renderer's Tidal account signed in
 * by OAuth: an item's options (a long press on its row in the TIDAL tab) and the queue page's save
 * dialog, each result read back from the Tidal stand-in (stubs/test/servers).
 */
@RunWith(RobolectricTestRunner.class)
public class TidalItemOptionsTest {
    private TidalServer server;
    private MainActivity activity;
    private BrowseFragment page;

    /** The TIDAL tab, shown once the renderer's account is signed in. */
    @Before
    public void tidalTab() throws Exception {
        server = TidalServer.start();
        activity = Started.withRenderer();
        TidalAccount.signIn(activity);
        page = Started.tab(activity, EBrowseSort.TIDAL);
        await(() -> shown().contains("My Music"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> shown() {
        return Started.listed(page);
    }

    /** Taps these rows in turn, each on the list the one before opened. */
    private void open(String... rows) throws Exception {
        for (String row : rows) {
            Started.touch(activity, row);
        }
    }

    /** Long-presses the row of title and taps the option of this label on what MainActivity shows. */
    private void option(String title, int label) throws Exception {
        Started.tap(Started.options(activity, title).requireView(), activity.getString(label));
    }

    @Test
    public void renamesAPlaylistThenFavoursOneOfItsTracksAndListsSuggestedTracks() throws Exception {
        open("My Music", "Playlists");
        option("Road Trip", StringResources.rename_playlist);
        ((EditText) dialog().findViewById(ViewIds.et_input)).setText("Long Drive");
        confirm();
        await(() -> "7d1a0c52-0101".equals(server.playlistNamed("Long Drive")) && shown().contains("Long Drive"));

        open("Long Drive");
        option("Harbour Lights", StringResources.add_to_favorite);
        await(() -> server.favorites("tracks").contains("101"));
        option("Harbour Lights", StringResources.suggested_tracks);
        await(() -> shown().equals(List.of("Low Tide", "Crossing", "Lanterns")));
    }

    @Test
    public void searchesTheTextOfTheFilterField() throws Exception {
        Started.type(page.filterEdit, "night", EditorInfo.IME_ACTION_SEARCH);
        // the search's sections over its top hits
        await(() -> shown().containsAll(List.of("Night Ferry", "Late Night Jazz")));
        open(activity.getString(StringResources.s___album));
        await(() -> shown().equals(List.of("Night Ferry")));
    }

    @Test
    public void goesBackToTheTabsRoot() throws Exception {
        open("Genres");
        await(() -> shown().contains("Jazz") && page.backButton.isShown());
        finger(page.backButton, 50);
        await(() -> shown().contains("My Music") && !page.backButton.isShown());
    }

    @Test
    public void removesAFavouriteAlbumFromItsPage() throws Exception {
        open("My Music", activity.getString(StringResources.favorite_albums));
        await(() -> shown().equals(List.of("Paper Boats")));
        option("Paper Boats", StringResources.remove_from_favorite);
        await(() -> server.favorites("albums").isEmpty() && shown().isEmpty());
    }

    @Test
    public void savesTheQueuedTidalTracksAsATidalPlaylist() throws Exception {
        // a track of an album plays with the album
        open("Genres", "Jazz", "Albums", "Night Ferry", "Crossing");
        await(() -> LuminController.getInstance().getPlaylistCount() == 2);

        PlaylistFragment queue = Started.queuePage(activity);
        await(() -> StartApp.visibleTexts(queue.getView()).contains("Crossing"));
        Started.saveAs(queue, StringResources.save_tidal_item_to_tidal_playlist, "Night Drive");

        // MainActivity asks before it saves
        confirm();
        await(() -> server.playlistNamed("Night Drive") != null
                && server.tracksOf(server.playlistNamed("Night Drive")).equals(List.of(102L, 103L)));
    }
}
