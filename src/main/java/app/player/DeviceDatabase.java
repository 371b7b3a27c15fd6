package app.player;

import android.database.sqlite.SQLiteDatabase;

import com.drataro.upnpcontroller.manager.upnp.data.DisplayDataObject;

import app.data.AlbumSortField;
import app.data.ResultCallback;
import app.library.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The ...Sort methods take the SQLiteDatabase from the caller instead of reaching for one
 * themselves.
 */
public interface DeviceDatabase {
    boolean deleteDatabase(String name);

    DisplayDataObject getSongSort(SQLiteDatabase db, String objectId);

    List<String> listNames();

    DisplayDataObject getGenreSort(SQLiteDatabase db, String objectId);

    ArrayList<String> listItems(boolean sortDirection, String query);

    DisplayDataObject getTitleSort(SQLiteDatabase db, String objectId);

    int getVersion();

    int getSchemaVersion();

    /**
     * Composer and artist lookups share a signature: an object id plus an AlbumSortField that
     * chooses the ordering.
     */
    DisplayDataObject getComposerSort(SQLiteDatabase db, String objectId, AlbumSortField albumSortField);

    void close();

    boolean isReady();

    DisplayDataObject getArtistSort(SQLiteDatabase db, String objectId, AlbumSortField albumSortField);

    DisplayDataObject getAlbumSortByArtist(SQLiteDatabase db, String objectId, AlbumSortField albumSortField);

    void clearCache();

    /**
     * Paged query. The ints choose the slice, passed on as they are. The items come back through
     * ResultListener, not as a return value.
     */
    void queryAsync(String objectId, int subCount, int pos, int serialId, ResultListener listener);

    void loadAsync(String objectId, ResultListener listener);

    MediaItem getDataObject(String objectId);

    /**
     * Same parameters as queryAsync, used for a search.
     */
    void queryAsyncPaged(String objectId, int subCount, int pos, int count, ResultListener listener);

    String getPath();

    void flush();

    String getUri(String objectId);

    DisplayDataObject getYearSort(SQLiteDatabase db, String objectId);

    String getItemId(boolean sortDirection, String query);

    /**
     * Unlike getDataObject, which returns directly, this delivers the MediaItem through a callback.
     */
    void findAll(String contentId, ResultCallback<MediaItem> callback);

    void removeEntry(String objectId);

    DisplayDataObject getLastModSort(SQLiteDatabase db, String objectId);

    String getDefaultName();

    /**
     * Receives the path the items belong to and the items themselves. totalCount is passed
     * separately from the list.
     */
    public interface ResultListener {
        void onResult(String currentPath, ArrayList<MediaItem> items, int totalCount);
    }
}
