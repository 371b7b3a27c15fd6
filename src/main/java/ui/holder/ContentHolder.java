/*
 * Renders one menu row from a MenuItem. The row shows text, colors chosen from the item's checked
 * or dismiss-on-tap state, a trailing arrow icon, and a divider that is hidden on the last row. An
 * item with a primary action runs it on a plain click. An item with only a secondary action runs
 * it after the row is held down for holdDelay milliseconds: a touch listener posts m_hideTask on a
 * main-looper Handler and removes it on release. Each bind records the position and bumps
 * m_bindCount, so a delayed task from an earlier binding does nothing once the holder is rebound.
 * m_pressed limits the held action to one run per press.
 */
package ui.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.log.Logger;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.MenuItem;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class ContentHolder extends BaseViewHolder<Object> {

    private final static String TAG = ContentHolder.class.getName();

    /**
     * Hold time in milliseconds before the secondary action fires, so the finger must stay down
     * three seconds.
     */
    private final long holdDelay = 3000;
    private final TextView m_tvContent;
    private final ImageView m_ivNextIcon;
    private final View m_vDivider;

    private final Context m_context;

    /**
     * Cleared on each ACTION_DOWN and set once the held action has run, so runIfCurrent fires at
     * most once per press.
     */
    private boolean m_pressed;
    private int m_position;
    /**
     * Bumped on every bind; a posted task compares the value it captured against this to detect
     * that the holder now shows other data.
     */
    private int m_bindCount;
    /**
     * Created lazily on the first ACTION_DOWN on the main looper; until then it is null, which
     * cancelPendingHide tolerates.
     */
    private Handler m_handler;
    /**
     * Rebuilt on each bind that takes the secondary-action branch; the same reference is posted
     * and later removed, since removeCallbacks matches by reference.
     */
    private Runnable m_hideTask;

    /**
     * Builds holders with the content-row layout, passing the stored context to each.
     */
    public static class Factory implements MovableItemAdapter.ViewHolderFactory<ContentHolder> {
        private final Context m_context;
        public Factory(Context context) {
            m_context = context;
        }
        @Override
        public ContentHolder createViewHolder(ViewGroup parent) {
            return new ContentHolder(m_context, parent, LayoutRes.view_holder_content);
        }
    }

    public ContentHolder(@NonNull Context context, @NonNull ViewGroup parent, int id) {
        super(context, parent, id);
        m_context = context;
        m_tvContent = view.findViewById(ViewIds.tv_data);
        m_ivNextIcon = view.findViewById(ViewIds.iv_next_icon);
        m_vDivider = view.findViewById(ViewIds.v_divider);
    }

    @Override
    public void bind(Object object, int position) {
        m_position = position;
        // Pre-increment makes bindId equal the new counter value; a task captured at 3 is ignored
        // after the next bind raises the counter to 4.
        final int bindId = ++m_bindCount;
        // Non-MenuItem data is treated like a disabled item and falls into the hidden branch
        // below.
        final MenuItem item = object instanceof MenuItem ? (MenuItem) object : null;
        if (item != null && item.isEnabled()) {
            // region ui
            if (item.hasIcon()) {
                // The icon value goes to setText(int), which treats it as a resource id, so the
                // text comes from that resource instead of the title.
                m_tvContent.setText(item.getIconRes());
            } else {
                m_tvContent.setText(item.getTitle());
            }
            // Checked takes priority over dismiss-on-tap; in every branch the arrow is tinted with
            // the default color of the text's state list so icon and text match.
            if (item.isChecked()) {
                m_tvContent.setBackgroundColor(UiUtils.resolveColorAttr(m_context, AttributeIds.settingSelectedCellColor));
                final ColorStateList colorStateList = UiUtils.resolveColorStateList(m_context, AttributeIds.settingRadioTextFontColor);
                m_tvContent.setTextColor(colorStateList);
                m_ivNextIcon.setBackgroundColor(UiUtils.resolveColorAttr(m_context, AttributeIds.settingSelectedCellColor));
                m_ivNextIcon.setColorFilter(colorStateList.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (item.isDismissOnTap()) {
                m_tvContent.setBackgroundResource(UiUtils.resolveResourceId(m_context, AttributeIds.itemClickableCellColorBk));
                final ColorStateList colorStateList = UiUtils.resolveColorStateList(m_context, AttributeIds.settingClickableCellTextColor);
                m_tvContent.setTextColor(colorStateList);
                m_ivNextIcon.setBackgroundResource(UiUtils.resolveResourceId(m_context, AttributeIds.itemClickableCellColorBk));
                m_ivNextIcon.setColorFilter(colorStateList.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                m_tvContent.setBackgroundResource(UiUtils.resolveResourceId(m_context, AttributeIds.itemCellColorBk));
                final ColorStateList colorStateList = UiUtils.resolveColorStateList(m_context, AttributeIds.settingCellTextColor);
                m_tvContent.setTextColor(colorStateList);
                m_ivNextIcon.setBackgroundResource(UiUtils.resolveResourceId(m_context, AttributeIds.itemCellColorBk));
                m_ivNextIcon.setColorFilter(colorStateList.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
            }
            // The arrow appears for items that either dismiss on tap or keep the menu open.
            m_ivNextIcon.setVisibility(item.isDismissOnTap() || item.isKeepOpen() ? View.VISIBLE : View.GONE);
            m_tvContent.setVisibility(View.VISIBLE);
            // endregion

            // region action
            final Runnable action = item.getAction();
            final Runnable startAction = item.getSecondaryAction();
            // The primary action wins over the secondary one; the touch listener is removed so
            // taps reach the click listener.
            if (action != null) {
                view.setOnTouchListener(null);
                view.setOnClickListener(view -> {
                    action.run();
                });
            } else if (startAction != null) {
                // Removes any task posted for the previous binding before m_hideTask is replaced;
                // once the reference changes, that older task can no longer be removed.
                cancelPendingHide();
                this.m_hideTask = () -> {
                    runIfCurrent(position, bindId, startAction);
                };
                // The view stays clickable so it keeps receiving touches, but the touch listener
                // consumes DOWN and UP itself instead of a click listener.
                view.setOnClickListener(null);
                view.setClickable(true);
                view.setOnTouchListener(m_touchListener);
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }
            // endregion

            // region divider
            int itemCount = adapter != null ? adapter.getItemCount() : -1;
            m_vDivider.setVisibility(itemCount > 0 && position == itemCount - 1 ? View.GONE : View.VISIBLE);
            // endregion

        } else {
            // Disabled or foreign rows hide every child and drop both listeners, so a recycled row
            // cannot run the previous item's action.
            m_tvContent.setVisibility(View.GONE);
            m_ivNextIcon.setVisibility(View.GONE);
            m_vDivider.setVisibility(View.GONE);
            view.setOnClickListener(null);
            view.setOnTouchListener(null);
            view.setClickable(false);
        }
    }

    private final View.OnTouchListener m_touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Returning true claims the gesture so the later UP or CANCEL events arrive here
                // and can cancel the timer.
                case MotionEvent.ACTION_DOWN: {
                    if (m_handler == null) {
                        m_handler = new Handler(Looper.getMainLooper());
                    }
                    // 清除上一次的狀態
                    cancelPendingHide();
                    // 開始計時
                    m_handler.postDelayed(m_hideTask, holdDelay);
                    v.setPressed(true);
                    // Resets the once-per-press flag for this new press.
                    m_pressed = false;
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // Any end of the gesture removes the pending task, so releasing before holdDelay
                // elapses runs nothing.
                case MotionEvent.ACTION_OUTSIDE: {
                    cancelPendingHide();

                    v.setPressed(false);
                    return true;
                }
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }
    };

    /**
     * Removes the posted task only when both the task and the handler exist; any exception is
     * logged, not rethrown.
     */
    private void cancelPendingHide() {
        // 安全刪除 Handler 任務
        try {
            if (m_hideTask != null && m_handler != null) {
                m_handler.removeCallbacks(m_hideTask);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Runs the action only if it has not run this press and the holder still shows the binding it
     * was created for. A task bound at position 2 with count 5 is skipped after a rebind to count
     * 6.
     */
    private void runIfCurrent(int boundPosition, int boundCount, Runnable action) {
        if (!m_pressed && m_position == boundPosition && m_bindCount == boundCount) {
            action.run();
            m_pressed = true;
        }
    }

}
