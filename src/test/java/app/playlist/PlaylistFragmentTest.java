package app.playlist;

import static app.player.RendererSession.await;
import static app.player.RendererSession.queueIds;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.player.RendererSession;
import app.playlist2.PlaylistViewModel;

import com.drataro.upnpcontroller.view.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.RendererState;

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
        activity = RendererSession.start();
        RendererSession.queue("0$1$1");
        RendererSession.queue("0$1$2");
        fragment = RendererSession.queuePage(activity);
        viewModel = fragment.viewModel;
        await(() -> fragment.adapter != null && fragment.adapter.getItemCount() == 7);
    }

    private void tapRow(int position) throws Exception {
        fragment.playlistView.scrollToPosition(position);
        await(() -> fragment.playlistView.findViewHolderForAdapterPosition(position) != null);
        fragment.playlistView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void awaitQueue(Integer... ids) throws Exception {
        await(() -> queueIds().equals(Arrays.asList(ids)) && viewModel.songIds.equals(Arrays.asList(ids)));
    }

    @Test
    public void playsAnEntryAndJumpsToIt() throws Exception {
        tapRow(5);
        await(() -> RendererState.currentId() == 4 && "4/5".equals(fragment.nowPlayingText.getText().toString()));

        viewModel.lastPostedIndex = -1;
        fragment.nowPlayingText.performClick();
        assertEquals(5, viewModel.lastPostedIndex);
    }

    @Test
    public void dragsReorderTheQueue() throws Exception {
        // A song dragged down lands after the song it is dropped on.
        viewModel.moveItem(1, 3);
        awaitQueue(2, 3, 1, 4, 5);
        // A song dragged up lands before the song it is dropped on; on the first, at the top.
        viewModel.moveItem(6, 1);
        awaitQueue(5, 2, 3, 1, 4);
        // A header drags its album as one block: [h, 5, h, 2, 3, 1, h, 4] with album 1 dropped on 4.
        viewModel.moveItem(2, 7);
        awaitQueue(5, 4, 2, 3, 1);
    }

    @Test
    public void removingAnEntryKeepsTheCurrentOne() throws Exception {
        tapRow(3);
        await(() -> "3/5".equals(fragment.nowPlayingText.getText().toString()));

        viewModel.removeItem(1);
        awaitQueue(2, 3, 4, 5);
        await(() -> "2/4".equals(fragment.nowPlayingText.getText().toString()));
        assertEquals(3, RendererState.currentId());

        // Removing a whole album under its header, the playing entry with it, stops the renderer.
        viewModel.removeItem(0);
        awaitQueue(4, 5);
        await(() -> RendererState.currentId() == -1 && fragment.nowPlayingGroup.getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void clearAsksThenEmptiesTheQueue() throws Exception {
        fragment.clearButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitQueue();
        await(() -> fragment.adapter.getItemCount() == 0);
    }
}
