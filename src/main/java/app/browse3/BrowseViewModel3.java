/*
 * Backs the detail view for one selected media item, held in currentItem together with its
 * containerType. Setting either field runs handleItemSelected, which fills label, subtitle or the
 * favorite flag on a private handler thread or a worker thread, then posts itemUpdated. Play,
 * queue, rename, favorite and search actions use BrowseManager for Veltabex items, MediaLoader for
 * Tidal items, and the ItemResolver or album store for UPnP content. Most of these actions finish
 * by posting a null importMode to AppStateViewModel. The play actions share collectSelectedPaths,
 * which turns the item into path strings and hands them to PlayerController.
 */
package app.browse3;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.log.UiUtils;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.browse.BrowseEntry;

import app.data.BooleanCallback;
import app.data.MediaType;
import app.data.ResultCallback;
import app.data.UpnpClass;

import app.library.model.Album2;
import app.library.model.AlbumDraft;
import app.library.model.AlbumFilterRequest;
import app.library.model.AlbumListRequest;
import app.library.model.AlbumRecord;
import app.library.model.AlbumRequest;
import app.library.model.ArtistRecord;
import app.library.model.ArtistRequest;
import app.library.model.AudioInput;
import app.library.model.BrowsableItem;
import app.library.model.ContentRequest;
import app.library.model.ItemBatch;
import app.library.model.ItemParams;
import app.library.model.Labeled;
import app.library.model.MediaItem;
import app.library.model.OffsetParams;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistFilterRequest;
import app.library.model.PlaylistItem;
import app.library.model.PlaylistRequest;
import app.library.model.VeltabexRequest;
import app.library.model.SortedCategory;

import app.history.AppSettings;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;
import app.settings.ItemResolver;

import java.util.ArrayList;

import app.veltabex.browse.BrowseManager;

import app.media2.MediaLoader;

import app.player.PlayerController;

public class BrowseViewModel3 extends ViewModel {
  /**
   * Name given to the HandlerThread that getHandler starts lazily.
   */
  public static final String threadName = "o1.z";
  /**
   * Item the view shows; actions read it at call time, so set it through setCurrentItem to trigger
   * detail loading.
   */
  public MediaItem currentItem;
  /**
   * Cached listener built once by getPCallback and registered with BrowseManager in
   * startObserving.
   */
  public ResultCallback<PagedQueryParams> primaryCallback;
  /**
   * Cached listener built once by getXCallback and registered with MediaLoader in startObserving.
   */
  public ResultCallback<ItemParams> secondaryCallback;
  /**
   * Posted true after background loads change label, subtitle, favorite or position data, so
   * observers redraw.
   */
  public MutableLiveData<Boolean> itemUpdated = new MutableLiveData<>();
  /**
   * Posted true when confirmClearPlaylist needs the user to confirm before the queue is replaced.
   */
  public MutableLiveData<Boolean> confirmClearRequest = new MutableLiveData<>();
  /**
   * Set from the album store URI by loadSongInfo or loadAlbumInfo, and cleared when the current
   * item is set to null.
   */
  public String label;
  /**
   * Optional; when null, browseUpnp hands items straight to its callback and showRelatedItems does
   * nothing.
   */
  public ItemResolver remoteService;
  public String subtitle;
  /**
   * Created on the first getHandler call and quit in onCleared.
   */
  public Handler handler;
  /**
   * Decides which detail loader handleItemSelected picks and how collectSelectedPaths builds
   * paths.
   */
  public MediaType containerType;
  /**
   * When non-null it takes precedence over the item's own filter in getAlbumName.
   */
  public String overrideAlbum;

  /** Handles the callback for Veltabex streaming fallback logic. */
  public static void handleVeltabexFallback(
      ResultCallback callback, MediaItem request, ItemBatch result) {
    // An empty or missing batch means the item has nothing to show, so the callback is skipped and
    // app state is posted instead; a non-empty batch hands on the original request, not the batch.
    if (result == null || result.size() <= 0) {
      if (!BrowseManager.hasToken()) {
        // Without a token, hasSelection and isLocked are posted only once the configured init
        // timeout after a renderer change has passed; before that only importMode is reset.
        if (ConfigManager.getInstance().getAppSettings().isTimeOutAfterSetRenderer(AppSettings.VELTABEX_INIT_TIMEOUT)) {
          AppStateViewModel.getInstance().hasSelection.postValue(true);
          AppStateViewModel.getInstance().isLocked.postValue(true);
        }
      } else {
        // With a token present the lookup simply came back empty, so only isChecked is posted.
        AppStateViewModel.getInstance().isChecked.postValue(true);
      }
      AppStateViewModel.getInstance().importMode.postValue(null);
    } else if (callback != null) {
      callback.onResult(request);
    }
  }

  public static void handleTidalFallback(
      ResultCallback callback, MediaItem request, ItemBatch result) {
    // Same flow as the Veltabex variant, keyed on MediaLoader readiness and asking for the Tidal
    // login instead of posting hasSelection.
    if (result == null || result.size() <= 0) {
      if (!MediaLoader.isRendererReady()) {
        if (ConfigManager.getInstance().getAppSettings().isTimeOutAfterSetRenderer(AppSettings.TIDAL_INIT_TIMEOUT)) {
          BrowseViewModel.requestTidalLogin();
          AppStateViewModel.getInstance().isLocked.postValue(true);
        }
      } else {
        AppStateViewModel.getInstance().isChecked.postValue(true);
      }
      AppStateViewModel.getInstance().importMode.postValue(null);
    } else if (callback != null) {
      callback.onResult(request);
    }
  }

