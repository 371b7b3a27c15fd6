package app.browse3;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.library.model.BrowsableItem;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;
import app.library.model.PlaylistItem;

import java.util.ArrayList;

/**
 * The song list of one library sort: the browse page's groups, each followed by its songs, in
 * pending (a song's mediaType is the index of its group in items), and the row to scroll to.
 */
public class ListViewModel extends ViewModel {
    public final MutableLiveData<ItemBatch> batchLive = new MutableLiveData<>();
    public final MutableLiveData<Integer> positionLive = new MutableLiveData<>();
    public MediaItem pendingItem;

    public void applyBatch(ItemBatch value) {
        ItemBatch batch = new ItemBatch();
        batch.sort = value.sort;
        batch.source = value.source;
        batch.total = value.total;
        batch.reversed = value.reversed;
        batch.complete = value.complete;
        batch.keys = value.keys;
        batch.positions = value.positions;
        synchronized (value.items) {
            batch.items.addAll(value.items);
        }
        for (int i = 0; i < batch.items.size(); i++) {
            MediaItem group = batch.items.get(i);
            batch.pending.add(group);
            if (group instanceof PlaylistItem) {
                for (BrowsableItem entry : ((PlaylistItem) group).getEntries()) {
                    entry.mediaType = i;
                    batch.pending.add(entry);
                }
            }
        }
        batchLive.setValue(batch);
        if (pendingItem != null) {
            selectItem(pendingItem);
        }
    }

    /** Scrolls to item's row, once the list holds it. */
    public void selectItem(MediaItem item) {
        ItemBatch batch = batchLive.getValue();
        int row = batch == null || item == null ? -1 : batch.pending.indexOf(item);
        pendingItem = row < 0 ? item : null;
        if (row >= 0) {
            positionLive.setValue(row);
        }
    }

    /** Scrolls to the row of the group at position of the page's list. */
    public void setPosition(Integer position) {
        ItemBatch batch = batchLive.getValue();
        if (batch != null && position != null && position >= 0 && position < batch.items.size()) {
            positionLive.setValue(batch.pending.indexOf(batch.items.get(position)));
        }
    }

    /** Grouped lists bring the row to the top; the plain song list only scrolls it into view. */
    public boolean shouldOffset(EBrowseSort sort) {
        return sort != EBrowseSort.SONG;
    }

    public void clearPending() {
        pendingItem = null;
    }
}
