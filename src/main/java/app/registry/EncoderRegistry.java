package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.transform.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are kept in registration order. Lookup returns the first entry whose class is the
 * requested class or a supertype of it, so an earlier, broader registration shadows later ones.
 */
public class EncoderRegistry {
  public final List<EncoderEntry<?>> entries = new ArrayList<>();

  public synchronized <T> void register(@NonNull Class<T> dataClass, @NonNull d_2<T> encoder) {
    entries.add(new EncoderEntry<>(dataClass, encoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <T> d_2<T> find(@NonNull Class<T> dataClass) {
    // First match wins. Returns null when nothing matches.
    for (EncoderEntry<?> entry : entries) {
      if (entry.handles(dataClass)) {
        return (d_2<T>) entry.encoder;
      }
    }

    return null;
  }

  public static final class EncoderEntry<T> {
    public final d_2<T> encoder;
    public final Class<T> dataClass;

    public EncoderEntry(@NonNull Class<T> dataClass, @NonNull d_2<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    public boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
