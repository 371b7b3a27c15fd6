/*
 * A seek bar that responds only to gestures starting on or near its thumb. Touches elsewhere are
 * consumed and ignored, so tapping the track does not move the progress. thumbTouched records
 * whether the current gesture began on the thumb and decides whether each later event reaches the
 * base seek bar.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.log.Logger;

public class ThumbOnlySeekBar extends AppCompatSeekBar {
    public static final String TAG = ThumbOnlySeekBar.class.getName();

    public boolean thumbTouched;

    public ThumbOnlySeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbOnlySeekBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The hit area widens the thumb bounds by half the thumb width on each side and by the thumb
     * height below, with the top unchanged: bounds 100..140 × 0..40 become 80..160 × 0..80. Every
     * check is logged.
     */
    public final boolean isTouchOnThumb(MotionEvent event) {

        Rect rcThumb = getThumb().getBounds();

        Rect rcDetectSize = new Rect();

        int hWidth = rcThumb.width();
        int hHeight = rcThumb.height();

        rcDetectSize.left = rcThumb.left - (hWidth/2);
        rcDetectSize.right = rcThumb.right + (hWidth/2);
        rcDetectSize.bottom= rcThumb.bottom + hHeight;

        Logger.info(TAG, "rcDetectSize.left  = " +rcDetectSize.left+ " | rcDetectSize.right = " + rcDetectSize.right + " |  rcDetectSize.bottom = " + rcDetectSize.bottom + " | event.getX()= "+event.getX() + " | event.getY()= " + event.getY() + " | rcThumb  area = " +  rcDetectSize.contains((int)event.getX(),  (int)event.getY()));

        return rcDetectSize.contains((int)event.getX(),  (int)event.getY());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so multi-finger actions fall to the default case.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                if(isTouchOnThumb(event) == false){
                    thumbTouched = false;
                    // A down away from the thumb is consumed without reaching the base class, so
                    // the progress stays put.
                    return true;
                }

                thumbTouched = true;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                // The end of a gesture that did not start on the thumb is swallowed as well.
                if(thumbTouched == false)
                    return true;

                // The flag is reset before the end event is passed on, so the base seek bar
                // finishes its drag normally.
                thumbTouched = false;
                break;
            }

            default:{
                // Moves and other events are forwarded only while the gesture began on the thumb.
                if(thumbTouched == false)
                    return true;

                break;
            }

        }

        return super.onTouchEvent(event);
    }
}
