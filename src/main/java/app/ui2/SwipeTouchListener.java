/*
 * Detects horizontal swipes on a view and reports them through onSwipeRight or onSwipeLeft, which
 * subclasses override. The constructor can register itself as the target view's touch listener.
 * onTouch keeps a dragging flag for the current gesture and passes every event to a
 * GestureDetector. The detector's FlingListener forwards flings to handleFling, which picks the
 * direction.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;
    public boolean dragging;
    public Context context;

    public SwipeTouchListener(Context context, View targetView) {
        gestureDetector = new GestureDetector(context, new FlingListener());
        if (targetView != null)
            targetView.setOnTouchListener(this);
        this.context = context;
    }

    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return handleFling(e1, e2, velocityX, velocityY);
        }
    }

    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        // Any exception is printed, and the fling is then reported as unhandled.
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only mostly horizontal flings count, and both distance and horizontal velocity must
            // exceed 100. For example, a 150 px rightward move with 40 px of vertical drift at 300
            // px/s calls onSwipeRight.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move arriving with no preceding down is preceded by a copy relabelled as
                // ACTION_DOWN, so the detector has a gesture start. The copy is recycled once it
                // is used.
                if (!dragging) {
                    MotionEvent eventCopy = MotionEvent.obtain(event);
                    eventCopy.setAction(MotionEvent.ACTION_DOWN);
                    gestureDetector.onTouchEvent(eventCopy);
                    eventCopy.recycle();
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // The detector's result is returned; because onDown returns true, downs are consumed and
        // the view keeps receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    // Meant to be overridden by subclasses.
    public void onSwipeRight() {
        throw null;
    }

    // Meant to be overridden by subclasses.
    public void onSwipeLeft() {
        throw null;
    }
}
