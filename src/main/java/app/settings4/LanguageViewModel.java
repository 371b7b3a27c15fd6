/*
 * Reads and stores the app language in ConfigManager's app settings, and opens the language screen
 * through the AppStateViewModel singleton; setLanguage asks for the settings root before it stores
 * the new value.
 */
package app.settings4;

import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class LanguageViewModel extends ViewModel {
    public String getLanguage() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        String persisted = settings.getAppLang();

        // A missing stored language is reported as an empty string, so callers never receive null.
        return persisted != null ? persisted : "";
    }

    public void setLanguage(String value) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();

        AppStateViewModel app = AppStateViewModel.getInstance();
        // go back tot setting root
        app.requestSettingsRoot();

        settings.setAppLang(value);
    }

    public void openLanguageSettings() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openSettings(AppStateViewModel.SettingsScreen.SETTING_LANG);
    }
}
