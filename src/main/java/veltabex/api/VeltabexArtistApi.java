package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Artist;
import com.drataro.upnpcontroller.manager.veltabex.models.ArtistsModel;

import l3.i_2;
import l3.t_2;

public interface VeltabexArtistApi {
    /**
     * artistId is a Long, unlike album ids, which are Strings; extra is sent unchanged.
     */
    @l3.f_2("artist/get")
    j3.b_2<Artist> getArtist(@t_2("artist_id") Long artistId, @t_2("extra") String extra, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * Offset and limit page the search results.
     */
    @l3.f_2("artist/search")
    j3.b_2<ArtistsModel> searchArtists(@t_2("query") String query, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);
}
