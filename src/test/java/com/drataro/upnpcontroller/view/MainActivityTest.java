/*
 * Exercises MainActivity under Robolectric: reconnecting the renderer and library after a pause
 * and a network loss, and opening and closing the settings panel on phone and tablet layouts. It
 * also covers the pager's extra page after the last one, keeping the screen on while charging, and
 * exiting on a second back press. Each test starts the app through a StartApp or Started helper.
 * It then drives the activity with framework callbacks, main-looper time and broadcasts, and polls
 * the result with await.
 */
package com.drataro.upnpcontroller.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Started.await;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import app.media.UpnpService;
import app.player.PlayerController;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings2.SettingFragment;
import app.data.PowerState;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import start.StartApp;

import testing.Started;

/**
 * MainActivity started as the start command starts it (the manifest's launcher on Wi-Fi), against
 * the stand-in renderer and music server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backAfterAWhileAwayTheRendererAndTheLibraryAreChosenAgain() throws Exception {
        // withDevices starts the app with a renderer and a music server chosen, which the test
        // later expects back.
        MainActivity activity = Started.withDevices();
        PlayerController player = PlayerController.getInstance();
        // Home; while the app is away Wi-Fi drops (the host's steps, called as Android calls them)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        activity.networkCallback.onLost(null);
        // Advancing the main looper by 15 seconds runs the delayed work that follows the pause and
        // the loss, until the UpnpService reports idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> ((UpnpService) player.controller).idle);

        // Wi-Fi comes back, then the user returns to the app (the host's steps)
        activity.networkCallback.onAvailable(null);
        // performResume is not public API, so it is called by reflection with the boolean and
        // reason arguments it takes.
        ReflectionHelpers.callInstanceMethod(activity, "performResume",
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "back"));
        // Both devices must be chosen again before the settings panel can list them by name.
        await(() -> player.getCurrentServer() != null && player.getCurrentRenderer() != null);
        Started.openSettings();
        await(() -> StartApp.visibleTexts(activity.getWindow().getDecorView())
                .containsAll(Arrays.asList("Living Room", "Stand-in Library")));
    }

    @Test
    public void settingsPanelOpensAndBackClosesIt() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch();
        FragmentManager fm = activity.getSupportFragmentManager();

        Started.finger(activity.findViewById(ViewIds.iv_setting), 50);
        // The panel counts as open only once its view is visible and SettingFragment has been
        // added.
        await(() -> activity.settingView.getVisibility() == View.VISIBLE
                && fm.findFragmentByTag(SettingFragment.TAG) != null);
        assertEquals(View.VISIBLE, activity.settingBkView.getVisibility());
        // the panel takes a touch on its empty title bar, where the wrench lies beneath
        Started.finger(activity.findViewById(ViewIds.iv_setting), 50);
        // The second press lands on the panel, so the back stack still holds one entry, not a
        // second panel.
        assertEquals(1, fm.getBackStackEntryCount());

        activity.onBackPressed();
        await(() -> activity.settingView.getVisibility() == View.GONE);
        assertNull(fm.findFragmentByTag(SettingFragment.TAG));
        assertEquals(View.GONE, activity.settingBkView.getVisibility());
        // Back closes only the panel; the activity does not finish.
        assertFalse(activity.isFinishing());
    }

    /**
     * With the sw800dp tablet layout the wrench lies beside the panel, so the second press reaches
     * it and closes the panel.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onATabletATapBesideTheSettingsPanelClosesIt() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch();
        Started.finger(activity.findViewById(ViewIds.iv_setting), 50);
        await(() -> activity.settingView.getVisibility() == View.VISIBLE);

        // the wrench, beside the panel
        Started.finger(activity.findViewById(ViewIds.iv_setting), 50);
        await(() -> activity.settingView.getVisibility() == View.GONE);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SettingFragment.TAG));
    }

    @Test
    public void theFakeLastPageShowsTheFirstPageAndMovesToIt() throws Exception {
        MainActivity activity = Started.withRenderer();
        // The pager's last index is the extra page after the real ones; with a count of 5, last is
        // 4.
        int last = activity.pager.getAdapter().getCount() - 1;
        // from the last page a swipe on, to the fake page after it
        Started.swipeTo(activity, last - 1);
        // Moving to last - 1 and swiping forward lands on the extra page, index 4 in the example.
        Started.swipe(activity, true);

        ImageView fake = activity.pagerAdapter.getCachedFragment(last).getView().findViewById(ViewIds.iv_fake_page);
        assertTrue(fake.getDrawable() != null);
        // After showing the picture, the pager moves on to index 1, the first page.
        assertEquals(1, activity.pager.getCurrentItem());
    }

    @Test
    public void chargingKeepsTheScreenOnWhenTheAutoLockSettingSaysSo() throws Exception {
        MainActivity activity = Started.launch();
        Started.openSettings();
        Started.choose(activity, StringResources.disable_auto_lock, StringResources.charging);
        // The chosen option is stored as PowerState.CHARGING's code, and only then are the
        // broadcasts sent.
        await(() -> Started.settings().getAutoLockScreen() == PowerState.CHARGING.getCode());

        // the battery's broadcasts, the system's to send
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // A charging status sets FLAG_KEEP_SCREEN_ON on the window; the discharging broadcast
        // below must clear it.
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch();
        // a device up for more than the two seconds (Robolectric's clock starts at 0.1 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // the back key, which Android hands to onBackPressed
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The first back press only shows the exit toast; the second, with no time advanced,
        // finishes the activity.
        assertEquals(activity.getString(StringResources.exit_confirm_message), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
