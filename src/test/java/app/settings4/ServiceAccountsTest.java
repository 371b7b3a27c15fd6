package app.settings4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Started.await;
import static testing.Started.choose;
import static testing.Started.dialog;
import static testing.Started.finger;
import static testing.Started.listed;
import static testing.Started.tap;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.ui.BrowseFragment;

import com.drataro.upnpcontroller.data.EBrowseSort;

import com.drataro.upnpcontroller.view.MainActivity;
import com.velvenia.LuminController;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import servers.TidalServer;
import servers.VeltabexServer;
import standin.ShadowLuminController;
import standin.SimulatedRenderer;
import start.StartApp;
import testing.Started;
import testing.TidalAccount;

/**
 * The services' sign-ins and switches from the started app: the renderer's options page opened in
 * the settings panel, its service pages' rows tapped and MainActivity's dialogs answered, each
 * result read back from the stand-in renderer, which holds the accounts (stubs/test/standin).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountsTest {
    /**
     * Only the login test uses this, as the user name typed into the login dialog.
     */
    private static final String USER = "listener@example.com";
    /**
     * Fetched once per test instance; tokens and enabled flags are read from it after each action.
     */
    private final LuminController device = LuminController.getInstance();

    /** The started app with the renderer's page of this service open. */
    private static MainActivity open(int service) throws Exception {
        // Starts the app, so call it once per test, as the first step.
        MainActivity activity = Started.withRenderer();
        page(activity, service);
        return activity;
    }

    /** Opens the renderer's page of this service from the settings button. */
    private static void page(MainActivity activity, int service) throws Exception {
        // service is a string resource id, and tap finds the row by that label's text.
        Started.rendererOptions();
        tap(activity, service);
    }

    /** Fills in MainActivity's login dialog and answers it. */
    private static void answerLogin(String user, String password) throws Exception {
        // Both fields must be filled before the positive button is pressed, because that press
        // submits the login.
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(ViewIds.et_login)).setText(user);
        ((EditText) dialog.findViewById(ViewIds.et_password)).setText(password);
        finger(dialog.getButton(DialogInterface.BUTTON_POSITIVE), 50);
    }

    @Test
    public void tidalEnabledThenLoggedInByOAuthThenOutWithTidalConnectOn() throws Exception {
        MainActivity activity = Started.withRenderer();
        // Signs in before the TIDAL page is opened, so the page opens already logged in and the
        // OAuth flag can be checked first.
        TidalAccount.signIn(activity);
        assertTrue(device.isUsingTidalOAuth());

        page(activity, StringResources.tidal_setting);
        choose(activity, StringResources.tidal_connect, StringResources.on);
        assertEquals("true", ShadowLuminController.renderer.get("TidalConnect"));
        tap(activity, StringResources.logout);
        // Logout clears the token asynchronously, so the test waits for null.
        await(() -> device.getTidalToken() == null);
    }

    @Test
    public void tidalTabSignsInOnTheLoginPageThenListsTheUsersMusic() throws Exception {
        // Started before the app, so the TIDAL tab's requests have a server; the finally block
        // stops it.
        TidalServer server = TidalServer.start();
        try {
            MainActivity activity = open(StringResources.tidal_setting);
            tap(activity, StringResources.enable_tidal);
            // the TIDAL tab of the browse page, tapped before a login, opens the login page
            TidalAccount.signIn(activity, () -> Started.tab(activity, EBrowseSort.TIDAL));
            // tapped again, it asks for nothing: its root lists the user's music and mix
            int dialogs = ShadowDialog.getShownDialogs().size();
            // The dialog count above is taken before this second tap, so only dialogs raised by
            // this tap are compared.
            BrowseFragment page = Started.tab(activity, EBrowseSort.TIDAL);
            await(() -> listed(page).containsAll(Arrays.asList("My Music", "My Mix")));
            // Lets the main looper run 4 seconds of delayed work, so a late login dialog would
            // still be counted below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void veltabexEnableLoginBrowseAndLogout() throws Exception {
        MainActivity activity = open(StringResources.veltabex_setting);
        tap(activity, StringResources.enable_veltabex);
        // Enabling is applied asynchronously, so the flag is polled.
        await(device::isVeltabexEnabled);

        page(activity, StringResources.veltabex_setting);
        tap(activity, StringResources.login);
        answerLogin(USER, "veltabex-pass");
        // Waits for both the token and the login result, so the success dialog is shown before
        // confirm answers it.
        await(() -> device.getVeltabexToken() != null
                && AppStateViewModel.getInstance().veltabexLoginSuccess.getValue() != null);
        Started.confirm();

        // the VELTABEX tab of the browse page lists the service's genres
        VeltabexServer server = VeltabexServer.start();
        try {
            BrowseFragment page = Started.tab(activity, EBrowseSort.VELTABEX);
            // Opens the Discovery entry, whose listing holds the genres.
            Started.touch(activity, "Discovery");
            await(() -> listed(page).containsAll(Arrays.asList("Jazz", "Pop", "Classical")));
        } finally {
            server.stop();
        }

        page(activity, StringResources.veltabex_setting);
        tap(activity, StringResources.logout);
        await(() -> device.getVeltabexToken() == null);
    }

    @Test
    public void spotifyConnectNormalizationAndTheSpotifyApp() throws Exception {
        MainActivity activity = open(StringResources.spotify_setting);
        choose(activity, StringResources.spotify_connect, StringResources.on);
        choose(activity, StringResources.audio_normalization, StringResources.on);
        assertEquals("true", ShadowLuminController.renderer.get("Spotify"));
        assertEquals("true", ShadowLuminController.renderer.get("SpotifyNormalization"));

        // the SPOTIFY tab: without the Spotify app its page offers the store's, with it the tab opens it
        Started.tab(activity, EBrowseSort.SPOTIFY);
        // With no Spotify package installed, this button on the tab's page starts a store intent.
        Started.click(activity, ViewIds.tv_get);
        ShadowApplication app = shadowOf(activity.getApplication());
        await(() -> app.peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so the second wait below only passes on a
        // newly started activity.
        assertEquals("market://details?id=com.spotify.music", app.getNextStartedActivity().getDataString());
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        // Registers the package with the shadow package manager, so the next tab tap finds the app
        // installed and opens it instead.
        shadowOf(activity.getPackageManager()).installPackage(spotify);
        Started.tab(activity, EBrowseSort.SPOTIFY);
        await(() -> app.peekNextStartedActivity() != null);
        assertEquals("spotify:", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void plexSignInShowsThePinUntilLinkedThenSignsOut() throws Exception {
        MainActivity activity = open(StringResources.plex_setting);
        tap(activity, StringResources.plex_sign_in);
        SimulatedRenderer renderer = ShadowLuminController.renderer;
        // MainActivity's sign-in dialog shows the renderer's PIN
        await(() -> renderer.plexCode != null);
        String pin = renderer.plexCode;
        AlertDialog dialog = dialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith(pin));
        assertTrue(renderer.linkPlex(pin));
        await(() -> !dialog.isShowing());

        // the Plex page names the linked user
        page(activity, StringResources.plex_setting);
        await(() -> StartApp.visibleTexts(activity.getWindow().getDecorView())
                .containsAll(Arrays.asList("plexlistener", "plexlistener@example.com")));
        tap(activity, StringResources.plex_sign_out);
        // Waits until a different dialog, the sign-out confirmation, replaces the sign-in dialog
        // before confirm answers it.
        await(() -> dialog() != dialog);
        Started.confirm();
        await(() -> "false".equals(renderer.get("Plex")));
    }

    /** The RADIO tab of the browse page, once it shows (or, with talk false, no longer shows) the user's station. */
    private static void radio(MainActivity activity, boolean talk) throws Exception {
        // The jazz station must show in every case; the talk station must show exactly when talk
        // is true.
        BrowseFragment tab = Started.tab(activity, EBrowseSort.RADIO);
        await(() -> StartApp.visibleTexts(tab.requireView()).contains("Stand-in Jazz")
                && StartApp.visibleTexts(tab.requireView()).contains("Stand-in Talk") == talk);
    }

    @Test
    public void tuneInSignInLoadsTheUsersStationsAndLogoutDropsThem() throws Exception {
        MainActivity activity = Started.withRenderer();
        // Before any sign-in, the talk station must be absent.
        radio(activity, false);
        page(activity, StringResources.internet_radio_setting);
        // IME_ACTION_DONE submits the typed user name, as the keyboard's done key would.
        Started.type(Started.view(activity, ViewIds.et_data), "radiofan", EditorInfo.IME_ACTION_DONE);
        tap(activity, StringResources.update_radio_channels);
        // Waits until the renderer's radio channel 100 exists and its metadata names the user's
        // talk station.
        await(() -> device.getRadioChannel(100) != null && device.getRadioChannel(100).MetaData.contains("Stand-in Talk"));
        radio(activity, true);

        page(activity, StringResources.internet_radio_setting);
        tap(activity, StringResources.logout);
        // After logout the channel list drops back to two entries, and the talk station must then
        // leave the tab.
        await(() -> device.getCurrentRadioList().length == 2);
        radio(activity, false);
    }
}
