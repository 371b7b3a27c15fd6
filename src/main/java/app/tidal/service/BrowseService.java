package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import java.util.List;

import l3.f_2;
import l3.i_2;
import l3.s_2;
import l3.t_2;

public interface BrowseService {
    /**
     * The caller's group string is the whole path, so it picks the top-level segment. This call
     * returns a List, while the others return one wrapper object.
     */
    @f_2("{group}")
    j3.b_2<List<Group>> getGroups(@s_2("group") String Group,
                                           @i_2("Authorization") String SsecToken,
                                           @t_2("countryCode") String countryCode);

    /**
     * The parameter is named Group like the model class. Only the annotation string "group" has to
     * match the {group} placeholder.
     */
    @f_2("{group}/{subGroup}")
    j3.b_2<Group> getSubGroup(@s_2("group") String Group,
                                  @s_2("subGroup") String subGroup,
                                  @i_2("Authorization") String SsecToken,
                                  @t_2("countryCode") String countryCode);

    /**
     * The four list calls below share one shape: group and subGroup path segments, then token,
     * countryCode, offset and limit. getGroups and getSubGroup take no paging values.
     */
    @f_2("{group}/{subGroup}/artists")
    j3.b_2<Artists> getSubGroupArtists(@s_2("group") String Group,
                                    @s_2("subGroup") String subGroup,
                                    @i_2("Authorization") String SsecToken,
                                    @t_2("countryCode") String countryCode,
                                    @t_2("offset") Integer offset,
                                    @t_2("limit") Integer limit);

    @f_2("{group}/{subGroup}/playlists")
    j3.b_2<Playlists> getSubGroupPlaylists(@s_2("group") String Group,
                                     @s_2("subGroup") String subGroup,
                                     @i_2("Authorization") String SsecToken,
                                     @t_2("countryCode") String countryCode,
                                     @t_2("offset") Integer offset,
                                     @t_2("limit") Integer limit);

    @f_2("{group}/{subGroup}/tracks")
    j3.b_2<Tracks> getSubGroupTracks(@s_2("group") String Group,
                                        @s_2("subGroup") String subGroup,
                                        @i_2("Authorization") String SsecToken,
                                        @t_2("countryCode") String countryCode,
                                        @t_2("offset") Integer offset,
                                        @t_2("limit") Integer limit);

    @f_2("{group}/{subGroup}/albums")
    j3.b_2<Albums> getSubGroupAlbums(@s_2("group") String Group,
                                              @s_2("subGroup") String subGroup,
                                              @i_2("Authorization") String SsecToken,
                                              @t_2("countryCode") String countryCode,
                                              @t_2("offset") Integer offset,
                                              @t_2("limit") Integer limit);
}
