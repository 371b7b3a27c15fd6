/*
 * Static facade that passes every settings lookup, with its arguments unchanged, to SettingsStore
 * or TypedSettings and returns their result as is. The typed getters take a default plus lower and
 * upper bounds, and the six-argument overloads also pass mask and o straight through.
 */
package app.util;

public final class SettingsKt {
  public static final int getSettingsVersion() {
    return SettingsStore.a();
  }

  public static final int getIntSetting(String key, int defaultValue, int min, int max) {
    return TypedSettings.a(key, defaultValue, min, max);
  }

  public static final long getLongSetting(String key, long defaultValue, long min, long max) {
    return TypedSettings.b(key, defaultValue, min, max);
  }

  public static final String getStringSetting(String key) {
    return SettingsStore.b(key);
  }

  public static final boolean getBooleanSetting(String key, boolean defaultValue) {
    return TypedSettings.c(key, defaultValue);
  }

  public static int getIntSetting(String key, int defaultValue, int min, int max, int mask, Object o) {
    return TypedSettings.d(key, defaultValue, min, max, mask, o);
  }

  public static long getLongSetting(String key, long defaultValue, long min, long max, int mask, Object o) {
    return TypedSettings.e(key, defaultValue, min, max, mask, o);
  }
}
