package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * Converts {@link android.graphics.drawable.Drawable}s to bytes by either converting the Drawable
 * to a {@link android.graphics.Bitmap} and then to a byte array using the given
 * {@link ResourceTranscoder} or by passing {@link GifDrawable}s to the given GIF transcoder.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    public final BitmapPool bitmapPool;
    public final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    public final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(@NonNull BitmapPool bitmapPool,
                                   @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                                   @NonNull ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The bitmap gets a new resource tied to the pool, so the bitmap transcoder can
            // recycle it into the pool when done.
            return bitmapTranscoder.transcode(BitmapResource.obtain(
                    ((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            // The original resource is passed on with only its type changed. The instanceof check
            // above is what makes castToGif valid.
            return gifTranscoder.transcode(castToGif(toTranscode), options);
        } else {
            // Any other drawable type has no conversion. Null follows the interface contract for
            // input that can't be transcoded.
            return null;
        }
    }

    /**
     * Callers must check the drawable type first, because no runtime check is made here.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static Resource<GifDrawable> castToGif(@NonNull Resource<Drawable> toCast) {
        // Unchecked cast; only valid when the resource holds a GifDrawable.
        return (Resource<GifDrawable>) (Resource) toCast;
    }
}
