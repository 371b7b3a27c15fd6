package app.browse3;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.library.model.Album2;
import app.library.model.AlbumListRequest;
import app.library.model.AlbumRecord;
import app.library.model.AlbumRequest;
import app.library.model.MediaItem;
import app.library.model.PlaylistFilterRequest;
import app.library.model.PlaylistRequest;

import app.media2.MediaLoader;
import app.playlist.ui.StringItemHolder;
import app.veltabex.browse.BrowseManager;
import app.settings.AppStateViewModel;
import app.settings.AppStateViewModel.SortedItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Offers a list of playlist names for the current VELTABEX or TIDAL selection. Picking a name adds
 * the selected item to that playlist, or creates one with that name if none matches. setSource
 * must run first, because the click and highlight paths read selection and items without null
 * checks.
 */
public class BrowseViewModel2 extends ViewModel implements StringItemHolder.ClickListener,
        StringItemHolder.HighlightChecker, StringItemHolder.Selectable {
    public SortedItem selection;
    public ArrayList<MediaItem> items;
    public ArrayList<String> names;
    public int selectedPosition = -1;
    public MutableLiveData<Boolean> loading = new MutableLiveData<>();

    /**
     * Takes the selection slot only if no position holds it yet.
     */
    @Override
    public boolean isSelected(int position) {
        if (selectedPosition == -1
                && position >= 0) {
            selectedPosition = position;
            return true;
        }
        return false;
    }

    @Override
    public void release(int position) {
        if (selectedPosition == position) {
            selectedPosition = -1;
        }
    }

    @Override
    public void onItemClick(String text, int position) {
        loadSelection(text);
    }

    @Override
    public boolean isHighlighted(String text, int position) {
        if (position >= 0
                && position < items.size()) {
            MediaItem item = items.get(position);
            if (selection != null
                    && selection.payload instanceof Long
                    && item instanceof PlaylistRequest) {
                long id = (Long) selection.payload;
                if (((PlaylistRequest)item).playlistId == id) {
                    return true;
                }
            }
            if (selection != null
                    && selection.payload instanceof String
                    && item instanceof PlaylistFilterRequest) {
                String query = (String) selection.payload;
                return TextUtils.equals(((PlaylistFilterRequest) item).playlistUuid, query);
            }
        }
        return false;
    }

    public void clearSelection() {
        selectedPosition = -1;
    }

    /**
     * An empty or null name does nothing. Both add paths always return true, so selectedItem is
     * always cleared after a non-empty name. Sorts other than TIDAL and VELTABEX only raise the
     * loading flag.
     */
    public void loadSelection(String pName) {
        boolean clear = false;
        if (!TextUtils.isEmpty(pName)) {
            AppStateViewModel.getInstance().loading.postValue(true);
            if (selection.sort == EBrowseSort.TIDAL) {
                clear = addTidalItem(pName);
            } else if (selection.sort == EBrowseSort.VELTABEX) {
                clear = addVeltabexItem(pName);
            }
            if (clear) {
                AppStateViewModel.getInstance().selectedItem.postValue(null);
            }
        }
    }

    /**
     * An existing playlist whose name equals the picked name is addressed by its playlistId.
     * Without a match, the name itself is handed on. Item types other than AlbumRequest and
     * AlbumRecord are ignored.
     */
    public final boolean addVeltabexItem(@NonNull String name) {
        Long id = null;
        for (MediaItem item: items) {
            if (item instanceof PlaylistRequest
                    && name.equals(item.key)) {
                id = ((PlaylistRequest)item).playlistId;
                break;
            }
        }
        if (id != null) {
            // unbox
            long playlistId = id;
            if (selection.item instanceof AlbumRequest) {
                BrowseManager.getInstance().addTrackToPlaylist(playlistId, (AlbumRequest) selection.item);
            } else if (selection.item instanceof AlbumRecord) {
                BrowseManager.getInstance().loadAlbumTracks(playlistId, (AlbumRecord) selection.item);
            }
        } else {
            if (selection.item instanceof AlbumRequest) {
                BrowseManager.getInstance().addTracksToPlaylistByName(name, Collections.singletonList(selection.item));
            } else if (selection.item instanceof AlbumRecord) {
                BrowseManager.getInstance().addAlbumTracksToPlaylist(name, (AlbumRecord) selection.item);
            }
        }
        return true;
    }

    /**
     * Without a matching seed, the name is resolved asynchronously and addToQueue finishes the
     * work later.
     */
    public final boolean addTidalItem(@NonNull String pName) {
        String name = null;
        for (MediaItem item: items) {
            if (item instanceof PlaylistFilterRequest
                    && pName.equals(item.key)) {
                name = ((PlaylistFilterRequest)item).playlistUuid;
                break;
            }
        }
        if (name == null) {
            MediaLoader.getInstance().fetchSessionName(pName, null, this::addToQueue);
        } else {
            if (selection.item instanceof Album2) {
                MediaLoader.getInstance().queueAlbum(name, ((Album2) selection.item));
            } else if (selection.item instanceof AlbumListRequest) {
                MediaLoader.getInstance().queueRequest(name, ((AlbumListRequest) selection.item));
            }
        }
        return true;
    }
    // result of fetchSessionName
    private void addToQueue(String name) {
        if (name != null) {
            if (selection.item instanceof Album2) {
                MediaLoader.getInstance().queueAlbum(name, ((Album2) selection.item));
            } else if (selection.item instanceof AlbumListRequest) {
                MediaLoader.getInstance().queueRequest(name, ((AlbumListRequest) selection.item));
            }
        }
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public EBrowseSort getSort() {
        return selection!= null ? selection.sort : null;
    }

    public void hideLoading() {
        AppStateViewModel.getInstance().selectedItem.postValue(null);
    }

    /**
     * Only VELTABEX and TIDAL sources with an item are accepted; anything else posts null to
     * selectedItem. A rejected source leaves selection and items untouched, so names is rebuilt
     * from the previous items.
     */
    public void setSource(SortedItem selectSource) {
        boolean ok = false;
        if (selectSource != null && selectSource.item != null) {
            if (selectSource.sort == EBrowseSort.VELTABEX
                    || selectSource.sort == EBrowseSort.TIDAL) {
                this.selection = selectSource;
                ok = true;
                items = null;
                if (selectSource.sort == EBrowseSort.TIDAL) {
                    items = MediaLoader.getInstance().getItems();
                    // A listener is registered only when nothing is cached and no load state
                    // exists yet. Otherwise the cached list, which may be null, is used as is.
                    if (this.items == null && MediaLoader.getInstance().getHasMore() == null) {
                        MediaLoader.getInstance().addItemsListener(this::onTidalLoaded);
                    }
                } else if (selectSource.sort == EBrowseSort.VELTABEX) {
                    items = BrowseManager.getInstance().getCurrentItems();
                    if (this.items == null) {
                        BrowseManager.getInstance().loadUserPlaylists(this::onVeltabexLoaded);
                    }
                }
            }
        }
        if (!ok) {
            AppStateViewModel.getInstance().selectedItem.postValue(null);
        }
        if (items != null) {
            // Names stay index-aligned with items, so a null item yields a null name rather than
            // being skipped.
            names = new ArrayList<>();
            for (MediaItem item : items) {
                names.add(item != null ? item.key : null);
            }
        } else {
            names = null;
        }
    }
    /**
     * The list is not read. Posting true only signals observers to refresh.
     */
    private void onTidalLoaded(ArrayList list) {
        this.loading.postValue(true);
    }
    private void onVeltabexLoaded(ArrayList list) {
        loading.postValue(true);
    }

}
