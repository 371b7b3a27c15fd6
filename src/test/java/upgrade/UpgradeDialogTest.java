package upgrade;

import static org.junit.Assert.assertEquals;
import static testing.Started.await;
import static testing.Started.finger;

import android.view.View;

import app.player.PlayerController;
import app.remote.SourceStatus;
import app.remote.UpgradeState;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.ui.UpgradeDialog;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;
import testing.Started;

/**
 * The firmware upgrade: offered in the dialog MainActivity shows as a device comes on the network
 * with a newer version, then answered there; the version read back from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    /** The upgrade dialog MainActivity shows. */
    private static UpgradeDialog dialog() {
        return (UpgradeDialog) Started.activity.getSupportFragmentManager().findFragmentByTag(UpgradeDialog.TAG);
    }

    private static SourceStatus shown() {
        return ConfigManager.getInstance().getAppSettings().upgradeDisplay.getValue();
    }

    private static SourceStatus.UpgradeStep step() {
        SourceStatus shown = shown();
        return shown == null ? null : shown.upgradeState;
    }

    /** Started, its first offers answered No; these devices (true the server) off, 20.4 and 5.3 on offer, and on again. */
    private static void offered(boolean... servers) throws Exception {
        Started.withDevices();
        for (boolean server : servers) {
            ShadowLuminController.power(server, false);
        }
        ShadowLuminController.offer("20.4", "5.3");
        for (boolean server : servers) {
            ShadowLuminController.power(server, true);
        }
    }

    /** The server's (or the renderer's) offer, once it shows with this title. */
    private static void offered(boolean server, String title) throws Exception {
        offered(server);
        await(() -> dialog() != null && (title.equals(String.valueOf(dialog().titleText.getText()))));
    }

    @Test
    public void theServerIsUpgradedOnYes() throws Exception {
        offered(true, "Upgrade from 5.1 to 5.3?");
        finger(dialog().yesButton, 50);
        await(() -> "5.3".equals(ShadowLuminController.firmware(true)));
        // The server restarts with the new version and is chosen and subscribed again.
        await(() -> shown() == null && "5.3".equals(PlayerController.getInstance().getServerControl().getVersion()));
    }

    @Test
    public void releaseNotesThenYesDownloadsAndUpgradesUntilTheRendererIsBack() throws Exception {
        offered(false, "Upgrade from 20.2 to 20.4?");
        finger(dialog().infoText, 50);
        await(() -> String.valueOf(AppStateViewModel.getInstance().searchQuery.getValue()).endsWith("#20.4"));
        Started.closeWebPage();
        finger(dialog().yesButton, 50);
        await(() -> "20.4".equals(ShadowLuminController.firmware(false)) && step() == SourceStatus.UpgradeStep.UPGRADING);

        // The renderer restarts with the new version and is chosen and subscribed again.
        await(() -> shown() == null && "20.4".equals(PlayerController.getInstance().getRendererControl().getVersion()));
    }

    /** Both devices' offers show one after the other: the second, there already, as the first one closes. */
    @Test
    public void bothDevicesOffersShowOneAfterTheOther() throws Exception {
        offered(false, true);
        PlayerController player = PlayerController.getInstance();
        await(() -> player.getRendererControl().upgrade.offer != null && player.getServerControl().upgrade.offer != null);
        Set<String> answered = new HashSet<>();
        await(() -> {
            if (dialog() != null && dialog().isResumed() && dialog().noButton.isShown() && dialog().noButton.getWidth() > 0) {
                answered.add(String.valueOf(dialog().titleText.getText()));
                finger(dialog().noButton, 50);
            }
            return answered.size() == 2;
        });
        assertEquals(Set.of("Upgrade from 20.2 to 20.4?", "Upgrade from 5.1 to 5.3?"), answered);
    }

    @Test
    public void cancelWhileDownloadingInstallsNothing() throws Exception {
        offered(false, "Upgrade from 20.2 to 20.4?");
        finger(dialog().yesButton, 50);
        // the dialog shows the download, whose Cancel stops it
        await(() -> step() == SourceStatus.UpgradeStep.DOWNLOADING && shown().progress > 0
                && dialog() != null && dialog().progressBar.getVisibility() == View.VISIBLE);
        finger(dialog().noButton, 50);
        await(() -> shown() == null && dialog() == null);
        assertEquals("20.2", ShadowLuminController.firmware(false));
        assertEquals(UpgradeState.kIdle, PlayerController.getInstance().getRendererControl().upgrade.getUpdateState());
    }
}
