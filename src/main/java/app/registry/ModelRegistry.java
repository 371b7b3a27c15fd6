/*
 * Groups ModelLoaderFactory entries into named buckets and answers lookups in bucket order. names
 * holds the bucket order and buckets holds the entries of each. register appends to a bucket,
 * creating it at the end of the order if it is new, and reorder moves chosen buckets to the front.
 * getModelLoaders and getDataClasses walk buckets in that order and entries in registration order.
 * All public methods lock the instance.
 */
package app.registry;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelRegistry {
  public final List<String> names = new ArrayList<>();
  public final Map<String, List<ModelEntry<?, ?>>> buckets = new HashMap<>();

  public synchronized <T, R> void register(@NonNull String bucket, @NonNull ModelLoaderFactory<T,R> factory, @NonNull Class<T> modelClass, @NonNull Class<R> dataClass) {
    List<ModelEntry<?, ?>> entries = bucketFor(bucket);
    entries.add(new ModelEntry<>(modelClass, dataClass, factory));
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public synchronized <T, R> List<ModelLoaderFactory<T,R>> getModelLoaders(@NonNull Class<T> modelClass, @NonNull Class<R> dataClass) {
    List<ModelLoaderFactory<T,R>> result = new ArrayList<>();
    for (String bucket : names) {
      List<ModelEntry<?, ?>> entries = buckets.get(bucket);
      if (entries != null) {
        for (ModelEntry<?, ?> entry : entries) {
          if (entry.handles(modelClass, dataClass)) {
            result.add((ModelLoaderFactory<T,R>) entry.factory);
          }
        }
      }
    }
    return result;
  }

  /**
   * Listed buckets come first in the given order, then the rest in their previous order: names [a,
   * b, c] with bucketOrder [c, x] becomes [c, x, a, b]. A listed name with no bucket is kept and
   * skipped during lookups.
   */
  public synchronized void reorder(@NonNull List<String> bucketOrder) {
    List<String> copy = new ArrayList<>(names);
    names.clear();
    for (String bucket : bucketOrder) {
      names.add(bucket);
    }
    for (String bucket : copy) {
      if (!bucketOrder.contains(bucket)) {
        names.add(bucket);
      }
    }
  }

  @NonNull
  public final synchronized List<ModelEntry<?, ?>> bucketFor(@NonNull String bucket) {
    if (!names.contains(bucket)) {
      names.add(bucket);
    }
    List<ModelEntry<?, ?>> entries = buckets.get(bucket);
    if (entries == null) {
      entries = new ArrayList<>();
      buckets.put(bucket, entries);
    }
    return entries;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public synchronized <T,R> List<Class<R>> getDataClasses(@NonNull Class<T> modelClass, @NonNull Class<R> dataClass) {
    List<Class<R>> result = new ArrayList<>();
    for (String bucket : names) {
      List<ModelEntry<?, ?>> entries = buckets.get(bucket);
      if (entries != null) {
        for (ModelEntry<?,?> entry : entries) {
          // Each data class is added once, even if several entries produce it.
          if (entry.handles(modelClass, dataClass) && !result.contains(entry.dataClass)) {
            result.add((Class<R>) entry.dataClass);
          }
        }
      }
    }
    return result;
  }


  public static class ModelEntry<T,R> {
    public final Class<T> modelClass;
    public final Class<R> dataClass;
    public final ModelLoaderFactory<T,R> factory;

    public ModelEntry(@NonNull Class<T> modelClass, @NonNull Class<R> dataClass, ModelLoaderFactory<T,R> factory) {
      this.modelClass = modelClass;
      this.dataClass = dataClass;
      this.factory = factory;
    }

    /**
     * Matches when the requested model class is the entry's class or a subtype, and the entry's
     * data class is the requested one or a subtype. So an (Object, InputStream) entry handles a
     * request for (String, Object).
     */
    public boolean handles(@NonNull Class<?> modelClass, @NonNull Class<?> dataClass) {
      return this.modelClass.isAssignableFrom(modelClass) && dataClass.isAssignableFrom(this.dataClass);
    }
  }
}
