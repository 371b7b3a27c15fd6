/*
 * A single BrowseHistory goes through open, repeat, back, forward and branch steps, and the test
 * checks the last value sent to the back and forward listeners after each stage.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.settings.BrowseRepository;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of back and forward on the browse page.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseHistoryTest {

    @Test
    public void goesBackAndForwardAndDropsTheForwardPagesWhenAnotherPageOpens() {
        BrowseHistory history = new BrowseHistory();
        BrowseRepository pages = new BrowseRepository();
        ArrayList<Boolean> back = new ArrayList<>(), forward = new ArrayList<>();
        history.setBackListener(back::add);
        history.setForwardListener(forward::add);

        history.navigateTo(new BrowseItem(EBrowseSort.ALBUM, null), pages);
        // With one page there is nothing to go back to, so the last back value is false.
        assertEquals(false, back.get(back.size() - 1));
        history.navigateTo(new BrowseItem(EBrowseSort.GENRE, null), pages);
        // The same page again adds nothing.
        history.navigateTo(new BrowseItem(EBrowseSort.GENRE, null), pages);
        history.navigateTo(new BrowseItem(EBrowseSort.YEAR, null), pages);
        assertEquals(true, back.get(back.size() - 1));

        // History is ALBUM, GENRE, YEAR, with the repeated GENRE not added, so two steps back land
        // on GENRE and then ALBUM.
        assertEquals(EBrowseSort.GENRE, history.goBack(pages).sort);
        assertEquals(EBrowseSort.ALBUM, history.goBack(pages).sort);
        assertEquals(true, forward.get(forward.size() - 1));
        assertEquals(EBrowseSort.GENRE, history.moveForward(pages).sort);

        // Opening SONG from GENRE drops YEAR from the forward side, so forward turns false and
        // moveForward returns null, while back still returns GENRE.
        history.navigateTo(new BrowseItem(EBrowseSort.SONG, null), pages);
        assertEquals(false, forward.get(forward.size() - 1));
        assertNull(history.moveForward(pages));
        assertEquals(EBrowseSort.GENRE, history.goBack(pages).sort);
    }
}
