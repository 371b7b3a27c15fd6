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
import app.settings.AppStateViewModel;

import com.velvenia.LuminController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;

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
        // the output clock row shows for no model the code names: its choice goes through the page's view model
        page.viewModel.setOutputClockSource(SyncMode.INTERNAL);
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
        assertEquals(SyncMode.INTERNAL.getValue(), ShadowLuminController.rendererSetting("OutputClockSource"));
        assertEquals("true", ShadowLuminController.rendererSetting("LeedhVolume"));
        assertNotNull(ShadowLuminController.rendererSetting("VolControlDisable"));
        assertEquals("2", ShadowLuminController.rendererSetting("FPBrightness"));
        assertEquals("true", ShadowLuminController.rendererSetting("Deemphasis"));
        assertEquals("true", ShadowLuminController.rendererSetting("InvertPhase"));
        assertEquals(false, settings().getRendererAutoCheckFirmware(RENDERER));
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
        await(() -> ShadowLuminController.rendererSetting("PublicDNS") == null);
    }
}
