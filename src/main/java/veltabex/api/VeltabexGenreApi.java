package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.GenresModel;

import l3.i_2;
import l3.t_2;

public interface VeltabexGenreApi {
    /**
     * Offset and limit page the genre list.
     */
    @l3.f_2("genre/list")
    j3.b_2<GenresModel> getGenres(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("offset") Integer offset, @t_2("limit") Integer limit);
}
