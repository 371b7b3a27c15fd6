package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.transform.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Same first-match rule as the encoder lookup: entries are in registration order and match when
 * the registered class is the requested class or a supertype of it.
 */
public class DecoderRegistry {
  public final List<DecoderEntry<?>> decoders = new ArrayList<>();

  public synchronized <Z> void register(
      @NonNull Class<Z> dataClass, @NonNull k_2<Z> decoder) {
    decoders.add(new DecoderEntry<>(dataClass, decoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <Z> k_2<Z> get(@NonNull Class<Z> dataClass) {
    // Returns null when no decoder matches, and the caller must handle that.
    int size = decoders.size();
    for (int i = 0; i < size; i++) {
      DecoderEntry<?> entry = decoders.get(i);
      if (entry.handles(dataClass)) {
        return (k_2<Z>) entry.decoder;
      }
    }

    return null;
  }

  public static final class DecoderEntry<T> {
    public final Class<T> dataClass;
    public final k_2<T> decoder;

    public DecoderEntry(@NonNull Class<T> dataClass, @NonNull k_2<T> decoder) {
      this.dataClass = dataClass;
      this.decoder = decoder;
    }

    public boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
