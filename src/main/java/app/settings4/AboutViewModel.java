/*
 * Turns about-screen actions into navigation and search requests on the shared AppStateViewModel
 * singleton, and reads the about link from ConfigManager's app settings. openAboutUrl first
 * returns to the settings root, then routes the link by its suffix.
 */
package app.settings4;

import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

public class AboutViewModel extends ViewModel {

    public void openAbout() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openSettings(AppStateViewModel.SettingsScreen.SETTING_ABOUT);
    }

    public void openLanguage() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_LANG);
    }

    public void openAboutUrl() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        app.requestSettingsRoot();

        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        String aboutUrl = settings.getAboutUrl();
        // A link ending in .pdf is posted as hint text; anything else, a null link included, goes
        // to setSearchQuery. Example: manual.pdf becomes the hint.
        if(aboutUrl != null && aboutUrl.endsWith(".pdf")){
            app.hintText.postValue(aboutUrl);
        }
        else {
            app.setSearchQuery(aboutUrl);
        }
    }
}
