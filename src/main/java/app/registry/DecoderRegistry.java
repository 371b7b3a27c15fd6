/*
 * Keeps an ordered list of class-to-ResourceEncoder pairs and looks one up by data class. get
 * scans in registration order. It returns the first entry whose class is the requested class or a
 * supertype of it, or null when none match. Both methods lock the instance.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.ResourceEncoder;

import java.util.ArrayList;
import java.util.List;

public class DecoderRegistry {
  public final List<DecoderEntry<?>> decoders = new ArrayList<>();

  public synchronized <Z> void register(
      @NonNull Class<Z> dataClass, @NonNull ResourceEncoder<Z> decoder) {
    decoders.add(new DecoderEntry<>(dataClass, decoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <Z> ResourceEncoder<Z> get(@NonNull Class<Z> dataClass) {
    int size = decoders.size();
    for (int i = 0; i < size; i++) {
      DecoderEntry<?> entry = decoders.get(i);
      if (entry.handles(dataClass)) {
        return (ResourceEncoder<Z>) entry.decoder;
      }
    }

    return null;
  }

  /**
   * Pairs a class with its ResourceEncoder. handles is true for an entry of Object.class asked
   * about String.class, but not the reverse.
   */
  public static final class DecoderEntry<T> {
    public final Class<T> dataClass;
    public final ResourceEncoder<T> decoder;

    public DecoderEntry(@NonNull Class<T> dataClass, @NonNull ResourceEncoder<T> decoder) {
      this.dataClass = dataClass;
      this.decoder = decoder;
    }

    public boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
