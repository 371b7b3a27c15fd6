/*
 * Declares Retrofit endpoints for album-scoped lookups. Each method builds an unexecuted Call: the
 * album id fills the path, and the session, country and paging values go in the query string,
 * resolved against the Retrofit base URL.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AlbumService {


    /**
     * Passing null for offset or limit leaves that query parameter out of the URL.
     */
    @GET("albums/{albumId}/similar")
    Call<Albums> getSimilarAlbums(@Path("albumId") long albumId,
                                  @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                  @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("albums/{albumId}/tracks")
    Call<Tracks> getAlbumTracks(@Path("albumId") long albumId,
                                @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                @Query("offset") Integer offset, @Query("limit") Integer limit);

}
