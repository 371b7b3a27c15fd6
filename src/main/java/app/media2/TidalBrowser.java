/*
 * Connects the Tidal web API to MediaLoader: it signs in, browses catalogue and user collections,
 * and edits favorites and playlists. retryLoad and applyLogin both lead to loadUserInfo, and its
 * reply puts the user id into selectedIndex and moves the load state to DATA_READY.
 * loadItemChildren picks an API call from the request's source and type. A deliver or on method
 * then casts the raw Result, converts it with TidalMapper and passes it to the caller's callback.
 * Replies that store a fetched list or count first check that selectedIndex still equals the copy
 * taken when the request was sent. Edit replies announce the changed list through
 * notifyResultListeners.
 */
package app.media2;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import app.data.Result;

import app.library.model.ContentRequest;

import app.tidal.api.TidalPlaylistRequests;

import java.util.List;

/**
 * getInstance hands out one lazily created instance. The state read and written here
 * (selectedIndex, items, hasMore, offset, retryCount, lastQuery) is inherited from MediaLoader.
 */
public class TidalBrowser extends MediaLoader {

    /**
     * Set on the first getInstance call and returned from then on; nothing in this class sets it
     * back to null.
     */
    public static TidalBrowser instance;

    /**
     * Each static deliver method below casts Result.value to the model type its API call returns,
     * converts it with TidalMapper and passes the result to the callback in one step. None of them
     * reads Result.done.
     */
    public static void deliverSearchTopHits(app.data.ResultCallback callback, app.library.model.ContentRequest request, Result value) {
        // Unlike the typed searches, the original request goes to TidalMapper together with the
        // top-hits model.
        callback.onResult(TidalMapper.topHitsSections(request, (com.drataro.upnpcontroller.manager.tidal.v1.models.TopHitsModel) value.value));
    }

