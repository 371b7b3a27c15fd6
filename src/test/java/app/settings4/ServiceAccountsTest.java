package app.settings4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Await.selectRenderer;
import static testing.Await.until;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.OAuthClient;
import app.history.AppSettings;
import app.player.PlayerController;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings2.InternetRadioFragment;
import app.settings2.TidalFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drataro.upnpcontroller.view.BaseActivity;
import com.velvenia.LuminController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;
import standin.SimulatedRenderer;
import standin.TidalOAuthServer;

/**
 * The services' sign-ins and switches, from their view models to the stand-in renderer, which
 * holds the accounts (stubs/test/standin).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountsTest {
    private static final String USER = "listener@example.com";
    private final LuminController device = LuminController.getInstance();
    private SimulatedRenderer renderer;

    @Before
    public void startWithTheRenderer() throws Exception {
        selectRenderer();
        renderer = ShadowLuminController.renderer;
    }

    /** Shows the settings page as the settings panel does, in the app's base activity. */
    private static RecyclerView show(Fragment fragment) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.requireView().findViewById(ViewIds.rv_list);
    }

    @Test
    public void tidalEnabledOnTheRenderer() throws Exception {
        // the rows: title, user, gap, log in, log out, gap, enable, disable
        show(new TidalFragment()).findViewHolderForAdapterPosition(6).itemView.performClick();
        until(device::isTidalEnabled);
    }

    @Test
    public void tidalPasswordLoginGivesTheRendererAToken() throws Exception {
        new TidalAuthViewModel().loginWithCredentials(USER, "tidal-pass");
        until(() -> PlayerController.getInstance().getServerAuthToken() != null);
        assertEquals(USER, PlayerController.getInstance().getRendererTokenString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.rendererTidalLoginErrorMsg.setValue(null);
        new TidalAuthViewModel().loginWithCredentials(USER, "guess");
        // queued after the refused one: once it is in, the renderer has answered both
        new VeltabexLoginViewModel().login(USER, "veltabex-pass");
        until(() -> device.getVeltabexToken() != null && settings.rendererTidalLoginErrorMsg.getValue() != null);
        assertNull(device.getTidalToken());
    }

    @Test
    public void tidalOAuthLoginHandsTheTokensToTheRenderer() throws Exception {
        TidalOAuthServer server = new TidalOAuthServer();
        try {
            HttpURLConnection page = post(server.baseUrl() + "/authorize",
                    "username=listener%40example.com&password=tidal-pass&redirect_uri=app%3A%2F%2Fauth&state=s1");
            String code = page.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");
            JsonObject token = JsonParser.parseString(new String(post(server.baseUrl() + "/token",
                    "grant_type=authorization_code&code=" + code).getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();

            OAuthClient.AuthorizedResult result = new OAuthClient.AuthorizedResult();
            result.accessToken = token.get("access_token").getAsString();
            result.refreshToken = token.get("refresh_token").getAsString();
            result.tokenExpire = System.currentTimeMillis() + token.get("expires_in").getAsLong() * 1000;
            result.userName = token.getAsJsonObject("user").get("username").getAsString();
            result.userId = token.get("user_id").getAsString();
            new TidalAuthViewModel().onAuthorized(result);

            assertEquals(result.accessToken, device.getTidalToken());
            assertTrue(device.isUsingTidalOAuth());
        } finally {
            server.stop();
        }
    }

    private static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void tidalLogoutAndTidalConnect() throws Exception {
        new TidalAuthViewModel().loginWithCredentials(USER, "tidal-pass");
        until(() -> device.getTidalToken() != null);
        TidalSettingsViewModel tidal = new TidalSettingsViewModel();
        tidal.onTidalLogout();
        until(() -> device.getTidalToken() == null);
        tidal.setTidalConnectEnabled(true);
        assertEquals("true", renderer.get("TidalConnect"));
    }

    @Test
    public void veltabexEnableLoginAndLogout() throws Exception {
        new VeltabexSettingsViewModel().enableVeltabex();
        until(device::isVeltabexEnabled);
        VeltabexLoginViewModel login = new VeltabexLoginViewModel();
        login.login(USER, "veltabex-pass");
        PlayerController player = PlayerController.getInstance();
        until(() -> player.getRendererUUIDString() != null && player.getServerName() != null);
        login.logout();
        until(() -> player.getRendererUUIDString() == null);
    }

    @Test
    public void spotifyConnectAndNormalization() {
        SpotifySettingsViewModel spotify = new SpotifySettingsViewModel();
        spotify.setSpotifyEnabled(true);
        spotify.setSpotifyNormalization(false);
        assertEquals("true", renderer.get("Spotify"));
        assertEquals("false", renderer.get("SpotifyNormalization"));
    }

    @Test
    public void plexSignInShowsAPinUntilLinkedThenSignsOut() throws Exception {
        PlexViewModel plex = new PlexViewModel();
        plex.enablePlex();
        String pin = renderer.plexCode;
        assertEquals(4, pin.length());
        // the renderer's PIN reaches the settings that the Plex dialog shows
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        until(() -> pin.equals(settings.currentPlexCodeLive.getValue()) && plex.isPlexEnabledWithError());
        assertTrue(renderer.linkPlex(pin));
        until(plex::isPlexConnected);
        plex.disablePlex();
        assertEquals("false", renderer.get("Plex"));
        assertFalse(plex.isPlexEnabled());
    }

    @Test
    public void tuneInSignInLoadsTheUsersStationsIntoTheRadioListAndLogoutDropsThem() throws Exception {
        // the rows: heading, user, gap, update, gap, log out
        RecyclerView list = show(new InternetRadioFragment());
        EditText name = list.findViewHolderForAdapterPosition(1).itemView.findViewById(ViewIds.et_data);
        name.setText("radiofan");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(device.getRadioChannel(100).MetaData.contains("Stand-in Talk"));

        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(2, device.getCurrentRadioList().length);
    }
}
