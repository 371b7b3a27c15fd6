package app.settings;

import android.text.TextUtils;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.manager.upnp.data.DisplayDataObject;
import com.drataro.upnpcontroller.widget.BrowseSwitchBar;
import com.plutinosoft.platinum.MediaObject;
import com.plutinosoft.platinum.RadioChannel;
import com.velvenia.LuminController;

import app.data.AlbumSortField;
import app.data.BooleanCallback;
import app.data.Builder;
import app.data.ResultCallback;
import app.data.SearchMode;
import app.data.UpnpClass;
import app.library.model.Album2;
import app.library.model.AlbumListRequest;
import app.library.model.ArtistRequest;
import app.library.model.AudioInput;
import app.library.model.BrowsableItem;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.OffsetParams;
import app.library.model.PlaylistFilterRequest;
import app.library.model.PlaylistItem;
import app.library.model.PlaylistRequest;
import app.library.model.RemoteItem;
import app.library.model.VeltabexRequest;
import app.media.MediaConverter;
import app.media2.MediaLoader;
import app.player.DeviceDatabase;
import app.player.PlayerController;
import app.remote.DeviceInfo;
import app.remote.SourceKey;
import app.veltabex.browse.BrowseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The lists the browse page shows and where it stands in each: the library's sorted views read
 * from the server's database, the server's folders, and the streaming services' pages. Lists are
 * loaded off the main thread and handed to the callback given with each request.
 */
public class BrowseRepository implements BrowseSettings, ItemResolver {
    public static final ArrayList<EBrowseSort> defaultSorts = new ArrayList<>(Arrays.asList(
            EBrowseSort.SONG, EBrowseSort.ALBUM, EBrowseSort.ARTIST, EBrowseSort.ALBUM_ARTIST,
            EBrowseSort.COMPOSER, EBrowseSort.GENRE, EBrowseSort.YEAR, EBrowseSort.LAST_MOD));
    static final int PAGE = 200;

    /** The containers opened from a source's root down to the one shown (index); handed out as copies. */
    static final class Path {
        final ArrayList<MediaItem> items = new ArrayList<>();
        int index = -1;
        /** The item the view showed at each level, to return to it. */
        final HashMap<Integer, MediaItem> shown = new HashMap<>();
        MediaItem pending, returnItem;
        ItemBatch list;

        MediaItem current() {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        /** Opens item below the current level; an item already on the path is returned to. */
        void open(MediaItem item) {
            int at = items.indexOf(item);
            if (at >= 0) {
                select(at);
                return;
            }
            if (pending != null) {
                shown.put(index, pending);
                pending = null;
            }
            while (items.size() > index + 1) {
                items.remove(items.size() - 1);
            }
            items.add(item);
            index = items.size() - 1;
            returnItem = null;
            list = null;
        }

        /** A service's path starts at its root (no request) as level 0. */
        Path fromRoot() {
            if (items.isEmpty()) {
                open(null);
            }
            return this;
        }

        boolean select(int position) {
            if (position < 0 || position >= items.size()) {
                return false;
            }
            returnItem = position < index ? shown.get(position) : null;
            index = position;
            list = null;
            return true;
        }

        void reset() {
            items.clear();
            shown.clear();
            index = -1;
            pending = returnItem = null;
            list = null;
        }
    }

    final Path upnp = new Path(), tidal = new Path(), veltabex = new Path();
    /** The server's containers opened since it was selected. */
    final HashSet<String> upnpContainers = new HashSet<>();
    final HashMap<EBrowseSort, String> searchTexts = new HashMap<>();
    final HashMap<EBrowseSort, Integer> searchPositions = new HashMap<>();
    final HashMap<EBrowseSort, Integer> storedSwitches = new HashMap<>();
    ArrayList<MediaItem> tidalFavorites, veltabexFavorites;
    String serverUuid, serverKey, upnpFilter, searchToken;
    ResultCallback<EBrowseSort> sortCallback;
    /** Loads under way. */
    final AtomicInteger busy = new AtomicInteger();

