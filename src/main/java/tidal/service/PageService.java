/*
 * Declares Retrofit endpoints for content addressed by a group path and an optional sub-group
 * path, both supplied by the caller. The same two segments select a whole page, one section of it,
 * or that section's artists, playlists, tracks or albums. No group names are fixed here; the
 * caller decides which page is fetched.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import java.util.List;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PageService {

    /**
     * The bare group URL is mapped to a list of Group, while the section call below maps to a
     * single Group.
     */
    @GET("{group}")
    Call<List<Group>> getPage(@Path("group") String group,
                              @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * Retrofit URL-encodes both path values, so a slash inside group or subGroup reaches the
     * server escaped rather than as a path separator.
     */
    @GET("{group}/{subGroup}")
    Call<Group> getPageSection(@Path("group") String group, @Path("subGroup") String subGroup,
                               @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * The four section listings share this parameter shape and differ only in the final path
     * segment and the result type. Null paging values are left out of the query.
     */
    @GET("{group}/{subGroup}/artists")
    Call<Artists> getSectionArtists(@Path("group") String group, @Path("subGroup") String subGroup,
                                    @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                    @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("{group}/{subGroup}/playlists")
    Call<Playlists> getSectionPlaylists(@Path("group") String group, @Path("subGroup") String subGroup,
                                        @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                        @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("{group}/{subGroup}/tracks")
    Call<Tracks> getSectionTracks(@Path("group") String group, @Path("subGroup") String subGroup,
                                  @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                  @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("{group}/{subGroup}/albums")
    Call<Albums> getSectionAlbums(@Path("group") String group, @Path("subGroup") String subGroup,
                                  @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                  @Query("offset") Integer offset, @Query("limit") Integer limit);
}
