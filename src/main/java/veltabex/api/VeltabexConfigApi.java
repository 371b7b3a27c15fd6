package veltabex.api;

/**
 * Retrofit service of the Veltabex config server. ConfigApi answers without sending a request, so
 * it declares no endpoint.
 */
public interface VeltabexConfigApi {
}