    DeviceDatabase library() {
        return PlayerController.getInstance().getAlbumStore();
    }

    public boolean isSwitchSort(EBrowseSort sort) {
        return sort == EBrowseSort.UPNP || sort == EBrowseSort.TIDAL || sort == EBrowseSort.VELTABEX;
    }

    Path path(EBrowseSort sort) {
        return sort == EBrowseSort.TIDAL ? tidal : sort == EBrowseSort.VELTABEX ? veltabex : sort == EBrowseSort.UPNP ? upnp : null;
    }

    /** Loads a list off the main thread; the repository is busy until the list is loaded. */
    void run(Builder<ItemBatch> load, ResultCallback<ItemBatch> callback) {
        busy.incrementAndGet();
        new Thread(() -> {
            ItemBatch list;
            try {
                list = load.build();
            } finally {
                busy.decrementAndGet();
            }
            callback.onResult(list);
        }).start();
    }

    /**
     * Loads the list sort shows now: a library view from the database (filtered in Filter mode),
     * or the children of the container a source stands in.
     */
    public void loadSortList(EBrowseSort sort, SearchMode mode, ResultCallback<ItemBatch> callback) {
        if (defaultSorts.contains(sort)) {
            String filter = mode == SearchMode.Filter ? getSearchText(sort) : null;
            run(() -> loadLibrary(sort, TextUtils.isEmpty(filter) ? null : filter.trim()), callback);
        } else if (sort == EBrowseSort.UPNP) {
            loadUpnp(callback);
        } else if (sort == EBrowseSort.TIDAL || sort == EBrowseSort.VELTABEX) {
            loadService(sort, callback);
        } else if (sort == EBrowseSort.RADIO) {
            loadRadio(sort, mode, callback, false);
        } else if (sort == EBrowseSort.INPUT) {
            callback.onResult(loadInputs());
        } else if (callback != null) {
            ItemBatch empty = new ItemBatch();
            empty.sort = sort;
            callback.onResult(empty);
        }
    }

    ItemBatch loadLibrary(EBrowseSort sort, String filter) {
        DeviceDatabase db = library();
        AlbumSortField order = ConfigManager.getInstance().getAppSettings().getArtist2ndSortEnum();
        DisplayDataObject data = null;
        if (db.isReady()) {
            switch (sort) {
                case SONG: data = db.getSongSort(null, filter); break;
                case ALBUM: data = db.getTitleSort(null, filter); break;
                case ARTIST: data = db.getArtistSort(null, filter, order); break;
                case ALBUM_ARTIST: data = db.getAlbumSortByArtist(null, filter, order); break;
                case COMPOSER: data = db.getComposerSort(null, filter, order); break;
                case GENRE: data = db.getGenreSort(null, filter); break;
                case YEAR: data = db.getYearSort(null, filter); break;
                case LAST_MOD: data = db.getLastModSort(null, filter); break;
                default: break;
            }
        }
        ItemBatch batch = new ItemBatch();
        batch.sort = sort;
        batch.source = order;
        batch.complete = true;
        if (data != null) {
            for (PlaylistItem item : PlaylistItem.fromRows(data.sectionKey)) {
                item.sort = sort;
                batch.items.add(item);
            }
            // The names a view groups by (artist, genre, year, ...), shown as headers; the title
            // reads the years and months among them.
            batch.keys = new ArrayList<>();
            for (PlaylistItem header : PlaylistItem.fromRows(data.uniqueSectionKey)) {
                header.sort = sort;
                batch.pending.add(header);
                batch.keys.add(header.label);
            }
            batch.positions = data.sectionBySectionIndex;
        }
        batch.total = batch.items.size();
        batch.reversed = true;
        return batch;
    }

