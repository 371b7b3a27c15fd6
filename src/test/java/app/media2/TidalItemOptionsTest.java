package app.media2;

import static testing.Started.dialog;

import android.content.DialogInterface;
import android.view.View;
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
import app.ui.BrowseFragment;
import app.ui.BrowseItemDialog;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;
import com.velvenia.LuminController;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.TidalServer;
import start.StartApp;
import testing.Await;
import testing.Started;
import testing.TidalAccount;

/**
 * The Tidal jobs that start from the started app's screens, the renderer's Tidal account signed in
 * by OAuth: an item's options (a long press on its row in the TIDAL tab) and the queue page's save
 * dialog, each result read back from the Tidal stand-in (stubs/test/servers).
 */
@RunWith(RobolectricTestRunner.class)
public class TidalItemOptionsTest {
    private TidalServer server;
    private MainActivity activity;
    private BrowseFragment page;

    /** The TIDAL tab, shown once the renderer's account is signed in. */
    @Before
    public void tidalTab() throws Exception {
        server = TidalServer.start();
        activity = Started.withRenderer();
        TidalAccount.signIn(activity);
        page = Started.tab(activity, EBrowseSort.TIDAL);
        StartApp.await(() -> shown().contains("My Music"), 30);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> shown() {
        ItemBatch list = page.viewModel.listLive.getValue();
        return list == null ? Collections.emptyList() : Await.keys(list);
    }

    /** Taps these rows in turn, each on the list the one before opened. */
    private void open(String... rows) throws Exception {
        for (String row : rows) {
            Started.touch(activity, row);
        }
    }

    /** Long-presses the row of title; returns the view of the options MainActivity shows. */
    private View options(String title) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(BrowseItemDialog.TAG) == null, 30);
        Started.press(activity, title);
        StartApp.await(() -> fm.findFragmentByTag(BrowseItemDialog.TAG) != null && fm.findFragmentByTag(BrowseItemDialog.TAG).isResumed(), 30);
        return fm.findFragmentByTag(BrowseItemDialog.TAG).getView();
    }

    @Test
    public void renamesAPlaylistThenFavoursOneOfItsTracksAndListsSuggestedTracks() throws Exception {
        open("My Music", "Playlists");
        Started.tap(options("Road Trip"), activity.getString(StringResources.rename_playlist));
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(ViewIds.et_input)).setText("Long Drive");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> "7d1a0c52-0101".equals(server.playlistNamed("Long Drive")) && shown().contains("Long Drive"), 30);

        open("Long Drive");
        Started.tap(options("Harbour Lights"), activity.getString(StringResources.add_to_favorite));
        StartApp.await(() -> server.favorites("tracks").contains("101"), 30);
        Started.tap(options("Harbour Lights"), activity.getString(StringResources.suggested_tracks));
        StartApp.await(() -> shown().equals(List.of("Low Tide", "Crossing", "Lanterns")), 30);
    }

    @Test
    public void searchesTheTextOfTheFilterField() throws Exception {
        page.filterEdit.setText("night");
        page.filterEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the search's sections over its top hits
        StartApp.await(() -> shown().containsAll(List.of("Night Ferry", "Late Night Jazz")), 30);
        open(activity.getString(StringResources.s___album));
        StartApp.await(() -> shown().equals(List.of("Night Ferry")), 30);
    }

    @Test
    public void goesBackToTheTabsRoot() throws Exception {
        open("Genres");
        StartApp.await(() -> shown().contains("Jazz") && page.backButton.isShown(), 30);
        page.backButton.performClick();
        StartApp.await(() -> shown().contains("My Music") && !page.backButton.isShown(), 30);
    }

    @Test
    public void removesAFavouriteAlbumFromItsPage() throws Exception {
        open("My Music", activity.getString(StringResources.favorite_albums));
        StartApp.await(() -> shown().equals(List.of("Paper Boats")), 30);
        Started.tap(options("Paper Boats"), activity.getString(StringResources.remove_from_favorite));
        StartApp.await(() -> server.favorites("albums").isEmpty() && shown().isEmpty(), 30);
    }

    @Test
    public void savesTheQueuedTidalTracksAsATidalPlaylist() throws Exception {
        // a track of an album plays with the album
        open("Genres", "Jazz", "Albums", "Night Ferry", "Crossing");
        StartApp.await(() -> LuminController.getInstance().getPlaylistCount() == 2, 30);

        PlaylistFragment queue = RendererSession.queuePage(activity);
        StartApp.await(() -> StartApp.visibleTexts(queue.getView()).contains("Crossing"), 30);
        queue.saveButton.performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(PlaylistSaveDialog.TAG) != null && fm.findFragmentByTag(PlaylistSaveDialog.TAG).isResumed(), 30);
        PlaylistSaveDialog dialog = (PlaylistSaveDialog) fm.findFragmentByTag(PlaylistSaveDialog.TAG);
        Started.tap(dialog.getView(), activity.getString(StringResources.save_tidal_item_to_tidal_playlist));
        StartApp.await(() -> dialog.getChildFragmentManager().findFragmentById(ViewIds.fl_sub) instanceof PlaylistEditFragment
                && dialog.getChildFragmentManager().findFragmentById(ViewIds.fl_sub).isResumed(), 30);
        PlaylistEditFragment editor = (PlaylistEditFragment) dialog.getChildFragmentManager().findFragmentById(ViewIds.fl_sub);
        editor.inputField.setText("Night Drive");
        editor.searchButton.performClick();

        // MainActivity asks before it saves
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.await(() -> server.playlistNamed("Night Drive") != null
                && server.tracksOf(server.playlistNamed("Night Drive")).equals(List.of(102L, 103L)), 30);
    }
}
