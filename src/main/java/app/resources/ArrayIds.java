/*
 * Exposes the languages array id from the generated resource class.
 */
package app.resources;

public final class ArrayIds {
    public static final int languages = res.R.array.languages;
}