    void loadUpnp(ResultCallback<ItemBatch> callback) {
        if (upnp.items.isEmpty()) {
            MediaItem root = new MediaItem();
            root.name = "0";
            root.key = getServerName();
            root.rootKey = serverUuid;
            upnp.open(root);
        }
        upnpContainers.add(upnp.current().name);
        String filter = upnpFilter;
        if (!TextUtils.isEmpty(filter)) {
            searchUpnp(filter, callback);
            return;
        }
        queryUpnp(null, callback);
    }

    /**
     * Asks the server for the page that follows loaded (the first page when null): of the open
     * folder, or of the search while a filter is set.
     */
    void queryUpnp(ItemBatch loaded, ResultCallback<ItemBatch> callback) {
        int from = loaded == null ? 0 : loaded.items.size();
        busy.incrementAndGet();
        if (TextUtils.isEmpty(upnpFilter)) {
            library().queryAsync(upnp.current().name, from, PAGE, -1, (path, items, total) -> deliverUpnp(loaded, null, items, total, callback));
        } else {
            library().queryAsyncPaged(upnpFilter, from, PAGE, -1, (token, items, total) -> deliverUpnp(loaded, token, items, total, callback));
        }
    }

    /** The page follows the entries of loaded, when given. */
    void deliverUpnp(ItemBatch loaded, String token, ArrayList<MediaItem> items, int total, ResultCallback<ItemBatch> callback) {
        busy.decrementAndGet();
        ItemBatch batch = new ItemBatch();
        batch.sort = EBrowseSort.UPNP;
        batch.token = token;
        if (loaded != null) {
            batch.items.addAll(loaded.items);
        }
        batch.items.addAll(items);
        // a filter's matches, which the browse page shows as they come (BrowseViewModel.onListLoaded)
        batch.extras = token != null ? batch.items : null;
        batch.total = total;
        batch.complete = batch.items.size() >= total;
        batch.reversed = batch.complete;
        upnp.list = batch;
        if (callback != null) {
            callback.onResult(batch);
        }
    }

    void loadService(EBrowseSort sort, ResultCallback<ItemBatch> callback) {
        Path path = path(sort).fromRoot();
        MediaItem parent = path.current();
        ResultCallback<ItemBatch> done = batch -> {
            if (batch != null) {
                batch.sort = sort;
                path.list = batch;
            }
            if (callback != null) {
                callback.onResult(batch);
            }
        };
        if (sort == EBrowseSort.TIDAL) {
            MediaLoader.getInstance().loadAll(parent, done);
        } else {
            BrowseManager.getInstance().loadChildren(parent, done);
        }
    }

    /** The library's view sort, filtered by name (the entries of one genre, artist, year...). */
    @Override
    public void query(String name, EBrowseSort sort, ResultCallback<ItemBatch> callback) {
        run(() -> loadLibrary(sort, name), callback);
    }

    /** The renderer's inputs (sources of a known input type) that it shows. */
    ItemBatch loadInputs() {
        ItemBatch batch = new ItemBatch();
        batch.sort = EBrowseSort.INPUT;
        for (SourceKey source : PlayerController.getInstance().controller.getSourceList()) {
            if (source.secure && AudioInput.fromName(source.name, true) != null) {
                batch.items.add(new RemoteItem(source));
            }
        }
        batch.total = batch.items.size();
        batch.complete = batch.reversed = true;
        return batch;
    }

    /** The related list of a Tidal item: an artist's related artists, an album's similar albums, a track's suggested tracks. */
    @Override
    public MediaItem resolveItem(MediaItem item) {
        ContentRequest related = new ContentRequest(item.key, ContentRequest.ListSource.RELATED);
        if (item instanceof ArtistRequest) {
            related.setType(ContentRequest.ListType.ARTIST).timestamp = ((ArtistRequest) item).since;
        } else if (item instanceof AlbumListRequest) {
            related.setType(ContentRequest.ListType.ALBUM).timestamp = ((AlbumListRequest) item).duration;
        } else if (item instanceof Album2) {
            related.setType(ContentRequest.ListType.TRACK).timestamp = ((Album2) item).albumId;
        } else {
            return item;
        }
        return related;
    }

