/*
 * A fast-scroll RecyclerView that adds two-finger pinch scaling and forwards touches to the item
 * holder under the finger. Every event is first offered to the pressed holder through
 * dispatchTouchToHolder. Pointer tracking then starts a pinch when a second finger lands, updates
 * scaleFactor and redraws on moves, and resets and reports when fingers lift or the gesture is
 * cancelled. Events the pinch does not consume pass to an optional touch listener and then to the
 * base view. Scroll state, the last drag time and scroll-bar visibility decide when an edge touch
 * belongs to the scroll bar rather than to a holder.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.data.BooleanCallback;
import app.resources.Dimens;
import app.ui2.BaseViewHolder;
import app.ui2.ScrollControlledRecyclerView;
import app.log.Logger;
import app.log.UiUtils;

public class ScalingRecyclerView extends FastScrollRecyclerView implements ScrollControlledRecyclerView {
    public interface OnScaleFinishListener {
        void onScaleFinished(float finalScale);
    }    

    public interface OnSizeChangeListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Square of the ratio of current to initial finger distance, clamped to [minScale, maxScale];
     * it returns to 1 when a pinch ends.
     */
    public float scaleFactor = 1.0f;
    /**
     * Finger distance measured when the pinch began; the ratio in ACTION_MOVE divides by it.
     */
    public double initialDistance = 1;
    /**
     * True from a qualifying second finger down until ACTION_UP or ACTION_CANCEL.
     */
    public boolean scaling = false;
    public boolean scalingEnabled = false;
    public float minScale = 0.55f;
    public float maxScale = 1.5f;
    /**
     * primaryPointerId is the first finger down; secondaryPointerId is the finger that started the
     * pinch.
     */
    public int primaryPointerId = MotionEvent.INVALID_POINTER_ID;
    public int secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
    public View.OnTouchListener touchListener;
    public BooleanCallback zoomingListener;
    public OnSizeChangeListener sizeChangeListener;
    public OnScaleFinishListener scaleFinishListener;

    public static final String TAG = ScalingRecyclerView.class.getName();

    /**
     * While true, both touch entry points return false, so this view neither intercepts nor
     * handles touches.
     */
    public boolean touchLocked;

    /**
     * Mirrors the latest scroll state; a non-idle state stops holders from being pressed and
     * cancels a press.
     */
    public int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    @Override
    public void setTouchLocked(boolean locked) {
        touchLocked = locked;
    }

    // Remembers that the scroll bar stays visible while auto-hide is off.
    @Override
    public void showScrollbar() {
        super.showScrollbar();
        if (!autoHideEnabled) {
            scrollBarShown = true;
        }
    }

    /**
     * Holder that received ACTION_DOWN; it gets the rest of the gesture until it is cancelled or
     * the finger leaves it.
     */
    public RecyclerView.ViewHolder pressedHolder;

    /**
     * elapsedRealtime of the last drag start; 0 means no drag has happened yet.
     */
    public long lastScrollTime = 0;

    // How long after a drag starts touches on the scroll bar are kept from the item holders.
    public final long scrollBarTimeout = 2500;

    public boolean scrollBarShown = false;

    /**
     * -1 until the first accepted setSpanCount, which then skips the offset calculation.
     */
    public int spanCount = -1;

    public final Context context;

    public boolean autoHideEnabled = true;

    public ScalingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public ScalingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The scale is applied after super.onDraw, so it affects only what is drawn on this canvas
        // afterwards; scaling by 1 leaves it unchanged.
        if (scaling) {
            canvas.scale(scaleFactor, scaleFactor);
        } else {
            canvas.scale(1.0f, 1.0f);
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (touchLocked) {
                return false;
            }
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());

            return false;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        scrollState = state;

        if (state == SCROLL_STATE_DRAGGING) {
            // The drag start time feeds the scroll-bar timeout in isInScrollBarArea.
            lastScrollTime = SystemClock.elapsedRealtime();
        }

        super.onScrollStateChanged(state);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (touchLocked) {
            return false;
        }

        // Holder forwarding runs for every event, including those the pinch code consumes below.
        dispatchTouchToHolder(event);

        // The mask drops the pointer-index bits, so secondary-finger actions match the POINTER
        // cases.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                primaryPointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_UP: {
                primaryPointerId = MotionEvent.INVALID_POINTER_ID;

                // The last finger lifting ends scaling, reports false, and consumes the event.
                if (this.scaling) {
                    this.scaling = false;

                    if (zoomingListener != null) {
                        zoomingListener.onResult(false);
                    }

                    return true;
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Extracts from the action bits the index of the finger that just went down.
                final int idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                final int pointerId = event.getPointerId(idx);
                // A pinch starts only for a finger other than the primary, while no pinch is
                // running and scaling is enabled.
                if ((pointerId != primaryPointerId) && (scaling == false) && scalingEnabled) {
                    secondaryPointerId = pointerId;
                    this.scaling = true;

                    // The holder pressed by the first finger gets a cancel so that it does not act
                    // on the pinch.
                    cancelHolderTouch(event);

                    try {
                        // If the primary pointer is missing, the index is -1 and getX throws; the
                        // exception is caught and initialDistance keeps its previous value.
                        final int i0 = event.findPointerIndex(primaryPointerId);

                        final float px0 = event.getX(i0);
                        final float py0 = event.getY(i0);
                        final float px1 = event.getX(idx);
                        final float py1 = event.getY(idx);
                        final float v0 = px1 - px0;
                        final float v1 = py1 - py0;

                        initialDistance = Math.sqrt(v0 * v0 + v1 * v1);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // The event is turned into a cancel and passed to the base view so that it
                    // ends any scroll it was tracking.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(event);

                    if (zoomingListener != null) {
                        zoomingListener.onResult(true);
                    }

                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int idx = event.findPointerIndex(primaryPointerId);
                // Moves without the primary pointer skip pinch handling.
                if (idx == -1) {
                    break;
                }

                final float px0 = event.getX(idx);
                final float py0 = event.getY(idx);

                if (this.scaling) {
                    if (secondaryPointerId != MotionEvent.INVALID_POINTER_ID) {
                        final int idx2 = event.findPointerIndex(secondaryPointerId);
                        final float px1 = event.getX(idx2);
                        final float py1 = event.getY(idx2);

                        float v0 = px1 - px0;
                        float v1 = py1 - py0;

                        final double distance = Math.sqrt(v0 * v0 + v1 * v1);

                        int per = (int) Math.round((distance / initialDistance) * 100);

                        // Example: fingers starting 200px apart and now 300px apart give 1.5²,
                        // which is 2.25, clamped to the default maxScale of 1.5; at 100px, 0.25 is
                        // raised to 0.55.
                        scaleFactor = ((float) (distance / initialDistance)) * ((float) (distance / initialDistance));
                        scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));

                        invalidate();
                    }
                    // During a pinch, every move is consumed, even after the second finger has
                    // lifted, so the list does not scroll.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                primaryPointerId = MotionEvent.INVALID_POINTER_ID;

                // A cancel during a pinch resets the scale, redraws, and reports false to the
                // zooming listener.
                if (this.scaling) {
                    this.secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                    scaleFactor = 1.0f;
                    this.scaling = false;

                    invalidate();

                    if (zoomingListener != null) {
                        zoomingListener.onResult(this.scaling);
                    }

                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(idx);

                if (pointerId == primaryPointerId) {
                    // When the primary finger lifts, the finger at the other of the first two
                    // indices becomes primary.
                    final int newIdx = idx == 0 ? 1 : 0;
                    primaryPointerId = event.getPointerId(newIdx);
                }

                if (this.scaling) {
                    // The final scale is reported before the reset; scaling stays true until
                    // ACTION_UP, and later moves change nothing because secondaryPointerId is
                    // invalid.
                    float lastScale = scaleFactor;
                    scaleFactor = 1.0f;
                    this.secondaryPointerId = MotionEvent.INVALID_POINTER_ID;

                    invalidate();

                    if (scaleFinishListener != null) {
                        scaleFinishListener.onScaleFinished(lastScale);
                    }

                    return true;
                }
                break;
            }
        }

        // Only events the pinch did not consume reach the listener; if it returns true, the base
        // handling is skipped.
        if (touchListener != null) {
            if (touchListener.onTouch(this, event)) {
                return true;
            }
        }

        try {
            // Exceptions from the base class are logged, and the event is reported as unhandled.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        return false;
    }

    // Forwards the touch to the item holder under the finger, unless it falls on the scroll bar.
    public final void dispatchTouchToHolder(MotionEvent event) {
        // A touch on the scroll bar is never forwarded, and any pressed holder is cancelled.
        if (isInScrollBarArea(event)) {
            if (pressedHolder != null) {
                cancelHolderTouch(event);
            }
            return;
        }

        // Converts the event to screen coordinates so that it can be compared with the holder
        // views' screen positions.
        Point loc = UiUtils.getScreenLocation(this);
        int x = loc.x + (int) event.getX();
        int y = loc.y + (int) event.getY();

        // The raw action is compared, so only the first finger's down matches; a secondary finger
        // down goes to the else branch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new press starts only while the list is idle, so a down that stops a fling presses
            // nothing.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                RecyclerView.ViewHolder holder = findHolderAt(x, y);
                pressedHolder = holder;

                if (pressedHolder instanceof View.OnTouchListener) {
                    ((View.OnTouchListener) pressedHolder).onTouch(this, event);
                }
            }
        } else {
            RecyclerView.ViewHolder holder = findHolderAt(x, y);
            if (pressedHolder instanceof View.OnTouchListener) {
                // When the finger leaves the pressed holder, the holder gets an ACTION_OUTSIDE
                // copy and is released; the original event stays unchanged.
                if (holder != pressedHolder) {
                    MotionEvent mv = MotionEvent.obtain(event);
                    mv.setAction(MotionEvent.ACTION_OUTSIDE);
                    ((View.OnTouchListener) pressedHolder).onTouch(this, mv);
                    mv.recycle();
                    pressedHolder = null;
                } else {
                    // Scrolling that starts while a holder is pressed cancels the press.
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        cancelHolderTouch(event);
                    } else {
                        ((View.OnTouchListener) pressedHolder).onTouch(this, event);
                    }
                }
            }
        }
    }

    /**
     * Only a holder that is an OnTouchListener gets the cancel copy and is cleared; any other
     * pressedHolder stays set.
     */
    public final void cancelHolderTouch(MotionEvent event) {
        if (pressedHolder instanceof View.OnTouchListener) {
            MotionEvent mv = MotionEvent.obtain(event);
            mv.setAction(MotionEvent.ACTION_CANCEL);
            ((View.OnTouchListener) pressedHolder).onTouch(this, mv);
            mv.recycle();
            pressedHolder = null;
        }
    }

    /**
     * Checks only the visible positions of a LinearLayoutManager, which includes
     * GridLayoutManager, and returns the first BaseViewHolder whose view contains the screen
     * point; other layout managers give null.
     */
    public final RecyclerView.ViewHolder findHolderAt(int x, int y) {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            int s = llm.findFirstVisibleItemPosition();
            int e = llm.findLastVisibleItemPosition();
            for (int i = s; i <= e; i++) {
                RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(i);
                if (holder instanceof BaseViewHolder) {
                    if (UiUtils.isPointInView(((BaseViewHolder) holder).view, x, y)) {
                        return holder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether the event falls on the scroll bar while it is shown permanently or shortly after a drag started.
     */
    public final boolean isInScrollBarArea(MotionEvent event) {
        int rcWidth = getMeasuredWidth();
        if (event == null || context == null || rcWidth <= 0) {
            return false;
        }

        // Unless the bar is shown permanently, edge touches count only within 2500 ms of the last
        // drag start: a drag at 10000 ms and a touch at 11500 ms are checked, while a touch at
        // 13000 ms is not.
        if (!scrollBarShown) {
            long now = SystemClock.elapsedRealtime();
            if (lastScrollTime == 0 || now - lastScrollTime > scrollBarTimeout) {
                return false;
            }
        }

        Resources res = context.getResources();
        if (res == null) {
            return false;
        }

        //스크롤바의 너비
        int hitSize = (int) res.getDimension(Dimens.scroll_bar_block_size);

        // Example: a width of 1080px and a hitSize of 48px make touches at x ≥ 1032 count as the
        // scroll bar.
        if (canScrollVertically(1) || canScrollVertically(-1)) {
            //스크롤을 시킬수 없는 경우에는 스크롤바는 보여지지 않으므로 터치 이벤트를 받지 않는다.
            return (int) event.getX() >= (rcWidth - hitSize);
        }

        return false;
    }

    @Override
    public void setAutoHideEnabled(boolean autoHideEnabled) {
        super.setAutoHideEnabled(autoHideEnabled);

        this.autoHideEnabled = autoHideEnabled;

        // This is set again only by showScrollbar() while auto-hide is off.
        scrollBarShown = false;
    }

    /**
     * Gates only the start of a pinch; a pinch already in progress continues when scaling is
     * disabled.
     */
    public void setEnable(boolean scalingEnabled) {
        this.scalingEnabled = scalingEnabled;
    }

    public boolean isScaling() {
        return this.scaling;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setOnScaleFinishListener(OnScaleFinishListener listener) {
        this.scaleFinishListener = listener;
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public void setOnZoomingListener(BooleanCallback listener) {
        this.zoomingListener = listener;
    }

    public void setSpanCount(int spanCount) {
        // Counts of zero or less are ignored.
        if (spanCount <= 0) {
            return;
        }

        if (this.spanCount != spanCount)
        {
            LayoutManager lm = getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                GridLayoutManager glm = (GridLayoutManager) lm;
                int pos = glm.findFirstVisibleItemPosition();

                // The offset stays 0 on the first call, when the previous count is -1.
                int offset = 0;
                if (this.spanCount > 0) {
                    {
                        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(pos);
                        if (holder instanceof BaseViewHolder) {
                            Point posLoc = UiUtils.getScreenLocation(((BaseViewHolder) holder).view);
                            Point myLoc = UiUtils.getScreenLocation(ScalingRecyclerView.this);
                            int diff = posLoc.y - myLoc.y;
                            // Scales the item's top offset by old/new columns: with a top 120px
                            // above the view, going from 3 to 4 columns gives -120*3/4 = -90;
                            // integer division truncates toward zero.
                            offset = (diff * this.spanCount) / spanCount;
                        }
                    }                    

                    int cpos = glm.findFirstCompletelyVisibleItemPosition();
                    // The first completely visible item is used instead when its scaled offset is
                    // smaller in magnitude.
                    if (cpos != pos) {
                        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(cpos);
                        if (holder instanceof BaseViewHolder) {
                            Point posLoc = UiUtils.getScreenLocation(((BaseViewHolder) holder).view);
                            Point myLoc = UiUtils.getScreenLocation(ScalingRecyclerView.this);
                            int diff = posLoc.y - myLoc.y;
                            int newOffset = (diff * this.spanCount) / spanCount;
                            if (Math.abs(newOffset) < Math.abs(offset)) {
                                pos = cpos;
                                offset = newOffset;
                            }
                        }
                    }
                }

                glm.setSpanCount(spanCount);

                // A position of -1, when nothing is visible, skips the scroll.
                if (pos >= 0) {
                    glm.scrollToPositionWithOffset(pos, offset);
                }
            }

            // The count is recorded even when the layout manager is not a grid.
            this.spanCount = spanCount;
        }
    }
}
