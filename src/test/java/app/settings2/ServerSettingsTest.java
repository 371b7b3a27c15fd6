package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Started.RENDERER;
import static testing.Started.SERVER;
import static testing.Started.await;
import static testing.Started.confirm;
import static testing.Started.flip;
import static testing.Started.page;
import static testing.Started.settings;
import static testing.Started.tap;

import android.view.inputmethod.EditorInfo;

import app.media.UpnpService;
import app.player.PlayerController;
import app.remote.ProcessState;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.ui.BrowseFragment;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ShadowLuminController;
import start.StartApp;
import testing.FreshProcess;
import testing.Started;

/**
 * The music library's pages as MainActivity opens them from the library row's Options, their rows
 * tapped, each result read back from the stand-in server or the stored preference, and the library
 * list's saved and chosen libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    private MainActivity activity;

    /** The settings button, then the library row's Options (the rescan and release notes close the panel). */
    private static SettingsFragment2 openOptions() throws Exception {
        await(() -> SERVER.equals(settings().subscribedServerUUID));
        Started.libraryOptions();
        await(() -> page(SettingsFragment2.class) != null && page(SettingsFragment2.class).luminNameItem != null);
        return page(SettingsFragment2.class);
    }

    /** The options page's About row. */
    private void about() throws Exception {
        tap(activity, StringResources.about);
        await(() -> page(AboutFragment2.class) != null);
    }

    @Test
    public void libraryPageSendsItsSettingsToTheServerAndRemovesTheLibrary() throws Exception {
        activity = Started.withDevices();
        SettingsFragment2 page = openOptions();
        Started.type(Started.view(activity, ViewIds.et_data), "Study", EditorInfo.IME_ACTION_DONE);
        // The front panel and LED rows show for one model the code names, which the stand-in
        // can't claim: their view model is called as those rows call it.
        page.viewModel.setBrightness(2);
        page.viewModel.setNetworkLedEnabled(false);
        flip(activity, StringResources.smb_enable);
        flip(activity, StringResources.remote_access);
        flip(activity, StringResources.upnp_search);
        tap(activity, StringResources.lumin_library_rescan);

        await(() -> "Study".equals(ShadowLuminController.serverSetting("ServerName")));
        assertEquals("2", ShadowLuminController.serverSetting("ServerFPBrightness"));
        assertEquals("false", ShadowLuminController.serverSetting("ServerNetworkLED"));
        assertEquals("true", ShadowLuminController.serverSetting("SMBEnable"));
        await(() -> ShadowLuminController.rescans() == 1);
        assertTrue(settings().serverIsEnableRemoteMode());
        assertTrue(settings().getServerSearchOnOff());

        // Its page offers the removal once it is a saved library off the network, with remote access off.
        openOptions();
        flip(activity, StringResources.remote_access);
        offline();
        Started.libraryOptions();
        tap(activity, StringResources.remove_music_library);
        confirm();
        await(() -> settings().getServerUUID() == null);
    }

    /**
     * The library let go (its row on its list page tapped, then OK, the loading alert shown
     * meanwhile); its server switched off, the list lists it saved, by its name, and it is chosen, offline.
     */
    private void offline() throws Exception {
        List<Boolean> unselecting = new ArrayList<>();
        settings().doingServerUnselect.observeForever(unselecting::add);
        for (String row : new String[] {"Stand-in Library", activity.getString(StringResources.select_a_music_library)}) {
            tap(Started.openSettings().requireView(), row);
            await(() -> page(MusicLibraryFragment.class) != null);
            tap(page(MusicLibraryFragment.class).requireView(), "Stand-in Library");
            if (unselecting.isEmpty()) {
                confirm();
                await(() -> unselecting.equals(Arrays.asList(true, false)) && PlayerController.getInstance().getMediaServer() == null);
                ShadowLuminController.powerServer(false);
            }
        }
        await(() -> settings().serverIsOfflineMode() && SERVER.equals(settings().getServerUUID()));
    }

    /**
     * The app closed, until it lets go of the devices; its process ended and the app started again
     * (the application, then the launcher), until it has the last renderer again.
     */
    private void restart() throws Exception {
        StartApp.close();
        await(() -> ((UpnpService) PlayerController.getInstance().controller).idle);
        FreshProcess.endProcess();
        RuntimeEnvironment.getApplication().onCreate();
        activity = Started.activity = (MainActivity) StartApp.launch();
        await(() -> RENDERER.equals(settings().subscribedRendererUUID));
        Started.declineUpgrades();
    }

    private boolean shown(String text) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The library page's name is the server's own, not the renderer's room, also after the renderer is chosen again. */
    @Test
    public void libraryPageShowsTheServersName() throws Exception {
        activity = Started.withDevices();
        for (int round = 0; round < 2; round++) {
            SettingsFragment2 page = openOptions();
            await(() -> "Stand-in Library".equals(page.viewModel.customName));
            await(() -> "Stand-in Library".equals(page.luminNameItem.getFirstLine()));
            tap(Started.openSettings().requireView(), "Living Room");
            await(() -> page(RendererListFragment.class) != null);
            tap(page(RendererListFragment.class).requireView(), "Living Room");
            await(() -> PlayerController.getInstance().pendingRendererUuid == null && RENDERER.equals(settings().subscribedRendererUUID));
        }
    }

    /** The last library, off the network as the app starts, is chosen offline and browsed from its saved database; online once it is on. */
    @Test
    public void theLastLibraryOffTheNetworkIsBrowsedOfflineThenChosenOnlineOnceItIsOn() throws Exception {
        activity = Started.withDevices();
        // its database, asked for as the settings root does for the maker's own models
        PlayerController.getInstance().downloadServerDatabase();
        await(() -> settings().getCurrentServerDBState() == ProcessState.STATE_COMPLETE && !settings().isServerDBProcessing()
                && !settings().isDoubleCheckingDB(SERVER));
        ShadowLuminController.powerServer(false);
        restart();
        await(() -> SERVER.equals(settings().getServerUUID()) && settings().serverIsOfflineMode());
        Started.openSettings();
        await(() -> shown("Stand-in Library"));
        // the album tab lists the saved database's albums
        BrowseFragment browse = Started.tab(activity, EBrowseSort.ALBUM);
        await(() -> Started.listed(browse).containsAll(Arrays.asList("Blue Meadows", "Kind of Slate")));
        ShadowLuminController.powerServer(true);
        await(() -> !settings().serverIsOfflineMode() && SERVER.equals(settings().subscribedServerUUID));
    }

    /** Reloading a library whose server (a MinimServer) offers no database ends, and its page opens again. */
    @Test
    public void reloadWithoutADatabaseEnds() throws Exception {
        ShadowLuminController.useMinimServer();
        activity = Started.withDevices();
        openOptions();
        tap(activity, StringResources.reload_music_library);
        confirm();
        // The library's sorts are read again once the processing ends; then its Options show again.
        await(() -> settings().getCurrentServerDBState() == ProcessState.STATE_IDLE && !settings().isServerDBProcessing()
                && !settings().isDoubleCheckingDB(SERVER));
        openOptions();
    }

    @Test
    public void minimServerRescanIsPostedToTheServer() throws Exception {
        ShadowLuminController.useMinimServer();
        activity = Started.withDevices();
        openOptions();
        tap(activity, StringResources.minimserver_rescan);
        await(() -> ShadowLuminController.rescans() == 1);
    }

    @Test
    public void aboutPageOpensTheReleaseNotesAndResetsTheDatabase() throws Exception {
        activity = Started.withDevices();
        openOptions();
        await(() -> "5.1".equals(PlayerController.getInstance().getServerControl().getVersion()));
        Started.type(Started.view(activity, ViewIds.et_data), "Study", EditorInfo.IME_ACTION_DONE);
        await(() -> "Study".equals(ShadowLuminController.serverSetting("ServerName")));
        about();
        await(() -> shown("Example One Music Server"));
        tap(activity, StringResources.setting_release_note);
        await(() -> String.valueOf(AppStateViewModel.getInstance().searchQuery.getValue()).endsWith("#5.1"));
        Started.closeWebPage();
        openOptions();
        about();
        Started.hold(activity, StringResources.press_and_hold_to_reset_database);
        confirm();
        await(() -> ShadowLuminController.serverSetting("ServerName") == null);
    }
}
