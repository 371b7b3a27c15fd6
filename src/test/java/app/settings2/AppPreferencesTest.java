package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Started.await;
import static testing.Started.choose;
import static testing.Started.page;
import static testing.Started.settings;
import static testing.Started.shown;
import static testing.Started.tap;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.resources.StringResources;
import app.settings.AppStateViewModel;
import app.ui.WebViewDialog;
import com.drataro.upnpcontroller.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Started;

/**
 * The app's own settings page as the settings button opens it: operation and appearance choices
 * go to the stored preferences, About opens its page, help its address, and the language chosen
 * there is stored and the app shown again in it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void choicesAreStoredAndAboutHelpAndLanguageWork() throws Exception {
        MainActivity activity = Started.withDevices();
        SettingFragment page = Started.openSettings();
        tap(page.requireView(), activity.getString(StringResources.play_later));
        boolean bottom = settings().getMusicPanelAtBottom();
        boolean composers = settings().getComposerTab();
        choose(activity, StringResources.music_panel, bottom ? StringResources.top : StringResources.bottom);
        choose(activity, StringResources.composer_tab, composers ? StringResources.off : StringResources.on);
        choose(activity, StringResources.a_z_index_bar, StringResources.off);
        assertFalse(settings().getPlayNow());
        assertEquals(!bottom, settings().getMusicPanelAtBottom());
        assertEquals(!composers, settings().getComposerTab());
        assertEquals(1, settings().getIndexBar());

        tap(Started.openSettings().requireView(), activity.getString(StringResources.about));
        await(() -> page(AboutFragment.class) != null);
        tap(activity, StringResources.help);
        await(() -> AppStateViewModel.getInstance().searchQuery.getValue() != null
                || AppStateViewModel.getInstance().hintText.getValue() != null);
        // the help page fills the screen: its window as high as the screen, the page all of it
        // below the buttons (measured: the host's WebView leaves its frame to the web engine)
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(WebViewDialog.TAG) != null && fm.findFragmentByTag(WebViewDialog.TAG).isResumed());
        View web = ((WebViewDialog) fm.findFragmentByTag(WebViewDialog.TAG)).webView;
        assertEquals(activity.getWindow().getDecorView().getHeight(), web.getRootView().getHeight());
        assertTrue(web.getMeasuredHeight() > web.getRootView().getHeight() * 3 / 4);
        Started.closeWebPage();

        tap(Started.openSettings().requireView(), activity.getString(StringResources.about));
        tap(activity, StringResources.language);
        await(() -> page(LanguageFragment.class) != null);
        tap(activity, "Deutsch");
        assertEquals("de", settings().getAppLang());
        // MainActivity shows itself again, in German.
        await(() -> recreated(activity) != null);
        assertEquals("Deutsch", Started.activity.getString(StringResources.cur_lang));

        // the settings root in German: the heading of the theme's section
        shown(Started.openSettings().requireView(), "Darstellung");
        choose(Started.activity, StringResources.theme, StringResources.dark);
        assertEquals(1, settings().getColorTheme());
        await(() -> recreated(Started.activity) != null);
    }

    /** The MainActivity shown in place of shown, or null while that one is shown. */
    private static MainActivity recreated(MainActivity shown) {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity != shown) {
                Started.activity = (MainActivity) activity;
                return Started.activity;
            }
        }
        return null;
    }
}
