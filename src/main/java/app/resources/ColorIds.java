package app.resources;

/**
 * Colour resource ids used directly rather than through a theme attribute.
 */
public final class ColorIds {
    public static final int edit_text_cursor_color = res.R.color.edit_text_cursor_color;
    public static final int time_circle_color = res.R.color.time_circle_color;
}
