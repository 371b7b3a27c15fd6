/*
 * Checks that BrowseManager, signed in against a VeltabexServer started for each test, appends a
 * long list of track ids to a playlist and then reads that playlist back whole. The setup order
 * matters: the server starts, then the app with a renderer, then the view model's login; the test
 * waits for its token before the manager's own login. It then waits for the manager's data to be
 * ready at the server's USER state version. The After method stops the server so the next test
 * starts a fresh one.
 */
package app.veltabex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Started.await;
import static testing.Started.batch;
import static testing.Started.keys;

import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistRequest;
import app.settings4.VeltabexLoginViewModel;

import com.velvenia.LuminController;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.VeltabexServer;
import testing.Started;
/**
 * BrowseManager's rules for long lists against the Veltabex stand-in (stubs/test/servers): tracks
 * go to a playlist in batches of 100, and a playlist is read page by page to its end. The jobs
 * themselves are tested from the started app (VeltabexItemOptionsTest, ServiceAccountsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseManagerTest {
    private VeltabexServer server;
    private BrowseManager browser;

    @Before
    public void signIn() throws Exception {
        server = VeltabexServer.start();
        Started.withRenderer();
        new VeltabexLoginViewModel().login("listener@example.com", "veltabex-pass");
        await(() -> LuminController.getInstance().getVeltabexToken() != null);
        browser = BrowseManager.getInstance();
        browser.login();
        // Waiting for the state version to equal USER, not just for isDataReady, makes sure the
        // lists read below are the signed-in user's.
        await(() -> browser.isDataReady() && browser.getStateVersion() == VeltabexServer.USER);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asks for the first 30 children of parent, with null meaning the root, and returns the batch
     * handed to the callback; assertTrue fails the test if the manager refuses the request.
     */
    private ItemBatch load(MediaItem parent) throws Exception {
        return batch(callback -> assertTrue(browser.loadVeltabexItems(parent, 0, 30, callback::accept)));
    }

    /**
     * A linear search by key; the AssertionError lists the batch's keys, so a failed lookup shows
     * what was there.
     */
    private static MediaItem find(ItemBatch batch, String key) {
        for (MediaItem item : batch.items) {
            if (key.equals(item.key)) {
                return item;
            }
        }
        throw new AssertionError(key + " not in " + keys(batch));
    }

    @Test
    public void sendsTracksInHundredsAndLoadsEveryPage() throws Exception {
        // Root, then its "Playlists" folder, then the "Weekend" row; only the PlaylistRequest cast
        // gives the id that the server calls below need.
        PlaylistRequest weekend = (PlaylistRequest) find(load(find(load(null), "Playlists")), "Weekend");
        ArrayList<Long> more = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            // i % 8 cycles through 0 to 7, so the ids run 301, 302, and so on up to 308, then
            // start over at 301.
            more.add(301L + i % 8);
        }
        browser.addTracksToPlaylist(weekend.playlistId, more);
        // 132 is the 130 ids added plus the 2 tracks the playlist already held.
        await(() -> server.tracksOf(weekend.playlistId).size() == 132);
        ItemBatch all = batch(callback -> browser.loadChildren(weekend, callback::accept));
        assertEquals(132, all.items.size());
        // Index 2 is the first added id, 301; index 131 is added id 129, and 129 % 8 = 1 gives
        // 302.
        assertEquals("Cedar Smoke", all.items.get(2).key);
        assertEquals("Low Salt", all.items.get(131).key);
    }
}
