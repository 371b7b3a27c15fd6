/*
 * Drives a media-browsing screen as an Android ViewModel: it tracks which sort tab is current and
 * which tabs are enabled, the list loaded for the current tab, per-tab selections and the search
 * mode, and publishes them to the UI through MutableLiveData.postValue. Loading and level
 * navigation are delegated to a lazily created BrowseRepository, and load requests for the visible
 * list take their callback from newLoadCallback, whose counter lets onListLoaded drop late results
 * of older requests. Back and forward movement goes through BrowseHistory via navigate, while
 * refreshDbState recomputes the enabled tabs from AppSettings and picks one through
 * selectSortInternal, which then recomputes the search mode. Listeners registered in initBrowse
 * feed item and order updates of the TIDAL and VELTABEX tabs back into the same state.
 */
package app.browse3;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.BrowseSwitchBar;

import app.browse.BrowseHistory;
import app.browse.BrowseItem;
import app.data.ArtistScope;
import app.data.Builder;
import app.data.IntCallback;
import app.data.MediaType;
import app.data.ResultCallback;
import app.data.SearchAction;
import app.data.SearchMode;
import app.data.TapPlayMode;
import app.data.UpnpClass;
import app.history.AppSettings;
import app.history.BaseSettings;
import app.library.model.BrowsableItem;
import app.library.model.RemoteItem;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistItem;
import app.library.model.OffsetParams;
import app.library.model.AlbumRecord;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistRequest;
import app.library.model.VeltabexRequest;
import app.library.model.AlbumRequest;
import app.library.model.AlbumDraft;
import app.library.model.SortedCategory;
import app.library.model.AlbumListRequest;
import app.library.model.ItemParams;
import app.library.model.PlaylistFilterRequest;
import app.library.model.ContentRequest;
import app.library.model.Album2;
import app.library.model.AlbumFilterRequest;
import app.log.Logger;
import app.log.PackageUtils;
import app.media2.MediaLoader;
import app.player.PlayerController;
import app.veltabex.browse.BrowseManager;
import app.remote.DeviceInfo;
import app.remote.SourceKey;
import app.settings.AppStateViewModel;
import app.settings.BrowseRepository;
import app.settings.ConfigManager;
import app.settings3.ServerDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor registers listeners on the BrowseManager and MediaLoader singletons, and the
 * LiveData fields of this class are written with postValue, so they can be updated from the
 * background threads started by findNext, findPrevious and onItemClick as well as from the main
 * looper.
 */
public class BrowseViewModel extends ViewModel {
    public static final String TAG = "o1.k1";

    /**
     * Uuid of the media server being browsed; set through setServerUuid and used as the key for
     * the per-server last sort and for the database double-check state.
     */
    public String serverUuid;
    /**
     * Held weakly so the supplier does not outlive its owner; its build() result is the item
     * currently in view, stored as a pending item before a load so the new list can be positioned
     * on it.
     */
    public WeakReference<Builder<MediaItem>> browseRef;
    /**
     * Item the next delivered list should be positioned on; findPendingPosition consumes it and
     * clears it on every call that reaches its end.
     */
    public MediaItem pendingItem;
    /**
     * When true, findPendingPosition also posts the found index to scrollLive instead of only
     * returning it.
     */
    public boolean pendingScroll;
    /**
     * Overwritten on every selectSortInternal call; navigate builds it to decide whether a SPOTIFY
     * history entry is skipped, and a null value means the entry is skipped.
     */
    public Builder<Boolean> spotifyCallback;
    /**
     * elapsedRealtime of the last newLoadCallback call; reloadIfStale does nothing within 2000 ms
     * of it.
     */
    public long lastLoadTime;
    public BrowseRepository browseModel;
    public BrowseHistory switchBarController;
    /**
     * Database-processing flag as last seen by refreshDbState; it is null before the first call,
     * so that first call always counts as a change.
     */
    public Boolean serverDbProcessing;
    /**
     * Set by onSortsChanged when the current artist tab was removed; the next selectSortInternal
     * with a null sort then picks whichever artist tab remains, and every call resets the flag.
     */
    public boolean pendingSortReset;
    /**
     * Server currently being double-checked by startDoubleCheck; read and written under lock so a
     * second start for the same uuid returns at once.
     */
    public String doubleCheckUuid;
    /**
     * Callback of the sort load in flight during a double check; onSortChecked advances the check
     * when that load completes.
     */
    public ResultCallback<ItemBatch> doubleCheckCallback;
    /**
     * Debounced find task posted by onSearchTextChanged; cancelFindTask removes it before a newer
     * one is posted.
     */
    public Runnable findRunnable;
    /**
     * Incremented on each search text change; applyFind and handleFindResult ignore work whose
     * captured id differs, so only the latest typed text takes effect.
     */
    public int requestId;
    /**
     * Delayed task that clears scrollLive and focusLive; it is non-null while one is posted, which
     * stops scheduleClearScroll from posting a second.
     */
    public Runnable clearRunnable;
    /**
     * Track-grouping setting, reread from AppSettings on every getSwitchOptions call and used by
     * getDefaultSwitchPosition and isTrackGroupingChanged.
     */
    public boolean trackGrouping;
    /**
     * The tab whose list is shown; in this class only selectSortInternal assigns it, and delivered
     * lists whose sort differs from it are dropped.
     */
    public EBrowseSort currentSort;
    /**
     * Tab shown before the last change of currentSort; fallbackSort and resetSortIfCurrent try it
     * first when leaving a tab.
     */
    public EBrowseSort previousSort;
    /**
     * Key last passed to setServerKey; a different key cancels both delayed login prompts.
     */
    public String settingsKey;
    /**
     * Tab whose sort-key indicator is pending, with pendingSortPos its position; postSortKey
     * prefers it over currentSort.
     */
    public EBrowseSort pendingSort;
    public int pendingSortPos;
    /**
     * Whether postSortKey shows currentSort when no pending sort is set.
     */
    public boolean showSortKey;
    // Incremented for every load request; callbacks of older requests are ignored
    public int loadCounter;
    /**
     * Latest callback produced by newLoadCallback, kept in a field as well as handed to the
     * repository.
     */
    public ResultCallback<ItemBatch> loadCallback;
    /**
     * Created lazily by getVeltabexItemCallback; like the other listener fields below, one
     * instance is handed out on every call, so initBrowse registers the same object each time.
     */
    public ResultCallback<PagedQueryParams> veltabexItemCallback;
    /**
     * List last posted to listLive by onListLoaded, which can be a reduced copy of what the
     * repository delivered; the find, selection and index helpers read it.
     */
    public ItemBatch currentList;
    public IntCallback veltabexOrderCallback;
    public ResultCallback<ItemParams> tidalItemCallback;
    public IntCallback tidalOrderCallback;
    public ResultCallback<EBrowseSort> sortCallback;
    /**
     * Compared with currentSort after resolveLoading in refreshCurrentSort, with LOADING in
     * selectSortInternal and refreshDbState, and with the artist tabs in hasActiveSorts.
     */
    public EBrowseSort lastSort;
    public final boolean useFallbackTab = false;
    public final boolean showAllTabs = true;
    public final boolean supportsSort = true;
    /**
     * Refers to the same list object as BrowseRepository.defaultSorts: the library tabs, which
     * refreshDbState adds to and removes from activeSorts as a block.
     */
    public final ArrayList<EBrowseSort> supportedSorts = BrowseRepository.defaultSorts;
    /**
     * Posted with activeSorts itself, not a copy, each time setSortEnabled runs.
     */
    public MutableLiveData<ArrayList<EBrowseSort>> sortListLive = new MutableLiveData<>();
    /**
     * Tabs currently enabled, in the order they were added; selectSortInternal refuses any
     * non-null sort missing from it.
     */
    public final ArrayList<EBrowseSort> activeSorts = new ArrayList<>();
    public MutableLiveData<EBrowseSort> sortLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> loadingLive = new MutableLiveData<>();
    public MutableLiveData<String> keyLive = new MutableLiveData<>();
    /**
     * Replaced by setInputSources, which enables the INPUT tab only when this list is non-empty.
     */
    public ArrayList<SourceKey> inputSources = new ArrayList<>();
    public MutableLiveData<HashMap<EBrowseSort, ArrayList<String>>> selectionLive = new MutableLiveData<>();
    /**
     * Lists of selected item names per tab; the same map instance is reposted to selectionLive
     * after each change, and getSelectedIds turns the names of the current tab into queue ids.
     */
    public final HashMap<EBrowseSort, ArrayList<String>> selections = new HashMap<>();
    /**
     * Item details posted as updates arrive from the streaming listeners, loadItemDetails or
     * queueItem.
     */
    public MutableLiveData<MediaItem> itemLive = new MutableLiveData<>();
    public MutableLiveData<ItemBatch> listLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> refreshLive = new MutableLiveData<>();
    public MutableLiveData<String> titleLive = new MutableLiveData<>();
    public SearchMode searchMode = null;
    public MutableLiveData<SearchMode> searchModeLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> enabledLive = new MutableLiveData<>();
    /**
     * Index the list should scroll to; cleared together with focusLive a second after
     * isGridPosition or isCurrentItem reports reaching it.
     */
    public MutableLiveData<Integer> scrollLive = new MutableLiveData<>();
    /**
     * Item to highlight after a find on the SONG tab; cleared the same way as scrollLive.
     */
    public MutableLiveData<MediaItem> focusLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> toggleLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> progressLive = new MutableLiveData<>();
    /**
     * Search text saved by handleFindResult when a Find missed on a partly loaded list;
     * onListLoaded reruns it on the next delivered list if Find is still the mode.
     */
    public String pendingFind = null;
    public MutableLiveData<String> uuidLive = new MutableLiveData<>();
    public HashMap<EBrowseSort, Parcelable> listStates = new HashMap<>();
    public HashMap<EBrowseSort, Parcelable> gridStates = new HashMap<>();
    public HashMap<EBrowseSort, Parcelable> radioStates = new HashMap<>();
    public MutableLiveData<EBrowseSort> sortKeyLive = new MutableLiveData<>();
    public MutableLiveData<Boolean> confirmClearLive = new MutableLiveData<>();
    public MutableLiveData<Pair<Integer, Integer>> gridSizeLive = new MutableLiveData<>();
    /**
     * Debounced finds, load continuations, retries, login prompts and double-check steps are all
     * posted to this main-looper handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleRefresh and removed by cancelRefresh; the field holds one instance so
     * removal finds exactly what was posted.
     */
    public final Runnable reloadRunnable = this::reloadIfStale;
    /**
     * Guards doubleCheckUuid and the double-check step sequence against a concurrent start or
     * step.
     */
    public final Object lock = new Object();
    /**
     * Delayed login prompts posted by selectSortInternal when a streaming tab opens before its
     * service is ready; setServerKey and the next selection of that tab cancel them.
     */
    public Runnable tidalRunnable = BrowseViewModel::notifyTidalRenderer;
    public Runnable veltabexRunnable = BrowseViewModel::notifyVeltabexRenderer;
    // Sorts whose switch bar currently shows songs
    public final ArrayList<EBrowseSort> songModeSorts = new ArrayList<>();
    /**
     * The tabs for which isRadioSort returns true.
     */
    public final ArrayList<EBrowseSort> radioSorts = new ArrayList<>(Arrays.asList(
            EBrowseSort.SONG,
            EBrowseSort.ALBUM,
            EBrowseSort.ARTIST,
            EBrowseSort.ALBUM_ARTIST,
            EBrowseSort.COMPOSER,
            EBrowseSort.GENRE,
            EBrowseSort.YEAR,
            EBrowseSort.LAST_MOD,
            EBrowseSort.UPNP
    ));
    /**
     * Playlists offered as targets by loadPlaylistTargets, taken from the service's cached list or
     * delivered by a listener when none is cached.
     */
    public final MutableLiveData<ArrayList<MediaItem>> userPlaylistsLive = new MutableLiveData<>();
    /**
     * Byte limit for input names; renameInput checks the same value written as a literal.
     */
    public final int maxNameBytes = 47;
    public final String minimServerLabel = "MinimServer";

    /**
     * The listener registration and the delayed restore of the last server in initBrowse run once
     * per instance, here.
     */
    public BrowseViewModel() {
        initBrowse();
    }

