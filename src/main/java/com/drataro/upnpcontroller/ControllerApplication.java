package com.drataro.upnpcontroller;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import app.history.AppSettings;
import app.log.PackageUtils;
import app.media.UpnpService;
import app.player.PlayerController;
import app.resources.ConfigIds;
import app.settings.ConfigManager;

/**
 * The app's start: sets up the settings before any activity runs.
 */
public class ControllerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigManager.getInstance().initDefault(this);
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        // The values written without a table name go to the file named after the app.
        settings.setAppId(getPackageName());
        settings.setIsTablet(getResources().getBoolean(ConfigIds.isTablet));
        settings.setSupportBackButtonLayout(AppSettings.SUPPORT_SHOW_BACK_BUTTON_LAYOUT);
        // Server databases (<uuid>.db, the folder the SQL service writes to) and their album art.
        settings.setDiskDir(createDir("Database"));
        settings.setPlaylistDir(createDir("Playlist"));
        settings.setAnalysis(FirebaseAnalytics.getInstance(this));
        // The device layer behind PlayerController; discovery starts from the main screen.
        PlayerController.getInstance().setController(new UpnpService());
    }

    private String createDir(String name) {
        File dir = PackageUtils.getSubDir(this, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        return dir.getPath();
    }
}
