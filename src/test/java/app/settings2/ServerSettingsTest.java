package app.settings2;

import static app.settings2.Devices.SERVER;
import static app.settings2.Devices.await;
import static app.settings2.Devices.menu;
import static app.settings2.Devices.option;
import static app.settings2.Devices.page;
import static app.settings2.Devices.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.media.MusicDatabaseHelper;
import app.remote.ProcessState;
import app.resources.StringResources;
import app.settings.AppStateViewModel;
import app.ui.BrowseFragment;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;

import com.velvenia.LuminController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;
import start.StartApp;
import testing.Await;
import testing.Started;

/**
 * The music library's pages as MainActivity opens them from the library row's Options (jobs 49
 * to 54), each result read back from the stand-in server or the stored preference, and the
 * library list's saved and chosen libraries (jobs 3 and 4).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    /** The settings button, then the library row's Options (the rescan and release notes close the panel). */
    private static SettingsFragment2 openOptions() throws Exception {
        await(() -> SERVER.equals(settings().subscribedServerUUID));
        Devices.openSettings();
        Devices.tap("Options", 1);
        await(() -> page(SettingsFragment2.class) != null && page(SettingsFragment2.class).luminNameItem != null);
        return page(SettingsFragment2.class);
    }

    private static AboutFragment2 about(SettingsFragment2 options) throws Exception {
        menu(options.items, StringResources.about).action.run();
        await(() -> page(AboutFragment2.class) != null);
        return page(AboutFragment2.class);
    }

    @Test
    public void libraryPageSendsItsSettingsToTheServerAndRemovesTheLibrary() throws Exception {
        Devices.start();
        SettingsFragment2 page = openOptions();
        page.luminNameItem.firstLine = "Study";
        page.luminNameItem.onAction.onResult(page.luminNameItem);
        // The front panel and LED rows show for one model the code names; the stand-in is another.
        page.viewModel.setBrightness(2);
        page.viewModel.setNetworkLedEnabled(false);
        option(page.items, StringResources.smb_enable).action.onResult(true);
        menu(page.items, StringResources.lumin_library_rescan).action.run();
        option(page.items, StringResources.remote_access).action.onResult(true);
        option(page.items, StringResources.upnp_search).action.onResult(true);

        assertEquals("Study", ShadowLuminController.serverSetting("ServerName"));
        assertEquals("2", ShadowLuminController.serverSetting("ServerFPBrightness"));
        assertEquals("false", ShadowLuminController.serverSetting("ServerNetworkLED"));
        assertEquals("true", ShadowLuminController.serverSetting("SMBEnable"));
        assertEquals(1, ShadowLuminController.rescans());
        assertTrue(settings().serverIsEnableRemoteMode());
        assertTrue(settings().getServerSearchOnOff());

        menu(openOptions().items, StringResources.remove_music_library).action.run();
        Devices.confirm();
        await(() -> settings().getServerUUID() == null);
    }

    /** The library row, then the chosen library's row on its list page, then OK. */
    private static void unselect() throws Exception {
        Devices.tap(Devices.openSettings(), "Stand-in Library", 0);
        await(() -> page(MusicLibraryFragment.class) != null);
        Devices.tap(page(MusicLibraryFragment.class), "Stand-in Library", 0);
        // MainActivity asks "Unselect the music library?"
        Devices.confirm();
        await(() -> settings().getServerUUID() == null && Devices.player().getMediaServer() == null);
    }

    private static boolean shown(String text) {
        return StartApp.visibleTexts(Devices.activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void theChosenLibraryTappedAgainIsUnselectedWhileTheLoadingAlertShows() throws Exception {
        Devices.start();
        List<Boolean> unselecting = new ArrayList<>();
        settings().doingServerUnselect.observeForever(unselecting::add);
        unselect();
        assertEquals(Arrays.asList(true, false), unselecting);
        Devices.openSettings();
        await(() -> shown(Devices.activity.getString(StringResources.select_a_music_library)));
    }

    @Test
    public void aSavedLibraryOffTheNetworkIsChosenOfflineAndBrowsedFromItsDatabase() throws Exception {
        MainActivity activity = Devices.start();
        // its database, asked for as the settings root does for the maker's own models
        Devices.player().updateRendererAsync();
        await(() -> settings().getCurrentServerDBState() == ProcessState.STATE_COMPLETE && !settings().isServerDBProcessing()
                && !settings().isDoubleCheckingDB(SERVER));
        // the user lets it go; the next day it is switched off and the app starts with no database
        // open, and lists it saved, by its name
        unselect();
        ShadowLuminController.powerServer(false);
        MusicDatabaseHelper.reset();
        Devices.openSettings();
        Devices.tap(activity.getString(StringResources.select_a_music_library));
        await(() -> page(MusicLibraryFragment.class) != null);
        Devices.tap(page(MusicLibraryFragment.class), "Stand-in Library", 0);
        await(() -> settings().serverIsOfflineMode() && SERVER.equals(settings().getServerUUID()));
        Devices.openSettings();
        await(() -> shown("Stand-in Library"));
        // the album tab lists the saved database's albums
        BrowseFragment browse = Started.tab(activity, EBrowseSort.ALBUM);
        await(() -> browse.viewModel.listLive.getValue() != null
                && Await.keys(browse.viewModel.listLive.getValue()).containsAll(Arrays.asList("Blue Meadows", "Kind of Slate")));
    }

    /** The library page's name is the server's own, not the renderer's room. */
    @Test
    public void libraryPageShowsTheServersName() throws Exception {
        Devices.start();
        SettingsFragment2 page = openOptions();
        await(() -> "Stand-in Library".equals(page.viewModel.customName));
        await(() -> "Stand-in Library".equals(page.luminNameItem.getFirstLine()));
    }

    /** Reloading a library whose server (a MinimServer) offers no database ends, and its page opens again. */
    @Test
    public void reloadWithoutADatabaseEnds() throws Exception {
        ShadowLuminController.useMinimServer();
        Devices.start();
        openOptions();
        Devices.tap(Devices.activity.getString(StringResources.reload_music_library));
        Devices.confirm();
        // The library's sorts are read again once the processing ends; then its Options show again.
        await(() -> settings().getCurrentServerDBState() == ProcessState.STATE_IDLE && !settings().isServerDBProcessing()
                && !settings().isDoubleCheckingDB(SERVER));
        openOptions();
    }

    @Test
    public void minimServerRescanIsPostedToTheServer() throws Exception {
        ShadowLuminController.useMinimServer();
        Devices.start();
        SettingsFragment2 page = openOptions();
        menu(page.items, StringResources.minimserver_rescan).action.run();
        await(() -> ShadowLuminController.rescans() == 1);
    }

    @Test
    public void aboutPageOpensTheReleaseNotesAndResetsTheDatabase() throws Exception {
        Devices.start();
        SettingsFragment2 page = openOptions();
        await(() -> "5.1".equals(Devices.player().getServerControl().getVersion()));
        LuminController.getInstance().luminServerSetServerName("Study");
        menu(about(page).items, StringResources.setting_release_note).action.run();
        await(() -> String.valueOf(AppStateViewModel.getInstance().searchQuery.getValue()).endsWith("#5.1"));
        menu(about(openOptions()).items, StringResources.press_and_hold_to_reset_database).secondaryAction.run();
        Devices.confirm();
        await(() -> ShadowLuminController.serverSetting("ServerName") == null);
    }
}
