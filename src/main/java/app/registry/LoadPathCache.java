package app.registry;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import f.i_2;
import f.s_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import transcode.g_2;

import y.j_2;

public class LoadPathCache {
  /**
   * Stored for triples that have no path, so a cached "no path" differs from a triple never looked
   * up, which returns null.
   */
  public static final s_2<?, ?, ?> EMPTY =
      new s_2<>(Object.class, Object.class, Object.class, Collections.singletonList(new i_2<>(Object.class, Object.class, Object.class,
              Collections.emptyList(), new g_2<>(), null)), null);
  public final ArrayMap<j_2, s_2<?, ?, ?>> cache = new ArrayMap<>();
  public final AtomicReference<j_2> reusableKey = new AtomicReference<>();

  @Nullable
  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> s_2<Data, TResource, Transcode> load(Class<Data> dataClass,
      Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
    j_2 key = getKey(dataClass, resourceClass, transcodeClass);
    s_2<?, ?, ?> result;
    synchronized (cache) {
      result = cache.get(key);
    }
    // Hands the key back for reuse by the next lookup. Map entries are stored under their own
    // keys, so later mutation of this one leaves them intact.
    reusableKey.set(key);
    return (s_2<Data, TResource, Transcode>) result;
  }

  public final j_2 getKey(
      Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    j_2 key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new j_2();
    }
    key.a(dataClass, resourceClass, transcodeClass);
    return key;
  }

  public boolean isEmpty(@Nullable s_2<?, ?, ?> path) {
    return EMPTY.equals(path);
  }

  public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, @Nullable s_2<?, ?, ?> value) {
    synchronized (cache) {
      // Always builds a new key, never the reusable one, which later lookups rewrite. A null value
      // is stored as EMPTY.
      cache.put(new j_2(dataClass, resourceClass, transcodeClass), value == null ? EMPTY : value);
    }
  }
}
