/*
 * Caches up to 100 strings and 100 floats by string key, evicting the oldest entries first and
 * discarding everything when the caller's generation number changes. A put under a new generation
 * clears both maps before storing. A get under the current generation moves a hit to the end of
 * insertion order, so the front of each map is always the least recently used entry. getInstance
 * lazily creates one instance that callers share.
 */
package app.ui2;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

// Small LRU caches whose entries are only valid for the generation they were stored under.
public class LruValueCache {
    public static LruValueCache instance;
    public final int maxSize = 100;
    /**
     * -1 means no valid generation; a get with a mismatched generation resets it to -1.
     */
    public int generation = -1;
    public final LinkedHashMap<String, String> stringValues = new LinkedHashMap<>();
    public final LinkedHashMap<String, Float> floatValues = new LinkedHashMap<>();

    public static LruValueCache getInstance() {
        if (instance == null) {
            instance = new LruValueCache();
        }
        return instance;
    }

    /**
     * Storing under a different generation first drops every cached string and float, so entries
     * from two generations never mix.
     */
    public void putString(String key, String value, int newGeneration) {
        if (newGeneration != generation) {
            stringValues.clear();
            floatValues.clear();
            generation = newGeneration;
        }
        // A value equal to its key is dropped rather than stored, because getString already
        // returns the key on a miss and so gives the same answer.
        if (TextUtils.equals(key, value)) {
            stringValues.remove(key);
        } else {
            // The pre-decrement allows at most 9 evictions per call (counter 10 becomes 9 down to
            // 1), each removing the first and so oldest entry.
            int safeCounter = 10;
            while (stringValues.size() >= maxSize && --safeCounter > 0) {
                String firstItem = stringValues.entrySet().iterator().next().getKey();
                stringValues.remove(firstItem);
            }
            stringValues.put(key, value);
        }
    }

    public void putFloat(String key, float value, int newGeneration) {
        if (newGeneration != generation) {
            stringValues.clear();
            floatValues.clear();
            generation = newGeneration;
        }
        int safeCounter = 10;
        while (floatValues.size() >= maxSize && --safeCounter > 0) {
            String firstItem = floatValues.entrySet().iterator().next().getKey();
            floatValues.remove(firstItem);
        }
        floatValues.put(key, value);
    }

    public String getString(String key, int requestedGeneration) {
        if (requestedGeneration == generation) {
            String value = stringValues.get(key);
            // Removing and re-adding a hit makes it the most recent entry.
            if (value != null) {
                stringValues.remove(key);
                stringValues.put(key, value);
            }
            return value != null ? value : key;
        } else {
            generation = -1;
            stringValues.clear();
            return key;
        }
    }

    public Float getFloat(String key, int requestedGeneration) {
        if (requestedGeneration == generation) {
            Float value = floatValues.get(key);
            if (value != null) {
                floatValues.remove(key);
                floatValues.put(key, value);
            }
            // Unlike getString, a miss returns null rather than the key.
            return value;
        } else {
            generation = -1;
            floatValues.clear();
            return null;
        }
    }
}
