package app.settings2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.history.AppSettings;
import app.player.PlayerController;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.ChoicePreference;
import app.settings3.MenuItem;
import app.settings3.Option;
import app.settings3.Setting;
import com.drataro.upnpcontroller.view.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import start.StartApp;

import testing.Started;

/**
 * The settings tests' start: the app started as the start command starts it, then the renderer
 * and the music library chosen on their list pages (jobs 2 and 3), against the stand-in devices.
 */
public final class Devices {
    public static final String RENDERER = "uuid:standin-renderer-1";
    public static final String SERVER = "uuid:standin-server-1";
    public static MainActivity activity;

    /** Waits up to 30 s for check to hold, letting the main thread run and its clock go on. */
    public static void await(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (check.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    public static AppSettings settings() {
        return ConfigManager.getInstance().getAppSettings();
    }

    /**
     * Starts the app as the start command does, then chooses the renderer and the music library
     * as a user does (jobs 2 and 3): the settings button, the player row, the renderer's row on
     * its list; the settings button, the library row, the library's row on its list.
     */
    public static MainActivity start() throws Exception {
        activity = (MainActivity) StartApp.launch();
        PlayerController player = PlayerController.getInstance();
        await(() -> !player.getRendererListCached().isEmpty() && !player.getMediaServerList().isEmpty());
        openSettings();
        tap(activity.getString(StringResources.select_a_lumin));
        await(() -> page(RendererListFragment.class) != null);
        tap("Living Room");
        await(() -> RENDERER.equals(settings().subscribedRendererUUID));
        openSettings();
        tap(activity.getString(StringResources.select_a_music_library));
        await(() -> page(MusicLibraryFragment.class) != null);
        tap("Stand-in Library");
        await(() -> SERVER.equals(settings().getServerUUID()));
        return activity;
    }

    /** Taps the settings button unless the settings panel is open. */
    public static SettingFragment openSettings() throws Exception {
        if (page(SettingFragment.class) == null) {
            Started.finger(activity.findViewById(ViewIds.iv_setting), 50);
        }
        await(() -> page(SettingFragment.class) != null);
        return page(SettingFragment.class);
    }

    /** The settings page of this class MainActivity shows, or null. */
    public static <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Taps the shown text: a finger where the window shows it. */
    public static void tap(String text) throws Exception {
        tap(text, 0);
    }

    /** Taps the nth (from 0, in layout order) of the shown texts equal to text. */
    public static void tap(String text, int nth) throws Exception {
        tap(null, text, nth);
    }

    /** Taps the nth of the texts equal to text that the page (the whole window when null) shows. */
    public static void tap(Fragment page, String text, int nth) throws Exception {
        List<View> shown = new ArrayList<>();
        await(() -> {
            shown.clear();
            find(page != null ? page.requireView() : activity.getWindow().getDecorView(), text, shown);
            return shown.size() > nth;
        });
        Started.finger(shown.get(nth), 50);
        await(() -> true);
    }

    private static void find(View view, String text, List<View> shown) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            shown.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, shown);
            }
        }
    }

    /** The choice row under the heading with this label, or null when the page hides it. */
    public static ChoicePreference<?> row(List<Object> items, int label) {
        for (int i = 0; i < items.size() - 1; i++) {
            Object item = items.get(i);
            if (item instanceof Setting && ((Setting) item).maxValue != null && ((Setting) item).maxValue == label
                    && items.get(i + 1) instanceof ChoicePreference) {
                return (ChoicePreference<?>) items.get(i + 1);
            }
        }
        return null;
    }

    static MenuItem menu(List<Object> items, int label) {
        for (Object item : items) {
            if (item instanceof MenuItem && ((MenuItem) item).iconRes != null && ((MenuItem) item).iconRes == label) {
                return (MenuItem) item;
            }
        }
        return null;
    }

    static Option option(List<Object> items, int label) {
        for (Object item : items) {
            if (item instanceof Option && ((Option) item).value == label) {
                return (Option) item;
            }
        }
        return null;
    }

    static PlayerController player() {
        return PlayerController.getInstance();
    }

    /** Answers yes to the confirmation the page shows (an upgrade offer may show meanwhile). */
    static void confirm() throws Exception {
        AlertDialog[] asked = new AlertDialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    asked[0] = (AlertDialog) dialog;
                }
            }
            return asked[0] != null;
        });
        asked[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
