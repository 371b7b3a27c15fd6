package app.settings;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.data.ResultCallback;
import app.library.model.ItemBatch;
import app.library.model.MediaItem;

/**
 * Finds more of what an item options dialog shows: the library's entries of one name in a sort
 * (the albums of a genre, an artist, a year), and the related list of a streaming item.
 */
public interface ItemResolver {
    void query(String name, EBrowseSort sort, ResultCallback<ItemBatch> callback);

    MediaItem resolveItem(MediaItem item);
}
