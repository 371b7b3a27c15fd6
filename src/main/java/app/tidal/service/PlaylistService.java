package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import l3.b_2;
import l3.c_2;
import l3.e_2;
import l3.f_2;
import l3.i_2;
import l3.o_2;
import l3.s_2;
import l3.t_2;

public interface PlaylistService {
    /**
     * order and orderDirection come before offset and limit here, unlike FavoritesService, where
     * they follow userId. Callers pass them positionally.
     */
    @f_2("playlists/{playlistId}/tracks")
    j3.b_2<Tracks> getPlaylistTracks(
            @s_2("playlistId") String playlistId,
            @i_2("Authorization") String SsecToken,
            @t_2("countryCode") String countryCode,
            @t_2("order") String order,
            @t_2("orderDirection") String orderDirection,
            @t_2("offset") Integer offset,
            @t_2("limit") Integer limit
    );

    /**
     * userId is an int here, while playlist ids throughout this interface are Strings. The form
     * field "title" is filled from the parameter called name.
     */
    @e_2
    @o_2("users/{userId}/playlists")
    j3.b_2<Playlist> createPlaylist(@s_2("userId") int userId,
                                           @c_2("title") String name,
                                           @c_2("description") String description,
                                           @i_2("Authorization") String SsecToken,
                                           @t_2("countryCode") String countryCode);

    @e_2
    @o_2("playlists/{playlistId}")
    j3.b_2<Void> updatePlaylist(@s_2("playlistId") String playlistId,
                                        @c_2("title") String name,
                                        @c_2("description") String description,
                                        @i_2("Authorization") String SsecToken,
                                        @t_2("countryCode") String countryCode);

    @b_2("playlists/{playlistId}")
    j3.b_2<Void> deletePlaylist(@s_2("playlistId") String playlistId,
                                        @i_2("Authorization") String SsecToken,
                                        @t_2("countryCode") String countryCode);

    /**
     * The etag goes out in the "If-None-Match" header. trackIds is one String, so any list of ids
     * must be joined by the caller before the call.
     */
    @e_2
    @o_2("playlists/{playlistId}/tracks")
    j3.b_2<Void> addPlaylistTracks(@s_2("playlistId") String playlistId,
                                @i_2("If-None-Match") String etag,
                                @c_2("trackIds") String trackIds,
                                @c_2("toIndex") Integer toIndex,
                                @i_2("Authorization") String SsecToken,
                                @t_2("countryCode") String countryCode);

    /**
     * indexs fills a single path segment, so all positions to remove travel in one String.
     */
    @b_2("playlists/{playlistId}/tracks/{indexs}")
    j3.b_2<Void> removePlaylistTrack(@s_2("playlistId") String playlistId,
                                              @i_2("If-None-Match") String etag,
                                              @s_2("indexs") String indexs,
                                              @i_2("Authorization") String SsecToken,
                                              @t_2("countryCode") String countryCode);

}
