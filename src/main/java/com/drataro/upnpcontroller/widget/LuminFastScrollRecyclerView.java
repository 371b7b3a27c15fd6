/*
 * A fast-scroll recycler view that adds touch locking and a hit test for whether a screen point
 * falls on the scrollbar strip at the right edge. The thumb counts as touchable only in a short
 * window after a drag begins, tracked in onScrollStateChanged. The exception is when showScrollbar
 * was called with auto-hide off; then it stays touchable until setAutoHideEnabled runs again.
 * Locked events and superclass exceptions are answered with false, and exceptions are logged.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;
import app.log.UiUtils;
import app.resources.Dimens;
import ui.Lockable;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class LuminFastScrollRecyclerView extends FastScrollRecyclerView implements Lockable {

    public static final String TAG = LuminFastScrollRecyclerView.class.getName();
    /**
     * Length of the touchable window after a drag begins.
     */
    public final long revealDurationMs = 2500L;
    public final Context context;
    /**
     * 0 means no drag has happened yet, which keeps the strip untouchable.
     */
    public long lastScrollTime = 0L;
    public boolean autoHideEnabled = true;
    public boolean forceShowThumb = false;
    public boolean locked;

    public LuminFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public LuminFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
    }

    @Override
    public void setLocked(boolean newLockState) {
        locked = newLockState;
    }

    @Override
    public void showScrollbar() {
        super.showScrollbar();

        // Latches only with auto-hide off; with auto-hide on, the window from lastScrollTime
        // decides.
        if (!autoHideEnabled) {
            forceShowThumb = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        try {
            return !locked && super.onInterceptTouchEvent(e);
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
            return false;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            // Stamped when dragging starts, not on each scrolled frame, e.g. a drag beginning at
            // 10000 ms keeps the strip touchable until 12500 ms.
            lastScrollTime = SystemClock.elapsedRealtime();
        }

        super.onScrollStateChanged(state);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            return !locked && super.onTouchEvent(e);
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
            return false;
        }
    }

    /**
     * Only the x coordinate is tested: the strip is the rightmost scroll_bar_block_size pixels,
     * e.g. a view at screen x 100, 1080 wide, with a 48-pixel block accepts x of 1132 or more. The
     * result is false when the view is unmeasured, the window has passed, or the content can
     * scroll neither way.
     */
    public boolean isPointInScrollbar(int screenX, int screenY) {
        Point locationViewportScreen = UiUtils.getScreenLocation(this);

        int viewWidth = getMeasuredWidth();
        if (context == null || viewWidth <= 0) {
            return false;
        }

        // without a permanently shown thumb, it is only touchable shortly after a drag
        if (!forceShowThumb) {
            long now = SystemClock.elapsedRealtime();

            if ((lastScrollTime == 0L) || ((now - lastScrollTime) > revealDurationMs)) {
                return false;
            }
        }

        Resources res = context.getResources();
        if (res == null) {
            return false;
        }

        int widthDp = (int) res.getDimension(Dimens.scroll_bar_block_size);

        if (!canScrollVertically(1) && !canScrollVertically(-1)) {
            return false;
        }

        return screenX >= (locationViewportScreen.x + (viewWidth - widthDp));
    }

    /**
     * Adds the given view's screen position to the event's coordinates, so the event must be
     * relative to that view.
     */
    public boolean isTouchInScrollbar(View view, MotionEvent e) {
        if (view == null || e == null) {
            return false;
        }

        Point locationViewportScreen = UiUtils.getScreenLocation(view);
        return isPointInScrollbar(locationViewportScreen.x + (int) e.getX(), locationViewportScreen.y + (int) e.getY());
    }

    @Override
    public void setAutoHideEnabled(boolean newAutoHideEnabled) {
        super.setAutoHideEnabled(newAutoHideEnabled);

        // Clears the forced thumb; only the showScrollbar() override sets it again.
        autoHideEnabled = newAutoHideEnabled;
        forceShowThumb = false;
    }
}
