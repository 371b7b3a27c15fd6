/*
 * Coordinates browsing of a streaming catalogue and editing of the user's playlists and favourites
 * through one shared instance. Browse requests come in through loadVeltabexItems or loadChildren.
 * fetchItems turns each content type into a call on an api class, and ListBuilder turns the
 * answers into ItemBatch objects. loadPage chains fetchItems calls until every page is collected,
 * then can reindex and sort the batch. Login state, stateVersion (the user id) and the cached
 * playlist list are shared by the callbacks, and results fetched for an older stateVersion are not
 * cached. Changes reach weakly held listeners through notifyUpdate and notifyCountListeners, and
 * loadItem fills folder images lazily, queueing work until login has finished.
 */
package app.veltabex.browse;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.api.AlbumApi;
import app.api.ArtistApi;
import app.api.ConfigApi;
import app.api.GenreApi;
import app.api.MostPopularApi;
import app.api.PlaylistApi;
import app.api.TrackApi;
import app.api.UserApi;

import app.data.IntCallback;
import app.data.Result;
import app.data.ResultCallback;

import app.history.AppSettings;

import app.library.model.AlbumDraft;
import app.library.model.AlbumRecord;
import app.library.model.AlbumRequest;
import app.library.model.ArtistRecord;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistRequest;
import app.library.model.VeltabexRequest;

import app.player.PlayerController;

import app.resources.StringResources;

import app.settings.ConfigManager;