    public static void deliverSearchTracks(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapTracks((Tracks) value.value));
    }

    public static void deliverSearchPlaylists(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.playlistsPage((com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists) value.value));
    }

    public static void deliverSearchAlbums(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapAlbums((com.drataro.upnpcontroller.manager.tidal.v1.models.Albums) value.value));
    }

    public static void deliverSearchArtists(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapArtists((com.drataro.upnpcontroller.manager.tidal.v1.models.Artists) value.value));
    }

    /**
     * Answers the root browse call from loadItemChildren. After the sections are delivered,
     * resetSession fetches the mixes again, so the retryCount copied into options.mixCount for
     * this page can be compared with the current count.
     */
    private void deliverSearchOrRelated(app.data.ResultCallback callback,  TidalMapper.BrowseOptions options, Result result) {
        callback.onResult(TidalMapper.browseSections(options, (List) result.value));
        resetSession();
    }

    public static void deliverArtistTracks(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapTracks((Tracks) value.value));
    }

    public static void deliverArtistAlbums(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapAlbums((com.drataro.upnpcontroller.manager.tidal.v1.models.Albums) value.value));
    }

    /**
     * With ORDER_NULL the page's etag is copied into options.parentId before mapping. Any other
     * sort leaves parentId unset, so only that listing carries the etag.
     */
    public static void deliverPlaylistTracks(app.library.model.ContentRequest.SortField sortValue, TidalMapper.BrowseOptions options, app.data.ResultCallback callback, Result value) {
        if (sortValue == ContentRequest.SortField.ORDER_NULL) {
            options.parentId = TidalMapper.etagOf(value);
        }
        callback.onResult(TidalMapper.mapTracksPage(options, (Tracks) value.value));
    }

    public static void deliverAlbumTracks(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapTracks((Tracks) value.value));
    }

    public static void deliverMixTracks(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.trackItemsPage((TrackItems) value.value));
    }

    public static void deliverMixList(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mixSections((List) value.value));
    }

    /**
     * Reply to the USER_PLAYLIST favorites request. previousCount is the offset argument that
     * loadItemChildren received, and serverlist is selectedIndex as it was when the request was
     * sent.
     */
    private void onUserPlaylistsLoaded(int serverlist, Integer previousCount, TidalMapper.BrowseOptions options, app.data.ResultCallback callback, Result value) {
        // Shared state is touched only when the reply has a playlist list with items and a total,
        // and the user has not changed since the request. A reply for an earlier user still
        // reaches the callback but leaves hasMore and items alone.
        if (value.value != null && ((com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists) value.value).getItems() != null && ((com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists) value.value).getTotalNumberOfItems() != null
                && serverlist == selectedIndex) {
            // hasMore follows the server total, not the page size: a total of 0 gives false, and
            // any positive total gives true.
            hasMore = ((com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists) value.value).getTotalNumberOfItems() > 0;
            // Only a call whose offset was null replaces the cached items; other pages are
            // delivered without being stored.
            if (previousCount == null) {
                items = TidalMapper.playlistsPageWithOptions(options, (Playlists) value.value).items;
            }
        }
        // Runs on every path, including a null value, so the callback is reached whatever the
        // guard above decided.
        callback.onResult(TidalMapper.playlistsPageWithOptions(options, (Playlists) value.value));
    }

    public static void deliverTrackItemsPage(app.data.ResultCallback callback, TidalMapper.BrowseOptions options, Result value) {
        callback.onResult(TidalMapper.trackItemsPageWithOptions(options, (TrackItems) value.value));
    }

    public static void deliverPlaylistItemsResult(app.data.ResultCallback callback, TidalMapper.BrowseOptions options, Result value) {
        callback.onResult(TidalMapper.playlistItemsPage(options, (PlaylistItems) value.value));
    }

    public static void deliverArtistItemsResult(app.data.ResultCallback callback, TidalMapper.BrowseOptions options, Result value) {
        callback.onResult(TidalMapper.artistItemsPage(options, (ArtistItems) value.value));
    }

    public static void deliverPlaylistsResult(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.playlistsPage((Playlists) value.value));
    }

    public static void deliverTracksResult(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapTracks((Tracks) value.value));
    }

    public static void deliverArtistsPage(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapArtists((com.drataro.upnpcontroller.manager.tidal.v1.models.Artists) value.value));
    }

    public static void deliverAlbumsPage(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapAlbums((com.drataro.upnpcontroller.manager.tidal.v1.models.Albums) value.value));
    }

    public static void deliverGroupResult(app.data.ResultCallback callback, app.library.model.ContentRequest request, Result value) {
        callback.onResult(TidalMapper.groupSections((Group) value.value, request));
    }

    public static void deliverGeneralListResult(app.data.ResultCallback callback, app.library.model.ContentRequest request, Result value) {
        callback.onResult(TidalMapper.groupList((List) value.value, request));
    }

    public static void deliverArtistsResult(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapArtists((com.drataro.upnpcontroller.manager.tidal.v1.models.Artists) value.value));
    }

    public static void deliverAlbumItemsResult(app.data.ResultCallback callback, TidalMapper.BrowseOptions options, Result value) {
        callback.onResult(TidalMapper.albumItemsPage(options, (AlbumItems) value.value));
    }

    public static void deliverAlbumsResult(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.mapAlbums((com.drataro.upnpcontroller.manager.tidal.v1.models.Albums) value.value));
    }

    public static void deliverTrackItemsResult(app.data.ResultCallback callback, Result value) {
        callback.onResult(TidalMapper.trackItemsPage((TrackItems) value.value));
    }

    /**
     * Gives -1 when the reply has no Tracks or no total, which keeps it apart from a real total of
     * 0.
     */
    public static void deliverTotalTrackCount(app.data.IntCallback callback, Result value) {
        callback.onResult(value.value != null && ((Tracks) value.value).getTotalNumberOfItems() != null ? ((Tracks) value.value).getTotalNumberOfItems() : -1);
    }

    @Override
    public String getSourceId() {
        // This id is also the key used for renderer logins in retryLoad and for the session user
        // name in onReload.
        return "tidal.oauth2";
    }

    /**
     * Reply to loadUserInfo. The user's country code is stored in SessionManager with the token as
     * its key.
     */
    private void onUserInfoLoaded(String token, Result value) {
        try {
            // A reply without a user model throws NullPointerException here, and so does one whose
            // user id is missing, and the catch below turns that into FAILED.
            int tidalId = ((com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo) value.value).getUserId();
            app.cache.SessionManager.getInstance().putValue(token, ((UserInfo) value.value).getCountryCode());
            // From here on, selectedIndex holds the user id that every favorites and playlist
            // request sends; the ready state is announced once it does.
            selectIndex(tidalId);
            setState(MediaLoader.LoadState.DATA_READY);
            // loadDeferred runs only after selectIndex and DATA_READY. A reply that failed skips
            // it.
            loadDeferred();
        } catch (java.lang.NullPointerException ex) {
            setState(MediaLoader.LoadState.FAILED);
        }
    }

    /**
     * Reply to the loadAll started in addItemsListener. If selectedIndex changed while loading,
     * the page is dropped and the callback is never called. Otherwise hasMore is true only for a
     * non-empty page.
     */
    private void onFavoritesFetched(int serverlist, app.data.ResultCallback callback, app.library.model.ItemBatch value) {
        if (serverlist == selectedIndex) {
            hasMore = value.size() > 0;
            items = value.items;
            if (callback != null) {
                callback.onResult(items);
            }
        }
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static TidalBrowser getInstance() {
        if (instance == null) {
            instance = new TidalBrowser();
        }
        return instance;
    }

    @Override
    public void retryLoad() {
        app.player.PlayerController player = app.player.PlayerController.getInstance();
        // TextUtils.isEmpty treats both null and "" as missing, and either one starts the login
        // path instead of the user-info request.
        String token = player.getTidalToken();
        if (android.text.TextUtils.isEmpty(token)) {
            // offset counts the login attempts made while no token is available. At most 3
            // renderer logins are queued before the state becomes FAILED. The count is reset once
            // a token exists.
            if (offset < 3 && MediaLoader.isRendererReady()) {
                ++offset;
                // The renderer login is requested under getSourceId and the state moves to
                // LOGGING_IN. The next retryLoad call that finds a token takes the else branch
                // instead.
                player.loginCredentialService(getSourceId());
                setState(MediaLoader.LoadState.LOGGING_IN);
            } else {
                // Trace: offset 0, 1 and 2 each queue a login, and the call that finds offset 3
                // lands here. It also lands here at once when the renderer is not ready. offset is
                // not reset on this path, so further calls keep failing until a token appears.
                setState(MediaLoader.LoadState.FAILED);
            }
        } else {
            offset = 0;
            setState(MediaLoader.LoadState.TOKEN_READY);
            loadUserInfo(token);
        }
    }

    @Override
    public void addItemsListener(app.data.ResultCallback<java.util.ArrayList<app.library.model.MediaItem>> callback) {
        // Captured before loadAll so that onFavoritesFetched can tell whether the user changed
        // while pages were loading.
        int requestServerlist = this.selectedIndex;
        // Asks for the user's own playlists (USER_FAVORITES with type USER_PLAYLIST), the same
        // list that onUserPlaylistsLoaded caches and the playlist edits announce.
        loadAll(new app.library.model.ContentRequest("", app.library.model.ContentRequest.ListSource.USER_FAVORITES).setType(app.library.model.ContentRequest.ListType.USER_PLAYLIST),
                page -> onFavoritesFetched(requestServerlist, callback, page));
    }

    @Override
    public void addFavorite(app.library.model.MediaItem target) {
        // Each branch sends the id field of its item type for the user in selectedIndex. A target
        // of any other type sends nothing, so no refresh follows.
        app.data.ResultCallback<app.data.Result<Void>> callback = this::refreshFavoritesAfterAdd;
        if (target instanceof app.library.model.AlbumListRequest) {
            new app.tidal.api.TidalRequests().addFavoriteAlbum(selectedIndex, ((app.library.model.AlbumListRequest) target).duration, callback);
        } else if (target instanceof app.library.model.ArtistRequest) {
            new app.tidal.api.TidalRequests().addFavoriteArtist(selectedIndex, ((app.library.model.ArtistRequest) target).since, callback);
        } else if (target instanceof app.library.model.PlaylistFilterRequest) {
            new app.tidal.api.TidalRequests().addFavoritePlaylist(selectedIndex, ((app.library.model.PlaylistFilterRequest) target).playlistUuid, callback);
        } else if (target instanceof app.library.model.Album2) {
            // An Album2 goes through addFavoriteTrack, and its albumId is the id that call
            // receives.
            new app.tidal.api.TidalRequests().addFavoriteTrack(selectedIndex, ((app.library.model.Album2) target).albumId, callback);
        }
    }

    /**
     * The result is ignored, so even a failed add refreshes the favorites request that has no
     * type.
     */
    private void refreshFavoritesAfterAdd(Result value) {
        notifyResultListeners(new app.library.model.ContentRequest("", app.library.model.ContentRequest.ListSource.USER_FAVORITES));
    }

    /**
     * A one-item page is enough to read the playlist total. The callback gets -1 when there is no
     * playlist id or the total is missing.
     */
    @Override
    public void fetchTrackCount(String playlistId, app.data.IntCallback callback) {
        // With a null callback nothing is requested at all.
        if (callback != null) {
            if (playlistId == null) {
                callback.onResult(-1);
            } else {
                new app.tidal.api.TidalPlaylistRequests().getPlaylistTracksPage(playlistId, 0, 1, value -> deliverTotalTrackCount(callback, value));
            }
        }
    }

    public void clearStoredToken() {
        // Delegates entirely to SessionManager.clearCallbacks; no field of this class changes.
        app.cache.SessionManager.getInstance().clearCallbacks();
    }

    /**
     * As in addFavorite, only the four listed types send a request. Whatever the result, the
     * favorites list is refreshed afterwards.
     */
    @Override
    public void removeFavorite(app.library.model.MediaItem media) {
        app.data.ResultCallback<app.data.Result<Void>> callback = this::refreshFavoritesAfterRemove;
        if (media instanceof app.library.model.AlbumListRequest) {
            new app.tidal.api.TidalRequests().removeFavoriteAlbum(selectedIndex, ((app.library.model.AlbumListRequest) media).duration, callback);
        } else if (media instanceof app.library.model.ArtistRequest) {
            new app.tidal.api.TidalRequests().removeFavoriteArtist(selectedIndex, ((app.library.model.ArtistRequest) media).since, callback);
        } else if (media instanceof app.library.model.PlaylistFilterRequest) {
            new app.tidal.api.TidalRequests().removeFavoritePlaylist(selectedIndex, ((app.library.model.PlaylistFilterRequest) media).playlistUuid, callback);
        } else if (media instanceof app.library.model.Album2) {
            new app.tidal.api.TidalRequests().removeFavoriteTrack(selectedIndex, ((app.library.model.Album2) media).albumId, callback);
        }
    }

    private void refreshFavoritesAfterRemove(app.data.Result value) {
        notifyResultListeners(new app.library.model.ContentRequest("", app.library.model.ContentRequest.ListSource.USER_FAVORITES));
    }

    @Override
    public void fetchSessionName(String playlistId, String value, app.data.ResultCallback<String> callback) {
        // Sends playlistId and value with the user id from selectedIndex. onPlaylistUuidCreated
        // passes back the UUID of the Playlist in the reply.
        new app.tidal.api.TidalPlaylistRequests().getPlaylist(selectedIndex, playlistId, value, result -> onPlaylistUuidCreated(callback, result));
    }

    private void onPlaylistUuidCreated(app.data.ResultCallback callback, Result result) {
        // items, which onUserPlaylistsLoaded fills from a page, is cleared on every reply, failed
        // or not, before the user-playlist list is announced as changed.
        items = null;
        if (callback != null) {
            // The callback gets null when the reply carries no playlist.
            callback.onResult(result.value != null ? ((Playlist) result.value).getUuid() : null);
        }
        notifyResultListeners(new app.library.model.ContentRequest("", app.library.model.ContentRequest.ListSource.USER_FAVORITES).setType(app.library.model.ContentRequest.ListType.USER_PLAYLIST));
    }

    @Override
    public void deletePlaylist(String playlistId) {
        // A null playlist id means there is nothing to delete, and no refresh is triggered.
        if (playlistId == null) {
            return;
        }
        app.data.ResultCallback<app.data.Result<Void>> callback = this::clearPlaylistsAndRefresh;
        new app.tidal.api.TidalPlaylistRequests().deletePlaylist(playlistId, callback);
    }

    private void clearPlaylistsAndRefresh(Result result) {
        // Runs whether or not the delete succeeded: hasMore and items both go back to null before
        // the user-playlist list is announced.
        hasMore = null;
        items = null;
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES).setType(ContentRequest.ListType.USER_PLAYLIST));
    }

    @Override
    public void loadItemChildren(app.library.model.ContentRequest request, Integer cancel, Integer offset, @androidx.annotation.NonNull app.data.ResultCallback<app.library.model.ItemBatch> callback) {
        // A fresh options object per call. Each branch sets only its own fields before its reply
        // lambda captures the object.
        TidalMapper.BrowseOptions options = new TidalMapper.BrowseOptions();

        if (request == null || request.source == null) {
            // Here only a non-zero cancel is refused; both null and 0 build the root.
            if (cancel != null && cancel != 0) {
                callback.onResult(new app.library.model.ItemBatch());
                return;
            }
            // With no source, the root page is built from the user id and the last known mix
            // count. resetSession refreshes that count after delivery.
            options.favoritesCount = selectedIndex;
            options.mixCount = retryCount;
            new app.tidal.api.ApiRequest().getConfig(result -> deliverSearchOrRelated(callback, options, result));
        } else {
            // Read once here; the PLAYLIST and USER_FAVORITES branches take their sort field and
            // direction from these settings.
            app.history.AppSettings settings = app.settings.ConfigManager.getInstance().getAppSettings();
            switch (request.source) {
                case RELATED:
                    // Related lists are one fixed page of 50 items starting at 0. A null, zero or
                    // negative cancel fetches it, and a positive cancel gets an empty batch.
                    if (cancel == null || cancel <= 0) {
                        if (request.type == app.library.model.ContentRequest.ListType.ARTIST) {
                            new app.tidal.api.CollectionApi().getArtists(request.timestamp, 0, 50, result -> deliverArtistsResult(callback, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.ALBUM) {
                            new app.tidal.api.AlbumApi().getAlbums(request.timestamp, 0, 50, result -> deliverAlbumsResult(callback, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.TRACK) {
                            new app.tidal.api.TrackItemApi().getTrackItems(request.timestamp, 0, 50, result -> deliverTrackItemsResult(callback, result));
                        }
                    } else {
                        callback.onResult(new app.library.model.ItemBatch());
                    }
                    break;
                case SEARCH:
                    if (request.type == app.library.model.ContentRequest.ListType.ARTIST) {
                        // Typed searches are paged by cancel and offset, so unlike the untyped
                        // search below they serve every page.
                        new app.tidal.api.ArtistApi().getArtists(request.title, cancel, offset, result -> deliverSearchArtists(callback, result));
                    } else if (request.type == app.library.model.ContentRequest.ListType.ALBUM) {
                        new app.tidal.api.ArtistApi().getAlbums(request.title, cancel, offset, result -> deliverSearchAlbums(callback, result));
                    } else if (request.type == app.library.model.ContentRequest.ListType.PLAYLIST) {
                        new app.tidal.api.ArtistApi().getPlaylists(request.title, cancel, offset, result -> deliverSearchPlaylists(callback, result));
                    } else if (request.type == app.library.model.ContentRequest.ListType.TRACK) {
                        new app.tidal.api.ArtistApi().getTracks(request.title, cancel, offset, result -> deliverSearchTracks(callback, result));
                    } else {
                        // Without a type, a search fetches top hits for the four main types with 0
                        // and 15 as the paging arguments, and only the first call fetches.
                        if (cancel == null || cancel == 0) {
                            java.util.List<String> mainTypes = java.util.Arrays.asList("TRACKS", "ALBUMS", "ARTISTS", "PLAYLISTS");
                            new app.tidal.api.ArtistApi().getTopHitsForTypes(request.title, mainTypes, 0, 15, result -> deliverSearchTopHits(callback, request, result));
                        } else {
                            callback.onResult(new app.library.model.ItemBatch());
                        }
                    }
                    break;
                case ARTIST:
                    if (request instanceof app.library.model.ArtistRequest) {
                        app.library.model.ArtistRequest filter = (app.library.model.ArtistRequest) request;
                        // Artist tracks and albums are paged by cancel and offset. Any other type
                        // returns the artist's section menu once, built by TidalMapper from the
                        // request without a server call.
                        if (request.type == app.library.model.ContentRequest.ListType.TRACK) {
                            new app.tidal.api.CollectionApi().getTracks(filter.since, cancel, offset, result -> deliverArtistTracks(callback, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.ALBUM) {
                            new app.tidal.api.CollectionApi().getFilteredAlbums(filter.since, filter.releaseFilter, cancel, offset, result -> deliverArtistAlbums(callback, result));
                        } else if (cancel == null || cancel == 0) {
                            callback.onResult(TidalMapper.artistSections(filter));
                        } else {
                            callback.onResult(new app.library.model.ItemBatch());
                        }
                    }
                    break;
                case ALBUM:
                    // After the album-track request is sent, control falls into PLAYLIST, which
                    // acts only when the request is also a PlaylistFilterRequest.
                    if (request instanceof app.library.model.AlbumListRequest) {
                        new app.tidal.api.AlbumApi().getAlbumTracks(((app.library.model.AlbumListRequest) request).duration, cancel, offset, result -> deliverAlbumTracks(callback, result));
                    }
                    // falls through to PLAYLIST
                case PLAYLIST:
                    if (request instanceof app.library.model.PlaylistFilterRequest) {
                        options.shuffled = request.tag;
                        app.library.model.ContentRequest.ListType tracks = app.library.model.ContentRequest.ListType.PLAYLIST_TRACK;
                        // The sort comes from the saved setting for PLAYLIST_TRACK, not from the
                        // request. deliverPlaylistTracks receives the same sortValue to decide
                        // whether to record the etag.
                        ContentRequest.SortField sortValue = settings.getTidalOrder(tracks);
                        ContentRequest.SortDirection sortDirect = settings.getTidalOrderDirect(tracks);
                        new app.tidal.api.TidalPlaylistRequests().getPlaylistTracks(((app.library.model.PlaylistFilterRequest) request).playlistUuid, sortValue, sortDirect, cancel, offset, result -> deliverPlaylistTracks(sortValue, options, callback, result));
                    }
                    break;
                case MIX:
                    if (request instanceof app.library.model.MixRequest) {
                        if (cancel == null || cancel == 0) {
                            // A mix request without a seed lists the mixes; with a seed, it loads
                            // that mix's tracks. In both cases only a null or zero cancel fetches.
                            if (((app.library.model.MixRequest) request).seedName == null) {
                                new app.tidal.api.MixApi().getMixes(result -> deliverMixList(callback, result));
                            } else {
                                new app.tidal.api.MixApi().getMixTracks(((app.library.model.MixRequest) request).seedName, result -> deliverMixTracks(callback, result));
                            }
                        } else {
                            callback.onResult(new app.library.model.ItemBatch());
                        }
                    }
                    break;
                case USER_FAVORITES:
                    // With no type, the favorites menu itself is built locally. A typed request
                    // loads that collection, sorted by the saved setting for its type.
                    if (request.type == null) {
                        if (cancel == null || cancel == 0) {
                            callback.onResult(TidalMapper.favoriteSections(request));
                        } else {
                            callback.onResult(new app.library.model.ItemBatch());
                        }
                    } else {
                        ContentRequest.SortField sortField = settings.getTidalOrder(request.type);
                        ContentRequest.SortDirection sortDirection = settings.getTidalOrderDirect(request.type);
                        if (request.type == app.library.model.ContentRequest.ListType.ALBUM) {
                            options.explicitAllowed = true;
                            new app.tidal.api.TidalRequests().getAlbumItems(selectedIndex, sortField, sortDirection, cancel, offset, result -> deliverAlbumItemsResult(callback, options, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.ARTIST) {
                            options.explicitAllowed = true;
                            new app.tidal.api.TidalRequests().getArtistItems(selectedIndex, sortField, sortDirection, cancel, offset, result -> deliverArtistItemsResult(callback, options, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.PLAYLIST) {
                            options.explicitAllowed = true;
                            new app.tidal.api.TidalRequests().getPlaylistItems(selectedIndex, sortField, sortDirection, cancel, offset, result -> deliverPlaylistItemsResult(callback, options, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.TRACK) {
                            options.explicitAllowed = true;
                            new app.tidal.api.TidalRequests().getTrackItems(selectedIndex, sortField, sortDirection, cancel, offset, result -> deliverTrackItemsPage(callback, options, result));
                        } else if (request.type == app.library.model.ContentRequest.ListType.USER_PLAYLIST) {
                            // User playlists set shuffled and pass the offset argument on, so
                            // onUserPlaylistsLoaded caches items only for a call whose offset was
                            // null.
                            options.shuffled = true;
                            // The user id at send time, compared with selectedIndex again when the
                            // reply arrives.
                            int serverlist = selectedIndex;
                            new app.tidal.api.TidalRequests().getPlaylists(selectedIndex, sortField, sortDirection, cancel, offset, result -> onUserPlaylistsLoaded(serverlist, offset, options, callback, result));
                        }
                    }
                    break;
                // Without a region, GENERAL lists groups for request.query. With a region and no
                // type, it shows folder sections when request.types is non-empty, and otherwise
                // the group from the server. With a type, it pages that type's items within the
                // group.
                case GENERAL:
                    if (request.region == null) {
                        if (cancel == null || cancel == 0) {
                            new app.tidal.api.GroupApi().getGroups(request.query, result -> deliverGeneralListResult(callback, request, result));
                        } else {
                            callback.onResult(new app.library.model.ItemBatch());
                        }
                    } else {
                        if (request.type == null) {
                            if (cancel == null || cancel == 0) {
                                if (request.types != null && !request.types.isEmpty()) {
                                    callback.onResult(TidalMapper.folderSections(request));
                                } else {
                                    new app.tidal.api.GroupApi().getGroup(request.query, request.region, result -> deliverGroupResult(callback, request, result));
                                }
                            } else {
                                callback.onResult(new app.library.model.ItemBatch());
                            }
                        } else {
                            if (request.type == app.library.model.ContentRequest.ListType.ALBUM) {
                                new app.tidal.api.GroupApi().getAlbums(request.query, request.region, cancel, offset, result -> deliverAlbumsPage(callback, result));
                            } else if (request.type == app.library.model.ContentRequest.ListType.ARTIST) {
                                new app.tidal.api.GroupApi().getArtists(request.query, request.region, cancel, offset, result -> deliverArtistsPage(callback, result));
                            } else if (request.type == app.library.model.ContentRequest.ListType.PLAYLIST) {
                                new app.tidal.api.GroupApi().getPlaylists(request.query, request.region, cancel, offset, result -> deliverPlaylistsResult(callback, result));
                            } else if (request.type == app.library.model.ContentRequest.ListType.TRACK) {
                                new app.tidal.api.GroupApi().getTracks(request.query, request.region, cancel, offset, result -> deliverTracksResult(callback, result));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Second step of removeTracks when no etag was given. If the one-item page yields an etag,
     * removeTracks runs again with it; otherwise the caller hears false and nothing is removed.
     */
    private void onRemoveTracksEtagLoaded(String playlistUuid, java.util.ArrayList<Integer> indexes, app.data.BooleanCallback callback, Result value) {
        String etag = TidalMapper.etagOf(value);
        if (etag != null) {
            removeTracks(playlistUuid, etag, indexes, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public void removeTracks(String playlistUuid, String etag, java.util.ArrayList<Integer> indexes, app.data.BooleanCallback callback) {
        // A null playlist UUID reports false at once and sends no request.
        if (playlistUuid == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        if (etag == null) {
            // A one-item page is fetched only for its etag. The retry then passes a non-null etag,
            // so this fetch is made at most once per call.
            new app.tidal.api.TidalPlaylistRequests().getPlaylistTracksPage(playlistUuid, 0, 1, value -> onRemoveTracksEtagLoaded(playlistUuid, indexes, callback, value));
        } else {
            new app.tidal.api.TidalPlaylistRequests().removePlaylistItems(playlistUuid, etag, indexes, value -> onTracksRemoved(playlistUuid, callback, value));
        }
    }

    private void onTracksRemoved(String playlistUuid, app.data.BooleanCallback callback, Result value) {
        // The playlist's own track list is announced as changed before the caller hears the
        // outcome, even when the removal failed.
        notifyResultListeners(new app.library.model.PlaylistFilterRequest("", playlistUuid));
        if (callback != null) {
            // value.done is passed on as the success flag.
            callback.onResult(value.done);
        }
    }

    @Override
    public void queueTrackIds(String playlistUuid, String etag, java.util.ArrayList<Long> trackIds, Integer index) {
        if (playlistUuid == null) {
            return;
        }
        // As in removeTracks, a missing etag is fetched first. If it still cannot be read, the
        // tracks are dropped without any callback.
        if (etag == null) {
            new TidalPlaylistRequests().getPlaylistTracksPage(playlistUuid, 0, 1, result -> onPlaylistTracksAdded(playlistUuid, trackIds, index, result));
        } else {
            app.data.ResultCallback<app.data.Result<Void>> callback = result2 -> onPlaylistTracksAddedWithUuid(playlistUuid, result2);
            new TidalPlaylistRequests().addTracksToPlaylist(playlistUuid, etag, trackIds, index, callback);
        }
    }

    /**
     * Announces the playlist's track list as changed whatever the add returned.
     */
    private void onPlaylistTracksAddedWithUuid(String playlistUuid, Result value) {
        notifyResultListeners(new app.library.model.PlaylistFilterRequest("", playlistUuid));
    }

    private void onPlaylistTracksAdded(String playlistUuid, java.util.ArrayList<Long> trackIds, Integer index, Result value) {
        // Retry with the fetched etag. Because it is non-null, queueTrackIds takes the
        // addTracksToPlaylist branch and does not fetch again.
        String etag = TidalMapper.etagOf(value);
        if (etag != null) {
            queueTrackIds(playlistUuid, etag, trackIds, index);
        }
    }

    @Override
    public void updateSession(String playlistUuid, String value, String description) {
        // A null UUID is ignored. Otherwise the playlist is sent the new value and description,
        // and clearCacheAndRefresh runs whatever the result.
        if (playlistUuid == null) {
            return;
        }
        app.data.ResultCallback<app.data.Result<Void>> callback = this::clearCacheAndRefresh;
        new app.tidal.api.TidalPlaylistRequests().updatePlaylist(playlistUuid, value, description, callback);
    }

    private void clearCacheAndRefresh(Result result) {
        // Unlike clearPlaylistsAndRefresh, hasMore is kept here; only the cached items are
        // dropped.
        items = null;
        notifyResultListeners(new ContentRequest("", ContentRequest.ListSource.USER_FAVORITES).setType(ContentRequest.ListType.USER_PLAYLIST));
    }

    @Override
    public void resetSession() {
        // Captures the user id so that a reply arriving after a user change leaves retryCount
        // alone.
        int requestServerlist = selectedIndex;
        app.data.ResultCallback<app.data.Result<List<com.drataro.upnpcontroller.manager.tidal.v1.models.Mix>>> callback = result -> onFavoriteCountChanged(requestServerlist, result);
        new app.tidal.api.MixApi().getMixes(callback);
    }

    /**
     * Only a successful reply for the unchanged user updates retryCount. Example: retryCount 0 and
     * 5 mixes arrive, so retryCount becomes 5 and listeners are notified. From 5 to 7 it becomes 7
     * silently. From 7 to 0 it becomes 0 and notifies again. An equal count changes nothing.
     */
    private void onFavoriteCountChanged(int serverlist, Result value) {
        if (value.done && value.value != null) {
            int count = ((List) value.value).size();
            if (retryCount != count && serverlist == selectedIndex) {
                // The root page gets the count through options.mixCount, so only a change between
                // none and some is announced with a new ContentRequest.
                boolean contentDifference = count == 0 || retryCount == 0;
                retryCount = count;
                if (!contentDifference) {
                    return;
                }
                notifyResultListeners(new ContentRequest());
            }
        }
    }

    /**
     * Used by retryLoad and applyLogin. getUserInfo is called without the token, which only
     * travels to onUserInfoLoaded as the key for the country code.
     */
    public final void loadUserInfo(String token) {
        app.data.ResultCallback<app.data.Result<UserInfo>> callback = result -> onUserInfoLoaded(token, result);
        new app.tidal.api.TidalRequests().getUserInfo(callback);
    }

    public void applyLogin(String token, String playlistId) {
        // The token is stored as lastQuery, as SessionManager's default key and on
        // PlayerController before user info is requested. The second argument is what
        // setTidalUserName receives.
        lastQuery = token;
        app.cache.SessionManager.getInstance().setDefaultKey(token);
        app.player.PlayerController.getInstance().setTidalUserName(playlistId);
        app.player.PlayerController.getInstance().setTidalToken(token);
        // From here the sequence matches retryLoad's token branch, except that the state is not
        // set to TOKEN_READY first.
        loadUserInfo(token);
    }

    @Override
    public void onReload() {
        app.cache.SessionManager.getInstance().setUsername(getSourceId());
    }
}
