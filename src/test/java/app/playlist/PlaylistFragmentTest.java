package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testing.Started.await;
import static testing.Started.finger;
import static testing.Started.queueIds;

import android.view.View;

import app.playlist2.PlaylistViewModel;
import app.resources.StringResources;
import app.resources.ViewIds;

import com.drataro.upnpcontroller.view.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RendererState;
import testing.Started;

/**
 * The queue page as MainActivity shows it (swiped to from the start), against the stand-in renderer holding two albums: [header, 1, 2, 3, header, 4,
 * 5] as the page lists them (display positions 0-6), queue ids 1-5.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
    private MainActivity activity;
    private PlaylistFragment fragment;
    private PlaylistViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        activity = Started.withDevices();
        Started.queue(activity, "Kind of Slate", "Blue Meadows");
        fragment = Started.queuePage(activity);
        viewModel = fragment.viewModel;
        await(() -> fragment.adapter != null && fragment.adapter.getItemCount() == 7);
    }

    /** The row at this display position, scrolled to. */
    private View row(int position) throws Exception {
        fragment.playlistView.scrollToPosition(position);
        await(() -> fragment.playlistView.findViewHolderForAdapterPosition(position) != null);
        return fragment.playlistView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void awaitQueue(Integer... ids) throws Exception {
        await(() -> queueIds().equals(Arrays.asList(ids)) && viewModel.songIds.equals(Arrays.asList(ids)));
    }

    /** The queue page's edit button: the rows show their drag handles and remove buttons. */
    private void edit() throws Exception {
        finger(fragment.editButton, 50);
        await(() -> row(1).findViewById(ViewIds.iv_drag).isShown());
    }

    /** Whether the row at this display position shows whole in the list. */
    private boolean shows(int position) {
        View row = fragment.playlistView.getLayoutManager().findViewByPosition(position);
        return row != null && row.getTop() >= 0 && row.getBottom() <= fragment.playlistView.getHeight();
    }

    /** The list back at its top, where the playing entry's row (12) does not show; the count tapped jumps to it. */
    private void jump() throws Exception {
        row(0);
        assertFalse(shows(12));
        finger(fragment.nowPlayingText, 50);
        await(() -> shows(12));
    }

    @Test
    public void playsAnEntryAndJumpsToIt() throws Exception {
        // the albums again, so that the queue runs past the list's end: [.., h, 6, 7, 8, h, 9, 10]
        Started.queue(activity, "Kind of Slate", "Blue Meadows");
        fragment = Started.queuePage(activity);
        await(() -> fragment.adapter.getItemCount() == 14);
        finger(row(12), 50);
        await(() -> RendererState.currentId() == 9 && "9/10".equals(fragment.nowPlayingText.getText().toString()));
        // the page shows the count to jump with under the list with the player panel at the top
        // (a phone's default), and over it with the panel at the bottom
        jump();
        Started.openSettings();
        Started.choose(activity, StringResources.music_panel, StringResources.bottom);
        fragment = Started.queuePage(activity);
        jump();
    }

    @Test
    public void dragsReorderTheQueue() throws Exception {
        edit();
        // A song dragged down lands after the song it is dropped on.
        Started.drag(fragment.playlistView, 1, 3);
        awaitQueue(2, 3, 1, 4, 5);
        // A song dragged up lands before the song it is dropped on; on the first, at the top.
        Started.drag(fragment.playlistView, 6, 1);
        awaitQueue(5, 2, 3, 1, 4);
        // A header drags its album as one block: [h, 5, h, 2, 3, 1, h, 4] with 4's dropped on 2's.
        Started.drag(fragment.playlistView, 6, 2);
        awaitQueue(5, 4, 2, 3, 1);
    }

    @Test
    public void removingAnEntryKeepsTheCurrentOne() throws Exception {
        finger(row(3), 50);
        await(() -> "3/5".equals(fragment.nowPlayingText.getText().toString()));

        edit();
        finger(row(1).findViewById(ViewIds.iv_remove), 50);
        awaitQueue(2, 3, 4, 5);
        await(() -> "2/4".equals(fragment.nowPlayingText.getText().toString()));
        assertEquals(3, RendererState.currentId());

        // Removing a whole album under its header, the playing entry with it, stops the renderer.
        finger(row(0).findViewById(ViewIds.iv_remove), 50);
        awaitQueue(4, 5);
        await(() -> RendererState.currentId() == -1 && fragment.nowPlayingGroup.getVisibility() != View.VISIBLE);
    }

    @Test
    public void clearAsksThenEmptiesTheQueue() throws Exception {
        finger(fragment.clearButton, 50);
        Started.confirm();
        awaitQueue();
        await(() -> fragment.adapter.getItemCount() == 0);
    }
}
