package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.player.PlayerController;
import app.remote.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import servers.TidalServer;
import servers.VeltabexServer;
import standin.TidalOAuthServer;

/**
 * The command that starts the app (README, "Start"), not a test: Robolectric is the host and
 * starts the app as Android does from the manifest (the Application class, then the launcher
 * activity) on a device whose network is Wi-Fi, with the stand-ins of stubs/ as the renderer and
 * the music server. It waits until the app has found both, prints the texts shown in the window
 * and writes the window to target/start/window.png. Run it with `mvn -B test -Dtest=StartApp`;
 * its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final List<ActivityController<? extends Activity>> LAUNCHED = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // the streaming services' and the sign-in's stand-ins, on this machine
        TidalServer.start();
        VeltabexServer.start();
        TidalOAuthServer oauth = new TidalOAuthServer();
        System.setProperty("auth.authorization_endpoint_uri", oauth.baseUrl() + "/authorize");
        System.setProperty("auth.token_endpoint_uri", oauth.baseUrl() + "/token");
        Activity activity = launch();
        PlayerController player = PlayerController.getInstance();
        await(() -> !player.getRendererListCached().isEmpty() && !player.getMediaServerList().isEmpty(), 30);
        for (DeviceInfo device : player.getRendererListCached()) {
            System.out.println("renderer found: " + device.uuid);
        }
        for (DeviceInfo device : player.getMediaServerList()) {
            System.out.println("music server found: " + device.uuid);
        }
        // a second for the app to show what it found
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() >= end, 2);

        View window = activity.getWindow().getDecorView();
        File dir = new File("target/start");
        dir.mkdirs();
        StringBuilder texts = new StringBuilder();
        for (String text : visibleTexts(window)) {
            texts.append(text).append('\n');
        }
        System.out.println("texts shown in " + activity.getClass().getName() + ":\n" + texts);
        try (OutputStream out = new FileOutputStream(new File(dir, "window.txt"))) {
            out.write(texts.toString().getBytes("UTF-8"));
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(dir, "window.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window (" + window.getWidth() + "x" + window.getHeight() + "): " + png.getAbsolutePath());
    }

    /**
     * Brings Wi-Fi up as the device's network and creates, starts, resumes and shows the activity
     * the manifest names as the launcher. Robolectric has already created the Application.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        LAUNCHED.add(controller);
        return controller.get();
    }

    /** Closes the activities launched so far, so that they no longer answer the app's shared state. */
    public static void close() {
        for (ActivityController<? extends Activity> controller : LAUNCHED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        LAUNCHED.clear();
    }

    /** Lets the main thread run, its clock going on, until check holds, for at most the given seconds. */
    public static void await(Callable<Boolean> check, int seconds) throws Exception {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (check.call()) {
                return;
            }
            if (i >= seconds * 10) {
                throw new AssertionError("not reached in " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }

    /** The texts of the text views under view that are shown, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
