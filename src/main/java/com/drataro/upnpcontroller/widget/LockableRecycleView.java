/*
 * A RecyclerView whose touch handling can be switched off through setLocked. While locked, both
 * handlers return false without reaching the superclass, so the list neither scrolls nor
 * intercepts, and its children still receive events. Any exception from the superclass handlers is
 * logged under TAG and treated as an unhandled event.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;

import ui.Lockable;

public class LockableRecycleView extends RecyclerView implements Lockable {

    public static final String TAG = LockableRecycleView.class.getName();
    public boolean locked;

    public LockableRecycleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableRecycleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLocked(boolean newLockState) {
        locked = newLockState;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The short-circuit keeps locked events away from the RecyclerView's own gesture
            // tracking.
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
