package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.library.model.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UpnpService against the stand-in renderer and media server (stubs/test/standin).
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpServiceTest {
    private final UpnpService service = new UpnpService();

    @Before
    public void connect() {
        service.initialize();
        service.setCurrentRenderer(service.getRendererList().get(0).uuid);
        service.selectServer(service.getServerList().get(0).uuid);
    }

    @After
    public void release() {
        service.release();
    }

    private List<MediaItem> browse(String objectId) throws InterruptedException {
        BlockingQueue<List<MediaItem>> result = new LinkedBlockingQueue<>();
        service.getDataCache().queryAsync(objectId, 0, 30, -1, (path, items, total) -> result.add(items));
        return result.poll(5, TimeUnit.SECONDS);
    }

    private static <T> T next(BlockingQueue<T> events, T wanted) throws InterruptedException {
        T value;
        do {
            value = events.poll(5, TimeUnit.SECONDS);
        } while (value != null && !value.equals(wanted));
        return value;
    }

    @Test
    public void browsesTheRootAndAFolderIntoMediaItems() throws Exception {
        List<MediaItem> root = browse("0");
        List<String> titles = new ArrayList<>();
        for (MediaItem item : root) {
            titles.add(item.key);
        }
        assertEquals(Arrays.asList("Albums", "Untagged"), titles);

        MediaItem album = browse(root.get(0).name).get(0);
        MediaItem track = browse(album.name).get(1);
        assertEquals("Freddie Slowly", track.key);
        assertEquals("Kind of Slate", track.sourceKey);
        assertEquals(Arrays.asList("Slate Quartet"), track.tags);
        assertEquals(Arrays.asList("Jazz"), track.childKeys);
        assertEquals(2, track.position);
        assertEquals(586, track.totalCount);
        assertTrue(track.parentKey.endsWith("/media/0$1$1$2.flac"));
    }

    @Test
    public void playsAnItemAndReadsItsStateBack() throws Exception {
        MediaItem track = browse("0$1$2").get(0);
        BlockingQueue<Boolean> playing = new LinkedBlockingQueue<>();
        service.setPlayingCallback(playing::add);

        service.openMediaAndPlay(new String[]{track.description});

        assertEquals(Boolean.TRUE, next(playing, true));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getTrackCount());
        assertEquals(0, service.getCurrentSongIndex());
        assertEquals("All I Want", service.getCurrentMediaItem().key);
    }

    @Test
    public void aVolumeChangeReachesTheHandlerThroughUpnpManager() throws Exception {
        BlockingQueue<Integer> volumes = new LinkedBlockingQueue<>();
        service.setVolumeCallback(volumes::add);

        service.setVolumeLevel(35);

        assertEquals(Integer.valueOf(35), next(volumes, 35));
        assertEquals(35, service.getVolumeLevel());
    }
}
