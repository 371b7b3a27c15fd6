package app.util;

/**
 * The process-wide settings: the system properties of the process, by name.
 */
public final class SettingsStore {
    /**
     * The settings version: the "settings.version" property, 1 when it is not set or not a number.
     */
    public static int a() {
        return TypedSettings.a("settings.version", 1, 1, Integer.MAX_VALUE);
    }

    /**
     * The named setting, or null when it is not set or may not be read.
     */
    public static String b(String key) {
        try {
            return System.getProperty(key);
        } catch (SecurityException e) {
            return null;
        }
    }
}
