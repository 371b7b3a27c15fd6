/*
 * A text view that adds the subpixel and linear text paint flags, each enabled by default and
 * switchable through its own XML attribute. Construction stores the context, reads the attributes
 * and then applies the flags. Flags are only ORed in, never cleared.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import resources.StyleableIds;

public class LuminTextView extends AppCompatTextView {

    public final Context context;
    public boolean subPixel;
    public boolean linearDraw;

    public LuminTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Must be set before setAttributeSet, which obtains the theme through it.
        this.context = context;

        setAttributeSet(attrs);
        applyPaintFlags();
    }

    public LuminTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        setAttributeSet(attrs);
        applyPaintFlags();
    }

    @SuppressLint("PrivateResource")
    private void setAttributeSet(AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.LuminTextView, 0, 0);

        try {
            this.subPixel = ta.getBoolean(StyleableIds.LuminTextView_sub_pixel, true);
            this.linearDraw = ta.getBoolean(StyleableIds.LuminTextView_linear_draw, true);
        } finally {
            ta.recycle();
        }
    }

    public final void applyPaintFlags() {
        try {
            int paintFlags = getPaintFlags();
            int paintFlagsOriginal = paintFlags;

            if (subPixel) paintFlags |= Paint.SUBPIXEL_TEXT_FLAG;
            if (linearDraw) paintFlags |= Paint.LINEAR_TEXT_FLAG;

            // The paint is updated only when the enabled flags add something. A redraw is
            // requested only when there is text, since an empty view has nothing to redraw.
            if (paintFlagsOriginal != paintFlags) {
                setPaintFlags(paintFlags);
                if (getText().length() > 0) {
                    invalidate();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
