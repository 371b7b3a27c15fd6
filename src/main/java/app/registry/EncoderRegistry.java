/*
 * Ordered registry of Encoder instances keyed by data class, with registration and lookup
 * synchronized on the instance. find returns the first registered encoder whose class equals or is
 * a supertype of the requested class. An entry for a broad type registered early therefore shadows
 * later, more specific ones. null means no match.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;
import java.util.List;

public class EncoderRegistry {
  public final List<EncoderEntry<?>> entries = new ArrayList<>();

  public synchronized <T> void register(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
    entries.add(new EncoderEntry<>(dataClass, encoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <T> Encoder<T> find(@NonNull Class<T> dataClass) {
    for (EncoderEntry<?> entry : entries) {
      if (entry.handles(dataClass)) {
        return (Encoder<T>) entry.encoder;
      }
    }

    return null;
  }

  public static final class EncoderEntry<T> {
    public final Encoder<T> encoder;
    public final Class<T> dataClass;

    public EncoderEntry(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    public boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
