package testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.resources.StringResources;
import app.ui.WebViewDialog;

import com.drataro.upnpcontroller.view.MainActivity;
import com.velvenia.LuminController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import standin.TidalOAuthServer;

/**
 * The renderer's Tidal account signed in as a user does it: Tidal enabled on the renderer's Tidal
 * page, then the page's login row, whose web page (the OAuth stand-in on this machine) is answered
 * with the stand-in renderer's account.
 */
public final class TidalAccount {
    public static final String USER = "listener@example.com";

    private TidalAccount() {
    }

    /** What opens the login page. */
    public interface Step {
        void run() throws Exception;
    }

    /** Enables Tidal on the renderer and signs in by OAuth; returns once the renderer holds the token. */
    public static void signIn(MainActivity activity) throws Exception {
        LuminController device = LuminController.getInstance();
        Started.rendererOptions();
        Started.tap(activity, StringResources.tidal_setting);
        Started.tap(activity, StringResources.enable_tidal);
        Started.await(device::isTidalEnabled);
        signIn(activity, () -> {
            Started.rendererOptions();
            Started.tap(activity, StringResources.tidal_setting);
            Started.tap(activity, StringResources.login);
        });
    }

    /** Signs in on the login page that open opens; returns once the renderer holds the token. */
    public static void signIn(MainActivity activity, Step open) throws Exception {
        LuminController device = LuminController.getInstance();
        TidalOAuthServer server = new TidalOAuthServer();
        System.setProperty("auth.authorization_endpoint_uri", server.baseUrl() + "/authorize");
        System.setProperty("auth.token_endpoint_uri", server.baseUrl() + "/token");
        try {
            // the login page opens in the app's web dialog; the user's answer to it redirects
            open.run();
            Started.await(() -> activity.getSupportFragmentManager().findFragmentByTag(WebViewDialog.TAG) != null);
            WebViewDialog web = (WebViewDialog) activity.getSupportFragmentManager().findFragmentByTag(WebViewDialog.TAG);
            // the page loads as the web view would load it (Robolectric's loads none)
            new URL(web.url).openStream().close();
            String redirect = post(server.baseUrl() + "/authorize", "username=" + URLEncoder.encode(USER, "UTF-8")
                    + "&password=tidal-pass&state=" + Uri.parse(web.url).getQueryParameter("state")).getHeaderField("Location");
            WebView view = web.webView;
            shadowOf(view).getWebViewClient().onPageFinished(view, web.url);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(redirect));
            // the page's redirect goes out to the browser, which hands the app's address back to it
            // (Android delivers that intent to onNewIntent; here, with no host to do it, the test does)
            Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(redirect, browser.getDataString());
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, browser.getData()));
            Started.await(() -> device.getTidalToken() != null);
            // the token is in: the user closes the login page
            Started.closeWebPage();
        } finally {
            System.clearProperty("auth.authorization_endpoint_uri");
            System.clearProperty("auth.token_endpoint_uri");
            server.stop();
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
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
}
