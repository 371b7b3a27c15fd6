package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for transcoding from one type of resource to another.
 *
 * @param <Z> The type of {@link Resource} this transcoder can transcode.
 * @param <R> The type of {@link Resource} this transcoder will produce.
 */
public interface ResourceTranscoder<Z, R> {
    /**
     * Transcodes the given {@link Resource}.
     *
     * @param toTranscode The resource to transcode.
     * @param options     Additional configuration for this call.
     *
     * @return The transcoded resource, or null if it can't be transcoded.
     */
    @Nullable
    Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options);
}
