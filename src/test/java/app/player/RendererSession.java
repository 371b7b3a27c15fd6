package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.history.AppSettings;
import app.playlist.PlaylistFragment;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings2.SettingFragment;
import app.settings4.SettingsViewModel;
import app.ui.UpgradeDialog;

import com.drataro.upnpcontroller.view.MainActivity;
import com.plutinosoft.platinum.MediaObject;
import com.velvenia.LuminController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import start.StartApp;

import testing.Started;

/**
 * The app started as the start command starts it, with the stand-in renderer and library chosen
 * in its settings panel, and the renderer's queue read back.
 */
public final class RendererSession {
    public static final String RENDERER = "uuid:standin-renderer-1";
    public static final String SERVER = "uuid:standin-server-1";

    /** Waits up to 30 s for check to hold, letting the main thread run (and its clock go) meanwhile. */
    public static void await(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (check.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Starts the app as the start command does and, in its settings panel, taps the stand-in
     * renderer on the renderer list and the stand-in library on the library list, then closes the
     * panel.
     */
    public static MainActivity start() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch();
        PlayerController player = PlayerController.getInstance();
        await(() -> !player.getRendererListCached().isEmpty() && !player.getMediaServerList().isEmpty());
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        choose(activity, SettingsViewModel::openRendererList, player.getAlbumName(RENDERER));
        await(() -> RENDERER.equals(settings.subscribedRendererUUID));
        choose(activity, SettingsViewModel::openServerList, "Stand-in Library");
        await(() -> SERVER.equals(settings.getServerUUID()));
        // The stand-ins' firmware is older than the app's latest: the app offers the upgrade; No,
        // to each offer that comes within a second.
        FragmentManager fm = activity.getSupportFragmentManager();
        try {
            StartApp.await(() -> fm.findFragmentByTag(UpgradeDialog.TAG) != null && fm.findFragmentByTag(UpgradeDialog.TAG).isResumed(), 10);
        } catch (AssertionError e) {
            // no offer shown
        }
        for (int i = 0; i < 10; i++) {
            await(() -> {
                UpgradeDialog offer = (UpgradeDialog) fm.findFragmentByTag(UpgradeDialog.TAG);
                if (offer != null && offer.isResumed()) {
                    offer.noButton.performClick();
                }
                return AppStateViewModel.getInstance().isVisible.getValue() != Boolean.TRUE;
            });
        }
        return activity;
    }

    /**
     * Opens the settings panel and the page its row opens, taps the row named name and, after
     * what that brings up, closes the panel with the back key unless it closed itself.
     */
    private static void choose(MainActivity activity, Consumer<SettingsViewModel> row, String name) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        Started.finger(activity.findViewById(ViewIds.iv_setting), 50);
        await(() -> fm.findFragmentByTag(SettingFragment.TAG) != null);
        row.accept(((SettingFragment) fm.findFragmentByTag(SettingFragment.TAG)).viewModel);
        await(() -> tap(activity, name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Started.closeSettings(activity);
        await(() -> activity.settingView.getVisibility() == View.GONE);
    }

    /** Taps the shown row or button whose text is text; false when none is shown. */
    public static boolean tap(Activity activity, String text) {
        List<View> found = shown(activity.getWindow().getDecorView(), text);
        if (!found.isEmpty()) {
            Started.finger(found.get(0), 50);
        }
        return !found.isEmpty();
    }

    private static List<View> shown(View view, String text) {
        List<View> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) view).getChildAt(i), text));
            }
        }
        return found;
    }

    /** Swipes MainActivity's pager to the queue page (the second of its three) and returns it. */
    public static PlaylistFragment queuePage(MainActivity activity) throws Exception {
        Started.swipeTo(activity, 2);
        await(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof PlaylistFragment && page.isResumed()));
        return (PlaylistFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof PlaylistFragment).findFirst().get();
    }

    /** Appends the tracks of the library's folder (an album) to the renderer's queue. */
    public static void queue(String folderId) throws Exception {
        MediaObject[] tracks = LuminController.getInstance().browseServer(folderId, 0, 50);
        String[] didls = new String[tracks.length];
        for (int i = 0; i < didls.length; i++) {
            didls[i] = tracks[i].getDIDL();
        }
        int before = queueIds().size();
        PlayerController.getInstance().addLast(didls);
        await(() -> queueIds().size() == before + didls.length);
    }

    /** The renderer's queue as it lists it: queue ids in play order. */
    public static ArrayList<Integer> queueIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id : LuminController.getInstance().getCurrentPlaylist()) {
            ids.add(id);
        }
        return ids;
    }

    private RendererSession() {
    }
}
