package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TopHitsModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import l3.f_2;
import l3.i_2;
import l3.t_2;

public interface SearchService {
    /**
     * types is one query String naming the result kinds wanted. The remaining search calls share
     * the shape query, token, countryCode, offset, limit.
     */
    @f_2("search/top-hits")
    j3.b_2<TopHitsModel> searchTopHits(@t_2("query") String query,
                                  @t_2("types") String types,
                                  @i_2("Authorization") String SsecToken,
                                  @t_2("countryCode") String countryCode,
                                  @t_2("offset") Integer offset,
                                  @t_2("limit") Integer limit);

    /**
     * Each of these returns its own wrapper type (Tracks, Albums, Artists, Playlists), while
     * searchTopHits returns a TopHitsModel.
     */
    @f_2("search/tracks")
    j3.b_2<Tracks> searchTracks(@t_2("query") String query,
                             @i_2("Authorization") String SsecToken,
                             @t_2("countryCode") String countryCode,
                             @t_2("offset") Integer offset,
                             @t_2("limit") Integer limit);

    @f_2("search/albums")
    j3.b_2<Albums> searchAlbums(@t_2("query") String query,
                             @i_2("Authorization") String SsecToken,
                             @t_2("countryCode") String countryCode,
                             @t_2("offset") Integer offset,
                             @t_2("limit") Integer limit);

    @f_2("search/artists")
    j3.b_2<Artists> searchArtists(@t_2("query") String query,
                               @i_2("Authorization") String SsecToken,
                               @t_2("countryCode") String countryCode,
                               @t_2("offset") Integer offset,
                               @t_2("limit") Integer limit);

    @f_2("search/playlists")
    j3.b_2<Playlists> searchPlaylists(@t_2("query") String query,
                               @i_2("Authorization") String SsecToken,
                               @t_2("countryCode") String countryCode,
                               @t_2("offset") Integer offset,
                               @t_2("limit") Integer limit);
}
