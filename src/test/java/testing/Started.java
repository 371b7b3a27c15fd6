package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.history.AppSettings;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.player.PlayerController;
import app.playlist.PlaylistEditFragment;
import app.playlist.PlaylistFragment;
import app.playlist.PlaylistSaveDialog;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.settings2.MusicLibraryFragment;
import app.settings2.RendererListFragment;
import app.settings2.SettingFragment;
import app.ui.BrowseFragment;
import app.ui.BrowseItemDialog;
import app.ui.UpgradeDialog;
import app.ui.WebViewDialog;
import app.ui.browse.SortTabViewHolder;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;
import com.drataro.upnpcontroller.widget.BrowseSortBar;
import com.velvenia.LuminController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowDialog;

import start.StartApp;

/**
 * The app as the start command starts it, used as a user uses it: the settings panel opened with
 * the settings button, the renderer and the music library chosen on their list pages, rows tapped
 * by the text they show, through the window as a finger touches them.
 */
public final class Started {
    public static final String RENDERER = "uuid:standin-renderer-1";
    public static final String SERVER = "uuid:standin-server-1";
    /** The MainActivity the window shows. */
    public static MainActivity activity;

    private Started() {
    }

    /** Waits up to 30 s for check to hold (StartApp.await). */
    public static void await(Callable<Boolean> check) throws Exception {
        StartApp.await(check, 30);
    }

    public static AppSettings settings() {
        return ConfigManager.getInstance().getAppSettings();
    }

    /** MainActivity started as the start command starts it, once it has found the renderer and the music server. */
    public static MainActivity launch() throws Exception {
        activity = (MainActivity) StartApp.launch();
        PlayerController player = PlayerController.getInstance();
        await(() -> !player.getRendererListCached().isEmpty() && !player.getMediaServerList().isEmpty());
        return activity;
    }

    /**
     * Started, then the renderer chosen: the settings button, the player row, the renderer on its
     * list; its upgrade offer answered No (declineUpgrades).
     */
    public static MainActivity withRenderer() throws Exception {
        pick(launch(), StringResources.select_a_lumin, RendererListFragment.class, "Living Room");
        await(() -> RENDERER.equals(settings().subscribedRendererUUID));
        declineUpgrades();
        return activity;
    }

    /**
     * With the renderer, then the music library chosen: the settings button, the library row, the
     * library on its list; its upgrade offer answered No.
     */
    public static MainActivity withDevices() throws Exception {
        pick(withRenderer(), StringResources.select_a_music_library, MusicLibraryFragment.class, "Stand-in Library");
        await(() -> SERVER.equals(settings().getServerUUID()));
        declineUpgrades();
        return activity;
    }

    /**
     * The stand-ins' firmware is older than the app's latest: answers No to each upgrade offer
     * MainActivity shows, until the chosen devices' firmware has been checked (a library chosen
     * offline has none to check) and no offer is left.
     */
    public static void declineUpgrades() throws Exception {
        PlayerController player = PlayerController.getInstance();
        FragmentManager fm = activity.getSupportFragmentManager();
        for (int pass = 0; pass < 2; pass++) { // the second after what the first one's last round posted
            await(() -> {
                UpgradeDialog offer = (UpgradeDialog) fm.findFragmentByTag(UpgradeDialog.TAG);
                if (offer != null && offer.isResumed() && offer.noButton.isShown() && offer.noButton.getWidth() > 0) {
                    finger(offer.noButton, 50);
                }
                return player.getRendererControl().upgrade.getRecordVersionId() > 0
                        && (settings().getServerUUID() == null || settings().serverIsOfflineMode()
                        || player.getServerControl().upgrade.getRecordVersionId() > 0)
                        && fm.findFragmentByTag(UpgradeDialog.TAG) == null;
            });
        }
    }

    private static void pick(MainActivity activity, int row, Class<? extends Fragment> list, String device) throws Exception {
        tap(openSettings().requireView(), activity.getString(row));
        await(() -> page(list) != null);
        tap(page(list).requireView(), device);
    }

    /** Opens the settings panel with the browse page's settings button (closing it first when it is open); returns its root page. */
    public static SettingFragment openSettings() throws Exception {
        browse(activity);
        finger(activity.findViewById(ViewIds.iv_setting), 50);
        await(() -> page(SettingFragment.class) != null);
        return page(SettingFragment.class);
    }

