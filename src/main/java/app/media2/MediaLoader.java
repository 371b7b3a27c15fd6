/*
 * Base class for content loaders that page items from a source, track a load state published
 * through LiveData, and pass results to weakly held listeners. Static helpers pick the active
 * loader through getInstance and send broadcast calls to both LocalService and TidalBrowser
 * through forEachLoader. Loading runs load, then loadAll or dispatchLoad, then the abstract
 * loadItemChildren; loadAll chains 30-item pages by dispatching again with its own callback.
 * resolveSortKey parks requests in deferred until a token and a country code exist, and
 * loadDeferred replays them later, while inFlight keeps a request from being looked up twice. The
 * queue helpers collect Album2 albumIds and hand them to queueTrackIds, in some cases only after
 * the playlist has been emptied.
 */
package app.media2;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import app.data.BooleanCallback;
import app.data.IntCallback;
import app.data.ResultCallback;

import app.library.model.Album2;
import app.library.model.AlbumFilterRequest;
import app.library.model.AlbumListRequest;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.MixRequest;

import app.player.PlayerController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class MediaLoader {
    public static String lastQuery;
    /**
     * Elapsed-realtime timestamp set by markRefreshed and zeroed by resetRefresh;
     * isRecentlyRefreshed checks it against a 2000 ms window.
     */
    public static long lastRefreshMillis;
    /**
     * Nullable on purpose: selectIndex resets it to null, so null means not yet known, as distinct
     * from true or false.
     */
    public Boolean hasMore;
    public ArrayList<MediaItem> items;
    public int offset;
    /**
     * Set once retryIfStalled has called retryLoad, so a stalled loader is retried at most once.
     */
    public boolean retried;
    public final boolean active = true;

    /**
     * Listeners are held weakly, so registering one does not keep it alive; cleared references are
     * pruned on each new registration.
     */
    public final ArrayList<WeakReference<IntCallback>> progressListeners = new ArrayList<>();
    public final ArrayList<WeakReference<ResultCallback<ItemParams>>> resultListeners = new ArrayList<>();

    /**
     * -1 means nothing is selected; selectIndex compares new indexes against this value to decide
     * whether to reset retryCount.
     */
    public int selectedIndex = -1;

    public int retryCount = 0;
    /**
     * Taken from elapsedRealtime in the constructor; retryIfStalled measures its 10 s grace period
     * from here, and a value of 0 turns that check off.
     */
    public long createdAt;
    public MutableLiveData<LoadState> stateLiveData = new MutableLiveData<>();
    /**
     * Always change this through setState, so that stateLiveData stays in step with it.
     */
    public LoadState state = LoadState.UNKNOWN;

    /**
     * Requests whose sortKey lookup is under way; resolveSortKey skips them, so repeated calls do
     * not start duplicate loads.
     */
    public final ArrayList<ContentRequest> inFlight = new ArrayList<>();
    public final ArrayList<ContentRequest> deferred = new ArrayList<>();

    public MediaLoader() {
        createdAt = SystemClock.elapsedRealtime();
    }

    public static boolean isAvailable() {
        return true;
    }

    public ItemBatch buildSections(ContentRequest request) {
        return TidalMapper.searchSections(request);
    }

    public static void resetRefresh() {
        lastRefreshMillis = 0L;
    }

    public static void reloadAll() {
        forEachLoader(MediaLoader::onReload);
    }

    public static boolean isRecentlyRefreshed() {
        // Example: a refresh at 5000 ms counts as recent until 7000 ms, so the check is true at
        // 6500 and false at 7001.
        return lastRefreshMillis + 2000L >= SystemClock.elapsedRealtime();
    }

    /**
     * Needs a non-empty Tidal user name first; because isAvailable returns true, the result then
     * comes down to isUsingTidalOAuth.
     */
    public static boolean isRendererReady() {
        PlayerController controller = PlayerController.getInstance();
        if (TextUtils.isEmpty(controller.getTidalUserName()))
            return false;
        return !isAvailable() || controller.isUsingTidalOAuth();
    }

    public void setState(LoadState state) {
        this.state = state;
        // postValue hands the value to observers asynchronously on the main thread, so the state
        // field changes before any observer sees the update.
        stateLiveData.postValue(state);
    }

    public static MediaLoader getInstance() {
        PlayerController.getInstance();
        // Because isAvailable returns true, this branch is taken and TidalBrowser is the loader
        // returned.
        if (isAvailable())
            return TidalBrowser.getInstance();
        return LocalService.getInstance();
    }

	/**
	 * Items that are not Album2 are skipped, and the ids are queued on the active loader rather
	 * than on any particular instance.
	 */
	public static void queueBatchTracks(String id, ItemBatch batch) {
		if (!(batch.size() > 0))
			return;
		ArrayList<Long> trackIds = new ArrayList<>();
		for (MediaItem item : batch.items) {
			if (item instanceof Album2)
				trackIds.add(((Album2) item).albumId);
		}
		MediaLoader loader = getInstance();
		loader.queueTrackIds(id, null, trackIds, null);
	}

    public static void clearBrowserToken() {
        TidalBrowser.getInstance().clearStoredToken();
	}

	public static void applyBrowserLogin(String userName, String password) {
        TidalBrowser.getInstance().applyLogin(userName, password);
	}

	/**
	 * A null parent loads the root; any MediaItem that is not a ContentRequest returns false
	 * without calling the callback, so the caller must handle that case itself.
	 */
	public final boolean dispatchLoad(MediaItem parent, Integer offset, Integer count, @NonNull ResultCallback<ItemBatch> callback) {
		if (parent == null)
			loadItemChildren(null, offset, count, callback);
		else if (parent instanceof ContentRequest)
			loadItemChildren((ContentRequest) parent, offset, count, callback);
		else
			return false;
		return true;
	}

    public void retryIfStalled() {
        // Example: a loader created at 1000 ms returns here at 10999 ms (a gap of 9999) and goes
        // on at 11000 ms.
        if (createdAt == 0L || retried || SystemClock.elapsedRealtime() - createdAt < 10000L)
            return;
        // Only UNKNOWN and FAILED count as stalled; states such as LOGGING_IN are left to finish
        // on their own.
        if (state == LoadState.UNKNOWN || state == LoadState.FAILED) {
            retryLoad();
            retried = true;
        }
    }

    public void notifyProgressListeners(int position) {
        // addProgressListener registers on both loaders, so this check drops positions reported by
        // any loader other than the one getInstance picks.
        if (getInstance() != this)
            return;

        for (WeakReference<IntCallback> listenerRef : progressListeners) {
            IntCallback listener = listenerRef.get();
            if (listener != null)
                listener.onResult(position);
        }
    }

    /**
     * Unlike the progress path, this one has no active-loader check: results from either loader
     * reach their own listeners.
     */
    public void notifyResultListeners(ItemParams params) {
        for (WeakReference<ResultCallback<ItemParams>> listenerRef : resultListeners) {
            ResultCallback<ItemParams> listener = listenerRef.get();
            if (listener != null)
                listener.onResult(params);
        }
    }

	public static void addResultListener(ResultCallback<ItemParams> listener) {
		forEachLoader(loader -> loader.registerResultListener(listener));
    }

    public void registerResultListener(ResultCallback<ItemParams> listener) {
        // Passing null removes only cleared references, because a live listener is never equal to
        // null.
        unregisterRef(resultListeners, null);
        if (!containsRef(resultListeners, listener))
            resultListeners.add(new WeakReference<>(listener));
    }

    public void registerProgressListener(IntCallback listener) {
        unregisterRef(progressListeners, null);
        if (!containsRef(progressListeners, listener))
            progressListeners.add(new WeakReference<>(listener));
    }

	public static void addProgressListener(IntCallback listener) {
		forEachLoader(loader -> loader.registerProgressListener(listener));
    }

    public static void resetAllOffsets() {
        forEachLoader(MediaLoader::resetOffset);
	}

    public void resetOffset() {
        offset = 0;
    }

    /**
     * Lets the anonymous callbacks below re-enter dispatchLoad on their enclosing loader, for
     * example to load the next page.
     */
    public static boolean delegateCallback(MediaLoader owner, MediaItem item, Integer offset,
            Integer count, ResultCallback<ItemBatch> callback) {
        return owner.dispatchLoad(item, offset, count, callback);
    }

    public void removeAllTracks(String playlistId, BooleanCallback callback) {
        // An empty id returns without calling the callback at all, so the caller gets no false
        // result in that case.
        if (TextUtils.isEmpty(playlistId))
            return;
        // A negative count signals failure. A count of 0 still calls removeTracks with an empty
        // index list.
        fetchTrackCount(playlistId, count -> {
            if (count >= 0) {
                ArrayList<Integer> indexes = new ArrayList<>();
                // Example: a count of 3 builds the index list [0, 1, 2], covering every track.
                for (int i = 0; i < count; i++)
                    indexes.add(i);
                removeTracks(playlistId, null, indexes, callback);
            } else if (callback != null)
                callback.onResult(false);
        });
    }

    public void queueAlbum(String queueName, Album2 album) {
        if (queueName == null || album == null)
            return;

        ArrayList<Long> trackIds = new ArrayList<>();
        trackIds.add(album.albumId);
        MediaLoader loader = getInstance();
        loader.queueTrackIds(queueName, null, trackIds, null);
    }

    public void queueRequest(final String queueName, AlbumListRequest request) {
        // Whatever loadAll collected is queued, including a partial batch that was cut short by a
        // failed page.
        loadAll(request, batch -> queueBatchTracks(queueName, batch));
    }

    public void queueItems(final String queueName, ArrayList<MediaItem> items) {
        // A null list returns before anything is removed or deleted.
        if (items == null)
            return;
        ArrayList<Long> trackIds = new ArrayList<>();
        for (MediaItem item : items) {
            if (item instanceof Album2)
                trackIds.add(((Album2) item).albumId);
        }

        // Tracks are queued only after every track already in the playlist has been removed. If
        // there are no Album2 items, the playlist is deleted instead.
        if (trackIds.size() > 0) {
            removeAllTracks(queueName, removed -> {
                if (removed)
                    queueTrackIds(queueName, null, trackIds, null);
            });
        } else {
            deletePlaylist(queueName);
        }
    }

    public void queueItemsToSession(final String queueName, String browserQueueName, ArrayList<MediaItem> items) {
        ArrayList<Long> trackIds = new ArrayList<>();
        for (MediaItem item : items) {
            if (item instanceof Album2)
                trackIds.add(((Album2) item).albumId);
        }

        if (trackIds.size() > 0)
            fetchSessionName(queueName, browserQueueName, name -> {
                if (name != null)
                    queueTrackIds(name, null, trackIds, null);
            });
    }

    public boolean load(MediaItem album, Integer offset, Integer count,
                      @NonNull ResultCallback<ItemBatch> callback) {
        // An AlbumListRequest with any count other than 1 loads every page through loadAll, which
        // ignores offset and count; the single-item lookups from resolveSortKey use a count of 1
        // and so skip this branch.
        if (album instanceof AlbumListRequest && count != 1)
            return loadAll((ContentRequest) album, callback);

        return dispatchLoad(album, offset, count, callback);
    }

    /**
     * Receives a null parent when dispatchLoad was given null, meaning the root listing.
     */
    public abstract void loadItemChildren(ContentRequest parent, Integer offset, Integer count,
            @NonNull ResultCallback<ItemBatch> callback);

	public abstract void updateSession(String titles, String title, String browseId);

	public abstract String getSourceId();

	public abstract void resetSession();

	public abstract void retryLoad();

	public abstract void fetchSessionName(String id, String name, ResultCallback<String> callback);

	public abstract void queueTrackIds(String id, String name, ArrayList<Long> trackIds, Integer position);

	public abstract void deletePlaylist(String playlistId);

	public abstract void removeTracks(String playlistId, String etag, ArrayList<Integer> indexes, BooleanCallback callback);

	public abstract void fetchTrackCount(String playlistId, IntCallback callback);

	public abstract void addFavorite(MediaItem item);

    /**
     * Compares only live referents, using equals; cleared references never match.
     */
    public <Listener> boolean containsRef(ArrayList<WeakReference<Listener>> list, Listener instance) {
        for (WeakReference<Listener> ref : list) {
            Listener listener = ref.get();
            if (listener != null && listener.equals(instance))
                return true;
        }
        return false;
    }

    public void addItemsListener(ResultCallback<ArrayList<MediaItem>> listener) {
    }

    // Removes cleared references and references to the given instance.
    public <Listener> void unregisterRef(ArrayList<WeakReference<Listener>> list, Listener instance) {
        ArrayList<WeakReference<Listener>> removed = new ArrayList<>();
        for (WeakReference<Listener> ref : list) {
            Listener listener = ref.get();
            // Matches are collected first and removed afterwards, because removing from the list
            // while iterating over it would throw.
            if (listener != null && !listener.equals(instance))
                continue;
            removed.add(ref);
        }
        list.removeAll(removed);
    }

	public abstract void removeFavorite(MediaItem item);

	public abstract void onReload();

    public void resolveSortKey(ContentRequest request) {
        // Skipped when the request is null, already in flight, or already has a sortKey.
        if (request != null && !inFlight.contains(request) && request.sortKey == null) {
            PlayerController controller = PlayerController.getInstance();
            String countryCode = controller.getTidalCountryCode();
            // Without a Tidal token or country code, the request is parked in deferred until
            // loadDeferred replays it.
            if (TextUtils.isEmpty(controller.getTidalToken())
                    || TextUtils.isEmpty(countryCode)) {
                deferred.add(request);
            } else {
                // An AlbumFilterRequest that already holds items takes its first item's sortKey
                // without any load.
                if (request instanceof AlbumFilterRequest && !((AlbumFilterRequest) request).items.isEmpty()) {
                    request.sortKey = ((AlbumFilterRequest) request).items.get(0).sortKey;
                    notifyResultListeners(request);
                    return;
                }
                inFlight.add(request);
                // Loads one item from offset 0. The reversed flag, which loadAll sets on success
                // and clears on failure, decides whether that first item is used.
                dispatchLoad(request, 0, 1, new ResultCallback<ItemBatch>() {
                    @Override
                    public void onResult(ItemBatch batch) {
                        MediaItem first;
                        // Reads under the list's monitor, the same lock that loadAll takes when it
                        // copies and appends.
                        synchronized (batch.items) {
                            first = !batch.items.isEmpty() ? batch.items.get(0) : null;
                        }
                        if (batch.reversed && first != null) {
                            if (!TextUtils.isEmpty(first.sortKey)) {
                                request.sortKey = first.sortKey;
                                notifyResultListeners(request);
                                inFlight.remove(request);
                            } else if (first instanceof ContentRequest)
                                delegateCallback(MediaLoader.this, first, 0, 1, this);
                            else
                                inFlight.remove(request);
                        } else {
                            inFlight.remove(request);
                        }
                    }
                });
            }
        }
    }

    public void loadDeferred() {
        if (deferred.size() > 0) {
            // The list is copied and cleared before the replay, because resolveSortKey can add a
            // request back to deferred when the token is still missing.
            ArrayList<ContentRequest> cachedSessions = new ArrayList<>(deferred);
            deferred.clear();
            for (ContentRequest cachedSession : cachedSessions)
                resolveSortKey(cachedSession);
        }
    }

    // Loads pages of 30 items until the reported total is reached.
	public boolean loadAll(MediaItem parent, @NonNull ResultCallback<ItemBatch> callback) {
        // Answered synchronously from the filter's own items as one complete batch, with no load.
        if (parent instanceof AlbumFilterRequest && !((AlbumFilterRequest) parent).items.isEmpty()) {
            ArrayList<MediaItem> items = ((AlbumFilterRequest) parent).items;
            ItemBatch batch = new ItemBatch();
            batch.reversed = true;
            batch.startIndex = 0;
            batch.total = items.size();
            batch.items.addAll(items);
            batch.refreshed = true;
            callback.onResult(batch);
            return true;
        }

        // One accumulator is shared by every page callback, so items from all pages end up in a
        // single batch.
        ItemBatch batch = new ItemBatch();
        batch.refreshed = true;
        return dispatchLoad(parent, 0, 30, new ResultCallback<ItemBatch>() {
            @Override
            public void onResult(ItemBatch result) {
                boolean loaded = true;
                if (result != null && result.reversed) {
                    boolean pages;
                    ArrayList<MediaItem> items;
                    synchronized (result.items) {
                        // Copying under the result's lock keeps the append below from holding two
                        // locks at once.
                        items = new ArrayList<>(result.items);
                    }
                    synchronized (batch.items) {
                        if (!items.isEmpty())
                            batch.items.addAll(items);
                        batch.total = result.total;
                        // An empty page stops the paging even if more items remain, which prevents
                        // an endless loop on a source that returns nothing.
                        pages = batch.items.size() < batch.size() && !items.isEmpty();
                    }
                    if (pages) {
                        // A negative startIndex counts as 0. Example: a page at 30 requests 60
                        // next, and a page reporting -1 requests 30.
                        int startIndex = Math.max(result.startIndex, 0) + 30;
                        loaded = delegateCallback(MediaLoader.this, parent, Integer.valueOf(startIndex), 30, this);
                    } else {
                        batch.reversed = true;
                        callback.onResult(batch);
                    }
                } else {
                    // A null result, or one whose reversed flag is not set, counts as a failed
                    // load.
                    loaded = false;
                }
                // On failure, whatever was collected so far is delivered with reversed set to
                // false; this also happens when the next page cannot be dispatched.
                if (!loaded) {
                    batch.reversed = false;
                    callback.onResult(batch);
                }
            }
        });
    }

    public void selectIndex(int index) {
        // Selecting the same non-negative index again keeps retryCount, so resetSession runs only
        // when retryCount is 0.
        if (index < 0 || index != selectedIndex)
            retryCount = 0;
        selectedIndex = index;
        hasMore = null;
        // Cached results are cleared before listeners hear the new index, so they never see items
        // left over from the old selection.
        items = null;
        notifyProgressListeners(index);
        if (retryCount == 0)
            resetSession();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public boolean isDataReady() {
        return state == LoadState.DATA_READY;
    }

    public boolean isArtistRoot(MediaItem album) {
        // True only for an artist listing that has no type set, meaning the artist's root page
        // rather than one of its typed sub-lists.
        if (album instanceof ContentRequest) {
            ContentRequest request = (ContentRequest) album;
            return request.source == ContentRequest.ListSource.ARTIST
                    && request.type == null;
        }
        return false;
    }

    public boolean isTrackList(MediaItem item) {
        if (item instanceof ContentRequest) {
            ContentRequest request = (ContentRequest) item;
            // Albums and playlists are always track lists; a MixRequest counts only when it has a
            // seedName; the listed sources count only when their type is TRACK; anything else is
            // false.
            if (request.source == ContentRequest.ListSource.ALBUM || request.source == ContentRequest.ListSource.PLAYLIST)
                return true;
            else if (request instanceof MixRequest && ((MixRequest) request).seedName != null)
                return true;
            else if (request.source == ContentRequest.ListSource.GENERAL
                    || request.source == ContentRequest.ListSource.ARTIST
                    || request.source == ContentRequest.ListSource.USER_FAVORITES
                    || request.source == ContentRequest.ListSource.RELATED
                    || request.source == ContentRequest.ListSource.SEARCH)
                return request.type == ContentRequest.ListType.TRACK;
        }
        return false;
    }

    public static void markRefreshed() {
        lastRefreshMillis = SystemClock.elapsedRealtime();
    }

    public static void forEachLoader(ResultCallback<MediaLoader> instanceCallback) {
        // LocalService is handled before TidalBrowser; a null callback does nothing.
        if (instanceCallback != null) {
            instanceCallback.onResult(LocalService.getInstance());
            instanceCallback.onResult(TidalBrowser.getInstance());
        }
    }

    /**
     * retryIfStalled treats UNKNOWN and FAILED as stalled, and isDataReady checks only for
     * DATA_READY.
     */
    public enum LoadState {
        FAILED,
        UNKNOWN,
        LOGGING_IN,
        TOKEN_READY,
        DATA_READY
    }
}
