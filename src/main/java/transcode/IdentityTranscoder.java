package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * An {@link ResourceTranscoder} for converting any
 * {@link Resource} to itself.
 *
 * @param <Z> The type of {@link Resource} to be "transcoded".
 */
public class IdentityTranscoder<Z> implements ResourceTranscoder<Z, Z> {
    /**
     * One stateless instance serves every type, since transcode only hands back its argument.
     */
    public static final IdentityTranscoder<?> INSTANCE = new IdentityTranscoder<>();

    /**
     * Returns the singleton instance of {@link IdentityTranscoder}.
     *
     * @param <Z> The type of {@link Resource} to be "transcoded".
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Nullable
    @Override
    public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
        // The same resource object is returned, so nothing is copied or recycled.
        return toTranscode;
    }
}
