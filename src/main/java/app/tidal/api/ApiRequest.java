/*
 * Declares a subclass of ConfigApi that adds no members of its own.
 */
package app.tidal.api;

import app.base.ConfigApi;

public class ApiRequest extends ConfigApi {
}
