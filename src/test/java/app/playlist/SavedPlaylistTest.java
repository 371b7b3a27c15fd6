package app.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testing.Started.await;
import static testing.Started.confirm;
import static testing.Started.finger;
import static testing.Started.queueIds;

import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings.PlaylistListener;

import com.drataro.upnpcontroller.view.MainActivity;
import com.plutinosoft.platinum.MediaObject;
import com.velvenia.LuminController;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Started;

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
        activity = Started.withDevices();
        Started.queue(activity, "Kind of Slate");
        fragment = Started.queuePage(activity);
        dir = new File(ConfigManager.getInstance().getAppSettings().getPlaylistDir());
    }

    /** The queue saved as a new playlist of this name; returns once the file is written and closed. */
    private void save(String name) throws Exception {
        Started.saveAs(fragment, StringResources.create_new, name);
        await(() -> ConfigManager.getInstance().getAppSettings().getPlaylistSavePresent() == Boolean.TRUE);
    }

    /** The load button, then the dialog MainActivity shows with the saved playlists. */
    private PlaylistEditDialog load() throws Exception {
        finger(fragment.loadButton, 50);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(PlaylistEditDialog.TAG) != null
                && activity.getSupportFragmentManager().findFragmentByTag(PlaylistEditDialog.TAG).isResumed());
        PlaylistEditDialog dialog = (PlaylistEditDialog) activity.getSupportFragmentManager().findFragmentByTag(PlaylistEditDialog.TAG);
        await(() -> dialog.listView.getAdapter() != null && dialog.listView.getAdapter().getItemCount() == 1);
        return dialog;
    }

    @Test
    public void savesTheQueueAsANewPlaylist() throws Exception {
        save("Evening");
        List<String> didls = new ArrayList<>();
        for (MediaObject track : LuminController.getInstance().browseServer("0$1$1", 0, 50)) {
            didls.add(track.getDIDL());
        }
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir, "Evening"))))) {
            assertArrayEquals(didls.toArray(), (String[]) in.readObject());
        }
    }

    @Test
    public void loadsRenamesAndDeletesASavedPlaylist() throws Exception {
        save("Morning");
        List<Integer> saved = queueIds();
        PlaylistEditDialog dialog = load();

        // Tapping the row replaces the queue, after the prompt: the saved entries queued anew.
        Started.tap(dialog.requireView(), "Morning");
        confirm();
        await(() -> queueIds().size() == 3 && !queueIds().contains(saved.get(0))
                && "Freddie Slowly".equals(LuminController.getInstance().getPlaylistItem(queueIds().get(1)).getTitle()));

        // Loading closed the dialog; the load button opens it again, and the row's edit button renames it.
        await(() -> !dialog.isAdded());
        PlaylistEditDialog again = load();
        finger(again.listView.findViewById(ViewIds.iv_edit), 50);
        Started.name(again, "Night");
        await(() -> new File(dir, "Night").exists() && !new File(dir, "Morning").exists());

        // Its delete button deletes it, after the prompt, and tells the view model's listener it is removed.
        List<String> told = new CopyOnWriteArrayList<>();
        again.viewModel.listener = new PlaylistListener() {
            public void onItemAdded(String item) { told.add("added " + item); }
            public void onItemRemoved(String item) { told.add("removed " + item); }
            public void onItemRenamed(String oldName, String newName) { told.add("renamed " + oldName); }
        };
        finger(again.listView.findViewById(ViewIds.iv_del), 50);
        confirm();
        await(() -> !new File(dir, "Night").exists() && !told.isEmpty());
        assertEquals(0, dir.list().length);
        assertEquals("[removed Night]", told.toString());
    }
}
