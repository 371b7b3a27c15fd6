package app.nowplaying;

import static app.player.RendererSession.await;
import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.history.AppSettings;
import app.data.PowerState;
import app.playback.PlayerViewModel;
import app.player.RendererSession;
import app.remote.PlaybackState;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings2.Devices;
import app.settings2.SettingFragment;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;

import java.util.ArrayList;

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
    private ArrayList<Integer> ids;

    @Before
    public void setUp() throws Exception {
        activity = RendererSession.start();
        RendererSession.queue("0$1$1");
        ids = RendererSession.queueIds();
        settings = ConfigManager.getInstance().getAppSettings();
        viewModel = activity.playerViewModel;
        panel();
    }

    /** The panel MainActivity shows now (it lays a new one when the renderer or the layout changes). */
    private void panel() throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG) instanceof NowPlayingFragment
                && activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG).isResumed());
        fragment = (NowPlayingFragment) activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG);
    }

    private void play() throws Exception {
        fragment.playButton.performClick();
        await(() -> settings.rendererCurrentState.getValue() == PlaybackState.LUMIN_PLAYING && viewModel.duration > 0);
    }

    @Test
    public void playPauseNextAndPrevious() throws Exception {
        play();
        assertEquals(ids.get(0).intValue(), RendererState.currentId());
        assertEquals("So Where", fragment.songText.getText().toString());
        assertEquals("Slate Quartet", fragment.artistText.getText().toString());

        fragment.playButton.performClick();
        await(() -> RendererState.state() == PlaybackState.LUMIN_PAUSED);

        fragment.nextButton.performClick();
        await(() -> RendererState.currentId() == ids.get(1) && "Freddie Slowly".equals(fragment.songText.getText().toString()));

        fragment.prevButton.performClick();
        await(() -> RendererState.currentId() == ids.get(0) && "So Where".equals(fragment.songText.getText().toString()));
    }

    @Test
    public void aTrackTappedInTheServersFoldersPlaysInThePanel() throws Exception {
        // the settings root downloads no library database for the stand-in library
        Started.tab(activity, EBrowseSort.UPNP);
        Started.touch(activity, "Albums");
        Started.touch(activity, "Blue Meadows");
        Started.touch(activity, "River Song");
        await(() -> "River Song".equals(fragment.songText.getText().toString())
                && "Meadow Band".equals(fragment.artistText.getText().toString()));
    }

    @Test
    public void theNowPlayingPageShowsTheTrackUnderTheLargePanel() throws Exception {
        activity.pager.setCurrentItem(1);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG) instanceof NowPlayingFragment
                && ((NowPlayingFragment) activity.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG)).isExpandMode());
        panel();
        play();
        Fragment page = activity.getSupportFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof NowPlayingSubpageFragment).findFirst().get();
        await(() -> "So Where".equals(((TextView) page.requireView().findViewById(ViewIds.tv_song_title)).getText().toString())
                && "Kind of Slate".equals(((TextView) page.requireView().findViewById(ViewIds.tv_song_album)).getText().toString()));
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
        activity.findViewById(ViewIds.iv_setting).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG) != null);
        SettingFragment page = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG);
        Devices.row(page.items, StringResources.disable_auto_lock).apply(PowerState.PLAYING.getCode());
        await(() -> settings.getAutoLockScreen() == PowerState.PLAYING.getCode());
        activity.settingBkView.performClick();
        panel();

        play();
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fragment.playButton.performClick();
        await(() -> RendererState.state() == PlaybackState.LUMIN_PAUSED);
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
