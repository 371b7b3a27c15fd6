/*
 * Declares Retrofit endpoints that search by free-text query: one mixed top-hits call and one call
 * per item kind. The query string is URL-encoded into its query parameter, so callers pass raw
 * text. Each call is paged by offset and limit.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TopHitsModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import retrofit2.Call;

public interface SearchService {
    /**
     * types is a single String, sent unchanged apart from URL encoding. A null types leaves that
     * parameter out.
     */
    @GET("search/top-hits")
    Call<TopHitsModel> searchTopHits(@Query("query") String query,
                                  @Query("types") String types,
                                  @Header("Authorization") String SsecToken,
                                  @Query("countryCode") String countryCode,
                                  @Query("offset") Integer offset,
                                  @Query("limit") Integer limit);

    /**
     * The four methods below differ only in path and response type, and each takes query first,
     * then the token.
     */
    @GET("search/tracks")
    Call<Tracks> searchTracks(@Query("query") String query,
                             @Header("Authorization") String SsecToken,
                             @Query("countryCode") String countryCode,
                             @Query("offset") Integer offset,
                             @Query("limit") Integer limit);

    @GET("search/albums")
    Call<Albums> searchAlbums(@Query("query") String query,
                             @Header("Authorization") String SsecToken,
                             @Query("countryCode") String countryCode,
                             @Query("offset") Integer offset,
                             @Query("limit") Integer limit);

    @GET("search/artists")
    Call<Artists> searchArtists(@Query("query") String query,
                               @Header("Authorization") String SsecToken,
                               @Query("countryCode") String countryCode,
                               @Query("offset") Integer offset,
                               @Query("limit") Integer limit);

    /**
     * Returns Playlists, the same type as the user playlist listing.
     */
    @GET("search/playlists")
    Call<Playlists> searchPlaylists(@Query("query") String query,
                               @Header("Authorization") String SsecToken,
                               @Query("countryCode") String countryCode,
                               @Query("offset") Integer offset,
                               @Query("limit") Integer limit);
}
