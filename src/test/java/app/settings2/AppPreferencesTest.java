package app.settings2;

import static app.settings2.Devices.menu;
import static app.settings2.Devices.page;
import static app.settings2.Devices.row;
import static app.settings2.Devices.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.resources.StringResources;
import app.settings.AppStateViewModel;
import app.settings3.ChoicePreference;
import com.drataro.upnpcontroller.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own settings page as the settings button opens it (jobs 72 to 74): operation and
 * appearance choices go to the stored preferences, About opens its page, help its address, and
 * the language chosen there is stored and the app shown again in it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void choicesAreStoredAndAboutHelpAndLanguageWork() throws Exception {
        Devices.start();
        SettingFragment page = Devices.openSettings();
        for (Object item : page.items) {
            if (item instanceof ChoicePreference && ((ChoicePreference<?>) item).indices[0] == StringResources.play_now) {
                ((ChoicePreference<?>) item).apply(false);
            }
        }
        boolean bottom = settings().getMusicPanelAtBottom();
        boolean composers = settings().getComposerTab();
        row(page.items, StringResources.music_panel).apply(!bottom);
        row(page.items, StringResources.composer_tab).apply(!composers);
        row(page.items, StringResources.a_z_index_bar).apply(1);
        assertFalse(settings().getPlayNow());
        assertEquals(!bottom, settings().getMusicPanelAtBottom());
        assertEquals(!composers, settings().getComposerTab());
        assertEquals(1, settings().getIndexBar());

        menu(page.items, StringResources.about).action.run();
        Devices.await(() -> page(AboutFragment.class) != null);
        Devices.tap(Devices.activity.getString(StringResources.help));
        Devices.await(() -> AppStateViewModel.getInstance().searchQuery.getValue() != null
                || AppStateViewModel.getInstance().hintText.getValue() != null);

        menu(Devices.openSettings().items, StringResources.about).action.run();
        Devices.tap(Devices.activity.getString(StringResources.language));
        Devices.await(() -> page(LanguageFragment.class) != null);
        Devices.tap("Deutsch");
        assertEquals("de", settings().getAppLang());
        // MainActivity shows itself again, in German.
        Devices.await(() -> recreated() != null);
        assertEquals("Deutsch", Devices.activity.getString(StringResources.cur_lang));

        row(Devices.openSettings().items, StringResources.theme).apply(1);
        assertEquals(1, settings().getColorTheme());
        Devices.await(() -> recreated() != null);
    }

    /** The MainActivity shown in place of the one the test had, or null while that one is shown. */
    private static MainActivity recreated() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity != Devices.activity) {
                Devices.activity = (MainActivity) activity;
                return Devices.activity;
            }
        }
        return null;
    }
}
