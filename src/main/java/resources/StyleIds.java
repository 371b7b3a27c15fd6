package resources;

/**
 * The themes BaseActivity chooses from, one per colour theme (app.data.Theme).
 */
public final class StyleIds {
    public static final int MagicLightTheme = res.R.style.MagicLightTheme;
    public static final int MagicDarkTheme = res.R.style.MagicDarkTheme;
    public static final int MagicWhiteTheme = res.R.style.MagicWhiteTheme;
    public static final int MagicBlackTheme = res.R.style.MagicBlackTheme;
    public static final int MagicAmberTheme = res.R.style.MagicAmberTheme;
}
