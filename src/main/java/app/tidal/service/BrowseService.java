/*
 * Declares Retrofit endpoints for a two-level browse tree whose top path segment is chosen by the
 * caller. getGroups lists the groups under one name, getSubGroup fetches one of them, and the
 * other methods page through that subgroup's artists, playlists, tracks or albums. Every path
 * starts with the caller's group string rather than a fixed word.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface BrowseService {
    /**
     * The group string is percent-encoded into a single path segment, so a value containing a
     * slash cannot reach deeper paths. This call sends no offset or limit.
     */
    @GET("{group}")
    Call<List<Group>> getGroups(@Path("group") String Group,
                                           @Header("Authorization") String SsecToken,
                                           @Query("countryCode") String countryCode);

    /**
     * Unlike the list methods below, this one takes no paging parameters and returns a single
     * Group.
     */
    @GET("{group}/{subGroup}")
    Call<Group> getSubGroup(@Path("group") String Group,
                                  @Path("subGroup") String subGroup,
                                  @Header("Authorization") String SsecToken,
                                  @Query("countryCode") String countryCode);

    /**
     * The four list methods below share one shape: group and subGroup fill the path, and a null
     * offset or limit leaves that query parameter out.
     */
    @GET("{group}/{subGroup}/artists")
    Call<Artists> getSubGroupArtists(@Path("group") String Group,
                                    @Path("subGroup") String subGroup,
                                    @Header("Authorization") String SsecToken,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") Integer offset,
                                    @Query("limit") Integer limit);

    @GET("{group}/{subGroup}/playlists")
    Call<Playlists> getSubGroupPlaylists(@Path("group") String Group,
                                     @Path("subGroup") String subGroup,
                                     @Header("Authorization") String SsecToken,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") Integer offset,
                                     @Query("limit") Integer limit);

    @GET("{group}/{subGroup}/tracks")
    Call<Tracks> getSubGroupTracks(@Path("group") String Group,
                                        @Path("subGroup") String subGroup,
                                        @Header("Authorization") String SsecToken,
                                        @Query("countryCode") String countryCode,
                                        @Query("offset") Integer offset,
                                        @Query("limit") Integer limit);

    /**
     * Same shape as the methods above; only the last path segment and the response type differ.
     */
    @GET("{group}/{subGroup}/albums")
    Call<Albums> getSubGroupAlbums(@Path("group") String Group,
                                              @Path("subGroup") String subGroup,
                                              @Header("Authorization") String SsecToken,
                                              @Query("countryCode") String countryCode,
                                              @Query("offset") Integer offset,
                                              @Query("limit") Integer limit);
}
