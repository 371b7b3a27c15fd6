package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import l3.f_2;
import l3.i_2;
import l3.s_2;
import l3.t_2;

public interface RecommendationService {
    /**
     * trackId is a long path value. Results come back as TrackItems and are paged by offset and
     * limit.
     */
    @f_2("tracks/{trackId}/recommendations")
    j3.b_2<TrackItems> getTrackRecommendations(@s_2("trackId") long trackId,
                                                  @i_2("Authorization") String SsecToken,
                                                  @t_2("countryCode") String countryCode,
                                                  @t_2("offset") Integer offset,
                                                  @t_2("limit") Integer limit);

}
