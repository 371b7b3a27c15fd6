/*
 * Maps each combination of data, resource and transcode class to a list of classes. get returns
 * null for a combination that was never put.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

/**
 * A class for caching lookups of class lists for a given triple of classes.
 *
 * <p>Mutable read/write access to the cache is synchronized.
 */
public class ListPathCache {
  /**
   * One spare lookup key. get takes it with getAndSet(null), so two threads never mutate the same
   * key, and builds a new one if another thread holds it. It puts the key back after the lookup.
   */
  public final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();
  public final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

  @Nullable
  @SuppressWarnings("unchecked")
  public List<Class<?>> get(
      @NonNull Class<?> dataClass, @NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass) {
    MultiClassKey key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
    } else {
      key.set(dataClass, resourceClass, transcodeClass);
    }
    List<Class<?>> result;
    synchronized (cache) {
      result = cache.get(key);
    }
    reusableKey.set(key);
    return result;
  }

  public void put(
      @NonNull Class<?> dataClass, @NonNull Class<?> resourceClass, @NonNull Class<?> transcodeClass, @NonNull List<Class<?>> decodePaths) {
    synchronized (cache) {
      // A new key is stored because the reusable one is mutated by later lookups and would corrupt
      // the map.
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), decodePaths);
    }
  }
}