    /** The page of this class that MainActivity shows, or null. */
    public static <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Opens the settings panel and there the renderer's options page (its row's option button). */
    public static void rendererOptions() throws Exception {
        options(0);
    }

    /** Opens the settings panel and there the music library's options page (its row's option button). */
    public static void libraryOptions() throws Exception {
        options(1);
    }

    private static void options(int row) throws Exception {
        List<View> found = new ArrayList<>();
        find(openSettings().requireView(), ViewIds.tv_option, found);
        finger(found.get(row), 50);
    }

    /** Swipes to the browse page and taps the tab of this sort; returns the page. */
    public static BrowseFragment tab(MainActivity activity, EBrowseSort sort) throws Exception {
        browse(activity);
        BrowseFragment page = browsePage();
        BrowseSortBar bar = page.sortBar;
        await(() -> bar.availableSorts.contains(sort));
        bar.recyclerView.scrollToPosition(bar.availableSorts.indexOf(sort));
        layout(bar.recyclerView);
        finger(((SortTabViewHolder) bar.recyclerView.findViewHolderForAdapterPosition(bar.availableSorts.indexOf(sort))).icon, 50);
        return page;
    }

    /** Closes the settings panel and swipes to the browse page. */
    private static void browse(MainActivity activity) {
        closeSettings(activity);
        if (activity.pager != null) { // a tablet shows its panes at once, with no pager
            swipeTo(activity, activity.pager.getAdapter().getCount() - 2);
        }
    }

    private static BrowseFragment browsePage() {
        return (BrowseFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(BrowseFragment.class::isInstance).findFirst().get();
    }

    /** Swipes to the queue page and returns it. */
    public static PlaylistFragment queuePage(MainActivity activity) throws Exception {
        closeSettings(activity);
        swipeTo(activity, 2);
        await(() -> page(PlaylistFragment.class) != null);
        return page(PlaylistFragment.class);
    }

    /** The queue page's save button, then the save dialog's row of this label, then the name typed on the page it opens and saved. */
    public static void saveAs(PlaylistFragment queue, int row, String name) throws Exception {
        finger(queue.saveButton, 50);
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(PlaylistSaveDialog.TAG) != null && fm.findFragmentByTag(PlaylistSaveDialog.TAG).isResumed());
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(PlaylistSaveDialog.TAG);
        tap(dialog.requireView(), activity.getString(row));
        name(dialog, name);
    }

    /** Types the name on the name page the dialog shows and taps its button. */
    public static void name(DialogFragment dialog, String name) throws Exception {
        FragmentManager fm = dialog.getChildFragmentManager();
        await(() -> fm.findFragmentById(ViewIds.fl_sub) instanceof PlaylistEditFragment && fm.findFragmentById(ViewIds.fl_sub).isResumed());
        PlaylistEditFragment editor = (PlaylistEditFragment) fm.findFragmentById(ViewIds.fl_sub);
        editor.inputField.setText(name);
        finger(editor.searchButton, 50);
    }

    /** Closes the settings panel, if it is open, with the back key: on a phone it covers the pages. */
    public static void closeSettings(MainActivity activity) {
        for (int i = 0; i < 5 && activity.settingView.getVisibility() == View.VISIBLE; i++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Swipes the pager a page at a time, as a finger does, until it shows the page at this position. */
    public static void swipeTo(MainActivity activity, int position) {
        for (int i = 0; i < 4 && activity.pager.getCurrentItem() != position; i++) {
            swipe(activity, position > activity.pager.getCurrentItem());
        }
        if (activity.pager.getCurrentItem() != position) {
            throw new AssertionError("the swipes left the pager at " + activity.pager.getCurrentItem() + ", not " + position);
        }
    }

    /** One swipe across the pager, right to left (to the next page) or left to right. */
    public static void swipe(MainActivity activity, boolean next) {
        ViewPager pager = activity.pager;
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float from = next ? 0.8f : 0.2f;
        move(pager, at[0] + pager.getWidth() * from, at[1] + pager.getHeight() / 2f, pager.getWidth() * (1 - 2 * from), 0);
        // the screen's frames, each of which draws the pager and so moves it on until it settles
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** A finger put down at (x, y) of view's window, moved by (dx, dy) in ten steps, and lifted. */
    private static void move(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = Math.min(step, 9) / 9f;
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * part, y + dy * part, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Drags the row at adapter position from by its handle (iv_drag) until it passes the row at
     * position to, and lets it go.
     */
    public static void drag(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView, target = list.findViewHolderForAdapterPosition(to).itemView;
        View handle = row.findViewById(ViewIds.iv_drag);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // a row dragged down passes the target once its bottom is below the target's, up once its top is above
        float dy = to > from ? target.getBottom() - row.getBottom() + 8 : target.getTop() - row.getTop() - 8;
        move(handle, at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f, 0, dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A finger on the view's centre as the screen shows it, once it shows, held millis: a down and
     * an up dispatched to the window on top there (windowAt), so that what shows there on top
     * takes the touch; a covered view, in its window or under a dialog, does not get it.
     */
    public static void finger(View view, long millis) throws Exception {
        if (!view.isShown() || view.getWidth() == 0) { // a dialog's button, before its window is laid out
            await(() -> view.isShown() && view.getWidth() > 0);
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = windowAt(x, y);
        window.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The root of the window that takes a touch at (x, y) of the screen: the topmost one shown
     * that holds the point, or that takes every touch (a dialog: focusable and touch-modal).
     */
    private static View windowAt(float x, float y) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            boolean inside = x >= at[0] && y >= at[1] && x < at[0] + root.getWidth() && y < at[1] + root.getHeight();
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
            if (root.isShown() && (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && (inside || modal)) {
                return root;
            }
        }
        throw new AssertionError("no window takes a touch at " + x + ", " + y);
    }

    /** Types text into the field and presses the keyboard's action key (Done, Search). */
    public static void type(TextView field, String text, int action) {
        field.setText(text);
        field.onEditorAction(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top: the last alert shown that still shows (an upgrade offer may show meanwhile). */
    public static AlertDialog dialog() throws Exception {
        AtomicReference<AlertDialog> shown = new AtomicReference<>();
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    shown.set((AlertDialog) dialog);
                }
            }
            return shown.get() != null;
        });
        return shown.get();
    }

    /** Closes the web page MainActivity shows (release notes, help) with its exit button, as a user does to go on. */
    public static void closeWebPage() throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(WebViewDialog.TAG) != null && fm.findFragmentByTag(WebViewDialog.TAG).isResumed());
        finger(((WebViewDialog) fm.findFragmentByTag(WebViewDialog.TAG)).exitButton, 50);
        await(() -> fm.findFragmentByTag(WebViewDialog.TAG) == null);
    }

    /** Answers yes (OK) to the dialog on top. */
    public static void confirm() throws Exception {
        finger(dialog().getButton(DialogInterface.BUTTON_POSITIVE), 50);
    }

    /** Taps the shown view with this id on the page on top. */
    public static void click(MainActivity activity, int id) throws Exception {
        finger(view(activity, id), 50);
    }

    /** The shown view with this id on the page on top (the last one in the window). */
    public static <T extends View> T view(MainActivity activity, int id) throws Exception {
        List<View> found = new ArrayList<>();
        await(() -> {
            found.clear();
            find(activity.getWindow().getDecorView(), id, found);
            return !found.isEmpty();
        });
        @SuppressWarnings("unchecked")
        T view = (T) found.get(found.size() - 1);
        return view;
    }

    /**
     * Taps the row showing this text on the page on top (the last one in the window), scrolling
     * the window's lists until it is shown.
     */
    public static void tap(MainActivity activity, String text) throws Exception {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(MainActivity activity, int label) throws Exception {
        tap(activity, activity.getString(label));
    }

    /** Taps the row showing this text under root: a page's view, or a dialog's. */
    public static void tap(View root, String text) throws Exception {
        finger(shown(root, text), 50);
    }

    /** Holds a finger on the row showing this text on the page on top until its hold acts (3 s). */
    public static void hold(MainActivity activity, int label) throws Exception {
        finger(shown(activity.getWindow().getDecorView(), activity.getString(label)), 3200);
    }

    /** The last view under root showing this text, once shown. */
    public static View shown(View root, String text) throws Exception {
        List<View> found = new ArrayList<>();
        await(() -> {
            found.clear();
            find(root, text, found);
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }

    /** The row of its list that holds view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Flips the switch of the row showing this label on the page on top. */
    public static void flip(MainActivity activity, int label) throws Exception {
        finger(row(shown(activity.getWindow().getDecorView(), activity.getString(label))).findViewById(ViewIds.sc_data), 50);
    }

    /** Taps a row of the browse list showing this text, as a finger does (the list takes touches). */
    public static void touch(MainActivity activity, String text) throws Exception {
        finger(row(shown(browsePage().requireView(), text)), 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Holds a finger on the row of the browse list showing this text; returns the options MainActivity shows. */
    public static BrowseItemDialog options(MainActivity activity, String text) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(BrowseItemDialog.TAG) == null);
        // the browse page's rows only: the player's pages may show the same title; held again, as
        // a user does, when the list's reload bound the row anew under the finger
        await(() -> {
            if (fm.findFragmentByTag(BrowseItemDialog.TAG) == null) {
                finger(row(shown(browsePage().requireView(), text)), 800);
            }
            return fm.findFragmentByTag(BrowseItemDialog.TAG) != null && fm.findFragmentByTag(BrowseItemDialog.TAG).isResumed();
        });
        return (BrowseItemDialog) fm.findFragmentByTag(BrowseItemDialog.TAG);
    }

    /**
     * Queues the albums of the music server's Albums folder as a user does (each one's options,
     * then Play later), and goes back to the server's root.
     */
    public static void queue(MainActivity activity, String... albums) throws Exception {
        tab(activity, EBrowseSort.UPNP);
        touch(activity, "Albums");
        for (String album : albums) {
            int before = queueIds().size();
            finger(options(activity, album).playLaterView, 50);
            await(() -> queueIds().size() > before);
        }
        // the page title's back arrow
        View up = browsePage().requireView().findViewById(ViewIds.iv_back);
        await(up::isShown);
        finger(up, 50);
        shown(browsePage().requireView(), "Untagged");
    }

    /** The renderer's queue as it lists it: queue ids in play order. */
    public static List<Integer> queueIds() {
        List<Integer> ids = new ArrayList<>();
        for (int id : LuminController.getInstance().getCurrentPlaylist()) {
            ids.add(id);
        }
        return ids;
    }

    /** The keys (titles) of the list the browse page shows. */
    public static List<String> listed(BrowseFragment page) {
        ItemBatch list = page.viewModel.listLive.getValue();
        return list == null ? List.of() : keys(list);
    }

    /** Starts a load with the callback it gets, and waits for the batch. */
    public static ItemBatch batch(Consumer<Consumer<ItemBatch>> load) throws Exception {
        AtomicReference<ItemBatch> got = new AtomicReference<>();
        load.accept(got::set);
        await(() -> got.get() != null);
        return got.get();
    }

    /** The keys (titles) of the batch's items, in order. */
    public static List<String> keys(ItemBatch batch) {
        List<String> keys = new ArrayList<>();
        for (MediaItem item : batch.items) {
            keys.add(item.key);
        }
        return keys;
    }

    /** Taps the choice under the heading on the page on top. */
    public static void choose(MainActivity activity, int heading, int choice) throws Exception {
        View row = row(shown(activity.getWindow().getDecorView(), activity.getString(heading)));
        RecyclerView list = (RecyclerView) row.getParent();
        int position = list.getChildAdapterPosition(row) + 1;
        list.scrollToPosition(position);
        layout(list);
        List<View> found = new ArrayList<>();
        find(list.findViewHolderForAdapterPosition(position).itemView, activity.getString(choice), found);
        finger(found.get(0), 50);
        // the choice is applied a moment after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static void find(View view, String text, List<View> found) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            // the last row showing the text, the list left where it is shown
            int last = -1;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                List<View> row = new ArrayList<>();
                list.scrollToPosition(i);
                layout(list);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    find(holder.itemView, text, row);
                }
                last = row.isEmpty() ? last : i;
            }
            if (last >= 0) {
                list.scrollToPosition(last);
                layout(list);
                find(list.findViewHolderForAdapterPosition(last).itemView, text, found);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