import com.drataro.upnpcontroller.manager.veltabex.models.Album;
import com.drataro.upnpcontroller.manager.veltabex.models.EFeaturedType;
import com.drataro.upnpcontroller.manager.veltabex.models.MostPopularModel;
import com.drataro.upnpcontroller.manager.veltabex.models.Playlist;
import com.drataro.upnpcontroller.manager.veltabex.models.UserItemsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserPlaylistsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserUpdateModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static BrowseManager instance;
    /**
     * Elapsed-realtime milliseconds of the last touchRequestTime call, or 0 after
     * resetRequestTime.
     */
    public static long lastRequestTime;

    /**
     * Credential login attempts made while no app id was present; login stops retrying once this
     * reaches 3.
     */
    public int retryCount;
    /**
     * When true, the root list also carries the dynamic favourite lists after the config entries.
     */
    public boolean enabled;
    /**
     * Set once checkLoginTimeout has fired its login, so the timeout path runs at most once.
     */
    public boolean initialized;

    /**
     * Receives (collected, total) pairs during a load, and null when a sorted load starts and when
     * a load finishes.
     */
    public ResultCallback<Pair<Integer, Integer>> progressListener;

    /**
     * Whether the user has any playlists. Null means unknown, and it goes back to null whenever
     * the user changes or a playlist is deleted.
     */
    public Boolean hasItems;
    /**
     * Cached user playlist items. Any playlist change sets this to null, so the next read fetches
     * them again.
     */
    public ArrayList<MediaItem> currentItems;

    public final boolean autoLoad = true;

    public final boolean autoSort = true;

    /**
     * The current user id as set by onUserUpdated, and -1 until the first user update. Playlist
     * requests capture it when they start and cache their results only if it is unchanged when the
     * answer arrives.
     */
    public int stateVersion = -1;
    /**
     * Time of construction in elapsed-realtime milliseconds, the starting point of the 10-second
     * login timeout.
     */
    public long startTime;

    /**
     * Listeners are held weakly, so a callback that nothing else references can be collected. A
     * cleared reference is then skipped on notify and pruned when the next listener is added.
     */
    public final ArrayList<WeakReference<IntCallback>> countListeners;
    public final ArrayList<WeakReference<ResultCallback<PagedQueryParams>>> updateListeners;

    /**
     * Incremented only by sorted loadPage calls. A load reports progress only while its own
     * generation still matches, so an older load goes quiet once a newer sorted load starts.
     */
    public int loadGeneration;

    /**
     * Starts as UNKNOWN. login and onUserUpdated move it to LOGGING_IN, TOKEN_READY, DATA_READY or
     * FAILED.
     */
    public LoadState state;
    /**
     * Folders whose image lookup is running. loadItem checks it so an equal item does not start a
     * second lookup.
     */
    public final ArrayList<VeltabexRequest> inFlight;
    /**
     * Folders whose image lookup was asked for before an app id and token existed.
     * flushPendingRequests replays them.
     */
    public final ArrayList<VeltabexRequest> queued;

    public static BrowseManager getInstance() {
        if (BrowseManager.instance == null) {
            BrowseManager.instance = new BrowseManager();
        }

        return BrowseManager.instance;
    }

    /**
     * True when the last touchRequestTime was at most 2000 ms ago. Example: with lastRequestTime
     * 50000 this is true up to elapsed time 52000 and false from 52001.
     */
    public static boolean isRecentRequest() {
        final long n = SystemClock.elapsedRealtime();
        return BrowseManager.lastRequestTime + 2000L >= n;
    }

    /**
     * After this, isRecentRequest stays true only while elapsed realtime is 2000 ms or less.
     */
    public static void resetRequestTime() {
        BrowseManager.lastRequestTime = 0L;
    }

    /**
     * Checks the user name held by PlayerController, not the token itself. login uses it to decide
     * whether another credential login is worth trying.
     */
    public static boolean hasToken() {
        return !TextUtils.isEmpty(PlayerController.getInstance().getVeltabexUserName());
    }

    public static void touchRequestTime() {
        BrowseManager.lastRequestTime = SystemClock.elapsedRealtime();
    }

    /**
     * startTime is taken here, so checkLoginTimeout counts its 10 seconds from construction.
     */
    public BrowseManager() {
        startTime = SystemClock.elapsedRealtime();
        countListeners = new ArrayList<>();
        updateListeners = new ArrayList<>();
        loadGeneration = 0;
        state = LoadState.UNKNOWN;
        inFlight = new ArrayList<>();
        queued = new ArrayList<>();
    }

    public String getToken() {
        return PlayerController.getInstance().getVeltabexToken();
    }

    /**
     * Compares live referents with equals. A cleared reference never matches.
     */
    public final <Listener> boolean containsListener(final ArrayList<WeakReference<Listener>> list, final Listener listener) {
        for (final WeakReference<Listener> weakReference : list) {
            final Listener value = weakReference.get();
            if (value != null && value.equals(listener)) {
                return true;
            }
        }

        return false;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    /**
     * Applies the same rule as isPagedType to an item. User playlists and artists always match;
     * favourites and purchases match only once a target type is chosen. These are the lists that
     * loadVeltabexItems loads in full through loadPage.
     */
    public boolean isBrowsable(final MediaItem mediaItem) {
        return mediaItem instanceof VeltabexRequest && (((VeltabexRequest) mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.USER_PLAYLIST || ((VeltabexRequest) mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.ARTIST || ((((VeltabexRequest) mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.USER_FAVORITES || ((VeltabexRequest) mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.USER_PURCHASES) && ((VeltabexRequest) mediaItem).targetType != null));
    }

    public boolean isDataReady() {
        return state == LoadState.DATA_READY;
    }

    public ArrayList<MediaItem> getCurrentItems() {
        return currentItems;
    }

    /**
     * Favourites and purchases count only with a non-null target type, because without one they
     * are a small category menu. Example: USER_FAVORITES with target TRACK is paged, and
     * USER_FAVORITES with a null target is not.
     */
    public boolean isPagedType(final VeltabexRequest.ContentType contentType, final VeltabexRequest.ContentType contentType2) { return contentType == app.library.model.VeltabexRequest.ContentType.USER_PLAYLIST || contentType == app.library.model.VeltabexRequest.ContentType.ARTIST || (contentType2 != null && (contentType == app.library.model.VeltabexRequest.ContentType.USER_FAVORITES || contentType == app.library.model.VeltabexRequest.ContentType.USER_PURCHASES)); }

    /**
     * True for containers whose children are tracks: albums, playlists and dynamic track lists,
     * plus favourites, purchases or search results whose target type is TRACK.
     */
    public boolean isPlayableItem(final MediaItem mediaItem) { return mediaItem instanceof VeltabexRequest && (((VeltabexRequest)mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.ALBUM || ((VeltabexRequest)mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.PLAYLIST || ((VeltabexRequest)mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.DYNAMIC_TRACK_LIST || ((((VeltabexRequest)mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.USER_PURCHASES || ((VeltabexRequest)mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.USER_FAVORITES || ((VeltabexRequest)mediaItem).contentType == app.library.model.VeltabexRequest.ContentType.SEARCH) && ((VeltabexRequest)mediaItem).targetType == app.library.model.VeltabexRequest.ContentType.TRACK)); }

    /**
     * The queue is copied and cleared before the replay. loadItem can put an item back into queued
     * while the app id or token is still missing, and iterating the live list would then change it
     * mid-loop.
     */
    public final void flushPendingRequests() {
        if (queued.size() > 0) {
            final ArrayList<VeltabexRequest> list = new ArrayList<>(queued);
            queued.clear();

            for (final VeltabexRequest veltabexRequest : list) {
                loadItem(veltabexRequest);
            }
        }
    }

    /**
     * Passes the new stateVersion to every live count listener. Cleared references are skipped
     * here, not removed.
     */
    public final void notifyCountListeners(final int i) {
        for (final WeakReference<IntCallback> weakReference : countListeners) {
            final IntCallback intCallback = weakReference.get();
            if (intCallback != null) {
                intCallback.onValue(i);
            }
        }
    }

    /**
     * Hands the changed request to every live update listener. The requests built for this hold an
     * empty label plus only a content type or a playlist id.
     */
    public final void notifyUpdate(final PagedQueryParams updatedItem) {
        for (final WeakReference<ResultCallback<PagedQueryParams>> weakReference : updateListeners) {
            final ResultCallback<PagedQueryParams> listener = weakReference.get();
            if (listener != null) {
                listener.onResult(updatedItem);
            }
        }
    }

    // Drops cleared references as well as the given listener.
    public final <Listener> void removeListeners(final ArrayList<WeakReference<Listener>> list, final Listener listener) {
        // Matching references are collected first and removed afterwards, so the list is not
        // changed while it is iterated. With a null listener only cleared references are removed,
        // since a live referent does not equal null.
        final ArrayList<WeakReference<Listener>> toRemove = new ArrayList<>();
        for (final WeakReference<Listener> weakReference : list) {
            final Listener value = weakReference.get();
            if (value != null && !value.equals(listener)) {
                continue;
            }

            toRemove.add(weakReference);
        }

        list.removeAll(toRemove);
    }

    /**
     * Announces a bare USER_FAVORITES request so favourite views reload after an add.
     */
    private void onFavoritesChanged(final Result result) {
        notifyUpdate(new VeltabexRequest("", VeltabexRequest.ContentType.USER_FAVORITES));
    }

    /**
     * Same announcement as onFavoritesChanged, used after a favourite is removed.
     */
    private void onFavoritesRefreshed(final Result result) {
        notifyUpdate(new VeltabexRequest("", VeltabexRequest.ContentType.USER_FAVORITES));
    }

    /**
     * Serves as the callback for deletePlaylist. It drops both cached playlist values and
     * announces the USER_PLAYLIST list as changed.
     */
    private void onLoggedOut(final Result result) {
        hasItems = null;
        currentItems = null;
        notifyUpdate(new VeltabexRequest("", VeltabexRequest.ContentType.USER_PLAYLIST));
    }

    /**
     * n is the stateVersion captured when loadUserPlaylists started. If the user has changed since
     * then, the batch is dropped and the callback is not called.
     */
    private void onPageLoaded(final int n, final ResultCallback<ArrayList<MediaItem>> callback, final ItemBatch itemBatch) {
        if (n == stateVersion) {
            hasItems = itemBatch.size() > 0;
            currentItems = itemBatch.items;
            if (callback != null) {
                callback.onResult(currentItems);
            }
        }
    }

    /**
     * The playlist is created with its first 100 ids. The remaining ids then go to the new
     * playlist's id through addTracksToPlaylist, which keeps chaining in 100-id chunks. Nothing
     * more is sent when the result carries no playlist id.
     */
    private void onPlaylistCreated(final ArrayList<Long> list, final Result result) {
        currentItems = null;
        notifyUpdate(new VeltabexRequest("", VeltabexRequest.ContentType.USER_PLAYLIST));
        if (list.size() > 0 && result != null && result.value != null && ((Playlist)result.value).getId() != null) {
            addTracksToPlaylist(((Playlist)result.value).getId(), list);
        }
    }

    /**
     * Same flow as onPlaylistCreated, reached when a playlist is created from an album's tracks.
     */
    private void onPlaylistRefreshed(final ArrayList<Long> list, final Result result) {
        currentItems = null;
        notifyUpdate(new VeltabexRequest("", VeltabexRequest.ContentType.USER_PLAYLIST));
        if (list.size() > 0 && result != null && result.value != null && ((Playlist)result.value).getId() != null) {
            addTracksToPlaylist(((Playlist)result.value).getId(), list);
        }
    }

    /**
     * The continuation step of addTracksToPlaylist: announce the playlist, then send the next
     * chunk. Example: 150 leftover ids go out as 100 and then 50, and the chain stops when an
     * empty remainder comes back.
     */
    private void onPlaylistTracksAdded(final long n, final ArrayList<Long> list, final Result result) {
        final PlaylistRequest playlistRequest = new PlaylistRequest("");
        playlistRequest.playlistId = n;
        notifyUpdate(playlistRequest);
        if (list.size() > 0) {
            addTracksToPlaylist(n, list);
        }
    }

    /**
     * The continuation for loadTracksInPlaylist. The first remainder may hold more than 100 ids,
     * and addTracksToPlaylist cuts it into chunks.
     */
    private void onPlaylistTracksPaged(final long n, final ArrayList<Long> list, final Result result) {
        final PlaylistRequest playlistRequest = new PlaylistRequest("");
        playlistRequest.playlistId = n;
        notifyUpdate(playlistRequest);
        if (list.size() > 0) {
            addTracksToPlaylist(n, list);
        }
    }

    /**
     * Builds a PlaylistRequest with only playlistId set, so listeners showing that playlist can
     * reload it after a track is removed.
     */
    private void onPlaylistUpdated(final long n, final Result result) {
        final PlaylistRequest playlistRequest = new PlaylistRequest("");
        playlistRequest.playlistId = n;
        notifyUpdate(playlistRequest);
    }

    /**
     * Same playlist announcement, after a single track is added.
     */
    private void onTrackAdded(final long n, final Result result) {
        final PlaylistRequest playlistRequest = new PlaylistRequest("");
        playlistRequest.playlistId = n;
        notifyUpdate(playlistRequest);
    }

    /**
     * Same playlist announcement, after an album's tracks are appended in one request.
     */
    private void onTrackListUpdated(final long n, final Result result) {
        final PlaylistRequest playlistRequest = new PlaylistRequest("");
        playlistRequest.playlistId = n;
        notifyUpdate(playlistRequest);
    }

    /**
     * hasItems and the cache are updated only when the model reports a total and the user has not
     * changed since the request. The cache is replaced only when limit is null, so a single page
     * never replaces it. The callback is answered every time, with the sorted playlists or with
     * whatever buildSortedPlaylists makes of null.
     */
    private void onUserPlaylistsLoaded(final int version, final Integer limit, final ResultCallback<ItemBatch> callback, final ListBuilder.SortOptions sortOptions, final Result result) {
        final Object value = result.value;
        if (value != null && ((UserPlaylistsModel) value).getPlaylists() != null
                && ((UserPlaylistsModel) result.value).getPlaylists().getTotal() != null && version == stateVersion) {
            hasItems = ((UserPlaylistsModel) result.value).getPlaylists().getTotal().intValue() > 0;
            if (limit == null) {
                currentItems = ListBuilder.buildPlaylists(((UserPlaylistsModel) result.value).getPlaylists()).items;
            }
        }
        final Object playlistsValue = result.value;
        callback.onResult(ListBuilder.buildSortedPlaylists(sortOptions, playlistsValue != null ? ((UserPlaylistsModel) playlistsValue).getPlaylists() : null));
    }

    /**
     * If the album came back, its cover is copied onto the requesting AlbumRecord when that record
     * has none. fetchItems checks that the request is an AlbumRecord before it gets here.
     */
    private void onAlbumLoaded(final ResultCallback<ItemBatch> callback, final VeltabexRequest veltabexRequest, final Result result) {
        final Object value = result.value;
        callback.onResult(ListBuilder.buildAlbumTracks(value != null ? ((Album) value).getTracks() : null, (Album) result.value));
        final Object album = result.value;
        if (album != null) {
            updateCover((AlbumRecord) veltabexRequest, ListBuilder.toAlbumRecord((Album) album));
        }
    }

    /**
     * The four search category folders come first and the most-popular hits follow. total is set
     * from the folder batch's size() plus the hit count. Every PagedQueryParams item in the final
     * batch gets mediaType set.
     */
    private void onMostPopularLoaded(final VeltabexRequest veltabexRequest, final ResultCallback<ItemBatch> callback, final Result result) {
        final ItemBatch itemBatch = buildSearchItems(veltabexRequest);
        final Object value = result.value;
        if (value != null && ((MostPopularModel) value).getMostPopular() != null) {
            final ItemBatch popular = ListBuilder.buildContentItems(((MostPopularModel) result.value).getMostPopular().getItems());
            itemBatch.total = itemBatch.size() + popular.size();
            itemBatch.items.addAll(popular.items);
        }
        for (final MediaItem mediaItem : itemBatch.items) {
            if (mediaItem instanceof PagedQueryParams) {
                ((PagedQueryParams) mediaItem).mediaType = true;
            }
        }
        callback.onResult(itemBatch);
    }

    /**
     * The user id becomes stateVersion, which clears the cached playlists and notifies count
     * listeners. Queued image lookups then run. A missing model or user raises
     * NullPointerException, which is caught and marks login FAILED.
     */
    private void onUserUpdated(final Result result) {
        try {
            final int id = ((UserUpdateModel)result.value).getUser().getId();
            state = LoadState.DATA_READY;
            setStateVersion(id);
            flushPendingRequests();
        }
        catch (NullPointerException ex) {
            state = LoadState.FAILED;
        }
    }

    /**
     * Callback for renamePlaylist: it clears the cached playlists and announces the USER_PLAYLIST
     * list.
     */
    private void onUserPlaylistsChanged(final Result result) {
        currentItems = null;
        notifyUpdate(new VeltabexRequest("", VeltabexRequest.ContentType.USER_PLAYLIST));
    }

    /**
     * Used by sortItems for album targets and for artist content.
     */
    public static int compareDefault(ListBuilder.SortOptions options, MediaItem mediaItem, MediaItem mediaItem2) {
        return ListBuilder.compareAlbums(options, mediaItem, mediaItem2);
    }

    public static int compareArtists(ListBuilder.SortOptions options, MediaItem mediaItem, MediaItem mediaItem2) {
        return ListBuilder.compareArtists(options, mediaItem, mediaItem2);
    }

    public static int compareTracks(ListBuilder.SortOptions options, MediaItem mediaItem, MediaItem mediaItem2) {
        return ListBuilder.compareTracks(options, mediaItem, mediaItem2);
    }

    public static int comparePlaylists(ListBuilder.SortOptions options, MediaItem mediaItem, MediaItem mediaItem2) {
        return ListBuilder.comparePlaylists(options, mediaItem, mediaItem2);
    }

    public void resetRetries() {
        retryCount = 0;
    }

    /**
     * Up to 3 credential logins are asked of the renderer while the Veltabex app id is still empty.
     * After that, or when there is no token, the state becomes FAILED. The counter resets once an
     * app id is present.
     */
    public void login() {
        // Example: with no app id and a user name present, three calls each start a credential
        // login and set LOGGING_IN, and the fourth sets FAILED. With an app id, the user update is
        // fetched, and onUserUpdated chooses between DATA_READY and FAILED.
        final PlayerController instance = PlayerController.getInstance();
        if (TextUtils.isEmpty(instance.getVeltabexAppId())) {
            if (retryCount < 3 && hasToken()) {
                ++retryCount;
                instance.loginCredentialService("veltabex.com");
                state = LoadState.LOGGING_IN;
            }
            else {
                state = LoadState.FAILED;
            }
        }
        else {
            retryCount = 0;
            state = LoadState.TOKEN_READY;
            new UserApi().getUserUpdates(result -> this.onUserUpdated(result));
        }
    }

    /**
     * A fallback trigger: if nothing has moved the state off UNKNOWN within 10000 ms of
     * construction, login runs once. It acts only when called, so a caller has to check it
     * repeatedly.
     */
    public void checkLoginTimeout() {
        if (startTime != 0L && !initialized && SystemClock.elapsedRealtime() - startTime >= 10000L && state == LoadState.UNKNOWN) {
            login();
            initialized = true;
        }
    }

    /**
     * Prunes cleared references first, then adds the listener unless an equal one is already
     * registered, so registering the same listener twice adds it once.
     */
    public void addCountListener(final IntCallback l) {
        removeListeners(countListeners, null);
        if (!containsListener(countListeners, l)) {
            countListeners.add(new WeakReference<>(l));
        }
    }

    /**
     * Follows the same prune-then-add rule as addCountListener.
     */
    public void addUpdateListener(final ResultCallback<PagedQueryParams> l) {
        removeListeners(updateListeners, null);
        if (!containsListener(updateListeners, l)) {
            updateListeners.add(new WeakReference<>(l));
        }
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setProgressListener(final ResultCallback<Pair<Integer, Integer>> progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * A new user invalidates hasItems and currentItems, and count listeners receive the new value.
     */
    public final void setStateVersion(final int stateVersion) {
        this.stateVersion = stateVersion;
        hasItems = null;
        currentItems = null;
        notifyCountListeners(stateVersion);
    }

    /**
     * Fetches the config with no callback attached.
     */
    public void loadGenres() {
        new ConfigApi().getConfig(null);
    }

    /**
     * ListBuilder.toTrackRequest receives result.value even when it is null.
     */
    public void loadTrack(final long n, @NonNull final ResultCallback<AlbumRequest> callback) {
        new TrackApi().getTrack(n, result -> callback.onResult(ListBuilder.toTrackRequest(result.value)));
    }

    /**
     * Loads every page of the user's playlists unsorted, 30 at a time. onPageLoaded then caches
     * them if the user is still the same.
     */
    public void loadUserPlaylists(final ResultCallback<ArrayList<MediaItem>> callback) {
        final int stateVersion = this.stateVersion;
        loadPage(new VeltabexRequest("", VeltabexRequest.ContentType.USER_PLAYLIST), it -> onPageLoaded(stateVersion, callback, it), false);
    }

    /**
     * Only AlbumRequest items count. The first 100 ids go in the first request and the rest are
     * passed on in 100-id chunks. Example: 250 tracks are sent as 100, then 100, then 50. An empty
     * selection takes the deletePlaylist path.
     */
    public void loadTracksInPlaylist(final long n, final ArrayList<MediaItem> list) {
        // Items that are not AlbumRequest are skipped without notice. The ids after the first 100
        // go to onPlaylistTracksPaged, which sends them on.
        if (list != null) {
            final ArrayList<Long> firstBatch = new ArrayList<>();
            final ArrayList<Long> remaining = new ArrayList<>();
            for (final MediaItem mediaItem : list) {
                if (!(mediaItem instanceof AlbumRequest)) {
                    continue;
                }
                if (firstBatch.size() < 100) {
                    firstBatch.add(((AlbumRequest) mediaItem).trackId);
                } else {
                    remaining.add(((AlbumRequest) mediaItem).trackId);
                }
            }
            if (firstBatch.size() > 0) {
                new PlaylistApi().addTracks(n, firstBatch, result -> onPlaylistTracksPaged(n, remaining, result));
            } else {
                deletePlaylist(n);
            }
        }
    }

    /**
     * Its callback, onLoggedOut, clears the cached playlists and announces the user playlist list.
     */
    public void deletePlaylist(final long n) {
        new PlaylistApi().deletePlaylist(n, result -> this.onLoggedOut(result));
    }

    /**
     * A null name sends nothing.
     */
    public void renamePlaylist(final long n, final String s) {
        if (s != null) {
            new PlaylistApi().renamePlaylist(n, s, result -> this.onUserPlaylistsChanged(result));
        }
    }

    /**
     * Only fills a missing cover and never overwrites one. Listeners are told only when a cover
     * was actually copied.
     */
    public final void updateCover(@NonNull final AlbumRecord albumRecord, @NonNull final AlbumRecord mediaItem) {
        if (TextUtils.isEmpty(albumRecord.coverUrl) && !TextUtils.isEmpty(mediaItem.coverUrl)) {
            albumRecord.coverUrl = mediaItem.coverUrl;
            notifyUpdate(albumRecord);
        }
    }

    /**
     * Adds by trackId, while removeTrackFromPlaylist uses playlistTrackId.
     */
    public void addTrackToPlaylist(final long n, final AlbumRequest albumRequest) {
        new PlaylistApi().addTrack(n, albumRequest.trackId, result -> this.onTrackAdded(n, result));
    }

    public void removeTrackFromPlaylist(final long n, final AlbumRequest albumRequest) {
        // On completion, onPlaylistUpdated announces the playlist with this id.
        new PlaylistApi().deleteTrack(n, albumRequest.playlistTrackId, result -> {
            this.onPlaylistUpdated(n, result);
        });
    }

    // Sends at most 100 track ids per request; the rest follow once the request completes.
    public void addTracksToPlaylist(final long n, final ArrayList<Long> list) {
        // A null id in the list is sent as 0. Example: 230 ids give a first array of 100 and a
        // remainder of 130, which goes to onPlaylistTracksAdded and from there back here. A null
        // or empty list sends nothing.
        if (list != null && list.size() > 0) {
            final ArrayList<Long> remaining = new ArrayList<>();
            final long[] array = new long[Math.min(list.size(), 100)];
            for (int i = 0; i < list.size(); i++) {
                if (i < 100) {
                    array[i] = list.get(i) != null ? list.get(i).longValue() : 0L;
                } else {
                    remaining.add(list.get(i));
                }
            }
            new PlaylistApi().addTracksByIds(n, array, result -> this.onPlaylistTracksAdded(n, remaining, result));
        }
    }

    /**
     * Loads the album's children, from memory for an AlbumDraft that has items. It then creates a
     * new playlist with the given name from them.
     */
    public void addAlbumTracksToPlaylist(final String name, final AlbumRecord albumRecord) {
        loadChildren(albumRecord, itemBatch -> addTracksToNamedPlaylist(name, itemBatch));
    }

    public void addTracksToPlaylistByName(final String newPlaylistName, final List<MediaItem> list) {
        // Nothing is created when the list holds no AlbumRequest items. Ids after the first 100
        // follow through onPlaylistCreated.
        if (newPlaylistName != null && list != null) {
            final ArrayList<Long> firstBatch = new ArrayList<>();
            final ArrayList<Long> remaining = new ArrayList<>();
            for (final MediaItem mediaItem : list) {
                if (!(mediaItem instanceof AlbumRequest)) {
                    continue;
                }
                if (firstBatch.size() < 100) {
                    firstBatch.add(((AlbumRequest) mediaItem).trackId);
                } else {
                    remaining.add(((AlbumRequest) mediaItem).trackId);
                }
            }
            if (firstBatch.size() > 0) {
                new PlaylistApi().createPlaylist(newPlaylistName, null, firstBatch, result -> {
                    this.onPlaylistCreated(remaining, result);
                });
            }
        }
    }

    /**
     * Order settings are looked up per content and target type. Album targets and artist content
     * use the default comparator; otherwise the target type picks the comparator, with playlists
     * as the fallback. The sort holds the items lock.
     */
    public void sortItems(final ItemBatch itemBatch, final VeltabexRequest veltabexRequest) {
        // Example: favourites with target TRACK sort with compareTracks and flagB true, and a
        // search with target PLAYLIST sorts with comparePlaylists. An ARTIST content list uses
        // compareDefault whatever its target is.
        if (itemBatch != null) {
            synchronized (itemBatch.items) {
                final AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
                final ListBuilder.SortOptions sortOptions = new ListBuilder.SortOptions();
                // The sort field and its direction both come from AppSettings, looked up by the
                // request's content and target type.
                sortOptions.sortField = appSettings.getVeltabexOrder(veltabexRequest.contentType, veltabexRequest.targetType);
                sortOptions.sortDirection = appSettings.getVeltabexOrderDirect(veltabexRequest.contentType, veltabexRequest.targetType);
                sortOptions.flagB = (veltabexRequest.contentType == VeltabexRequest.ContentType.USER_FAVORITES);

                if (veltabexRequest.targetType != VeltabexRequest.ContentType.ALBUM && veltabexRequest.contentType != VeltabexRequest.ContentType.ARTIST) {
                    if (veltabexRequest.targetType == VeltabexRequest.ContentType.ARTIST) {
                        Collections.sort(itemBatch.items, (a,b) -> compareArtists(sortOptions, a, b));
                    }
                    else if (veltabexRequest.targetType == VeltabexRequest.ContentType.TRACK) {
                        Collections.sort(itemBatch.items, (a,b) -> compareTracks(sortOptions, a, b));
                    }
                    else {
                        Collections.sort(itemBatch.items, (a,b) -> comparePlaylists(sortOptions, a, b));
                    }
                }
                else {
                    Collections.sort(itemBatch.items, (a,b) -> compareDefault(sortOptions, a, b));
                }
            }
        }
    }

    /**
     * Loads the album's tracks and appends all of them to playlist n in one request, with no
     * 100-id split.
     */
    public void loadAlbumTracks(final long n, final AlbumRecord albumRecord) {
        loadChildren(albumRecord, it -> addTracksToFavorites(n, it));
    }

    private void addTracksToFavorites(final long n, final ItemBatch itemBatch) {
        // Non-track children are skipped, and nothing is sent if no track is left.
        if (itemBatch.size() > 0) {
            final ArrayList<Long> list = new ArrayList<>();
            for (final MediaItem mediaItem : itemBatch.items) {
                if (!(mediaItem instanceof AlbumRequest)) {
                    continue;
                }
                list.add(((AlbumRequest)mediaItem).trackId);
            }
            if (list.size() > 0) {
                final long[] array = new long[list.size()];
                int index = 0;
                for (final Long trackId : list) {
                    array[index] = trackId;
                    ++index;
                }
                new PlaylistApi().addTracksByIds(n, array, result -> this.onTrackListUpdated(n, result));
            }
        }
    }

    private void addTracksToNamedPlaylist(final String newPlaylistName, final ItemBatch itemBatch) {
        // Uses the same 100-id split as addTracksToPlaylistByName, with onPlaylistRefreshed
        // sending the rest.
        if (itemBatch.size() > 0) {
            final ArrayList<Long> firstBatch = new ArrayList<>();
            final ArrayList<Long> remaining = new ArrayList<>();
            for (final MediaItem mediaItem : itemBatch.items) {
                if (!(mediaItem instanceof AlbumRequest)) {
                    continue;
                }
                if (firstBatch.size() < 100) {
                    firstBatch.add((Long)((AlbumRequest)mediaItem).trackId);
                }
                else {
                    remaining.add((Long)((AlbumRequest)mediaItem).trackId);
                }
            }
            if (firstBatch.size() > 0) {
                new PlaylistApi().createPlaylist(newPlaylistName, null, firstBatch, result -> this.onPlaylistRefreshed(remaining, result));
            }
        }
    }

    public boolean isStandaloneArtist(final MediaItem mediaItem) {
        // An artist folder with no target type, as opposed to an artist entry inside favourites or
        // purchases.
        return mediaItem instanceof VeltabexRequest && ((VeltabexRequest)mediaItem).contentType == VeltabexRequest.ContentType.ARTIST && ((VeltabexRequest)mediaItem).targetType == null;
    }

    public void reindexItems(final ItemBatch itemBatch) {
        // Records each item's position before sorting, so index keeps the order the server
        // returned. A null item is skipped but still takes up a position.
        if (itemBatch != null) {
            synchronized (itemBatch.items) {
                for (int i = 0; i < itemBatch.items.size(); ++i) {
                    final MediaItem mediaItem = itemBatch.items.get(i);
                    if (mediaItem != null) {
                        mediaItem.index = i;
                    }
                }
            }
        }
    }

    // Loads all pages of a request and delivers them as one batch.
    public final void loadPage(final VeltabexRequest veltabexRequest, @NonNull final ResultCallback<ItemBatch> callback, final boolean sorted) {
        // Sorted loads use pages of 300 and unsorted loads use pages of 30.
        int pageSize;
        if (sorted) {
            pageSize = 300;
        } else {
            pageSize = 30;
        }
        final ItemBatch batch = new ItemBatch();
        batch.refreshed = true;
        // Unsorted loads use generation 0, so they report progress only while no sorted load has
        // yet run.
        final int generation = sorted ? ++loadGeneration : 0;
        if (sorted) {
            final ResultCallback<Pair<Integer, Integer>> listener = this.progressListener;
            if (listener != null) {
                listener.onResult(null);
            }
        }
        final int limit = pageSize;
        fetchItems(veltabexRequest, 0, pageSize, new ResultCallback<ItemBatch>() {
            @Override
            public void onResult(final ItemBatch page) {
                // A page with reversed set counts as a successful answer. Anything else ends the
                // load with what has been collected so far and reversed cleared.
                if (page != null && page.reversed) {
                    // Example with limit 300: a page starting at 0 gives a next offset of 300, and
                    // the next page gives 600. A negative startIndex counts as 0.
                    final int nextOffset = Math.max(page.startIndex, 0) + limit;
                    final ArrayList<MediaItem> pageItems;
                    // The page items are copied under the page's lock and then appended under the
                    // batch's lock, so the two locks are never held together.
                    synchronized (page.items) {
                        pageItems = new ArrayList<>(page.items);
                    }
                    final boolean hasMore;
                    synchronized (batch.items) {
                        if (!pageItems.isEmpty()) {
                            batch.items.addAll(pageItems);
                        }
                        batch.total = page.total;
                        // Paging stops on an empty page, or once the collected count or the next
                        // offset reaches batch.size(). Because of the empty-page check, a total
                        // larger than the server delivers cannot keep the loop going.
                        hasMore = batch.items.size() < batch.size() && !pageItems.isEmpty() && nextOffset < batch.size();
                        if (generation == loadGeneration && progressListener != null) {
                            final Pair<Integer, Integer> progress = new Pair<>(batch.items.size(), batch.size());
                            progressListener.onResult(progress);
                        }
                    }
                    if (hasMore) {
                        // Passes this same callback object for the next page, so the batch, limit
                        // and generation carry over.
                        fetchItems(veltabexRequest, nextOffset, limit, this);
                    } else {
                        batch.reversed = true;
                        if (sorted) {
                            // Reindexing has to come before sorting, so that each index records
                            // the server order rather than the sorted position.
                            reindexItems(batch);
                            sortItems(batch, veltabexRequest);
                        }
                        callback.onResult(batch);
                        // Null tells the progress listener that the load is over.
                        if (generation == loadGeneration && progressListener != null) {
                            progressListener.onResult(null);
                        }
                    }
                } else {
                    batch.reversed = false;
                    callback.onResult(batch);
                }
            }
        });
    }

    /**
     * An AlbumDraft with items is answered at once from memory, with offset 0 and the child
     * count as total. A MediaItem that is not a VeltabexRequest returns false and gets no callback.
     */
    public boolean loadChildren(final MediaItem mediaItem, @NonNull final ResultCallback<ItemBatch> callback) {
        // A null item loads the root list through fetchItems.
        if (mediaItem == null) {
            loadPage(null, callback, false);
        } else {
            if (mediaItem instanceof AlbumDraft) {
                final AlbumDraft cachedRequest = (AlbumDraft) mediaItem;
                if (!cachedRequest.items.isEmpty()) {
                    final ArrayList<MediaItem> children = cachedRequest.items;
                    final ItemBatch itemBatch = new ItemBatch();
                    itemBatch.reversed = true;
                    itemBatch.startIndex = 0;
                    itemBatch.total = children.size();
                    itemBatch.items.addAll(children);
                    itemBatch.refreshed = true;
                    callback.onResult(itemBatch);
                    return true;
                }
            }
            if (!(mediaItem instanceof VeltabexRequest)) {
                return false;
            }
            loadPage((VeltabexRequest) mediaItem, callback, false);
        }
        return true;
    }

    /**
     * Returns false only for an item that is neither null nor a VeltabexRequest. A null content type
     * loads the root list.
     */
    public boolean loadVeltabexItems(final MediaItem mediaItem, final Integer offset, final Integer size, @NonNull final ResultCallback<ItemBatch> callback) {
        if (mediaItem == null) {
            fetchItems(null, offset, size, callback);
        } else {
            // A size of 1 is how loadItem asks for the first child only, so an AlbumRecord skips
            // the full child load in that case.
            if (mediaItem instanceof AlbumRecord && (size == null || size.intValue() != 1)) {
                return loadChildren((VeltabexRequest) mediaItem, callback);
            }
            if (!(mediaItem instanceof VeltabexRequest)) {
                return false;
            }
            final VeltabexRequest veltabexRequest = (VeltabexRequest) mediaItem;
            final VeltabexRequest.ContentType contentType = veltabexRequest.contentType;
            if (contentType == null) {
                fetchItems(veltabexRequest, offset, size, callback);
            } else {
                if (isPagedType(contentType, veltabexRequest.targetType)) {
                    // Paged types are delivered in full by the first request.
                    if (offset != null && offset.intValue() > 0) {
                        callback.onResult(new ItemBatch());
                        return true;
                    }
                    // A size of 0 or 1 falls through to a single fetch instead. This is how
                    // loadItem looks at the first child of a paged list.
                    if (size == null || size.intValue() > 1) {
                        loadPage(veltabexRequest, callback, true);
                        return true;
                    }
                }
                fetchItems(veltabexRequest, offset, size, callback);
            }
        }
        return true;
    }

    public final void fetchItems(final VeltabexRequest veltabexRequest, final Integer offset, final Integer size, @NonNull final ResultCallback<ItemBatch> callback) {
        // Requests without a content type skip the switch and get the root list at the end.
        if (veltabexRequest != null && veltabexRequest.contentType != null) {
            final ListBuilder.SortOptions sortOptions = new ListBuilder.SortOptions();
            switch (veltabexRequest.contentType) {
                case FEATURED: {
                    // For FEATURED requests the limit field carries the genre id. Null means the
                    // genre list itself is wanted.
                    final Integer genreId = veltabexRequest.limit;
                    if (genreId == null) {
                        new GenreApi().getGenres(offset, size, result -> callback.onResult(ListBuilder.buildGenresFromModel(result.value, veltabexRequest)));
                        break;
                    }
                    final EFeaturedType featuredType = veltabexRequest.featuredType;
                    // Without a featured type, the genre's six featured categories are offered as
                    // a fixed menu, at offset 0 only.
                    if (featuredType == null) {
                        if (offset != null && offset.intValue() != 0) {
                            callback.onResult(new ItemBatch());
                            break;
                        }
                        callback.onResult(buildFeaturedItems(veltabexRequest));
                        break;
                    }
                    // A genre id of -1 stands for all genres.
                    if (featuredType == EFeaturedType.EDITOR_PICKS_PLAYLIST) {
                        final Integer playlistGenre = genreId.intValue() == -1 ? null : veltabexRequest.limit;
                        // Editor-pick playlists are searched with the EDITOR_PICKS value rather
                        // than their own featured type.
                        new PlaylistApi().searchPlaylists(playlistGenre, EFeaturedType.EDITOR_PICKS.getValue(), offset, size,
                                result -> callback.onResult(ListBuilder.buildPlaylistsFromModel(result.value)));
                        break;
                    }
                    final Integer albumGenre = genreId.intValue() == -1 ? null : veltabexRequest.limit;
                    new AlbumApi().getFeaturedAlbums(albumGenre, veltabexRequest.featuredType.getValue(), offset, size,
                            result -> callback.onResult(ListBuilder.buildAlbumsFromModel(result.value)));
                    break;
                }
                case USER_FAVORITES: {
                    // flagB is set for favourites only. Purchases below follow the same paths with
                    // default sort options.
                    sortOptions.flagB = true;
                    final VeltabexRequest.ContentType targetType = veltabexRequest.targetType;
                    if (targetType == VeltabexRequest.ContentType.ALBUM) {
                        new UserApi().getUserItems("albums", offset, size, result -> callback.onResult(ListBuilder.buildSortedAlbums(sortOptions, (result.value != null) ? result.value.getAlbums() : null)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.ARTIST) {
                        new UserApi().getUserItems("artists", offset, size, result -> callback.onResult(ListBuilder.buildSortedArtists(sortOptions, (result.value != null) ? result.value.getArtists() : null)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.TRACK) {
                        new UserApi().getUserItems("tracks", offset, size, result -> callback.onResult(ListBuilder.buildSortedTracks(sortOptions, (result.value != null) ? result.value.getTracks() : null)));
                        break;
                    }
                    // With no target type, favourites become a category menu. A probe for a single
                    // item shows which categories exist, and buildUserItems lists each non-null
                    // one.
                    if (offset != null && offset.intValue() != 0) {
                        callback.onResult(new ItemBatch());
                        break;
                    }
                    new UserApi().getUserItems(null, 0, 1, result -> callback.onResult(buildUserItems(result.value, veltabexRequest)));
                    break;
                }
                case USER_PURCHASES: {
                    final VeltabexRequest.ContentType targetType = veltabexRequest.targetType;
                    if (targetType == VeltabexRequest.ContentType.ALBUM) {
                        new UserApi().getUserItemsByType("albums", offset, size, result -> callback.onResult(ListBuilder.buildSortedAlbums(sortOptions, (result.value != null) ? result.value.getAlbums() : null)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.ARTIST) {
                        new UserApi().getUserItemsByType("artists", offset, size, result -> callback.onResult(ListBuilder.buildSortedArtists(sortOptions, (result.value != null) ? result.value.getArtists() : null)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.TRACK) {
                        new UserApi().getUserItemsByType("tracks", offset, size, result -> callback.onResult(ListBuilder.buildSortedTracks(sortOptions, (result.value != null) ? result.value.getTracks() : null)));
                        break;
                    }
                    if (offset != null && offset.intValue() != 0) {
                        callback.onResult(new ItemBatch());
                        break;
                    }
                    new UserApi().getUserItemsByType(null, 0, 1, result -> callback.onResult(buildUserItems(result.value, veltabexRequest)));
                    break;
                }
                case USER_PLAYLIST: {
                    sortOptions.flagA = true;
                    // The captured stateVersion lets onUserPlaylistsLoaded skip caching if the
                    // user changes before the answer arrives.
                    final int stateVersion = this.stateVersion;
                    new PlaylistApi().getUserPlaylists(offset, size, result -> onUserPlaylistsLoaded(stateVersion, size, callback, sortOptions, result));
                    break;
                }
                case ALBUM:
                    // Album lookups need an AlbumRecord, and its albumTitle field is what gets
                    // sent. Other request kinds leave the callback uncalled.
                    if (veltabexRequest instanceof AlbumRecord) {
                        final String albumId = ((AlbumRecord) veltabexRequest).albumTitle;
                        new AlbumApi().searchAlbums(albumId, offset, size, result -> onAlbumLoaded(callback, veltabexRequest, result));
                    }
                    break;
                case PLAYLIST:
                    if (veltabexRequest instanceof PlaylistRequest) {
                        // The request's tag becomes flagA for sorting the playlist's tracks.
                        sortOptions.flagA = veltabexRequest.tag;
                        final long playlistId = ((PlaylistRequest) veltabexRequest).playlistId;
                        new PlaylistApi().getPlaylistTracks(playlistId, offset, size, result -> callback.onResult(ListBuilder.buildSortedTracks(sortOptions, (result.value != null) ? result.value.getTracks() : null)));
                    }
                    break;
                case ARTIST:
                    if (veltabexRequest instanceof ArtistRecord) {
                        new ArtistApi().getArtistAlbums(((ArtistRecord) veltabexRequest).artistId, offset, size, result -> callback.onResult(ListBuilder.buildAlbums((result.value != null) ? result.value.getAlbums() : null)));
                    }
                    break;
                case SEARCH: {
                    final VeltabexRequest.ContentType targetType = veltabexRequest.targetType;
                    if (targetType == VeltabexRequest.ContentType.ARTIST) {
                        new ArtistApi().searchArtists(veltabexRequest.query, offset, size, result -> callback.onResult(ListBuilder.buildArtistsFromModel(result.value)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.ALBUM) {
                        new AlbumApi().getAlbumsByTag(veltabexRequest.query, offset, size, result -> callback.onResult(ListBuilder.buildAlbumsFromModel(result.value)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.PLAYLIST) {
                        new PlaylistApi().searchPlaylistsByTag(veltabexRequest.query, offset, size, result -> callback.onResult(ListBuilder.buildPlaylistsFromModel(result.value)));
                        break;
                    }
                    if (targetType == VeltabexRequest.ContentType.TRACK) {
                        new TrackApi().searchTracks(veltabexRequest.query, offset, size, result -> callback.onResult(ListBuilder.buildTracksFromModel(result.value)));
                        break;
                    }
                    // An untargeted search answers only offset 0. It returns the category folders
                    // plus the most-popular hits, merged in onMostPopularLoaded.
                    if (offset != null && offset.intValue() != 0) {
                        callback.onResult(new ItemBatch());
                        break;
                    }
                    new MostPopularApi().getMostPopular(veltabexRequest.query, result -> onMostPopularLoaded(veltabexRequest, callback, result));
                    break;
                }
                case DYNAMIC_LIST:
                    if (offset != null && offset.intValue() != 0) {
                        callback.onResult(new ItemBatch());
                        break;
                    }
                    new UserApi().getFavorites(result -> callback.onResult(ListBuilder.buildDynamicModels((List) result.value)));
                    break;
                case DYNAMIC_TRACK_LIST:
                    // A dynamic track list without a label gets an empty batch and no query is
                    // made.
                    if (TextUtils.isEmpty(veltabexRequest.label)) {
                        callback.onResult(new ItemBatch());
                        break;
                    }
                    new UserApi().searchDynamic(veltabexRequest.label, offset, size, result -> callback.onResult(ListBuilder.buildTracks((result.value != null) ? result.value.getTracks() : null)));
                    break;
                default:
                    break;
            }
            return;
        }
        // For the root list, pages after the first are empty. When enabled, the dynamic favourite
        // lists are fetched after the config and appended, and total is recomputed from the
        // combined items.
        if (offset != null && offset.intValue() != 0) {
            callback.onResult(new ItemBatch());
        } else if (enabled) {
            new ConfigApi().getConfig(result -> {
                final ItemBatch rootItems = ListBuilder.buildRequests((List) result.value);
                new UserApi().getFavorites(dynamicResult -> {
                    final ItemBatch dynamicItems = ListBuilder.buildDynamicModels((List) dynamicResult.value);
                    rootItems.items.addAll(dynamicItems.items);
                    rootItems.total = rootItems.items.size();
                    callback.onResult(rootItems);
                });
            });
        } else {
            new ConfigApi().getConfig(result -> callback.onResult(ListBuilder.buildRequests((List) result.value)));
        }
    }

    // Fills in the image of a folder from its first child, descending until one is found.
    public void loadItem(final VeltabexRequest item) {
        // An item that is already in flight or already has an image is ignored. Without both an
        // app id and a token, the item is queued, and flushPendingRequests replays it after
        // onUserUpdated.
        if (item != null && !inFlight.contains(item) && item.imageUrl == null) {
            final PlayerController controller = PlayerController.getInstance();
            final String token = controller.getVeltabexToken();
            if (!TextUtils.isEmpty(controller.getVeltabexAppId()) && !TextUtils.isEmpty(token)) {
                // An AlbumDraft with items takes its first child's image at once, with no request.
                if (item instanceof AlbumDraft) {
                    final AlbumDraft cachedRequest = (AlbumDraft) item;
                    if (!cachedRequest.items.isEmpty()) {
                        item.imageUrl = cachedRequest.items.get(0).imageUrl;
                        notifyUpdate(item);
                        return;
                    }
                }
                inFlight.add(item);
                loadVeltabexItems(item, 0, 1, new ResultCallback<ItemBatch>() {
                    @Override
                    public void onResult(final ItemBatch itemBatch) {
                        final MediaItem first;
                        synchronized (itemBatch.items) {
                            if (!itemBatch.items.isEmpty()) {
                                first = itemBatch.items.get(0);
                            } else {
                                first = null;
                            }
                        }
                        // The lookup ends and the item leaves inFlight when an image is found,
                        // when the first child is not a VeltabexRequest, or when the answer is
                        // empty or unsuccessful.
                        if (itemBatch.reversed && first != null) {
                            if (!TextUtils.isEmpty(first.imageUrl)) {
                                item.imageUrl = first.imageUrl;
                                notifyUpdate(item);
                                inFlight.remove(item);
                            } else if (first instanceof VeltabexRequest) {
                                // The same callback is reused one level down. Each step asks for
                                // only the first child, until an image turns up or a child is not
                                // a VeltabexRequest.
                                loadVeltabexItems(first, 0, 1, this);
                            } else {
                                inFlight.remove(item);
                            }
                        } else {
                            inFlight.remove(item);
                        }
                    }
                });
                return;
            }
            queued.add(item);
        }
    }

    /**
     * Albums are removed by albumTitle, artists by artistId and tracks by trackId. Other item
     * types send nothing, and each request ends in onFavoritesRefreshed.
     */
    public void removeFromFavorites(final MediaItem item) {
        if (item instanceof AlbumRecord) {
            new UserApi().deleteFavorite(((AlbumRecord)item).albumTitle, result -> onFavoritesRefreshed(result));
        }
        else if (item instanceof ArtistRecord) {
            new UserApi().removeFavoriteArtist(((ArtistRecord)item).artistId, result -> onFavoritesRefreshed(result));
        }
        else if (item instanceof AlbumRequest) {
            new UserApi().removeFavoriteTrack(((AlbumRequest)item).trackId, result -> onFavoritesRefreshed(result));
        }
    }

    /**
     * Adds one folder for each category the model contains, each built with the original request
     * passed along. reversed is set only when a model came back, so a null model reads as a failed
     * answer to loadPage.
     */
    public final ItemBatch buildUserItems(final UserItemsModel userItemsModel, final VeltabexRequest veltabexRequest) {
        final ItemBatch itemBatch = new ItemBatch();
        if (userItemsModel != null) {
            synchronized (itemBatch.items) {
                if (userItemsModel.getAlbums() != null) {
                    itemBatch.items.add(new VeltabexRequest(StringResources.albums, VeltabexRequest.ContentType.ALBUM, veltabexRequest));
                }
                if (userItemsModel.getArtists() != null) {
                    itemBatch.items.add(new VeltabexRequest(StringResources.artists, VeltabexRequest.ContentType.ARTIST, veltabexRequest));
                }
                if (userItemsModel.getTracks() != null) {
                    itemBatch.items.add(new VeltabexRequest(StringResources.tracks, VeltabexRequest.ContentType.TRACK, veltabexRequest));
                }
            }
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Builds the four search category folders, each given the search request. A null request gives
     * an empty batch with reversed cleared.
     */
    public ItemBatch buildSearchItems(final VeltabexRequest veltabexRequest) {
        final ItemBatch itemBatch = new ItemBatch();
        if (veltabexRequest != null) {
            synchronized (itemBatch.items) {
                itemBatch.items.add(new VeltabexRequest(StringResources.s___artist, VeltabexRequest.ContentType.ARTIST, veltabexRequest));
                itemBatch.items.add(new VeltabexRequest(StringResources.s___album, VeltabexRequest.ContentType.ALBUM, veltabexRequest));
                itemBatch.items.add(new VeltabexRequest(StringResources.s___playlist, VeltabexRequest.ContentType.PLAYLIST, veltabexRequest));
                itemBatch.items.add(new VeltabexRequest(StringResources.s___track, VeltabexRequest.ContentType.TRACK, veltabexRequest));
            }
            itemBatch.reversed = true;
        }
        return itemBatch;
    }

    /**
     * Builds a fixed menu of six featured categories, each given the genre request, and always
     * marks the batch reversed.
     */
    public final ItemBatch buildFeaturedItems(final VeltabexRequest veltabexRequest) {
        final ItemBatch itemBatch = new ItemBatch();
        synchronized (itemBatch.items) {
            itemBatch.items.add(new VeltabexRequest(StringResources.new_releases, EFeaturedType.NEW_RELEASES, veltabexRequest));
            itemBatch.items.add(new VeltabexRequest(StringResources.veltabex_playlists, EFeaturedType.EDITOR_PICKS_PLAYLIST, veltabexRequest));
            itemBatch.items.add(new VeltabexRequest(StringResources.select_by_veltabex, EFeaturedType.EDITOR_PICKS, veltabexRequest));
            itemBatch.items.add(new VeltabexRequest(StringResources.bestsellers, EFeaturedType.BEST_SELLERS, veltabexRequest));
            itemBatch.items.add(new VeltabexRequest(StringResources.most_streamed, EFeaturedType.MOST_STREAMED, veltabexRequest));
            itemBatch.items.add(new VeltabexRequest(StringResources.press_awards, EFeaturedType.PRESS_AWARDS, veltabexRequest));
        }
        itemBatch.reversed = true;
        return itemBatch;
    }

    /**
     * The mirror of removeFromFavorites: the same field per item type, ending in
     * onFavoritesChanged.
     */
    public void addToFavorites(final MediaItem item) {
        if (item instanceof AlbumRecord) {
            new UserApi().addFavorite(((AlbumRecord)item).albumTitle, result -> onFavoritesChanged(result));
        }
        else if (item instanceof ArtistRecord) {
            new UserApi().addFavoriteArtist(((ArtistRecord)item).artistId, result -> onFavoritesChanged(result));
        }
        else if (item instanceof AlbumRequest) {
            new UserApi().addFavoriteTrack(((AlbumRequest)item).trackId, result -> onFavoritesChanged(result));
        }
    }

    /**
     * The code compares states only by identity, so the order of the constants carries no meaning.
     */
    public enum LoadState {
        FAILED,
        UNKNOWN,
        LOGGING_IN,
        TOKEN_READY,
        DATA_READY
    }
}
