package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Track;
import com.drataro.upnpcontroller.manager.veltabex.models.TracksModel;

import l3.i_2;
import l3.t_2;

public interface VeltabexTrackApi {
    @l3.f_2("track/search")
    j3.b_2<TracksModel> searchTracks(@t_2("query") String query, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);

    /**
     * This takes no offset or limit; trackId is boxed and may be passed as null.
     */
    @l3.f_2("track/get")
    j3.b_2<Track> getTrack(@t_2("track_id") Long trackId, @i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token);
}
