package app.util;

/**
 * Typed reads of SettingsStore. A missing setting gives the default; a setting outside its range
 * or of the wrong form is an error.
 */
public final class TypedSettings {
    /** Mask bit of d and e: the minimum was not passed and is 1. */
    private static final int DEFAULT_MIN = 4;
    /** Mask bit of d and e: the maximum was not passed and is the type's maximum. */
    private static final int DEFAULT_MAX = 8;

    public static int a(String key, int defaultValue, int min, int max) {
        return (int) b(key, defaultValue, min, max);
    }

    public static long b(String key, long defaultValue, long min, long max) {
        String value = SettingsStore.b(key);
        if (value == null) {
            return defaultValue;
        }
        long parsed;
        try {
            parsed = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Setting '" + key + "' has unrecognized value '" + value + "'");
        }
        if (parsed < min || parsed > max) {
            throw new IllegalStateException("Setting '" + key + "' should be in range " + min + ".." + max
                    + ", but is '" + parsed + "'");
        }
        return parsed;
    }

    public static boolean c(String key, boolean defaultValue) {
        String value = SettingsStore.b(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static int d(String key, int defaultValue, int min, int max, int mask, Object unused) {
        if ((mask & DEFAULT_MIN) != 0) {
            min = 1;
        }
        if ((mask & DEFAULT_MAX) != 0) {
            max = Integer.MAX_VALUE;
        }
        return a(key, defaultValue, min, max);
    }

    public static long e(String key, long defaultValue, long min, long max, int mask, Object unused) {
        if ((mask & DEFAULT_MIN) != 0) {
            min = 1;
        }
        if ((mask & DEFAULT_MAX) != 0) {
            max = Long.MAX_VALUE;
        }
        return b(key, defaultValue, min, max);
    }
}
