/*
 * Holds two fixed integer constants named for condensed typeface styles.
 */
package app.resources;

public final class FontIds {
    public static final int helv_condensed_regular = 2131296256;
    public static final int helvetica_condensed_bold = 2131296257;
}
