package app.settings2;

import static app.settings2.Devices.menu;
import static app.settings2.Devices.row;
import static app.settings2.Devices.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.resources.StringResources;
import app.settings.AppStateViewModel;
import app.settings3.ChoicePreference;
import app.settings4.AboutViewModel;
import app.settings4.LanguageViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own settings page (jobs 72 to 74): operation and appearance choices go to the stored
 * preferences, the language too, and About opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void choicesAreStoredAndAboutAndLanguageOpen() throws Exception {
        SettingFragment page = Devices.show(new SettingFragment());
        for (Object item : page.items) {
            if (item instanceof ChoicePreference && ((ChoicePreference<?>) item).indices[0] == StringResources.play_now) {
                ((ChoicePreference<?>) item).apply(false);
            }
        }
        row(page.items, StringResources.theme).apply(1);
        assertFalse(settings().getPlayNow());
        assertEquals(1, settings().getColorTheme());

        menu(page.items, StringResources.about).action.run();
        Devices.await(() -> AppStateViewModel.getInstance().navigationLive.getValue() != null);
        assertEquals(AppStateViewModel.SettingsScreen.SETTING_ABOUT, AppStateViewModel.getInstance().navigationLive.getValue().screen);

        new LanguageViewModel().setLanguage("de");
        assertEquals("de", settings().getAppLang());
        new AboutViewModel().openAboutUrl();
        Devices.await(() -> AppStateViewModel.getInstance().searchQuery.getValue() != null
                || AppStateViewModel.getInstance().hintText.getValue() != null);
    }
}
