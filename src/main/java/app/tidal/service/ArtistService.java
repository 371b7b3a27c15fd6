package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import l3.f_2;
import l3.i_2;
import l3.s_2;
import l3.t_2;

public interface ArtistService {
    /**
     * Every call here takes a numeric long artistId in the path, plus token, countryCode, offset
     * and limit.
     */
    @f_2("artists/{artistId}/toptracks")
    j3.b_2<Tracks> getArtistTopTracks(@s_2("artistId") long artistId,
                                    @i_2("Authorization") String SsecToken,
                                    @t_2("countryCode") String countryCode,
                                    @t_2("offset") Integer offset,
                                    @t_2("limit") Integer limit);

    /**
     * Unlike the other artist calls, this one also sends a "filter" query value, passed through
     * exactly as the caller gives it.
     */
    @f_2("artists/{artistId}/albums")
    j3.b_2<Albums> getArtistAlbums(@s_2("artistId") long artistId,
                                           @t_2("filter") String filter,
                                           @i_2("Authorization") String SsecToken,
                                           @t_2("countryCode") String countryCode,
                                           @t_2("offset") Integer offset,
                                           @t_2("limit") Integer limit);

    @f_2("artists/{artistId}/related")
    j3.b_2<Artists> getRelatedArtists(@s_2("artistId") long artistId,
                                          @i_2("Authorization") String SsecToken,
                                          @t_2("countryCode") String countryCode,
                                          @t_2("offset") Integer offset,
                                          @t_2("limit") Integer limit);
}
