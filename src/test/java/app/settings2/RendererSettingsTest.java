package app.settings2;

import static app.settings2.Devices.RENDERER;
import static app.settings2.Devices.await;
import static app.settings2.Devices.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.data.ClockType;
import app.resources.StringResources;
import app.settings3.ChoicePreference;
import app.settings3.MenuItem;
import app.settings3.Setting;
import app.settings4.SongCastViewModel;

import com.velvenia.LuminController;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowLuminController;

/**
 * The renderer's settings pages as MainActivity opens them (jobs 38 to 48), each setting read
 * back from the stand-in renderer or the stored preference.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererSettingsTest {

    /** The choice row under the heading with this label, or null when the page hides it. */
    static ChoicePreference<?> row(List<Object> items, int label) {
        for (int i = 0; i < items.size() - 1; i++) {
            Object item = items.get(i);
            if (item instanceof Setting && ((Setting) item).maxValue != null && ((Setting) item).maxValue == label
                    && items.get(i + 1) instanceof ChoicePreference) {
                return (ChoicePreference<?>) items.get(i + 1);
            }
        }
        return null;
    }

    @Before
    public void connect() throws Exception {
        Devices.connect();
    }

    @Test
    public void settingsPageSendsEachSettingToTheRenderer() throws Exception {
        SettingsFragment page = Devices.show(SettingsFragment.newInstance(RENDERER, null));
        await(() -> row(page.items, StringResources.roon_ready) != null);

        page.nameItem.firstLine = "Den";
        page.nameItem.onAction.accept(page.nameItem);
        row(page.items, StringResources.roon_ready).apply(true);
        row(page.items, StringResources.multi_room).apply(true);
        row(page.items, StringResources.lumin_streaming).apply(true);
        row(page.items, StringResources.network_led).apply(false);
        row(page.items, StringResources.external_clock).apply(true);
        row(page.items, StringResources.playback_clock_source).apply(ClockType.OCXO);
        row(page.items, StringResources.check_for_firmware_updates).apply(false);

        await(() -> "Den".equals(LuminController.getInstance().getCurrentProductRoom()));
        assertEquals("true", ShadowLuminController.rendererSetting("RAAT"));
        assertEquals("true", ShadowLuminController.rendererSetting("SongcastMode"));
        assertEquals("true", ShadowLuminController.rendererSetting("MagicPlay"));
        assertEquals("false", ShadowLuminController.rendererSetting("NetworkLED"));
        assertEquals("true", ShadowLuminController.rendererSetting("ExternalClock"));
        assertNotNull(ShadowLuminController.rendererSetting("PlaybackClockSource"));
        assertEquals(false, settings().getRendererAutoCheckFirmware(RENDERER));
    }

    @Test
    public void listensToTheChosenSongCastSender() throws Exception {
        SongCastViewModel senders = new SongCastViewModel();
        senders.loadDevices();
        senders.onDeviceSelected(senders.devices.get(0), 0);
        assertEquals("ohz://239.255.255.250:51972/standin-sender-1", LuminController.getInstance().getSongcastSender());
    }

    @Test
    public void aboutPageSetsDnsAndResetsTheRenderer() throws Exception {
        DeviceSettingsFragment page = Devices.show(DeviceSettingsFragment.newInstance(RENDERER, "Release date\t2026-01-01"));
        row(page.items, StringResources.use_google_dns).apply(true);
        assertEquals("true", ShadowLuminController.rendererSetting("PublicDNS"));

        for (Object item : page.items) {
            if (item instanceof MenuItem && ((MenuItem) item).secondaryAction != null) {
                ((MenuItem) item).secondaryAction.run();
            }
        }
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowLuminController.rendererSetting("PublicDNS") == null);
    }
}
