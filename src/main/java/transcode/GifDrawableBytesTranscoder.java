package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.transform.Options;

import bytes.BytesResource;

import engine.Resource;

import gif.GifDrawable;

import java.nio.ByteBuffer;

import util.ByteBufferUtil;

/**
 * Wraps the bytes of a {@link GifDrawable} in a {@link BytesResource}.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
        GifDrawable gifData = toTranscode.get();
        // The bytes come from the GIF's encoded buffer, so nothing is re-encoded and the source
        // resource is not recycled.
        ByteBuffer byteBuffer = gifData.getBuffer();
        return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
