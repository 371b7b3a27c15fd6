package app.veltabex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Await.batch;
import static testing.Await.keys;
import static testing.Await.selectRenderer;
import static testing.Await.until;

import app.library.model.AlbumRecord;
import app.library.model.AlbumRequest;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistRequest;
import app.library.model.VeltabexRequest;
import app.settings4.VeltabexLoginViewModel;

import com.drataro.upnpcontroller.manager.veltabex.models.EFeaturedType;
import com.velvenia.LuminController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.VeltabexServer;
/**
 * The Veltabex jobs through the app's data layer (BrowseManager, the app/api requests and
 * ListBuilder) against the Veltabex stand-in (stubs/test/servers).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseManagerTest {
    private VeltabexServer server;
    private BrowseManager browser;

    @Before
    public void signIn() throws Exception {
        server = VeltabexServer.start();
        selectRenderer();
        new VeltabexLoginViewModel().login("listener@example.com", "veltabex-pass");
        until(() -> LuminController.getInstance().getVeltabexToken() != null);
        BrowseManager.instance = null;
        browser = BrowseManager.getInstance();
        browser.login();
        until(() -> browser.isDataReady() && browser.getStateVersion() == VeltabexServer.USER);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ItemBatch load(MediaItem parent) throws Exception {
        return batch(callback -> assertTrue(browser.loadVeltabexItems(parent, 0, 30, callback::accept)));
    }

    private static MediaItem find(ItemBatch batch, String key) {
        for (MediaItem item : batch.items) {
            if (key.equals(item.key)) {
                return item;
            }
        }
        throw new AssertionError(key + " not in " + keys(batch));
    }

    private static VeltabexRequest find(ItemBatch batch, EFeaturedType featured, VeltabexRequest.ContentType target) {
        for (MediaItem item : batch.items) {
            VeltabexRequest request = item instanceof VeltabexRequest ? (VeltabexRequest) item : new VeltabexRequest();
            if (featured != null ? request.featuredType == featured : request.targetType == target) {
                return request;
            }
        }
        throw new AssertionError(featured + " " + target + " not in " + keys(batch));
    }

    private MediaItem root(String key) throws Exception {
        return find(load(null), key);
    }

    private PlaylistRequest weekend() throws Exception {
        return (PlaylistRequest) find(load(root("Playlists")), "Weekend");
    }

    @Test
    public void browsesGenresFeaturedFavouritesPlaylistsAndSearch() throws Exception {
        ItemBatch genres = load(root("Discovery"));
        assertEquals(Arrays.asList(null, "Jazz", "Pop", "Classical"), keys(genres));
        ItemBatch jazz = load(find(genres, "Jazz"));
        assertEquals(Arrays.asList("Glass Orchard", "Salt and Cedar"), keys(load(find(jazz, EFeaturedType.NEW_RELEASES, null))));
        assertEquals(Collections.singletonList("Jazz Essentials"), keys(load(find(jazz, EFeaturedType.EDITOR_PICKS_PLAYLIST, null))));

        ItemBatch favourites = load(root("Favorites"));
        assertEquals(Collections.singletonList("Neon Tram"), keys(load(find(favourites, null, VeltabexRequest.ContentType.ALBUM))));
        assertEquals(Collections.singletonList("Weekend"), keys(load(root("Playlists"))));
        assertEquals(Arrays.asList("Low Salt", "Neon Tram"), keys(load(weekend())));

        VeltabexRequest search = new VeltabexRequest("", VeltabexRequest.ContentType.SEARCH);
        search.keyword2 = "neon";
        assertEquals(Collections.singletonList("Neon Tram"), keys(load(find(load(search), null, VeltabexRequest.ContentType.TRACK))));
    }

    @Test
    public void editsFavouritesAndOwnPlaylists() throws Exception {
        ItemBatch jazz = load(find(load(root("Discovery")), "Jazz"));
        ItemBatch albums = load(find(jazz, EFeaturedType.NEW_RELEASES, null));
        assertTrue(((AlbumRecord) find(albums, "Salt and Cedar")).keyword.endsWith("/goodies/v1001.pdf"));
        browser.addToFavorites(find(albums, "Glass Orchard"));
        browser.toggleFavorite(find(load(find(load(root("Favorites")), null, VeltabexRequest.ContentType.TRACK)), "Cedar Smoke"));
        until(() -> server.favorites("albums").equals(Arrays.asList("v1003", "v1002")) && server.favorites("tracks").isEmpty());

        PlaylistRequest weekend = weekend();
        long id = weekend.lastUpdated;
        ItemBatch tracks = load(weekend);
        browser.createPlaylist(id, "Long Weekend");
        browser.addTrackToPlaylist(id, (AlbumRequest) find(tracks, "Neon Tram"));
        browser.removeTrackFromPlaylist(id, (AlbumRequest) tracks.items.get(0));
        until(() -> server.tracksOf(id).equals(Arrays.asList(305L, 305L)) && Long.valueOf(id).equals(server.playlistNamed("Long Weekend")));
        browser.refreshPlaylist(id);
        until(() -> server.tracksOf(id) == null);
    }

    @Test
    public void savesTracksToANewPlaylistOrOverAnOwnOne() throws Exception {
        VeltabexRequest search = new VeltabexRequest("", VeltabexRequest.ContentType.SEARCH);
        search.keyword2 = "prelude";
        ArrayList<MediaItem> queue = load(find(load(search), null, VeltabexRequest.ContentType.TRACK)).items;
        List<Long> ids = Arrays.asList(307L, 308L);
        browser.addTracksToPlaylistByName("Saved queue", queue);
        until(() -> server.playlistNamed("Saved queue") != null && server.tracksOf(server.playlistNamed("Saved queue")).equals(ids));
        browser.loadTracksInPlaylist(server.playlistNamed("Weekend"), queue);
        until(() -> server.tracksOf(server.playlistNamed("Weekend")).equals(ids));
    }

    @Test
    public void sendsTracksInHundredsAndLoadsEveryPage() throws Exception {
        PlaylistRequest weekend = weekend();
        ArrayList<Long> more = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            more.add(301L + i % 8);
        }
        browser.addTracksToPlaylist(weekend.lastUpdated, more);
        until(() -> server.tracksOf(weekend.lastUpdated).size() == 132);
        ItemBatch all = batch(callback -> browser.loadChildren(weekend, callback::accept));
        assertEquals(132, all.items.size());
        assertEquals("Cedar Smoke", all.items.get(2).key);
        assertEquals("Low Salt", all.items.get(131).key);
    }
}
