/*
 * Holds the details of one media server for its info screen: its uuid, version string and release
 * notes, all set by callers. From those fields it derives a list of release-note lines and a
 * major-version check. It posts to currentServerLiveData when this server is the one selected in
 * settings. Navigation goes through the AppStateViewModel singleton, and scheduleRefresh pairs a
 * factory reset with a delayed server reset on the main thread.
 */
package app.settings4;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.history.AppSettings;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;

public class ServerInfoViewModel extends ViewModel {
    public String releaseNotes = null;
    public String serverUuid;
    public String version = null;

    public MutableLiveData<Boolean> currentServerLiveData = new MutableLiveData<>();
    /**
     * Bound to the main looper, so the delayed reset runs on the main thread whichever thread
     * calls scheduleRefresh.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MutableLiveData<Boolean> statusLiveData = new MutableLiveData<>();

    public void openAbout() {
        AppStateViewModel.getInstance().openSettings(AppStateViewModel.SettingsScreen.SETTING_SERVER_ABOUT);
    }

    public void openReleaseNotes() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();

        AppStateViewModel.getInstance().requestSettingsRoot();
        // Joins the release note URL and the version reported by the server control with a '#':
        // version 4.2 gives the URL followed by #4.2.
        final String query = String.format("%s#%s", settings.getServerReleaseNoteUrl(),
                PlayerController.getInstance().getServerControl().getVersion());
        AppStateViewModel.getInstance().setSearchQuery(query);
    }

    public void scheduleRefresh() {
        // The factory reset is sent and the screen returns to the settings root before
        // resetServerState is scheduled.
        PlayerController.getInstance().factoryResetServer();

        AppStateViewModel.getInstance().requestSettingsRoot();
        // After 2 seconds, reset server
        handler.postDelayed(() -> resetServerState(), 2000);
    }

    public ArrayList<String> getReleaseNoteLines() {
        // Null or empty notes give null rather than an empty list.
        if (TextUtils.isEmpty(releaseNotes)) {
            return null;
        }

        String[] v = releaseNotes.split("\n");
        return new ArrayList<String>(Arrays.asList(v));
    }

    /**
     * Reads the digits before the first dot: "4.1" and "10.0" give true, "3.9" gives false. A
     * version with no dot, a leading dot or a non-numeric major part gives false.
     */
    public boolean isVersion4OrLater() {
        if (version != null) {
            int pos = version.indexOf('.');
            if (pos > 0) {
                String major = version.substring(0, pos);
                try {
                    int m = Integer.parseInt(major);
                    return m >= 4;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void checkCurrentServer() {
        final AppSettings settings = ConfigManager.getInstance().getAppSettings();
        final String uuid = settings.currentServerUUID.getValue();
        // Posts only on a match and ignores case; a mismatch posts nothing, so an earlier true
        // stays in the LiveData.
        if (null != uuid && uuid.equalsIgnoreCase(serverUuid)) {
            currentServerLiveData.postValue(true);
        }
    }

    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    public static void resetServerState() {
        PlayerController.getInstance().resetServer();
    }
}
