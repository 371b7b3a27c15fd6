package app.settings2;

import static app.settings2.Devices.RENDERER;
import static app.settings2.Devices.await;
import static app.settings2.Devices.menu;
import static app.settings2.Devices.page;
import static app.settings2.Devices.row;
import static app.settings2.Devices.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.data.ClockType;
import app.data.SyncMode;
import app.remote.DigitalOutput;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings3.ProgressConfig;
import app.settings3.Setting;

import com.velvenia.LuminController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RendererState;
import standin.ShadowLuminController;

import testing.Started;

/**
 * The renderer's settings pages as MainActivity opens them from the player row's Options (jobs 38
 * to 48), each setting read back from the stand-in renderer or the stored preference.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererSettingsTest {
    private SettingsFragment page;

    @Before
    public void openOptions() throws Exception {
        Devices.start();
        page = options();
    }

    /** The settings button, then the player row's Options. */
    private static SettingsFragment options() throws Exception {
        Devices.openSettings();
        Devices.tap("Options", 0);
        await(() -> page(SettingsFragment.class) != null && row(page(SettingsFragment.class).items, StringResources.roon_ready) != null);
        return page(SettingsFragment.class);
    }

    @Test
    public void settingsPageSendsEachSettingToTheRenderer() throws Exception {
        page.nameItem.firstLine = "Den";
        page.nameItem.onAction.onResult(page.nameItem);
        row(page.items, StringResources.roon_ready).apply(true);
        row(page.items, StringResources.multi_room).apply(true);
        row(page.items, StringResources.lumin_streaming).apply(true);
        row(page.items, StringResources.network_led).apply(false);
        row(page.items, StringResources.external_clock).apply(true);
        row(page.items, StringResources.output_clock_source).apply(SyncMode.EXTERNAL);
        row(page.items, StringResources.playback_clock_source).apply(ClockType.OCXO);
        row(page.items, StringResources.check_for_firmware_updates).apply(false);
        row(page.items, StringResources.leedh_vol).apply(true);
        row(page.items, StringResources.volume_control).apply(false);
        row(page.items, StringResources.front_panel_display).apply(2);
        row(page.items, StringResources.de_emphasis_for_441khz_cd_files).apply(true);
        row(page.items, StringResources.invert_phase).apply(true);

        await(() -> "Den".equals(LuminController.getInstance().getCurrentProductRoom()));
        assertEquals("true", ShadowLuminController.rendererSetting("RAAT"));
        assertEquals("true", ShadowLuminController.rendererSetting("SongcastMode"));
        assertEquals("true", ShadowLuminController.rendererSetting("MagicPlay"));
        assertEquals("false", ShadowLuminController.rendererSetting("NetworkLED"));
        assertEquals("true", ShadowLuminController.rendererSetting("ExternalClock"));
        assertEquals(ClockType.OCXO.getValue(), ShadowLuminController.rendererSetting("PlaybackClockSource"));
        assertEquals(SyncMode.EXTERNAL.getValue(), ShadowLuminController.rendererSetting("OutputClockSource"));
        assertEquals("true", ShadowLuminController.rendererSetting("LeedhVolume"));
        assertNotNull(ShadowLuminController.rendererSetting("VolControlDisable"));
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
        Started.click(Devices.activity, ViewIds.sc_data);
        await(RendererState::standby);
        Devices.openSettings();
        Devices.tap(Devices.activity.getString(StringResources.select_a_lumin));
        Devices.tap("Living Room");
        await(() -> !RendererState.standby());
    }

    @Test
    public void idleSleepOfAnHourReachesTheRendererAsAnHour() throws Exception {
        Started.choose(Devices.activity, StringResources.idle_sleep, StringResources._1_hour);
        await(() -> "60".equals(ShadowLuminController.rendererSetting("Screensaver")));
    }

    @Test
    public void digitalOutputPageSwitchesAnOutput() throws Exception {
        menu(page.items, StringResources.digital_audio_output_setting).action.run();
        await(() -> page(DigitalAudioFragment.class) != null
                && row(page(DigitalAudioFragment.class).items, StringResources.optical_output) != null);
        row(page(DigitalAudioFragment.class).items, StringResources.optical_output).apply(false);
        assertEquals("false", ShadowLuminController.rendererSetting("Output" + DigitalOutput.OPTICAL.getValue()));
    }

    @Test
    public void listensToTheChosenSongCastSender() throws Exception {
        menu(page.items, StringResources.listen_to_sender).action.run();
        await(() -> page(SenderFragment.class) != null);
        Devices.tap("Kitchen");
        await(() -> "ohz://239.255.255.250:51972/standin-sender-1".equals(LuminController.getInstance().getSongcastSender()));
    }

    /** The options page's About row, as the user opens it after the panel closed. */
    private static DeviceSettingsFragment about(SettingsFragment options) throws Exception {
        menu(options.items, StringResources.about).action.run();
        await(() -> page(DeviceSettingsFragment.class) != null
                && row(page(DeviceSettingsFragment.class).items, StringResources.use_google_dns) != null);
        return page(DeviceSettingsFragment.class);
    }

    @Test
    public void aboutPageSetsDnsOpensTheReleaseNotesAndResetsTheRenderer() throws Exception {
        DeviceSettingsFragment about = about(page);
        row(about.items, StringResources.use_google_dns).apply(true);
        assertEquals("true", ShadowLuminController.rendererSetting("PublicDNS"));
        menu(about.items, StringResources.setting_release_note).action.run();
        await(() -> String.valueOf(AppStateViewModel.getInstance().searchQuery.getValue()).endsWith("#20.2"));

        // the release notes closed the panel: settings, Options, About again
        menu(about(options()).items, StringResources.press_and_hold_to_factory_reset).secondaryAction.run();
        Devices.confirm();
        // The renderer restarts with its factory settings, which the About page shows once it is back.
        await(() -> !settings().getRendererPublicDNS(RENDERER));
        assertEquals(false, row(about(options()).items, StringResources.use_google_dns).getValue());
    }
}
