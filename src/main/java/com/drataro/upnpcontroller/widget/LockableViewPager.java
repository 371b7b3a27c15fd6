/*
 * A ViewPager with the same locking: setLocked(true) makes the intercept and touch handlers return
 * false before the superclass sees an event, which stops swiping between pages. Exceptions from
 * those handlers are logged and reported as not handled. Only the two-argument constructor is
 * provided.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;

@Deprecated
public class LockableViewPager extends ViewPager {

    public static final String TAG = LockableViewPager.class.getName();
    public boolean locked;

    public LockableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean newLockState) {
        locked = newLockState;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return !locked && super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return false;
        }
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
}
