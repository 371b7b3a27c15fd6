package app.resources;

/**
 * Drawable resource ids of the dark artwork shown whatever the colour theme.
 */
public final class DarkDrawableRes {
    public static final int dark_plex_big_logo_500 = res.R.drawable.dark_plex_big_logo_500;
    public static final int dark_tidal_connect_vertical_500 = res.R.drawable.dark_tidal_connect_vertical_500;
}
