/*
 * Drives the now-playing panel of a started MainActivity through its buttons, popups and the
 * browse tabs, and checks each effect on both sides: through RendererState on the renderer, and
 * through the panel's texts, the player view model and the stored settings in the app. setUp
 * queues one album, keeps its queue ids, then finds the resumed panel. panel() has to run again
 * whenever the activity lays a new panel, as after swiping to the large page or closing settings.
 * Each check waits with await for its effect to arrive instead of reading it at once.
 */
package app.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testing.Started.await;
import static testing.Started.finger;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.history.AppSettings;
import app.data.PowerState;
import app.playback.PlayerViewModel;
import app.playlist.PlaylistFragment;
import app.remote.PlaybackState;
import app.remote.SourceType;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.RendererState;
import testing.Started;

/**
 * The now-playing panel's buttons and popups as MainActivity shows them, started as the start
 * command starts the app, against the stand-in renderer holding an album (three tracks) in its queue.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingFragmentTest {
    private MainActivity activity;
    private NowPlayingFragment fragment;
    private PlayerViewModel viewModel;
    private AppSettings settings;
    /**
     * Queue ids of the album's tracks in queue order, read once in setUp; tests compare
     * RendererState.currentId() with them and use their count as the queue length before a tap.
     */
    private List<Integer> ids;

    @Before
    public void setUp() throws Exception {
        activity = Started.withDevices();
        Started.queue(activity, "Kind of Slate");
        ids = Started.queueIds();
        settings = ConfigManager.getInstance().getAppSettings();
        viewModel = activity.playerViewModel;
        // fragment is only set by panel(), so every test that touches the panel depends on this
        // call.
        panel();
    }

    /** The panel MainActivity shows now (it lays a new one when the renderer or the layout changes). */
    private void panel() throws Exception {
        // The tag is looked up again inside the lambda because the panel under it can be replaced
        // while waiting; the cast below runs only once a resumed NowPlayingFragment holds the tag.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG) instanceof NowPlayingFragment
                && activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG).isResumed());
        fragment = (NowPlayingFragment) activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG);
    }

    private void play() throws Exception {
        finger(fragment.playButton, 50);
        // Waits for both the playing state and a known duration, so callers that seek, read the
        // position or check the window flags start from a track with a length.
        await(() -> settings.rendererCurrentState.getValue() == PlaybackState.LUMIN_PLAYING && viewModel.duration > 0);
    }

    @Test
    public void playPauseNextAndPrevious() throws Exception {
        play();
        // The first tap on play starts the first queued entry, ids.get(0); the tap below pauses
        // it.
        assertEquals(ids.get(0).intValue(), RendererState.currentId());
        assertEquals("So Where", fragment.songText.getText().toString());
        assertEquals("Slate Quartet", fragment.artistText.getText().toString());

        finger(fragment.playButton, 50);
        await(() -> RendererState.state() == PlaybackState.LUMIN_PAUSED);

        finger(fragment.nextButton, 50);
        // Next moves the renderer to ids.get(1) and previous back to ids.get(0); each wait also
        // reads songText, so the panel's title has followed the renderer too.
        await(() -> RendererState.currentId() == ids.get(1) && "Freddie Slowly".equals(fragment.songText.getText().toString()));

        finger(fragment.prevButton, 50);
        await(() -> RendererState.currentId() == ids.get(0) && "So Where".equals(fragment.songText.getText().toString()));
    }

    @Test
    public void aTrackTappedInTheServersFoldersPlaysInThePanel() throws Exception {
        // the settings root downloads no library database for the stand-in library
        Started.tab(activity, EBrowseSort.UPNP);
        // Goes down the UPnP tab's folders, Albums, then the album, then the track; the panel then
        // names that track and its artist.
        Started.touch(activity, "Albums");
        Started.touch(activity, "Blue Meadows");
        Started.touch(activity, "River Song");
        await(() -> "River Song".equals(fragment.songText.getText().toString())
                && "Meadow Band".equals(fragment.artistText.getText().toString()));
    }

    @Test
    public void aTrackTappedBesideAFolderQueuesTheTracksOnly() throws Exception {
        Started.tab(activity, EBrowseSort.UPNP);
        Started.touch(activity, "Untagged");
        Started.touch(activity, "Field Recording");
        // With the three queued tracks, the tap adds exactly one entry: ids.size() + 1 is 3 + 1 =
        // 4.
        await(() -> "Field Recording".equals(fragment.songText.getText().toString()));
        // the folder Field Recordings beside it stays out of the queue
        assertEquals(ids.size() + 1, Started.queueIds().size());
    }

    @Test
    public void theNowPlayingPageShowsTheTrackUnderTheLargePanel() throws Exception {
        Started.swipeTo(activity, 1);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG) instanceof NowPlayingFragment
                && ((NowPlayingFragment) activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG)).isExpandMode());
        // Swiping to page 1 makes MainActivity lay a new panel in expand mode, so panel() picks up
        // that one before play() taps its button.
        panel();
        play();
        // findFirst().get() throws if no NowPlayingSubpageFragment is attached, so the test fails
        // here.
        Fragment page = activity.getSupportFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof NowPlayingSubpageFragment).findFirst().get();
        await(() -> "So Where".equals(((TextView) page.requireView().findViewById(ViewIds.tv_song_title)).getText().toString())
                && "Kind of Slate".equals(((TextView) page.requireView().findViewById(ViewIds.tv_song_album)).getText().toString()));
    }

    /** The time bar's seek popup, once the panel takes the renderer's source as seekable. */
    private SettingsDialogFragment seekPopup() throws Exception {
        finger(fragment.timeBar, 50);
        // Idling the main looper runs the work posted by the tap, so the popup is in the child
        // fragment manager under its tag before the lookup; the cast returns null if none is
        // there.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (SettingsDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
    }

    @Test
    public void thePositionMovesOnWhilePlayingHoldsWhilePausedAndTheSeekPopupSeeks() throws Exception {
        play();
        // The pattern accepts 0:02 to 0:09, so the clock has moved on by at least two seconds
        // while playing.
        await(() -> fragment.currentTimeText.getText().toString().matches("0:0[2-9]"));
        finger(fragment.playButton, 50);
        await(() -> RendererState.state() == PlaybackState.LUMIN_PAUSED);
        // held is read only after the pause; each forward tap moves the renderer two seconds, to
        // held + 2, then held + 4.
        int held = RendererState.position();
        await(() -> Long.valueOf(held).equals(viewModel.position.getValue()));

        SettingsDialogFragment popup = seekPopup();
        finger(popup.forwardButton, 50);
        await(() -> RendererState.position() == held + 2);
        finger(popup.forwardButton, 50);
        await(() -> RendererState.position() == held + 4);
        Thread.sleep(1500); // an absence: the paused position does not move on
        // After 1.5 seconds paused the position is still held + 4.
        assertEquals(held + 4, RendererState.position());

        finger(popup.restartButton, 50);
        // The restart button seeks back to zero.
        await(() -> RendererState.position() == 0);
    }

    @Test
    public void aQueueEntryTappedAfterAStationPlaysFromThePlaylistAndSeeks() throws Exception {
        // The station switches the current source to RADIO first, so tapping queue row 1, whose
        // entry is So Where, has to switch it back to PLAYLIST.
        Started.tab(activity, EBrowseSort.RADIO);
        Started.touch(activity, "Stand-in Classic");
        await(() -> settings.getCurrentSource() == SourceType.SOURCE_TYPE_RADIO);
        PlaylistFragment queue = Started.queuePage(activity);
        await(() -> queue.playlistView.findViewHolderForAdapterPosition(1) != null);
        finger(queue.playlistView.findViewHolderForAdapterPosition(1).itemView, 50);
        await(() -> settings.getCurrentSource() == SourceType.SOURCE_TYPE_PLAYLIST && "So Where".equals(fragment.songText.getText().toString()));
        await(() -> viewModel.duration > 0);
        // seekPopup() returns null when no popup holds the tag, so a non-null result shows the
        // panel treats the playlist source as seekable again.
        assertNotNull(seekPopup());
    }

    @Test
    public void repeatAndShuffleToggle() throws Exception {
        finger(fragment.repeatButton, 50);
        finger(fragment.shuffleButton, 50);
        // Both toggles are tapped before one wait, which checks the renderer's flags and the
        // stored repeat state together.
        await(() -> RendererState.repeat() && RendererState.shuffle()
                && settings.rendererRepeatState.getValue() == Boolean.TRUE);

        finger(fragment.repeatButton, 50);
        // A second tap on repeat turns it off; shuffle is not checked again.
        await(() -> !RendererState.repeat());
    }

    @Test
    public void volumeBarOpensTheVolumePopup() throws Exception {
        // Waits for the renderer's volume range and level to reach the view model, so volume below
        // is the base the up button adds one step to.
        await(() -> viewModel.maxVolume > 0 && viewModel.volume.getValue() != null);
        int volume = RendererState.volume();
        finger(fragment.volumeBar, 50);
        // As in seekPopup(), idling the main looper lets the popup attach before its lookup by
        // tag.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        VolumeControlDialog popup = (VolumeControlDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(VolumeControlDialog.TAG);

        finger(popup.volumeUpButton, 50);
        await(() -> RendererState.volume() == volume + 1);

        finger(popup.muteButton, 50);
        await(() -> RendererState.mute());
    }

    @Test
    public void artworkOpensTheFullScreenArt() throws Exception {
        play();
        // Waits for the cover so the tap on the art has a picture to open.
        await(() -> viewModel.cover.getValue() != null);
        finger(fragment.coverArt, 50);

        // MainActivity lays the full-screen art over the pages.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(FullscreenAlbumFragment.TAG) != null
                && activity.overlayView.getVisibility() == View.VISIBLE);
        FullscreenAlbumFragment overlay = (FullscreenAlbumFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FullscreenAlbumFragment.TAG);
        await(() -> overlay.getView() != null
                && "So Where".equals(((TextView) overlay.requireView().findViewById(ViewIds.tv_song_title)).getText().toString()));
    }

    @Test
    public void autoLockPlayingModeKeepsTheScreenOnWhilePlaying() throws Exception {
        Started.openSettings();
        Started.choose(activity, StringResources.disable_auto_lock, StringResources.playing);
        // Choosing playing for the auto-lock setting stores PowerState.PLAYING's code.
        await(() -> settings.getAutoLockScreen() == PowerState.PLAYING.getCode());
        Started.closeSettings(activity);
        // Closing settings lays a new panel, so panel() fetches it again before play().
        panel();

        play();
        // FLAG_KEEP_SCREEN_ON is set on the window while playing and cleared once the renderer
        // pauses.
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        finger(fragment.playButton, 50);
        await(() -> RendererState.state() == PlaybackState.LUMIN_PAUSED);
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
