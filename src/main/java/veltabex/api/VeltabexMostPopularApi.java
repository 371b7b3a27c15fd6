package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.MostPopularModel;

import l3.i_2;
import l3.t_2;

public interface VeltabexMostPopularApi {
    /**
     * This call takes no offset or limit; query is its only filter.
     */
    @l3.f_2("most-popular/get")
    j3.b_2<MostPopularModel> getMostPopular(@i_2("X-App-Id") String appId, @i_2("X-User-Auth-Token") String token, @t_2("query") String query);
}
