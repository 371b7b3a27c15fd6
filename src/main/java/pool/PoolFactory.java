/*
 * Builds androidx Pools.Pool instances that fall back to a factory when empty and run a reset hook
 * on release. Each pool made here is a ResettingPool wrapped around an inner pool. Its acquire
 * takes from the inner pool or creates a new object, and its release resets the object before
 * handing it back. Objects implementing Poolable also have their PoolState in-use flag set on
 * acquire and cleared on release. The list pools are synchronized and clear each list on release,
 * so callers get an empty list back.
 */
package pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class PoolFactory {
    /**
     * The shared resetter leaves objects untouched; because reset ignores its argument,
     * getNoopResetter can cast it to any Resetter<T>.
     */
    public static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(@NonNull final Object object) {}
    };

    /**
     * ResettingPool still toggles the in-use flag of Poolable objects, so the only thing left out
     * here is a reset step.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> wrapPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return PoolFactory.createPool(pool, factory, PoolFactory.getNoopResetter());
    }

    @NonNull
    public static <T> Pools.Pool<T> createPool(
                @NonNull final Pools.Pool<T> pool, @NonNull final Factory<T> factory, @NonNull final Resetter<T> resetter
    ) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    @NonNull
    public static <T> Resetter<T> getNoopResetter() {
        //noinspection unchecked
        return (Resetter<T>) NOOP_RESETTER;
    }

    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSynchronizedPool(final int maxPoolSize, @NonNull Factory<T> factory) {
        // Once maxPoolSize objects are idle in the synchronized pool, further releases are dropped
        // and left to the garbage collector.
        return PoolFactory.wrapPool(new Pools.SynchronizedPool<T>(maxPoolSize), factory);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        // Twenty is the most idle lists kept. More can be acquired at once; the extra lists are
        // created by the factory and dropped on release when the pool is full.
        return PoolFactory.createListPool(20);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(final int maximumPoolSize) {
        return PoolFactory.createPool(
                new Pools.SynchronizedPool<List<T>>(maximumPoolSize),
                new Factory<List<T>>() {
                    @Override
                    @NonNull
                    public List<T> create() {
                        return (List<T>) new ArrayList<T>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(@NonNull final List<T> object) {
                        // Clearing on release means a reused list never carries entries from its
                        // previous user.
                        object.clear();
                    }
                }
        );
    }

    /**
     * Decorator that adds object creation and reset around any inner pool; the fields are public
     * but are meant to be fixed by the constructor.
     */
    public static final class ResettingPool<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public ResettingPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            Pools.Pool<T> pool = this.pool;
            Factory<T> factory = this.factory;

            // The inner androidx pool returns null when it holds no idle object, and that is the
            // only case in which a new one is built.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                // The isLoggable check skips building the message string unless verbose logging is
                // enabled for this tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }

            if (result instanceof Poolable) {
                ((Poolable) result).getState().setInUse(true);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            Pools.Pool<T> pool = this.pool;
            Resetter<T> resetter = this.resetter;

            // The flag is cleared and the object reset before it enters the inner pool, so the
            // next acquire sees a clean object.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getState().setInUse(false);
            }
            resetter.reset(instance);
            // This returns false when the inner pool is full and the instance is discarded.
            // androidx SimplePool also throws IllegalStateException if the same instance is
            // released twice without an acquire in between.
            return pool.release(instance);
        }
    }

    public interface Poolable { @NonNull PoolState getState(); }

    public interface Resetter<T> { void reset(@NonNull T object); }

    public interface Factory<T> {
        T create();
    }
}
