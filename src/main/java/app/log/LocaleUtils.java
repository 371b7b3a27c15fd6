package app.log;

/**
 * The locale tags the app is translated into. Entry i belongs to entry i of the languages array
 * resource, which names each language in its own script.
 */
public final class LocaleUtils {
    private static final String ENGLISH = "en";

    /**
     * zh_TW and zh_CN carry a region; BaseActivity maps them to the Chinese locale constants.
     */
    private static final String[] SUPPORTED_LOCALE_TAGS = {ENGLISH, "de", "ja", "zh_TW", "zh_CN"};

    public static String[] getSupportedLocaleTags() {
        return SUPPORTED_LOCALE_TAGS.clone();
    }

    public static String getEnglishLocaleTag() {
        return ENGLISH;
    }
}
