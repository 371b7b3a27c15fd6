/*
 * Turns a decoded GIF drawable back into raw bytes by copying out the ByteBuffer that the
 * GifDrawable exposes, without re-encoding any frame.
 */
package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.ByteBuffer;

import com.bumptech.glide.util.ByteBufferUtil;

/**
 * Wraps the bytes of a {@link GifDrawable} in a {@link BytesResource}.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
        GifDrawable gifData = toTranscode.get();
        // The buffer is read as the drawable holds it, so the output is the GIF data itself, not a
        // rendered frame.
        ByteBuffer byteBuffer = gifData.getBuffer();
        // Unlike BitmapBytesTranscoder, this does not recycle the incoming resource.
        return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
