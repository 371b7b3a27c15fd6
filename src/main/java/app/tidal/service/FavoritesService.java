package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import l3.b_2;
import l3.c_2;
import l3.e_2;
import l3.f_2;
import l3.i_2;
import l3.o_2;
import l3.s_2;
import l3.t_2;

public interface FavoritesService {
    /**
     * This is the only call that takes the token alone: there is no userId and no countryCode.
     */
    @f_2("sessions")
    j3.b_2<UserInfo> getSession(
            @i_2("Authorization") String SsecToken
    );

    /**
     * The favorite and playlist list calls share one argument order: userId, order,
     * orderDirection, token, countryCode, offset, limit. Swapping two Strings still compiles but
     * sends the wrong values.
     */
    @f_2("users/{userId}/favorites/tracks")
    j3.b_2<TrackItems> getFavoriteTracks(
            @s_2("userId") int userId,
            @t_2("order") String order,
            @t_2("orderDirection") String orderDirection,
            @i_2("Authorization") String SsecToken,
            @t_2("countryCode") String countryCode,
            @t_2("offset") Integer offset,
            @t_2("limit") Integer limit
    );

    @f_2("users/{userId}/favorites/albums")
    j3.b_2<AlbumItems> getFavoriteAlbums(
            @s_2("userId") int userId,
            @t_2("order") String order,
            @t_2("orderDirection") String orderDirection,
            @i_2("Authorization") String SsecToken,
            @t_2("countryCode") String countryCode,
            @t_2("offset") Integer offset,
            @t_2("limit") Integer limit
    );

    @f_2("users/{userId}/favorites/artists")
    j3.b_2<ArtistItems> getFavoriteArtists(
            @s_2("userId") int userId,
            @t_2("order") String order,
            @t_2("orderDirection") String orderDirection,
            @i_2("Authorization") String SsecToken,
            @t_2("countryCode") String countryCode,
            @t_2("offset") Integer offset,
            @t_2("limit") Integer limit
    );

    /**
     * This path holds the user's own playlists, not favorites. It is the same path that
     * PlaylistService.createPlaylist posts to.
     */
    @f_2("users/{userId}/playlists")
    j3.b_2<Playlists> getUserPlaylists(
            @s_2("userId") int userId,
            @t_2("order") String order,
            @t_2("orderDirection") String orderDirection,
            @i_2("Authorization") String SsecToken,
            @t_2("countryCode") String countryCode,
            @t_2("offset") Integer offset,
            @t_2("limit") Integer limit
    );

    @f_2("users/{userId}/favorites/playlists")
    j3.b_2<PlaylistItems> getFavoritePlaylists(
            @s_2("userId") int userId,
            @t_2("order") String order,
            @t_2("orderDirection") String orderDirection,
            @i_2("Authorization") String SsecToken,
            @t_2("countryCode") String countryCode,
            @t_2("offset") Integer offset,
            @t_2("limit") Integer limit
    );

    /**
     * Each add call sends the id as a form field, while the matching remove call puts it in the
     * path. Track, album and artist ids are long; playlist ids are a String uuid.
     */
    @e_2
    @o_2("users/{userId}/favorites/tracks")
    j3.b_2<Void> addFavoriteTrack(@s_2("userId") int userId,
                                     @c_2("trackId") long trackId,
                                     @i_2("Authorization") String SsecToken,
                                     @t_2("countryCode") String countryCode);

    @b_2("users/{userId}/favorites/tracks/{trackId}")
    j3.b_2<Void> removeFavoriteTrack(@s_2("userId") int userId,
                                          @s_2("trackId") long trackId,
                                          @i_2("Authorization") String SsecToken,
                                          @t_2("countryCode") String countryCode);

    @e_2
    @o_2("users/{userId}/favorites/albums")
    j3.b_2<Void> addFavoriteAlbum(@s_2("userId") int userId,
                                          @c_2("albumId") long albumId,
                                          @i_2("Authorization") String SsecToken,
                                          @t_2("countryCode") String countryCode);

    @b_2("users/{userId}/favorites/albums/{albumId}")
    j3.b_2<Void> removeFavoriteAlbum(@s_2("userId") int userId,
                                           @s_2("albumId") long albumId,
                                           @i_2("Authorization") String SsecToken,
                                           @t_2("countryCode") String countryCode);

    @e_2
    @o_2("users/{userId}/favorites/artists")
    j3.b_2<Void> addFavoriteArtist(@s_2("userId") int userId,
                                           @c_2("artistId") long artistId,
                                           @i_2("Authorization") String SsecToken,
                                           @t_2("countryCode") String countryCode);

    @b_2("users/{userId}/favorites/artists/{artistId}")
    j3.b_2<Void> removeFavoriteArtist(@s_2("userId") int userId,
                                            @s_2("artistId") long artistId,
                                            @i_2("Authorization") String SsecToken,
                                            @t_2("countryCode") String countryCode);

    @e_2
    @o_2("users/{userId}/favorites/playlists")
    j3.b_2<Void> addFavoritePlaylist(@s_2("userId") int userId,
                                         @c_2("uuid") String uuid,
                                         @i_2("Authorization") String SsecToken,
                                         @t_2("countryCode") String countryCode);

    /**
     * The uuid fills a path segment, and its annotation string must match the {uuid} placeholder.
     */
    @b_2("users/{userId}/favorites/playlists/{uuid}")
    j3.b_2<Void> removeFavoritePlaylist(@s_2("userId") int userId,
                                              @s_2("uuid") String uuid,
                                              @i_2("Authorization") String SsecToken,
                                              @t_2("countryCode") String countryCode);
}
