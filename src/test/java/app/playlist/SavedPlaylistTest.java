package app.playlist;

import static app.player.RendererSession.await;
import static app.player.RendererSession.queueIds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.player.RendererSession;
import app.playlist2.PlaylistSaveViewModel;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings3.MenuItem;

import com.drataro.upnpcontroller.view.MainActivity;
import com.plutinosoft.platinum.MediaObject;
import com.velvenia.LuminController;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Saving the renderer's queue as a playlist file and loading, renaming and deleting saved ones,
 * from the queue page's save and load buttons through the dialogs MainActivity then shows, the app
 * started as the start command starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
    private PlaylistFragment fragment;
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = RendererSession.start();
        RendererSession.queue("0$1$1");
        fragment = RendererSession.queuePage(activity);
        dir = new File(ConfigManager.getInstance().getAppSettings().getPlaylistDir());
    }

    private static String[] didls(String folderId) {
        ArrayList<String> didls = new ArrayList<>();
        for (MediaObject track : LuminController.getInstance().browseServer(folderId, 0, 50)) {
            didls.add(track.getDIDL());
        }
        return didls.toArray(new String[0]);
    }

    /** The dialog MainActivity shows under tag, once shown. */
    private <T extends DialogFragment> T shown(String tag) throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        @SuppressWarnings("unchecked")
        T dialog = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog;
    }

    private static PlaylistEditFragment editor(DialogFragment dialog) throws Exception {
        await(() -> dialog.getChildFragmentManager().findFragmentById(ViewIds.fl_sub) instanceof PlaylistEditFragment);
        Fragment editor = dialog.getChildFragmentManager().findFragmentById(ViewIds.fl_sub);
        await(editor::isResumed);
        return (PlaylistEditFragment) editor;
    }

    private static void confirm() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void savesTheQueueAsANewPlaylist() throws Exception {
        fragment.saveButton.performClick();
        PlaylistSaveDialog dialog = shown(PlaylistSaveDialog.TAG);
        ((MenuItem) dialog.items.get(0)).action.run();
        PlaylistEditFragment editor = editor(dialog);
        editor.inputField.setText("Evening");
        editor.searchButton.performClick();

        File saved = new File(dir, "Evening");
        // Set once the file is written and closed.
        await(() -> ConfigManager.getInstance().getAppSettings().getPlaylistSavePresent() == Boolean.TRUE);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(saved)))) {
            assertArrayEquals(didls("0$1$1"), (String[]) in.readObject());
        }
    }

    @Test
    public void loadsRenamesAndDeletesASavedPlaylist() throws Exception {
        new PlaylistSaveViewModel().writeFile(new ArrayList<>(java.util.Arrays.asList(didls("0$1$2"))), "Morning");
        fragment.loadButton.performClick();
        PlaylistEditDialog dialog = shown(PlaylistEditDialog.TAG);
        await(() -> dialog.listView.getAdapter() != null && dialog.listView.getAdapter().getItemCount() == 1);

        // Tapping the row replaces the queue, after the prompt.
        dialog.viewModel.requestDelete("Morning", 0);
        confirm();
        await(() -> queueIds().size() == 2
                && "River Song".equals(LuminController.getInstance().getPlaylistItem(queueIds().get(1)).getTitle()));

        // Loading closed the dialog; the load button opens it again, and the row's edit button renames it.
        await(() -> !dialog.isAdded());
        fragment.loadButton.performClick();
        PlaylistEditDialog again = shown(PlaylistEditDialog.TAG);
        again.viewModel.setSelectedIndex("Morning", 0);
        PlaylistEditFragment editor = editor(again);
        editor.inputField.setText("Night");
        editor.searchButton.performClick();
        await(() -> new File(dir, "Night").exists() && !new File(dir, "Morning").exists());

        // Its delete button deletes it, after the prompt.
        again.viewModel.setContextIndex("Night", 0);
        confirm();
        await(() -> !new File(dir, "Night").exists());
        assertEquals(0, dir.list().length);
    }
}
