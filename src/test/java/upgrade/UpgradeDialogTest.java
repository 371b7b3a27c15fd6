package upgrade;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.player.PlayerController;
import app.remote.SourceStatus;
import app.remote.UpgradeState;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings2.Devices;
import app.ui.UpgradeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;

/**
 * The renderer's firmware upgrade (jobs 48 and 55): offered in the dialog MainActivity shows once
 * the renderer is chosen (the server, whose check at power-on is off, offers nothing), then
 * answered there; the installed version read back from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    /** The upgrade dialog MainActivity shows. */
    private static UpgradeDialog dialog() {
        return (UpgradeDialog) Devices.activity.getSupportFragmentManager().findFragmentByTag(UpgradeDialog.TAG);
    }

    private static SourceStatus shown() {
        return ConfigManager.getInstance().getAppSettings().upgradeDisplay.getValue();
    }

    private static SourceStatus.UpgradeStep step() {
        SourceStatus shown = shown();
        return shown == null ? null : shown.upgradeState;
    }

    @Before
    public void offered() throws Exception {
        // The music server is not checked at power-on, so only the renderer's offer is shown.
        ConfigManager.getInstance().getAppSettings().setServerAutoCheckFirmware(Devices.SERVER, false);
        Devices.start();
        Devices.await(() -> dialog() != null && "Upgrade from 20.2 to 20.3?".equals(String.valueOf(dialog().titleText.getText())));
    }

    @Test
    public void releaseNotesThenYesDownloadsAndUpgradesUntilTheRendererIsBack() throws Exception {
        dialog().infoText.performClick();
        Devices.await(() -> String.valueOf(AppStateViewModel.getInstance().searchQuery.getValue()).endsWith("#20.3"));
        dialog().yesButton.performClick();
        Devices.await(() -> "20.3".equals(ShadowLuminController.firmware(false)) && step() == SourceStatus.UpgradeStep.UPGRADING);

        // The renderer restarts with the new version and is subscribed again.
        PlayerController.getInstance().startServerSubscription(Devices.RENDERER);
        Devices.await(() -> shown() == null && "20.3".equals(PlayerController.getInstance().getRendererControl().getVersion()));
    }

    @Test
    public void cancelWhileDownloadingInstallsNothing() throws Exception {
        dialog().yesButton.performClick();
        // the dialog shows the download, whose Cancel stops it
        Devices.await(() -> step() == SourceStatus.UpgradeStep.DOWNLOADING && shown().progress > 0
                && dialog() != null && dialog().progressBar.getVisibility() == View.VISIBLE);
        dialog().noButton.performClick();
        Devices.await(() -> shown() == null && dialog() == null);
        assertEquals("20.2", ShadowLuminController.firmware(false));
        assertEquals(UpgradeState.kIdle, PlayerController.getInstance().getRendererControl().upgrade.getUpdateState());
    }
}
