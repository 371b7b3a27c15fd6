/*
 * Holds one fixed integer constant named for an auth configuration.
 */
package app.resources;

public final class AuthIds {
    public static final int auth_config = 2131820544;
}
