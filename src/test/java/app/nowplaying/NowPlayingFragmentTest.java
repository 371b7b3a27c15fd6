package app.nowplaying;

import static app.player.RendererSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import app.history.AppSettings;
import app.playback.PlayerViewModel;
import app.player.RendererSession;
import app.remote.PlaybackState;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.RendererState;

/**
 * The now-playing panel's buttons and popups against the stand-in renderer, holding an album
 * (three tracks) in its queue.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingFragmentTest {
    private NowPlayingFragment fragment;
    private PlayerViewModel viewModel;
    private AppSettings settings;
    private ArrayList<Integer> ids;

    @Before
    public void setUp() throws Exception {
        RendererSession.connect();
        RendererSession.queue("0$1$1");
        ids = RendererSession.queueIds();
        fragment = new NowPlayingFragment();
        RendererSession.host(fragment);
        viewModel = fragment.viewModel;
        settings = ConfigManager.getInstance().getAppSettings();
        // MainActivity hands the renderer's reports on to the player view model.
        settings.currentSource.observeForever(viewModel::setSourceType);
        settings.rendererCurrentMedia.observeForever(viewModel::setCurrentTrack);
        settings.rendererVolume.observeForever(volume -> viewModel.onVolumeChanged(volume, settings.rendererMaxVolume));
        settings.rendererCurrentDuration.observeForever(position -> viewModel.onPlaybackPosition(position, settings.rendererMaxDuration));
    }

    private void play() throws Exception {
        fragment.playButton.performClick();
        await(() -> settings.rendererCurrentState.getValue() == PlaybackState.LUMIN_PLAYING && viewModel.duration > 0);
    }

    @Test
    public void playPauseNextAndStop() throws Exception {
        play();
        assertEquals(ids.get(0).intValue(), RendererState.currentId());
        assertEquals("So Where", fragment.songText.getText().toString());
        assertEquals("Slate Quartet", fragment.artistText.getText().toString());

        fragment.playButton.performClick();
        await(() -> RendererState.state() == PlaybackState.LUMIN_PAUSED);

        fragment.nextButton.performClick();
        await(() -> RendererState.currentId() == ids.get(1) && "Freddie Slowly".equals(fragment.songText.getText().toString()));

        fragment.prevButton.performClick();
        await(() -> RendererState.state() == PlaybackState.LUMIN_STOPPED);
    }

    @Test
    public void timeBarOpensTheSeekPopupWhichSeeks() throws Exception {
        play();
        fragment.timeBar.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SettingsDialogFragment popup = (SettingsDialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(SettingsDialogFragment.TAG);

        popup.forwardButton.performClick();
        await(() -> RendererState.position() == 2);
        popup.forwardButton.performClick();
        await(() -> RendererState.position() == 4);

        popup.restartButton.performClick();
        await(() -> RendererState.position() == 0);
    }

    @Test
    public void repeatAndShuffleToggle() throws Exception {
        fragment.repeatButton.performClick();
        fragment.shuffleButton.performClick();
        await(() -> RendererState.repeat() && RendererState.shuffle()
                && settings.rendererRepeatState.getValue() == Boolean.TRUE);

        fragment.repeatButton.performClick();
        await(() -> !RendererState.repeat());
    }

    @Test
    public void volumeBarOpensTheVolumePopup() throws Exception {
        await(() -> viewModel.maxVolume > 0 && viewModel.volume.getValue() != null);
        int volume = RendererState.volume();
        fragment.volumeBar.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        VolumeControlDialog popup = (VolumeControlDialog) fragment.getChildFragmentManager()
                .findFragmentByTag(VolumeControlDialog.TAG);

        popup.volumeUpButton.performClick();
        await(() -> RendererState.volume() == volume + 1);

        popup.muteButton.performClick();
        await(() -> RendererState.mute());
    }

    @Test
    public void artworkOpensTheFullScreenArt() throws Exception {
        play();
        await(() -> viewModel.cover.getValue() != null);
        fragment.coverArt.performClick();
        assertTrue(AppStateViewModel.getInstance().hasRequest(AppStateViewModel.RequestType.FULL_ALBUM));

        // MainActivity then lays the full-screen art over the pages.
        FullscreenAlbumFragment overlay = new FullscreenAlbumFragment();
        fragment.requireActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, overlay).commitNow();
        await(() -> "So Where".equals(((TextView) overlay.requireView().findViewById(ViewIds.tv_song_title)).getText().toString()));
    }
}
