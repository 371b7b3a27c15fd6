package app.veltabex.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Started.dialog;
import static testing.Started.tap;
import static testing.Started.touch;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.library.model.ItemBatch;
import app.player.RendererSession;
import app.playlist.PlaylistEditFragment;
import app.playlist.PlaylistFragment;
import app.playlist.PlaylistSaveDialog;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.ui.BrowseFragment;
import app.ui.BrowseItemDialog;
import app.ui.BrowseListDialog;
import app.ui.UpgradeDialog;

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
import testing.Await;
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
        // the stand-in's firmware is older than the app's latest: the offer to upgrade is answered No
        FragmentManager fm = activity.getSupportFragmentManager();
        try {
            StartApp.await(() -> fm.findFragmentByTag(UpgradeDialog.TAG) != null && fm.findFragmentByTag(UpgradeDialog.TAG).isResumed(), 30);
            ((UpgradeDialog) fm.findFragmentByTag(UpgradeDialog.TAG)).noButton.performClick();
        } catch (AssertionError e) {
            // no offer shown
        }
        for (int row : new int[] {StringResources.enable_veltabex, StringResources.login}) {
            Started.rendererOptions(activity);
            tap(activity, StringResources.veltabex_setting);
            tap(activity, row);
        }
        AlertDialog login = dialog();
        ((EditText) login.findViewById(ViewIds.et_login)).setText("listener@example.com");
        ((EditText) login.findViewById(ViewIds.et_password)).setText("veltabex-pass");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> AppStateViewModel.getInstance().veltabexLoginSuccess.getValue() != null && dialog() != login, 30);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page = Started.tab(activity, EBrowseSort.VELTABEX);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Long-presses the browse row showing text, and waits for the options MainActivity shows. */
    private BrowseItemDialog options(String text) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(BrowseItemDialog.TAG) == null, 30);
        Started.press(activity, text);
        StartApp.await(() -> fm.findFragmentByTag(BrowseItemDialog.TAG) != null && fm.findFragmentByTag(BrowseItemDialog.TAG).isResumed(), 30);
        return (BrowseItemDialog) fm.findFragmentByTag(BrowseItemDialog.TAG);
    }

    /** Taps the row or button showing this text in the dialog MainActivity shows under tag. */
    private void tapIn(String tag, String text) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null, 30);
        Started.tap(fm.findFragmentByTag(tag).getView(), text);
    }

    private void option(int label) throws Exception {
        tapIn(BrowseItemDialog.TAG, activity.getString(label));
    }

    @Test
    public void favouritesAPlaylistsTrackAddsAnotherToItThenRenamesIt() throws Exception {
        long weekend = server.playlistNamed("Weekend");
        touch(activity, activity.getString(StringResources.playlists));
        touch(activity, "Weekend");
        options("Low Salt");
        option(StringResources.add_to_favorite);
        StartApp.await(() -> server.favorites("tracks").equals(Arrays.asList("301", "302")), 30);

        options("Neon Tram");
        option(StringResources.add_to_veltabex_playlist);
        tapIn(BrowseListDialog.TAG, "Weekend");
        StartApp.await(() -> server.tracksOf(weekend).equals(Arrays.asList(302L, 305L, 305L)), 30);

        activity.onBackPressed();
        options("Weekend");
        option(StringResources.rename_playlist);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(ViewIds.et_input)).setText("Long Weekend");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> Long.valueOf(weekend).equals(server.playlistNamed("Long Weekend"))
                && StartApp.visibleTexts(activity.getWindow().getDecorView()).contains("Long Weekend"), 30);
    }

    /** The titles of the list the browse page shows. */
    private List<String> shown() {
        ItemBatch list = page.viewModel.listLive.getValue();
        return list == null ? List.of() : Await.keys(list);
    }

    @Test
    public void searchesTheTextOfTheFilterField() throws Exception {
        page.filterEdit.setText("prelude");
        page.filterEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the search's sections over its most popular results
        StartApp.await(() -> shown().containsAll(List.of("Winter Preludes", "Prelude in Snow")), 30);
        touch(activity, activity.getString(StringResources.s___track));
        StartApp.await(() -> shown().equals(List.of("Prelude in Snow", "Prelude in Frost")), 30);
    }

    @Test
    public void savesTheQueuedAlbumToANewPlaylist() throws Exception {
        touch(activity, "Discovery");
        touch(activity, "Jazz");
        touch(activity, activity.getString(StringResources.new_releases));
        // first a look at an album's booklet, which opens in the viewer the system offers
        BrowseItemDialog album = options("Salt and Cedar");
        option(StringResources.pdf_booklet);
        StartApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 30);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/api/goodies/v1001.pdf"));
        album.getDialog().onBackPressed();
        options("Glass Orchard").playLaterView.performClick();
        PlaylistFragment queue = RendererSession.queuePage(activity);
        StartApp.await(() -> StartApp.visibleTexts(queue.getView()).containsAll(Arrays.asList("Orchard Walk", "Glasshouse")), 30);

        queue.saveButton.performClick();
        tapIn(PlaylistSaveDialog.TAG, activity.getString(StringResources.save_veltabex_item_to_veltabex_playlist));
        PlaylistSaveDialog save = (PlaylistSaveDialog) activity.getSupportFragmentManager().findFragmentByTag(PlaylistSaveDialog.TAG);
        StartApp.await(() -> save.getChildFragmentManager().findFragmentById(ViewIds.fl_sub) instanceof PlaylistEditFragment
                && save.getChildFragmentManager().findFragmentById(ViewIds.fl_sub).isResumed(), 30);
        PlaylistEditFragment editor = (PlaylistEditFragment) save.getChildFragmentManager().findFragmentById(ViewIds.fl_sub);
        editor.inputField.setText("Road Trip");
        editor.searchButton.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> server.playlistNamed("Road Trip") != null, 30);
        assertEquals(Arrays.asList(303L, 304L), server.tracksOf(server.playlistNamed("Road Trip")));
    }
}