    /** The renderer's radio presets, each keeping its channel id as its offset. */
    public void loadRadio(EBrowseSort sort, SearchMode mode, ResultCallback<ItemBatch> callback, boolean force) {
        ItemBatch batch = new ItemBatch();
        batch.sort = sort;
        LuminController device = LuminController.getInstance();
        int[] ids = device.getCurrentRadioList();
        for (int id : ids == null ? new int[0] : ids) {
            RadioChannel channel = device.getRadioChannel(id);
            OffsetParams preset = channel == null ? null
                    : OffsetParams.copyOf(MediaConverter.toDataObject(MediaObject.getMediaObjectFromDIDL(channel.MetaData)));
            if (preset != null) {
                batch.items.add(preset.withOffset(channel.Id));
            }
        }
        batch.total = batch.items.size();
        batch.complete = batch.reversed = true;
        if (callback != null) {
            callback.onResult(batch);
        }
    }

    /**
     * Loads the rest of a list that came in part; the server's list goes on from its last entry
     * (a search's only while it is the search shown).
     */
    public void continueLoad(EBrowseSort sort, SearchMode mode, Builder<ResultCallback<ItemBatch>> callbacks) {
        ItemBatch loaded = upnp.list;
        if (sort != EBrowseSort.UPNP) {
            if (isPartiallyLoaded(sort)) {
                loadSortList(sort, mode, callbacks.build());
            }
        } else if (loaded != null && loaded.items.size() < loaded.total
                && (loaded.token == null ? TextUtils.isEmpty(upnpFilter) : hasKnownToken(loaded.token))) {
            queryUpnp(loaded, callbacks.build());
        }
    }

    public boolean isPartiallyLoaded(EBrowseSort sort) {
        Path path = path(sort);
        return path != null && path.list != null && path.list.items.size() < path.list.total && PAGE < path.list.total;
    }

    public boolean isBusy() {
        return busy.get() > 0;
    }

    public void openUpnpItem(MediaItem item, ResultCallback<ItemBatch> callback) {
        upnp.open(item);
        upnpFilter = null;
        loadUpnp(callback);
    }

    public void openUpnpSingleChild(MediaItem item, ResultCallback<ItemBatch> callback) {
        openUpnpItem(item, callback);
    }

    public void loadTidalItem(MediaItem item, ResultCallback<ItemBatch> callback) {
        tidal.fromRoot().open(item);
        loadService(EBrowseSort.TIDAL, callback);
    }

    public void loadVeltabexItem(MediaItem item, ResultCallback<ItemBatch> callback) {
        veltabex.fromRoot().open(item);
        loadService(EBrowseSort.VELTABEX, callback);
    }

    public boolean selectUpnpPosition(int position, ResultCallback<ItemBatch> callback) {
        return select(EBrowseSort.UPNP, position, null, callback);
    }

    /** Takes over a path the history kept (items) and stands at position in it. */
    public boolean selectUpnpGroup(int position, ArrayList<Object> items, ResultCallback<ItemBatch> callback) {
        return select(EBrowseSort.UPNP, position, items, callback);
    }

    public boolean selectTidalPosition(int position, ArrayList<Object> items, ResultCallback<ItemBatch> callback) {
        return select(EBrowseSort.TIDAL, position, items, callback);
    }

    public boolean selectVeltabexPosition(int position, ArrayList<Object> items, ResultCallback<ItemBatch> callback) {
        return select(EBrowseSort.VELTABEX, position, items, callback);
    }

    /** Stands at position of sort's path (or of items, taken over); loads it when callback is given. */
    boolean select(EBrowseSort sort, int position, ArrayList<Object> items, ResultCallback<ItemBatch> callback) {
        Path path = path(sort);
        if (items == null ? !path.select(position) : !restore(path, position, items)) {
            return false;
        }
        if (sort == EBrowseSort.UPNP) {
            upnpFilter = null;
        }
        if (callback != null) {
            loadSortList(sort, null, callback);
        }
        return true;
    }

