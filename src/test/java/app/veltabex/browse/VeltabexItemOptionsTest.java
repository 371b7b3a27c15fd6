/*
 * Drives the started app through taps and dialogs to use the options of Veltabex rows and to save
 * the queue, then reads each result back from VeltabexServer's stored playlists and favourites.
 * Before each test the server starts and the app starts with a renderer. The service is then
 * enabled and signed in to from the renderer options, and the VELTABEX tab is opened. tapIn waits
 * for a tagged dialog's view before tapping text in it; option uses it for the long-pressed row's
 * BrowseItemDialog. Row ids are checked against the server: Low Salt is 302, Neon Tram 305, and
 * the new playlist gets 303 and 304.
 */
package app.veltabex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Started.await;
import static testing.Started.confirm;
import static testing.Started.dialog;
import static testing.Started.finger;
import static testing.Started.tap;
import static testing.Started.touch;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.playlist.PlaylistFragment;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.ui.BrowseFragment;
import app.ui.BrowseItemDialog;
import app.ui.BrowseListDialog;
import app.ui.PlaylistEditDialog;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.VeltabexServer;
import start.StartApp;
import testing.Started;

/**
 * A Veltabex row's options (the long-pressed row's BrowseItemDialog) and the queue saved to a
 * Veltabex playlist, from the started app signed in to the service on the renderer's page, each
 * result read back from the Veltabex stand-in (stubs/test/servers).
 */
@RunWith(RobolectricTestRunner.class)
public class VeltabexItemOptionsTest {
    private VeltabexServer server;
    private MainActivity activity;
    private BrowseFragment page;

    @Before
    public void signedInOnTheTab() throws Exception {
        server = VeltabexServer.start();
        activity = Started.withRenderer();
        // Enabling the service comes before logging in, and the renderer's options are opened
        // again for each of the two rows.
        for (int row : new int[] {StringResources.enable_veltabex, StringResources.login}) {
            Started.rendererOptions();
            tap(activity, StringResources.veltabex_setting);
            tap(activity, row);
        }
        // The login dialog is kept so that the wait below can tell when a different dialog has
        // replaced it.
        AlertDialog login = dialog();
        ((EditText) login.findViewById(ViewIds.et_login)).setText("listener@example.com");
        ((EditText) login.findViewById(ViewIds.et_password)).setText("veltabex-pass");
        confirm();
        // Waits for both a login result and a new dialog; that second dialog is the one the next
        // confirm answers.
        await(() -> AppStateViewModel.getInstance().veltabexLoginSuccess.getValue() != null && dialog() != login);
        confirm();
        page = Started.tab(activity, EBrowseSort.VELTABEX);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the row or button showing this text in the dialog MainActivity shows under tag. */
    private void tapIn(String tag, String text) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment can be found by its tag before its view exists, and tapping needs the view.
        await(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        tap(fm.findFragmentByTag(tag).getView(), text);
    }

    private void option(int label) throws Exception {
        tapIn(BrowseItemDialog.TAG, activity.getString(label));
    }

    @Test
    public void favouritesAPlaylistsTrackAddsAnotherToItThenRenamesIt() throws Exception {
        // The playlist's id is taken before the rename, so the checks below follow the same
        // playlist under either name.
        long weekend = server.playlistNamed("Weekend");
        touch(activity, activity.getString(StringResources.playlists));
        touch(activity, "Weekend");
        Started.options(activity, "Low Salt");
        option(StringResources.add_to_favorite);
        // After the add the server's favourite tracks are 301 then 302, 302 being the long-pressed
        // Low Salt.
        await(() -> server.favorites("tracks").equals(Arrays.asList("301", "302")));

        Started.options(activity, "Neon Tram");
        option(StringResources.add_to_veltabex_playlist);
        tapIn(BrowseListDialog.TAG, "Weekend");
        // Picking Weekend appends Neon Tram's 305 once, so its two tracks 302 and 305 become
        // three.
        await(() -> server.tracksOf(weekend).equals(Arrays.asList(302L, 305L, 305L)));
        // Create New lists the user's playlists by their names; one picked there gets the track
        Started.options(activity, "Neon Tram");
        option(StringResources.add_to_veltabex_playlist);
        // Create New opens PlaylistEditDialog, which also lists the existing playlists; picking
        // Weekend there appends a second 305, giving four entries.
        tapIn(BrowseListDialog.TAG, activity.getString(StringResources.create_new));
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(PlaylistEditDialog.TAG) != null && fm.findFragmentByTag(PlaylistEditDialog.TAG).getView() != null);
        tap(fm.findFragmentByTag(PlaylistEditDialog.TAG).requireView(), "Weekend");
        await(() -> server.tracksOf(weekend).equals(Arrays.asList(302L, 305L, 305L, 305L)));
        await(() -> fm.findFragmentByTag(PlaylistEditDialog.TAG) == null);

        // Back leaves the Weekend listing for the playlists list, where Weekend's own row can be
        // long-pressed.
        activity.onBackPressed();
        Started.options(activity, "Weekend");
        option(StringResources.rename_playlist);
        ((EditText) dialog().findViewById(ViewIds.et_input)).setText("Long Weekend");
        confirm();
        // The rename keeps the id: the same id is now found under the new name, and the screen
        // shows that name.
        await(() -> Long.valueOf(weekend).equals(server.playlistNamed("Long Weekend"))
                && StartApp.visibleTexts(activity.getWindow().getDecorView()).contains("Long Weekend"));
    }

    /** The titles of the list the browse page shows. */
    private List<String> shown() {
        return Started.listed(page);
    }

    @Test
    public void searchesTheTextOfTheFilterField() throws Exception {
        // IME_ACTION_SEARCH sends the text as the keyboard's search key would, instead of only
        // filtering.
        Started.type(page.filterEdit, "prelude", EditorInfo.IME_ACTION_SEARCH);
        // the search's sections over its most popular results
        await(() -> shown().containsAll(List.of("Winter Preludes", "Prelude in Snow")));
        // Tapping the track section narrows the list to the matching tracks, compared here in
        // order.
        touch(activity, activity.getString(StringResources.s___track));
        await(() -> shown().equals(List.of("Prelude in Snow", "Prelude in Frost")));
    }

    @Test
    public void savesTheQueuedAlbumToANewPlaylist() throws Exception {
        touch(activity, "Discovery");
        touch(activity, "Jazz");
        touch(activity, activity.getString(StringResources.new_releases));
        // first a look at an album's booklet, which opens in the viewer the system offers
        BrowseItemDialog album = Started.options(activity, "Salt and Cedar");
        option(StringResources.pdf_booklet);
        // Robolectric records the started activity instead of launching a viewer, so the test
        // reads its intent's data.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String booklet = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(booklet.endsWith("/api/goodies/v1001.pdf"));
        // Closes the options of the first album before the second album's row is long-pressed.
        album.getDialog().onBackPressed();
        finger(Started.options(activity, "Glass Orchard").playLaterView, 50);
        PlaylistFragment queue = Started.queuePage(activity);
        await(() -> StartApp.visibleTexts(queue.getView()).containsAll(Arrays.asList("Orchard Walk", "Glasshouse")));

        Started.saveAs(queue, StringResources.save_veltabex_item_to_veltabex_playlist, "Road Trip");
        confirm();
        await(() -> server.playlistNamed("Road Trip") != null);
        // The new playlist holds the queued album's two tracks in queue order, ids 303 then 304.
        assertEquals(Arrays.asList(303L, 304L), server.tracksOf(server.playlistNamed("Road Trip")));
    }
}
