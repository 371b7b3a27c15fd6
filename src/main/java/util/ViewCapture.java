package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

/**
 * Copies what a view shows into an image view (the pager's fake end pages show the real page at
 * the other end this way).
 */
public class ViewCapture {
    public static void capture(ImageView target, View source) {
        // A view that is not laid out yet has nothing to copy.
        if (target == null || source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(bitmap));
        target.setImageBitmap(bitmap);
    }
}