    boolean restore(Path path, int position, ArrayList<Object> items) {
        if (items == null || position < 0 || position >= items.size()) {
            return false;
        }
        if (!isCurrentLevel(path, items)) {
            path.items.clear();
            for (Object item : items) {
                path.items.add((MediaItem) item);
            }
        }
        return path.select(position);
    }

    public void setTidalPosition(int position, ResultCallback<ItemBatch> callback) {
        if (tidal.select(position)) {
            loadService(EBrowseSort.TIDAL, callback);
        }
    }

    public void setVeltabexPosition(int position, ResultCallback<ItemBatch> callback) {
        if (veltabex.select(position)) {
            loadService(EBrowseSort.VELTABEX, callback);
        }
    }

    /** Whether items is the path sort stands in now (the same containers, in order). */
    public boolean isCurrentLevel(EBrowseSort sort, ArrayList<Object> items) {
        Path path = path(sort);
        return path != null && isCurrentLevel(path, items);
    }

    boolean isCurrentLevel(Path path, ArrayList<Object> items) {
        return items != null && new ArrayList<Object>(path.items).equals(items);
    }

    public boolean hasUpnpContainer(MediaItem source) {
        return source != null && upnpContainers.contains(source.name);
    }

    public int getUpnpGroupAt(int index) {
        return index >= 0 && index < upnp.items.size() ? index : -1;
    }

    public boolean isUpnpAtRoot() {
        return upnp.index <= 0;
    }

    public boolean canUpnpGoUp() {
        return upnp.index > 0;
    }

    public boolean isTidalAtRoot() {
        return tidal.index <= 0;
    }

    public boolean isVeltabexAtRoot() {
        return veltabex.index <= 0;
    }

    public boolean canTidalGoBack() {
        return tidal.index > 0;
    }

    public boolean canVeltabexGoBack() {
        return veltabex.index > 0;
    }

    public MediaItem getUpnpCurrent() {
        return upnp.current();
    }

    public MediaItem getTidalCurrent() {
        return tidal.current();
    }

    public MediaItem getVeltabexCurrent() {
        return veltabex.current();
    }

    public void clearUpnpCurrent() {
        upnp.reset();
        upnpContainers.clear();
    }

    public int getUpnpIndex() {
        return upnp.index;
    }

    public int getTidalIndex() {
        return tidal.index;
    }

    public int getVeltabexIndex() {
        return veltabex.index;
    }

    public ArrayList<MediaItem> getUpnpItems() {
        return new ArrayList<>(upnp.items);
    }

    public ArrayList<MediaItem> getTidalItems() {
        return new ArrayList<>(tidal.items);
    }

    public ArrayList<MediaItem> getVeltabexItems() {
        return new ArrayList<>(veltabex.items);
    }

    public MediaItem getUpnpReturnItem() {
        return upnp.returnItem;
    }

    public MediaItem getTidalReturnItem() {
        return tidal.returnItem;
    }

    public MediaItem getVeltabexReturnItem() {
        return veltabex.returnItem;
    }

    public void setUpnpPendingItem(MediaItem item) {
        upnp.pending = item;
    }

    public void setTidalPendingItem(MediaItem item) {
        tidal.pending = item;
    }

    public void setVeltabexPendingItem(MediaItem item) {
        veltabex.pending = item;
    }

    public void setUpnpFilter(String text) {
        upnpFilter = text;
    }

    /** Searches the whole server (albums, artists, genres and tracks) for text. */
    public void searchUpnp(String text, ResultCallback<ItemBatch> callback) {
        upnpFilter = text;
        searchToken = "SearchItem" + text;
        queryUpnp(null, callback);
    }

