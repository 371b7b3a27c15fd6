/*
 * Adapts remote music APIs to the MediaLoader browsing contract. loadItemChildren sends each
 * ContentRequest, by source and type, to one API call, and the asynchronous reply lands in a
 * handler that maps the model through TidalMapper into an ItemBatch for the caller's callback.
 * Write operations end by calling notifyResultListeners with a request naming the changed list, so
 * views showing it can reload. Playlist track edits need an etag; when none is given, a one-item
 * page fetch supplies it before the edit runs. retryLoad drives login, and inherited fields shared
 * across calls hold the user id (selectedIndex), the last mix count (retryCount) and the login
 * attempt counter (offset).
 */
package app.media2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import app.data.BooleanCallback;
import app.data.IntCallback;
import app.data.ResultCallback;
import app.data.Result;

import app.library.model.Album2;
import app.library.model.AlbumListRequest;
import app.library.model.ArtistRequest;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.MixRequest;
import app.library.model.PlaylistFilterRequest;

import app.history.AppSettings;
import app.settings.ConfigManager;
import app.player.PlayerController;

import app.base.AlbumApi;
import app.base.ArtistApi;
import app.base.ConfigApi;
import app.base.MixApi;
import app.base.PlaylistApi;
import app.base.PlaylistWriteApi;
import app.base.SearchApi;
import app.base.TrackItemsApi;
import app.base.UserApi;

import java.util.ArrayList;

/**
 * Lazily created singleton. Reply handlers are static when they only need the callback, and
 * instance methods when they touch loader state or notify listeners.
 */
public class LocalService extends MediaLoader {

