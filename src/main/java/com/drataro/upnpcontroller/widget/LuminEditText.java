/*
 * An edit text whose paint gets the subpixel and linear text flags, each on unless an XML
 * attribute turns it off. The attributes are read first, then applyPaintFlags ORs the enabled
 * flags in. A flag set to false is simply not added, so one already on the paint stays on.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import resources.StyleableIds;

public class LuminEditText extends AppCompatEditText {

    public final Context context;
    public boolean subPixel;
    public boolean linearDraw;

    public LuminEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Assigned before setAttributeSet, which obtains the theme through this field.
        this.context = context;

        setAttributeSet(attrs);
        applyPaintFlags();
    }

    public LuminEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        setAttributeSet(attrs);
        applyPaintFlags();
    }

    @SuppressLint("PrivateResource")
    private void setAttributeSet(AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.LuminEditText, 0, 0);

        try {
            this.subPixel = ta.getBoolean(StyleableIds.LuminEditText_edit_sub_pixel, true);
            this.linearDraw = ta.getBoolean(StyleableIds.LuminEditText_edit_linear_draw, true);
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

            // The flags are set and a redraw is requested only when the value actually changed;
            // any exception is printed and swallowed.
            if (paintFlagsOriginal != paintFlags) {
                setPaintFlags(paintFlags);
                invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
