package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;
import com.drataro.upnpcontroller.widget.BrowseSortBar;
import com.velvenia.LuminController;

import app.data.ArtistScope;
import app.media.UpnpService;
import app.player.PlayerController;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.ui.browse.SortTabViewHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowLuminController;
import start.StartApp;

/**
 * The browse page of the started app (MainActivity as the start command launches it): the stand-in
 * renderer and music library are chosen in the settings panel, whose root then starts the
 * download of the library's database, and the page is used by tapping its tabs, rows and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
    private MainActivity activity;
    /** The browse page's view. */
    private View page;

    /** Lets the main thread run until the page's texts pass check (up to 10 s); returns them. */
    private List<String> waitFor(Predicate<List<String>> check) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            texts.clear();
            collect(page, texts);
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

    /** The row (a child of the list) of the browse page that shows text. */
    private View row(String text) {
        return row(page, text);
    }

    /**
     * Opens the settings panel, taps its row that shows entry (or choice, when it is chosen
     * already), then the row of the list that shows choice.
     */
    private void choose(String entry, String choice) throws Exception {
        activity.findViewById(ViewIds.iv_setting).performClick();
        View window = activity.getWindow().getDecorView();
        StartApp.await(() -> StartApp.visibleTexts(window).contains(entry) || StartApp.visibleTexts(window).contains(choice), 10);
        int shown = Collections.frequency(StartApp.visibleTexts(window), choice);
        click(window, StartApp.visibleTexts(window).contains(entry) ? entry : choice, 0);
        StartApp.await(() -> Collections.frequency(StartApp.visibleTexts(window), choice) > shown, 10);
        click(window, choice, shown);
    }

    /** Clicks what takes the clicks in the row that shows the index-th text. */
    private static void click(View window, String text, int index) {
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(index);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        for (View view : row.getTouchables()) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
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

    /** Long-presses the row of title in the tab; returns the options MainActivity shows. */
    private BrowseItemDialog showOptions(EBrowseSort tab, String title) throws Exception {
        tapSort(tab);
        waitFor(title);
        return showOptions(title);
    }

    private BrowseItemDialog showOptions(String title) throws Exception {
        press(row(title));
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(BrowseItemDialog.TAG) != null, 5);
        return (BrowseItemDialog) fm.findFragmentByTag(BrowseItemDialog.TAG);
    }

    private static AlertDialog latestDialog() throws Exception {
        StartApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tapSort(EBrowseSort sort) throws InterruptedException {
        BrowseSortBar bar = page.findViewById(ViewIds.bsb_sort);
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
        activity = (MainActivity) StartApp.launch();
        choose(activity.getString(StringResources.select_a_lumin), "Living Room");
        choose(activity.getString(StringResources.select_a_music_library), "Stand-in Library");
        // The settings root starts the database download only for the maker's own server models,
        // which the stand-in can't name: the test asks for it as the root does.
        PlayerController.getInstance().getServerUUIDAsync();
        PlayerController.getInstance().updateRendererAsync();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowseFragment) {
                page = fragment.getView();
            }
        }
        // The library's tabs come once its database is in.
        BrowseSortBar bar = page.findViewById(ViewIds.bsb_sort);
        waitFor(texts -> bar.availableSorts.contains(EBrowseSort.ALBUM));
        // and the page has reloaded from it
        StartApp.await(() -> !ConfigManager.getInstance().getAppSettings().isServerDBProcessing(), 10);
        StartApp.await(() -> true, 1);
    }

    @Test
    public void showsTheAlbumTabFromTheLibraryDatabase() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Blue Meadows", "Meadow Band", "Kind of Slate", "Slate Quartet");
        // the year and last-added tabs title their range
        tapSort(EBrowseSort.YEAR);
        waitFor("Year: 1959-1971");
        tapSort(EBrowseSort.LAST_MOD);
        waitFor("Last added: 2026-12");
    }

    /** Taps the history's back (or forward) button once it shows. */
    private void history(int button) throws InterruptedException {
        View view = page.findViewById(button);
        waitFor(texts -> view.getVisibility() == View.VISIBLE);
        view.performClick();
    }

    @Test
    public void opensServerFoldersAndGoesBackAndForward() throws Exception {
        tapSort(EBrowseSort.UPNP);
        // the server's root, titled with the server's name
        waitFor("Stand-in Library", "Albums", "Untagged");
        tap(row("Albums"), 1);
        waitFor("Blue Meadows", "Kind of Slate");
        tap(row("Kind of Slate"), 1);
        waitFor("So Where");
        history(ViewIds.iv_back_button);
        waitFor(texts -> texts.contains("Blue Meadows") && !texts.contains("So Where"));
        history(ViewIds.iv_back_button);
        assertFalse(waitFor("Albums", "Untagged").contains("Kind of Slate"));
        history(ViewIds.iv_undo_back_button);
        waitFor("Blue Meadows", "Kind of Slate");
        // back goes on through the pages of other tabs
        tapSort(EBrowseSort.ALBUM);
        waitFor("Album: 2", "Kind of Slate");
        tapSort(EBrowseSort.RADIO);
        waitFor("Stand-in Jazz");
        history(ViewIds.iv_back_button);
        waitFor("Album: 2", "Kind of Slate");
        history(ViewIds.iv_back_button);
        waitFor("Albums", "Kind of Slate");
        history(ViewIds.iv_back_button);
        waitFor("Albums", "Untagged");
    }

    @Test
    public void showsAServerFolderOfMoreEntriesThanAPage() throws Exception {
        tapSort(EBrowseSort.UPNP);
        waitFor("Untagged");
        tap(row("Untagged"), 1);
        waitFor("Field Recordings");
        tap(row("Field Recordings"), 1);
        waitFor("Field Recording 001");
        // the list's end, once the rest has come
        RecyclerView list = (RecyclerView) row("Field Recording 001").getParent();
        waitFor(texts -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return texts.contains("Field Recording 251");
        });
    }

    @Test
    public void filtersTheShownTabByTheTypedText() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Blue Meadows", "Kind of Slate");
        ((TextView) page.findViewById(ViewIds.et_filter)).setText("kind");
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
        // In the settings, "Tap on song list: Double tap": a tap selects and a double tap plays.
        activity.findViewById(ViewIds.iv_setting).performClick();
        StartApp.await(() -> StartApp.visibleTexts(activity.getWindow().getDecorView()).contains("Double tap"), 5);
        row(activity.getWindow().getDecorView(), "Double tap").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StartApp.await(() -> !ConfigManager.getInstance().getAppSettings().getDirectPlay(), 5);
        activity.onBackPressed();
        StartApp.await(() -> activity.settingView.getVisibility() == View.GONE, 5);
        openServerAlbum("Kind of Slate");
        waitFor("So Where", "Freddie Slowly");
        int queued = LuminController.getInstance().getPlaylistCount();
        // a reload of the page that lands between the taps drops the selection: select again
        for (int attempt = 0; attempt < 3 && LuminController.getInstance().getPlaylistCount() == queued; attempt++) {
            tap(row("So Where"), 1);
            tap(row("Freddie Slowly"), 1);
            waitFor(texts -> page.findViewById(ViewIds.l_multi_select).getVisibility() == View.VISIBLE);
            page.findViewById(ViewIds.iv_multi_sel_play_later).performClick();
            try {
                StartApp.await(() -> LuminController.getInstance().getPlaylistCount() != queued, 5);
            } catch (AssertionError e) {
                // not queued: the selection was dropped
            }
        }
        waitFor(texts -> LuminController.getInstance().getPlaylistCount() == queued + 2);
    }

    @Test
    public void picksAServerFolderFromThePathDialog() throws Exception {
        openServerAlbum("Kind of Slate");
        waitFor("So Where");
        // The page's title opens the server's path.
        page.findViewById(ViewIds.tv_title_button).performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(UpnpServerDialog.TAG) != null, 5);
        View path = fm.findFragmentByTag(UpnpServerDialog.TAG).getView();
        // from the server, by its name, down to the album
        StartApp.await(() -> StartApp.visibleTexts(path).containsAll(List.of("Stand-in Library", "Albums", "Kind of Slate")), 5);
        row(path, "Albums").performClick();
        waitFor("Blue Meadows", "Kind of Slate");
    }

    @Test
    public void showsTheAlbumTabAsSongs() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        page.findViewById(ViewIds.iv_widget_song).performClick();
        waitFor("Blue Meadows", "All I Want", "River Song");
    }

    @Test
    public void findsMoreOfTheGenreFromTheItemOptions() throws Exception {
        row(showOptions(EBrowseSort.ALBUM, "Kind of Slate").getView(), "Jazz").performClick();
        waitFor(texts -> texts.contains("Kind of Slate") && !texts.contains("Blue Meadows")
                && activity.playlistViewModel.currentSort == EBrowseSort.GENRE);
    }

    @Test
    public void playsARadioPreset() throws Exception {
        tapSort(EBrowseSort.RADIO);
        waitFor("Stand-in Jazz", "Stand-in Classic");
        tap(row("Stand-in Classic"), 1);
        waitFor(texts -> LuminController.getInstance().getCurrentRadioId() == 2);
    }

    @Test
    public void selectsAndRenamesARendererInput() throws Exception {
        UpnpService service = (UpnpService) PlayerController.getInstance().controller;
        waitFor(texts -> page.findViewById(ViewIds.iv_input).getVisibility() == View.VISIBLE);
        page.findViewById(ViewIds.iv_input).performClick();
        waitFor("Optical 1", "Analog 1");
        tap(row("Analog 1"), 1);
        waitFor(texts -> "Analog 1".equals(service.getCurrentSource().address));

        // The input's options, "Edit input name", then MainActivity's rename dialog.
        row(showOptions("Analog 1").getView(), activity.getString(StringResources.edit_input_name)).performClick();
        AlertDialog rename = latestDialog();
        ((TextView) rename.findViewById(ViewIds.et_input)).setText("Turntable");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the renderer reports its changed source list, and the open input list shows the new name
        waitFor(texts -> texts.contains("Turntable") && !texts.contains("Analog 1"));
        assertEquals("Turntable", service.getSourceList().get(3).address);
    }

    @Test
    public void searchesTheServerForAlbumsAndTracksOfTheText() throws Exception {
        ConfigManager.getInstance().getAppSettings().setServerSearchOnOff(true);
        tapSort(EBrowseSort.UPNP);
        waitFor("Albums");
        TextView filter = page.findViewById(ViewIds.et_filter);
        filter.setText("meadow");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Albums by title or artist, then tracks by title or artist.
        waitFor(texts -> texts.containsAll(List.of("Blue Meadows", "All I Want", "River Song"))
                && !texts.contains("Kind of Slate") && !texts.contains("Albums"));
    }

    @Test
    public void offersTheTabsTheSettingsChoose() throws Exception {
        BrowseSortBar bar = page.findViewById(ViewIds.bsb_sort);
        waitFor(texts -> bar.availableSorts.contains(EBrowseSort.ALBUM_ARTIST) && !bar.availableSorts.contains(EBrowseSort.COMPOSER));
        ConfigManager.getInstance().getAppSettings().setGroupAlbumByArtistType(ArtistScope.SONG_ARTIST.getCode());
        ConfigManager.getInstance().getAppSettings().setComposerTab(true);
        waitFor(texts -> bar.availableSorts.containsAll(List.of(EBrowseSort.ARTIST, EBrowseSort.COMPOSER))
                && !bar.availableSorts.contains(EBrowseSort.ALBUM_ARTIST));
    }

    @Test
    public void showsTheLibraryDatabaseProgressWhileItLoads() throws Exception {
        tapSort(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        // The library database is downloaded again, as the settings root asks for it: the page
        // shows the albums the device has written, then the albums again.
        PlayerController.getInstance().updateRendererAsync();
        waitFor(texts -> texts.contains("Album 1 / 2") || texts.contains("Album 2 / 2"));
        waitFor(texts -> texts.contains("Kind of Slate") && !texts.contains("Album 2 / 2"));
    }

    @Test
    public void looksTheAlbumUpOnline() throws Exception {
        row(showOptions(EBrowseSort.ALBUM, "Kind of Slate").getView(), "Kind of Slate").findViewById(ViewIds.iv_music_search).performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        StartApp.await(() -> fm.findFragmentByTag(WebViewDialog.TAG) != null, 5);
        assertEquals("http://www.allmusic.com/search/album/Kind of Slate", ((WebViewDialog) fm.findFragmentByTag(WebViewDialog.TAG)).url);
    }

    @Test
    public void showsTheFileInfoOfASong() throws Exception {
        // the library answers as a MinimServer now (the same device, another model)
        ShadowLuminController.useMinimServer();
        row(showOptions(EBrowseSort.SONG, "All I Want").getView(), "File info").performClick();
        // MainActivity's file info dialog, which offers a MinimServer's decode.
        AlertDialog info = latestDialog();
        assertEquals(activity.getString(StringResources.file_info), ((TextView) info.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().length() > 0);
        assertEquals(activity.getString(StringResources.minimserver_decode), info.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
