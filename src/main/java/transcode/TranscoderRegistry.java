/*
 * Keeps an ordered list of registered transcoders and answers two lookups: which transcoder turns
 * a data class into a wanted resource class, and which output classes can satisfy that request.
 * Both lookups first short-circuit when the data class already fits the wanted class, then scan
 * entries in registration order. The three public methods synchronize on the registry instance.
 */
package transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all registered {@link ResourceTranscoder}s that are used to transcode between
 * different resources.
 */
public class TranscoderRegistry {
    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(@NonNull Class<Z> dataClass,
                                                                      @NonNull Class<R> resourceClass) {
        // Identity is checked before any entry. For example, asking for Object from a Bitmap
        // returns the identity transcoder even if a Bitmap-to-bytes entry exists.
        if (resourceClass.isAssignableFrom(dataClass)) {
            return (ResourceTranscoder<Z, R>) IdentityTranscoder.get();
        }
        // First match wins, so an earlier registration shadows any later one that handles the same
        // pair.
        for (Entry<?, ?> entry : entries) {
            if (entry.handles(dataClass, resourceClass)) {
                return (ResourceTranscoder<Z, R>) entry.transcoder;
            }
        }
        // A pair with no match throws here, whereas getTranscodeClasses returns an empty list for
        // it.
        throw new IllegalArgumentException("No transcoder registered to transcode from " + dataClass
                + " to " + resourceClass);
    }


    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(@NonNull Class<Z> dataClass,
                                                                  @NonNull Class<R> resourceClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        // Order matters here. We give transcoders that have been registered earlier priority.
        if (resourceClass.isAssignableFrom(dataClass)) {
            // Optimistically assume resourceClass - no value in using the identity transcoder.
            transcodeClasses.add(resourceClass);
            return transcodeClasses;
        }
        for (Entry<?, ?> entry : entries) {
            if (entry.handles(dataClass, resourceClass)) {
                // The contains check keeps a single copy when several matching transcoders produce
                // the same class, and the list stays in registration order.
                if (!transcodeClasses.contains((Class<R>) entry.transcodedClass)) {
                    transcodeClasses.add((Class<R>) entry.transcodedClass);
                }
            }
        }

        return transcodeClasses;
    }

    /**
     * Appends without replacing, so registering a pair twice keeps both entries and the first
     * stays in effect.
     */
    public synchronized <Z, R> void register(@NonNull Class<Z> dataClass, @NonNull Class<R> transcodedClass,
                                             @NonNull ResourceTranscoder<Z, R> transcoder) {
        entries.add(new Entry<>(dataClass, transcodedClass, transcoder));
    }

    public final List<Entry<?, ?>> entries = new ArrayList<>();

    public static final class Entry<Z, R> {
        public final Class<Z> dataClass;
        public final Class<R> transcodedClass;
        public final ResourceTranscoder<Z, R> transcoder;

        public Entry(@NonNull Class<Z> dataClass, @NonNull Class<R> transcodedClass,
                     @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.dataClass = dataClass;
            this.transcodedClass = transcodedClass;
            this.transcoder = transcoder;
        }

        /**
         * Matches when the requested data class is the registered one or a subtype, and the
         * registered output is the requested class or a subtype. For example, a Drawable-to-byte[]
         * entry handles a BitmapDrawable asked for as byte[].
         */
        public boolean handles(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass)
                    && resourceClass.isAssignableFrom(transcodedClass);
        }
    }
}
