package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Album;
import com.drataro.upnpcontroller.manager.veltabex.models.AlbumsModel;

import l3.i_2;
import l3.t_2;

/**
 * Every call carries X-App-Id and X-User-Auth-Token; offset and limit select a page of the result.
 */
public interface VeltabexAlbumApi {
    @l3.f_2("album/search")
    j3.b_2<AlbumsModel> searchAlbums(@t_2("query") String query, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * Parameters are boxed types, so a caller may pass null for any of them.
     */
    @l3.f_2("album/getFeatured")
    j3.b_2<AlbumsModel> getFeaturedAlbums(@t_2("genre_id") Integer genreId, @t_2("type") String type, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    @l3.f_2("album/get")
    j3.b_2<Album> getAlbum(@t_2("album_id") String albumId, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);
}
