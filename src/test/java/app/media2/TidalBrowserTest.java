package app.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Started.await;
import static testing.Started.batch;
import static testing.Started.keys;

import android.os.Looper;

import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistFilterRequest;
import app.settings4.TidalAuthViewModel;

import com.velvenia.LuminController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.TidalServer;
import testing.Started;

/**
 * TidalBrowser's rules against the Tidal stand-in (stubs/test/servers), the renderer signed in to
 * its Tidal account with the password: a request refused for an expired token is sent again with
 * the token the renderer renews, and a long playlist is read page by page to its end. The jobs
 * themselves are tested from the started app (TidalItemOptionsTest, ServiceAccountsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TidalBrowserTest {
    private TidalServer server;
    private TidalBrowser browser;
    private final LuminController device = LuminController.getInstance();

    @Before
    public void signIn() throws Exception {
        server = TidalServer.start();
        browser = TidalBrowser.getInstance();
        Started.withRenderer();
        new TidalAuthViewModel().loginWithCredentials("listener@example.com", "tidal-pass");
        // MainActivity hands the renderer's new token on
        await(() -> device.getTidalToken() != null && browser.isDataReady() && browser.retryCount > 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ItemBatch load(MediaItem parent) throws Exception {
        return batch(callback -> assertTrue(browser.load(parent, 0, 30, callback::accept)));
    }

    private static MediaItem find(ItemBatch batch, String key, ContentRequest.ListType type) {
        for (MediaItem item : batch.items) {
            if (key != null ? key.equals(item.key) : ((ContentRequest) item).type == type) {
                return item;
            }
        }
        throw new AssertionError(key + " " + type + " not in " + keys(batch));
    }

    @Test
    public void retriesWithTheRenewedTokenAfterAnExpiredTokenError() throws Exception {
        String first = device.getTidalToken();
        server.expire(first);
        AtomicReference<ItemBatch> got = new AtomicReference<>();
        browser.load(find(load(find(load(null), "My Music", null)), null, ContentRequest.ListType.TRACK), 0, 30, got::set);
        // The renderer is asked to sign in again; MainActivity hands its new token on. The main
        // thread runs with its clock held: the app waits 600 ms of it for the new token, which the
        // rounds of await (250 ms each) could use up while the renderer still answers.
        for (int i = 0; !(!first.equals(device.getTidalToken()) && got.get() != null); i++) {
            assertTrue("not reached in 30 s", i < 300);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("Low Tide"), keys(got.get()));
    }

    @Test
    public void loadsEveryPageOfALongPlaylist() throws Exception {
        String uuid = "7d1a0c52-0101";
        ArrayList<Long> more = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            more.add(100L + i % 8);
        }
        browser.queueTrackIds(uuid, null, more, null);
        await(() -> server.tracksOf(uuid).size() == 35);
        ItemBatch all = batch(callback -> browser.loadAll(new PlaylistFilterRequest("Road Trip", uuid), callback::accept));
        assertEquals(35, all.items.size());
        assertEquals("Harbour Lights", all.items.get(0).key);
        assertEquals("Low Tide", all.items.get(34).key);
    }
}
