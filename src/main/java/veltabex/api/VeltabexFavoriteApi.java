package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.DynamicModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserItemsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserUpdateModel;

import java.util.List;

import l3.i_2;
import l3.o_2;
import l3.t_2;

public interface VeltabexFavoriteApi {
    /**
     * This shares favorite/create with the track and artist calls; the album_ids key selects what
     * is added.
     */
    @o_2("favorite/create")
    j3.b_2<Void> addFavoriteAlbums(@t_2("album_ids") String albumIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @l3.f_2("dynamic-tracks/get")
    j3.b_2<DynamicModel> getDynamicTracks(@t_2("type") String type, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * Track and artist ids are single Longs, while album ids are a String that may hold several
     * ids.
     */
    @o_2("favorite/create")
    j3.b_2<Void> addFavoriteTrack(@t_2("track_ids") Long trackIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @l3.f_2("favorite/getUserFavorites")
    j3.b_2<UserItemsModel> getUserFavorites(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("type") String type, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * This shares favorite/delete with the album and artist removals; the key sent decides what is
     * removed.
     */
    @o_2("favorite/delete")
    j3.b_2<Void> removeFavoriteTrack(@t_2("track_ids") Long trackIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    /**
     * Purchases and favorites both return UserItemsModel; type selects which kind of items comes
     * back.
     */
    @l3.f_2("purchase/getUserPurchases")
    j3.b_2<UserItemsModel> getUserPurchases(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("type") String type, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    @o_2("favorite/delete")
    j3.b_2<Void> removeFavoriteAlbums(@t_2("album_ids") String albumIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @o_2("favorite/delete")
    j3.b_2<Void> removeFavoriteArtist(@t_2("artist_ids") Long artistIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    /**
     * This returns a bare list, unlike the paged dynamic-tracks/get call.
     */
    @l3.f_2("dynamic-tracks/list")
    j3.b_2<List<DynamicModel>> getDynamicTrackList(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @l3.f_2("user/update")
    j3.b_2<UserUpdateModel> getUserUpdate(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);

    @o_2("favorite/create")
    j3.b_2<Void> addFavoriteArtist(@t_2("artist_ids") Long artistIds, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);
}
