/*
 * Puts a lock-guarded front over a MusicDatabaseHelper, reached through a weakly held Context, and
 * adds a server walk that skips some entries. Each call looks the helper up again with
 * getDatabase. The synchronous calls hold one shared lock and return null or false when no helper
 * is found. The async queries, removeEntry and flush call the helper without the lock. Static
 * helper state such as the file name, counts and dates is read with no helper lookup. findAll
 * starts findPlayable at index 0, which browses one entry at a time through LuminController and
 * converts each entry with MediaConverter.
 */
package app.media;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.data.AlbumSortField;
import app.data.ResultCallback;
import app.library.model.MediaItem;
import app.log.Logger;
import app.player.DeviceDatabase;

import com.velvenia.LuminController;
import com.plutinosoft.platinum.MediaObject;
import com.drataro.upnpcontroller.manager.upnp.data.DisplayDataObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DataCache implements DeviceDatabase {

    /**
     * Tag passed to Logger.error when findPlayable catches an exception.
     */
    public static final String LOG_TAG;
    static {
        LOG_TAG = "a1.c";
    }

    /**
     * Guards the synchronous helper calls; a thread may enter it again while holding it, as
     * deleteDatabase does through ensureOpen.
     */
    public final Object lock = new Object();
    /**
     * Held weakly so this object does not keep the Context alive; once the Context is collected,
     * getDatabase hands null to MusicDatabaseHelper.getInstance.
     */
    public WeakReference<Context> contextRef;

    public DataCache(Context context) {

        this.contextRef = new WeakReference<>(context);
        // The helper returned here is discarded; the call only runs the getInstance lookup once
        // during construction.
        this.getDatabase();
    }

    /**
     * Browses the server starting at the given index until an item whose title does not start
     * with ">>" is found, and passes that item to the callback.
     */
    public void findPlayable(String contentId, int depth, ResultCallback<MediaItem> work) {

        try {

            // Requests a single entry at index depth; each recursive step moves that index on by
            // one.
            MediaObject[] ret = LuminController.getInstance().browseServer(contentId, depth, 1);

            // cont ends true when the walk should stop: a null or empty result stops it without
            // calling the callback, and a delivered item stops it too.
            boolean cont = true;
            if (ret != null && ret.length > 0) {
                // With max at 1, only ret[0] is examined, even if the server returns more entries.
                int max = 1;
                cont = false;
                for (int i = 0; i < max && i < ret.length; ++i) {

                    if (!cont) {

                        MediaItem ai = MediaConverter.toDataObject(ret[i]);

                        // An entry whose key, the MediaObject title, starts with ">>" is skipped;
                        // a null array element converts to null and is passed on as null.
                        if (ai == null || !(ai.key != null && ai.key.startsWith(">>"))) {
                            // If work is null, nothing is delivered and cont stays false, so the
                            // walk keeps recursing until the server returns no entry.
                            if (work != null) {

                                work.onResult(ai);

                                cont = true;
                            }
                        }
                    }
                }
            }

            if (!cont) {
                // Example: entries at 0 and 1 are titled ">>a" and ">>b" and entry 2 is titled
                // "Song"; the calls run at depth 0, 1 and 2, and only the third reaches onResult.
                // Each skipped entry adds one stack frame.
                findPlayable(contentId, depth + 1, work);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the callback, is only logged, and the walk
            // ends there.
            Logger.error(LOG_TAG, e.toString());
        }
    }

    public final MusicDatabaseHelper getDatabase() {

        // Reads the weak reference on each call, so a collected Context turns the argument into
        // null.
        Context context = (contextRef != null) ? contextRef.get() : null;
        return MusicDatabaseHelper.getInstance(context);
    }

    public boolean isAvailable() {

        synchronized (lock) {
            // True only while getInstance yields a helper for the current Context.
            return getDatabase() != null;
        }
    }

    public boolean ensureOpen() {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            if (dh != null) {

                try {
                    // Only an SQLException maps to false; any other exception from reopen reaches
                    // the caller.
                    dh.reopen();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        }

        // Reached only when no helper was found.
        return false;
    }

    @Override
    public boolean deleteDatabase(String name) {

        synchronized (lock) {

            // The name gains a ".db" suffix, so "library" becomes "library.db"; the name is set on
            // the helper class, not on one instance, and ensureOpen then reopens with it.
            MusicDatabaseHelper.setDbFileName(name + ".db");
            // Returns false when no helper exists or reopening fails; the nested lock in
            // ensureOpen is the same monitor, so it does not block.
            return ensureOpen();
        }
    }

    @Override
    public boolean isReady() {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            // False without a helper; otherwise the helper's hasValidData decides.
            return dh != null && dh.hasValidData();
        }
    }

    @Override
    public MediaItem getDataObject(String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            // The queried row goes through MediaConverter.toDataObject, which returns null for a
            // null row.
            return dh != null ? MediaConverter.toDataObject(dh.queryMediaObject(objectId)) : null;
        }
    }

    @Override
    public void close() {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            if (dh != null) {
                dh.close();
            }
        }
    }

    @Override
    public DisplayDataObject getSongSort(SQLiteDatabase db, String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.querySongSort(db, objectId) : null;
        }
    }

    @Override
    public List<String> listNames() {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.getAlbumObjectIds() : null;
        }
    }

    @Override
    public DisplayDataObject getGenreSort(SQLiteDatabase db, String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryGenreSort(db, objectId) : null;
        }
    }

    @Override
    public void clearCache() {

        synchronized (lock) {

            // Resets static helper state through the class, unlike flush, which calls clearCaches
            // on the current instance.
            MusicDatabaseHelper.reset();
        }
    }

    @Override
    public void queryAsync(String objectId, int subCount, int pos, int serialId, ResultListener listener) {

        // Takes no lock; the helper runs the browse and reports through listener, and with no
        // helper the listener is never called.
        MusicDatabaseHelper dh = getDatabase();
        if (dh != null) {

            dh.browseServerAsync(objectId, subCount, pos, serialId, listener);
        }
    }

    @Override
    public DisplayDataObject getComposerSort(SQLiteDatabase db, String objectId, AlbumSortField albumSortField) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryComposerSort(db, objectId, albumSortField) : null;
        }
    }

    @Override
    public int getVersion() {

        synchronized (lock) {
            // Returns the helper class's static album count, which needs no Context.
            return MusicDatabaseHelper.getAlbumCount();
        }
    }

    @Override
    public DisplayDataObject getArtistSort(SQLiteDatabase db, String objectId, AlbumSortField albumSortField) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryArtistSort(db, objectId, albumSortField) : null;
        }
    }

    @Override
    public void removeEntry(String objectId) {

        MusicDatabaseHelper dh = getDatabase();
        if (dh != null) {
            dh.removeCache(objectId);
        }
    }

    @Override
    public void findAll(String contentId, ResultCallback<MediaItem> callback) {

        // Starts the walk at index 0 and delivers at most one item, the first whose title lacks
        // the ">>" prefix.
        findPlayable(contentId, 0, callback);
    }

    @Override
    public void queryAsyncPaged(String objectId, int subCount, int pos, int count, ResultListener listener) {

        MusicDatabaseHelper dh = getDatabase();
        if (dh != null) {

            dh.searchAsync(objectId, subCount, pos, count, listener);
        }
    }

    @Override
    public DisplayDataObject getTitleSort(SQLiteDatabase db, String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryAlbumSort(db, objectId) : null;
        }
    }

    @Override
    public String getPath() {

        synchronized (lock) {

            // Returns only the static file name last set, for example by deleteDatabase.
            return MusicDatabaseHelper.getDbFileName();
        }
    }

    @Override
    public void loadAsync(String objectId, ResultListener listener) {

        MusicDatabaseHelper dh = getDatabase();
        if (dh != null) {

            dh.loadSection(objectId, listener);
        }
    }

    @Override
    public int getSchemaVersion() {

        synchronized (lock) {

            // The value is the helper's static update version count.
            return MusicDatabaseHelper.getUpdateVersionCount();
        }
    }

    @Override
    public DisplayDataObject getYearSort(SQLiteDatabase db, String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryYearSort(db, objectId) : null;
        }
    }

    @Override
    public ArrayList<String> listItems(boolean sortDirection, String query) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            // sortDirection and query pass straight to the helper's object-id search.
            return dh != null ? dh.searchObjectIds(sortDirection, query) : null;
        }
    }

    @Override
    public String getItemId(boolean sortDirection, String query) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            // The value comes from the helper's queryYear.
            return dh != null ? dh.queryYear(sortDirection, query) : null;
        }
    }

    @Override
    public DisplayDataObject getLastModSort(SQLiteDatabase db, String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryLastModSort(db, objectId) : null;
        }
    }

    @Override
    public DisplayDataObject getAlbumSortByArtist(SQLiteDatabase db, String objectId, AlbumSortField albumSortField) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            return dh != null ? dh.queryAlbumSortByArtist(db, objectId, albumSortField) : null;
        }
    }

    @Override
    public String getUri(String objectId) {

        synchronized (lock) {

            MusicDatabaseHelper dh = getDatabase();
            // The value comes from the helper's queryAlbumLastModYearMonth.
            return dh != null ? dh.queryAlbumLastModYearMonth(objectId) : null;
        }
    }

    @Override
    public void flush() {

        // Runs without the lock, unlike clearCache.
        MusicDatabaseHelper dh = getDatabase();

        if (dh != null) {
            dh.clearCaches();
        }
    }

    @Override
    public String getDefaultName() {

        synchronized (lock) {

            // Returns the helper's static update date string.
            return MusicDatabaseHelper.getUpdateDate();
        }
    }
}
