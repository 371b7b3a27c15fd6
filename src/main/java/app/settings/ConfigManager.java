/*
 * Holds the app settings and the folder history store in one lazily created instance. initDefault
 * or initWithSettings should run first, since each installs fresh or given objects and calls their
 * init with a context. A getter that runs while its field is still null logs an error and installs
 * a default object that has not been given a context.
 */
package app.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import app.history.AppSettings;
import app.history.FolderHistoryStore;
import app.log.Logger;

public class ConfigManager {
    public static ConfigManager instance;

    @NonNull
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }

        return instance;
    }

    public static final String TAG = "j0.a";

    public AppSettings appSettings;
    public FolderHistoryStore historyConfig;

    @NonNull
    public AppSettings getAppSettings() {
        if (appSettings == null) {
            Logger.error(TAG, "!!!!! App Config may be Invalid !!!!!");
            appSettings = new AppSettings();
        }

        return appSettings;
    }

    /**
     * The same object as getAppSettings.
     */
    @NonNull
    public AppSettings getSettings() {
        return getAppSettings();
    }

    @NonNull
    public FolderHistoryStore getHistoryConfig() {
        if (historyConfig == null) {
            Logger.error(TAG, "!!!!! History Config may be Invalid !!!!!");
            historyConfig = new FolderHistoryStore();
        }

        return historyConfig;
    }

    public ConfigManager() { }

    public void initDefault(Context context) {
        appSettings = new AppSettings();
        historyConfig = new FolderHistoryStore();
        // The getters now return the objects just assigned, so no error is logged during init.
        getAppSettings().init(context);
        getHistoryConfig().init(context);
    }
    /**
     * Uses the caller's settings object but always creates a new history store, dropping any
     * previous one.
     */
    public void initWithSettings(Context context, @NonNull AppSettings settings) {
        appSettings = settings;
        historyConfig = new FolderHistoryStore();
        getAppSettings().init(context);
        getHistoryConfig().init(context);
    }
}