  public static void handleLocalFallback(
      ResultCallback callback, MediaItem request, ItemBatch result) {
    // With no service prerequisite to check, an empty batch only posts isChecked and resets
    // importMode.
    if (result == null || result.size() <= 0) {
      AppStateViewModel.getInstance().isChecked.postValue(true);
      AppStateViewModel.getInstance().importMode.postValue(null);
    } else if (callback != null) {
      callback.onResult(request);
    }
  }

  private void checkAudioItems(
      MediaItem request, BooleanCallback callback, String uris, ArrayList result, int screenType) {
    // The store's list is what reportHasAudio scans, and its int is the value tested for being
    // negative, which answers false.
    reportHasAudio(request, result, screenType, 0, 5, callback);
  }

  /** Loads the first children of the container to see whether it holds audio. */
  private void checkContainerChildren(MediaItem item, BooleanCallback callback) {
    // Runs on the worker thread started by startContainerCheck; the store is queried by item.name
    // and its answer is routed through checkAudioItems.
    PlayerController.getInstance()
        .getAlbumStore()
        .queryAsync(
            item.name, 0, 5, 0, (uris, result, screenType) -> checkAudioItems(item, callback, uris, result, screenType));
  }

  private void deliverPaths(ResultCallback callback, ItemBatch result) {
    // With reverse false the paths are the items' description strings; a batch whose reversed flag
    // is unset yields null and the callback is not called.
    String[] paths = getPlayablePaths(result, false);
    if (paths != null) {
      callback.onResult(paths);
    }
  }

  private void collectPaths(ArrayList items, ResultCallback callback) {
    // Reversed is set so getPlayablePaths accepts the batch; without it that method returns null
    // and nothing would be delivered.
    ItemBatch children = new ItemBatch();
    children.reversed = true;
    synchronized (children.items) {
      for (BrowsableItem entry : (ArrayList<BrowsableItem>) items) {
        if (entry != null) {
          // Loaded entries are used as they are, but only if they carry a description; unloaded
          // ones are replaced by the album store object found under their artistName.
          if (entry.loaded) {
            if (!TextUtils.isEmpty(entry.description)) {
              children.items.add(entry);
            }
            continue;
          }
          MediaItem artist =
              PlayerController.getInstance().getAlbumStore().getDataObject(entry.artistName);
          if (artist != null && !TextUtils.isEmpty(artist.description)) {
            children.items.add(artist);
          }
        }
      }
    }
    // True here makes getPlayablePaths map each item to PlayerController's media URI rather than
    // its raw description.
    String[] paths = getPlayablePaths(children, true);
    if (paths != null) {
      callback.onResult(paths);
    }
  }

  /** Collects the media URIs of the audio items once all children are loaded. */
  public static void collectAudioUris(
      ArrayList items, ResultCallback callback, String uris, ArrayList filtered, int screenType) {
    if (filtered != null) {
      // items is the accumulator created in collectSelectedPaths and grows with each callback
      // batch.
      items.addAll(filtered);
    }
    // Nothing is built until the accumulated count reaches screenType; e.g. with screenType 12,
    // batches of 5 and 5 return early and a third batch of 2 proceeds. A negative screenType stops
    // it outright.
    if (items.size() < screenType || screenType < 0) return;
    ArrayList paths = new ArrayList();
    for (MediaItem child : (ArrayList<MediaItem>) items) {
      // Only AUDIO_ITEM entries with a non-empty description become URIs, so folders and other
      // classes are dropped.
      if (child != null
          && UpnpClass.fromObjectClass(child.extra) == UpnpClass.AUDIO_ITEM
          && !TextUtils.isEmpty(child.description)) {
        paths.add(
            PlayerController.getInstance()
                .getMediaUri(child));
      }
    }
    // If no audio item remained, the callback is not called at all.
    if (paths.size() > 0) {
      String[] pathArray = new String[paths.size()];
      int i = 0;
      while (i < paths.size()) {
        pathArray[i] = (String) paths.get(i);
        i = i + 1;
      }
      callback.onResult(pathArray);
    }
  }

  /** Fetches the tracks of the folder and collects their media URIs. */
  public static void collectFolderUris(
      MediaItem folder, ArrayList items, ResultCallback callback) {
    // Runs on a worker thread from collectSelectedPaths; each store callback is fed into
    // collectAudioUris with the same items list.
    PlayerController.getInstance()
        .getAlbumStore()
        .loadAsync(
            folder.name,
            (uris, result, screenType) -> collectAudioUris(items, callback, uris, result, screenType));
  }

  private void deliverSelectionPaths(ResultCallback callback, ItemBatch result) {
    // Same rule as deliverPaths: description strings, and nothing when the batch's reversed flag
    // is unset.
    String[] paths = getPlayablePaths(result, false);
    if (paths != null) {
      callback.onResult(paths);
    }
  }

  /** Delegates this operation to the player playlist. */
  public static void enqueueTracks(String[] paths) {
    PlayerController.getInstance().postAddLast(paths);
  }

  /** Relays this request to PlayerController for execution. */
  public static void playNextTracks(String[] paths) {
    PlayerController.getInstance().postAddNext(paths);
  }

  public static void playNowTracks(String[] paths) {
    PlayerController.getInstance().postAddAndPlay(paths);
  }

  public static void replaceQueue(String[] paths) {
    PlayerController.getInstance().postReplaceQueue(paths);
  }

