package tidal.service;

/**
 * Retrofit service of the config server. ConfigApi answers without sending a request, so it
 * declares no endpoint.
 */
public interface ConfigService {
}
