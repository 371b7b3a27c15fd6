/*
 * Builds StaticLayout text layouts and sets up window insets in a way that works across Android
 * releases, choosing a path from Build.VERSION.SDK_INT on each call and keeping no state.
 */
package app.log;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;

public class LayoutCompat {
    /**
     * Below API 23 the constructor is used, and from 23 on the Builder. Builder.setLineSpacing
     * takes (add, mult), the reverse of the constructor's (mult, add), so the two arguments swap
     * places there. A null alignment is passed to the constructor as is, but leaves the Builder's
     * default in place.
     */
    public static StaticLayout createStaticLayout(CharSequence charSequence, TextPaint textPaint, int width, Layout.Alignment alignment, float spacingMult, float spacingAdd, boolean includePad) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new StaticLayout(charSequence, textPaint, width, alignment, spacingMult, spacingAdd, includePad);
        }
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(charSequence, 0, charSequence.length(), textPaint, width);
        if (alignment != null) {
            builder = builder.setAlignment(alignment);
        }
        return builder.setLineSpacing(spacingAdd, spacingMult).setIncludePad(includePad).build();
    }

    public static void configureWindow(@NonNull Window window) {
        // API 30 and up lay content out behind the system bars; older releases set soft input mode
        // SOFT_INPUT_ADJUST_RESIZE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
