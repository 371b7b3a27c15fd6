package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import l3.f_2;
import l3.i_2;
import l3.s_2;
import l3.t_2;

public interface AlbumService {
    /**
     * Each path placeholder must match the string in its parameter annotation, for example
     * {albumId}. Renaming one side alone breaks the call. Offset and limit are Integer, so null
     * can be passed.
     */
    @f_2("albums/{albumId}/tracks")
    j3.b_2<Tracks> getAlbumTracks(@s_2("albumId") long albumId,
                                @i_2("Authorization") String SsecToken,
                                @t_2("countryCode") String countryCode,
                                @t_2("offset") Integer offset,
                                @t_2("limit") Integer limit);

    @f_2("albums/{albumId}/similar")
    j3.b_2<Albums> getSimilarAlbums(@s_2("albumId") long albumId,
                                  @i_2("Authorization") String SsecToken,
                                  @t_2("countryCode") String countryCode,
                                  @t_2("offset") Integer offset,
                                  @t_2("limit") Integer limit);
}
