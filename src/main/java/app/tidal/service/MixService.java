package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Mix;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import java.util.List;

import l3.f_2;
import l3.i_2;
import l3.s_2;
import l3.t_2;

public interface MixService {
    /**
     * Neither mix call takes offset or limit. mixId is a String, unlike the numeric ids used for
     * albums, artists and tracks.
     */
    @f_2("mixes/daily/track")
    j3.b_2<List<Mix>> getDailyMixes(@i_2("Authorization") String SsecToken,
                                   @t_2("countryCode") String countryCode);

    @f_2("mixes/{mixId}/items")
    j3.b_2<TrackItems> getMixItems(@s_2("mixId") String mixId,
                                     @i_2("Authorization") String SsecToken,
                                     @t_2("countryCode") String countryCode);
}
