package app.player;

import android.database.sqlite.SQLiteDatabase;

import com.drataro.upnpcontroller.manager.upnp.data.DisplayDataObject;

import app.data.AlbumSortField;
import app.data.ResultCallback;
import app.library.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The loadDisplay methods take the SQLiteDatabase from the caller instead of reaching for one
 * themselves.
 */
public interface DeviceDatabase {
    boolean exists(String path);

    DisplayDataObject loadDisplayAlbum(SQLiteDatabase database, String albumId);

    List<String> listNames();

    DisplayDataObject loadDisplayArtist(SQLiteDatabase database, String artistId);

    ArrayList<String> listKeys(boolean includeDirectory, String deviceId);

    DisplayDataObject loadDisplayFolder(SQLiteDatabase database, String folderId);

    int size();

    int count();

    /**
     * Genre and sort lookups share a signature: a genre name plus an AlbumSortField that chooses
     * the ordering.
     */
    DisplayDataObject loadDisplayGenre(SQLiteDatabase database, String genreName, AlbumSortField sortField);

    void close();

    boolean isClosed();

    DisplayDataObject loadDisplaySort(SQLiteDatabase database, String genreName, AlbumSortField sortField);

    DisplayDataObject loadDisplayRecent(SQLiteDatabase database, String recentId, AlbumSortField sortField);

    void reload();

    /**
     * Paged query. pageIndex and pageSize choose the slice, and sortMode is a plain int. The items
     * come back through ResultListener, not as a return value.
     */
    void queryPage(String deviceId, int sortMode, int pageIndex, int pageSize, ResultListener callback);

    void query(String id, ResultListener callback);

    MediaItem findItem(String deviceId);

    /**
     * Same parameters as queryPage, used for a child listing.
     */
    void queryChildren(String deviceId, int sortMode, int pageIndex, int pageSize, ResultListener callback);

    String getPath();

    void clear();

    String keyOf(String path);

    DisplayDataObject loadDisplayTrack(SQLiteDatabase database, String trackId);

    String findKey(boolean isDirectory, String playerName);

    /**
     * Unlike findItem, which returns directly, this delivers the MediaItem through a callback.
     */
    void fetchItem(String path, ResultCallback<MediaItem> callback);

    void remove(String deviceId);

    DisplayDataObject loadDisplayRoot(SQLiteDatabase database, String rootId);

    String getLastKey();

    /**
     * Receives the path the items belong to and the items themselves. totalCount is passed
     * separately from the list.
     */
    public interface ResultListener {
        void onItems(String currentPath, ArrayList<MediaItem> items, int totalCount);
    }
}
