package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testing.Started.await;
import static testing.Started.click;
import static testing.Started.finger;
import static testing.Started.options;
import static testing.Started.tap;
import static testing.Started.touch;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;
import com.drataro.upnpcontroller.widget.BrowseSortBar;
import com.velvenia.LuminController;

import app.media.UpnpService;
import app.nowplaying.NowPlayingFragment;
import app.player.PlayerController;
import app.resources.StringResources;
import app.resources.ViewIds;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ShadowLuminController;
import start.StartApp;
import testing.Started;

/**
 * The browse page of the started app (MainActivity as the start command launches it): the stand-in
 * renderer and music library are chosen in the settings panel, whose root then starts the
 * download of the library's database, and the page is used by tapping its tabs, rows and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
    private MainActivity activity;
    /** The browse page. */
    private BrowseFragment page;

    /** The texts the browse page shows. */
    private List<String> texts() {
        return StartApp.visibleTexts(page.requireView());
    }

    /** Waits until the page shows all of these texts. */
    private void waitFor(String... wanted) throws Exception {
        await(() -> texts().containsAll(List.of(wanted)));
    }

    private void tab(EBrowseSort sort) throws Exception {
        Started.tab(activity, sort);
    }

    /** Opens the server's Albums folder, then album. */
    private void openServerAlbum(String album) throws Exception {
        tab(EBrowseSort.UPNP);
        touch(activity, "Albums");
        touch(activity, album);
    }

    /** Long-presses the row of title in the tab; returns the view of the options MainActivity shows. */
    private View showOptions(EBrowseSort sort, String title) throws Exception {
        tab(sort);
        return options(activity, title).requireView();
    }

    /** Taps the history's back (or forward) button once it shows, and waits for the page to show check. */
    private void history(int button, Callable<Boolean> check) throws Exception {
        click(activity, button);
        await(check);
    }

    /** The colour at the centre of the art shown with the album, once it shows a picture. */
    private int artColour(String album) throws Exception {
        ImageView art = Started.row(Started.shown(page.requireView(), album)).findViewById(ViewIds.iv_data);
        await(() -> art.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) art.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Before
    public void showBrowsePage() throws Exception {
        activity = Started.withDevices();
        // The settings root starts the database download only for the maker's own server models,
        // which the stand-in can't name: the test asks for it as the root does.
        PlayerController.getInstance().checkServerFirmware();
        PlayerController.getInstance().downloadServerDatabase();
        page = Started.tab(activity, EBrowseSort.UPNP);
        // The library's tabs come once its database is in.
        BrowseSortBar bar = page.sortBar;
        await(() -> bar.availableSorts.contains(EBrowseSort.ALBUM));
        // and the page has reloaded from it
        await(() -> !Started.settings().isServerDBProcessing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the art's pixels
    public void showsTheAlbumTabFromTheLibraryDatabase() throws Exception {
        tab(EBrowseSort.ALBUM);
        waitFor("Blue Meadows", "Meadow Band", "Kind of Slate", "Slate Quartet");
        // each album's art from the server, not the grey placeholder, and two albums differ
        assertNotEquals(artColour("Kind of Slate"), artColour("Blue Meadows"));
        // the year and last-added tabs title their range
        tab(EBrowseSort.YEAR);
        waitFor("Year: 1959-1971");
        tab(EBrowseSort.LAST_MOD);
        waitFor("Last added: 2026-12");
    }

    @Test
    public void opensServerFoldersAndGoesBackAndForward() throws Exception {
        tab(EBrowseSort.UPNP);
        // the server's root, titled with the server's name
        waitFor("Stand-in Library", "Albums", "Untagged");
        touch(activity, "Albums");
        waitFor("Blue Meadows", "Kind of Slate");
        touch(activity, "Kind of Slate");
        waitFor("So Where");
        history(ViewIds.iv_back_button, () -> texts().contains("Blue Meadows") && !texts().contains("So Where"));
        history(ViewIds.iv_back_button, () -> texts().containsAll(List.of("Albums", "Untagged")));
        assertFalse(texts().contains("Kind of Slate"));
        history(ViewIds.iv_undo_back_button, () -> texts().containsAll(List.of("Blue Meadows", "Kind of Slate")));
        // back goes on through the pages of other tabs
        tab(EBrowseSort.ALBUM);
        waitFor("Album: 2", "Kind of Slate");
        tab(EBrowseSort.RADIO);
        waitFor("Stand-in Jazz");
        history(ViewIds.iv_back_button, () -> texts().containsAll(List.of("Album: 2", "Kind of Slate")));
        history(ViewIds.iv_back_button, () -> texts().containsAll(List.of("Albums", "Kind of Slate")));
        history(ViewIds.iv_back_button, () -> texts().containsAll(List.of("Albums", "Untagged")));
        // at the server's root, the first page, back shows no more
        await(() -> !activity.findViewById(ViewIds.iv_back_button).isShown());
    }

    @Test
    public void showsAServerFolderOfMoreEntriesThanAPage() throws Exception {
        tab(EBrowseSort.UPNP);
        touch(activity, "Untagged");
        touch(activity, "Field Recordings");
        waitFor("Field Recording 001");
        // the list's end, once the rest has come
        RecyclerView list = (RecyclerView) Started.row(Started.shown(page.requireView(), "Field Recording 001")).getParent();
        await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return texts().contains("Field Recording 251");
        });
    }

    @Test
    public void filtersTheShownTabByTheTypedText() throws Exception {
        tab(EBrowseSort.ALBUM);
        waitFor("Blue Meadows", "Kind of Slate");
        TextView field = page.requireView().findViewById(ViewIds.et_filter);
        field.setText("kind");
        await(() -> texts().contains("Kind of Slate") && !texts().contains("Blue Meadows"));
        // in a server folder, the matches, in the colour of a text that matched
        tab(EBrowseSort.UPNP);
        touch(activity, "Albums");
        field.setText("meadow");
        await(() -> texts().contains("Blue Meadows") && !texts().contains("Kind of Slate"));
        assertNotEquals(Color.RED, field.getCurrentTextColor());
    }

    @Test
    public void aSongSelectedStaysSelectedWhenThePageIsShownAgain() throws Exception {
        Started.openSettings();
        Started.choose(activity, StringResources.tap_on_song_list, StringResources.double_tap);
        tab(EBrowseSort.SONG);
        touch(activity, "All I Want");
        // the bar without select-all (the Song tab), then the queue page and back: the song still
        // marked and the bar shown, whose cancel ends the selection
        Started.queuePage(activity);
        Started.swipeTo(activity, activity.pager.getAdapter().getCount() - 2);
        await(() -> page.multiSelectLayout.isShown() && markedApart("All I Want", "River Song"));
        click(activity, ViewIds.iv_multi_sel_cancel);
        await(() -> !page.multiSelectLayout.isShown() && !markedApart("All I Want", "River Song"));
    }

    /** Whether the row of this title shows another background than the row of that one, as a selected row does. */
    private boolean markedApart(String title, String other) throws Exception {
        return ((ColorDrawable) Started.row(Started.shown(page.requireView(), title)).getBackground()).getColor()
                != ((ColorDrawable) Started.row(Started.shown(page.requireView(), other)).getBackground()).getColor();
    }

    @Test
    public void findsTheTypedTextOnTheSongTab() throws Exception {
        Started.openSettings();
        Started.choose(activity, StringResources.search_mode, StringResources.find);
        tab(EBrowseSort.SONG);
        waitFor("All I Want");
        ((TextView) page.requireView().findViewById(ViewIds.et_filter)).setText("so");
        // the next and previous match's buttons
        await(() -> page.searchNextButton.isShown() && page.searchPrevButton.isShown());
    }

    @Test
    public void playsATappedTrackWithItsAlbum() throws Exception {
        openServerAlbum("Kind of Slate");
        waitFor("So Where");
        int queued = LuminController.getInstance().getPlaylistCount();
        touch(activity, "So Where");
        await(() -> LuminController.getInstance().getPlaylistCount() == queued + 3);
    }

    @Test
    public void queuesTheSelectedTracksLaterOrPlaysThemNow() throws Exception {
        // In the settings, "Tap on song list: Double tap": a tap selects and a double tap plays.
        Started.openSettings();
        Started.choose(activity, StringResources.tap_on_song_list, StringResources.double_tap);
        await(() -> !Started.settings().getDirectPlay());
        openServerAlbum("Kind of Slate");
        waitFor("So Where", "Freddie Slowly");
        int queued = LuminController.getInstance().getPlaylistCount();
        touch(activity, "So Where");
        touch(activity, "Freddie Slowly");
        click(activity, ViewIds.iv_multi_sel_play_later);
        await(() -> LuminController.getInstance().getPlaylistCount() == queued + 2);
        // a selected row is marked; the bar's Play now, clear of the history's back button, plays it
        touch(activity, "Green Blue");
        await(() -> markedApart("Green Blue", "So Where"));
        click(activity, ViewIds.iv_multi_sel_play_now);
        await(() -> LuminController.getInstance().getPlaylistCount() == queued + 3);
    }

    @Test
    public void picksAServerFolderFromThePathDialog() throws Exception {
        openServerAlbum("Kind of Slate");
        waitFor("So Where");
        // The page's title opens the server's path.
        click(activity, ViewIds.tv_title_button);
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(UpnpServerDialog.TAG) != null);
        View path = fm.findFragmentByTag(UpnpServerDialog.TAG).requireView();
        // from the server, by its name, down to the album
        await(() -> StartApp.visibleTexts(path).containsAll(List.of("Stand-in Library", "Albums", "Kind of Slate")));
        tap(path, "Albums");
        waitFor("Blue Meadows", "Kind of Slate");
    }

    @Test
    public void showsTheAlbumTabAsSongs() throws Exception {
        tab(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        click(activity, ViewIds.iv_widget_song);
        waitFor("Blue Meadows", "All I Want", "River Song");
    }

    @Test
    public void selectAllCompletesTheAlbumOfASelectedSongAndATapStillDeselectsIt() throws Exception {
        Started.openSettings();
        Started.choose(activity, StringResources.tap_on_song_list, StringResources.double_tap);
        tab(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        click(activity, ViewIds.iv_widget_song);
        waitFor("All I Want", "River Song", "So Where");
        touch(activity, "All I Want");
        click(activity, ViewIds.iv_multi_sel_select_all);
        await(() -> markedApart("River Song", "So Where"));
        // the song, selected once, leaves the selection on one tap
        touch(activity, "All I Want");
        await(() -> !markedApart("All I Want", "So Where") && markedApart("River Song", "So Where"));
    }

    @Test
    public void findsMoreOfTheGenreFromTheItemOptions() throws Exception {
        tap(showOptions(EBrowseSort.ALBUM, "Kind of Slate"), "Jazz");
        await(() -> texts().contains("Kind of Slate") && !texts().contains("Blue Meadows")
                && activity.playlistViewModel.currentSort == EBrowseSort.GENRE);
    }

    @Test
    public void playsARadioPreset() throws Exception {
        tab(EBrowseSort.RADIO);
        waitFor("Stand-in Jazz", "Stand-in Classic");
        touch(activity, "Stand-in Classic");
        await(() -> LuminController.getInstance().getCurrentRadioId() == 2);
        // the now-playing panel names the station
        await(() -> "Stand-in Classic".contentEquals(((NowPlayingFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NowPlayingFragment.TAG)).songText.getText()));
    }

    @Test
    public void selectsAndRenamesARendererInput() throws Exception {
        UpnpService service = (UpnpService) PlayerController.getInstance().controller;
        click(activity, ViewIds.iv_input);
        waitFor("Optical 1", "Analog 1");
        touch(activity, "Analog 1");
        await(() -> "Analog 1".equals(service.getCurrentSource().address));

        // The input's options, "Edit input name", then MainActivity's rename dialog.
        tap(options(activity, "Analog 1").requireView(), activity.getString(StringResources.edit_input_name));
        AlertDialog rename = Started.dialog();
        ((TextView) rename.findViewById(ViewIds.et_input)).setText("Turntable");
        finger(rename.getButton(DialogInterface.BUTTON_POSITIVE), 50);
        // the renderer reports its changed source list, and the open input list shows the new name
        await(() -> texts().contains("Turntable") && !texts().contains("Analog 1"));
        assertEquals("Turntable", service.getSourceList().get(3).address);
    }

    @Test
    public void searchesTheServerForAlbumsAndTracksOfTheText() throws Exception {
        // UPnP search on, on the library's options page
        Started.libraryOptions();
        Started.flip(activity, StringResources.upnp_search);
        tab(EBrowseSort.UPNP);
        waitFor("Albums");
        Started.type(page.requireView().findViewById(ViewIds.et_filter), "meadow", EditorInfo.IME_ACTION_SEARCH);
        // Albums by title or artist, then tracks by title or artist.
        await(() -> texts().containsAll(List.of("Blue Meadows", "All I Want", "River Song"))
                && !texts().contains("Kind of Slate") && !texts().contains("Albums"));
    }

    @Test
    public void offersTheTabsTheSettingsChoose() throws Exception {
        BrowseSortBar bar = page.sortBar;
        await(() -> bar.availableSorts.contains(EBrowseSort.ALBUM_ARTIST) && !bar.availableSorts.contains(EBrowseSort.COMPOSER));
        Started.openSettings();
        Started.choose(activity, StringResources.group_album_by, StringResources.song_artist);
        Started.choose(activity, StringResources.composer_tab, StringResources.on);
        await(() -> bar.availableSorts.containsAll(List.of(EBrowseSort.ARTIST, EBrowseSort.COMPOSER))
                && !bar.availableSorts.contains(EBrowseSort.ALBUM_ARTIST));
    }

    @Test
    public void showsTheLibraryDatabaseProgressWhileItLoads() throws Exception {
        tab(EBrowseSort.ALBUM);
        waitFor("Kind of Slate");
        // The library database is downloaded again, as the settings root asks for it: the page
        // shows the albums the device has written, then the albums again.
        PlayerController.getInstance().downloadServerDatabase();
        await(() -> texts().contains("Album 1 / 2") || texts().contains("Album 2 / 2"));
        await(() -> texts().contains("Kind of Slate") && !texts().contains("Album 2 / 2"));
    }

    @Test
    public void looksTheAlbumUpOnline() throws Exception {
        finger(Started.row(Started.shown(showOptions(EBrowseSort.ALBUM, "Kind of Slate"), "Kind of Slate")).findViewById(ViewIds.iv_music_search), 50);
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(WebViewDialog.TAG) != null);
        // the page itself is a host's to load (Robolectric's web view loads none): the address asked for
        assertEquals("http://www.allmusic.com/search/album/Kind of Slate", ((WebViewDialog) fm.findFragmentByTag(WebViewDialog.TAG)).url);
    }

    @Test
    public void showsTheFileInfoOfASong() throws Exception {
        // the library answers as a MinimServer now (the same device, another model)
        ShadowLuminController.useMinimServer();
        tap(showOptions(EBrowseSort.SONG, "All I Want"), activity.getString(StringResources.file_info));
        // MainActivity's file info dialog, which offers a MinimServer's decode.
        AlertDialog info = Started.dialog();
        assertEquals(activity.getString(StringResources.file_info), ((TextView) info.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().length() > 0);
        assertEquals(activity.getString(StringResources.minimserver_decode), info.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