  private void loadAlbumInfo(MediaItem current) {
    // Runs on the handler thread; subtitle is replaced only when the item has no link of its own,
    // and itemUpdated is posted even if nothing changed.
    label = PlayerController.getInstance().getAlbumStore().getUri(current.name);
    if (TextUtils.isEmpty(current.link)) {
      subtitle = PlayerController.getInstance().getAlbumStore().getItemId(true, current.name);
    }
    itemUpdated.postValue(true);
  }

  private void copyPositionFrom(long id, MediaItem current, AlbumRequest result) {
    // Guards against a reply for another track: score and rating are copied only when trackId
    // matches the id that was requested.
    if (result != null && result.trackId == id) {
      current.score = result.score;
      current.rating = result.rating;
      itemUpdated.postValue(true);
    }
  }

  public static void initEmptyString(AlbumRecord request, ItemBatch result) {
    // Runs whatever the batch holds; only a still-null imageUrl is touched, so an image set in the
    // meantime is kept.
    if (request.imageUrl == null) {
      request.imageUrl = "";
    }
  }

  private void loadSongInfo(MediaItem current) {
    // Unlike loadAlbumInfo, the label comes from the item's subtitle, and the id lookup passes
    // false and needs a non-null name.
    label = PlayerController.getInstance().getAlbumStore().getUri(current.subtitle);
    if (TextUtils.isEmpty(current.link) && current.name != null) {
      subtitle =
          PlayerController.getInstance().getAlbumStore().getItemId(false, current.name);
    }
    itemUpdated.postValue(true);
  }

  private void applySelectionState(MediaItem current, boolean result) {
    // favorite receives the container check's holds-audio answer from handleItemSelected, and
    // isStarred later reads it.
    current.favorite = result;
    itemUpdated.postValue(true);
  }

  private void onPChanged(MediaItem current, PagedQueryParams request) {
    // Reference comparison: only an update that delivers the very instance captured as current
    // triggers a redraw; an equal but distinct object is ignored.
    if (current == null || current != request) return;
    itemUpdated.postValue(true);
  }

  private void onXChanged(MediaItem current, ItemParams request) {
    // Same instance rule as onPChanged, applied to MediaLoader updates.
    if (current == null || current != request) return;
    itemUpdated.postValue(true);
  }

