package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.BaseActivity;
import com.drataro.upnpcontroller.widget.BrowseSortBar;
import com.velvenia.LuminController;

import app.browse3.BrowseViewModel;
import app.data.ArtistScope;
import app.library.model.RemoteItem;
import app.media.UpnpService;
import app.player.PlayerController;
import app.resources.ViewIds;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.ui.browse.SortTabViewHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowLuminController;

/**
 * The browse page against the stand-in media server: the server's library database is fetched,
 * then BrowseFragment is shown in an activity and used by tapping its tabs, rows and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
    private BaseActivity activity;

    /** Lets the main thread run until the page's texts pass check (up to 10 s); returns them. */
    private List<String> waitFor(Predicate<List<String>> check) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
            if (check.test(texts)) {
                return texts;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown in " + texts);
    }

    private List<String> waitFor(String... wanted) throws InterruptedException {
        return waitFor(texts -> texts.containsAll(List.of(wanted)));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row (a child of the list) that shows text. */
    private View row(String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    private static View row(View page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps on the list at the middle of row, as a finger gives them (two make a double tap). */
    private static void tap(View row, int taps) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++, down += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Holds a finger on row until the press is a long one. */
    private static void press(View row) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Long-presses the row of title in the tab and shows its options, as MainActivity does. */
    private BrowseItemDialog showOptions(EBrowseSort tab, String title) throws InterruptedException {
        tapSort(tab);
        waitFor(title);
        press(row(title));
        BrowseItemDialog options = BrowseItemDialog.newInstance(AppStateViewModel.getInstance().importMode.getValue());
        options.show(activity.getSupportFragmentManager(), "options");
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    private void tapSort(EBrowseSort sort) throws InterruptedException {
        BrowseSortBar bar = activity.findViewById(ViewIds.bsb_sort);
        waitFor(texts -> bar.availableSorts.contains(sort));
        bar.recyclerView.scrollToPosition(bar.availableSorts.indexOf(sort));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((SortTabViewHolder) bar.recyclerView.findViewHolderForAdapterPosition(bar.availableSorts.indexOf(sort))).icon.performClick();
    }

    /** Opens the server's Albums folder, then album. */
    private void openServerAlbum(String album) throws InterruptedException {
        tapSort(EBrowseSort.UPNP);
        waitFor("Albums");
        tap(row("Albums"), 1);
        waitFor(album);
        tap(row(album), 1);
    }

    @Before
    public void showBrowsePage() throws Exception {
        PlayerController player = PlayerController.getInstance();
        ((UpnpService) player.controller).initialize();
        player.setPendingRenderer("uuid:standin-renderer-1");
        player.setServerAlbums("uuid:standin-server-1");
        player.updateRendererAsync();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        for (int tries = 0; tries < 100 && ConfigManager.getInstance().getAppSettings().serverIsUpnpOnly(); tries++) {
            Thread.sleep(100);
        }
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BrowseFragment()).commitNow();
        // As MainActivity does when the current renderer and server change.
        BrowseViewModel model = new ViewModelProvider(activity).get(BrowseViewModel.class);
        model.setServerKey("uuid:standin-renderer-1");
        model.setServerUuid("uuid:standin-server-1");
    }

    /** The device stand-ins start again from their first state for the next test. */
    @After
    public void resetDevices() {
        ShadowLuminController.reset();
    }

    @Test
    public void showsTheAlbumTabFromTheLibraryDatabase() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Blue Meadows", "Meadow Band", "Kind of Slate", "Slate Quartet");
    }

    @Test
    public void opensServerFoldersAndGoesBackAndForward() throws Exception {
        tapSort(EBrowseSort.UPNP);
        waitFor("Albums", "Untagged");
        tap(row("Albums"), 1);
        waitFor("Blue Meadows", "Kind of Slate");
        activity.findViewById(ViewIds.iv_back_button).performClick();
        assertFalse(waitFor("Albums", "Untagged").contains("Kind of Slate"));
        activity.findViewById(ViewIds.iv_undo_back_button).performClick();
        waitFor("Blue Meadows", "Kind of Slate");
    }

    @Test
    public void filtersTheShownTabByTheTypedText() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Blue Meadows", "Kind of Slate");
        ((TextView) activity.findViewById(ViewIds.et_filter)).setText("kind");
        waitFor(texts -> texts.contains("Kind of Slate") && !texts.contains("Blue Meadows"));
    }

    @Test
    public void playsATappedTrackWithItsAlbum() throws Exception {
        openServerAlbum("Kind of Slate");
        waitFor("So Where");
        int queued = LuminController.getInstance().getPlaylistCount();
        tap(row("So Where"), 1);
        waitFor(texts -> LuminController.getInstance().getPlaylistCount() == queued + 3);
    }

    @Test
    public void queuesTheSelectedTracksLater() throws Exception {
        // With direct play off a tap selects and a double tap plays.
        ConfigManager.getInstance().getAppSettings().setDirectPlay(false);
        openServerAlbum("Kind of Slate");
        waitFor("So Where", "Freddie Slowly");
        tap(row("So Where"), 1);
        tap(row("Freddie Slowly"), 1);
        waitFor(texts -> activity.findViewById(ViewIds.l_multi_select).getVisibility() == View.VISIBLE);
        int queued = LuminController.getInstance().getPlaylistCount();
        activity.findViewById(ViewIds.iv_multi_sel_play_later).performClick();
        waitFor(texts -> LuminController.getInstance().getPlaylistCount() == queued + 2);
    }

    @Test
    public void picksAServerFolderFromThePathDialog() throws Exception {
        openServerAlbum("Kind of Slate");
        waitFor("So Where");
        UpnpServerDialog dialog = new UpnpServerDialog();
        dialog.show(activity.getSupportFragmentManager(), UpnpServerDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        row(dialog.getView(), "Albums").performClick();
        waitFor("Blue Meadows", "Kind of Slate");
    }

    @Test
    public void showsTheAlbumTabAsSongs() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        activity.findViewById(ViewIds.iv_widget_song).performClick();
        waitFor("Blue Meadows", "All I Want", "River Song");
    }

    @Test
    public void findsMoreOfTheGenreFromTheItemOptions() throws Exception {
        row(showOptions(EBrowseSort.ALBUM, "Kind of Slate").getView(), "Jazz").performClick();
        waitFor(texts -> texts.contains("Kind of Slate") && !texts.contains("Blue Meadows")
                && new ViewModelProvider(activity).get(BrowseViewModel.class).currentSort == EBrowseSort.GENRE);
    }

    @Test
    public void playsARadioPreset() throws Exception {
        BrowseViewModel model = new ViewModelProvider(activity).get(BrowseViewModel.class);
        // As MainActivity does for a renderer with radio.
        model.setRadioEnabled(true);
        tapSort(EBrowseSort.RADIO);
        waitFor("Stand-in Jazz", "Stand-in Classic");
        tap(row("Stand-in Classic"), 1);
        waitFor(texts -> LuminController.getInstance().getCurrentRadioId() == 2);
    }

    @Test
    public void selectsAndRenamesARendererInput() throws Exception {
        UpnpService service = (UpnpService) PlayerController.getInstance().controller;
        BrowseViewModel model = new ViewModelProvider(activity).get(BrowseViewModel.class);
        // As MainActivity does with the renderer's inputs.
        model.setInputSources(service.getSourceList());
        waitFor(texts -> activity.findViewById(ViewIds.iv_input).getVisibility() == View.VISIBLE);
        activity.findViewById(ViewIds.iv_input).performClick();
        waitFor("Optical 1", "Analog 1");
        tap(row("Analog 1"), 1);
        waitFor(texts -> "Analog 1".equals(service.getCurrentSource().address));

        // MainActivity's rename dialog.
        assertTrue(model.renameInput((RemoteItem) model.listLive.getValue().items.get(1), "Turntable"));
        waitFor(texts -> "Turntable".equals(service.getSourceList().get(3).address));
    }

    @Test
    public void searchesTheServerForAlbumsAndTracksOfTheText() throws Exception {
        ConfigManager.getInstance().getAppSettings().setServerSearchOnOff(true);
        tapSort(EBrowseSort.UPNP);
        waitFor("Albums");
        TextView filter = activity.findViewById(ViewIds.et_filter);
        filter.setText("meadow");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Albums by title or artist, then tracks by title or artist.
        waitFor(texts -> texts.containsAll(List.of("Blue Meadows", "All I Want", "River Song"))
                && !texts.contains("Kind of Slate") && !texts.contains("Albums"));
    }

    @Test
    public void offersTheTabsTheSettingsChoose() throws Exception {
        BrowseSortBar bar = activity.findViewById(ViewIds.bsb_sort);
        waitFor(texts -> bar.availableSorts.contains(EBrowseSort.ALBUM_ARTIST) && !bar.availableSorts.contains(EBrowseSort.COMPOSER));
        ConfigManager.getInstance().getAppSettings().setGroupAlbumByArtistType(ArtistScope.SONG_ARTIST.getCode());
        ConfigManager.getInstance().getAppSettings().setComposerTab(true);
        waitFor(texts -> bar.availableSorts.containsAll(List.of(EBrowseSort.ARTIST, EBrowseSort.COMPOSER))
                && !bar.availableSorts.contains(EBrowseSort.ALBUM_ARTIST));
    }

    @Test
    public void showsTheLibraryDatabaseProgressWhileItLoads() throws Exception {
        UpnpService service = (UpnpService) PlayerController.getInstance().controller;
        tapSort(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        // The device reports a new download of the library database.
        service.onLoadingChanged(true);
        service.onProgressChanged(4, 11);
        waitFor("Album 4 / 11");
        service.onLoadingChanged(false);
        waitFor(texts -> !texts.contains("Album 4 / 11"));
    }

    @Test
    public void looksTheAlbumUpOnline() throws Exception {
        row(showOptions(EBrowseSort.ALBUM, "Kind of Slate").getView(), "Kind of Slate").findViewById(ViewIds.iv_music_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The web page MainActivity opens.
        assertEquals("http://www.allmusic.com/search/album/Kind of Slate", AppStateViewModel.getInstance().searchQuery.getValue());
    }

    @Test
    public void showsTheFileInfoOfASong() throws Exception {
        row(showOptions(EBrowseSort.SONG, "All I Want").getView(), "File info").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file info MainActivity shows.
        assertEquals("All I Want", AppStateViewModel.getInstance().fileInfo.getValue().key);
    }
}