    /**
     * Set by getInstance on first use; it is public and non-final, so assigning it elsewhere
     * changes the object every later getInstance call returns.
     */
    public static LocalService instance;
    /**
     * Builds the sections of one group for a GENERAL request that has a region but no type; the
     * original request is passed along so the mapper can build child requests from it.
     */
    public static void onGroupLoaded(ResultCallback callback, ContentRequest request, Result result) {
        callback.onResult(TidalMapper.groupSections((Group) result.value, request));
    }
    /**
     * This handler and the next three back the typed GENERAL lists; each casts result.value to the
     * model its API call returns, so the handler must match the call it was paired with in
     * loadItemChildren.
     */
    public static void onGeneralAlbumsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapAlbums((Albums) result.value));
    }
    public static void onGeneralArtistsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapArtists((Artists) result.value));
    }
    public static void onGeneralPlaylistsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.playlistsPage((Playlists) result.value));
    }
    public static void onGeneralTracksLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapTracks((Tracks) result.value));
    }
    /**
     * The options carry explicitAllowed, which loadItemChildren set to true before the
     * favorite-albums request.
     */
    public static void onFavoriteAlbumsLoaded(ResultCallback callback, TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.albumItemsPage(options, (AlbumItems) result.value));
    }
    /**
     * The request asked for a single item (offset 0, limit 1), so the count comes from the
     * reported total rather than the list size; a reply reporting a total of 42 yields 42, and a
     * null value or null total yields -1.
     */
    public static void onTrackCountLoaded(IntCallback callback, Result result) {
        callback.onResult(result.value != null && ((Tracks) result.value).getTotalNumberOfItems() != null
                ? ((Tracks) result.value).getTotalNumberOfItems() : -1);
    }
    /**
     * The outcome is not checked: the USER_FAVORITES request with an empty id is sent even when
     * the removal did not succeed, so favorite views reload and show the server's state.
     */
    private void onRemoveFavoriteDone(Result result) {
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES));
    }
    /**
     * Narrows the notification to USER_PLAYLIST so only the user's own playlist list reloads after
     * a delete.
     */
    private void onPlaylistDeleted(Result result) {
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES).setType(ContentRequest.ListType.USER_PLAYLIST));
    }
    /**
     * Second step of removeTracks when no etag was known. The etag read from the one-item fetch is
     * passed back into removeTracks, which now takes the removal branch; a null etag reports false
     * instead of fetching again, so this cannot loop.
     */
    private void onRemoveTracksEtagLoaded(String playlistId, ArrayList trackIds, BooleanCallback callback, Result result) {
        String etag = TidalMapper.etagOf(result);
        if (etag != null) removeTracks(playlistId, etag, trackIds, callback);
        else if (callback != null) callback.onResult(false);
    }
    /**
     * The playlist's view is notified whether or not the removal succeeded, and the callback then
     * receives result.done as the success flag.
     */
    private void onTracksRemoved(String playlistId, BooleanCallback callback, Result result) {
        notifyResultListeners(new PlaylistFilterRequest("", playlistId));
        if (callback != null) {
            callback.onResult(result.done);
        }
    }
    /**
     * Final step of a successful retryLoad. A null reply value makes the cast-and-call throw
     * NullPointerException, which is turned into the FAILED state instead of escaping the
     * callback.
     */
    private void onUserInfoLoaded(Result result) {
        try {
            int userId = ((UserInfo) result.value).getUserId();
            // The user id is stored before the ready state is announced and before loadDeferred,
            // so both already see the new selectedIndex.
            selectIndex(userId);
            setState(MediaLoader.LoadState.DATA_READY);
            loadDeferred();
        } catch (NullPointerException ex) {
            setState(MediaLoader.LoadState.FAILED);
        }
    }
    /**
     * After a playlist's name or description changes, the user's playlist list is reloaded so it
     * shows the new text.
     */
    private void onSessionUpdated(Result result) {
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES).setType(ContentRequest.ListType.USER_PLAYLIST));
    }
    /**
     * Not synchronized; the first call creates the loader and every later call returns that same
     * object while instance is unchanged.
     */
    public static LocalService getInstance() {
        if (instance == null) instance = new LocalService();
        return instance;
    }
    /**
     * Same notification as removal: every favorite list reloads, and the result is not inspected.
     */
    private void onAddFavoriteDone(Result result) {
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES));
    }
    /**
     * Second step of queueTrackIds without an etag. If the fetch yields no etag, the add is
     * dropped with no report, because queueTrackIds takes no callback.
     */
    private void onQueueEtagLoaded(String playlistId, ArrayList trackIds, Integer position, Result result) {
        String etag = TidalMapper.etagOf(result);
        if (etag != null) queueTrackIds(playlistId, etag, trackIds, position);
    }
    /**
     * Reloads the target playlist's track view after an add, whether or not the add succeeded.
     */
    private void onTracksAdded(String playlistId, Result result) {
        notifyResultListeners(new PlaylistFilterRequest("", playlistId));
    }
    /**
     * retryCount holds the last known number of mixes. tabOffset is the selectedIndex captured
     * when the refresh started, so a reply that arrives after the selected user changed is
     * ignored.
     */
    private void onMixesRefreshed(int tabOffset, Result result) {
        if (result.done && result.value != null) {
            final int tabSize = ((java.util.List) result.value).size();
            final boolean needUpdate = (retryCount != tabSize);
            if (needUpdate && (tabOffset == selectedIndex)) {
                // Reload the root list only when the mix list turns empty or non-empty.
                boolean initial = (retryCount == 0 || tabSize == 0);
                // Worked trace: with retryCount 0 and a reply of 5 mixes, the count is stored and
                // the root reloads; 5 to 7 only stores 7; 7 to 0 stores 0 and reloads again.
                retryCount = tabSize;
                if (initial) notifyResultListeners(new ContentRequest());
            }
        }
    }
    /**
     * The callback receives the playlist's uuid, or null when the reply has no value; afterwards
     * the user playlist list reloads in either case.
     */
    private void onSessionNameFetched(ResultCallback callback, Result result) {
        if (callback != null) callback.onResult(result.value != null ? ((Playlist) result.value).getUuid() : null);
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES).setType(ContentRequest.ListType.USER_PLAYLIST));
    }
    /**
     * The options carry explicitAllowed = true, set before the favorite-artists request.
     */
    public static void onFavoriteArtistsLoaded(ResultCallback callback, TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.artistItemsPage(options, (ArtistItems) result.value));
    }
    public static void onFavoritePlaylistsLoaded(ResultCallback callback, TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.playlistItemsPage(options, (PlaylistItems) result.value));
    }
    /**
     * Tracks use the options-aware page mapper, so explicitAllowed set by the caller reaches the
     * mapped items.
     */
    public static void onFavoriteTracksLoaded(ResultCallback callback, TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.trackItemsPageWithOptions(options, (TrackItems) result.value));
    }
    /**
     * For user playlists the options carry shuffled = true instead of explicitAllowed.
     */
    public static void onUserPlaylistsLoaded(ResultCallback callback, TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.playlistsPageWithOptions(options, (Playlists) result.value));
    }
    /**
     * The whole mix list arrives in one reply and is turned into sections; MIX requests are not
     * paged.
     */
    public static void onMixesLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mixSections((java.util.List) result.value));
    }
    /**
     * Top-level GENERAL list, returned when the request has no region.
     */
    public static void onGroupsLoaded(ResultCallback callback, ContentRequest request, Result result) {
        callback.onResult(TidalMapper.groupList((java.util.List) result.value, request));
    }
    /**
     * Tracks of one mix, named by the MixRequest's seedName.
     */
    public static void onMixTracksLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.trackItemsPage((TrackItems) result.value));
    }
    public static void onAlbumTracksLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapTracks((Tracks) result.value));
    }
    /**
     * Only for the ORDER_NULL sort field is the response etag stored in options.parentId, so the
     * mapped page can carry it; other orders leave parentId as it was.
     */
    public static void onPlaylistTracksLoaded(ContentRequest.SortField sortField, TidalMapper.BrowseOptions options, ResultCallback callback, Result result) {
        if (sortField == ContentRequest.SortField.ORDER_NULL) {
            options.parentId = TidalMapper.etagOf(result);
        }
        callback.onResult(TidalMapper.mapTracksPage(options, (Tracks) result.value));
    }
    public static void onArtistTracksLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapTracks((Tracks) result.value));
    }
    public static void onArtistAlbumsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapAlbums((Albums) result.value));
    }
    /**
     * Delivers the root sections first, then starts a mix refresh. If the mix count becomes empty
     * or non-empty, onMixesRefreshed asks for the root to reload, so the count the sections were
     * built from gets corrected.
     */
    private void onConfigLoaded(ResultCallback callback, TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.browseSections(options, (java.util.List) result.value));
        resetSession();
    }
    /**
     * Search handlers pair with the SearchApi calls in loadItemChildren; each expects the model
     * type of its own call.
     */
    public static void onSearchArtistsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapArtists((Artists) result.value));
    }
    public static void onSearchAlbumsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapAlbums((Albums) result.value));
    }
    public static void onSearchPlaylistsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.playlistsPage((Playlists) result.value));
    }
    public static void onSearchTracksLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapTracks((Tracks) result.value));
    }
    /**
     * Related handlers serve the RELATED source, which asks for one fixed window of items.
     */
    public static void onRelatedArtistsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapArtists((Artists) result.value));
    }
    public static void onRelatedAlbumsLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.mapAlbums((Albums) result.value));
    }
    public static void onRelatedTracksLoaded(ResultCallback callback, Result result) {
        callback.onResult(TidalMapper.trackItemsPage((TrackItems) result.value));
    }
    /**
     * A null callback means there is nothing to report, so no request is made. A null id answers
     * -1 right away; otherwise a one-item page is fetched only to read the total.
     */
    @Override
    public void fetchTrackCount(String id, IntCallback callback) {
        if (callback != null) {
            if (id == null) {
                callback.onResult(-1);
                return;
            }
            new PlaylistWriteApi().getPlaylistItems(id, 0, 1, (result) -> onTrackCountLoaded(callback, result));
        }
    }
    /**
     * Picks the API call from the item's runtime type, and each type supplies its id from its own
     * field. Any other MediaItem does nothing, and no listener is notified.
     */
    @Override
    public void removeFavorite(MediaItem item) {
        ResultCallback<Result<Void>> callback = this::onRemoveFavoriteDone;
        if (item instanceof AlbumListRequest) {
            new UserApi().removeFavoriteAlbum(selectedIndex, ((AlbumListRequest) item).duration, callback);
        } else if (item instanceof ArtistRequest) {
            new UserApi().removeFavoriteArtist(selectedIndex, ((ArtistRequest) item).since, callback);
        } else if (item instanceof PlaylistFilterRequest) {
            new UserApi().removeFavoritePlaylist(selectedIndex, ((PlaylistFilterRequest) item).playlistUuid, callback);
        } else if (item instanceof Album2) {
            new UserApi().removeFavoriteTrack(selectedIndex, ((Album2) item).albumId, callback);
        }
    }
    /**
     * A null id is ignored with no notification; otherwise the user playlist list reloads once the
     * delete reply arrives.
     */
    @Override
    public void deletePlaylist(String id) {
        if (id == null) return;
        new PlaylistWriteApi().deletePlaylist(id, (result) -> onPlaylistDeleted(result));
    }
    /**
     * Two-phase edit: without an etag, a one-item page is fetched to obtain it, and
     * onRemoveTracksEtagLoaded calls back into this method with it. A null id reports false at
     * once.
     */
    @Override
    public void removeTracks(String id, String etag, ArrayList<Integer> targetIdx, BooleanCallback callback) {
        if (id == null) {
            if (callback != null) callback.onResult(false);
            return;
        }
        if (etag == null) {
            new PlaylistWriteApi().getPlaylistItems(id, 0, 1, (result) -> onRemoveTracksEtagLoaded(id, targetIdx, callback, result));
        } else {
            new PlaylistWriteApi().removeTracks(id, etag, targetIdx, (result) -> onTracksRemoved(id, callback, result));
        }
    }
    /**
     * Dispatches on the item's runtime type to one UserApi add call; an item of any other type is
     * ignored.
     */
    @Override
    public void addFavorite(MediaItem item) {
        ResultCallback<Result<Void>> callback = this::onAddFavoriteDone;
        if (item instanceof AlbumListRequest) {
            new UserApi().addFavoriteArtist(selectedIndex, ((AlbumListRequest) item).duration, callback);
        } else if (item instanceof ArtistRequest) {
            new UserApi().addFavoriteAlbum(selectedIndex, ((ArtistRequest) item).since, callback);
        } else if (item instanceof PlaylistFilterRequest) {
            new UserApi().addFavoritePlaylist(selectedIndex, ((PlaylistFilterRequest) item).playlistUuid, callback);
        } else if (item instanceof Album2) {
            new UserApi().addFavoriteTrack(selectedIndex, ((Album2) item).albumId, callback);
        }
    }
    /**
     * Passes no callback, so no handler in this class acts on the config reply.
     */
    @Override
    public void onReload() {
        new ConfigApi().getConfig(null);
    }
    /**
     * Same etag pattern as removeTracks; offset is the insert position handed to addTracks. A null
     * id returns without any report.
     */
    @Override
    public void queueTrackIds(String id, String etag, ArrayList<Long> targetIdx, Integer offset) {
        if (id == null) return;
        if (etag == null) {
            new PlaylistWriteApi().getPlaylistItems(id, 0, 1, (result) -> onQueueEtagLoaded(id, targetIdx, offset, result));
        } else {
            new PlaylistWriteApi().addTracks(id, etag, targetIdx, offset, (result) -> onTracksAdded(id, result));
        }
    }
    /**
     * With no token, this asks the renderer to log in at most 3 times in a row, and only while
     * MediaLoader is ready. The fourth attempt, or any attempt while not ready, ends in FAILED.
     */
    @Override
    public void retryLoad() {
        final PlayerController playback = PlayerController.getInstance();
        final String token = playback.getTidalToken();
        if (TextUtils.isEmpty(token)) {
            if (offset < 3 && MediaLoader.isRendererReady()) {
                offset++;
                // The source id returned by getSourceId names this loader's service in the login
                // request.
                playback.loginCredentialService(getSourceId());
                setState(MediaLoader.LoadState.LOGGING_IN);
            } else {
                setState(MediaLoader.LoadState.FAILED);
            }
        } else {
            // Clearing the counter once a token exists gives the next token loss three fresh login
            // attempts.
            offset = 0;
            setState(MediaLoader.LoadState.TOKEN_READY);
            // Loading continues in onUserInfoLoaded, which stores the user id and moves the state
            // on to DATA_READY or FAILED.
            new UserApi().getUserInfo((result) -> onUserInfoLoaded(result));
        }
    }
    @Override
    public void updateSession(String id, String name, String description) {
        // A null id is ignored; otherwise the user playlist list reloads when the update reply
        // arrives.
        if (id == null) return;
        new PlaylistWriteApi().updateItem(id, name, description, (result) -> onSessionUpdated(result));
    }
    @Override
    public void resetSession() {
        // The user id is captured now so onMixesRefreshed can drop a reply for a user who is no
        // longer selected.
        final int userId = selectedIndex;
        new MixApi().getMixes((result) -> onMixesRefreshed(userId, result));
    }
    @Override
    public void fetchSessionName(String id, String etag, ResultCallback<String> callback) {
        // id is not null-checked here, and the etag is passed through unchanged.
        new PlaylistWriteApi().getPlaylist(selectedIndex, id, etag, (result) -> onSessionNameFetched(callback, result));
    }
    /**
     * Unpaged lists answer only when offset is null or 0; any later offset gets an empty
     * ItemBatch, which gives the caller an empty page for it. Requests without a source are the
     * root: selectedIndex and retryCount are copied into options.favoritesCount and
     * options.mixCount before the config fetch.
     */
    @Override
    public void loadItemChildren(ContentRequest params, Integer offset, Integer limit, @NonNull ResultCallback<ItemBatch> callback) {
        final TidalMapper.BrowseOptions options = new TidalMapper.BrowseOptions();
        if (params == null || params.source == null) {
            if (offset == null || offset == 0) {
                options.favoritesCount = selectedIndex;
                options.mixCount = retryCount;
                new ConfigApi().getConfig((result) -> onConfigLoaded(callback, options, result));
            } else callback.onResult(new ItemBatch());
            return;
        }
        // Settings supply the per-type sort field and direction used by the favorites and playlist
        // branches.
        final AppSettings settings = ConfigManager.getInstance().getAppSettings();
        switch (params.source) {
            case GENERAL: {
                // GENERAL narrows in three levels: no region lists groups, a region without a type
                // shows one group, and a region with a type pages items.
                if (params.region == null) {
                    if (offset == null || offset == 0) {
                        new PlaylistApi().getGroups(params.query, (result) -> onGroupsLoaded(callback, params, result));
                    } else callback.onResult(new ItemBatch());
                    break;
                }
                if (params.type == null) {
                    if (offset == null || offset == 0) {
                        // When the request already lists its types, the folder sections are built
                        // from params alone, with no network call.
                        if (params.types != null && !params.types.isEmpty()) {
                            callback.onResult(TidalMapper.folderSections(params));
                        } else new PlaylistApi().getGroup(params.query, params.region, (result) -> onGroupLoaded(callback, params, result));
                    } else callback.onResult(new ItemBatch());
                    break;
                }
                if (params.type == ContentRequest.ListType.ALBUM) {
                    new PlaylistApi().getAlbums(params.query, params.region, offset, limit, (result) -> onGeneralAlbumsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.ARTIST) {
                    new PlaylistApi().getArtists(params.query, params.region, offset, limit, (result) -> onGeneralArtistsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.PLAYLIST) {
                    new PlaylistApi().getPlaylists(params.query, params.region, offset, limit, (result) -> onGeneralPlaylistsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.TRACK) {
                    new PlaylistApi().getTracks(params.query, params.region, offset, limit, (result) -> onGeneralTracksLoaded(callback, result));
                }
                break;
            }
            case USER_FAVORITES: {
                if (params.type == null) {
                    if (offset == null || offset == 0) {
                        callback.onResult(TidalMapper.favoriteSections(params));
                    } else callback.onResult(new ItemBatch());
                    break;
                }
                // Sort order comes from settings per list type, so each favorite list keeps its
                // own ordering.
                final ContentRequest.SortField order = settings.getTidalOrder(params.type);
                final ContentRequest.SortDirection sortDirection = settings.getTidalOrderDirect(params.type);
                if (params.type == ContentRequest.ListType.ALBUM) {
                    options.explicitAllowed = true;
                    new UserApi().getFavoriteAlbums(selectedIndex, order, sortDirection, offset, limit, (result) -> onFavoriteAlbumsLoaded(callback, options, result));
                } else if (params.type == ContentRequest.ListType.ARTIST) {
                    options.explicitAllowed = true;
                    new UserApi().getFavoriteArtists(selectedIndex, order, sortDirection, offset, limit, (result) -> onFavoriteArtistsLoaded(callback, options, result));
                } else if (params.type == ContentRequest.ListType.PLAYLIST) {
                    options.explicitAllowed = true;
                    new UserApi().getFavoritePlaylists(selectedIndex, order, sortDirection, offset, limit, (result) -> onFavoritePlaylistsLoaded(callback, options, result));
                } else if (params.type == ContentRequest.ListType.TRACK) {
                    options.explicitAllowed = true;
                    new UserApi().getFavoriteTracks(selectedIndex, order, sortDirection, offset, limit, (result) -> onFavoriteTracksLoaded(callback, options, result));
                } else if (params.type == ContentRequest.ListType.USER_PLAYLIST) {
                    // User playlists set shuffled instead of explicitAllowed, matching what
                    // onUserPlaylistsLoaded's mapper reads.
                    options.shuffled = true;
                    new UserApi().getFavoritePlaylistsByUser(selectedIndex, order, sortDirection, offset, limit,(result) -> onUserPlaylistsLoaded(callback, options, result));
                }
                break;
            }
            case MIX: {
                // Only a MixRequest is handled. A null seedName lists all mixes; otherwise it
                // names the mix whose tracks are fetched.
                if (params instanceof MixRequest) {
                    if (offset == null || offset == 0) {
                        final MixRequest mixData = (MixRequest) params;
                        if (mixData.seedName == null) {
                            new MixApi().getMixes((result) -> onMixesLoaded(callback, result));
                        } else new MixApi().getMixTracks(mixData.seedName, (result) -> onMixTracksLoaded(callback, result));
                    } else callback.onResult(new ItemBatch());
                }
                break;
            }
            case ALBUM: {
                if (params instanceof AlbumListRequest) {
                    // Album tracks are paged with the caller's offset and limit; the album id
                    // comes from the request's duration field.
                    new AlbumApi().getTracks(((AlbumListRequest) params).duration, offset, limit, (result) -> onAlbumTracksLoaded(callback, result));
                }
                break;
            }
            case PLAYLIST: {
                if (params instanceof PlaylistFilterRequest) {
                    // params.tag decides whether the mapped tracks are marked shuffled.
                    options.shuffled = params.tag;
                    final ContentRequest.SortField order = settings.getTidalOrder(ContentRequest.ListType.PLAYLIST_TRACK);
                    final ContentRequest.SortDirection sortDirection = settings.getTidalOrderDirect(ContentRequest.ListType.PLAYLIST_TRACK);
                    // The order is also passed to the handler, which uses it to decide whether to
                    // keep the response etag.
                    new PlaylistWriteApi().getPlaylistTracks(((PlaylistFilterRequest) params).playlistUuid, order, sortDirection, offset, limit, (result) -> onPlaylistTracksLoaded(order, options, callback, result));
                }
                break;
            }
            case ARTIST: {
                if (params instanceof ArtistRequest) {
                    // TRACK and ALBUM are paged from the API; any other type shows locally built
                    // artist sections on the first page only.
                    if (params.type == ContentRequest.ListType.TRACK) {
                        new ArtistApi().getTracks(((ArtistRequest) params).since, offset, limit, (result) -> onArtistTracksLoaded(callback, result));
                    } else if (params.type == ContentRequest.ListType.ALBUM) {
                        new ArtistApi().getAlbums(((ArtistRequest) params).since, ((ArtistRequest) params).releaseFilter, offset, limit, (result) -> onArtistAlbumsLoaded(callback, result));
                    } else if (offset != null && offset != 0) callback.onResult(new ItemBatch());
                    else callback.onResult(TidalMapper.artistSections((ArtistRequest) params));
                }
                break;
            }
            case SEARCH: {
                // Search uses params.title as the query text; without a matching type, the first
                // page shows the sections from buildSections.
                if (params.type == ContentRequest.ListType.ARTIST) {
                    new SearchApi().searchArtists(params.title, offset, limit, (result) -> onSearchArtistsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.ALBUM) {
                    new SearchApi().searchAlbums(params.title, offset, limit, (result) -> onSearchAlbumsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.PLAYLIST) {
                    new SearchApi().searchPlaylists(params.title, offset, limit, (result) -> onSearchPlaylistsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.TRACK) {
                    new SearchApi().searchTracks(params.title, offset, limit, (result) -> onSearchTracksLoaded(callback, result));
                } else if (offset != null && offset != 0) callback.onResult(new ItemBatch());
                else callback.onResult(buildSections(params));
                break;
            }
            case RELATED: {
                // RELATED is a single page: any offset above 0 is empty, and the first page always
                // asks for items 0 to 50 keyed by params.timestamp, whatever limit was passed.
                if (offset != null && offset > 0) {
                    callback.onResult(new ItemBatch());
                    break;
                }
                if (params.type == ContentRequest.ListType.ARTIST) {
                    new ArtistApi().getArtists(params.timestamp, 0, 50, (result) -> onRelatedArtistsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.ALBUM) {
                    new AlbumApi().getAlbums(params.timestamp, 0, 50, (result) -> onRelatedAlbumsLoaded(callback, result));
                } else if (params.type == ContentRequest.ListType.TRACK) {
                    new TrackItemsApi().getTrackItems(params.timestamp, 0, 50, (result) -> onRelatedTracksLoaded(callback, result));
                }
                break;
            }
        }
    }
    @Override
    public String getSourceId() {
        // A constant, so every instance reports the same source id.
        return "tidalhifi.com";
    }
}
