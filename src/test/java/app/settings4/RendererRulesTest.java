package app.settings4;

import static org.junit.Assert.assertEquals;

import app.player.PlayerController;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;
import testing.Started;

/**
 * Which renderer settings the page offers, from the renderer's model and firmware generation.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererRulesTest {

    /** Leedh volume, Spotify, network LED, streaming, volume control, resampling, TIDAL, as offered. */
    private static String offered(String model, String firmware, int generation) throws Exception {
        // The renderer comes back as this model on this firmware and is subscribed again.
        ShadowLuminController.useRenderer(model, firmware);
        PlayerController.getInstance().startServerSubscription(Started.RENDERER);
        Started.await(() -> Started.settings().getRendererMagicAudioVersion() == generation);
        RendererViewModel2 page = new RendererViewModel2();
        page.loadState();
        return Arrays.toString(new boolean[]{page.hasResolvedZ(), page.hasResolvedB(), page.hasResolvedE(),
                page.hasResolvedG(), page.hasResolvedM(), page.hasResolvedS(), page.hasResolvedA()});
    }

    @Test
    public void modelAndFirmwareDecideTheSettings() throws Exception {
        Started.withRenderer();
        // Generation 9 has Leedh volume but not yet Spotify (10) or the LED (14).
        assertEquals("[true, false, false, false, true, true, true]", offered("Example X1", "9.0", 9));
        // A generation the app does not know gets every setting the model has.
        assertEquals("[true, true, true, true, true, true, true]", offered("Example X1", "20.2", 20));
        // The basic model has no volume control or resampling settings whatever its firmware.
        assertEquals("[true, true, true, false, false, false, true]", offered("Example D3", "20.2", 20));
        // The amplifier has no volume control; it offers TIDAL (without TIDAL Connect).
        assertEquals("[true, true, false, false, false, true, true]", offered("Example Amp", "20.2", 20));
    }
}
