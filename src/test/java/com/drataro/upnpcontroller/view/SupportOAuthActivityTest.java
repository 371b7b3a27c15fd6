package com.drataro.upnpcontroller.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.settings.AppStateViewModel;
import auth.AuthManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The OAuth login as SupportOAuthActivity runs it: the login page goes to the in-app web dialog,
 * and only the redirect of the login in progress is taken, once; its code is traded for the
 * tokens at the token endpoint (here a loopback server).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportOAuthActivityTest {

    @Test
    public void redirectOfTheLoginInProgressIsTradedForTokensOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] request = new String[1];
        server.createContext("/token", exchange -> {
            request[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] body = "{\"access_token\":\"A1\",\"refresh_token\":\"R1\",\"expires_in\":3600,\"user_id\":42,\"user\":{\"username\":\"ann\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("auth.token_endpoint_uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
        try {
            SupportOAuthActivity activity = Robolectric.buildActivity(SupportOAuthActivity.class).setup().get();
            activity.authManager.startOAuthLogin();
            shadowOf(Looper.getMainLooper()).idle();
            String state = Uri.parse(AppStateViewModel.getInstance().searchQuery.getValue()).getQueryParameter("state");

            assertFalse(activity.onUrl("upnpcontroller://auth?code=c1&state=other"));
            assertTrue(activity.onUrl("UpnpController://auth?code=c1&state=" + state));
            for (int i = 0; i < 100 && activity.authManager.authResult.getValue() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AuthManager.Result result = activity.authManager.authResult.getValue();
            assertEquals("A1", result.accessToken);
            assertEquals("R1", result.refreshToken);
            assertEquals("42", result.userId);
            assertEquals("ann", result.userName);
            assertTrue(request[0].contains("code=c1") && request[0].contains("code_verifier="));
            assertFalse(activity.onUrl("upnpcontroller://auth?code=c1&state=" + state));
        } finally {
            // the app's state outlives the test in this JVM: the web dialog's request goes
            AppStateViewModel.getInstance().searchQuery.setValue(null);
            System.clearProperty("auth.token_endpoint_uri");
            server.stop(0);
        }
    }
}
