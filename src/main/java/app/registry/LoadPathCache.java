/*
 * Caches a LoadPath per data, resource and transcode class triple, and records failed lookups too.
 * put with null stores the shared EMPTY path, so load returns EMPTY (known to have none, tested
 * with isEmpty), which differs from null (never stored). Lookups reuse one MultiClassKey through
 * an AtomicReference so that each lookup avoids allocating a key, while put always stores a fresh
 * key.
 */
package app.registry;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import com.bumptech.glide.util.MultiClassKey;

public class LoadPathCache {
  /**
   * A placeholder path of Object classes with one DecodePath that holds an empty decoder list and
   * a UnitTranscoder.
   */
  public static final LoadPath<?, ?, ?> EMPTY =
      new LoadPath<>(Object.class, Object.class, Object.class, Collections.singletonList(new DecodePath<>(Object.class, Object.class, Object.class,
              Collections.emptyList(), new UnitTranscoder<>(), null)), null);
  public final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
  public final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

  @Nullable
  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> load(Class<Data> dataClass,
      Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
    MultiClassKey key = getKey(dataClass, resourceClass, transcodeClass);
    LoadPath<?, ?, ?> result;
    synchronized (cache) {
      result = cache.get(key);
    }
    // Returns the key for the next lookup. The map only read it, so mutating it later cannot
    // affect stored entries.
    reusableKey.set(key);
    return (LoadPath<Data, TResource, Transcode>) result;
  }

  public final MultiClassKey getKey(
      Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    MultiClassKey key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }

  public boolean isEmpty(@Nullable LoadPath<?, ?, ?> path) {
    return EMPTY.equals(path);
  }

  public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, @Nullable LoadPath<?, ?, ?> value) {
    synchronized (cache) {
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), value == null ? EMPTY : value);
    }
  }
}
