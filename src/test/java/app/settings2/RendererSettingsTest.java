package app.settings2;

import static org.junit.Assert.assertEquals;
import static testing.Started.RENDERER;
import static testing.Started.await;
import static testing.Started.choose;
import static testing.Started.page;
import static testing.Started.settings;
import static testing.Started.tap;

import android.view.inputmethod.EditorInfo;

import app.data.ClockType;
import app.data.SyncMode;
import app.nowplaying.NowPlayingFragment;
import app.remote.DigitalOutput;
import app.remote.PlaybackState;
import app.remote.SourceType;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings3.ChoicePreference;
import app.settings3.ProgressConfig;
import app.settings3.Setting;

import com.drataro.upnpcontroller.view.MainActivity;
import com.velvenia.LuminController;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RendererState;
import standin.ShadowLuminController;
import start.StartApp;

import testing.Started;

/**
 * The renderer's settings pages as MainActivity opens them from the player row's Options, their
 * rows tapped, each setting read back from the stand-in renderer or the stored preference.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererSettingsTest {
    private MainActivity activity;
    private SettingsFragment page;

    @Before
    public void openOptions() throws Exception {
        activity = Started.withDevices();
        page = options();
    }

    /** The settings button, then the player row's Options. */
    private static SettingsFragment options() throws Exception {
        Started.rendererOptions();
        await(() -> page(SettingsFragment.class) != null && row(page(SettingsFragment.class).items, StringResources.roon_ready) != null);
        return page(SettingsFragment.class);
    }

    /** The choice row under the heading with this label, or null when the page hides it. */
    private static ChoicePreference<?> row(List<Object> items, int label) {
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i) instanceof Setting && Integer.valueOf(label).equals(((Setting) items.get(i)).maxValue)) {
                return (ChoicePreference<?>) items.get(i + 1);
            }
        }
        return null;
    }

    @Test
    public void settingsPageSendsEachSettingToTheRenderer() throws Exception {
        Started.type(Started.view(activity, ViewIds.et_data), "Den", EditorInfo.IME_ACTION_DONE);
        int[][] choices = {{StringResources.roon_ready, StringResources.off}, {StringResources.multi_room, StringResources.off},
            {StringResources.lumin_streaming, StringResources.on}, {StringResources.network_led, StringResources.off},
            {StringResources.external_clock, StringResources.on}, {StringResources.output_clock_source, StringResources.external},
            {StringResources.playback_clock_source, StringResources.ocxo}, {StringResources.check_for_firmware_updates, StringResources.no},
            {StringResources.leedh_vol, StringResources.on}, {StringResources.front_panel_display, StringResources.dim},
            {StringResources.de_emphasis_for_441khz_cd_files, StringResources.on}, {StringResources.invert_phase, StringResources.on},
            {StringResources.volume_control, StringResources.off}};
        for (int[] choice : choices) {
            choose(activity, choice[0], choice[1]);
        }
        // volume control off: OK to the warning that the player then plays at full volume
        Started.confirm();

        await(() -> "Den".equals(LuminController.getInstance().getCurrentProductRoom()));
        // each one changed from the factory's (SimulatedRenderer.FACTORY)
        assertEquals("false", ShadowLuminController.rendererSetting("RAAT"));
        assertEquals("false", ShadowLuminController.rendererSetting("SongcastMode"));
        assertEquals("true", ShadowLuminController.rendererSetting("MagicPlay"));
        assertEquals("false", ShadowLuminController.rendererSetting("NetworkLED"));
        assertEquals("true", ShadowLuminController.rendererSetting("ExternalClock"));
        assertEquals(ClockType.OCXO.getValue(), ShadowLuminController.rendererSetting("PlaybackClockSource"));
        assertEquals(SyncMode.EXTERNAL.getValue(), ShadowLuminController.rendererSetting("OutputClockSource"));
        assertEquals("true", ShadowLuminController.rendererSetting("LeedhVolume"));
        assertEquals("0", ShadowLuminController.rendererSetting("VolControlDisable"));
        assertEquals("2", ShadowLuminController.rendererSetting("FPBrightness"));
        assertEquals("true", ShadowLuminController.rendererSetting("Deemphasis"));
        assertEquals("true", ShadowLuminController.rendererSetting("InvertPhase"));
        assertEquals(false, settings().getRendererAutoCheckFirmware(RENDERER));
    }

    /** Before any change the page shows what the renderer holds, not the app's defaults. */
    @Test
    public void pageShowsTheRenderersValues() throws Exception {
        await(() -> Boolean.TRUE.equals(row(page.items, StringResources.network_led).getValue()));
        assertEquals(1, row(page.items, StringResources.front_panel_display).getValue());
        Setting heading = page.items.stream().filter(item -> item instanceof Setting
                && Integer.valueOf(StringResources.max_vol).equals(((Setting) item).maxValue)).map(Setting.class::cast).findFirst().get();
        assertEquals(100, ((ProgressConfig) page.items.get(page.items.indexOf(heading) + 1)).getProgress());
    }

    /** The output clock source row shows for the renderer, which reports its source. */
    @Test
    public void outputClockRowShowsTheRenderersSource() throws Exception {
        assertEquals(SyncMode.INTERNAL, row(page.items, StringResources.output_clock_source).getValue());
    }

    /** Power off puts the renderer in standby; chosen again on its list, it wakes. */
    @Test
    public void powerOffPutsTheRendererInStandby() throws Exception {
        Started.click(activity, ViewIds.sc_data);
        await(() -> RendererState.standby() && settings().isLastUpnpRendererStandby());
        tap(Started.openSettings().requireView(), activity.getString(StringResources.select_a_lumin));
        await(() -> page(RendererListFragment.class) != null);
        tap(page(RendererListFragment.class).requireView(), "Living Room");
        await(() -> !RendererState.standby());
    }

    @Test
    public void idleSleepOfAnHourReachesTheRendererAsAnHour() throws Exception {
        choose(activity, StringResources.idle_sleep, StringResources._1_hour);
        await(() -> "60".equals(ShadowLuminController.rendererSetting("Screensaver")));
    }

    @Test
    public void digitalOutputPageSwitchesAnOutput() throws Exception {
        tap(activity, StringResources.digital_audio_output_setting);
        await(() -> page(DigitalAudioFragment.class) != null);
        // off until the user turns it on
        choose(activity, StringResources.optical_output, StringResources.on);
        await(() -> "true".equals(ShadowLuminController.rendererSetting("Output" + DigitalOutput.OPTICAL.getValue())));
    }

    @Test
    public void listensToTheChosenSongCastSender() throws Exception {
        tap(activity, StringResources.listen_to_sender);
        await(() -> page(SenderFragment.class) != null);
        tap(activity, "Kitchen");
        await(() -> "ohz://239.255.255.250:51972/standin-sender-1".equals(LuminController.getInstance().getSongcastSender()));
        // the renderer plays the sender on its SongCast source, and the panel names it
        await(() -> settings().getCurrentSource() == SourceType.SOURCE_TYPE_SONGCAST
                && settings().rendererCurrentState.getValue() == PlaybackState.LUMIN_PLAYING
                && "Kitchen".contentEquals(((NowPlayingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NowPlayingFragment.TAG)).songText.getText()));
    }

    /** The options page's About row. */
    private DeviceSettingsFragment about() throws Exception {
        tap(activity, StringResources.about);
        await(() -> page(DeviceSettingsFragment.class) != null
                && row(page(DeviceSettingsFragment.class).items, StringResources.use_google_dns) != null);
        return page(DeviceSettingsFragment.class);
    }

    /** The About page shows the renderer's model and firmware, not the library's, also when the options page asked for them. */
    @Test
    public void aboutPageShowsTheRenderersModelAndFirmware() throws Exception {
        // A page opened before the renderer answered the settings root (a quick tap, a timing no
        // touch can force) has no about text and asks for it itself: its cache emptied here.
        page.viewModel.resamplingValues.clear();
        page.updateAboutItem();
        about();
        await(() -> StartApp.visibleTexts(activity.getWindow().getDecorView()).containsAll(List.of("Example X1", "20.2")));
    }

    @Test
    public void aboutPageSetsDnsOpensTheReleaseNotesAndResetsTheRenderer() throws Exception {
        about();
        choose(activity, StringResources.use_google_dns, StringResources.on);
        await(() -> "true".equals(ShadowLuminController.rendererSetting("PublicDNS")));
        tap(activity, StringResources.setting_release_note);
        await(() -> String.valueOf(AppStateViewModel.getInstance().searchQuery.getValue()).endsWith("#20.2"));
        Started.closeWebPage();

        // the release notes closed the panel: settings, Options, About again, and its reset row held
        options();
        about();
        Started.hold(activity, StringResources.press_and_hold_to_factory_reset);
        Started.confirm();
        // The renderer restarts with its factory settings, which the About page shows once it is back.
        await(() -> !settings().getRendererPublicDNS(RENDERER));
        options();
        assertEquals(false, row(about().items, StringResources.use_google_dns).getValue());
    }
}
