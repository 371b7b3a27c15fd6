/*
 * Wraps the playlist endpoints of a Retrofit service proxy. Each request method asks checkCallback
 * first, then builds a Call with the shared appId and userToken and hands it to RetryCall for
 * delivery to the callback. Single-id and array variants convert their ids to comma-separated
 * strings and delegate to addTrackIds or deleteTracks. Those two methods then run the callback
 * check. The List variants join their ids with TextUtils.join and also require checkTrackIds to
 * pass.
 */
package app.api;

import android.text.TextUtils;

import com.drataro.upnpcontroller.manager.veltabex.models.Playlist;
import com.drataro.upnpcontroller.manager.veltabex.models.PlaylistsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserPlaylistsModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexPlaylistApi;

import retrofit2.Call;

import java.util.List;

public class PlaylistApi extends BaseApi {
    public final VeltabexPlaylistApi api;

    public PlaylistApi() {
        this.api = createApi(VeltabexPlaylistApi.class);
    }

    public void searchPlaylists(Integer typeFilter, String extra, Integer offset, Integer limit, ResultCallback<Result<PlaylistsModel>> callback) {
        if (checkCallback(callback)) {
            // Backed by the service's getFeaturedPlaylists, not its searchPlaylists; typeFilter
            // and extra go first, ahead of the credentials.
            Call<PlaylistsModel> call = api.getFeaturedPlaylists(typeFilter, extra, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void searchPlaylistsByTag(String searchText, Integer offset, Integer limit, ResultCallback<Result<PlaylistsModel>> callback) {
        if (checkCallback(callback)) {
            Call<PlaylistsModel> call = api.searchPlaylists(searchText, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void addTrack(long playlistId, long trackId, ResultCallback<Result<Void>> callback) {
        // Example: trackId 42 becomes "42", so a single add uses the same endpoint as a
        // comma-separated list.
        addTrackIds(playlistId, Long.toString(trackId), callback);
    }

    public void getPlaylistTracks(long playlistId, Integer offset, Integer limit, ResultCallback<Result<Playlist>> callback) {
        if (checkCallback(callback)) {
            // The fixed "tracks" string is sent with paging, in the same way ArtistApi sends
            // "albums".
            Call<Playlist> call = api.getPlaylist(playlistId, "tracks", appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void renamePlaylist(long playlistId, String name, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            // The name is forwarded unchanged; this method does not check for empty or null names.
            Call<Void> call = api.updatePlaylistName(playlistId, name, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void addTracks(long playlistId, List<Long> trackIds, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback) && checkTrackIds(trackIds, callback)) {
            // Example: trackIds [3, 7] join to "3,7". This calls updatePlaylistTracks, a different
            // endpoint from the addTracksToPlaylist used by addTrackIds.
            Call<Void> call = api.updatePlaylistTracks(playlistId, TextUtils.join(",", trackIds), appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    /**
     * pass comma delimited string
     */
    public void addTrackIds(long playlistId, String trackIds, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            // trackIds goes out as given; the string is not parsed or checked here.
            Call<Void> call = api.addTracksToPlaylist(playlistId, trackIds, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void deletePlaylist(long playlistId, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            Call<Void> call = api.deletePlaylist(playlistId, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getUserPlaylists(Integer offset, Integer limit, ResultCallback<Result<UserPlaylistsModel>> callback) {
        if (checkCallback(callback)) {
            Call<UserPlaylistsModel> call = api.getUserPlaylists(appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void deleteTrack(long playlistId, long trackId, ResultCallback<Result<Void>> callback) {
        // Example: trackId 42 becomes "42" and goes through deleteTracks, which runs the callback
        // check.
        deleteTracks(playlistId, Long.toString(trackId), callback);
    }

    /**
     * pass comma delimited string
     */
    public void deleteTracks(long playlistId, String trackIds, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            // trackIds is forwarded verbatim to deletePlaylistTracks.
            Call<Void> call = api.deletePlaylistTracks(playlistId, trackIds, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void createPlaylist(String name, String useDescription, List<Long> trackIds, ResultCallback<Result<Playlist>> callback) {
        if (checkCallback(callback) && checkTrackIds(trackIds, callback)) {
            // The ids are joined into one string like "3,7" and sent together with name and
            // description in a single create request.
            Call<Playlist> call = api.createPlaylist(name,
                    useDescription, TextUtils.join(",", trackIds), appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void addTracksByIds(long playlistId, long[] trackIds,
                                         ResultCallback<Result<Void>> callback) {
        // A null or empty array leaves stringIds null. No request is made and the callback is
        // never invoked.
        String stringIds = null;
        if (trackIds != null
                && trackIds.length > 0) {
            StringBuilder strings = new StringBuilder();
            for (long id : trackIds) {
                // The separator is skipped while the builder is empty. Example: {5, 9} builds "5",
                // then "5,9".
                strings.append(strings.length() == 0 ? "" : ",").append(id);
            }
            stringIds = strings.toString();
        }
        if (stringIds != null) {
            addTrackIds(playlistId, stringIds, callback);
        }
    }
}
