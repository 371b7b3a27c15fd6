/*
 * Serves a prebuilt SQLite music library, opened read-only from the app's disk directory, and
 * turns its tables into sectioned browse data for each sort mode. It also pages through a UPnP
 * media server's browse and search results through LuminController and hands each page to
 * ResultListener callbacks. One shared helper lives in the static instance field. setDbFileName
 * makes it reopen the file, and reopen refreshes the static version, date and album-count values
 * and empties the browse caches. A full container load started by loadSection runs on its own
 * thread in browseAllPages. It shares cachedItems and cachedTotals under lock, and it shares
 * listeners that joined later through pendingListeners. The query methods return null, 0 or -1
 * when no database is open.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.text.TextUtils;

import app.player.DeviceDatabase.ResultListener;
import app.settings.ConfigManager;
import app.log.Logger;
import app.library.model.MediaItem;
import app.history.AppSettings;
import app.data.AlbumSortField;

import com.velvenia.LuminController;
import com.plutinosoft.platinum.MediaObject;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.manager.upnp.data.DisplayDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One helper is shared through getInstance. The SQLite file is not managed by SQLiteOpenHelper; it
 * is held in the database field, which reopen opens directly.
 */
public class MusicDatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = MusicDatabaseHelper.class.getName();
    /**
     * Created lazily by getInstance and dropped by reset; setDbFileName reopens it only when it
     * exists.
     */
    public static MusicDatabaseHelper instance;
    /**
     * File name resolved against AppSettings.getDiskDir() by reopen and canOpenDatabaseFile; reset
     * sets it to an empty string.
     */
    public static String dbFileName;
    /**
     * Highest VERSION_COUNT read on the last reopen; -1 after reset or when no database is open.
     */
    public static int updateVersionCount;
    /**
     * Last line of the newest update entry, trimmed by queryUpdateDate on reopen; null after
     * reset.
     */
    public static String updateDate;
    /**
     * Number of distinct albums from countAlbums on the last reopen; -1 after reset.
     */
    public static int albumCount;
    /**
     * 28 index labels: "!" for printable ASCII that is not a letter, A to Z, and full-width "＃"
     * for everything else, in the order the section-index loops walk them. Each value
     * sectionLabelOf can return is in this list, except null.
     */
    public final List<String> sectionLabels = Arrays.asList("!", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "＃");
    /**
     * Read-only connection opened by reopen. It is null until then and after close, and every
     * query method checks it or falls back to it.
     */
    public SQLiteDatabase database;
    /**
     * Key of the most recent load started by loadSection, cleared by clearCaches; written only
     * under lock.
     */
    public String lastBrowseKey = null;
    /**
     * Guards cachedItems, cachedTotals and lastBrowseKey. Where both are held, pendingListeners is
     * always taken first and lock second.
     */
    public final Object lock = new Object();
    /**
     * Listeners that called loadSection while a load for the same key was already cached or
     * running; they receive each further page. Guarded by synchronizing on the map itself.
     */
    public final HashMap<String, ArrayList<ResultListener>> pendingListeners = new HashMap<String, ArrayList<ResultListener>>();
    /**
     * Items received so far per load key. loadSection puts an empty list before the load starts,
     * and browseAllPages stops when the entry is gone. So removing a key through removeCache or
     * clearCaches ends its load after the page in flight.
     */
    public final HashMap<String, ArrayList<MediaItem>> cachedItems = new HashMap<String, ArrayList<MediaItem>>();
    /**
     * Total match count per key, stored by browseAllPages before its first page; loadSection
     * reports -1 while it is absent.
     */
    public final HashMap<String, Integer> cachedTotals = new HashMap<String, Integer>();

    /**
     * A null name makes SQLiteOpenHelper use an in-memory database at version 1. onCreate and
     * onUpgrade are empty, so the helper's own connection holds no schema.
     */
    public MusicDatabaseHelper(Context context) {
        super(context, null, null, 1);
    }

    /**
     * Puts every static value back to its "unknown" state and discards the singleton. The next
     * getInstance then builds a fresh helper whose database stays null until reopen. A failing
     * close is printed and ignored, so the instance is cleared in either case.
     */
    public static void reset() {
        updateVersionCount = -1;
        updateDate = null;
        albumCount = -1;
        dbFileName = "";
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    /**
     * Formats a stored date for display. Missing values become "----" when isZeroFilled, otherwise
     * an empty string. "2019-03-15" is returned as is, "2019-01-01" becomes "2019", "2019-05" and
     * "2019" become "2019". A two-character value has no year and "abcd" fails to parse; both give
     * the empty value.
     */
    public static String formatDateString(String str, boolean isZeroFilled) {
        String emptyValue = isZeroFilled ? "----" : "";
        // "-1" is treated like an empty value, the same marker the year queries use for an unknown
        // year.
        if (str == null || str.length() == 0 || str.equalsIgnoreCase("-1")) {
            return emptyValue;
        }
        // Anything past the first ten characters, such as a time part, is cut off before parsing.
        if (str.length() > 10) {
            str = str.substring(0, 10);
        }
        int day = 1;
        int month = -1;
        int year = -1;
        try {
            // A full date is read at fixed positions: year 0–4, month 5–7, day 8–10. The separator
            // characters are not checked.
            if (str.length() == 10) {
                year = Integer.parseInt(str.substring(0, 4));
                month = Integer.parseInt(str.substring(5, 7));
                day = Integer.parseInt(str.substring(8, 10));
            } else {
                // Shorter strings yield only a year. Month and day are forced to 1 so the result
                // collapses to the bare year below.
                if (str.length() > 4) {
                    year = Integer.parseInt(str.substring(0, 4));
                } else if (str.length() == 4) {
                    year = Integer.parseInt(str);
                }
                day = 1;
                month = 1;
            }
            if (year == -1) {
                return emptyValue;
            }
            // A first-of-January date is shown as just the year. Any other full date is returned
            // in its original form.
            return day == 1 && month == 1 ? String.format(Locale.US, "%d", year) : str;
        } catch (NumberFormatException numberFormatException) {
            numberFormatException.printStackTrace();
        }
        return emptyValue;
    }

    public static int getAlbumCount() {
        return albumCount;
    }

    /**
     * With a null context no helper is created, so this returns the existing instance or null.
     */
    public static MusicDatabaseHelper getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new MusicDatabaseHelper(context);
        }
        return instance;
    }

    public static String getDbFileName() {
        return dbFileName;
    }

    public static int getUpdateVersionCount() {
        return updateVersionCount;
    }

    public static String getUpdateDate() {
        return updateDate;
    }

    /**
     * Maps a name's first character to its index label. "abba" gives "A", "1984" gives "!", and
     * "Élan" gives "＃" because 'É' is outside Basic Latin. A leading space or control character
     * also gives "＃". null or empty gives null, which the index loops skip because it is not in
     * sectionLabels.
     */
    public static String sectionLabelOf(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        char charAt = str.charAt(0);
        Character.UnicodeBlock block = Character.UnicodeBlock.of(charAt);
        if (block != Character.UnicodeBlock.BASIC_LATIN) {
            return "＃";
        }
        if ((charAt >= 'a' && charAt <= 'z') || (charAt >= 'A' && charAt <= 'Z')) {
            // Letters are upper-cased with Locale.US so "a" and "A" land on the same label.
            return String.format(Locale.US, "%s", Character.valueOf(charAt)).toUpperCase(Locale.US);
        }
        // Basic Latin characters outside the printable range '!'..'~' (space, controls, DEL) go to
        // "＃". The rest are digits and punctuation.
        if (charAt < '!' || charAt > '~') {
            return "＃";
        }
        return "!";
    }

    /**
     * Loads a whole server container in pages of 30. Each page goes to the direct listener, to
     * listeners registered under cacheKey, and onto the cached list. With totalMatch 75, requests
     * start at 0, 30 and 60, receive 30, 30 and 15 objects, and the loop ends when start reaches
     * 75. loadSection passes the same string for accessId and cacheKey.
     */
    private void browseAllPages(String accessId, String cacheKey, ResultListener resultListener) {
        ArrayList<MediaItem> page = new ArrayList<>();
        int totalMatch = LuminController.getInstance().totalMatch(accessId);
        synchronized (this.lock) {
            // The total is published before any page so callers joining through loadSection can
            // report it with their snapshot.
            this.cachedTotals.put(accessId, totalMatch);
        }
        int start = 0;
        int pageSize = 0;
        // The loop stops once start reaches totalMatch, or when it has no page size to advance by.
        // With totalMatch at 0 or below, no request is made and no listener is called.
        while (start < totalMatch) {
            try {
                // One list object is reused for every page and is handed to all listeners, so a
                // listener that keeps entries must copy them before the next request clears the
                // list.
                page.clear();
                try {
                    Logger.debug("Helper", "browse server: accessId=" + accessId + " start=" + start + " count:" + 30);
                    MediaObject[] mediaObjects = LuminController.getInstance().browseServer(accessId, start, 30);
                    if (mediaObjects != null) {
                        ArrayList<MediaItem> cached;
                        synchronized (this.lock) {
                            // A missing entry means removeCache or clearCaches dropped this key;
                            // the load returns without notifying anyone.
                            cached = this.cachedItems.get(cacheKey);
                            if (cached == null) {
                                return;
                            }
                        }
                        pageSize = mediaObjects.length;
                        for (MediaObject mediaObject : mediaObjects) {
                            page.add(MediaConverter.toDataObject(mediaObject));
                        }
                        if (resultListener != null) {
                            // The direct listener is called first and without pendingListeners
                            // held; the registered listeners follow inside the lock.
                            resultListener.onResult(accessId, page, totalMatch);
                        }
                        synchronized (this.pendingListeners) {
                            ArrayList<ResultListener> listeners = this.pendingListeners.get(cacheKey);
                            if (listeners != null) {
                                Iterator<ResultListener> it = listeners.iterator();
                                while (it.hasNext()) {
                                    it.next().onResult(accessId, page, totalMatch);
                                }
                            }
                            // The check compares the current page, not the accumulated list, with
                            // totalMatch. With totalMatch 20 and a first page of 20 the
                            // registrations are dropped. With 75 spread over pages of 30, 30 and
                            // 15 they stay until removeCache.
                            if (page.size() >= totalMatch) {
                                this.pendingListeners.remove(cacheKey);
                            }
                            // cached is the list that loadSection copies for later callers, under
                            // pendingListeners too, so a copy holds either this page or its listener
                            // is told of it. The put only stores the same reference again.
                            synchronized (this.lock) {
                                cached.addAll(page);
                                this.cachedItems.put(cacheKey, cached);
                            }
                        }
                        // Pauses 50 ms between pages. An interrupt here lands in the outer catch
                        // and ends the load.
                        Thread.sleep(50);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                return;
            }
            // advances by the size of the last page that was received; with none received yet,
            // or an empty one, there is nothing to advance by and the load ends
            if (pageSize == 0) {
                return;
            }
            start += pageSize;
        }
    }

    /**
     * Fetches one page of a container synchronously and reports it under accessId. A negative
     * total means unknown, so it is asked from the server first. A null or empty reply still
     * reaches the listener as an empty list.
     */
    public static void browseServerPage(int total, String accessId, int start, int count, ResultListener resultListener) {
        ArrayList<MediaItem> items = new ArrayList<>();
        if (total < 0) {
            total = LuminController.getInstance().totalMatch(accessId);
        }
        Logger.debug("Helper", "browse server 2: accessId=" + accessId + " start=" + start + " count:" + count);
        MediaObject[] mediaObjects = LuminController.getInstance().browseServer(accessId, start, count);
        if (mediaObjects != null && mediaObjects.length > 0) {
            for (MediaObject mediaObject : mediaObjects) {
                items.add(MediaConverter.toDataObject(mediaObject));
            }
        }
        if (resultListener != null) {
            resultListener.onResult(accessId, items, total);
        }
    }

    /**
     * Runs five searches under container "0" and treats their results as one list in the order of
     * the criteria: albums by title or artist, albums by genre, artists, genres, and audio items.
     * start and count index into that combined list. The listener gets up to count items and the
     * combined total, or an empty list when start is past the end.
     */
    public static void searchAllTypes(String query, int start, int expectedTotal, int count, ResultListener resultListener) {
        ArrayList<MediaItem> items = new ArrayList<>();
        ArrayList<String> criteria = new ArrayList<>();
        criteria.add(String.format("((upnp:class = \"object.container.album.musicAlbum\") and (dc:title contains \"%s\" or upnp:artist contains \"%s\"))", new Object[]{query, query}));
        criteria.add(String.format("((upnp:class = \"object.container.album.musicAlbum\") and upnp:genre contains \"%s\")", new Object[]{query}));
        criteria.add(String.format("((upnp:class = \"object.container.person.musicArtist\") and dc:title contains \"%s\")", new Object[]{query}));
        criteria.add(String.format("((upnp:class derivedfrom \"object.container.genre\") and (dc:title contains \"%s\" or upnp:genre contains \"%s\"))", new Object[]{query, query}));
        criteria.add(String.format("((upnp:class derivedfrom \"object.item.audioItem\") and (dc:title contains \"%s\" or upnp:artist contains \"%s\"))", new Object[]{query, query}));
        int total = 0;
        int startCriterion = -1;
        int startOffset = 0;
        int criterionIndex = 0;
        // find the criterion that contains the requested start position
        for (String criterion : criteria) {
            // Counts for every criterion are always fetched, so total is the full combined size.
            // The first criterion whose running total passes start becomes the starting one. With
            // counts 10, 4, 0, 7 and 50, start 12 falls in the second criterion at offset 12 − 10
            // = 2.
            int matches = LuminController.getInstance().searchTotalMatch("0", criterion);
            total += matches;
            if (startCriterion == -1 && start < total) {
                startOffset = start - (total - matches);
                startCriterion = criterionIndex;
            }
            criterionIndex++;
        }
        // A caller's expected total that differs from the fresh count is only logged; the fresh
        // total is what the listener receives.
        if (expectedTotal >= 0 && expectedTotal != total) {
            Logger.error(TAG, "Search :" + query + " total count are not match");
        }
        if (startCriterion >= 0) {
            MediaObject[] searchResult = LuminController.getInstance().searchServer("0", criteria.get(startCriterion), startOffset, count);
            int received;
            if (searchResult != null && searchResult.length > 0) {
                received = searchResult.length;
                for (MediaObject mediaObject : searchResult) {
                    items.add(MediaConverter.toDataObject(mediaObject));
                }
            } else {
                received = 0;
            }
            // fill the rest of the page from the following criteria
            for (int next = startCriterion + 1; received < count && next < criteria.size(); next++) {
                try {
                    // The pause before each extra search is kept even if interrupted; the
                    // interrupt is only logged.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e.toString());
                }
                MediaObject[] moreResults = LuminController.getInstance().searchServer("0", criteria.get(next), 0, count - received);
                if (moreResults != null && moreResults.length > 0) {
                    received += moreResults.length;
                    for (MediaObject mediaObject : moreResults) {
                        items.add(MediaConverter.toDataObject(mediaObject));
                    }
                }
            }
        }
        if (resultListener != null) {
            // The result is tagged "SearchItem" followed by the query, so listeners can tell it
            // apart from browse results keyed by access id.
            resultListener.onResult("SearchItem" + query, items, total);
        }
    }

    /**
     * Setting the same name again is a no-op, including null against null. Without an instance the
     * name is only stored, and it is used when reopen runs later.
     */
    public static void setDbFileName(String str) {
        if (!TextUtils.equals(dbFileName, str)) {
            dbFileName = str;
            MusicDatabaseHelper musicDatabaseHelper = instance;
            if (musicDatabaseHelper != null) {
                musicDatabaseHelper.reopen();
            }
        }
    }

    /**
     * Counts distinct PARENTID values in SONG_ALBUM, the albums that have songs. Returns 0 with no
     * database or on any error.
     */
    public int countAlbums() {
        int count = 0;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return 0;
            }
            Cursor cursor = db.rawQuery("SELECT count(DISTINCT PARENTID) FROM SONG_ALBUM", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        }
    }

    /**
     * Returns every ALBUM object id in table order, an empty list when there are none, or null
     * with no database or on error.
     */
    public List<String> getAlbumObjectIds() {
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return null;
            }
            Cursor cursor = db.rawQuery("SELECT OBJECTID FROM ALBUM", null);
            List<String> objectIds = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    objectIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return objectIds;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the album-artist view. Each section-key row is [song count, song offset, artist,
     * album id, song ids joined by '|']; one row per artist and album. ALBUM_NAME orders each
     * artist's albums by name; any other field joins ALBUM_YEAR and orders them by their earliest
     * DATE. A non-null filter keeps artists whose name contains it, bound as a parameter. Any
     * exception gives null.
     */
    public DisplayDataObject queryAlbumSortByArtist(SQLiteDatabase sqLiteDatabase, String filter, AlbumSortField albumSortField) {
        try {
            // A null database argument falls back to the helper's own connection; the same holds
            // in every query*Sort method.
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            // A fresh copy of the labels goes into the result, so the shared list is never handed
            // out.
            ArrayList labels = new ArrayList(this.sectionLabels);
            Cursor cursor = sqLiteDatabase.rawQuery(albumSortField == AlbumSortField.ALBUM_NAME ? filter == null ? "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM from ALBUM_ARTIST,SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE" : "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM from ALBUM_ARTIST,SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID AND ALBUM_ARTIST.ARTIST LIKE '%' || ? || '%' ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE" : filter == null ? "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM,ALBUM_YEAR.DATE from ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID AND ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE" : "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM,ALBUM_YEAR.DATE from ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID AND ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID AND ALBUM_ARTIST.ARTIST LIKE '%' || ? || '%'ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (cursor.moveToFirst()) {
                int labelIndex = 0;
                int row = 0;
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String name = cursor.getString(1);
                    String parentId = cursor.getString(2);
                    String objectIds = cursor.getString(3);
                    // every label up to this row's label jumps to this row
                    int indexOf = this.sectionLabels.indexOf(sectionLabelOf(name));
                    // Rows whose label is unknown, or earlier than one already reached, add
                    // nothing. With rows "Abba", "Abba", "Beatles", "Queen", the indexes become
                    // [0,0] for "!" and A, then 2 for B, then 3 for each of C through Q. Labels
                    // after the last row's label get no entry, so this list can be shorter than
                    // the labels.
                    if (indexOf != -1 && labelIndex <= indexOf) {
                        for (; labelIndex <= indexOf; labelIndex++) {
                            sectionIndexes.add(row);
                        }
                        labelIndex = indexOf + 1;
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    // The offset counts songs, not rows. Albums of 3, 2 and 5 songs get offsets 0,
                    // 3 and 5.
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            ArrayList<ArrayList<String>> uniqueKeys = new ArrayList<>();
            // Unique keys give, per artist, the number of distinct albums and a running album
            // offset. Abba with 2 albums and Beatles with 1 give offsets 0 and 2. This query joins
            // ALBUM_YEAR whatever the secondary sort.
            Cursor totalsCursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_ARTIST.ARTIST COLLATE NOCASE FROM ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID AND ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID GROUP BY ALBUM_ARTIST.ARTIST ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE" : "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_ARTIST.ARTIST COLLATE NOCASE FROM ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID  AND ALBUM_ARTIST.ARTIST LIKE '%' || ? || '%' AND ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID GROUP BY ALBUM_ARTIST.ARTIST ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (totalsCursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(totalsCursor.getString(0));
                    String name = totalsCursor.getString(1);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    uniqueKeys.add(entry);
                    offset += count;
                } while (totalsCursor.moveToNext());
            }
            totalsCursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.ALBUM_ARTIST);
            // The secondary sort code records which of the query variants above built the rows.
            displayDataObject.setSecSortMode(albumSortField.getCode());
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setUniqueSectionKey(uniqueKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same layout as the album-artist view, but artists come from the ARTIST table joined on each
     * song's OBJECTID. An album is listed once under every artist credited on one of its songs.
     * With a date order the year comes from each song's YEAR_DATE row, and only songs having one
     * are included.
     */
    public DisplayDataObject queryArtistSort(SQLiteDatabase sqLiteDatabase, String filter, AlbumSortField albumSortField) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            ArrayList labels = new ArrayList(this.sectionLabels);
            Cursor cursor = sqLiteDatabase.rawQuery(albumSortField == AlbumSortField.ALBUM_NAME ? filter == null ? "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM FROM ARTIST,SONG_ALBUM WHERE ARTIST.OBJECTID=SONG_ALBUM.OBJECTID ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE" : "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM FROM ARTIST,SONG_ALBUM WHERE ARTIST.OBJECTID=SONG_ALBUM.OBJECTID AND ARTIST.ARTIST LIKE '%' || ? || '%' ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE" : filter == null ? "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM FROM ARTIST,YEAR_DATE,SONG_ALBUM WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE" : "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM FROM ARTIST,YEAR_DATE,SONG_ALBUM WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID  AND ARTIST.ARTIST LIKE '%' || ? || '%' ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (cursor.moveToFirst()) {
                int labelIndex = 0;
                int row = 0;
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String name = cursor.getString(1);
                    String parentId = cursor.getString(2);
                    String objectIds = cursor.getString(3);
                    int indexOf = this.sectionLabels.indexOf(sectionLabelOf(name));
                    if (indexOf != -1 && labelIndex <= indexOf) {
                        for (; labelIndex <= indexOf; labelIndex++) {
                            sectionIndexes.add(row);
                        }
                        labelIndex = indexOf + 1;
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            ArrayList<ArrayList<String>> uniqueKeys = new ArrayList<>();
            // Per song artist, counts the distinct albums holding any of that artist's songs; the
            // YEAR_DATE join is applied whatever the secondary sort.
            Cursor totalsCursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ARTIST.ARTIST COLLATE NOCASE FROM ARTIST,YEAR_DATE,SONG_ALBUM WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID GROUP BY ARTIST.ARTIST ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE" : "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ARTIST.ARTIST COLLATE NOCASE FROM ARTIST,YEAR_DATE,SONG_ALBUM WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID AND ARTIST.ARTIST LIKE '%' || ? || '%' GROUP BY ARTIST.ARTIST ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (totalsCursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(totalsCursor.getString(0));
                    String name = totalsCursor.getString(1);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    uniqueKeys.add(entry);
                    offset += count;
                } while (totalsCursor.moveToNext());
            }
            totalsCursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.ARTIST);
            displayDataObject.setSecSortMode(albumSortField.getCode());
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setUniqueSectionKey(uniqueKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Composer view with the same row layout, joined on each song's OBJECTID. The inner DISTINCT
     * removes duplicate composer/song rows. The final order ends with PARENTID, so two albums with
     * the same composer and title keep a fixed order.
     */
    public DisplayDataObject queryComposerSort(SQLiteDatabase sqLiteDatabase, String filter, AlbumSortField albumSortField) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            ArrayList labels = new ArrayList(this.sectionLabels);
            Cursor cursor = sqLiteDatabase.rawQuery(albumSortField == AlbumSortField.ALBUM_NAME ? filter == null ? "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM FROM COMPOSER,SONG_ALBUM WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,ALBUM COLLATE NOCASE,PARENTID" : "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM FROM COMPOSER,SONG_ALBUM WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID AND COMPOSER.COMPOSER LIKE '%' || ? || '%' ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,ALBUM COLLATE NOCASE,PARENTID" : filter == null ? "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM FROM COMPOSER,SONG_ALBUM,YEAR_DATE WHERE COMPOSER.OBJECTID=YEAR_DATE.OBJECTID AND COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE,PARENTID" : "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM FROM COMPOSER,SONG_ALBUM,YEAR_DATE WHERE COMPOSER.OBJECTID=YEAR_DATE.OBJECTID AND COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID AND COMPOSER.COMPOSER LIKE '%' || ? || '%' ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE,PARENTID", filter == null ? null : new String[]{filter});
            if (cursor.moveToFirst()) {
                int labelIndex = 0;
                int row = 0;
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String name = cursor.getString(1);
                    String parentId = cursor.getString(2);
                    String objectIds = cursor.getString(3);
                    int indexOf = this.sectionLabels.indexOf(sectionLabelOf(name));
                    if (indexOf != -1 && labelIndex <= indexOf) {
                        for (; labelIndex <= indexOf; labelIndex++) {
                            sectionIndexes.add(row);
                        }
                        labelIndex = indexOf + 1;
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            ArrayList<ArrayList<String>> uniqueKeys = new ArrayList<>();
            // Per composer, counts the distinct albums containing that composer's songs, with a
            // running album offset.
            Cursor totalsCursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT sum(total),albumSortResult.COMPOSER COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,COMPOSER.COMPOSER COLLATE NOCASE FROM COMPOSER,SONG_ALBUM WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID GROUP BY COMPOSER.COMPOSER ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.COMPOSER ORDER BY albumSortResult.COMPOSER COLLATE NOCASE" : "SELECT sum(total),albumSortResult.COMPOSER COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,COMPOSER.COMPOSER COLLATE NOCASE FROM COMPOSER,SONG_ALBUM WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID AND COMPOSER.COMPOSER LIKE '%' || ? || '%' GROUP BY COMPOSER.COMPOSER ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.COMPOSER ORDER BY albumSortResult.COMPOSER COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (totalsCursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(totalsCursor.getString(0));
                    String name = totalsCursor.getString(1);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    uniqueKeys.add(entry);
                    offset += count;
                } while (totalsCursor.moveToNext());
            }
            totalsCursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.COMPOSER);
            displayDataObject.setSecSortMode(albumSortField.getCode());
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setUniqueSectionKey(uniqueKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Genre view with the same row layout, joining GENRE on each song. Only one query form exists,
     * so no secondary sort code is set; the filter matches genre names.
     */
    public DisplayDataObject queryGenreSort(SQLiteDatabase sqLiteDatabase, String filter) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            ArrayList labels = new ArrayList(this.sectionLabels);
            Cursor cursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT count(DISTINCT OBJECTID),GENRE,PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM (SELECT SONG_ALBUM.OBJECTID,GENRE.GENRE,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM FROM GENRE,SONG_ALBUM WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) GROUP BY GENRE, ALBUM,PARENTID ORDER BY GENRE COLLATE NOCASE,ALBUM COLLATE NOCASE" : "SELECT count(DISTINCT OBJECTID),GENRE,PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM (SELECT SONG_ALBUM.OBJECTID,GENRE.GENRE,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM FROM GENRE,SONG_ALBUM WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID AND GENRE.GENRE LIKE '%' || ? || '%' ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) GROUP BY GENRE, ALBUM,PARENTID ORDER BY GENRE COLLATE NOCASE,ALBUM COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (cursor.moveToFirst()) {
                int labelIndex = 0;
                int row = 0;
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String name = cursor.getString(1);
                    String parentId = cursor.getString(2);
                    String objectIds = cursor.getString(3);
                    int indexOf = this.sectionLabels.indexOf(sectionLabelOf(name));
                    if (indexOf != -1 && labelIndex <= indexOf) {
                        for (; labelIndex <= indexOf; labelIndex++) {
                            sectionIndexes.add(row);
                        }
                        labelIndex = indexOf + 1;
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            ArrayList<ArrayList<String>> uniqueKeys = new ArrayList<>();
            // Per genre, the number of distinct albums with a song in that genre and the running
            // album offset.
            Cursor totalsCursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT sum(total),albumSortResult.GENRE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,GENRE.GENRE FROM GENRE,SONG_ALBUM WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID GROUP BY GENRE.GENRE ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.GENRE ORDER BY albumSortResult.GENRE COLLATE NOCASE" : "SELECT sum(total),albumSortResult.GENRE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,GENRE.GENRE FROM GENRE,SONG_ALBUM WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID AND GENRE.GENRE LIKE '%' || ? || '%' GROUP BY GENRE.GENRE ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) albumSortResult GROUP BY albumSortResult.GENRE ORDER BY albumSortResult.GENRE COLLATE NOCASE", filter == null ? null : new String[]{filter});
            if (totalsCursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(totalsCursor.getString(0));
                    String name = totalsCursor.getString(1);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(name);
                    uniqueKeys.add(entry);
                    offset += count;
                } while (totalsCursor.moveToNext());
            }
            totalsCursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.GENRE);
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setUniqueSectionKey(uniqueKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recently-modified view, newest YEAR_MONTH first and then newest DATE. The name slot of each
     * row holds the album's DATE. No index labels are set, so this view has no letter index. The
     * filter matches inside DATE.
     */
    public DisplayDataObject queryLastModSort(SQLiteDatabase sqLiteDatabase, String filter) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT count(DISTINCT OBJECTID),PARENTID,GROUP_CONCAT(OBJECTID,'|'),DATE FROM ( SELECT SONG_ALBUM.OBJECTID,ALBUM_LAST_MOD.YEAR_MONTH,SONG_ALBUM.PARENTID,ALBUM_LAST_MOD.DATE,SONG_ALBUM.ALBUM,SONG_ALBUM.PARENTID FROM ALBUM_LAST_MOD,SONG_ALBUM WHERE ALBUM_LAST_MOD.OBJECTID=SONG_ALBUM.PARENTID ");
            queryBuilder.append(filter == null ? "" : "AND ALBUM_LAST_MOD.DATE LIKE '%' || ? || '%' ");
            queryBuilder.append("ORDER BY ALBUM_LAST_MOD.YEAR_MONTH DESC,ALBUM_LAST_MOD.DATE DESC,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER ) GROUP BY YEAR_MONTH,DATE,ALBUM,PARENTID ORDER BY YEAR_MONTH DESC,DATE DESC,ALBUM COLLATE NOCASE");
            Cursor cursor = sqLiteDatabase.rawQuery(queryBuilder.toString(), filter == null ? null : new String[]{filter});
            if (cursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String parentId = cursor.getString(1);
                    String objectIds = cursor.getString(2);
                    String date = cursor.getString(3);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(date);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                } while (cursor.moveToNext());
            }
            cursor.close();
            ArrayList<ArrayList<String>> uniqueKeys = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            // Totals are counted per YEAR_MONTH and DATE and then summed per YEAR_MONTH. A month
            // whose albums fall on two dates, with 3 and 2 albums, gets 5.
            stringBuilder.append("SELECT sum(total),albumSortResult.YEAR_MONTH FROM ( SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_LAST_MOD.YEAR_MONTH FROM ALBUM_LAST_MOD,SONG_ALBUM WHERE ALBUM_LAST_MOD.OBJECTID=SONG_ALBUM.PARENTID ");
            stringBuilder.append(filter == null ? "" : "AND ALBUM_LAST_MOD.DATE LIKE '%' || ? || '%' ");
            stringBuilder.append("GROUP BY ALBUM_LAST_MOD.YEAR_MONTH,ALBUM_LAST_MOD.DATE ORDER BY ALBUM_LAST_MOD.YEAR_MONTH DESC, ALBUM_LAST_MOD.DATE DESC,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID ) albumSortResult GROUP BY albumSortResult.YEAR_MONTH ORDER BY albumSortResult.YEAR_MONTH DESC");
            Cursor totalsCursor = sqLiteDatabase.rawQuery(stringBuilder.toString(), filter == null ? null : new String[]{filter});
            if (totalsCursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(totalsCursor.getString(0));
                    String yearMonth = totalsCursor.getString(1);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(yearMonth);
                    uniqueKeys.add(entry);
                    offset += count;
                } while (totalsCursor.moveToNext());
            }
            totalsCursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.LAST_MOD);
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setUniqueSectionKey(uniqueKeys);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Song view grouped by SONG.SORTGROUP. Each row holds the group's song count, offset, the
     * group value as name, an empty album id, and the group's song ids ordered by title. The
     * filter string is bound twice because both subqueries carry a placeholder. No unique keys are
     * built.
     */
    public DisplayDataObject querySongSort(SQLiteDatabase sqLiteDatabase, String filter) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            ArrayList labels = new ArrayList(this.sectionLabels);
            Cursor cursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT TOTAL, A.SORTGROUP, JOIN_OBJID FROM (SELECT count(DISTINCT OBJECTID) AS TOTAL,SORTGROUP FROM SONG GROUP BY SORTGROUP ORDER BY TITLE) A JOIN (SELECT SORTGROUP, GROUP_CONCAT(OBJECTID,'|') AS JOIN_OBJID FROM (SELECT SORTGROUP, OBJECTID FROM SONG ORDER BY SORTGROUP, TITLE COLLATE NOCASE) GROUP BY SORTGROUP) B ON A.SORTGROUP=B.SORTGROUP" : "SELECT TOTAL, A.SORTGROUP, JOIN_OBJID FROM (SELECT count(DISTINCT OBJECTID) AS TOTAL,SORTGROUP FROM SONG WHERE TITLE LIKE '%' || ? || '%' GROUP BY SORTGROUP ORDER BY TITLE) A JOIN (SELECT SORTGROUP, GROUP_CONCAT(OBJECTID,'|') AS JOIN_OBJID FROM (SELECT SORTGROUP, OBJECTID FROM SONG WHERE TITLE LIKE '%' || ? || '%' ORDER BY SORTGROUP, TITLE COLLATE NOCASE) GROUP BY SORTGROUP) B ON A.SORTGROUP=B.SORTGROUP", filter == null ? null : new String[]{filter, filter});
            if (cursor.moveToFirst()) {
                int labelIndex = 0;
                int row = 0;
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String sortGroup = cursor.getString(1);
                    String objectIds = cursor.getString(2);
                    // The label comes from the SORTGROUP value rather than the song title.
                    int indexOf = this.sectionLabels.indexOf(sectionLabelOf(sortGroup));
                    if (indexOf != -1 && labelIndex <= indexOf) {
                        for (; labelIndex <= indexOf; labelIndex++) {
                            sectionIndexes.add(row);
                        }
                        labelIndex = indexOf + 1;
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(sortGroup);
                    entry.add("");
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.SONG);
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Album view, one row per album. Albums are grouped by title case-insensitively and by
     * PARENTID, so two albums with the same title but different ids stay separate rows. Song ids
     * follow SORTORDER within each album.
     */
    public DisplayDataObject queryAlbumSort(SQLiteDatabase sqLiteDatabase, String filter) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            ArrayList labels = new ArrayList(this.sectionLabels);
            Cursor cursor = sqLiteDatabase.rawQuery(filter == null ? "SELECT count(DISTINCT OBJECTID),ALBUM,PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM (SELECT OBJECTID,ALBUM,PARENTID FROM SONG_ALBUM ORDER BY ALBUM COLLATE NOCASE,PARENTID,SORTORDER) GROUP BY ALBUM COLLATE NOCASE,PARENTID ORDER BY ALBUM COLLATE NOCASE,PARENTID" : "SELECT count(DISTINCT OBJECTID),ALBUM,PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM (SELECT OBJECTID,ALBUM,PARENTID FROM SONG_ALBUM WHERE SONG_ALBUM.ALBUM LIKE '%' || ? || '%' ORDER BY ALBUM COLLATE NOCASE,PARENTID,SORTORDER) GROUP BY ALBUM COLLATE NOCASE,PARENTID ORDER BY ALBUM COLLATE NOCASE,PARENTID", filter == null ? null : new String[]{filter});
            if (cursor.moveToFirst()) {
                int labelIndex = 0;
                int row = 0;
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    String album = cursor.getString(1);
                    String parentId = cursor.getString(2);
                    String objectIds = cursor.getString(3);
                    int indexOf = this.sectionLabels.indexOf(sectionLabelOf(album));
                    if (indexOf != -1 && labelIndex <= indexOf) {
                        for (; labelIndex <= indexOf; labelIndex++) {
                            sectionIndexes.add(row);
                        }
                        labelIndex = indexOf + 1;
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(album);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.ALBUM);
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Year view, newest year first. Rows carry the formatted DATE as name, or "" for year -1. The
     * index labels are the 28 letters followed by year labels built from the first row. Year-index
     * entries point at the first row of each year, and the entries left over point at the albums
     * without a year.
     */
    public DisplayDataObject queryYearSort(SQLiteDatabase sqLiteDatabase, String filter) {
        try {
            if (sqLiteDatabase == null) {
                sqLiteDatabase = this.database;
            }
            ArrayList<ArrayList<String>> sectionKeys = new ArrayList<>();
            ArrayList<Integer> sectionIndexes = new ArrayList<>();
            ArrayList labels = new ArrayList(this.sectionLabels);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT count(DISTINCT OBJECTID),YEAR,PARENTID,GROUP_CONCAT(OBJECTID,'|'),DATE FROM ( SELECT SONG_ALBUM.OBJECTID,ALBUM_YEAR.YEAR,SONG_ALBUM.PARENTID,ALBUM_YEAR.DATE,SONG_ALBUM.ALBUM,SONG_ALBUM.PARENTID FROM ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_YEAR.OBJECTID=SONG_ALBUM.PARENTID ");
            stringBuilder.append(filter == null ? "" : "AND ALBUM_YEAR.DATE LIKE '%' || ? || '%' ");
            stringBuilder.append("ORDER BY ALBUM_YEAR.YEAR DESC,ALBUM_YEAR.DATE DESC,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER ) GROUP BY YEAR,DATE,ALBUM,PARENTID ORDER BY YEAR DESC,DATE DESC,ALBUM COLLATE NOCASE");
            Cursor cursor = sqLiteDatabase.rawQuery(stringBuilder.toString(), filter == null ? null : new String[]{filter.trim()});
            int row = 0;
            int labelIndex = 0;
            int unknownYearRow = 0;
            if (cursor.moveToFirst()) {
                int offset = 0;
                do {
                    String yearLabel;
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(cursor.getString(0));
                    // YEAR is parsed as an int, and -1 marks an album without a year. A
                    // non-numeric value throws and the whole method returns null.
                    int year = Integer.parseInt(cursor.getString(1));
                    // the newest year starts 27 year labels followed by "+"
                    if (row == 0) {
                        // With a newest year of 2020 the added labels are "2020" down to "1994".
                        // Older years have no label of their own. When even the first row has year
                        // -1, only "+" is added.
                        if (year != -1) {
                            for (int i = 0; i < 27; i++) {
                                labels.add(String.format(Locale.US, "%d", year - i));
                            }
                        }
                        labels.add("+");
                    }
                    String parentId = cursor.getString(2);
                    String objectIds = cursor.getString(3);
                    String date = cursor.getString(4);
                    if (year == -1) {
                        // Records the first row without a year. A value of 0 doubles as "not
                        // found", which row 0 also produces when every row is undated.
                        if (unknownYearRow == 0) {
                            unknownYearRow = row;
                        }
                        yearLabel = "";
                    } else {
                        yearLabel = formatDateString(date, false);
                        // Year labels start at index 28, so the first dated row adds its row
                        // number for all 28 letter labels and every year label down to its own
                        // year. With a first row of 2020 that is 29 entries of 0.
                        int indexOf = labels.indexOf(String.format(Locale.US, "%d", year));
                        if (indexOf != -1 && labelIndex <= indexOf) {
                            for (; labelIndex <= indexOf; labelIndex++) {
                                sectionIndexes.add(row);
                            }
                            labelIndex = indexOf + 1;
                        }
                    }
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(yearLabel);
                    entry.add(parentId);
                    entry.add(objectIds);
                    sectionKeys.add(entry);
                    offset += count;
                    row++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Without an undated row, the leftover labels point at the last row. With no rows at
            // all, row − 1 is −1 and the 28 letter labels all get −1, since "+" was never added.
            if (unknownYearRow == 0) {
                unknownYearRow = row - 1;
            }
            // remaining labels point to the albums without a year
            for (; labelIndex < labels.size(); labelIndex++) {
                sectionIndexes.add(unknownYearRow);
            }
            ArrayList<ArrayList<String>> uniqueKeys = new ArrayList<>();
            stringBuilder = new StringBuilder();
            // Per year, the number of distinct albums. These are counted per year and DATE and
            // then summed, and year -1 is shown as "".
            stringBuilder.append("SELECT sum(total),albumSortResult.YEAR FROM ( SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_YEAR.YEAR FROM ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_YEAR.OBJECTID=SONG_ALBUM.PARENTID ");
            stringBuilder.append(filter == null ? "" : "AND ALBUM_YEAR.DATE LIKE '%' || ? || '%' ");
            stringBuilder.append("GROUP BY ALBUM_YEAR.YEAR,ALBUM_YEAR.DATE ORDER BY ALBUM_YEAR.YEAR DESC, ALBUM_YEAR.DATE DESC,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID ) albumSortResult GROUP BY albumSortResult.YEAR ORDER BY albumSortResult.YEAR DESC ");
            Cursor totalsCursor = sqLiteDatabase.rawQuery(stringBuilder.toString(), filter == null ? null : new String[]{filter});
            if (totalsCursor.moveToFirst()) {
                int offset = 0;
                do {
                    ArrayList<String> entry = new ArrayList<>();
                    int count = Integer.parseInt(totalsCursor.getString(0));
                    int year = Integer.parseInt(totalsCursor.getString(1));
                    String format = year == -1 ? "" : String.format(Locale.US, "%d", year);
                    entry.add(String.format(Locale.US, "%d", count));
                    entry.add(String.format(Locale.US, "%d", offset));
                    entry.add(format);
                    uniqueKeys.add(entry);
                    offset += count;
                } while (totalsCursor.moveToNext());
            }
            totalsCursor.close();
            DisplayDataObject displayDataObject = new DisplayDataObject();
            displayDataObject.setSortMode(EBrowseSort.YEAR);
            displayDataObject.setSectionKey(sectionKeys);
            displayDataObject.setUniqueSectionKey(uniqueKeys);
            displayDataObject.setSectionBySectionKey(labels);
            displayDataObject.setSectionBySectionIndex(sectionIndexes);
            return displayDataObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the highest VERSION_COUNT in UPDATE_VERSION, or -1 with no database or on error.
     */
    public int queryUpdateVersionCount() {
        int versionCount = -1;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return -1;
            }
            Cursor cursor = db.rawQuery("SELECT max(VERSION_COUNT) FROM UPDATE_VERSION", null);
            if (cursor.moveToFirst()) {
                versionCount = cursor.getInt(0);
            }
            cursor.close();
            return versionCount;
        } catch (Exception e) {
            e.printStackTrace();
            return versionCount;
        }
    }

    /**
     * Reads the DATE text of the newest update entry and keeps only its last line, minus the first
     * word. From "first\nUpdated  x y " it keeps "x y". A last line of one word, or one whose
     * remainder is blank, is kept whole after trimming.
     */
    public String queryUpdateDate() {
        String str = null;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return null;
            }
            Cursor cursor = db.rawQuery("SELECT DATE FROM UPDATE_VERSION WHERE VERSION_COUNT = (SELECT max(VERSION_COUNT) FROM UPDATE_VERSION)", null);
            if (cursor.moveToFirst()) {
                str = cursor.getString(0);
                if (str != null) {
                    // keep the last line, without its first word
                    int lastIndexOf = str.lastIndexOf("\n");
                    if (lastIndexOf >= 0) {
                        str = str.substring(lastIndexOf + 1);
                    }
                    int indexOf = str.indexOf(" ");
                    if (indexOf >= 0) {
                        String rest = str.substring(indexOf + 1).trim();
                        if (!TextUtils.isEmpty(rest)) {
                            str = rest;
                        }
                    }
                    str = str.trim();
                }
            }
            cursor.close();
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Looks up one album's YEAR_MONTH. String.valueOf turns a null id into the text "null", which
     * is then matched like any other id. Returns null when there is no row, no database or an
     * error.
     */
    public String queryAlbumLastModYearMonth(String objectId) {
        String yearMonth = null;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return null;
            }
            Cursor cursor = db.rawQuery("SELECT YEAR_MONTH FROM ALBUM_LAST_MOD WHERE OBJECTID=?", new String[]{String.valueOf(objectId)});
            if (cursor.moveToFirst()) {
                yearMonth = cursor.getString(0);
            }
            cursor.close();
            return yearMonth;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the stored DIDL text of one object into a MediaObject; null when there is no row, no
     * database or an error.
     */
    public MediaObject queryMediaObject(String objectId) {
        MediaObject mediaObject = null;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return null;
            }
            Cursor cursor = db.rawQuery("SELECT DIDL FROM DIDL WHERE OBJECTID=?", new String[]{String.valueOf(objectId)});
            if (cursor.moveToFirst()) {
                mediaObject = MediaObject.getMediaObjectFromDIDL(cursor.getString(0));
            }
            cursor.close();
            return mediaObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * isAlbum chooses ALBUM_YEAR, keyed by album id, over YEAR_DATE, keyed by song id; the year is
     * returned as stored text.
     */
    public String queryYear(boolean isAlbum, String objectId) {
        String year = null;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return null;
            }
            Cursor cursor = db.rawQuery(!isAlbum ? "SELECT YEAR FROM YEAR_DATE WHERE OBJECTID=?" : "SELECT YEAR FROM ALBUM_YEAR WHERE OBJECTID=?", new String[]{String.valueOf(objectId)});
            if (cursor.moveToFirst()) {
                year = cursor.getString(0);
            }
            cursor.close();
            return year;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closes the directly opened connection first, then the helper's own, and leaves the field
     * null so later queries see no database.
     */
    @Override
    public synchronized void close() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.close();
            this.database = null;
        }
        super.close();
    }

    /**
     * Switches to the file named by dbFileName. The old connection is closed only after a probe
     * open of the new file has succeeded; otherwise the current connection stays in use.
     */
    public void reopen() {
        if (canOpenDatabaseFile()) {
            File file = new File(ConfigManager.getInstance().getAppSettings().getDiskDir(), dbFileName);
            if (this.database != null) {
                this.database.close();
                this.database = null;
            }
            // 17: read-only, without localized collators
            this.database = SQLiteDatabase.openDatabase(file.toString(), null, 17);
        }
        // The statics are refreshed and the caches emptied even when nothing was opened. With a
        // null database they become -1, null and 0.
        updateVersionCount = queryUpdateVersionCount();
        updateDate = queryUpdateDate();
        albumCount = countAlbums();
        clearCaches();
    }

    /**
     * Emptying cachedItems makes every running browseAllPages load stop at its next page.
     * pendingListeners is left untouched.
     */
    public void clearCaches() {
        synchronized (this.lock) {
            this.lastBrowseKey = null;
            this.cachedItems.clear();
            this.cachedTotals.clear();
        }
    }

    /**
     * Returns the object ids of albums or songs whose TITLE contains the given text, ordered by
     * title case-insensitively. The table name comes from the boolean and only the text is bound.
     */
    public ArrayList<String> searchObjectIds(boolean isAlbum, String title) {
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return null;
            }
            // %% in the format string yields a literal % for the LIKE pattern.
            Cursor cursor = db.rawQuery(String.format("SELECT OBJECTID FROM (SELECT * FROM %s ORDER BY SORTGROUP, TITLE COLLATE NOCASE) where TITLE like '%%' || ? || '%%' ORDER BY TITLE COLLATE NOCASE", new Object[]{isAlbum ? "ALBUM" : "SONG"}), new String[]{String.valueOf(title)});
            ArrayList<String> objectIds = new ArrayList<>();
            cursor.moveToFirst();
            do {
                objectIds.add(cursor.getString(0));
            } while (cursor.moveToNext());
            cursor.close();
            return objectIds;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the combined search on a new thread per call. searchAllTypes takes the expected total
     * before the count, so the arguments are reordered here.
     */
    public void searchAsync(String query, int start, int count, int total, ResultListener resultListener) {
        new Thread(() -> searchAllTypes(query, start, total, count, resultListener)).start();
    }

    /**
     * Forgets one key's listeners, items and total. Each map is cleared under its own lock, one
     * after the other rather than nested.
     */
    public void removeCache(String key) {
        synchronized (this.pendingListeners) {
            this.pendingListeners.remove(key);
        }
        synchronized (this.lock) {
            this.cachedItems.remove(key);
            this.cachedTotals.remove(key);
        }
    }

    /**
     * Runs one page fetch on a new thread. browseServerPage takes the total first, so a negative
     * total makes it ask the server.
     */
    public void browseServerAsync(String accessId, int start, int count, int total, ResultListener resultListener) {
        new Thread(() -> browseServerPage(total, accessId, start, count, resultListener)).start();
    }

    /**
     * Serves a container through the shared cache. The first call for a key creates the empty
     * entry and starts browseAllPages. Later calls get a snapshot of the pages received so far and
     * are registered for the rest. The first caller's listener is called directly by the load and
     * is not registered.
     */
    public void loadSection(String key, ResultListener resultListener) {
        ArrayList<MediaItem> items;
        int total;
        synchronized (this.lock) {
            items = this.cachedItems.get(key);
            Integer num = this.cachedTotals.get(key);
            if (num == null) {
                total = -1;
            } else {
                total = num.intValue();
            }
        }
        // A missing entry means no load is running or finished for this key. Clearing the stored
        // total makes joiners report -1 until the new load publishes it.
        if (items == null) {
            synchronized (this.lock) {
                this.lastBrowseKey = key;
                this.cachedItems.put(key, new ArrayList<MediaItem>());
                this.cachedTotals.remove(key);
            }
            new Thread(() -> browseAllPages(key, key, resultListener)).start();
        } else if (resultListener != null) {
            synchronized (this.pendingListeners) {
                // The snapshot is taken while pendingListeners is held, the same lock
                // browseAllPages holds while it notifies and appends. So a page is either in the
                // snapshot or delivered to this listener, not both.
                synchronized (this.lock) {
                    items = new ArrayList<>(items);
                }
                ArrayList<ResultListener> listeners = this.pendingListeners.get(key);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    this.pendingListeners.put(key, listeners);
                }
                listeners.add(resultListener);
                this.pendingListeners.put(key, listeners);
            }
            // items is a copy of the cached list taken with the listener's registration, so later
            // pages reach the listener only as pages. total is -1 until the running load has
            // published its count.
            resultListener.onResult(key, items, total);
        }
    }

    /**
     * The file is prebuilt and opened read-only by reopen, so no schema is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * Nothing to migrate; the helper's own connection is never used for library data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Probes the configured file by opening it read-only and closing it at once. Returns false
     * when the file is missing or SQLite refuses to open it. Only SQLiteException is caught here.
     */
    public final boolean canOpenDatabaseFile() {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
            File file = new File(appSettings.getDiskDir(), dbFileName);
            if (!file.exists()) {
                return false;
            }
            sqLiteDatabase = SQLiteDatabase.openDatabase(file.toString(), null, 17);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
        if (sqLiteDatabase != null) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the open library has songs with DIDL entries. No database gives false. Zero
     * songs gives false. Songs with a DIDL count above 0 give true, and songs with no DIDL rows
     * give false. A read-only error gives false, and any other exception gives true.
     */
    public boolean hasValidData() {
        boolean valid = false;
        boolean hasSongs = true;
        try {
            SQLiteDatabase db = this.database;
            if (db == null) {
                return false;
            }
            Cursor songCursor = db.rawQuery("SELECT count(DISTINCT OBJECTID) FROM SONG", null);
            int songCount;
            if (songCursor.moveToFirst()) {
                songCount = songCursor.getInt(0);
            } else {
                songCount = 0;
            }
            songCursor.close();
            Cursor didlCursor = db.rawQuery("SELECT count(DISTINCT OBJECTID) FROM DIDL", null);
            int didlCount;
            if (didlCursor.moveToFirst()) {
                didlCount = didlCursor.getInt(0);
            } else {
                didlCount = 0;
            }
            didlCursor.close();
            if (songCount == 0) {
                hasSongs = false;
            }
            if (songCount <= 0 || didlCount != 0) {
                valid = hasSongs;
            }
        } catch (SQLiteReadOnlyDatabaseException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
            valid = true;
        }
        return valid;
    }
}