    /** Opens Tidal's search for text on the tab's path. */
    public void searchTidal(String text, ResultCallback<ItemBatch> callback) {
        searchTexts.put(EBrowseSort.TIDAL, text);
        ContentRequest search = new ContentRequest(text, ContentRequest.ListSource.SEARCH);
        search.title = text;
        loadTidalItem(search, callback);
    }

    /** Opens Veltabex's search for text on the tab's path. */
    public void searchVeltabex(String text, ResultCallback<ItemBatch> callback) {
        searchTexts.put(EBrowseSort.VELTABEX, text);
        VeltabexRequest search = new VeltabexRequest(text, VeltabexRequest.ContentType.SEARCH);
        search.query = text;
        loadVeltabexItem(search, callback);
    }

    public boolean hasKnownToken(String token) {
        return token != null && token.equals(searchToken);
    }

    public String getSearchText(EBrowseSort sort) {
        String text = searchTexts.get(sort);
        return text == null ? "" : text;
    }

    /** Returns whether the text changed. */
    public boolean applySearchText(EBrowseSort sort, String text) {
        String value = text == null ? "" : text;
        if (value.equals(getSearchText(sort))) {
            return false;
        }
        searchTexts.put(sort, value);
        searchPositions.remove(sort);
        return true;
    }

    /** Clears the search text of sort; a list that was filtered by it is loaded again whole. */
    public boolean resetSearch(EBrowseSort sort, Builder<ResultCallback<ItemBatch>> callbacks) {
        boolean filtered = sort == EBrowseSort.UPNP ? !TextUtils.isEmpty(upnpFilter) : !getSearchText(sort).isEmpty();
        applySearchText(sort, "");
        if (sort == EBrowseSort.UPNP) {
            upnpFilter = null;
        }
        if (filtered) {
            loadSortList(sort, null, callbacks.build());
        }
        return filtered;
    }

    /**
     * A search text typed in the given mode: Find keeps it, for next and previous, and looks it up
     * in the shown list (stillValid runs the lookup), Filter loads the list filtered by it.
     */
    public void applyFindResult(EBrowseSort sort, SearchMode mode, String text, Builder<Boolean> stillValid,
                                BooleanCallback found, Builder<ResultCallback<ItemBatch>> callbacks) {
        if (mode == SearchMode.Filter) {
            if (sort == EBrowseSort.UPNP) {
                searchTexts.put(sort, text);
                searchUpnp(text, callbacks.build());
            } else if (applySearchText(sort, text) && defaultSorts.contains(sort)) {
                loadSortList(sort, mode, callbacks.build());
            }
        } else if (mode == SearchMode.Find) {
            applySearchText(sort, text);
            found.onResult(stillValid.build() == Boolean.TRUE);
        }
    }

    /** The search mode changed: the list is loaded again when a filter comes or goes. */
    public void applyModeChange(EBrowseSort sort, SearchMode mode, Builder<Boolean> stillValid,
                                BooleanCallback found, Builder<ResultCallback<ItemBatch>> callbacks) {
        if (getSearchText(sort).isEmpty()) {
            return;
        }
        if (mode == SearchMode.Find) {
            found.onResult(stillValid.build() == Boolean.TRUE);
        }
        if (defaultSorts.contains(sort) || sort == EBrowseSort.UPNP) {
            if (sort == EBrowseSort.UPNP) {
                upnpFilter = mode == SearchMode.Filter ? getSearchText(sort) : null;
            }
            loadSortList(sort, mode, callbacks.build());
        }
    }

    /** The song ids whose title holds text, in title order. */
    public ArrayList<String> findSearchIndexes(String text) {
        ArrayList<String> ids = library().listItems(false, text);
        return ids == null ? new ArrayList<>() : ids;
    }

    public void setSearchPosition(EBrowseSort sort, int position) {
        searchPositions.put(sort, position);
    }

    public int getSearchIndex(EBrowseSort sort) {
        Integer position = searchPositions.get(sort);
        return position == null ? -1 : position;
    }

