/*
 * Declares Retrofit search endpoints, one per result kind. Each sends the same free-text query,
 * session, country and paging parameters, and they differ only in the path and in the model the
 * response is mapped to.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Tracks
 * Playlists
 * Albums
 * Artists
 */

public interface SearchService {

    /**
     * Retrofit URL-encodes the query value, so user input with spaces or symbols can be passed as
     * is. A null query omits the parameter.
     */
    @GET("search/tracks")
    Call<Tracks> searchTracks(@Query("query") String query,
                              @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                              @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("search/playlists")
    Call<Playlists> searchPlaylists(@Query("query") String query,
                                    @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                    @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("search/albums")
    Call<Albums> searchAlbums(@Query("query") String query,
                              @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                              @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * To get several result kinds, the caller issues one call per endpoint; none of these combines
     * them.
     */
    @GET("search/artists")
    Call<Artists> searchArtists(@Query("query") String query,
                                @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                @Query("offset") Integer offset, @Query("limit") Integer limit);
}