    /**
     * Receives lists produced for requests made through newLoadCallback. It either opens a lone
     * UPnP root container in place of showing it, or posts the list, possibly reduced to its
     * extras while a filtered server search is still fetching, and then records a history entry
     * for switch-bar tabs when the page changed.
     */
    private void onListLoaded(int loadId, ItemBatch list) {
        if (list == null) {
            return;
        }
        EBrowseSort sort = currentSort;
        // Example: if request 4 delivers after newLoadCallback issued 5, loadCounter is 5 and the
        // list is dropped; an ALBUM list arriving while SONG is current is dropped as well.
        if (sort != list.sort || loadId != loadCounter) {
            return;
        }
        // A single non-track child under the UPnP root is opened directly
        MediaItem singleChild = null;
        // Applies only at the UPnP root, with one level recorded and one item delivered; opening
        // that item replaces this list, so this list is never posted.
        if (sort == EBrowseSort.UPNP && list.size() == 1 && getBrowseModel().isUpnpAtRoot()
                && getBrowseModel().getUpnpItems().size() == 1) {
            try {
                MediaItem child;
                // The items list is shared with loader threads, so this class reads or copies it
                // only while holding its monitor.
                synchronized (list.items) {
                    child = list.items.get(0);
                }
                // AUDIO_ITEM marks a playable track; a lone track stays shown, while any other
                // object class is opened as a container.
                if (child != null && UpnpClass.fromObjectClass(child.extra) != UpnpClass.AUDIO_ITEM) {
                    singleChild = child;
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Upnp (root) next level process error:" + e.toString());
            }
        }
        ItemBatch result = list;
        if (singleChild != null) {
            WeakReference<Builder<MediaItem>> ref = browseRef;
            Builder<MediaItem> builder = ref != null ? ref.get() : null;
            // The item in view becomes the UPnP pending item before the level changes, so a later
            // return can position on it.
            getBrowseModel().setUpnpPendingItem(builder != null ? builder.build() : null);
            // The fresh callback supersedes this request's id, so a late duplicate of this list is
            // ignored.
            getBrowseModel().openUpnpSingleChild(singleChild, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.UPNP);
        } else {
            ItemBatch shown = list;
            boolean keepLoading = false;
            // A Filter search answered by the server: the list carries a token the repository
            // recognises.
            if (!TextUtils.isEmpty(list.token) && searchMode == SearchMode.Filter
                    && getBrowseModel().hasKnownToken(list.token)) {
                // complete means every item counted by size() is already present.
                boolean complete = list.items.size() == list.size();
                ArrayList<MediaItem> extras = list.extras;
                // When items are still missing or extras exist, a new batch holding only the
                // extras is shown, marked not loaded, and the rest is fetched later; a complete
                // list without extras is shown as it is and flagged as cached.
                if (!complete || extras != null && !extras.isEmpty()) {
                    shown = new ItemBatch();
                    if (extras != null) {
                        shown.items.addAll(extras);
                    }
                    shown.complete = list.complete;
                    shown.fromCache = list.fromCache;
                    shown.sort = list.sort;
                    shown.loaded = false;
                    keepLoading = !complete;
                    // enabledLive is posted false here and true again only when a cached list is
                    // shown.
                    enabledLive.postValue(Boolean.FALSE);
                    if (shown.items.isEmpty() && !complete) {
                        shown.complete = false;
                    }
                } else {
                    list.fromCache = true;
                }
            }
            // UPnP lists are always fetched further, whatever the filter branch decided.
            keepLoading |= shown.sort == EBrowseSort.UPNP;
            // A cached list with no target yet takes the item in view as target, so the refreshed
            // list keeps its position.
            if (shown.fromCache && pendingItem == null) {
                WeakReference<Builder<MediaItem>> ref = browseRef;
                Builder<MediaItem> builder = ref != null ? ref.get() : null;
                pendingItem = builder != null ? builder.build() : null;
            }
            // currentList is set before posting, so helpers called during the following steps
            // already see the shown batch.
            currentList = shown;
            listLive.postValue(shown);
            if (shown.fromCache) {
                enabledLive.postValue(Boolean.TRUE);
            }
            // A Find that missed on the partial list is retried once on this list, then forgotten.
            String find = pendingFind;
            if (find != null) {
                pendingFind = null;
                if (searchMode == SearchMode.Find) {
                    onSearchTextChanged(shown.sort, find);
                }
            }
            if (keepLoading) {
                EBrowseSort loadedSort = shown.sort;
                // The continuation runs a second later and checks sort and id again, so any newer
                // request in between cancels it.
                mainHandler.postDelayed(() -> continueLoading(loadedSort, loadId), 1000L);
            }
            result = shown;
        }
        // For switch-bar tabs a history entry is added only when BrowseHistory reports that the
        // level or position changed.
        if (hasSwitchBar(result.sort)) {
            BrowseHistory history = getHistory();
            EBrowseSort resultSort = result.sort;
            if (history.isPageChanged(resultSort, getSortIndex(resultSort), getBrowseModel())) {
                recordSwitch(resultSort, getSwitchPosition(resultSort));
            }
        }
    }

    /**
     * Target of the repository's sort callback: reloads a tab only while it is still current, and
     * shows the loading state.
     */
    private void reloadSort(EBrowseSort sort) {
        if (currentSort == sort) {
            loadSort(sort);
            loadingLive.postValue(Boolean.TRUE);
        }
    }

    private void postItem(MediaItem item) {
        itemLive.postValue(item);
    }

    private void onVeltabexFavorites(ArrayList<MediaItem> items) {
        getBrowseModel().setVeltabexFavorites(items);
    }

    /**
     * Listener for VELTABEX item updates: posts the item, reloads the favorites list when a
     * user-favorites request arrives, and refreshes the visible list when the repository reports
     * that the update changed its current level.
     */
    private void onVeltabexItem(PagedQueryParams item) {
        itemLive.postValue(item);
        if (item instanceof VeltabexRequest
                && ((VeltabexRequest) item).contentType == VeltabexRequest.ContentType.USER_FAVORITES) {
            BrowseManager.getInstance().loadChildren(item, list -> onVeltabexFavorites(list.items));
        }
        if (getBrowseModel().updateVeltabexItem(item) && currentSort == EBrowseSort.VELTABEX) {
            getBrowseModel().refreshVeltabexList(newLoadCallback());
        }
    }

    /**
     * The count passed by the listener is not used; any change refreshes the list while VELTABEX
     * is showing.
     */
    private void refreshVeltabexOrder(int result) {
        if (currentSort == EBrowseSort.VELTABEX) {
            getBrowseModel().refreshVeltabexList(newLoadCallback());
        }
    }

    private void onTidalFavorites(ArrayList<MediaItem> items) {
        getBrowseModel().setTidalFavorites(items);
    }

    /**
     * Same flow as onVeltabexItem for TIDAL, with favorites reloaded through MediaLoader.loadAll.
     */
    private void onTidalItem(ItemParams item) {
        itemLive.postValue(item);
        if (item instanceof ContentRequest
                && ((ContentRequest) item).source == ContentRequest.ListSource.USER_FAVORITES) {
            MediaLoader.getInstance().loadAll(item, list -> onTidalFavorites(list.items));
        }
        if (getBrowseModel().updateTidalItem(item) && currentSort == EBrowseSort.TIDAL) {
            getBrowseModel().refreshTidalList(newLoadCallback());
        }
    }

    /**
     * The count is not used; refreshes only while TIDAL is showing.
     */
    private void refreshTidalOrder(int result) {
        if (currentSort == EBrowseSort.TIDAL) {
            getBrowseModel().refreshTidalList(newLoadCallback());
        }
    }

    /**
     * Each build moves history one step back; navigate keeps building until an entry can be
     * applied or none is left.
     */
    private BrowseItem buildPrevSwitchAction() {
        return getHistory().goBack(getBrowseModel());
    }

    /**
     * Receives the back-availability values of BrowseHistory (see initBrowse); postProgress does
     * the same for the forward listener.
     */
    private void postToggle(boolean value) {
        toggleLive.postValue(value);
    }

    private void postProgress(boolean value) {
        progressLive.postValue(value);
    }

    /**
     * Receives the pairs from BrowseManager's progress listener registered in initBrowse.
     */
    private void postGridSize(Pair<Integer, Integer> value) {
        gridSizeLive.postValue(value);
    }

    /**
     * Runs four seconds after construction and selects the last used server only if no server uuid
     * was set meanwhile.
     */
    private void restoreLastServer(AppSettings settings) {
        String lastUpnpServerUUID = settings.getLastUpnpServerUUID();
        if (TextUtils.isEmpty(serverUuid) && !TextUtils.isEmpty(lastUpnpServerUUID)) {
            PlayerController.getInstance().selectServer(lastUpnpServerUUID);
        }
    }

    /**
     * Posted with a delay after TIDAL is opened; if the renderer is still not ready, the login
     * prompt is shown.
     */
    public static void notifyTidalRenderer() {
        if (!MediaLoader.isRendererReady()) {
            requestTidalLogin();
        }
    }

    /**
     * The tab's login prompt, as the Tidal page chooses it: the OAuth login when
     * MediaLoader.isAvailable(), the password dialog otherwise.
     */
    public static void requestTidalLogin() {
        AppStateViewModel app = AppStateViewModel.getInstance();
        (MediaLoader.isAvailable() ? app.tidalOAuthRequest : app.showTidalLogin).postValue(Boolean.TRUE);
    }

    /**
     * Delayed counterpart for VELTABEX: without a token it posts hasSelection, the same flag
     * isSortAvailable treats as keeping that tab available.
     */
    public static void notifyVeltabexRenderer() {
        if (!BrowseManager.hasToken()) {
            AppStateViewModel.getInstance().hasSelection.postValue(Boolean.TRUE);
        }
    }

    /**
     * Reloads the current tab when its list is missing, belongs to another tab or is empty, unless
     * a load started recently. Example: last load at 9000 ms and now 10500 ms give 1500 < 2000, so
     * nothing happens; at 11000 ms the check passes. A lastLoadTime of 0 means no load yet and
     * never blocks.
     */
    private void reloadIfStale() {
        EBrowseSort sort = currentSort;
        ItemBatch list = currentList;
        long now = SystemClock.elapsedRealtime();
        long last = lastLoadTime;
        if (last != 0L && now - last < 2000L) {
            return;
        }
        if (sort != null && (list == null || list.sort != sort || list.size() <= 0)) {
            loadSort(sort);
        }
    }

    /**
     * Listener for the playlist load started by addToPlaylist; the loaded list is not used,
     * posting the target is all it does. onTidalPlaylistsLoaded does the same for TIDAL.
     */
    public static void onVeltabexPlaylistsLoaded(AppStateViewModel.SortedItem target, ArrayList<MediaItem> list) {
        AppStateViewModel.getInstance().currentRenderer.postValue(target);
    }

    public static void onTidalPlaylistsLoaded(AppStateViewModel.SortedItem target, ArrayList<MediaItem> list) {
        AppStateViewModel.getInstance().currentRenderer.postValue(target);
    }

    /**
     * Searches forward from the current match and, on a miss, once more from the start (-1); a
     * position of -1 already started there, so no second pass runs. enabledLive gets the inverse
     * of found.
     */
    private void findForward(EBrowseSort sort, SearchMode mode, String text, int position) {
        boolean found = findInList(sort, mode, text, position, false)
                || position != -1 && findInList(sort, mode, text, -1, false);
        enabledLive.postValue(!found);
    }

    /**
     * Mirror of findForward in the backward direction, with the second pass starting from the end.
     */
    private void findBackward(EBrowseSort sort, SearchMode mode, String text, int position) {
        boolean found = findInList(sort, mode, text, position, true)
                || position != -1 && findInList(sort, mode, text, -1, true);
        enabledLive.postValue(!found);
    }

    /**
     * Called only from openLink with a SortedCategory, half a second after the tab switch, to post
     * the category name as the title.
     */
    private void postLinkText(MediaItem item) {
        titleLive.postValue(((SortedCategory) item).categoryName);
    }

    /**
     * Reloads the tab in lastSort only when it is a library or UPnP tab.
     */
    private void reloadCurrentSort() {
        if (isLibrarySort(lastSort)) {
            loadSort(lastSort);
        }
    }

    /**
     * Callback of reloadServer; the reload itself is run on the main looper.
     */
    private void postReloadCurrent() {
        mainHandler.post(this::reloadCurrentSort);
    }

    /**
     * Clears both scroll targets once the delay set by scheduleClearScroll has passed, and frees
     * scheduleClearScroll to post again.
     */
    private void clearPendingScroll() {
        scrollLive.postValue(null);
        focusLive.postValue(null);
        clearRunnable = null;
    }

    /**
     * Forward counterpart of buildPrevSwitchAction, one history step per build.
     */
    private BrowseItem buildNextSwitchAction() {
        return getHistory().moveForward(getBrowseModel());
    }

    /**
     * Reruns the Find of the tab's stored text from the start of the list, for applyModeChange.
     */
    private Boolean matchesCurrentFind(EBrowseSort sort) {
        return matchesFind(sort, searchMode, getBrowseModel().getSearchText(sort));
    }

    private void postEnabledInverse(boolean value) {
        enabledLive.postValue(!value);
    }

    private void postLoadedItem(BrowsableItem item) {
        itemLive.postValue(item);
    }

    /**
     * Turns false as soon as a newer text change has been made, so the repository stops acting on
     * an outdated query.
     */
    private Boolean matchFindRequest(int id, EBrowseSort sort, SearchMode mode, String text) {
        return id == requestId && matchesFind(sort, mode, text);
    }

    /**
     * On a Find miss while the tab is only partly loaded, the text waits in pendingFind and more
     * of the list is loaded; otherwise enabledLive gets the inverse of found. Results of
     * superseded requests are ignored.
     */
    private void handleFindResult(int id, SearchMode mode, EBrowseSort sort, String text, boolean found) {
        if (id == requestId) {
            if (!found && mode == SearchMode.Find && isPartiallyLoaded(sort)) {
                // Search again once the rest of the list is loaded
                pendingFind = text;
                refreshSortList(sort);
            } else {
                enabledLive.postValue(!found);
            }
        }
    }

    /**
     * Body of the debounced find. The repository applies the text with three hooks: a matcher that
     * stops matching once a newer text exists, a result handler, and a source of fresh load
     * callbacks. For tabs without a switch bar the text then replaces the current history query
     * unless consumeSearchEntry returns true, and the UPnP strict-match flag is updated.
     */
    private void applyFind(int id, EBrowseSort sort, SearchMode mode, String text) {
        if (id != requestId) {
            return;
        }
        getBrowseModel().applyFindResult(sort, mode, text,
                () -> matchFindRequest(id, sort, mode, text),
                found -> handleFindResult(id, mode, sort, text, found),
                () -> newLoadCallback());
        findRunnable = null;
        if (!hasSwitchBar(sort) && TextUtils.equals(text, getSearchText(sort))
                && !getHistory().consumeSearchEntry(text)) {
            getHistory().replaceCurrentQuery(sort, text);
        }
        updateServerFilter(sort, text);
    }

    /**
     * Fetches more of a list after onListLoaded's one-second delay, only if neither the tab nor
     * the request has changed since.
     */
    private void continueLoading(EBrowseSort sort, int loadId) {
        if (currentSort == sort && loadId == loadCounter) {
            getBrowseModel().continueLoad(sort, searchMode, () -> newLoadCallback());
        }
    }

    /**
     * Current level item of a streaming or UPnP tab; library tabs have no levels and get null.
     */
    public MediaItem getStoredItem(EBrowseSort sort) {
        if (sort == EBrowseSort.VELTABEX) {
            return getBrowseModel().getVeltabexCurrent();
        }
        if (sort == EBrowseSort.TIDAL) {
            return getBrowseModel().getTidalCurrent();
        }
        if (sort == EBrowseSort.UPNP) {
            return getBrowseModel().getUpnpCurrent();
        }
        return null;
    }

    /**
     * Opens the order menu of the shown streaming tab; setVeltabexOrder and setTidalOrder post
     * false to the same flags.
     */
    public void showOrderMenu() {
        EBrowseSort sort = currentSort;
        if (sort == EBrowseSort.VELTABEX) {
            AppStateViewModel.getInstance().veltabexOrderMenuVisible.postValue(Boolean.TRUE);
        } else if (sort == EBrowseSort.TIDAL) {
            AppStateViewModel.getInstance().isBuffering.postValue(Boolean.TRUE);
        }
    }

    /**
     * Position within the level list returned by getSortItems; library tabs have no levels and
     * report 0.
     */
    public int getSortIndex(EBrowseSort sort) {
        if (sort == EBrowseSort.VELTABEX) {
            return getBrowseModel().getVeltabexIndex();
        }
        if (sort == EBrowseSort.TIDAL) {
            return getBrowseModel().getTidalIndex();
        }
        if (sort == EBrowseSort.UPNP) {
            return getBrowseModel().getUpnpIndex();
        }
        return 0;
    }

    /**
     * Sends a removal only when the whole playlist is loaded (size equals the items held) and the
     * shown level is a playlist; importMode is cleared in every case.
     */
    public void removeFromVeltabexPlaylist(MediaItem item) {
        ItemBatch list = listLive.getValue();
        if (list != null) {
            ArrayList<MediaItem> items;
            synchronized (list.items) {
                items = new ArrayList<>(list.items);
            }
            if (item instanceof AlbumRequest && items.contains(item)) {
                MediaItem current = getBrowseModel().getVeltabexCurrent();
                if (current instanceof PlaylistRequest && list.size() == items.size()) {
                    BrowseManager.getInstance().removeTrackFromPlaylist(((PlaylistRequest) current).playlistId, (AlbumRequest) item);
                }
            }
        }
        AppStateViewModel.getInstance().importMode.postValue(null);
    }

    /**
     * Selected names of the current tab, intersected with the loaded items through
     * PackageUtils.intersect. Returns null when the list belongs to another tab or nothing
     * matches, and the queue actions then do nothing.
     */
    public final String[] getSelectedIds() {
        EBrowseSort sort = currentSort;
        ArrayList<String> selected = getSelectionList(sort);
        ItemBatch list = listLive.getValue();
        if (list != null && list.sort == sort) {
            ArrayList<MediaItem> items;
            synchronized (list.items) {
                items = new ArrayList<>(list.items);
            }
            ArrayList<?> ids = PackageUtils.intersect(items, selected);
            if (ids != null && ids.size() > 0) {
                return ids.toArray(new String[0]);
            }
        }
        return null;
    }

    /**
     * Returns true for an unchanged name without sending anything, false for an empty name. A
     * rename is sent only while a fully loaded user-playlist list is shown, and a name equal to
     * another item's key is refused: renaming to "B" while an item keyed "B" is listed returns
     * false.
     */
    public boolean renameVeltabexPlaylist(PlaylistRequest playlist, String name) {
        String title = playlist.key;
        if (title != null && title.equals(name)) {
            return true;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        ItemBatch list = listLive.getValue();
        MediaItem current = getBrowseModel().getVeltabexCurrent();
        if (list != null) {
            ArrayList<MediaItem> items;
            synchronized (list.items) {
                items = new ArrayList<>(list.items);
            }
            if (list.size() == items.size() && current instanceof VeltabexRequest
                    && ((VeltabexRequest) current).contentType == VeltabexRequest.ContentType.USER_PLAYLIST) {
                for (MediaItem item : items) {
                    if (name.equals(item.key)) {
                        return false;
                    }
                }
                BrowseManager.getInstance().renamePlaylist(playlist.playlistId, name);
                return true;
            }
        }
        return false;
    }

    /**
     * Issues a new request id and the callback carrying it. Requests for the visible list must get
     * their callback here: with loadCounter at 7 the call returns a callback for 8, and any later
     * call makes the lists of that callback ignored. It also stamps lastLoadTime for
     * reloadIfStale.
     */
    public final ResultCallback<ItemBatch> newLoadCallback() {
        int loadId = ++loadCounter;
        lastLoadTime = SystemClock.elapsedRealtime();
        loadCallback = list -> onListLoaded(loadId, list);
        return loadCallback;
    }

    /**
     * Opens the radio settings page only once setServerKey has stored a non-empty key.
     */
    public void openRadioSettings() {
        if (!TextUtils.isEmpty(settingsKey)) {
            AppStateViewModel.getInstance().openSettingsPage(AppStateViewModel.SettingsScreen.SETTING_RADIO);
        }
    }

    /**
     * Loads with the current search mode and a fresh request id.
     */
    public void loadSort(EBrowseSort sort) {
        getBrowseModel().loadSortList(sort, searchMode, newLoadCallback());
    }

    public void openSettings() {
        AppStateViewModel.getInstance().openSettingsRoot();
    }

    /**
     * Created on first use and kept for the life of the ViewModel; every access goes through here.
     */
    public BrowseRepository getBrowseModel() {
        if (browseModel == null) {
            browseModel = new BrowseRepository();
        }
        return browseModel;
    }

    public void openSpotifyConnect() {
        AppStateViewModel.getInstance().setSearchQuery("https://www.spotify.com/us/connect/");
    }

    public int getGridItemWidth() {
        return ConfigManager.getInstance().getAppSettings().getGridItemWidth();
    }

    public void showSearch() {
        AppStateViewModel.getInstance().showSearch.postValue(Boolean.TRUE);
    }

    /**
     * Level list that a tab's index points into; navigate and navigateNext bound positions by its
     * size. Library tabs get null.
     */
    public ArrayList<MediaItem> getSortItems(EBrowseSort sort) {
        if (sort == EBrowseSort.VELTABEX) {
            return getBrowseModel().getVeltabexItems();
        }
        if (sort == EBrowseSort.TIDAL) {
            return getBrowseModel().getTidalItems();
        }
        if (sort == EBrowseSort.UPNP) {
            return getBrowseModel().getUpnpItems();
        }
        return null;
    }

    /** The library database goes on loading in the background while the user browses. */
    public void closeLoading() {
        ConfigManager.getInstance().getAppSettings().setServerDBBackgroundProcessing(true);
    }

    /**
     * Unselects the music library: the device layer lets it go and the app forgets it, with the
     * loading alert (AppSettings.doingServerUnselect) shown meanwhile.
     */
    public void unselectMusicLibrary() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.doingServerUnselect.setValue(Boolean.TRUE);
        PlayerController player = PlayerController.getInstance();
        // The unselect and the settings update run through the player's postRunnable, and the
        // alert flag is cleared there once both are done.
        player.postRunnable(() -> {
            player.controller.unselectMediaServer();
            settings.setServerUUID(null);
            settings.doingServerUnselect.postValue(Boolean.FALSE);
        });
    }

    /**
     * Does nothing until a server uuid is known.
     */
    public void reconnectServer() {
        ConfigManager.getInstance().getAppSettings();
        if (!TextUtils.isEmpty(serverUuid)) {
            PlayerController.getInstance().reconnectServer();
        }
    }

    /**
     * One instance for the life of the model; initBrowse registers it with the repository.
     */
    public final ResultCallback<EBrowseSort> getSortCallback() {
        if (sortCallback == null) {
            sortCallback = sort -> reloadSort(sort);
        }
        return sortCallback;
    }

    /**
     * Same rules as renameVeltabexPlaylist, but the unchanged check uses the playlist title, the
     * shown level must be a TIDAL user-playlist request, and the rename goes to
     * MediaLoader.updateSession.
     */
    public boolean renameTidalPlaylist(PlaylistFilterRequest playlist, String name) {
        String title = playlist.title;
        if (title != null && title.equals(name)) {
            return true;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        ItemBatch list = listLive.getValue();
        MediaItem current = getBrowseModel().getTidalCurrent();
        if (list != null) {
            ArrayList<MediaItem> items;
            synchronized (list.items) {
                items = new ArrayList<>(list.items);
            }
            if (list.size() == items.size() && current instanceof ContentRequest
                    && ((ContentRequest) current).type == ContentRequest.ListType.USER_PLAYLIST) {
                for (MediaItem item : items) {
                    if (name.equals(item.key)) {
                        return false;
                    }
                }
                MediaLoader.getInstance().updateSession(playlist.playlistUuid, name, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches details by type: VELTABEX requests through BrowseManager, TIDAL requests through
     * MediaLoader, and UPnP containers (a non-track object class) through the repository, which
     * then posts the item. Null items and tracks fetch nothing.
     */
    public void loadItemDetails(MediaItem item) {
        if (item instanceof VeltabexRequest) {
            BrowseManager.getInstance().loadItem((VeltabexRequest) item);
        } else if (item instanceof ContentRequest) {
            MediaLoader.getInstance().resolveSortKey((ContentRequest) item);
        } else if (item != null) {
            UpnpClass upnpClass = UpnpClass.fromObjectClass(item.extra);
            if (upnpClass != null && upnpClass != UpnpClass.AUDIO_ITEM) {
                getBrowseModel().loadDetails(item, () -> postItem(item));
            }
        }
    }

    /**
     * The track's trackCount is sent as the single index to remove, with its playlistEtag, only
     * when the playlist-track order setting is ORDER_NULL and the shown level is a playlist.
     * importMode is cleared in every case.
     */
    public void removeFromTidalPlaylist(ItemParams item) {
        ItemBatch list = listLive.getValue();
        if (item instanceof Album2 && list != null && list.items.contains(item)) {
            Album2 track = (Album2) item;
            if (track.playlistEtag != null && track.trackCount >= 0) {
                MediaItem current = getBrowseModel().getTidalCurrent();
                if (current instanceof PlaylistFilterRequest
                        && ConfigManager.getInstance().getAppSettings().getTidalOrder(ContentRequest.ListType.PLAYLIST_TRACK) == ContentRequest.SortField.ORDER_NULL) {
                    ArrayList<Integer> indexes = new ArrayList<>();
                    indexes.add(Integer.valueOf(track.trackCount));
                    MediaLoader.getInstance().removeTracks(((PlaylistFilterRequest) current).playlistUuid, track.playlistEtag, indexes, null);
                }
            }
        }
        AppStateViewModel.getInstance().importMode.postValue(null);
    }

    /**
     * Finds where item sits in list, which may be the batch's items or its pending header list.
     * Direct equality comes first; a group may be found through its first entry or, through
     * currentList, by its header index; an entry is found through the group containing it. Returns
     * -1 when nothing matches.
     */
    public final int findItemIndex(ArrayList<MediaItem> list, MediaItem item) {
        if (list != null) {
            int index = list.indexOf(item);
            if (index >= 0) {
                return index;
            }
            if (item instanceof PlaylistItem) {
                PlaylistItem group = (PlaylistItem) item;
                ArrayList<BrowsableItem> entries = group.getEntries();
                if (!entries.isEmpty()) {
                    int entryIndex = list.indexOf(entries.get(0));
                    if (entryIndex >= 0) {
                        return entryIndex;
                    }
                }
                // A group not found directly may be a header in the pending list, whose mediaType
                // holds its index into items.
                ItemBatch current = currentList;
                if (current != null) {
                    ArrayList<MediaItem> items;
                    synchronized (current.items) {
                        items = new ArrayList<>(current.items);
                    }
                    ArrayList<MediaItem> headers;
                    synchronized (current.pending) {
                        headers = new ArrayList<>(current.pending);
                    }
                    if (headers.contains(item)) {
                        int groupIndex = group.mediaType;
                        if (groupIndex >= 0 && groupIndex < items.size()) {
                            // For the items list itself that index is the answer; for any other
                            // list the search repeats with the group's item at that index.
                            if (current.items == list) {
                                return groupIndex;
                            }
                            return findItemIndex(list, items.get(groupIndex));
                        }
                    }
                    // When searching the header list for a group held in items, the answer is the
                    // last header whose mediaType is not above the group's index. Example: headers
                    // at 0, 5 and 9 with the group at 6 give 1; a header that is not a
                    // PlaylistItem gives -1.
                    int itemIndex = items.indexOf(item);
                    if (current.pending == list && itemIndex >= 0) {
                        int result = 0;
                        int i = 0;
                        while (i < headers.size()) {
                            MediaItem header = headers.get(i);
                            if (!(header instanceof PlaylistItem)) {
                                return -1;
                            }
                            if (((PlaylistItem) header).mediaType > itemIndex) {
                                return result;
                            }
                            result = i++;
                        }
                        return result;
                    }
                }
            } else if (item instanceof BrowsableItem) {
                // An entry is found through its group: mediaType indexes the group in items, and
                // membership is checked before the search repeats for the group.
                ItemBatch current = currentList;
                if (current != null) {
                    ArrayList<MediaItem> items;
                    synchronized (current.items) {
                        items = new ArrayList<>(current.items);
                    }
                    int groupIndex = ((BrowsableItem) item).mediaType;
                    if (groupIndex >= 0 && groupIndex < items.size()) {
                        MediaItem group = items.get(groupIndex);
                        if (group instanceof PlaylistItem && ((PlaylistItem) group).getEntries().contains(item)) {
                            return findItemIndex(list, group);
                        }
                    }
                }
            }
        }
        return -1;
    }

    public float getGridScale() {
        return getBrowseModel().getGridScaleFactor();
    }

    public final boolean isSongModeSort(EBrowseSort sort) {
        return songModeSorts.contains(sort);
    }

    /**
     * Opens an item in a streaming or UPnP tab after storing the item in view as that tab's
     * pending item. Each case posts false to the flag that showSortSettings sets true for the same
     * tab, shows loading and drops the tab's selection.
     */
    public void openSortItem(EBrowseSort sort, MediaItem item) {
        if (sort != null) {
            WeakReference<Builder<MediaItem>> ref = browseRef;
            Builder<MediaItem> builder = ref != null ? ref.get() : null;
            switch (sort) {
                case UPNP:
                    getBrowseModel().setUpnpPendingItem(builder != null ? builder.build() : null);
                    getBrowseModel().openUpnpItem(item, newLoadCallback());
                    AppStateViewModel.getInstance().showServerList.postValue(Boolean.FALSE);
                    loadingLive.postValue(Boolean.TRUE);
                    clearSelection(EBrowseSort.UPNP);
                    break;
                case TIDAL:
                    getBrowseModel().setTidalPendingItem(builder != null ? builder.build() : null);
                    getBrowseModel().loadTidalItem(item, newLoadCallback());
                    AppStateViewModel.getInstance().isMuted.postValue(Boolean.FALSE);
                    loadingLive.postValue(Boolean.TRUE);
                    clearSelection(EBrowseSort.TIDAL);
                    break;
                case VELTABEX:
                    getBrowseModel().setVeltabexPendingItem(builder != null ? builder.build() : null);
                    getBrowseModel().loadVeltabexItem(item, newLoadCallback());
                    AppStateViewModel.getInstance().canPlay.postValue(Boolean.FALSE);
                    loadingLive.postValue(Boolean.TRUE);
                    clearSelection(EBrowseSort.VELTABEX);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches more of the tab's list with fresh callbacks; handleFindResult uses it when a Find
     * waits for the rest.
     */
    public void refreshSortList(EBrowseSort sort) {
        getBrowseModel().continueLoad(sort, searchMode, () -> newLoadCallback());
    }

    /**
     * Acts only for the server in view: drops cached lists and state, then reapplies the uuid
     * (which reruns refreshDbState) and reloads.
     */
    public void onServerReset(String uuid) {
        if (uuid != null && uuid.equals(serverUuid)) {
            getBrowseModel().clearCache();
            getBrowseModel().resetState();
            setServerUuid(serverUuid);
            reloadAll();
        }
    }

    /**
     * Publishes the user's playlists for the target's service, from the cached list or, when none
     * is cached, once the service delivers them. Returns false for a null target or a tab without
     * playlists.
     */
    public boolean loadPlaylistTargets(AppStateViewModel.SortedItem target) {
        if (target == null) {
            return false;
        }
        EBrowseSort sort = target.sort;
        if (sort == EBrowseSort.VELTABEX) {
            ArrayList<MediaItem> playlists = BrowseManager.getInstance().getCurrentItems();
            if (playlists != null) {
                userPlaylistsLive.postValue(playlists);
            } else {
                BrowseManager.getInstance().loadUserPlaylists(userPlaylistsLive::postValue);
            }
            return true;
        }
        if (sort == EBrowseSort.TIDAL) {
            ArrayList<MediaItem> playlists = MediaLoader.getInstance().getItems();
            if (playlists != null) {
                userPlaylistsLive.postValue(playlists);
            } else {
                MediaLoader.getInstance().addItemsListener(userPlaylistsLive::postValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Failures while removing callbacks are only logged.
     */
    public final void cancelPending(Runnable runnable) {
        try {
            mainHandler.removeCallbacks(runnable);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Returns the index in list to position on, using pendingItem or, on switch-bar tabs, the
     * repository's return item; -1 when there is neither or nothing matches.
     */
    public int findPendingPosition(ArrayList<MediaItem> list) {
        MediaItem item = pendingItem;
        if (item == null) {
            // Without a stored item, a switch-bar tab falls back to the return item the repository
            // holds for that tab.
            if (getBrowseModel().isSwitchSort(currentSort)) {
                EBrowseSort sort = currentSort;
                if (sort == EBrowseSort.TIDAL) {
                    item = getBrowseModel().getTidalReturnItem();
                } else if (sort == EBrowseSort.VELTABEX) {
                    item = getBrowseModel().getVeltabexReturnItem();
                } else if (sort == EBrowseSort.UPNP) {
                    item = getBrowseModel().getUpnpReturnItem();
                } else {
                    item = null;
                }
            } else {
                item = null;
            }
            if (item == null) {
                return -1;
            }
        }
        int index = findItemIndex(list, item);
        OffsetParams preset = item instanceof OffsetParams ? (OffsetParams) item : null;
        // When equality and group lookups fail, candidates are matched by content instead.
        if (index == -1 && list != null) {
            boolean isTrack = item instanceof BrowsableItem;
            if (isTrack || preset != null) {
                BrowsableItem group = item instanceof PlaylistItem ? (PlaylistItem) item : null;
                // Fall back to matching by uri, group label or preset number
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof BrowsableItem) {
                        BrowsableItem candidate = (BrowsableItem) list.get(i);
                        // A candidate without artistName matches a group with the same label; one
                        // with artistName matches a track with an equal artistName. A non-track
                        // candidate matches only a preset with the same offset.
                        boolean match = TextUtils.isEmpty(candidate.artistName)
                                ? group != null && candidate instanceof PlaylistItem
                                && TextUtils.equals(group.label, ((PlaylistItem) candidate).label)
                                : isTrack && TextUtils.equals(((BrowsableItem) item).artistName, candidate.artistName);
                        if (!match) {
                            continue;
                        }
                    } else if (preset == null || !(list.get(i) instanceof OffsetParams)
                            || ((OffsetParams) list.get(i)).offset != preset.offset) {
                        continue;
                    }
                    index = i;
                    break;
                }
            }
        }
        // Only an explicitly stored item scrolls the view; a return item is just located.
        if (pendingScroll && pendingItem != null && index >= 0) {
            scrollLive.postValue(index);
            cancelClearScroll();
        }
        // Both are cleared here whether or not a match was found, so a target is used once.
        pendingScroll = false;
        pendingItem = null;
        return index;
    }

    /**
     * Server-side searches of the streaming tabs, and of UPnP in Search mode, load new lists and
     * drop the tab's selection. In Filter mode a library tab reloads only when applySearchText
     * reports a change. searchFinished is posted in every case.
     */
    public void applySearch(EBrowseSort sort, String text) {
        if (sort == EBrowseSort.VELTABEX) {
            getBrowseModel().searchVeltabex(text, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.VELTABEX);
        } else if (sort == EBrowseSort.TIDAL) {
            getBrowseModel().searchTidal(text, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.TIDAL);
        } else if (sort == EBrowseSort.UPNP && searchMode == SearchMode.Search) {
            getBrowseModel().searchUpnp(text, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.UPNP);
        }
        if (supportedSorts.contains(sort) && searchMode == SearchMode.Filter && getBrowseModel().applySearchText(sort, text)) {
            loadSort(sort);
        }
        AppStateViewModel.getInstance().searchFinished.postValue(Boolean.TRUE);
    }

    public final ResultCallback<PagedQueryParams> getVeltabexItemCallback() {
        if (veltabexItemCallback == null) {
            veltabexItemCallback = item -> onVeltabexItem(item);
        }
        return veltabexItemCallback;
    }

    /**
     * Follows a link item to its tab: VELTABEX and TIDAL items switch tab when enabled and load
     * the item; a SortedCategory picks its library tab, using ALBUM_ARTIST when ARTIST is off. A
     * disabled streaming tab returns early, without posting searchFinished.
     */
    public void openLink(MediaItem item) {
        WeakReference<Builder<MediaItem>> ref = browseRef;
        Builder<MediaItem> builder = ref != null ? ref.get() : null;
        if (item instanceof PagedQueryParams) {
            EBrowseSort sort = EBrowseSort.VELTABEX;
            if (currentSort != sort) {
                if (!activeSorts.contains(sort)) {
                    return;
                }
                selectSort(sort, false);
            }
            getBrowseModel().setVeltabexPendingItem(builder != null ? builder.build() : null);
            getBrowseModel().loadVeltabexItem(item, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(sort);
        } else if (item instanceof ItemParams) {
            EBrowseSort sort = EBrowseSort.TIDAL;
            if (currentSort != sort) {
                if (!activeSorts.contains(sort)) {
                    return;
                }
                selectSort(sort, false);
            }
            getBrowseModel().setTidalPendingItem(builder != null ? builder.build() : null);
            getBrowseModel().loadTidalItem(item, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(sort);
        } else if (item instanceof SortedCategory) {
            SortedCategory link = (SortedCategory) item;
            EBrowseSort sort = link.categorySort;
            if (supportedSorts.contains(sort)) {
                if (sort == EBrowseSort.ARTIST && !activeSorts.contains(sort)
                        && activeSorts.contains(EBrowseSort.ALBUM_ARTIST)) {
                    sort = EBrowseSort.ALBUM_ARTIST;
                }
                if (activeSorts.contains(sort)) {
                    // Switching tabs: in Filter mode the text is set before the switch so the new
                    // tab loads filtered; in Find mode a single space is stored after the switch
                    // and the title is posted half a second later.
                    if (currentSort != sort) {
                        int mode = ConfigManager.getInstance().getAppSettings().getSearchMode();
                        if (mode == SearchAction.FILTER.getCode()) {
                            getBrowseModel().applySearchText(sort, link.categoryName);
                        }
                        selectSort(sort, false);
                        if (mode == SearchAction.FIND.getCode()) {
                            getBrowseModel().applySearchText(sort, " ");
                            mainHandler.postDelayed(() -> postLinkText(item), 500L);
                        }
                    } else {
                        // Already on the tab: the search runs at once, Find mode then stores a
                        // single space, and the category name is posted as title.
                        applySearch(sort, link.categoryName);
                        if (searchMode == SearchMode.Find) {
                            getBrowseModel().applySearchText(sort, " ");
                        }
                        titleLive.postValue(link.categoryName);
                    }
                }
            }
        }
        AppStateViewModel.getInstance().searchFinished.postValue(Boolean.TRUE);
    }

    public final IntCallback getVeltabexOrderCallback() {
        if (veltabexOrderCallback == null) {
            veltabexOrderCallback = result -> refreshVeltabexOrder(result);
        }
        return veltabexOrderCallback;
    }

    /**
     * Artist and composer lists are dropped from the cache and reloaded; other tabs ignore the
     * update, and the position is not used.
     */
    public void onSortUpdated(EBrowseSort sort, int position) {
        if (sort == EBrowseSort.ARTIST || sort == EBrowseSort.ALBUM_ARTIST || sort == EBrowseSort.COMPOSER) {
            getBrowseModel().clearCache();
            getBrowseModel().loadSortList(sort, searchMode, newLoadCallback());
        }
    }

    public String getSearchText(EBrowseSort sort) {
        return getBrowseModel().getSearchText(sort);
    }

    /**
     * Selection is kept as item names. Non-streamable tracks, presets and inputs are never
     * selected; a group toggles its entries together, a container toggles the children from
     * getChildItems, and a track not yet loaded is ignored.
     */
    public void toggleSelection(EBrowseSort sort, int position, MediaItem item) {
        if (item == null) {
            return;
        }
        if (item instanceof AlbumRequest && !((AlbumRequest) item).streamable) {
            return;
        }
        if (item instanceof Album2 && !((Album2) item).streamable) {
            return;
        }
        if (item instanceof OffsetParams) {
            return;
        }
        if (item instanceof RemoteItem) {
            return;
        }
        ArrayList<String> selected = getSelectionList(sort);
        if (item instanceof PlaylistItem) {
            toggleGroupSelection(new ArrayList<>(((PlaylistItem) item).getEntries()), selected);
            return;
        }
        if (item.isContainer) {
            ArrayList<MediaItem> children = getChildItems(item);
            if (children != null) {
                toggleGroupSelection(children, selected);
            }
            return;
        }
        if (item instanceof BrowsableItem && !((BrowsableItem) item).loaded) {
            return;
        }
        if (selected.contains(item.name)) {
            selected.remove(item.name);
        } else {
            selected.add(item.name);
        }
        selectionLive.postValue(selections);
    }

    /**
     * Stores an empty list for a tab the first time it is asked for, so callers can add to the
     * result directly.
     */
    @NonNull
    public ArrayList<String> getSelectionList(EBrowseSort sort) {
        ArrayList<String> list = selections.get(sort);
        if (list == null) {
            list = new ArrayList<>();
            selections.put(sort, list);
        }
        return list;
    }

    /**
     * All-or-nothing toggle: if every entry is selected all are removed, otherwise the missing
     * ones are added. With three entries of which two are selected, all three end selected; a
     * second call clears all three. An unloaded entry aborts with no change and no post; an empty
     * list does nothing.
     */
    public final void toggleGroupSelection(@NonNull ArrayList<MediaItem> items, @NonNull ArrayList<String> selected) {
        if (items.isEmpty()) {
            return;
        }
        boolean allSelected = true;
        for (MediaItem item : items) {
            if (item instanceof BrowsableItem && !((BrowsableItem) item).loaded) {
                return;
            }
            if (!selected.contains(item.name)) {
                allSelected = false;
            }
        }
        for (MediaItem item : items) {
            if (allSelected) {
                selected.remove(item.name);
                continue;
            }
            if (!selected.contains(item.name)) {
                selected.add(item.name);
            }
        }
        selectionLive.postValue(selections);
    }

    /**
     * Returns the version field of a device: from the live media server when its uuid matches
     * case-insensitively, else from the stored device, else null.
     */
    public String getServerName() {
        if (serverUuid != null) {
            DeviceInfo current = PlayerController.getInstance().getMediaServer();
            if (current != null && serverUuid.equalsIgnoreCase(current.uuid)) {
                return current.version;
            }
            DeviceInfo stored = ConfigManager.getInstance().getAppSettings().loadServerDevice(serverUuid);
            if (stored != null) {
                return stored.version;
            }
        }
        return null;
    }

    /**
     * After the server reload, the tab in lastSort is reloaded on the main looper.
     */
    public void onReloadRequest(AppSettings.ReloadRequest request) {
        if (request != null) {
            getBrowseModel().reloadServer(request.target, request.mode, () -> postReloadCurrent());
        }
    }

    /**
     * Returns the configured order for the open streaming list: a Tidal or Veltabex enum, or null
     * when the list is not sortable.
     */
    public Object getOrderFor(EBrowseSort sort) {
        // A favorites list reads the order stored for its type, and a playlist the order stored
        // for playlist tracks.
        if (sort == EBrowseSort.TIDAL) {
            MediaItem item = getBrowseModel().getTidalCurrent();
            if (item instanceof ContentRequest) {
                ContentRequest request = (ContentRequest) item;
                if (request.source == ContentRequest.ListSource.USER_FAVORITES && request.type != null) {
                    return ConfigManager.getInstance().getAppSettings().getTidalOrder(request.type);
                }
                if (request instanceof PlaylistFilterRequest) {
                    return ConfigManager.getInstance().getAppSettings().getTidalOrder(ContentRequest.ListType.PLAYLIST_TRACK);
                }
            }
        } else if (sort == EBrowseSort.VELTABEX) {
            MediaItem item = getBrowseModel().getVeltabexCurrent();
            // Only a level that BrowseManager reports browsable has a stored order, keyed by its
            // content and target types.
            if (BrowseManager.getInstance().isBrowsable(item)) {
                VeltabexRequest request = (VeltabexRequest) item;
                return ConfigManager.getInstance().getAppSettings().getVeltabexOrder(request.contentType, request.targetType);
            }
        }
        return null;
    }

    /**
     * Recomputes the tabs, then in offline mode drops the history entries of a server that has no
     * stored device or is a USB server.
     */
    public void onServerChanged() {
        refreshDbState();
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        if (settings.serverIsOfflineMode()) {
            String uuid = settings.getServerUUID();
            if (!TextUtils.isEmpty(uuid)) {
                DeviceInfo device = settings.loadServerDevice(uuid);
                if (device == null || new ServerDetector(device).isUsbServer()) {
                    getHistory().removeDevice(uuid, getBrowseModel());
                }
            }
        }
    }

    /**
     * Switch-bar tabs record their level position and level item; other tabs in Filter mode record
     * the search text. Nothing is recorded for a null sort or an unavailable tab.
     */
    public void recordSwitch(EBrowseSort sort, BrowseSwitchBar.SwitchOption option) {
        if (sort != null) {
            BrowseItem item = new BrowseItem(sort, option);
            if (hasSwitchBar(sort)) {
                item.position = getSortIndex(sort);
                item.source = getStoredItem(sort);
            } else if (searchMode == SearchMode.Filter) {
                item.setSearchText(getBrowseModel().getSearchText(sort));
            }
            if (isSortAvailable(sort)) {
                getHistory().navigateTo(item, getBrowseModel());
            }
        }
    }

    /**
     * Drafts and filter requests carry their own items; for an album record or album list request
     * the whole current list is returned. Other items give null.
     */
    public final ArrayList<MediaItem> getChildItems(MediaItem item) {
        if (item instanceof AlbumDraft) {
            return new ArrayList<>(((AlbumDraft) item).items);
        }
        if (item instanceof AlbumFilterRequest) {
            return new ArrayList<>(((AlbumFilterRequest) item).items);
        }
        if (item instanceof AlbumRecord || item instanceof AlbumListRequest) {
            ItemBatch current = currentList;
            if (current != null) {
                synchronized (current.items) {
                    return new ArrayList<>(current.items);
                }
            }
        }
        return null;
    }

    public void setGridWidth(int value) {
        ConfigManager.getInstance().getAppSettings().setGridItemWidth(value);
    }

    public boolean isStreamingSort(EBrowseSort sort) {
        return sort == EBrowseSort.VELTABEX || sort == EBrowseSort.TIDAL;
    }

    /**
     * Switch-bar tabs read the repository's stored code, then its default, then
     * getDefaultSwitchPosition, and fall back to ALBUM when no option matches the code. Other tabs
     * read AppSettings under getSwitchKey and update songModeSorts as a side effect.
     */
    public BrowseSwitchBar.SwitchOption getSwitchPosition(EBrowseSort sort) {
        if (sort == null) {
            return null;
        }
        if (hasSwitchBar(sort)) {
            int code = getBrowseModel().getStoredSwitch(sort);
            if (code == -1) {
                code = getBrowseModel().getDefaultSwitch(sort);
            }
            BrowseSwitchBar.SwitchOption option = BrowseSwitchBar.SwitchOption.fromCode(code == -1 ? getDefaultSwitchPosition(sort) : code);
            return option == null ? BrowseSwitchBar.SwitchOption.ALBUM : option;
        }
        BrowseSwitchBar.SwitchOption option = BrowseSwitchBar.SwitchOption.fromCode(
                ConfigManager.getInstance().getAppSettings().getInt(getSwitchKey(sort), getDefaultSwitchPosition(sort)));
        updateSwitchPosition(sort, option);
        return option;
    }

    /**
     * Posts at most one clear at a time, a second after the first call.
     */
    public final void scheduleClearScroll() {
        if (clearRunnable == null) {
            clearRunnable = () -> clearPendingScroll();
            mainHandler.postDelayed(clearRunnable, 1000L);
        }
    }

    /**
     * Shows the pending sort if one is set, else currentSort when showSortKey is on, else nothing.
     */
    public final void postSortKey() {
        EBrowseSort sort = pendingSort;
        if (sort == null && !showSortKey) {
            sortKeyLive.postValue(null);
        } else if (sort != null) {
            sortKeyLive.postValue(sort);
        } else {
            sortKeyLive.postValue(currentSort);
        }
    }

    /**
     * Track levels of switch-bar tabs default to HEADER, or to SONG for grouped album levels of
     * VELTABEX and TIDAL; -1 means no default, which getSwitchPosition and the settings readers
     * handle.
     */
    public final int getDefaultSwitchPosition(EBrowseSort sort) {
        BrowseRepository model = getBrowseModel();
        if (model.isSwitchSort(sort) && model.isTrackMode(sort)) {
            if (sort == EBrowseSort.VELTABEX && trackGrouping && getBrowseModel().getVeltabexCurrent() instanceof AlbumRecord) {
                return BrowseSwitchBar.SwitchOption.SONG.getCode();
            }
            if (sort == EBrowseSort.TIDAL && trackGrouping && getBrowseModel().getTidalCurrent() instanceof AlbumListRequest) {
                return BrowseSwitchBar.SwitchOption.SONG.getCode();
            }
            return BrowseSwitchBar.SwitchOption.HEADER.getCode();
        }
        return -1;
    }

    public void setShowSortKey(boolean show) {
        this.showSortKey = show;
        postSortKey();
        AppStateViewModel.getInstance().sortKeyVisible.postValue(show);
    }

    /**
     * Chooses the mode of the current tab: Search for the streaming tabs and for UPnP with server
     * search on, otherwise Filter or Find from the setting; INPUT and SPOTIFY get none. Search and
     * Filter drop any waiting Find. The repository then applies the mode, checking Find matches
     * and posting enabledLive through the hooks.
     */
    public void refreshSearchMode() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int mode = settings.getSearchMode();
        boolean serverSearch = settings.getServerSearchOnOff();
        getHistory().setStrictMatch(mode == SearchAction.FILTER.getCode());
        EBrowseSort sort = currentSort;
        if (sort != EBrowseSort.INPUT && sort != EBrowseSort.SPOTIFY) {
            if (sort == EBrowseSort.UPNP && serverSearch || sort == EBrowseSort.TIDAL || sort == EBrowseSort.VELTABEX) {
                searchMode = SearchMode.Search;
                pendingFind = null;
            } else if (mode == SearchAction.FILTER.getCode()) {
                searchMode = SearchMode.Filter;
                pendingFind = null;
            } else {
                searchMode = SearchMode.Find;
            }
        } else {
            searchMode = null;
        }
        searchModeLive.postValue(searchMode);
        getBrowseModel().applyModeChange(sort, searchMode, () -> matchesCurrentFind(sort),
                found -> postEnabledInverse(found), () -> newLoadCallback());
    }

    /**
     * Options of the switch bar for a tab; grouped album levels of the streaming tabs get a single
     * SONG option, and null means the tab shows no switch bar. Rereads trackGrouping as a side
     * effect.
     */
    public List<BrowseSwitchBar.SwitchOption> getSwitchOptions(EBrowseSort sort) {
        trackGrouping = ConfigManager.getInstance().getAppSettings().getTrackGroupingMode();
        if (sort != null) {
            switch (sort) {
                case UPNP:
                case RADIO:
                    return Arrays.asList(BrowseSwitchBar.SwitchOption.ALBUM, BrowseSwitchBar.SwitchOption.HEADER);
                case TIDAL:
                    if (trackGrouping && getBrowseModel().isTrackMode(EBrowseSort.TIDAL)
                            && getBrowseModel().getTidalCurrent() instanceof AlbumListRequest) {
                        return Collections.singletonList(BrowseSwitchBar.SwitchOption.SONG);
                    }
                    return Arrays.asList(BrowseSwitchBar.SwitchOption.ALBUM, BrowseSwitchBar.SwitchOption.HEADER);
                case VELTABEX:
                    if (trackGrouping && getBrowseModel().isTrackMode(EBrowseSort.VELTABEX)
                            && getBrowseModel().getVeltabexCurrent() instanceof AlbumRecord) {
                        return Collections.singletonList(BrowseSwitchBar.SwitchOption.SONG);
                    }
                    return Arrays.asList(BrowseSwitchBar.SwitchOption.ALBUM, BrowseSwitchBar.SwitchOption.HEADER);
                case INPUT:
                    return Collections.singletonList(BrowseSwitchBar.SwitchOption.ALBUM);
                case SONG:
                    return Arrays.asList(BrowseSwitchBar.SwitchOption.SONG, BrowseSwitchBar.SwitchOption.HEADER);
                case UNSORTED:
                case LOADING:
                case SPOTIFY:
                    return null;
                default:
                    return Arrays.asList(BrowseSwitchBar.SwitchOption.ALBUM, BrowseSwitchBar.SwitchOption.SONG,
                            BrowseSwitchBar.SwitchOption.HEADER);
            }
        }
        return null;
    }

    public void setBrowseCallback(Builder<MediaItem> callback) {
        browseRef = new WeakReference<>(callback);
    }

    /**
     * Reselects a newly enabled tab only when it was this server's last saved sort.
     */
    public final void restoreLastSort(EBrowseSort sort) {
        String uuid = serverUuid;
        EBrowseSort serverLastSort = ConfigManager.getInstance().getAppSettings().getServerLastSort(uuid);
        if (sort != null && sort == serverLastSort) {
            selectSort(sort, false);
        }
    }

    /**
     * Example: for a sort whose value is 3, with a single option on a switch-bar tab in track
     * mode, the key is "BROWSE_SWITCH_POS sort:3(single)(track)"; a library tab with three options
     * gets "BROWSE_SWITCH_POS sort:3".
     */
    public final String getSwitchKey(EBrowseSort sort) {
        String key = "BROWSE_SWITCH_POS sort:" + sort.getValue();
        BrowseRepository model = getBrowseModel();
        List<BrowseSwitchBar.SwitchOption> options = getSwitchOptions(sort);
        if (options != null && options.size() == 1) {
            key = key + "(single)";
        }
        return model.isSwitchSort(sort) && model.isTrackMode(sort) ? key + "(track)" : key;
    }

    /**
     * Returns true when the sort becomes pending; for the sort already pending it only reports
     * whether the position is the same, and changes nothing.
     */
    public boolean setPendingSort(EBrowseSort sort, int position) {
        EBrowseSort current = pendingSort;
        if (current != null && current == sort) {
            return position == pendingSortPos;
        }
        pendingSort = sort;
        pendingSortPos = position;
        postSortKey();
        return true;
    }

    /**
     * Leaves a tab that became unavailable: the previous tab if enabled and available, else ALBUM,
     * else null, which selectSortInternal resolves further.
     */
    public void fallbackSort() {
        EBrowseSort sort = currentSort;
        if (sort != null && !isSortAvailable(sort)) {
            if (activeSorts.contains(previousSort) && isSortAvailable(previousSort)) {
                selectSort(previousSort, false);
            } else if (activeSorts.contains(EBrowseSort.ALBUM)) {
                selectSort(EBrowseSort.ALBUM, false);
            } else {
                selectSort(null, false);
            }
        }
    }

    public final ResultCallback<ItemParams> getTidalItemCallback() {
        if (tidalItemCallback == null) {
            tidalItemCallback = item -> onTidalItem(item);
        }
        return tidalItemCallback;
    }

    /**
     * Describes the item's playable kind and the visible range first..last in a SelectionState
     * posted to importMode; nothing is posted when the kind cannot be determined, and INPUT
     * without an available input returns outright.
     */
    public void postDefaultAction(EBrowseSort sort, int position, MediaItem item, int first, int last) {
        AppStateViewModel.SelectionState state = new AppStateViewModel.SelectionState();
        state.startIndex = first;
        state.endIndex = last;
        state.item = item;
        if (sort == null) {
            return;
        }
        boolean post = true;
        switch (sort) {
            case UPNP:
                state.query = serverUuid;
                if (item != null) {
                    UpnpClass upnpClass = UpnpClass.fromObjectClass(item.extra);
                    if (upnpClass == UpnpClass.AUDIO_ITEM) {
                        state.service = MediaType.UPNP_SONG;
                    } else if (upnpClass == UpnpClass.AUDIO_ALBUM) {
                        state.service = MediaType.UPNP_ALBUM;
                    } else {
                        state.service = MediaType.UPNP_CONTAINER;
                    }
                } else {
                    post = false;
                }
                break;
            case TIDAL:
                if (item instanceof Album2) {
                    state.service = MediaType.TIDAL_SONG;
                } else if (MediaLoader.getInstance().isTrackList(item) || MediaLoader.getInstance().isArtistRoot(item)) {
                    state.service = MediaType.TIDAL_CONTAINER;
                } else {
                    post = false;
                }
                break;
            case VELTABEX:
                if (item instanceof AlbumRequest) {
                    state.service = MediaType.VELTABEX_SONG;
                } else if (BrowseManager.getInstance().isPlayableItem(item) || BrowseManager.getInstance().isBrowsable(item)) {
                    state.service = MediaType.VELTABEX_CONTAINER;
                } else {
                    post = false;
                }
                break;
            case INPUT:
                if (PlayerController.getInstance().isInputAvailable()) {
                    state.service = MediaType.INPUT;
                    break;
                }
                return;
            case RADIO:
                state.service = MediaType.RADIO;
                break;
            default:
                post = false;
                // Library tabs: a group counts only when it is in the shown list, loaded and not a
                // SONG group; a loaded track counts as a song.
                if (supportedSorts.contains(sort)) {
                    if (item instanceof PlaylistItem) {
                        ItemBatch current = currentList;
                        if (current != null) {
                            synchronized (current.items) {
                                if (currentList.items.contains(item) && ((BrowsableItem) item).loaded
                                        && ((PlaylistItem) item).sort != EBrowseSort.SONG) {
                                    state.service = MediaType.ALBUM;
                                    post = true;
                                }
                            }
                        }
                    } else if (item instanceof BrowsableItem && ((BrowsableItem) item).loaded) {
                        state.service = MediaType.SONG;
                        post = true;
                    }
                }
                break;
        }
        if (post) {
            AppStateViewModel.getInstance().importMode.postValue(state);
        }
    }

    /**
     * Returns true only when the sort was not enabled before; disabling always returns false. The
     * list is posted in every case.
     */
    public final boolean setSortEnabled(EBrowseSort sort, boolean enabled) {
        boolean added;
        if (enabled) {
            if (!activeSorts.contains(sort)) {
                activeSorts.add(sort);
                added = true;
            } else {
                added = false;
            }
        } else {
            activeSorts.remove(sort);
            added = false;
        }
        sortListLive.postValue(activeSorts);
        return added;
    }

    /**
     * While the database is processed or double-checked, library and UPnP tabs resolve to LOADING;
     * other sorts pass through unchanged.
     */
    public EBrowseSort resolveLoading(EBrowseSort sort) {
        if (sort != null && (supportedSorts.contains(sort) || sort == EBrowseSort.UPNP)) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            if (settings.isServerDBProcessing() || settings.isDoubleCheckingDB(serverUuid)) {
                sort = EBrowseSort.LOADING;
            }
        }
        return sort;
    }

    public final IntCallback getTidalOrderCallback() {
        if (tidalOrderCallback == null) {
            tidalOrderCallback = result -> refreshTidalOrder(result);
        }
        return tidalOrderCallback;
    }

    /**
     * Strict matching is on only for a non-empty local UPnP filter, that is Filter mode with
     * server search off.
     */
    public final void updateServerFilter(EBrowseSort sort, String text) {
        boolean active = sort == EBrowseSort.UPNP && !TextUtils.isEmpty(text) && searchMode == SearchMode.Filter
                && !ConfigManager.getInstance().getAppSettings().getServerSearchOnOff();
        getHistory().setStrictMatch(active);
    }

    /**
     * The flag is not used; the tabs are recomputed from the settings.
     */
    public void onGroupingChanged(boolean grouping) {
        refreshDbState();
    }

    public void clearHistory() {
        getHistory().resetHistory();
    }

    /**
     * Applies history entries produced by action until one takes effect. Each build consumes an
     * entry, so entries that cannot be applied (disabled tab, vanished container, position out of
     * range, nothing to change) are skipped by building again. An entry for another tab switches
     * tab and stays pending in history; one for the current tab restores its level, position,
     * switch option or search text. Returns whether anything was applied.
     */
    public final boolean navigate(Builder<BrowseItem> action) {
        if (action == null) {
            return false;
        }
        // Saved first so restoreState can undo entries consumed by skipped builds.
        getHistory().saveState();
        BrowseItem item = action.build();
        EBrowseSort sort = currentSort;
        boolean handled = false;
        while (item != null && !handled) {
            // resolveLoading turns a busy library tab into LOADING, so entries recorded for such
            // tabs are handled as belonging to another tab.
            if (sort != resolveLoading(item.sort)) {
                // The entry belongs to another sort: switch to it
                EBrowseSort target = item.sort;
                // A LOADING entry is restored as the UPnP tab; if that tab is already shown the
                // entry is skipped.
                if (target == EBrowseSort.LOADING) {
                    target = EBrowseSort.UPNP;
                    if (sort == target) {
                        item = action.build();
                        continue;
                    }
                }
                boolean blocked;
                if (target == EBrowseSort.SPOTIFY) {
                    try {
                        Builder<Boolean> callback = spotifyCallback;
                        blocked = callback == null || callback.build() == Boolean.TRUE;
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                        blocked = true;
                    }
                } else {
                    blocked = false;
                }
                if (blocked || !activeSorts.contains(target) || !isSortAvailable(target)) {
                    item = action.build();
                    continue;
                }
                // The target tab's levels are positioned without a callback; the tab switch that
                // follows loads the list.
                switch (item.sort) {
                    case UPNP: {
                        boolean opened = false;
                        // UPnP entries whose container is gone are skipped until one opens or an
                        // entry of another tab comes up.
                        while (!opened && item != null && item.sort == EBrowseSort.UPNP) {
                            if (item.source == null) {
                                opened = getBrowseModel().selectUpnpPosition(item.position, null);
                            } else if (getBrowseModel().hasUpnpContainer(item.source)) {
                                opened = getBrowseModel().selectUpnpGroup(item.position, item.items, null);
                            }
                            if (!opened) {
                                item = action.build();
                            }
                        }
                        break;
                    }
                    case TIDAL:
                        getBrowseModel().selectTidalPosition(item.position, item.items, null);
                        break;
                    case VELTABEX:
                        getBrowseModel().selectVeltabexPosition(item.position, item.items, null);
                        break;
                    default:
                        break;
                }
                if (item != null) {
                    // In Filter mode, the entry's search text is applied to the target tab first
                    // unless the tab's text already matches it.
                    if (ConfigManager.getInstance().getAppSettings().getSearchMode() == SearchAction.FILTER.getCode()
                            && !hasSwitchBar(target) && !item.matchesSearch(getSearchText(target))) {
                        String text = item.getSearchText();
                        getBrowseModel().applySearchText(target, text);
                    }
                    getHistory().setPendingItem(item);
                }
                selectSort(target, true);
            } else {
                // Same tab but another level path: select the entry's level with a fresh callback;
                // on success handled is already true, so the continue ends the loop.
                if (hasSwitchBar(sort) && !getBrowseModel().isCurrentLevel(item.sort, item.items)) {
                    switch (item.sort) {
                        case UPNP:
                            if (item.source == null && (!getBrowseModel().isUpnpAtRoot() || item.position != 0)
                                    || getBrowseModel().hasUpnpContainer(item.source)) {
                                if (item.source != null) {
                                    handled = getBrowseModel().selectUpnpGroup(item.position, item.items, newLoadCallback());
                                    break;
                                }
                                handled = getBrowseModel().selectUpnpPosition(item.position, newLoadCallback());
                            }
                            break;
                        case TIDAL:
                            handled = getBrowseModel().selectTidalPosition(item.position, item.items, newLoadCallback());
                            break;
                        case VELTABEX:
                            handled = getBrowseModel().selectVeltabexPosition(item.position, item.items, newLoadCallback());
                            break;
                        default:
                            break;
                    }
                    if (!handled) {
                        item = action.build();
                        continue;
                    }
                    loadingLive.postValue(Boolean.TRUE);
                    clearSelection(item.sort);
                    continue;
                }
                // Same path, different position: a position outside this tab's levels but inside
                // the entry's own is selected from the entry's levels; otherwise the level item at
                // that position is opened.
                if (hasSwitchBar(sort) && getSortIndex(sort) != item.position) {
                    ArrayList<MediaItem> items = getSortItems(sort);
                    int position = item.position;
                    if (position < 0 || position >= items.size()) {
                        if (item.position >= 0 && item.position < item.items.size()) {
                            switch (item.sort) {
                                case UPNP:
                                    if (item.source != null && !getBrowseModel().hasUpnpContainer(item.source)) {
                                        break;
                                    }
                                    handled = getBrowseModel().selectUpnpGroup(item.position, item.items, newLoadCallback());
                                    break;
                                case TIDAL:
                                    handled = getBrowseModel().selectTidalPosition(item.position, item.items, newLoadCallback());
                                    break;
                                case VELTABEX:
                                    handled = getBrowseModel().selectVeltabexPosition(item.position, item.items, newLoadCallback());
                                    break;
                                default:
                                    break;
                            }
                            if (!handled) {
                                item = action.build();
                                continue;
                            }
                            loadingLive.postValue(Boolean.TRUE);
                            clearSelection(item.sort);
                            continue;
                        }
                        item = action.build();
                        continue;
                    }
                    if (sort == EBrowseSort.UPNP && item.source != null && !getBrowseModel().hasUpnpContainer(item.source)) {
                        item = action.build();
                        continue;
                    }
                    openSortItem(sort, items.get(item.position));
                } else {
                    // Same position: restore the entry's switch option if it differs, else in
                    // Filter mode restore its search text; entries that would change nothing are
                    // skipped.
                    BrowseSwitchBar.SwitchOption stored = getSwitchPosition(sort);
                    BrowseSwitchBar.SwitchOption requested = item.switchTab;
                    if (stored != requested && requested != null) {
                        getHistory().setPendingItem(item);
                        applySwitchSelection(item.switchTab);
                    } else {
                        if (searchMode != SearchMode.Filter || hasSwitchBar(sort) || item.matchesSearch(getSearchText(sort))) {
                            item = action.build();
                            continue;
                        }
                        enabledLive.postValue(Boolean.FALSE);
                        String text = item.getSearchText();
                        getHistory().addSearchEntry(text);
                        titleLive.postValue(text);
                    }
                }
            }
            handled = true;
        }
        // The buttons show the history as it stands, whether or not anything was applied.
        if (!handled) {
            getHistory().restoreState();
        }
        getHistory().notifyListeners();
        return handled;
    }

    /**
     * Saves the current tab as the server's last sort, skipping null, UNSORTED and an unchanged
     * value.
     */
    public void saveCurrentSort() {
        String uuid = serverUuid;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        EBrowseSort serverLastSort = settings.getServerLastSort(uuid);
        EBrowseSort sort = currentSort;
        if (sort != null && sort != EBrowseSort.UNSORTED && sort != serverLastSort) {
            settings.setServerLastSort(uuid, sort);
        }
    }

    /**
     * UPnP asks canUpnpGoUp; library tabs never go up.
     */
    public boolean canGoUp(EBrowseSort sort) {
        if (sort == EBrowseSort.VELTABEX) {
            return !getBrowseModel().isVeltabexAtRoot();
        }
        if (sort == EBrowseSort.TIDAL) {
            return !getBrowseModel().isTidalAtRoot();
        }
        if (sort == EBrowseSort.UPNP) {
            return getBrowseModel().canUpnpGoUp();
        }
        return false;
    }

    /**
     * Lists are cleared in place, so lists handed out by getSelectionList stay the ones in the
     * map.
     */
    public void clearSelections() {
        for (Map.Entry<EBrowseSort, ArrayList<String>> entry : selections.entrySet()) {
            ArrayList<String> value = entry.getValue();
            if (value != null) {
                value.clear();
            }
        }
        selectionLive.postValue(selections);
    }

    /**
     * The position is not used; if the current tab was an artist tab and the recompute removed it,
     * the next null selection picks the remaining artist tab.
     */
    public void onSortsChanged(int position) {
        EBrowseSort sort = currentSort;
        boolean artistSort = sort == EBrowseSort.ALBUM_ARTIST || sort == EBrowseSort.ARTIST;
        refreshDbState();
        if (artistSort && !activeSorts.contains(sort)) {
            pendingSortReset = true;
        }
    }

    public boolean isTrackGroupingChanged(boolean grouping) {
        return isStreamingSort(currentSort) && trackGrouping != grouping;
    }

    /**
     * A UPnP list is selectable when it is a known server filter result; otherwise only library
     * tabs are.
     */
    public boolean isSelectable(EBrowseSort sort) {
        if (sort == EBrowseSort.UPNP && searchMode == SearchMode.Filter) {
            ItemBatch list = currentList;
            if (list != null && list.sort == EBrowseSort.UPNP && !TextUtils.isEmpty(list.token)
                    && getBrowseModel().hasKnownToken(list.token)) {
                return true;
            }
        }
        return supportedSorts.contains(sort);
    }

    public final void cancelClearScroll() {
        Runnable runnable = clearRunnable;
        if (runnable != null) {
            cancelPending(runnable);
            clearRunnable = null;
        }
    }

    /**
     * Back press: absorbed while history holds a pending item; a local UPnP filter with text is
     * cleared first through an empty search entry; otherwise history steps back, and a failed step
     * updates the back state. Returns whether the press was used.
     */
    public boolean handleBack() {
        if (getHistory().hasPendingItem()) {
            return true;
        }
        EBrowseSort sort = currentSort;
        if (sort == EBrowseSort.UPNP && searchMode == SearchMode.Filter
                && !ConfigManager.getInstance().getAppSettings().getServerSearchOnOff()
                && !TextUtils.isEmpty(getBrowseModel().getSearchText(EBrowseSort.UPNP))) {
            getHistory().addSearchEntry("");
            titleLive.postValue("");
            return true;
        }
        boolean handled = navigate(() -> buildPrevSwitchAction());
        if (!handled) {
            getHistory().updateBackState();
        }
        return handled;
    }

    public void resetSortState(EBrowseSort sort) {
        if (sort == EBrowseSort.UPNP) {
            getBrowseModel().setUpnpFilter(null);
        }
    }

    public boolean isGroupedSort() {
        return currentSort != EBrowseSort.SONG;
    }

    /**
     * The map is posted even when the tab had no list.
     */
    public void clearSelection(EBrowseSort sort) {
        ArrayList<String> list = selections.get(sort);
        if (list != null) {
            list.clear();
        }
        selectionLive.postValue(selections);
    }

    public boolean isPartiallyLoaded(EBrowseSort sort) {
        return getBrowseModel().isPartiallyLoaded(sort);
    }

    /**
     * Reloads RADIO only while it is showing, with the current search mode and a fresh request id.
     */
    public void refreshRadio() {
        EBrowseSort sort = currentSort;
        if (sort == EBrowseSort.RADIO) {
            getBrowseModel().loadRadio(EBrowseSort.RADIO, searchMode, newLoadCallback(), false);
        }
    }

    /**
     * Debounce: each call moves the reload to two seconds after the latest call.
     */
    public void scheduleRefresh() {
        cancelPending(reloadRunnable);
        mainHandler.postDelayed(reloadRunnable, 2000L);
    }

    public final void resetCurrentSelection() {
        getSelectionList(currentSort).clear();
        selectionLive.postValue(selections);
    }

    public void cancelRefresh() {
        cancelPending(reloadRunnable);
    }

    /**
     * Prepares adding a track or album to a playlist of its service. When the shown level is
     * itself a playlist, its id (a Long for VELTABEX) or uuid (a String for TIDAL) travels as
     * payload; the target is posted once the user's playlists are known, loading them first when
     * needed. importMode is cleared.
     */
    public void addToPlaylist(MediaItem item) {
        boolean veltabexTrack = item instanceof AlbumRequest;
        if (veltabexTrack || item instanceof AlbumRecord) {
            Long playlistId = null;
            if (veltabexTrack) {
                MediaItem current = getBrowseModel().getVeltabexCurrent();
                if (current instanceof PlaylistRequest) {
                    playlistId = ((PlaylistRequest) current).playlistId;
                }
            }
            AppStateViewModel.SortedItem target = new AppStateViewModel.SortedItem();
            target.item = item;
            target.payload = playlistId;
            target.sort = EBrowseSort.VELTABEX;
            if (BrowseManager.getInstance().getCurrentItems() == null) {
                BrowseManager.getInstance().loadUserPlaylists(list -> onVeltabexPlaylistsLoaded(target, list));
            } else {
                AppStateViewModel.getInstance().currentRenderer.postValue(target);
            }
            AppStateViewModel.getInstance().importMode.postValue(null);
        } else {
            boolean tidalTrack = item instanceof Album2;
            if (tidalTrack || item instanceof AlbumListRequest) {
                String playlistUuid = null;
                if (tidalTrack) {
                    MediaItem current = getBrowseModel().getTidalCurrent();
                    if (current instanceof PlaylistFilterRequest) {
                        playlistUuid = ((PlaylistFilterRequest) current).playlistUuid;
                    }
                }
                AppStateViewModel.SortedItem target = new AppStateViewModel.SortedItem();
                target.item = item;
                target.payload = playlistUuid;
                target.sort = EBrowseSort.TIDAL;
                if (MediaLoader.getInstance().getItems() == null) {
                    MediaLoader.getInstance().addItemsListener(list -> onTidalPlaylistsLoaded(target, list));
                } else {
                    AppStateViewModel.getInstance().currentRenderer.postValue(target);
                }
                AppStateViewModel.getInstance().importMode.postValue(null);
            }
        }
    }

    /**
     * TIDAL and VELTABEX stay available while ready, recently refreshed, or while their login
     * prompt or error is up; null and every other sort count as available.
     */
    public final boolean isSortAvailable(EBrowseSort sort) {
        if (sort == null) {
            return true;
        }
        switch (sort) {
            case TIDAL:
                return MediaLoader.isRendererReady() || MediaLoader.isRecentlyRefreshed()
                        || AppStateViewModel.getInstance().showTidalLogin.getValue() == Boolean.TRUE
                        || AppStateViewModel.getInstance().tidalLoginError.getValue() != null;
            case VELTABEX:
                return BrowseManager.hasToken() || BrowseManager.isRecentRequest()
                        || AppStateViewModel.getInstance().hasSelection.getValue() == Boolean.TRUE;
            default:
                return true;
        }
    }

    public void clearBrowse() {
        getBrowseModel().clearCache();
    }

    /**
     * Registers this model's callbacks with the repository, the history and both streaming
     * singletons, each from a lazy getter so the same instances are used. With no server known,
     * the last one is restored after four seconds.
     */
    public void initBrowse() {
        getBrowseModel().setSortCallback(getSortCallback());
        getHistory().setBackListener(value -> postToggle(value));
        getHistory().setForwardListener(value -> postProgress(value));
        BrowseManager.getInstance().addUpdateListener(getVeltabexItemCallback());
        BrowseManager.getInstance().addCountListener(getVeltabexOrderCallback());
        BrowseManager.getInstance().setProgressListener(pair -> postGridSize(pair));
        MediaLoader.addResultListener(getTidalItemCallback());
        MediaLoader.addProgressListener(getTidalOrderCallback());
        if (TextUtils.isEmpty(serverUuid)) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            if (TextUtils.isEmpty(settings.currentServerUUID.getValue())) {
                mainHandler.postDelayed(() -> restoreLastServer(settings), 4000L);
            }
        }
    }

    /**
     * The target's type selects the service: a Long playlist id for Veltabex, a String playlist uuid
     * for Tidal.
     */
    public void addToPlaylistTarget(MediaItem item, Object target) {
        if (target instanceof Long) {
            long playlistId = (Long) target;
            if (item instanceof AlbumRequest) {
                BrowseManager.getInstance().addTrackToPlaylist(playlistId, (AlbumRequest) item);
            } else if (item instanceof AlbumRecord) {
                BrowseManager.getInstance().loadAlbumTracks(playlistId, (AlbumRecord) item);
            }
        } else if (target instanceof String) {
            String playlistUuid = (String) target;
            if (item instanceof Album2) {
                MediaLoader.getInstance().queueAlbum(playlistUuid, (Album2) item);
            } else if (item instanceof AlbumListRequest) {
                MediaLoader.getInstance().queueRequest(playlistUuid, (AlbumListRequest) item);
            }
        }
    }

    /**
     * Removes the debounced find, if any, and marks none pending.
     */
    public final void cancelFindTask() {
        Runnable runnable = findRunnable;
        if (runnable != null) {
            cancelPending(runnable);
            findRunnable = null;
        }
    }

    public void clearSort() {
        pendingSort = null;
        postSortKey();
    }

    /**
     * False with no tabs. A remembered lastSort missing from the tabs still counts when covered:
     * LOADING by UPNP, and each artist tab by the other.
     */
    public boolean hasActiveSorts() {
        if (activeSorts.isEmpty()) {
            return false;
        }
        EBrowseSort last = this.lastSort;
        if (last != null && !activeSorts.contains(last)) {
            if (this.lastSort == EBrowseSort.LOADING && activeSorts.contains(EBrowseSort.UPNP)) {
                return true;
            }
            if (this.lastSort == EBrowseSort.ALBUM_ARTIST && activeSorts.contains(EBrowseSort.ARTIST)) {
                return true;
            }
            return this.lastSort == EBrowseSort.ARTIST && activeSorts.contains(EBrowseSort.ALBUM_ARTIST);
        }
        return true;
    }

    /**
     * Searches on a new thread from the stored match position; results reach the UI through posted
     * LiveData. searchFinished is posted even when nothing is searched.
     */
    public void findNext() {
        EBrowseSort sort = currentSort;
        SearchMode mode = this.searchMode;
        if (isSortSearchableList(sort) && mode == SearchMode.Find) {
            String text = getBrowseModel().getSearchText(sort);
            int position = getBrowseModel().getSearchIndex(sort);
            if (!TextUtils.isEmpty(text)) {
                new Thread(() -> findForward(sort, mode, text, position)).start();
            }
        }
        AppStateViewModel.getInstance().searchFinished.postValue(Boolean.TRUE);
    }

    /**
     * Stores the chosen option, in the repository for switch-bar tabs and in AppSettings under
     * getSwitchKey otherwise, drops the library selection when the option changed, targets the
     * item in view for the reloaded list and shows loading.
     */
    public void applySwitchSelection(BrowseSwitchBar.SwitchOption option) {
        EBrowseSort sort = currentSort;
        if (sort == null) {
            return;
        }
        int oldCode;
        if (hasSwitchBar(sort)) {
            oldCode = getBrowseModel().getStoredSwitch(sort);
            getBrowseModel().setStoredSwitch(sort, option.getCode());
        } else {
            BaseSettings settings = ConfigManager.getInstance().getAppSettings();
            String key = getSwitchKey(sort);
            oldCode = settings.getInt(key, getDefaultSwitchPosition(sort));
            settings.setInt(key, option.getCode());
            updateSwitchPosition(sort, option);
        }
        if (oldCode != option.getCode() && supportedSorts.contains(sort)) {
            clearSelection(sort);
        }
        Builder<MediaItem> callback = browseRef.get();
        if (callback != null) {
            pendingItem = callback.build();
        }
        loadingLive.postValue(Boolean.TRUE);
    }

    /**
     * Clears the pending indicator only for the same sort and position.
     */
    public void onSortKeyCleared(EBrowseSort sort, int position) {
        if (pendingSort == sort && pendingSortPos == position) {
            pendingSort = null;
            postSortKey();
        }
    }

    /**
     * Reports whether position is the scroll target and, if so, schedules clearing it a second
     * later.
     */
    public boolean isGridPosition(int position) {
        Integer value = scrollLive.getValue();
        if (value != null && value.intValue() == position) {
            scheduleClearScroll();
            return true;
        }
        return false;
    }

    public void findPrevious() {
        EBrowseSort sort = currentSort;
        SearchMode mode = this.searchMode;
        if (isSortSearchableList(sort) && mode == SearchMode.Find) {
            String text = getBrowseModel().getSearchText(sort);
            int position = getBrowseModel().getSearchIndex(sort);
            if (!TextUtils.isEmpty(text)) {
                new Thread(() -> findBackward(sort, mode, text, position)).start();
            }
        }
        AppStateViewModel.getInstance().searchFinished.postValue(Boolean.TRUE);
    }

    /**
     * Forward counterpart of handleBack; a failed step locks forward navigation in history.
     */
    public boolean navigateForward() {
        if (getHistory().hasPendingItem()) {
            return true;
        }
        boolean handled = navigate(() -> buildNextSwitchAction());
        if (!handled) {
            getHistory().lockForward();
        }
        return handled;
    }

    public void setVeltabexEnabled(boolean enabled) {
        EBrowseSort sort = EBrowseSort.VELTABEX;
        if (setSortEnabled(sort, enabled)) {
            restoreLastSort(sort);
        }
    }

    /**
     * Same pattern as isGridPosition for the highlighted item.
     */
    public boolean isCurrentItem(MediaItem item) {
        MediaItem current = focusLive.getValue();
        if (current != null && current.equals(item)) {
            scheduleClearScroll();
            return true;
        }
        return false;
    }

    /**
     * Steps one level up on a streaming or UPnP tab with a fresh callback and records the new
     * level in history. Example: at index 2 it selects index 1; at index 0 nothing moves. History
     * is marked dirty either way.
     */
    public boolean navigateUp() {
        getHistory().saveState();
        BrowseRepository model = getBrowseModel();
        EBrowseSort sort = currentSort;
        boolean handled = false;
        if (sort == EBrowseSort.VELTABEX) {
            int index = model.getVeltabexIndex();
            if (index > 0) {
                model.setVeltabexPosition(index - 1, newLoadCallback());
                loadingLive.postValue(Boolean.TRUE);
                clearSelection(EBrowseSort.VELTABEX);
                handled = true;
            }
        } else if (sort == EBrowseSort.TIDAL) {
            int index = model.getTidalIndex();
            if (index > 0) {
                model.setTidalPosition(index - 1, newLoadCallback());
                loadingLive.postValue(Boolean.TRUE);
                clearSelection(EBrowseSort.TIDAL);
                handled = true;
            }
        } else if (sort == EBrowseSort.UPNP) {
            int index = model.getUpnpIndex();
            if (index > 0) {
                int previous = index - 1;
                if (previous >= 0) {
                    model.selectUpnpPosition(previous, newLoadCallback());
                    loadingLive.postValue(Boolean.TRUE);
                    clearSelection(EBrowseSort.UPNP);
                    handled = true;
                }
            }
        }
        if (handled) {
            // Recorded after the move, so the entry holds the new index and level item.
            getHistory().openItem(new BrowseItem(sort, getSwitchPosition(sort), getSortIndex(sort), getStoredItem(sort)), model, true);
        }
        getHistory().markDirty();
        return handled;
    }

    /**
     * Recomputes the enabled tabs from the server settings and picks a tab. Example: a processing
     * flag that was true and is now false starts a database double check, during which the library
     * tabs stay off and UPnP stays on.
     */
    public final void refreshDbState() {
        EBrowseSort sort = currentSort;
        boolean needsSelection = sort == null || !activeSorts.contains(sort);
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        Boolean upnpOnly = settings.serverIsUpnpOnly();
        boolean dbProcessing = settings.isServerDBProcessing();
        boolean doubleChecking = settings.isDoubleCheckingDB(serverUuid);
        Boolean wasProcessing = serverDbProcessing;
        boolean processingStarted;
        // Same processing state as last time: nothing has started or finished.
        if (wasProcessing != null && wasProcessing.booleanValue() == dbProcessing) {
            processingStarted = false;
        } else {
            boolean finished = serverDbProcessing == Boolean.TRUE && !dbProcessing;
            serverDbProcessing = dbProcessing;
            if (finished) {
                // Processing just ended: verify the database contents
                settings.startDoubleCheckDBData(serverUuid);
                doubleChecking = true;
            }
            processingStarted = dbProcessing;
        }
        // No server: no library tabs and no UPnP.
        if (TextUtils.isEmpty(settings.getServerUUID())) {
            activeSorts.removeAll(supportedSorts);
            setSortEnabled(EBrowseSort.UPNP, false);
        } else if (!dbProcessing && !doubleChecking) {
            // Settled database: a UPnP-only server gets just UPnP unless offline; other servers
            // get the library tabs minus the artist tab not chosen in settings, and minus composer
            // when switched off; an unknown (null) type gets nothing.
            if (upnpOnly == Boolean.TRUE) {
                activeSorts.removeAll(supportedSorts);
                setSortEnabled(EBrowseSort.UPNP, !settings.serverIsOfflineMode());
            } else if (upnpOnly == Boolean.FALSE) {
                activeSorts.removeAll(supportedSorts);
                activeSorts.addAll(supportedSorts);
                if (settings.getGroupAlbumByArtistType() == ArtistScope.ALBUM_ARTIST.getCode()) {
                    activeSorts.remove(EBrowseSort.ARTIST);
                } else {
                    activeSorts.remove(EBrowseSort.ALBUM_ARTIST);
                }
                if (!settings.getComposerTab()) {
                    activeSorts.remove(EBrowseSort.COMPOSER);
                }
                setSortEnabled(EBrowseSort.UPNP, !settings.serverIsOfflineMode());
            } else {
                activeSorts.removeAll(supportedSorts);
                setSortEnabled(EBrowseSort.UPNP, false);
            }
        } else {
            // Processing or checking: only UPnP.
            activeSorts.removeAll(supportedSorts);
            setSortEnabled(EBrowseSort.UPNP, true);
        }
        // A new choice is needed when the current tab vanished, or when the loading tab was shown
        // and the database has settled.
        boolean reselect = lastSort == EBrowseSort.LOADING && !dbProcessing && !doubleChecking || needsSelection;
        // Processing just began: show UPnP.
        if (processingStarted) {
            if (activeSorts.contains(EBrowseSort.UPNP)) {
                selectSort(EBrowseSort.UPNP, false);
            }
        } else if (!dbProcessing && !doubleChecking || !reselect) {
            if (reselect) {
                // Prefers the server's last sort, mapped between the two artist tabs when needed
                // and dropped when unavailable, then ALBUM, then UPNP, then none.
                EBrowseSort serverLastSort = settings.getServerLastSort(serverUuid);
                if (!activeSorts.contains(serverLastSort)) {
                    if (serverLastSort == EBrowseSort.ARTIST && activeSorts.contains(EBrowseSort.ALBUM_ARTIST)) {
                        serverLastSort = EBrowseSort.ALBUM_ARTIST;
                    } else if (serverLastSort == EBrowseSort.ALBUM_ARTIST && activeSorts.contains(EBrowseSort.ARTIST)) {
                        serverLastSort = EBrowseSort.ARTIST;
                    }
                }
                if (!isSortAvailable(serverLastSort)) {
                    serverLastSort = null;
                }
                if (activeSorts.contains(serverLastSort)) {
                    selectSort(serverLastSort, false);
                } else if (activeSorts.contains(EBrowseSort.ALBUM)) {
                    selectSort(EBrowseSort.ALBUM, false);
                } else if (activeSorts.contains(EBrowseSort.UPNP)) {
                    selectSort(EBrowseSort.UPNP, false);
                } else {
                    selectSort(null, false);
                }
            }
        } else {
            // Still busy and a choice is needed: UPnP.
            selectSort(EBrowseSort.UPNP, false);
        }
        // The UPnP level is forgotten once the tab is off.
        if (!activeSorts.contains(EBrowseSort.UPNP) && getBrowseModel().getUpnpCurrent() != null) {
            getBrowseModel().clearUpnpCurrent();
        }
    }

    public void setRadioEnabled(boolean enabled) {
        EBrowseSort sort = EBrowseSort.RADIO;
        if (setSortEnabled(sort, enabled)) {
            restoreLastSort(sort);
        }
    }

    /**
     * Takes the model name of the live server, or of the stored device when none is live, and
     * compares it case-insensitively with a fixed name.
     */
    public boolean isMinimServer() {
        DeviceInfo device = PlayerController.getInstance().getMediaServer();
        if (device == null) {
            device = ConfigManager.getInstance().getAppSettings().loadServerDevice(serverUuid);
        }
        if (device != null) {
            return "MinimServer".equalsIgnoreCase(device.model);
        }
        return false;
    }

    /**
     * Opens the settings flag of the shown streaming or UPnP tab; openSortItem posts false to the
     * same flag.
     */
    public void showSortSettings() {
        EBrowseSort sort = currentSort;
        if (sort != null) {
            switch (sort) {
                case UPNP:
                    AppStateViewModel.getInstance().showServerList.postValue(Boolean.TRUE);
                    break;
                case TIDAL:
                    AppStateViewModel.getInstance().isMuted.postValue(Boolean.TRUE);
                    break;
                case VELTABEX:
                    AppStateViewModel.getInstance().canPlay.postValue(Boolean.TRUE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only library tabs are tracked: ALBUM removes the tab from songModeSorts, SONG adds it once,
     * and HEADER leaves it as it is.
     */
    public final void updateSwitchPosition(EBrowseSort sort, BrowseSwitchBar.SwitchOption option) {
        if (supportedSorts.contains(sort)) {
            if (option == BrowseSwitchBar.SwitchOption.ALBUM) {
                songModeSorts.remove(sort);
            } else if (option == BrowseSwitchBar.SwitchOption.SONG && !songModeSorts.contains(sort)) {
                songModeSorts.add(sort);
            }
        }
    }

    public void setSpotifyEnabled(boolean enabled) {
        EBrowseSort sort = EBrowseSort.SPOTIFY;
        if (setSortEnabled(sort, enabled)) {
            restoreLastSort(sort);
        }
    }

    public boolean hasSwitchBar(EBrowseSort sort) {
        return getBrowseModel().isSwitchSort(sort);
    }

    public void openSpotifyStore() {
        AppStateViewModel.getInstance().setSpotifyLoginMode(AppStateViewModel.SpotifyLoginMode.GOOGLE_PLAY_SPOTIFY);
    }

    /**
     * Null becomes an empty list; INPUT is enabled only with sources, restored if it was the last
     * sort, and reloaded while showing.
     */
    public void setInputSources(ArrayList<SourceKey> sources) {
        if (sources == null) {
            sources = new ArrayList<>();
        }
        this.inputSources = sources;
        EBrowseSort sort = EBrowseSort.INPUT;
        if (setSortEnabled(sort, !sources.isEmpty())) {
            restoreLastSort(sort);
        }
        if (currentSort == sort) {
            loadSort(sort);
        }
    }

    public void setTidalEnabled(boolean enabled) {
        EBrowseSort sort = EBrowseSort.TIDAL;
        if (setSortEnabled(sort, enabled)) {
            restoreLastSort(sort);
        }
    }

    /**
     * Library tabs are offline when a server is set and it is in offline mode without remote mode.
     */
    public boolean isOfflineLibrary(EBrowseSort sort) {
        if (supportedSorts.contains(sort)) {
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            return settings.serverIsOfflineMode() && !settings.serverIsEnableRemoteMode()
                    && !TextUtils.isEmpty(settings.getServerUUID());
        }
        return false;
    }

    /**
     * Returns true without sending for an unchanged name or an input with a negative index. The
     * 47-byte limit counts bytes in the platform default charset, not characters: 16 characters of
     * 3 bytes each make 48 and are refused.
     */
    public boolean renameInput(RemoteItem input, String name) {
        String title = input.key;
        if (title != null && title.equals(name)) {
            return true;
        }
        if (input.inputIndex < 0) {
            return true;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (name.getBytes().length > 47) {
            return false;
        }
        PlayerController.getInstance().renameInput(input.inputIndex, name);
        return true;
    }

    /**
     * A changed key cancels pending delayed login prompts. The Veltabex enabled state follows the
     * player's availability, and fallbackSort leaves a sort that became unavailable.
     */
    public void setServerKey(String key) {
        if (!TextUtils.equals(this.settingsKey, key)) {
            cancelPending(tidalRunnable);
            cancelPending(veltabexRunnable);
        }
        this.settingsKey = key;
        getBrowseModel().setServerKey(key);
        boolean available = PlayerController.getInstance().isVeltabexAvailable();
        if (BrowseManager.getInstance().isEnabled() != available) {
            BrowseManager.getInstance().setEnabled(available);
            if (getBrowseModel().updateVeltabexItem(null) && currentSort == EBrowseSort.VELTABEX) {
                getBrowseModel().refreshVeltabexList(newLoadCallback());
            }
        }
        keyLive.postValue(key);
        fallbackSort();
    }

    /**
     * Double-checks the database of the selected server by loading each library sort in turn.
     * Progress is reported as the count already started: with 9 sorts, removing the first reports
     * 1. The sequence stops when the server changes or another check takes over.
     */
    public void startDoubleCheck(String uuid) {
        synchronized (lock) {
            if (uuid == null || uuid.equals(doubleCheckUuid)) {
                return;
            }
            doubleCheckUuid = uuid;
        }
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        ArrayList<EBrowseSort> allSorts = BrowseRepository.defaultSorts;
        ArrayList<EBrowseSort> pending = new ArrayList<>(allSorts);
        if (pending.size() != 0 && TextUtils.equals(settings.getServerUUID(), uuid) && TextUtils.equals(doubleCheckUuid, uuid)) {
            settings.doubleCheckDBMaxProcess = allSorts.size();
            settings.updateDoubleCheckingProgress(settings.doubleCheckDBMaxProcess - pending.size());
            // Loads each sort in turn; moves on when a load completes or after a timeout
            new Runnable() {
                // Advances early when the current sort's list completes: the pending timeout step
                // is removed and the next step runs at once.
                private void onSortChecked(ItemBatch list) {
                    if (list.complete) {
                        try {
                            mainHandler.removeCallbacks(this);
                        } catch (Exception e) {
                            Logger.error(TAG, e.toString());
                        }
                        run();
                    }
                }

                @Override
                public void run() {
                    EBrowseSort sort;
                    synchronized (lock) {
                        // Ends when every sort was started, the server changed or another uuid
                        // took over; doubleCheckUuid is released only while it still names this
                        // uuid.
                        if (pending.size() == 0 || !TextUtils.equals(settings.getServerUUID(), uuid)
                                || !TextUtils.equals(doubleCheckUuid, uuid)) {
                            settings.stopDoubleCheckDBData(uuid);
                            if (TextUtils.equals(doubleCheckUuid, uuid)) {
                                doubleCheckUuid = null;
                            }
                            return;
                        }
                        // Retries in a second while the repository is busy.
                        if (getBrowseModel().isBusy()) {
                            mainHandler.postDelayed(this, 1000L);
                            return;
                        }
                        sort = pending.get(0);
                        pending.remove(sort);
                        settings.updateDoubleCheckingProgress(settings.doubleCheckDBMaxProcess - pending.size());
                    }
                    doubleCheckCallback = list -> onSortChecked(list);
                    getBrowseModel().loadSortList(sort, null, doubleCheckCallback);
                    // Timeout: if the load has not completed within ten seconds, the next sort
                    // starts anyway.
                    mainHandler.postDelayed(this, 10000L);
                }
            }.run();
            return;
        }
        // Reached when the uuid is not the selected server: the check stops at once.
        settings.stopDoubleCheckDBData(uuid);
        if (TextUtils.equals(doubleCheckUuid, uuid)) {
            doubleCheckUuid = null;
        }
    }

    /**
     * Library tabs have no levels and always count as at root.
     */
    public boolean isAtRoot(EBrowseSort sort) {
        if (sort == EBrowseSort.VELTABEX) {
            return getBrowseModel().isVeltabexAtRoot();
        }
        if (sort == EBrowseSort.TIDAL) {
            return getBrowseModel().isTidalAtRoot();
        }
        if (sort == EBrowseSort.UPNP) {
            return getBrowseModel().isUpnpAtRoot();
        }
        return true;
    }

    /**
     * Tap handling: play-with-album is tried first; containers then queue their children, and
     * other items are dispatched by type: presets play, inputs are selected, streaming requests
     * open a level, streamable tracks are queued, groups queue their entries or switch the tab's
     * option, library tracks are queued, UPnP non-tracks open and UPnP tracks are queued.
     */
    public void onItemClick(EBrowseSort sort, int position, MediaItem item) {
        if (playWithAlbum(sort, position, item)) {
            return;
        }
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        PlayerController player = PlayerController.getInstance();
        if (item != null && item.isContainer) {
            ArrayList<MediaItem> children = getChildItems(item);
            if (children != null && !children.isEmpty()) {
                String[] ids = new String[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    ids[i] = children.get(i).name;
                }
                player.addToQueue(ids, -1, settings.getPlayNow());
            }
            return;
        }
        WeakReference<Builder<MediaItem>> ref = browseRef;
        Builder<MediaItem> builder = ref != null ? ref.get() : null;
        BrowseRepository model = getBrowseModel();
        UpnpClass upnpClass = item != null ? UpnpClass.fromObjectClass(item.extra) : null;
        if (item instanceof OffsetParams) {
            player.playPreset(((OffsetParams) item).offset);
        } else if (item instanceof RemoteItem) {
            player.selectInput(((RemoteItem) item).inputIndex);
        } else if (item instanceof VeltabexRequest) {
            model.setVeltabexPendingItem(builder != null ? builder.build() : null);
            model.loadVeltabexItem(item, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.VELTABEX);
        } else if (item instanceof AlbumRequest) {
            if (((AlbumRequest) item).streamable) {
                player.addToQueue(new String[]{item.name}, -1, settings.getPlayNow());
            }
        } else if (item instanceof ContentRequest) {
            model.setTidalPendingItem(builder != null ? builder.build() : null);
            model.loadTidalItem(item, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.TIDAL);
        } else if (item instanceof Album2) {
            if (((Album2) item).streamable) {
                player.addToQueue(new String[]{player.getItemId(item)}, -1, settings.getPlayNow());
            }
        } else if (item instanceof PlaylistItem) {
            BrowseSwitchBar.SwitchOption option = getSwitchPosition(sort);
            BrowseSwitchBar.SwitchOption target = BrowseSwitchBar.SwitchOption.SONG;
            if (option == target) {
                ArrayList<BrowsableItem> entries = ((PlaylistItem) item).getEntries();
                // Queues the group once all entries are loaded; otherwise loads the missing entry and retries
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String[] ids = new String[entries.size()];
                        boolean complete = false;
                        int i = 0;
                        while (true) {
                            if (i >= entries.size()) {
                                complete = true;
                                break;
                            }
                            BrowsableItem entry = entries.get(i);
                            if (entry == null || !entry.loaded) {
                                // The load receives this Runnable to run again when done, so the
                                // scan starts over; an entry with an empty name ends the scan
                                // without queueing.
                                getBrowseModel().queueItemLoad(entry, false, this);
                                break;
                            }
                            if (TextUtils.isEmpty(entry.name)) {
                                break;
                            }
                            ids[i] = player.toServerId(entry.name);
                            i++;
                        }
                        if (complete) {
                            player.addToQueue(ids, -1, settings.getPlayNow());
                        }
                    }
                }).start();
            } else {
                // From HEADER on a library tab that is not in song mode, the group is shown in
                // ALBUM mode and the list scrolls to it.
                if (getSwitchPosition(sort) == BrowseSwitchBar.SwitchOption.HEADER && sort != EBrowseSort.SONG
                        && !isSongModeSort(sort)) {
                    target = BrowseSwitchBar.SwitchOption.ALBUM;
                    pendingScroll = true;
                }
                String key = getSwitchKey(sort);
                if (!TextUtils.equals(key, "(single)")) {
                    settings.setInt(key, target.getCode());
                }
                updateSwitchPosition(sort, target);
                loadingLive.postValue(Boolean.TRUE);
                // The group becomes the target for the reloaded list.
                pendingItem = item;
            }
        } else if (item instanceof BrowsableItem) {
            if (((BrowsableItem) item).loaded && !TextUtils.isEmpty(item.name)) {
                player.addToQueue(new String[]{player.toServerId(item.name)}, -1, settings.getPlayNow());
            }
        } else if (upnpClass != UpnpClass.AUDIO_ITEM) {
            model.setUpnpPendingItem(builder != null ? builder.build() : null);
            model.openUpnpItem(item, newLoadCallback());
            loadingLive.postValue(Boolean.TRUE);
            clearSelection(EBrowseSort.UPNP);
        } else if (item != null && !TextUtils.isEmpty(item.name)) {
            player.addToQueue(new String[]{player.getItemId(item)}, -1, settings.getPlayNow());
        }
    }

    /**
     * The repository gets the uuid before refreshDbState picks a tab and loads it.
     */
    public void setServerUuid(String uuid) {
        serverUuid = uuid;
        getBrowseModel().setServerUuid(uuid);
        uuidLive.postValue(uuid);
        refreshDbState();
    }

    public void refreshSorts() {
        refreshDbState();
    }

    /**
     * For UPnP, back uses the same check as up; library tabs never go back.
     */
    public boolean canGoBack(EBrowseSort sort) {
        if (sort == EBrowseSort.VELTABEX) {
            return getBrowseModel().canVeltabexGoBack();
        }
        if (sort == EBrowseSort.TIDAL) {
            return getBrowseModel().canTidalGoBack();
        }
        if (sort == EBrowseSort.UPNP) {
            return getBrowseModel().canUpnpGoUp();
        }
        return false;
    }

    /**
     * With play-with-album on, a tapped track queues its whole album. FULL queues all ids and,
     * with play-now, starts at the tapped one; the other mode queues from the tapped track on.
     * Example: 10 ids and index 3 give a tail of 7. Returns false, so the normal tap runs, when no
     * album is found, an entry is unloaded or the index falls outside the ids.
     */
    public final boolean playWithAlbum(EBrowseSort sort, int position, MediaItem item) {
        PlayerController player = PlayerController.getInstance();
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        int playWithAlbum = settings.getPlayWithAlbum();
        if (item != null && playWithAlbum != TapPlayMode.TAP_PLAY_WITH_ALBUM_OFF.getCode()) {
            ItemBatch list = listLive.getValue();
            if (list != null) {
                ArrayList<MediaItem> items;
                synchronized (list.items) {
                    items = new ArrayList<>(list.items);
                }
                if (!items.isEmpty()) {
                    boolean playNow = settings.getPlayNow();
                    int[] found = new int[1];
                    String[] ids = null;
                    int index = -1;
                    boolean failed = false;
                    if (item instanceof BrowsableItem && supportedSorts.contains(sort) && sort != EBrowseSort.SONG) {
                        if (((BrowsableItem) item).loaded && !TextUtils.isEmpty(item.name)) {
                            PlaylistItem group = null;
                            // When several groups contain the track, the last one wins.
                            for (MediaItem candidate : items) {
                                if (candidate instanceof PlaylistItem && ((PlaylistItem) candidate).getEntries().contains(item)) {
                                    group = (PlaylistItem) candidate;
                                }
                            }
                            if (group != null) {
                                ids = new String[group.getEntries().size()];
                                int count = 0;
                                for (MediaItem entry : group.getEntries()) {
                                    if (entry == item) {
                                        index = count;
                                    }
                                    // Any unloaded or nameless entry fails the whole album.
                                    if (entry instanceof BrowsableItem && ((BrowsableItem) entry).loaded && entry.name != null) {
                                        ids[count] = player.toServerId(entry.name);
                                        count++;
                                        continue;
                                    }
                                    failed = true;
                                    break;
                                }
                            }
                        }
                    } else if (sort == EBrowseSort.UPNP && UpnpClass.fromObjectClass(item.extra) == UpnpClass.AUDIO_ITEM) {
                        if (getBrowseModel().getUpnpCurrent() != null) {
                            ids = collectIds(items, item, true, found);
                            index = found[0];
                        }
                    } else if (item instanceof Album2 && sort == EBrowseSort.TIDAL) {
                        if (getBrowseModel().getTidalCurrent() instanceof AlbumListRequest) {
                            ids = collectIds(items, item, false, found);
                            index = found[0];
                        }
                    } else if (item instanceof AlbumRequest && sort == EBrowseSort.VELTABEX
                            && getBrowseModel().getVeltabexCurrent() instanceof AlbumRecord) {
                        ids = collectIds(items, item, false, found);
                        index = found[0];
                    }
                    if (!failed && ids != null && index >= 0 && index < ids.length) {
                        if (playWithAlbum == TapPlayMode.TAP_PLAY_WITH_ALBUM_FULL.getCode()) {
                            if (!playNow) {
                                player.addToQueue(ids, -1, false);
                            } else {
                                player.playFrom(ids, -1, index);
                            }
                        } else {
                            int count = ids.length - index;
                            String[] tail = new String[count];
                            System.arraycopy(ids, index, tail, 0, count);
                            player.addToQueue(tail, -1, playNow);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recomputes tabs unless processing is ongoing and already known; while processing with no tab
     * it selects UPnP; otherwise it reposts the tab when lastSort no longer matches it.
     */
    public void refreshCurrentSort() {
        boolean dbProcessing = ConfigManager.getInstance().getAppSettings().isServerDBProcessing();
        if (!dbProcessing || serverDbProcessing != Boolean.TRUE) {
            refreshDbState();
        }
        if (dbProcessing && currentSort == null) {
            selectSort(EBrowseSort.UPNP, false);
        } else if (lastSort != resolveLoading(currentSort)) {
            sortLive.postValue(currentSort);
        }
    }

    /**
     * Same fallback order as fallbackSort, applied when the given tab is current, whatever its
     * availability.
     */
    public void resetSortIfCurrent(EBrowseSort sort) {
        if (currentSort == sort) {
            if (activeSorts.contains(previousSort) && isSortAvailable(previousSort)) {
                selectSort(previousSort, false);
            } else if (activeSorts.contains(EBrowseSort.ALBUM)) {
                selectSort(EBrowseSort.ALBUM, false);
            } else {
                selectSort(null, false);
            }
        }
    }

    public boolean isLibrarySort(EBrowseSort sort) {
        return sort == EBrowseSort.UPNP || supportedSorts.contains(sort);
    }

    public void toggleTabletFullScreen() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.setTabletFullScreen(!settings.getTabletFullScreen());
    }

    /**
     * Lists are reloaded only once the server type is known.
     */
    public void reloadAll() {
        refreshDbState();
        if (ConfigManager.getInstance().getAppSettings().serverIsUpnpOnly() != null) {
            getBrowseModel().reloadBrowse();
        }
    }

    public void loadItem(BrowsableItem item) {
        queueItem(item, true);
    }

    public boolean isRadioSort(EBrowseSort sort) {
        return radioSorts.contains(sort);
    }

    public void clearCurrentSelections() {
        resetCurrentSelection();
    }

    public void selectSort(EBrowseSort sort, boolean save) {
        selectSortInternal(sort, save, null);
    }

    /**
     * Queues a load only for an unloaded item with something to load from: an artistName, or a
     * group's pipeEntries; the item is posted when loaded.
     */
    public void queueItem(BrowsableItem item, boolean force) {
        if (!item.loaded && (item.artistName != null || item instanceof PlaylistItem && ((PlaylistItem) item).pipeEntries != null)) {
            getBrowseModel().queueItemLoad(item, force, () -> postLoadedItem(item));
        }
    }

    public boolean isSortSearchableList(EBrowseSort sort) {
        return supportedSorts.contains(sort);
    }

    /**
     * Sends the selected ids to the player's addNext and clears the selection; without ids nothing
     * happens. addLast, addAndPlay and replaceWithSelection follow the same pattern.
     */
    public void insertSelection() {
        String[] ids = getSelectedIds();
        if (ids != null && ids.length > 0) {
            PlayerController.getInstance().addNext(ids);
            resetCurrentSelection();
        }
    }

    /**
     * Changes the current tab. A null sort is resolved first, unavailable or disabled tabs are
     * refused, and every call that gets past those checks clears selections and recomputes the
     * search mode. save stores the choice as the server's last sort.
     */
    public void selectSortInternal(EBrowseSort sort, boolean save, Builder<Boolean> callback) {
        spotifyCallback = callback;
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        if (sort == null && pendingSortReset) {
            if (activeSorts.contains(EBrowseSort.ALBUM_ARTIST)) {
                sort = EBrowseSort.ALBUM_ARTIST;
            } else if (activeSorts.contains(EBrowseSort.ARTIST)) {
                sort = EBrowseSort.ARTIST;
            }
        }
        pendingSortReset = false;
        // Opening a streaming tab before its service is ready shows login at once if the renderer
        // wait has timed out, else after the remaining wait (at least 100 ms), replacing any
        // earlier prompt.
        if (sort == EBrowseSort.TIDAL) {
            cancelPending(tidalRunnable);
            if (!MediaLoader.isRendererReady()) {
                if (settings.isTimeOutAfterSetRenderer(AppSettings.TIDAL_INIT_TIMEOUT)) {
                    requestTidalLogin();
                } else {
                    long restTime = settings.getRestTimeAfterSetRenderer(AppSettings.TIDAL_INIT_TIMEOUT);
                    mainHandler.postDelayed(tidalRunnable, Math.max(restTime, 100L));
                }
            }
        } else if (sort == EBrowseSort.VELTABEX) {
            cancelPending(veltabexRunnable);
            if (!BrowseManager.hasToken()) {
                if (settings.isTimeOutAfterSetRenderer(AppSettings.VELTABEX_INIT_TIMEOUT)) {
                    AppStateViewModel.getInstance().hasSelection.postValue(Boolean.TRUE);
                } else {
                    long restTime = settings.getRestTimeAfterSetRenderer(AppSettings.VELTABEX_INIT_TIMEOUT);
                    mainHandler.postDelayed(veltabexRunnable, Math.max(restTime, 100L));
                }
            }
        }
        // If the callback reports SPOTIFY as blocked, its login opens instead and the current tab
        // is reposted unchanged.
        if (sort == EBrowseSort.SPOTIFY && callback != null && callback.build() == Boolean.TRUE) {
            AppStateViewModel.getInstance().setSpotifyLoginMode(AppStateViewModel.SpotifyLoginMode.SPOTIFY);
            sortLive.postValue(currentSort);
            return;
        }
        // A null sort becomes ALBUM, then UPNP, or UPNP outright while the database is busy; it
        // stays null when neither is enabled.
        if (sort == null) {
            boolean dbProcessing = settings.isServerDBProcessing();
            boolean doubleChecking = settings.isDoubleCheckingDB(serverUuid);
            if (!dbProcessing && !doubleChecking) {
                if (activeSorts.contains(EBrowseSort.ALBUM)) {
                    sort = EBrowseSort.ALBUM;
                } else if (activeSorts.contains(EBrowseSort.UPNP)) {
                    sort = EBrowseSort.UPNP;
                }
            } else {
                sort = EBrowseSort.UPNP;
            }
        }
        if (!activeSorts.contains(sort) && sort != null) {
            return;
        }
        EBrowseSort current = currentSort;
        // Reselecting the same tab still reposts while the loading tab was shown; leaving loading
        // does not overwrite previousSort.
        if (sort != current || lastSort == EBrowseSort.LOADING) {
            if (lastSort != EBrowseSort.LOADING) {
                previousSort = current;
            }
            currentSort = sort;
            sortLive.postValue(sort);
        }
        clearSelections();
        refreshSearchMode();
        if (sort != null && sort != EBrowseSort.UNSORTED && save) {
            // Saved through resolveLoading, so a library tab chosen while busy is saved as
            // LOADING.
            settings.setServerLastSort(serverUuid, resolveLoading(sort));
        }
    }

    /**
     * Ignored for other tabs. Empty text resets the search at once and restores the item in view;
     * other text runs applyFind after 500 ms, and each further change replaces the waiting task.
     */
    public void onSearchTextChanged(EBrowseSort sort, String text) {
        if (currentSort != sort) {
            return;
        }
        int id = ++requestId;
        MediaItem current = null;
        pendingFind = null;
        cancelFindTask();
        if (TextUtils.isEmpty(text)) {
            WeakReference<Builder<MediaItem>> ref = browseRef;
            Builder<MediaItem> builder = ref != null ? ref.get() : null;
            if (builder != null) {
                current = builder.build();
            }
            if (getBrowseModel().resetSearch(sort, () -> newLoadCallback())) {
                pendingItem = current;
                // The reset list also scrolls to that item in ALBUM mode when enabledLive is not
                // true.
                if (getSwitchPosition(sort) == BrowseSwitchBar.SwitchOption.ALBUM && enabledLive.getValue() != Boolean.TRUE) {
                    pendingScroll = true;
                }
            }
            enabledLive.postValue(Boolean.FALSE);
            AppStateViewModel.getInstance().searchFinished.postValue(Boolean.TRUE);
            if (!hasSwitchBar(sort) && !getHistory().consumeSearchEntry(text)) {
                getHistory().replaceCurrentQuery(sort, text);
            }
            updateServerFilter(sort, text);
        } else {
            // Debounce typing before searching
            SearchMode mode = this.searchMode;
            findRunnable = () -> applyFind(id, sort, mode, text);
            mainHandler.postDelayed(findRunnable, 500L);
        }
    }

    public void addLast() {
        String[] ids = getSelectedIds();
        if (ids != null && ids.length > 0) {
            PlayerController.getInstance().addLast(ids);
            resetCurrentSelection();
        }
    }

    /**
     * Steps one level down the recorded levels; UPnP also needs getUpnpGroupAt to be non-negative.
     * Example: index 1 of 3 levels selects 2; at the last level nothing happens.
     */
    public void navigateNext() {
        BrowseRepository model = getBrowseModel();
        EBrowseSort sort = currentSort;
        if (sort == EBrowseSort.VELTABEX) {
            int index = model.getVeltabexIndex();
            int count = model.getVeltabexItems().size();
            if (index >= 0 && ++index < count) {
                model.setVeltabexPosition(index, newLoadCallback());
                loadingLive.postValue(Boolean.TRUE);
                clearSelection(EBrowseSort.VELTABEX);
            }
        } else if (sort == EBrowseSort.TIDAL) {
            int index = model.getTidalIndex();
            int count = model.getTidalItems().size();
            if (index >= 0 && ++index < count) {
                model.setTidalPosition(index, newLoadCallback());
                loadingLive.postValue(Boolean.TRUE);
                clearSelection(EBrowseSort.TIDAL);
            }
        } else if (sort == EBrowseSort.UPNP) {
            int index = model.getUpnpIndex();
            int count = model.getUpnpItems().size();
            if (index >= 0 && ++index < count && model.getUpnpGroupAt(index) > -1) {
                model.selectUpnpPosition(index, newLoadCallback());
                loadingLive.postValue(Boolean.TRUE);
                clearSelection(EBrowseSort.UPNP);
            }
        }
    }

    public final void scrollToIndex(int index) {
        scrollLive.postValue(index);
        cancelClearScroll();
    }

    public void addAndPlay() {
        String[] ids = getSelectedIds();
        if (ids != null && ids.length > 0) {
            PlayerController.getInstance().addAndPlay(ids);
            resetCurrentSelection();
        }
    }

    public void onUpPressed() {
        navigateUp();
    }

    public final void postSelectedItem(MediaItem item) {
        focusLive.postValue(item);
        cancelClearScroll();
    }

    /**
     * With confirmation on, replacing asks first unless no replace is under way and the queue is
     * empty; otherwise it replaces directly.
     */
    public void confirmReplace() {
        if (ConfigManager.getInstance().getAppSettings().getPlaylistConfirmClear()) {
            boolean replacing = ConfigManager.getInstance().getAppSettings().isPlaylistReplacing();
            int[] queue = PlayerController.getInstance().getQueueIds();
            if (!replacing && (queue == null || queue.length == 0)) {
                replaceWithSelection();
            } else {
                confirmClearLive.postValue(Boolean.TRUE);
            }
        } else {
            replaceWithSelection();
        }
    }

    /**
     * Checks from the start of the list, forward; true outside Find mode or for empty text.
     */
    public final boolean matchesFind(EBrowseSort sort, SearchMode mode, String text) {
        return findInList(sort, mode, text, -1, false);
    }

    public void replaceWithSelection() {
        String[] ids = getSelectedIds();
        if (ids != null && ids.length > 0) {
            PlayerController.getInstance().replaceQueue(ids);
            resetCurrentSelection();
        }
    }

    /**
     * Searches the current list for text in Find mode and scrolls to or highlights the match;
     * returns true outside Find mode or for empty text. SONG without HEADER walks the repository's
     * list of matching names with wrap-around, library tabs scan labels (the header list in HEADER
     * mode, except SONG and ALBUM), and other tabs scan item keys from the top.
     */
    public final boolean findInList(EBrowseSort sort, SearchMode mode, String text, int position, boolean backward) {
        if (mode == SearchMode.Find && !TextUtils.isEmpty(text)) {
            ItemBatch current = currentList;
            if (current == null) {
                return false;
            }
            if (sort == EBrowseSort.SONG && getSwitchPosition(sort) != BrowseSwitchBar.SwitchOption.HEADER) {
                ArrayList<String> matches = getBrowseModel().findSearchIndexes(text);
                if (matches.isEmpty()) {
                    return false;
                }
                String match = null;
                // -1 starts at the first, or backward the last, match; otherwise it steps once and
                // wraps: with 4 matches, position 3 forward goes to 0 and position 0 backward to
                // 3. A position outside the matches leaves match null and returns false.
                if (position == -1) {
                    int index = backward ? matches.size() - 1 : 0;
                    match = matches.get(index);
                    getBrowseModel().setSearchPosition(sort, index);
                } else if (position >= 0 && position < matches.size()) {
                    int index = position + (backward ? -1 : 1);
                    if (index < 0) {
                        index = matches.size() - 1;
                    } else if (index >= matches.size()) {
                        index = 0;
                    }
                    match = matches.get(index);
                    getBrowseModel().setSearchPosition(sort, index);
                }
                if (TextUtils.isEmpty(match)) {
                    return false;
                }
                ArrayList<MediaItem> items;
                synchronized (current.items) {
                    items = new ArrayList<>(current.items);
                }
                for (MediaItem item : items) {
                    if (item instanceof PlaylistItem) {
                        for (BrowsableItem entry : ((PlaylistItem) item).getEntries()) {
                            if (TextUtils.equals(match, entry.artistName)) {
                                postSelectedItem(entry);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            if (supportedSorts.contains(sort)) {
                // The text is stored on the tab before scanning.
                getBrowseModel().applySearchText(sort, text);
                boolean useHeaders = sort != EBrowseSort.SONG && sort != EBrowseSort.ALBUM
                        && getSwitchPosition(sort) == BrowseSwitchBar.SwitchOption.HEADER;
                ArrayList<MediaItem> items = null;
                synchronized (current.pending) {
                    if (useHeaders) {
                        items = new ArrayList<>(current.pending);
                    }
                }
                synchronized (current.items) {
                    if (items == null) {
                        items = new ArrayList<>(current.items);
                    }
                }
                if (items.isEmpty()) {
                    return false;
                }
                if (backward) {
                    // Backward from just before position, or from the end when position is -1;
                    // matching ignores case on the label.
                    for (int i = position == -1 ? items.size() - 1 : position - 1; i >= 0; i--) {
                        MediaItem item = items.get(i);
                        if (item instanceof BrowsableItem) {
                            String label = ((BrowsableItem) item).label;
                            if (label != null && label.toLowerCase().contains(text.toLowerCase())) {
                                scrollToIndex(i);
                                getBrowseModel().setSearchPosition(sort, i);
                                return true;
                            }
                        }
                    }
                } else {
                    // Forward from just after position, so -1 starts at 0.
                    for (int i = position + 1; i < items.size(); i++) {
                        MediaItem item = items.get(i);
                        if (item instanceof BrowsableItem) {
                            String label = ((BrowsableItem) item).label;
                            if (label != null && label.toLowerCase().contains(text.toLowerCase())) {
                                scrollToIndex(i);
                                getBrowseModel().setSearchPosition(sort, i);
                                return true;
                            }
                        }
                    }
                }
            } else {
                // Other tabs ignore position and direction and stop at the first key containing
                // the text.
                ArrayList<MediaItem> items;
                synchronized (current.items) {
                    items = new ArrayList<>(current.items);
                }
                if (items.isEmpty()) {
                    return false;
                }
                for (int i = 0; i < items.size(); i++) {
                    MediaItem item = items.get(i);
                    if (item != null) {
                        String title = item.key;
                        if (title != null && title.toLowerCase().contains(text.toLowerCase())) {
                            scrollToIndex(i);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Library group tabs only complete partly selected groups: a group with any entry selected
     * gets all its entries selected. Streaming and UPnP tabs select every item, skipping
     * non-streamable tracks. SONG and other tabs change nothing, but the map is posted in every
     * case.
     */
    public void selectAll() {
        EBrowseSort sort = currentSort;
        ArrayList<String> selected = getSelectionList(sort);
        ItemBatch list = listLive.getValue();
        if (list != null && list.sort == sort) {
            if (sort != EBrowseSort.VELTABEX && sort != EBrowseSort.TIDAL && sort != EBrowseSort.UPNP) {
                if (sort != EBrowseSort.SONG && supportedSorts.contains(sort)) {
                    ArrayList<String> groupIds = new ArrayList<>();
                    ArrayList<MediaItem> items;
                    synchronized (list.items) {
                        items = new ArrayList<>(list.items);
                    }
                    for (MediaItem item : items) {
                        if (item instanceof PlaylistItem) {
                            ArrayList<BrowsableItem> entries = ((PlaylistItem) item).getEntries();
                            if (!entries.isEmpty()) {
                                boolean anySelected = false;
                                for (MediaItem entry : entries) {
                                    if (entry != null) {
                                        String id = entry.name;
                                        if (id != null) {
                                            anySelected |= selected.contains(id);
                                            groupIds.add(entry.name);
                                        }
                                    }
                                }
                                if (anySelected && !groupIds.isEmpty()) {
                                    for (String groupId : groupIds) {
                                        if (!selected.contains(groupId)) {
                                            selected.add(groupId);
                                        }
                                    }
                                }
                                groupIds.clear();
                            }
                        }
                    }
                }
            } else {
                ArrayList<MediaItem> items;
                synchronized (list.items) {
                    items = new ArrayList<>(list.items);
                }
                for (MediaItem item : items) {
                    if (item != null && (!(item instanceof AlbumRequest) || ((AlbumRequest) item).streamable)
                            && (!(item instanceof Album2) || ((Album2) item).streamable)
                            && !selected.contains(item.name)) {
                        selected.add(item.name);
                    }
                }
            }
        }
        selectionLive.postValue(selections);
    }

    /**
     * Playable ids in list order, with found[0] set to the tapped item's position among them.
     * Example: A, B (unplayable), C with C tapped give [A, C] and found[0] = 1. Returns null when
     * the tapped item is unplayable; found[0] stays -1 when it is absent.
     */
    public final String[] collectIds(ArrayList<MediaItem> list, @NonNull MediaItem item, boolean resolve, int[] found) {
        PackageUtils.setFirst(found, -1);
        int size = list.size();
        String[] ids = new String[size];
        int count = 0;
        for (MediaItem candidate : list) {
            if (candidate == item) {
                PackageUtils.setFirst(found, count);
            }
            // Streaming tracks count as playable only when streamable; other items need a
            // non-empty id, and a server's items (resolve) must be tracks.
            boolean playable = candidate instanceof Album2 ? ((Album2) candidate).streamable
                    : candidate instanceof AlbumRequest ? ((AlbumRequest) candidate).streamable
                    : candidate != null && !TextUtils.isEmpty(candidate.name)
                    && (!resolve || UpnpClass.fromObjectClass(candidate.extra) == UpnpClass.AUDIO_ITEM);
            if (playable) {
                ids[count] = resolve ? PlayerController.getInstance().toServerId(candidate) : PlayerController.getInstance().getItemId(candidate);
                count++;
                continue;
            }
            if (candidate == item) {
                return null;
            }
        }
        if (count < size) {
            String[] trimmed = new String[count];
            System.arraycopy(ids, 0, trimmed, 0, count);
            ids = trimmed;
        }
        return ids;
    }

    /**
     * Choosing the active order again flips its direction, while a new order takes its default
     * direction; orders not offered for the level are ignored. The menu flag is posted false in
     * every case.
     */
    public void setVeltabexOrder(VeltabexRequest.SortField order) {
        MediaItem item = getStoredItem(EBrowseSort.VELTABEX);
        if (BrowseManager.getInstance().isBrowsable(item)) {
            VeltabexRequest request = (VeltabexRequest) item;
            VeltabexRequest.ContentType contentType = request.contentType;
            VeltabexRequest.ContentType targetType = request.targetType;
            List<VeltabexRequest.SortField> orders = VeltabexRequest.sortFieldsFor(contentType, targetType);
            if (orders != null && orders.contains(order)) {
                AppSettings settings = ConfigManager.getInstance().getAppSettings();
                if (settings.getVeltabexOrder(contentType, targetType) == order) {
                    // Same order selected again: flip the direction
                    VeltabexRequest.SortDirection direction = settings.getVeltabexOrderDirect(contentType, targetType);
                    if (direction == VeltabexRequest.SortDirection.ORDER_ASC) {
                        settings.setVeltabexOrderDirect(contentType, targetType, VeltabexRequest.SortDirection.ORDER_DESC);
                    } else {
                        settings.setVeltabexOrderDirect(contentType, targetType, VeltabexRequest.SortDirection.ORDER_ASC);
                    }
                } else {
                    settings.setVeltabexOrder(contentType, targetType, order);
                    settings.setVeltabexOrderDirect(contentType, targetType, VeltabexRequest.defaultDirections.get(order));
                }
                getBrowseModel().reloadVeltabexOrder(newLoadCallback(), true);
            }
        }
        AppStateViewModel.getInstance().veltabexOrderMenuVisible.postValue(Boolean.FALSE);
    }

    public BrowseHistory getHistory() {
        if (switchBarController == null) {
            switchBarController = new BrowseHistory();
        }
        return switchBarController;
    }

    /**
     * TIDAL counterpart of setVeltabexOrder; a playlist level uses the playlist-track order type.
     */
    public void setTidalOrder(ContentRequest.SortField order) {
        MediaItem item = getStoredItem(EBrowseSort.TIDAL);
        if (item instanceof ContentRequest) {
            ContentRequest.ListType type;
            if (item instanceof PlaylistFilterRequest) {
                type = ContentRequest.ListType.PLAYLIST_TRACK;
            } else {
                type = ((ContentRequest) item).type;
            }
            if (type != null) {
                List<ContentRequest.SortField> orders = ContentRequest.sortFieldsByType.get(type);
                if (orders != null && orders.contains(order)) {
                    AppSettings settings = ConfigManager.getInstance().getAppSettings();
                    if (settings.getTidalOrder(type) == order) {
                        // Same order selected again: flip the direction
                        ContentRequest.SortDirection direction = settings.getTidalOrderDirect(type);
                        if (direction == ContentRequest.SortDirection.ORDER_ASC) {
                            settings.setTidalOrderDirect(type, ContentRequest.SortDirection.ORDER_DESC);
                        } else {
                            settings.setTidalOrderDirect(type, ContentRequest.SortDirection.ORDER_ASC);
                        }
                    } else {
                        settings.setTidalOrder(type, order);
                        settings.setTidalOrderDirect(type, ContentRequest.sortDirections.get(order));
                    }
                    getBrowseModel().reloadTidalOrder(newLoadCallback(), true);
                }
            }
        }
        AppStateViewModel.getInstance().isBuffering.postValue(Boolean.FALSE);
    }
}
