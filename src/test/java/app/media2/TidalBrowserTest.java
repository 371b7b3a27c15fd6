package app.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Await.batch;
import static testing.Await.keys;
import static testing.Await.until;

import app.cache.SessionManager;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistFilterRequest;
import app.player.PlayerController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.TidalServer;
import viewmodel.ConnectionViewModel;

/**
 * The Tidal jobs through the app's data layer (TidalBrowser and the app/tidal/api requests)
 * against the Tidal stand-in (stubs/test/servers), signed in as the OAuth login does it.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalBrowserTest {
    private TidalServer server;
    private TidalBrowser browser;
    private final ConnectionViewModel connection = new ConnectionViewModel();

    @Before
    public void signIn() throws Exception {
        server = TidalServer.start();
        TidalBrowser.instance = null;
        SessionManager.instance = null;
        browser = TidalBrowser.getInstance2();
        connection.init();
        MediaLoader.applyBrowserLogin("token-1", "listener");
        until(() -> browser.isDataReady() && browser.retryCount > 0);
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

    private MediaItem myMusic(ContentRequest.ListType type) throws Exception {
        return find(load(find(load(null), "My Music", null)), null, type);
    }

    @Test
    public void browsesGroupsMixesFavouritesAndPlaylists() throws Exception {
        ItemBatch root = load(null);
        ItemBatch genres = load(find(root, "Genres", null));
        assertEquals(Arrays.asList("Jazz", "Pop"), keys(genres));
        ItemBatch jazz = load(find(genres, "Jazz", null));
        assertEquals(Arrays.asList("Blue Hours", "Night Ferry"), keys(load(find(jazz, null, ContentRequest.ListType.ALBUM))));

        ItemBatch mixes = load(find(root, "My Mix", null));
        assertEquals(Collections.singletonList("My Daily Discovery"), keys(mixes));
        assertEquals(Arrays.asList("Harbour Lights", "Lanterns", "Summer Static", "Snowline"), keys(load(mixes.items.get(0))));

        assertEquals(Collections.singletonList("Low Tide"), keys(load(myMusic(ContentRequest.ListType.TRACK))));
        assertEquals(Collections.singletonList("Road Trip"), keys(load(myMusic(ContentRequest.ListType.USER_PLAYLIST))));
    }

    @Test
    public void editsFavouritesAndOwnPlaylists() throws Exception {
        ItemBatch jazz = load(find(load(find(load(null), "Genres", null)), "Jazz", null));
        browser.updateItem(find(load(find(jazz, null, ContentRequest.ListType.ALBUM)), "Night Ferry", null));
        browser.loadItemDetails(find(load(myMusic(ContentRequest.ListType.TRACK)), "Low Tide", null));
        until(() -> server.favorites("albums").equals(Arrays.asList("12", "11")) && server.favorites("tracks").isEmpty());
        // newest first, the default order
        assertEquals(Arrays.asList("Night Ferry", "Paper Boats"), keys(load(myMusic(ContentRequest.ListType.ALBUM))));

        String uuid = "7d1a0c52-0101";
        browser.updateSession(uuid, "Long Drive", "for the motorway");
        // each edit sends the playlist's ETag back: the next one waits for the rename to land
        until(() -> uuid.equals(server.playlistNamed("Long Drive")));
        browser.queueTrackIds(uuid, null, new ArrayList<>(Collections.singletonList(100L)), null);
        until(() -> server.tracksOf(uuid).size() == 3);
        browser.fetchTrackPages(uuid, null, new ArrayList<>(Collections.singletonList(0)), null);
        until(() -> server.tracksOf(uuid).equals(Arrays.asList(105L, 100L)));
        browser.notifyEmpty(uuid);
        until(() -> server.tracksOf(uuid) == null);
    }

    @Test
    public void listsRelatedArtistsSimilarAlbumsAndSuggestedTracks() throws Exception {
        ContentRequest related = new ContentRequest("", ContentRequest.ListSource.RELATED).setType(ContentRequest.ListType.ARTIST);
        related.timestamp = 1;
        assertEquals(Collections.singletonList("Milo Reyes"), keys(load(related)));
        related = new ContentRequest("", ContentRequest.ListSource.RELATED).setType(ContentRequest.ListType.ALBUM);
        related.timestamp = 12;
        assertEquals(Collections.singletonList("Northern Lines"), keys(load(related)));
        related = new ContentRequest("", ContentRequest.ListSource.RELATED).setType(ContentRequest.ListType.TRACK);
        related.timestamp = 100;
        assertEquals(Arrays.asList("Harbour Lights", "Crossing", "Lanterns"), keys(load(related)));
    }

    @Test
    public void savesTracksToANewPlaylistOrOverAnOwnOne() throws Exception {
        ItemBatch mix = load(load(find(load(null), "My Mix", null)).items.get(0));
        List<Long> ids = Arrays.asList(101L, 103L, 105L, 107L);
        MediaLoader.getInstance().queueItemsToSession("Saved queue", "", mix.items);
        until(() -> server.playlistNamed("Saved queue") != null && server.tracksOf(server.playlistNamed("Saved queue")).equals(ids));
        MediaLoader.getInstance().queueItems(server.playlistNamed("Road Trip"), mix.items);
        until(() -> server.tracksOf(server.playlistNamed("Road Trip")).equals(ids));
    }

    @Test
    public void retriesWithTheRenewedTokenAfterAnExpiredTokenError() throws Exception {
        server.expire("token-1");
        AtomicReference<ItemBatch> got = new AtomicReference<>();
        browser.load(myMusic(ContentRequest.ListType.TRACK), 0, 30, got::set);
        // The renderer is asked to log in again; it comes back with a new token.
        until(() -> "Bearer token-1".equals(SessionManager.getInstance().activeToken));
        PlayerController.getInstance().postRendererLabel("token-2");
        connection.refreshMedia();
        until(() -> got.get() != null);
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
        until(() -> server.tracksOf(uuid).size() == 35);
        ItemBatch all = batch(callback -> browser.loadAll(new PlaylistFilterRequest("Road Trip", uuid), callback::accept));
        assertEquals(35, all.items.size());
        assertEquals("Harbour Lights", all.items.get(0).key);
        assertEquals("Low Tide", all.items.get(34).key);
    }
}
