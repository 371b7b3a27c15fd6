package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Playlist;
import com.drataro.upnpcontroller.manager.veltabex.models.PlaylistsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserPlaylistsModel;

import l3.i_2;
import l3.o_2;
import l3.t_2;

/**
 * Writes use o_2 and reads use l3.f_2; every call needs the app id and user token.
 */
public interface VeltabexPlaylistApi {
    @l3.f_2("playlist/search")
    j3.b_2<PlaylistsModel> searchPlaylists(@t_2("query") String query, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * This uses the same playlist/update path as updatePlaylistTracks; only the name key is sent,
     * so the tracks are not touched.
     */
    @o_2("playlist/update")
    j3.b_2<Void> updatePlaylistName(@t_2("playlist_id") long playlistId, @t_2("name") String name, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    /**
     * trackIds is one String, so the caller must join several ids into it before the call.
     */
    @o_2("playlist/addTracks")
    j3.b_2<Void> addTracksToPlaylist(@t_2("playlist_id") long playlistId, @t_2("track_ids") String trackIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @l3.f_2("playlist/get")
    j3.b_2<Playlist> getPlaylist(@t_2("playlist_id") long playlistId, @t_2("extra") String extra, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    @l3.f_2("playlist/getUserPlaylists")
    j3.b_2<UserPlaylistsModel> getUserPlaylists(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * This is sent as playlist_track_ids, a different key from the track_ids used by addTracks and
     * update.
     */
    @o_2("playlist/deleteTracks")
    j3.b_2<Void> deletePlaylistTracks(@t_2("playlist_id") long playlistId, @t_2("playlist_track_ids") String playlistTrackIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @l3.f_2("playlist/getFeatured")
    j3.b_2<PlaylistsModel> getFeaturedPlaylists(@t_2("genre_id") Integer genreId, @t_2("type") String type, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * This shares playlist/update with updatePlaylistName; only the track_ids key is sent.
     */
    @o_2("playlist/update")
    j3.b_2<Void> updatePlaylistTracks(@t_2("playlist_id") long playlistId, @t_2("track_ids") String trackIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @o_2("playlist/delete")
    j3.b_2<Void> deletePlaylist(@t_2("playlist_id") long playlistId, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    /**
     * Unlike the other writes, this returns the created Playlist instead of Void.
     */
    @o_2("playlist/create")
    j3.b_2<Playlist> createPlaylist(@t_2("name") String name, @t_2("description") String description, @t_2("track_ids") String trackIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);
}
