/*
 * Encodes a decoded Bitmap into a byte array using the configured format and quality, then
 * releases the source resource so only the bytes remain.
 */
package transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.engine.Resource;

import java.io.ByteArrayOutputStream;

/**
 * A {@link ResourceTranscoder} that converts {@link Bitmap}s into byte arrays using
 * {@link Bitmap#compress(android.graphics.Bitmap.CompressFormat, int, java.io.OutputStream)}.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    public final Bitmap.CompressFormat compressFormat;
    public final int quality;

    /**
     * Defaults to JPEG at quality 100, the top of the 0 to 100 range Bitmap.compress accepts. JPEG
     * keeps no alpha channel.
     */
    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(@NonNull Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compression writes into an in-memory stream, so the whole encoded image is held in
        // memory before toByteArray copies it out.
        toTranscode.get().compress(compressFormat, quality, os);
        // The Bitmap resource is recycled once its bytes are written, so the caller must not use
        // toTranscode after this returns.
        toTranscode.recycle();
        return new BytesResource(os.toByteArray());
    }
}