    public int getStoredSwitch(EBrowseSort sort) {
        Integer code = storedSwitches.get(sort);
        return code == null ? -1 : code;
    }

    public void setStoredSwitch(EBrowseSort sort, int code) {
        storedSwitches.put(sort, code);
    }

    /** The server's folders open as a list, the services' pages by their own default (-1). */
    public int getDefaultSwitch(EBrowseSort sort) {
        return sort == EBrowseSort.UPNP ? BrowseSwitchBar.SwitchOption.HEADER.getCode() : -1;
    }

    /** Whether the page a service stands on lists tracks. */
    public boolean isTrackMode(EBrowseSort sort) {
        if (sort == EBrowseSort.TIDAL) {
            return MediaLoader.getInstance().isTrackList(tidal.current());
        }
        if (sort == EBrowseSort.VELTABEX) {
            return BrowseManager.getInstance().isPlayableItem(veltabex.current());
        }
        if (sort == EBrowseSort.UPNP) {
            ItemBatch list = upnp.list;
            if (list == null || list.items.isEmpty()) {
                return false;
            }
            for (MediaItem item : new ArrayList<>(list.items)) {
                if (UpnpClass.fromObjectClass(item.extra) != UpnpClass.AUDIO_ITEM) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** How far the server's library is indexed (0 to 1), or -1 when that is not known. */
    public float getGridScaleFactor() {
        Float progress = ConfigManager.getInstance().getAppSettings().dbPlistProgress.getValue();
        return progress == null ? -1 : progress;
    }

    /** Loads the data of an unloaded library entry (its DIDL from the database), then runs done, the repository busy until then. */
    public void queueItemLoad(BrowsableItem item, boolean force, Runnable done) {
        if (item == null || item.loaded && !force) {
            return;
        }
        run(() -> {
            MediaItem data = library().getDataObject(item.artistName);
            if (data != null) {
                String id = item.artistName;
                item.copyFrom(data);
                item.artistName = id;
                item.loaded = true;
                if (done != null) {
                    done.run();
                }
            }
            return null;
        }, loaded -> {
        });
    }

    /** Fills in a streaming item's details. */
    public void loadDetails(MediaItem item, Runnable done) {
        if (item instanceof BrowsableItem) {
            queueItemLoad((BrowsableItem) item, false, done);
        } else if (done != null) {
            done.run();
        }
    }

    public void setTidalFavorites(ArrayList<MediaItem> items) {
        tidalFavorites = items;
    }

    public void setVeltabexFavorites(ArrayList<MediaItem> items) {
        veltabexFavorites = items;
    }

    /**
     * Returns whether item, the request of a list the service reports changed, names the page Tidal
     * stands on (or, when null, whether there is a page).
     */
    public boolean updateTidalItem(MediaItem item) {
        return item == null ? tidal.current() != null : sameList(item, tidal.current());
    }

    public boolean updateVeltabexItem(MediaItem item) {
        return item == null ? veltabex.current() != null : sameList(item, veltabex.current());
    }

    /**
     * The services report a change of a user list with a new request of its kind, not the page's
     * own: the favourites or playlists (by source and type, or content type), or one playlist (by
     * its id); the root (no page) by a request of no source. Any other item names only itself.
     */
    private static boolean sameList(MediaItem changed, MediaItem page) {
        if (changed == page) {
            return true;
        }
        if (page == null) {
            return changed.getClass() == ContentRequest.class && ((ContentRequest) changed).source == null;
        }
        if (changed.getClass() != page.getClass()) {
            return false;
        }
        if (changed.getClass() == ContentRequest.class) {
            ContentRequest a = (ContentRequest) changed, b = (ContentRequest) page;
            // a favourites report with no type stands for each favourites page
            boolean anyType = a.type == null && a.source == ContentRequest.ListSource.USER_FAVORITES;
            return a.source == b.source && (anyType || a.type == b.type) && Objects.equals(a.query, b.query) && Objects.equals(a.region, b.region);
        }
        if (changed instanceof PlaylistFilterRequest) {
            return Objects.equals(((PlaylistFilterRequest) changed).playlistUuid, ((PlaylistFilterRequest) page).playlistUuid);
        }
        if (changed.getClass() == VeltabexRequest.class) {
            return ((VeltabexRequest) changed).contentType == ((VeltabexRequest) page).contentType;
        }
        return changed instanceof PlaylistRequest && ((PlaylistRequest) changed).playlistId == ((PlaylistRequest) page).playlistId;
    }

    public void refreshTidalList(ResultCallback<ItemBatch> callback) {
        loadService(EBrowseSort.TIDAL, callback);
    }

    public void refreshVeltabexList(ResultCallback<ItemBatch> callback) {
        loadService(EBrowseSort.VELTABEX, callback);
    }

    public void reloadTidalOrder(ResultCallback<ItemBatch> callback, boolean force) {
        loadService(EBrowseSort.TIDAL, callback);
    }

    public void reloadVeltabexOrder(ResultCallback<ItemBatch> callback, boolean force) {
        loadService(EBrowseSort.VELTABEX, callback);
    }

    public void setSortCallback(ResultCallback<EBrowseSort> callback) {
        sortCallback = callback;
    }

    public void setServerKey(String key) {
        serverKey = key;
    }

    /** A new server: its folders start again at the root. */
    public void setServerUuid(String uuid) {
        if (!TextUtils.equals(serverUuid, uuid)) {
            serverUuid = uuid;
            clearUpnpCurrent();
        }
    }

    /**
     * The server target's data was reloaded (a new database or a rescan): the lists read from it
     * are loaded again, then done runs.
     */
    public void reloadServer(String target, int mode, Runnable done) {
        if (target == null || TextUtils.equals(target, serverUuid)) {
            clearCache();
            if (done != null) {
                done.run();
            }
        }
    }

    /** Asks for the current sort to be loaded again. */
    public void reloadBrowse() {
        ResultCallback<EBrowseSort> callback = sortCallback;
        if (callback != null) {
            for (EBrowseSort sort : defaultSorts) {
                callback.onResult(sort);
            }
            callback.onResult(EBrowseSort.UPNP);
        }
    }

    /** Drops the loaded pages; the library's database stays open. */
    public void clearCache() {
        library().flush();
        upnp.list = null;
    }

    public void resetState() {
        clearUpnpCurrent();
        tidal.reset();
        veltabex.reset();
        searchTexts.clear();
        searchPositions.clear();
        upnpFilter = null;
    }

    @Override
    public boolean supportsList(EBrowseSort sort) {
        return isSwitchSort(sort);
    }

    @Override
    public ArrayList<Object> getList(EBrowseSort sort, ArrayList<Object> cached) {
        Path path = path(sort);
        if (path == null) {
            return cached;
        }
        ArrayList<Object> list = new ArrayList<>(path.items);
        return list.equals(cached) ? cached : list;
    }

    @Override
    public int getCurrentPosition() {
        return upnp.index;
    }

    @Override
    public boolean hasNoDevice() {
        return TextUtils.isEmpty(serverUuid);
    }

    /** The name the server shows (its version field, as the device lists read it), live or else as stored. */
    String getServerName() {
        DeviceInfo server = PlayerController.getInstance().getMediaServer();
        if (server == null || !TextUtils.equals(server.uuid, serverUuid)) {
            server = ConfigManager.getInstance().getAppSettings().loadServerDevice(serverUuid);
        }
        return server == null ? null : server.version;
    }

    /** A server's folders are told apart by the server's uuid. */
    @Override
    public String getCurrentDeviceName() {
        return serverUuid;
    }

    @Override
    public String getDeviceName(ArrayList<Object> items, int position) {
        return items == null || items.isEmpty() ? null : ((MediaItem) items.get(0)).rootKey;
    }
}
