package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.history.AppSettings;
import app.player.PlayerController;
import app.resources.ViewIds;
import app.settings.ConfigManager;
import app.ui.BrowseFragment;
import app.ui.browse.SortTabViewHolder;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.view.MainActivity;
import com.drataro.upnpcontroller.widget.BrowseSortBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import start.StartApp;

/**
 * The app as the start command starts it, used as a user uses it: the settings panel opened with
 * the settings button, the renderer chosen on its list page, rows tapped by the text they show.
 */
public final class Started {
    public static final String RENDERER = "uuid:standin-renderer-1";

    private Started() {
    }

    /** MainActivity started, the settings panel opened and the stand-in renderer chosen there. */
    public static MainActivity withRenderer() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch();
        PlayerController player = PlayerController.getInstance();
        StartApp.await(() -> !player.getRendererListCached().isEmpty(), 30);
        finger(activity.findViewById(ViewIds.iv_setting), 50);
        // the settings root's renderer row (its first device row), then the renderer on the list page
        StartApp.await(() -> true, 1);
        List<View> rows = new ArrayList<>();
        find(activity.getWindow().getDecorView(), ViewIds.v_data_bk, rows);
        finger(rows.get(0), 50);
        tap(activity, player.getAlbumName(RENDERER));
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        StartApp.await(() -> RENDERER.equals(settings.getRendererUUID()), 10);
        // the user looks a few seconds at what the renderer shows before going on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        return activity;
    }

    /** Opens the settings panel and there the chosen renderer's options page (its row's option button). */
    public static void rendererOptions(MainActivity activity) throws Exception {
        closeSettings(activity);
        finger(activity.findViewById(ViewIds.iv_setting), 50);
        click(activity, ViewIds.tv_option);
    }

    /** Swipes to the browse page and taps the tab of this sort; returns the page. */
    public static BrowseFragment tab(MainActivity activity, EBrowseSort sort) throws Exception {
        closeSettings(activity);
        if (activity.pager != null) { // a tablet shows its panes at once, with no pager
            swipeTo(activity, activity.pager.getAdapter().getCount() - 2);
        }
        BrowseFragment page = browsePage(activity);
        BrowseSortBar bar = page.sortBar;
        StartApp.await(() -> bar.availableSorts.contains(sort), 10);
        bar.recyclerView.scrollToPosition(bar.availableSorts.indexOf(sort));
        layout(bar.recyclerView);
        finger(((SortTabViewHolder) bar.recyclerView.findViewHolderForAdapterPosition(bar.availableSorts.indexOf(sort))).icon, 50);
        return page;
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
            ViewPager pager = activity.pager;
            int[] at = new int[2];
            pager.getLocationInWindow(at);
            // right to left for a later page, left to right for an earlier one
            float from = position > pager.getCurrentItem() ? 0.8f : 0.2f, y = at[1] + pager.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            for (int step = 0; step <= 10; step++) {
                float x = at[0] + pager.getWidth() * (from + (0.5f - from) * step / 5);
                int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                pager.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // the screen's frames, each of which draws the pager and so moves it on until it settles
            for (int frame = 0; frame < 40; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                pager.computeScroll();
            }
        }
        if (activity.pager.getCurrentItem() != position) {
            throw new AssertionError("the swipes left the pager at " + activity.pager.getCurrentItem() + ", not " + position);
        }
    }

    /**
     * A finger on the view's centre as the window shows it, held millis: a down and an up
     * dispatched to its window's root (the activity's decor view, or a dialog's), so that what the
     * window shows there on top takes the touch; a covered view does not get it.
     */
    public static void finger(View view, long millis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BrowseFragment browsePage(MainActivity activity) {
        return (BrowseFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(BrowseFragment.class::isInstance).findFirst().get();
    }

    /** MainActivity's latest dialog, once shown. */
    public static AlertDialog dialog() throws Exception {
        StartApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the shown view with this id on the page on top. */
    public static void click(MainActivity activity, int id) throws Exception {
        finger(view(activity, id), 50);
    }

    /** The shown view with this id on the page on top (the last one in the window). */
    public static <T extends View> T view(MainActivity activity, int id) throws Exception {
        List<View> found = new ArrayList<>();
        StartApp.await(() -> {
            found.clear();
            find(activity.getWindow().getDecorView(), id, found);
            return !found.isEmpty();
        }, 10);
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

    /** Taps the row showing this text under root (a dialog's view, say). */
    public static void tap(View root, String text) throws Exception {
        finger(last(root, text), 50);
    }

    /** The last view of the window showing this text (that of the page on top), once shown. */
    private static View last(View root, String text) throws Exception {
        List<View> found = new ArrayList<>();
        StartApp.await(() -> {
            found.clear();
            find(root, text, found);
            return !found.isEmpty();
        }, 10);
        return found.get(found.size() - 1);
    }

    /** Taps a row of the browse list showing this text, as a finger does (the list takes touches). */
    public static void touch(MainActivity activity, String text) throws Exception {
        finger(activity, text, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Holds a finger on the row of the browse list showing this text until the press is a long one. */
    public static void press(MainActivity activity, String text) throws Exception {
        finger(activity, text, 800);
    }

    private static void finger(MainActivity activity, String text, long millis) throws Exception {
        // the browse page's rows only: the player's pages may show the same title
        View row = last(browsePage(activity).getView(), text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        finger(row, millis);
    }

    /** Taps the choice under the heading on the page on top. */
    public static void choose(MainActivity activity, int heading, int choice) throws Exception {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), activity.getString(heading), found);
        View row = found.get(found.size() - 1);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        int position = list.getChildAdapterPosition(row) + 1;
        list.scrollToPosition(position);
        layout(list);
        View choices = list.findViewHolderForAdapterPosition(position).itemView;
        found.clear();
        find(choices, activity.getString(choice), found);
        finger(found.get(0), 50);
        // the choice is applied a moment after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    public static void tap(MainActivity activity, int label) throws Exception {
        tap(activity, activity.getString(label));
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
