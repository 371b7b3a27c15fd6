/*
 * Declares Retrofit endpoints for an artist's top tracks, albums and related artists. Each is
 * addressed by the numeric artist id in the path and paged with offset and limit.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface ArtistService {
    @GET("artists/{artistId}/toptracks")
    Call<Tracks> getArtistTopTracks(@Path("artistId") long artistId,
                                    @Header("Authorization") String SsecToken,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") Integer offset,
                                    @Query("limit") Integer limit);

    /**
     * Unlike its neighbours, this method takes a filter query before the Authorization header.
     * Java passes arguments by position, so callers must follow this order, and swapping the two
     * adjacent Strings would not be caught at compile time. A null filter is left out of the URL.
     */
    @GET("artists/{artistId}/albums")
    Call<Albums> getArtistAlbums(@Path("artistId") long artistId,
                                           @Query("filter") String filter,
                                           @Header("Authorization") String SsecToken,
                                           @Query("countryCode") String countryCode,
                                           @Query("offset") Integer offset,
                                           @Query("limit") Integer limit);

    /**
     * The token is sent as the whole Authorization header value, exactly as given, with nothing
     * added in front of it.
     */
    @GET("artists/{artistId}/related")
    Call<Artists> getRelatedArtists(@Path("artistId") long artistId,
                                          @Header("Authorization") String SsecToken,
                                          @Query("countryCode") String countryCode,
                                          @Query("offset") Integer offset,
                                          @Query("limit") Integer limit);
}