  public void removeFavoriteItem() {
    BrowseManager.getInstance().removeFromFavorites(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  /** Asks for confirmation before replacing the queue, if so configured. */
  public void confirmClearPlaylist() {
    // With confirmation on, the dialog is skipped only when replacing mode is off and the player
    // has no playlist ids; e.g. an empty queue with replacing off goes straight to
    // replaceQueueAll.
    if (ConfigManager.getInstance().getAppSettings().getPlaylistConfirmClear()) {
      boolean replacing = ConfigManager.getInstance().getAppSettings().isPlaylistReplacing();
      int[] playlistIds = PlayerController.getInstance().getPlaylistIds();
      if (!replacing && (playlistIds == null || playlistIds.length == 0)) {
        replaceQueueAll();
        return;
      }
      confirmClearRequest.postValue(true);
      return;
    }
    replaceQueueAll();
  }

  public void playNowAll() {
    // For service, playlist and container items the paths arrive later on other threads, so
    // importMode is reset before playback actually starts.
    collectSelectedPaths((uris) -> playNowTracks(uris));
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public String getAlbumName() {
    if (overrideAlbum != null) {
      return overrideAlbum;
    }
    // A BrowsableItem's filter serves as the album name; other item types yield null.
    if (currentItem instanceof BrowsableItem) {
      return ((BrowsableItem) currentItem).filter;
    }
    return null;
  }

  public String getCurrentTitle() {
    if (currentItem != null) {
      // The title is the item's key field.
      return currentItem.key;
    }
    return null;
  }

  public String getLabel() {
    return label;
  }

  /** Returns the currently selected media item. */
  public MediaItem getCurrentItem() {
    return currentItem;
  }

  public MediaType getContainerType() {
    return containerType;
  }

  public String getSubtitle() {
    return subtitle;
  }

  /** Reports whether the entry is available for the selected playback mode. */
  public boolean isPlayable(MediaItem entry) {
    // The two negative types are tested first, so one that also extends a listed positive type
    // still yields false.
    if (entry instanceof AlbumDraft) {
      return false;
    }
    if (entry instanceof AlbumFilterRequest) {
      return false;
    }
    if ((entry instanceof AlbumRequest) || (entry instanceof ArtistRecord) || (entry instanceof AlbumRecord) || (entry instanceof Album2)) {
      return true;
    }
    if ((entry instanceof PlaylistFilterRequest) || (entry instanceof ArtistRequest) || (entry instanceof AlbumListRequest)) {
      return true;
    }
    return false;
  }

  public AudioInput getPlaylistInfo() {
    MediaItem item = currentItem;
    if (item == null) return null;
    // Exact class check: subclasses of MediaItem give null, so only plain items get a key.
    if (item.getClass() != MediaItem.class) return null;
    return UiUtils.toItemKey(item);
  }

  public void setContainerType(MediaType type) {
    // Changing the type re-runs the detail load for the current item, because handleItemSelected
    // picks its loader by containerType.
    containerType = type;
    MediaItem item = currentItem;
    if (item != null) {
      handleItemSelected(item);
    }
  }

  public void setCurrentItem(MediaItem item) {
    // Stored before handleItemSelected runs, since startContainerCheck reads currentItem.
    currentItem = item;
    if (item != null) {
      handleItemSelected(item);
      return;
    }
    // A null item clears label only; subtitle keeps its last value.
    label = null;
  }

  public void playNextAll() {
    collectSelectedPaths((uris) -> playNextTracks(uris));
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public final ResultCallback<ItemParams> getXCallback() {
    // Captures the item current at the first call; later calls return the cached lambda, which
    // still compares against that first item.
    MediaItem item = currentItem;
    if (secondaryCallback == null) {
      secondaryCallback = (result) -> onXChanged(item, result);
    }
    return secondaryCallback;
  }

  public void playPreset() {
    // Only OffsetParams items carry a preset offset; other items just reset importMode.
    if (currentItem instanceof OffsetParams) {
      PlayerController.getInstance().playPreset(
          ((OffsetParams) currentItem).offset);
    }
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  /** Returns the Veltabex search result of the given type, or the search request itself. */
  public final MediaItem findOrCreateVeltabexSearch(String filter, VeltabexRequest.ContentType target) {
    // The keyword is cleaned and used as both the request's name and its query.
    String keyword = cleanSearchText(filter);
    VeltabexRequest search = new VeltabexRequest(keyword, VeltabexRequest.ContentType.SEARCH);
    search.query = keyword;
    ItemBatch results = BrowseManager.getInstance().buildSearchItems(search);
    // The first entry of the wanted content type wins; if none matches, the bare search request is
    // returned so the caller can still browse it.
    synchronized (results.items) {
      for (MediaItem entry : results.items) {
        if (entry instanceof VeltabexRequest
            && ((VeltabexRequest) entry).targetType == target) {
          return entry;
        }
      }
      return search;
    }
  }

  /** Returns the Tidal search result of the given type, or the search request itself. */
  public final MediaItem findOrCreateTidalSearch(String filter, ContentRequest.ListType target) {
    // Tidal twin of the Veltabex lookup, using MediaLoader's sections and the ListType field.
    String keyword = cleanSearchQuery(filter);
    ContentRequest search = new ContentRequest(keyword, ContentRequest.ListSource.SEARCH);
    search.title = keyword;
    ItemBatch results = MediaLoader.getInstance().buildSections(search);
    synchronized (results.items) {
      for (MediaItem entry : results.items) {
        if (entry instanceof ContentRequest
            && ((ContentRequest) entry).type == target) {
          return entry;
        }
      }
      return search;
    }
  }

  /** Loads extra details for the selected item in the background. */
  public final void handleItemSelected(MediaItem item) {
    // First match wins: a song-type container with a subtitle loads song info, an album type with
    // a name loads album info, both on the handler thread; only other cases reach the UPnP folder
    // check.
    if (item.subtitle != null
        && (containerType == MediaType.SONG || containerType == MediaType.UPNP_SONG)) {
      getHandler().post(() -> loadSongInfo(item));
      return;
    }
    if (item.name != null
        && (containerType == MediaType.ALBUM || containerType == MediaType.UPNP_ALBUM)) {
      getHandler().post(() -> loadAlbumInfo(item));
      return;
    }
    // A null favorite means not yet checked, so the container is scanned and the answer stored.
    if (isUpnpFolder() && item.favorite == null) {
      startContainerCheck((result) -> applySelectionState(item, result));
    }
  }

  public void deletePlaylist() {
    // Only PlaylistRequest items carry a playlistId; importMode is reset in any case.
    if (currentItem instanceof PlaylistRequest) {
      BrowseManager.getInstance()
          .deletePlaylist(((PlaylistRequest) currentItem).playlistId);
    }
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void removeTidalFavorite() {
    MediaLoader.getInstance().removeFavorite(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  /** Reports whether the list holds any audio item. */
  public final void reportHasAudio(
      MediaItem request,
      ArrayList<MediaItem> uris,
      int result,
      int series,
      int size,
      @NonNull BooleanCallback callback) {
    // A null list or a negative count answers false straight away.
    if (uris == null || result < 0) {
      callback.onResult(false);
      return;
    }
    // One AUDIO_ITEM anywhere in the list is enough; null entries are skipped.
    for (MediaItem child : uris) {
      if (child != null
          && UpnpClass.fromObjectClass(child.extra) == UpnpClass.AUDIO_ITEM) {
        callback.onResult(true);
        return;
      }
    }
    callback.onResult(false);
  }

  public void setUpnpService(ItemResolver service) {
    remoteService = service;
  }

  public boolean isPlaylistEditable() {
    MediaItem item = currentItem;
    // Veltabex and Tidal items defer to their service; every other item counts as not editable.
    if (item instanceof VeltabexRequest) {
      return BrowseManager.getInstance().isPlayableItem(item);
    }
    if (item instanceof ContentRequest) {
      return MediaLoader.getInstance().isTrackList(item);
    }
    return false;
  }

  public void addFavoriteItem() {
    BrowseManager.getInstance().addToFavorites(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  /** Checks whether Veltabex is enabled on the current renderer and a session is active. */
  public boolean canUseVeltabexSupport() {
    if (currentItem instanceof PagedQueryParams) {
      return false;
    }
    // A null LiveData value counts as disabled. An item that is already a Veltabex item gets false
    // before the setting is read.
    if (ConfigManager.getInstance().getAppSettings().currentRendererVeltabexSupportAndEnable.getValue() != Boolean.TRUE) {
      return false;
    }
    return BrowseManager.hasToken();
  }

  /** Returns true when the current item is marked as favorite. */
  public boolean isStarred() {
    MediaItem item = currentItem;
    // A null favorite counts as not starred.
    return item != null && item.favorite == Boolean.TRUE;
  }

  /** Returns true when the item looks like an artist in a UPnP container. */
  public boolean isArtistLike() {
    MediaItem item = currentItem;
    if (item == null) return false;
    // Artist record and request types count regardless of containerType; the PERSON class check
    // applies only inside UPnP containers.
    if (item instanceof ArtistRecord) return true;
    if (item instanceof ArtistRequest) return true;
    return containerType == MediaType.UPNP_CONTAINER
        && UpnpClass.fromObjectClass(item.extra) == UpnpClass.PERSON;
  }

  /** Checks on a worker thread whether the UPnP container holds audio. */
  public final void startContainerCheck(BooleanCallback callback) {
    // The item is read before the thread starts, so the check scans the item current at call time
    // even if currentItem changes afterwards.
    MediaItem current = currentItem;
    if (callback == null) return;
    // Outside UPnP containers the callback is never called.
    if (containerType == MediaType.UPNP_CONTAINER) {
      new Thread(() -> checkContainerChildren(current, callback)).start();
    }
  }

  public void replaceQueueAll() {
    collectSelectedPaths((uris) -> replaceQueue(uris));
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  /** Checks whether Tidal is enabled on the current renderer and a session is active. */
  public boolean canUseTidal() {
    if (currentItem instanceof ItemParams) {
      return false;
    }
    // As with Veltabex: null counts as disabled, and Tidal items themselves get false.
    if (ConfigManager.getInstance().getAppSettings().currentRendererTidalSupportAndEnable.getValue() != Boolean.TRUE) {
      return false;
    }
    return MediaLoader.isRendererReady();
  }

  public boolean isUpnpFolder() {
    MediaItem item = currentItem;
    if (item == null) return false;
    if (containerType != MediaType.UPNP_CONTAINER) return false;
    // Both FOLDER and CONTAINER classes count; any other UPnP class, or any other containerType,
    // gives false.
    UpnpClass upnpClass = UpnpClass.fromObjectClass(item.extra);
    return upnpClass == UpnpClass.FOLDER || upnpClass == UpnpClass.CONTAINER;
  }

  public void deleteTidalPlaylist() {
    // Only PlaylistFilterRequest items carry a playlistUuid.
    if (currentItem instanceof PlaylistFilterRequest) {
      MediaLoader.getInstance()
          .deletePlaylist(((PlaylistFilterRequest) currentItem).playlistUuid);
    }
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void addTidalFavorite() {
    MediaLoader.getInstance().addFavorite(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void openItem(@NonNull MediaItem item) {
    // Posting order: importMode is cleared, then the item is published as selectedTrack and
    // isLocked is set; openSong and navigateToItem post the same three values.
    AppStateViewModel.getInstance().importMode.postValue(null);
    AppStateViewModel.getInstance().selectedTrack.postValue(item);
    AppStateViewModel.getInstance().isLocked.postValue(true);
  }

  public void openSong(@NonNull MediaItem item) {
    AppStateViewModel.getInstance().importMode.postValue(null);
    AppStateViewModel.getInstance().selectedTrack.postValue(item);
    AppStateViewModel.getInstance().isLocked.postValue(true);
  }

  public final void navigateToItem(@NonNull MediaItem item) {
    AppStateViewModel.getInstance().importMode.postValue(null);
    AppStateViewModel.getInstance().selectedTrack.postValue(item);
    AppStateViewModel.getInstance().isLocked.postValue(true);
  }

  public void showFileInfo() {
    AppStateViewModel.getInstance().fileInfo.postValue(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void showRelatedItems(MediaItem item) {
    // Without a resolver nothing happens.
    ItemResolver service = remoteService;
    if (service != null) {
      // The resolved item is probed through MediaLoader and, when it has content, opened via
      // navigateToItem.
      browseTidal(service.resolveItem(item), (result) -> navigateToItem(result));
    }
  }

  public void searchSong(String filter) {
    // Goes through the UPnP category query whatever the current item's type.
    browseUpnp(new SortedCategory(filter, EBrowseSort.SONG),
        (result) -> openSong(result));
  }

  public void searchArtist(String filter) {
    MediaItem item = currentItem;
    // The current item's kind picks the source: PagedQueryParams leads to a Veltabex search,
    // ItemParams to a Tidal search, anything else to a UPnP category query.
    if (item instanceof PagedQueryParams) {
      browseVeltabex(findOrCreateVeltabexSearch(filter, (VeltabexRequest.ContentType.ARTIST)),
          (result) -> openItem(result));
      return;
    }
    if (item instanceof ItemParams) {
      browseTidal(findOrCreateTidalSearch(filter, (ContentRequest.ListType.ARTIST)),
          (result) -> openItem(result));
      return;
    }
    browseUpnp(new SortedCategory(filter, (EBrowseSort.ARTIST)),
        (result) -> openItem(result));
  }

  public void searchArtistUpnp(String filter) {
    browseUpnp(new SortedCategory(filter, (EBrowseSort.ARTIST)),
        (result) -> openItem(result));
  }

  public void searchAlbumCleaned(String filter) {
    // The filter is cleaned here and again inside findOrCreateVeltabexSearch, so nested groups
    // lose both levels: "A (b (c))" first becomes "A (b )" and then "A".
    browseVeltabex(findOrCreateVeltabexSearch(cleanSearchText(filter), (VeltabexRequest.ContentType.ALBUM)),
        (result) -> navigateToItem(result));
  }

  /** Registers the update listeners and loads missing details of the current item. */
  public void startObserving() {
    MediaItem item = currentItem;
    // Each call registers the cached callbacks; they compare updates against the item that was
    // current when each was first built.
    BrowseManager.getInstance().addUpdateListener(getPCallback());
    MediaLoader.addResultListener(getXCallback());
    if (item instanceof AlbumRecord) {
      AlbumRecord record = (AlbumRecord) item;
      // After the one-item load returns, a still-null image becomes empty. A later
      // startObserving then does not request it again.
      if (record.imageUrl == null) {
        BrowseManager.getInstance().loadVeltabexItems(item, 0, 1,
            (result) -> initEmptyString(record, result));
      }
    }
    // A track position is fetched only when neither score nor rating is known and the trackId is
    // positive.
    if (item instanceof AlbumRequest && item.score == null && item.rating == null) {
      long id = ((AlbumRequest) item).trackId;
      if (id > 0L) {
        BrowseManager.getInstance().loadTrack(id,
            (result) -> copyPositionFrom(id, item, result));
      }
    }
  }

  public void searchTrackVeltabex(String filter) {
    browseVeltabex(findOrCreateVeltabexSearch(filter, (VeltabexRequest.ContentType.TRACK)),
        (result) -> openSong(result));
  }

  public void searchTrack(String filter) {
    MediaItem item = currentItem;
    if (item instanceof PagedQueryParams) {
      browseVeltabex(findOrCreateVeltabexSearch(filter, (VeltabexRequest.ContentType.TRACK)),
          (result) -> openSong(result));
      return;
    }
    if (item instanceof ItemParams) {
      browseTidal(findOrCreateTidalSearch(filter, (ContentRequest.ListType.TRACK)),
          (result) -> openSong(result));
      return;
    }
    browseUpnp(new SortedCategory(filter, (EBrowseSort.SONG)),
        (result) -> openSong(result));
  }

  public void searchAlbum(String filter) {
    MediaItem item = currentItem;
    if (item instanceof PagedQueryParams) {
      browseVeltabex(findOrCreateVeltabexSearch(filter, (VeltabexRequest.ContentType.ALBUM)),
          (result) -> navigateToItem(result));
      return;
    }
    if (item instanceof ItemParams) {
      browseTidal(findOrCreateTidalSearch(filter, (ContentRequest.ListType.ALBUM)),
          (result) -> navigateToItem(result));
      return;
    }
    browseUpnp(new SortedCategory(filter, (EBrowseSort.ALBUM)),
        (result) -> navigateToItem(result));
  }

  public void searchLastModified(String filter) {
    // Category searches for last modified, year and genre skip any lookup and are published
    // directly as the selected track.
    SortedCategory category = new SortedCategory(filter, (EBrowseSort.LAST_MOD));
    AppStateViewModel.getInstance().importMode.postValue(null);
    AppStateViewModel.getInstance().selectedTrack.postValue(category);
    AppStateViewModel.getInstance().isLocked.postValue(true);
  }

  public void searchArtistTidal(String filter) {
    browseTidal(findOrCreateTidalSearch(filter, (ContentRequest.ListType.ARTIST)),
        (result) -> openItem(result));
  }

  public void searchYear(String filter) {
    SortedCategory category = new SortedCategory(filter, (EBrowseSort.YEAR));
    AppStateViewModel.getInstance().importMode.postValue(null);
    AppStateViewModel.getInstance().selectedTrack.postValue(category);
    AppStateViewModel.getInstance().isLocked.postValue(true);
  }

  public void searchGenre(String filter) {
    SortedCategory category = new SortedCategory(filter, (EBrowseSort.GENRE));
    AppStateViewModel.getInstance().importMode.postValue(null);
    AppStateViewModel.getInstance().selectedTrack.postValue(category);
    AppStateViewModel.getInstance().isLocked.postValue(true);
  }

  /** Opens the album view after applying any name transforms. */
  public void searchAlbumTidal(String filter) {
    browseTidal(findOrCreateTidalSearch(cleanSearchQuery(filter), (ContentRequest.ListType.ALBUM)),
        (result) -> navigateToItem(result));
  }

  public void searchArtistVeltabex(String filter) {
    browseVeltabex(findOrCreateVeltabexSearch(filter, (VeltabexRequest.ContentType.ARTIST)),
        (result) -> openItem(result));
  }

  public void searchAlbumSimple(String filter) {
    browseUpnp(new SortedCategory(stripExplicit(filter), (EBrowseSort.ALBUM)),
        (result) -> navigateToItem(result));
  }

  public void onCurrentItemChanged(MediaItem item) {
    // Reference check: only updates for the exact current instance post itemUpdated.
    if (item != currentItem) return;
    itemUpdated.postValue(true);
  }

  public final ResultCallback<PagedQueryParams> getPCallback() {
    // Same caching as getXCallback: built once with the item current at that moment.
    MediaItem item = currentItem;
    if (primaryCallback == null) {
      primaryCallback = (result) -> onPChanged(item, result);
    }
    return primaryCallback;
  }

  public boolean shouldShowVeltabexOption() {
    if (!(currentItem instanceof ItemParams)
        && !(currentItem instanceof PagedQueryParams)) {
      return false;
    }
    // A null answer is treated like true, hiding the option. Only Veltabex or Tidal items qualify at
    // all.
    return ConfigManager.getInstance().getAppSettings().serverIsUpnpOnly() == Boolean.FALSE;
  }

  /** Opens the AllMusic search page for the album, song or artist. */
  public void openAllMusicLink(BrowseEntry.EntryType query, String display) {
    // An empty display string, or a type other than album, song or artist, only resets importMode;
    // only album names have the explicit tag stripped.
    if (!TextUtils.isEmpty(display)) {
      if (query == BrowseEntry.EntryType.ALBUM) {
        String album = stripExplicit(display);
        AppStateViewModel.getInstance().setSearchQuery("http://www.allmusic.com/search/album/" + album);
      } else if (query == BrowseEntry.EntryType.SONG) {
        AppStateViewModel.getInstance().setSearchQuery("http://www.allmusic.com/search/songs/" + display);
      } else if (query == BrowseEntry.EntryType.ARTIST) {
        AppStateViewModel.getInstance().setSearchQuery("http://www.allmusic.com/search/artists/" + display);
      }
    }
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  /** Opens the Last.fm page for the artist or album. */
  public void openLastFmLink(BrowseEntry.EntryType query, String display) {
    if (!TextUtils.isEmpty(display)) {
      if (query == BrowseEntry.EntryType.ARTIST) {
        String artist = stripExplicit(display);
        AppStateViewModel.getInstance().setSearchQuery("http://www.last.fm/music/" + artist);
      } else if (query == BrowseEntry.EntryType.ALBUM) {
        // For an album page the artist part of the path comes from the first tag, else the first
        // genre; with neither, or no current item, nothing is opened.
        MediaItem item = currentItem;
        if (item != null) {
          ArrayList<String> tags = item.tags;
          String artistName;
          if (tags != null && !tags.isEmpty()) {
            artistName = currentItem.tags.get(0);
          } else {
            ArrayList<String> genres = currentItem.genres;
            if (genres != null && !genres.isEmpty()) {
              artistName = currentItem.genres.get(0);
            } else {
              artistName = null;
            }
          }
          if (!TextUtils.isEmpty(artistName)) {
            String artist = stripExplicit(artistName);
            String album = stripExplicit(display);
            AppStateViewModel.getInstance().setSearchQuery("http://www.last.fm/music/" + artist + "/" + album);
          }
        }
      }
    }
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void searchTrackTidal(String filter) {
    browseTidal(findOrCreateTidalSearch(filter, (ContentRequest.ListType.TRACK)),
        (result) -> openSong(result));
  }

  /** Loads the Veltabex item and passes it on if it has content. */
  public void browseVeltabex(@NonNull MediaItem item,
                          ResultCallback<MediaItem> callback) {
    // Only one item is requested at offset 0, enough to tell whether the source has content; the
    // callback receives the original item, not the loaded batch.
    BrowseManager.getInstance().loadVeltabexItems(item, 0, 1,
        (result) -> handleVeltabexFallback(callback, item, result));
  }

  /** Loads the Tidal item and passes it on if it has content. */
  public void browseTidal(@NonNull MediaItem item,
                          ResultCallback<MediaItem> callback) {
    // Same one-item probe as browseVeltabex, run through MediaLoader.
    MediaLoader.getInstance().dispatchLoad(item, 0, 1,
        (result) -> handleTidalFallback(callback, item, result));
  }

  /** Queries the UPnP category through the resolver, or passes the item on directly. */
  public void browseUpnp(@NonNull MediaItem item,
                         ResultCallback<MediaItem> callback) {
    ItemResolver service = remoteService;
    // Only SortedCategory items are queried, by categoryName and categorySort; any other item, or
    // a missing resolver, reaches the callback immediately without a check.
    if (service != null && item instanceof SortedCategory) {
      SortedCategory category = (SortedCategory) item;
      service.query(
          category.categoryName,
          category.categorySort,
          (result) -> handleLocalFallback(callback, item, result));
    } else if (callback != null) {
      callback.onResult(item);
    }
  }

  public void requestInputRename() {
    // The three rename requests post the current item the same way and differ only by name.
    AppStateViewModel.getInstance().rename.postValue(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void requestTidalPlaylistRename() {
    AppStateViewModel.getInstance().rename.postValue(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void requestPlaylistRename() {
    AppStateViewModel.getInstance().rename.postValue(currentItem);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void openFullAlbum() {
    String title = getCurrentTitle();
    // Nothing opens without a title; the request carries the title as key and the album name as
    // value, and is enabled only when the plain item's AudioInput has extras.
    if (TextUtils.isEmpty(title)) return;
    Labeled request = new Labeled();
    request.key = title;
    request.value = getAlbumName();
    AudioInput info = getPlaylistInfo();
    if (info != null && info.getExtras() != null) {
      request.enabled = true;
    }
    AppStateViewModel.getInstance().startRequestWith(AppStateViewModel.RequestType.FULL_ALBUM, request);
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  public void setLastSearchText(String text) {
    AppStateViewModel.getInstance().hintText.postValue(text);
  }

  public boolean removeSelected(MediaItem root) {
    // AlbumRequest and AlbumRecord call BrowseManager.loadUserPlaylists, while Album2 and
    // AlbumListRequest call MediaLoader.addItemsListener, both with null; the return tells whether
    // either matched.
    if (root instanceof AlbumRequest || root instanceof AlbumRecord) {
      BrowseManager.getInstance().loadUserPlaylists(null);
      return true;
    }
    if (root instanceof Album2 || root instanceof AlbumListRequest) {
      MediaLoader.getInstance().addItemsListener(null);
      return true;
    }
    return false;
  }

  /** Strips parenthesized, braced and bracketed parts from the search text. */
  public String cleanSearchText(String filter) {
    if (!TextUtils.isEmpty(filter)) {
      // One pass removes innermost groups only, and trimming applies only if something was
      // removed; e.g. "Blue (Deluxe) [Live]" becomes "Blue", "(a (b))" leaves "(a )", and "A (x)
      // B" keeps a double space as "A  B".
      String cleaned = filter.replaceAll("(\\([^()]*\\))|(\\{[^{}]*\\})|(\\[[^\\[\\]]*\\])", "");
      if (!filter.equals(cleaned)) {
        filter = cleaned.trim();
      }
    }
    return filter;
  }

  /** Strips parenthesized, braced and bracketed parts from the search text. */
  public String cleanSearchQuery(String filter) {
    if (!TextUtils.isEmpty(filter)) {
      // Same regex and rules as cleanSearchText.
      String cleaned = filter.replaceAll("(\\([^()]*\\))|(\\{[^{}]*\\})|(\\[[^\\[\\]]*\\])", "");
      if (!filter.equals(cleaned)) {
        filter = cleaned.trim();
      }
    }
    return filter;
  }

  /** Removes a trailing " [Explicit]" tag for Veltabex and Tidal items. */
  public String stripExplicit(String filter) {
    MediaItem item = currentItem;
    // The suffix is 11 characters long (a space, two brackets and eight letters), so "Song
    // [Explicit]" becomes "Song"; items of other types keep the text unchanged.
    if (item instanceof PagedQueryParams) {
      if (filter != null && filter.endsWith(" [Explicit]")) {
        filter = filter.substring(0, filter.length() - 11);
      }
    } else if (item instanceof ItemParams && filter != null && filter.endsWith(" [Explicit]")) {
      filter = filter.substring(0, filter.length() - 11);
    }
    return filter;
  }

  /** Delegates this operation to the player playlist. */
  public void enqueueAll() {
    collectSelectedPaths((uris) -> enqueueTracks(uris));
    AppStateViewModel.getInstance().importMode.postValue(null);
  }

  @NonNull
  public final Handler getHandler() {
    // Starts one HandlerThread on first use; later calls reuse its looper.
    if (handler == null) {
      HandlerThread thread = new HandlerThread(threadName);
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    return handler;
  }

  @Override
  protected void onCleared() {
    if (handler != null) {
      // quitSafely lets messages already due finish and drops later ones, ending the background
      // thread when the ViewModel is discarded.
      handler.getLooper().quitSafely();
    }
    super.onCleared();
  }

  /** Collects the playable paths of the current item and passes them to the callback. */
  public final void collectSelectedPaths(ResultCallback<String[]> callback) {
    // Dispatch order matters: Veltabex, then Tidal, then playlist entries, then UPnP container or
    // album, then the single item. Service checks come before the generic containerType checks.
    MediaItem item = currentItem;
    if (item == null || callback == null) return;
    if (item instanceof VeltabexRequest) {
      // An unplayable Veltabex or Tidal item delivers nothing and does not fall through to the later
      // branches.
      if (BrowseManager.getInstance().isPlayableItem(item)) {
        // Children are loaded and passed through deliverSelectionPaths, which yields descriptions,
        // not media URIs.
        BrowseManager.getInstance().loadChildren(item, (result) -> deliverSelectionPaths(callback, result));
      }
      return;
    }
    if (item instanceof ContentRequest) {
      if (MediaLoader.getInstance().isTrackList(item)) {
        MediaLoader.getInstance().loadAll(item, (result) -> deliverPaths(callback, result));
      }
      return;
    }
    if (item instanceof PlaylistItem) {
      // Non-empty entry lists are resolved on a fresh worker thread, where collectPaths may look
      // up album store objects.
      ArrayList entries = ((PlaylistItem) item).getEntries();
      if (entries.size() > 0) {
        new Thread(() -> collectPaths(entries, callback)).start();
      }
      return;
    }
    MediaType type = containerType;
    if (type == MediaType.UPNP_CONTAINER || type == MediaType.UPNP_ALBUM) {
      // A fresh accumulator per call, since collectAudioUris appends to it until the expected
      // count is reached.
      ArrayList tracks = new ArrayList();
      new Thread(() -> collectFolderUris(item, tracks, callback)).start();
      return;
    }
    String description = item.description;
    // Remaining single items need a description; PLAYLIST types pass it unchanged, others get
    // PlayerController's media URI.
    if (description == null) return;
    if (type == MediaType.PLAYLIST) {
      callback.onResult(new String[]{description});
      return;
    }
    callback.onResult(new String[]{PlayerController.getInstance().getMediaUri(item)});
  }

  /** Expands albums into their tracks and returns descriptions or media URIs of the items. */
  public final String[] getPlayablePaths(ItemBatch result, boolean reverse) {
    if (result != null) {
      ArrayList expanded;
      synchronized (result.items) {
        expanded = new ArrayList();
        for (MediaItem entry : result.items) {
          // Album entries are expanded one level into their items; e.g. one AlbumDraft of 3 tracks
          // plus 1 single gives 4 paths.
          if (entry instanceof AlbumDraft) {
            expanded.addAll(((AlbumDraft) entry).items);
            continue;
          }
          if (entry instanceof AlbumFilterRequest) {
            expanded.addAll(((AlbumFilterRequest) entry).items);
            continue;
          }
          expanded.add(entry);
        }
      }
      // A null batch, a batch without its reversed flag, or an empty expansion yields null; the
      // flag only gates the result, and item order is kept as is.
      if (result.reversed && expanded.size() > 0) {
        String[] paths = new String[expanded.size()];
        for (int i = 0; i < expanded.size(); i++) {
          // True maps each item to its media URI, false to its raw description.
          if (reverse) {
            paths[i] = PlayerController.getInstance().getMediaUri((MediaItem) expanded.get(i));
          } else {
            paths[i] = ((MediaItem) expanded.get(i)).description;
          }
        }
        return paths;
      }
    }
    return null;
  }

}
