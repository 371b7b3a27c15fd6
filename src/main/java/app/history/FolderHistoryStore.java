/*
 * Saves and restores one browse-history list per service as string settings. On save,
 * serializeEntry turns each HistoryEntry into JSON and nests inside it the JSON that serializeItem
 * builds for the entry's MediaItem. Loading runs the reverse path through deserializeEntry and
 * deserializeItem, and the sortTypeKey value picks the UPnP, Veltabex or Tidal layout on read. A
 * full save rewrites a table, while an append writes only positions past the stored count, and
 * every table also keeps the owner id that is checked before loading. init must run before any of
 * this, because it creates the Gson instance that every conversion uses.
 */
package app.history;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.log.UiUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.manager.veltabex.models.EFeaturedType;

import app.library.model.FolderItem;
import app.library.model.MediaItem;
import app.library.model.AlbumRecord;
import app.library.model.AlbumDraft;
import app.library.model.ArtistRecord;
import app.library.model.VeltabexRequest;
import app.library.model.PlaylistRequest;
import app.library.model.AlbumListRequest;
import app.library.model.AlbumFilterRequest;
import app.library.model.ArtistRequest;
import app.library.model.ContentRequest;
import app.library.model.MixRequest;
import app.library.model.PlaylistFilterRequest;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores one browse history per service (Veltabex, Tidal, UPnP), each in its own settings table. A
 * table holds the entry count, the current index, one serialized entry per position under the
 * prefix key plus the position, and the id of the user or device it belongs to.
 */
public class FolderHistoryStore extends BaseSettings {
    /**
     * Keys of the per-table layout. Entry i is stored under historyTablePrefixKey + i, so the
     * third entry of a table sits under "HISTORY_TABLE_PREFIX2". The count key tells loadTable how
     * many of these positions to read.
     */
    public final String historyIndexKey = "HISTORY_INDEX";
    public final String historyTableCountKey = "HISTORY_TABLE_COUNT";
    public final String historyTablePrefixKey = "HISTORY_TABLE_PREFIX";
    public final String userIdKey = "USER_ID_KEY";
    public final String deviceIdKey = "DEVICE_ID_KEY";
    /**
     * Table names passed as tableKey. saveTable and appendTable compare tableKey with
     * upnpFolderHistoryTable to choose the UPnP item layout.
     */
    public final String veltabexFolderHistoryTable = "VELTABEX_FOLDER_HISTORY_TABLE";
    public final String tidalFolderHistoryTable = "TIDAL_FOLDER_HISTORY_TABLE";
    public final String upnpFolderHistoryTable = "UPNP_FOLDER_HISTORY_TABLE";

    /**
     * One history position: the browsed item plus two ids stored beside it. numberId is written as
     * a decimal string and reads back as 0 when it is missing or cannot be parsed.
     */
    public static class HistoryEntry {
        public MediaItem item;
        public String stringId;
        public long numberId;
    }

    /**
     * Held weakly, so getContext can return null once the context is gone. serializeItem builds
     * its titles with whatever getContext returns.
     */
    public WeakReference<Context> contextRef;
    public Gson gson;

    /**
     * Keys inside a serialized item or entry map. Several keys are shared across services with
     * different contents. queryKey holds the folder path for UPnP, the query for Veltabex and the
     * title for Tidal. albumIdKey holds albumTitle for Veltabex but duration for Tidal.
     */
    public final String historyStringIdKey = "HISTORY_STRING_ID_KEY";
    public final String historyNumberIdKey = "HISTORY_NUMBER_ID_KEY";
    public final String historyKeyKey = "HISTORY_KEY_KEY";
    public final String sortTypeKey = "SORT_TYPE_KEY";
    public final String listTypeKey = "LIST_TYPE_KEY";
    public final String subTypeKey = "SUB_TYPE_KEY";
    public final String genreKey = "GENRE_KEY";
    public final String featuredTypeKey = "FEATURED_TYPE_KEY";
    public final String queryKey = "QUERY_KEY";
    public final String dynamicTypeKey = "DYNAMIC_TYPE_KEY";
    public final String titleKey = "TITLE_KEY";
    public final String groupKey = "GROUP_KEY";
    public final String subGroupKey = "SUB_GROUP_KEY";
    public final String relatedIdKey = "RELATED_ID_KEY";
    public final String albumIdKey = "ALBUM_ID_KEY";
    public final String albumVolumeCountKey = "ALBUM_VOLUME_COUNT";
    public final String albumVolumeIndexKey = "ALBUM_VOLUME_INDEX";
    public final String albumVolumeNameKey = "ALBUM_VOLUME_NAME";
    public final String albumComposerKey = "ALBUM_COMPOSER";
    public final String albumArtistKey = "ALBUM_ARTIST";
    public final String albumResolutionKey = "ALBUM_RESOLUTION";
    public final String playlistIdKey = "PLAYLIST_ID_KEY";
    public final String artistIdKey = "ARTIST_ID_KEY";
    public final String mixIdKey = "MIX_ID_KEY";
    public final String objectIdKey = "OBJECT_ID_KEY";
    public final String parentIdKey = "PARENT_ID_KEY";
    public final String booleanValueKey = "BOOLEAN_VALUE_KEY";

    /**
     * Must run before any serialize or deserialize call. Until then gson is null, and those
     * methods end in their catch blocks, returning "" or null.
     */
    public void init(Context context) {
        contextRef = new WeakReference<>(context);

        gson = new Gson();
    }

    /**
     * A null value returns the fallback without an exception. Text that Long.parseLong rejects,
     * such as "12a" or "", prints the stack trace and also returns the fallback. Callers pass -1
     * or 0 so they can tell a missing value apart.
     */
    public final long parseLongOr(String value, long fallback) {
        try {
            return value != null ? Long.parseLong(value) : fallback;
        } catch (Exception e) {
            e.printStackTrace();
            return fallback;
        }
    }

    /**
     * Returns 0 when the table has no stored index, for example before the first save.
     */
    public final int getHistoryIndex(@NonNull String tableKey) {
        return getInt(tableKey, historyIndexKey, 0);
    }

    public int getVeltabexHistoryIndex() {
        return getHistoryIndex(veltabexFolderHistoryTable);
    }

    public int getTidalHistoryIndex() {
        return getHistoryIndex(tidalFolderHistoryTable);
    }

    public int getUpnpHistoryIndex() {
        return getHistoryIndex(upnpFolderHistoryTable);
    }

    /**
     * Returns "" for a null item, for a non-UPnP item that is neither a VeltabexRequest nor a
     * ContentRequest, or on any exception. deserializeItem turns "" back into null.
     */
    public final @NonNull
    String serializeItem(MediaItem item, boolean isUpnp) {
        if (item == null) {
            return "";
        }
        try {
            Map<String, String> data = new HashMap<>();
            // UPnP items all use the same flat layout whatever their class; only a FolderItem adds
            // a folder path. This branch returns early, so UPnP maps never get the flag or
            // subclass keys.
            if (isUpnp) {
                data.put(sortTypeKey, Long.toString(EBrowseSort.UPNP.getValue()));
                if (item instanceof FolderItem) {
                    data.put(queryKey, ((FolderItem) item).folderPath);
                }
                // The title stored under titleKey is read back into item.key, while name and
                // subtitle go under the object and parent id keys.
                data.put(titleKey, UiUtils.getItemTitle(getContext(), item));
                if (item.name != null) {
                    data.put(objectIdKey, item.name);
                }
                if (item.subtitle != null) {
                    data.put(parentIdKey, item.subtitle);
                }
                return gson.toJson(data, HashMap.class);
            }
            if (item instanceof VeltabexRequest) {
                VeltabexRequest request = (VeltabexRequest) item;
                data.put(sortTypeKey, Long.toString(EBrowseSort.VELTABEX.getValue()));
                data.put(listTypeKey, request.contentType.getValue());
                data.put(titleKey, UiUtils.getItemTitle(getContext(), request));

                // limit is stored under genreKey, and deserializeItem restores it from that same
                // key into limit.
                if (request.limit != null) {
                    data.put(genreKey, Long.toString((long) request.limit));
                }
                if (request.featuredType != null) {
                    data.put(featuredTypeKey, request.featuredType.getValue());
                }
                if (request.targetType != null) {
                    data.put(subTypeKey, request.targetType.getValue());
                }
                if (request.query != null) {
                    data.put(queryKey, request.query);
                }
                if (request.label != null) {
                    data.put(dynamicTypeKey, request.label);
                }

                // Subclass checks are nested inside the VeltabexRequest branch. AlbumDraft is
                // recognised on read only by the presence of albumVolumeIndexKey, which is written
                // only here.
                if (item instanceof AlbumRecord) {
                    // albumYear is written only when it is positive. deserializeItem likewise sets
                    // it only when the stored value is above 0, so otherwise the field keeps the
                    // value the constructor gave it.
                    data.put(albumIdKey, ((AlbumRecord) request).albumTitle);
                    if (((AlbumRecord) request).albumYear > 0) {
                        data.put(albumVolumeCountKey, Integer.toString(((AlbumRecord) request).albumYear));
                    }
                    data.put(albumResolutionKey, request.rootKey);
                    // The joined artist names are stored as one string and come back through a
                    // single addTag call, not as separate artists.
                    data.put(albumArtistKey, UiUtils.joinArtistNames(request));
                    if (request instanceof AlbumDraft) {
                        data.put(albumVolumeIndexKey, Integer.toString(((AlbumDraft) request).count));
                        data.put(albumVolumeNameKey, ((AlbumDraft) request).artistKey);
                        data.put(albumComposerKey, ((AlbumDraft) request).genre);
                    }
                } else if (item instanceof PlaylistRequest) {
                    data.put(playlistIdKey, Long.toString(((PlaylistRequest) request).playlistId));
                } else if (item instanceof ArtistRecord) {
                    data.put(artistIdKey, Long.toString(((ArtistRecord) request).artistId));
                }

                // Packs three booleans into one number: loaded adds 1, tag adds 2 and mediaType
                // adds 4. With loaded and mediaType true and tag false the value is 5, stored as
                // "5". deserializeItem then tests 5 & 0x1, 5 & 0x2 and 5 & 0x4 to get true, false,
                // true back.
                int flag = 0;
                if (request.loaded) {
                    flag++;
                }
                if (request.tag) {
                    flag += 2;
                }
                if (request.mediaType) {
                    flag += 4;
                }
                data.put(booleanValueKey, Long.toString(flag));

                return gson.toJson(data, HashMap.class);
            } else if (item instanceof ContentRequest) {
                ContentRequest request = (ContentRequest) item;
                data.put(sortTypeKey, Long.toString(EBrowseSort.TIDAL.getValue()));
                data.put(titleKey, UiUtils.getItemTitle(getContext(), request));

                if (request.source != null) {
                    // Tidal stores its enum codes as numbers. Veltabex stores its codes as strings.
                    data.put(listTypeKey, Long.toString(request.source.getValue()));
                }
                if (request.type != null) {
                    data.put(subTypeKey, Long.toString(request.type.getValue()));
                }
                if (request.query != null) {
                    data.put(groupKey, request.query);
                }
                if (request.region != null) {
                    data.put(subGroupKey, request.region);
                }
                if (request.title != null) {
                    data.put(queryKey, request.title);
                }
                // timestamp is written for every Tidal item, so deserializeItem finds relatedIdKey
                // in each map this method produced.
                data.put(relatedIdKey, Long.toString(request.timestamp));

                // deserializeItem picks the Tidal subclass from listTypeKey. The fields written in
                // these branches only refill the subclass once it is chosen.
                if (item instanceof MixRequest) {
                    data.put(mixIdKey, ((MixRequest) request).seedName);
                } else if (item instanceof AlbumListRequest) {
                    data.put(albumIdKey, Long.toString(((AlbumListRequest) request).duration));
                    if (((AlbumListRequest) request).trackCount > 0) {
                        data.put(albumVolumeCountKey, Integer.toString(((AlbumListRequest) request).trackCount));
                    }
                    data.put(albumResolutionKey, request.rootKey);
                    data.put(albumArtistKey, UiUtils.joinArtistNames(request));
                    // On read, AlbumFilterRequest is told apart from AlbumListRequest only by
                    // albumVolumeIndexKey being present.
                    if (item instanceof AlbumFilterRequest) {
                        data.put(albumVolumeIndexKey, Integer.toString(((AlbumFilterRequest) request).count));
                    }
                } else if (item instanceof PlaylistFilterRequest) {
                    data.put(playlistIdKey, ((PlaylistFilterRequest) request).playlistUuid);
                } else if (item instanceof ArtistRequest) {
                    data.put(artistIdKey, Long.toString(((ArtistRequest) request).since));
                }

                // Same bit layout as the Veltabex branch above.
                int flag = 0;
                if (request.loaded) {
                    flag++;
                }
                if (request.tag) {
                    flag += 2;
                }
                if (request.mediaType) {
                    flag += 4;
                }
                data.put(booleanValueKey, Long.toString(flag));

                return gson.toJson(data, HashMap.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for a non-UPnP item of neither request type, and after any exception in the
        // branches above.
        return "";
    }

    /**
     * The item's JSON is nested as a string value under historyKeyKey, so an entry is JSON holding
     * an escaped JSON string. A null item becomes "" here and reads back as a null item, and
     * stringId may be stored as null.
     */
    public final @NonNull
    String serializeEntry(HistoryEntry entry, boolean isUpnp) {
        if (entry == null) {
            return "";
        }
        try {
            Map<String, String> map = new HashMap<>();
            map.put(historyKeyKey, serializeItem(entry.item, isUpnp));
            map.put(historyStringIdKey, entry.stringId);
            map.put(historyNumberIdKey, Long.toString(entry.numberId));

            return gson.toJson(map, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public Context getContext() {
        // The reference is copied to a local before use, so the null check and get() act on the
        // same object.
        Reference<Context> ref = contextRef;
        return ref != null ? ref.get() : null;
    }

    /**
     * Returns null, not an empty list, when the count is 0 or missing. Each position is read by
     * its index. A missing or unreadable string becomes a null element, so the list keeps the
     * stored length and positions but may hold nulls.
     */
    public final ArrayList<HistoryEntry> loadTable(@NonNull String tableKey) {
        int historyCount = getInt(tableKey, historyTableCountKey, 0);
        if (historyCount == 0) {
            return null;
        }

        ArrayList<HistoryEntry> history = new ArrayList<>();
        for (int i = 0; i < historyCount; i++) {
            String serialized = getString(tableKey, historyTablePrefixKey + i, null);
            history.add(deserializeEntry(serialized));
        }

        return history;
    }

    /**
     * An id of -1 never loads anything. The stored id also defaults to -1, so a table with no
     * saved owner matches no valid id. A table saved for a different user is not returned, and
     * null signals that there is no usable history.
     */
    public ArrayList<HistoryEntry> loadVeltabexHistory(long veltabexUserId) {
        ArrayList<HistoryEntry> history = null;
        if (veltabexUserId != -1) {
            long lastUserId = getLong(veltabexFolderHistoryTable, userIdKey, -1);
            if (veltabexUserId == lastUserId) {
                history = loadTable(veltabexFolderHistoryTable);
            }
        }

        return history;
    }

    public ArrayList<HistoryEntry> loadTidalHistory(long tidalUserId) {
        ArrayList<HistoryEntry> history = null;
        if (tidalUserId != -1) {
            long lastUserId = getLong(tidalFolderHistoryTable, userIdKey, -1);
            if (tidalUserId == lastUserId) {
                history = loadTable(tidalFolderHistoryTable);
            }
        }

        return history;
    }

    /**
     * For UPnP the owner is the device udn. An empty or null udn returns null; otherwise
     * TextUtils.equals compares it with the udn saved last.
     */
    public ArrayList<HistoryEntry> loadUpnpHistory(String udn) {
        ArrayList<HistoryEntry> history = null;
        if (!TextUtils.isEmpty(udn)) {
            String lastUdn = getString(upnpFolderHistoryTable, deviceIdKey, null);
            if (TextUtils.equals(udn, lastUdn)) {
                history = loadTable(upnpFolderHistoryTable);
            }
        }

        return history;
    }

    /**
     * Rewrites the whole table. clearAll runs before any write, so it cannot remove the entries
     * written here. An out-of-range index is clamped to the last position: with 3 entries, -1 or 7
     * both become 2. Callers pass only non-empty lists, which keeps the stored index at 0 or
     * above.
     */
    public final void saveTable(@NonNull String tableKey, ArrayList<HistoryEntry> history, int historyIndex) {
        clearAll(tableKey);

        for (int i = 0; i < history.size(); i++) {
            String serialized = serializeEntry(history.get(i), upnpFolderHistoryTable.equals(tableKey));
            setString(tableKey, historyTablePrefixKey + i, serialized);
        }
        setInt(tableKey, historyTableCountKey, history.size());

        if (historyIndex < 0 || historyIndex >= history.size()) {
            historyIndex = history.size() - 1;
        }
        setInt(tableKey, historyIndexKey, historyIndex);
    }

    /**
     * A null list, an empty list, or a single entry without an item leaves the stored table
     * untouched. The owner id is written after the table, which pairs the id with the content that
     * loadVeltabexHistory will check it against.
     */
    public void saveVeltabexHistory(ArrayList<HistoryEntry> history, int index, long veltabexUserId) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (history.size() == 1 && history.get(0).item == null) {
            return;
        }

        saveTable(veltabexFolderHistoryTable, history, index);
        setLong(veltabexFolderHistoryTable, userIdKey, veltabexUserId);
    }

    /**
     * Same guards and write order as saveVeltabexHistory, keyed by the Tidal user id.
     */
    public void saveTidalHistory(ArrayList<HistoryEntry> history, int index, long tidalUserId) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (history.size() == 1 && history.get(0).item == null) {
            return;
        }

        saveTable(tidalFolderHistoryTable, history, index);
        setLong(tidalFolderHistoryTable, userIdKey, tidalUserId);
    }

    /**
     * Same guards and order again, but the owner is the device udn, stored as a string under
     * deviceIdKey.
     */
    public void saveUpnpHistory(ArrayList<HistoryEntry> history, int index, String udn) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (history.size() == 1 && history.get(0).item == null) {
            return;
        }

        saveTable(upnpFolderHistoryTable, history, index);
        setString(upnpFolderHistoryTable, deviceIdKey, udn);
    }

    /**
     * Returns null for null or "" input, for malformed JSON, and for a sortTypeKey value that
     * matches none of the three services. parseLongOr turns a missing or unparseable sort value
     * into -1.
     */
    public final MediaItem deserializeItem(String jsonItem) {
        if (jsonItem == null || jsonItem.isEmpty()) {
            return null;
        }
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> data = gson.fromJson(jsonItem, type);
            long sortValue = parseLongOr(data.get(sortTypeKey), -1);

            if (sortValue == EBrowseSort.UPNP.getValue()) {
                String folderPath = data.get(queryKey);
                // FolderItem is chosen only when queryKey is present, which serializeItem writes
                // only for FolderItem items.
                MediaItem item = folderPath != null ? new FolderItem(folderPath) : new MediaItem();
                item.key = data.get(titleKey);
                item.name = data.get(objectIdKey);
                item.subtitle = data.get(parentIdKey);
                return item;
            } else if (sortValue == EBrowseSort.VELTABEX.getValue()) {
                VeltabexRequest request;
                String itemTitle = data.get(titleKey);
                // The ContentType code selects the subclass. Any type other than ALBUM, PLAYLIST
                // or ARTIST becomes a plain VeltabexRequest with the title in key.
                VeltabexRequest.ContentType contentType = VeltabexRequest.ContentType.fromCode(data.get(listTypeKey));
                if (contentType == VeltabexRequest.ContentType.ALBUM) {
                    // -1 means albumVolumeIndexKey was absent, so the saved item was a plain
                    // AlbumRecord. Any stored count, including 0, rebuilds an AlbumDraft with its
                    // artistKey and genre.
                    int albumVolumeIndex = (int) parseLongOr(data.get(albumVolumeIndexKey), -1);
                    if (albumVolumeIndex == -1) {
                        request = new AlbumRecord(itemTitle);
                    } else {
                        request = new AlbumDraft(itemTitle, albumVolumeIndex)
                                .setArtistKey(data.get(albumVolumeNameKey))
                                .setGenre(data.get(albumComposerKey));
                    }
                    ((AlbumRecord) request).albumTitle = data.get(albumIdKey);
                    long albumVolumeCount = parseLongOr(data.get(albumVolumeCountKey), 0);
                    if (albumVolumeCount > 0) {
                        ((AlbumRecord) request).albumYear = (int) albumVolumeCount;
                    }
                    request.rootKey = data.get(albumResolutionKey);
                    String albumArtist = data.get(albumArtistKey);
                    if (!TextUtils.isEmpty(albumArtist)) {
                        request.addTag(albumArtist);
                    }
                } else if (contentType == VeltabexRequest.ContentType.PLAYLIST) {
                    request = new PlaylistRequest(itemTitle);
                    ((PlaylistRequest) request).playlistId = parseLongOr(data.get(playlistIdKey), 0);
                } else if (contentType == VeltabexRequest.ContentType.ARTIST) {
                    request = new ArtistRecord(itemTitle);
                    ((ArtistRecord) request).artistId = parseLongOr(data.get(artistIdKey), 0);
                } else {
                    request = new VeltabexRequest();
                    request.key = itemTitle;
                }
                // contentType is assigned after the subclass is built, so the field holds the
                // value read from listTypeKey whatever the constructor set.
                request.contentType = contentType;

                String genre = data.get(genreKey);
                if (genre != null) {
                    // limit is restored only when genreKey is present; a value that cannot be
                    // parsed gives 0.
                    request.limit = (int) parseLongOr(genre, 0);
                }
                String featuredType = data.get(featuredTypeKey);
                if (featuredType != null) {
                    request.featuredType = EFeaturedType.fromValue(featuredType);
                }
                String subType = data.get(subTypeKey);
                if (subType != null) {
                    request.targetType = VeltabexRequest.ContentType.fromCode(subType);
                }
                request.query = data.get(queryKey);
                request.label = data.get(dynamicTypeKey);

                // A missing flag parses to 0, so all three booleans come back false.
                long flag = parseLongOr(data.get(booleanValueKey), 0);
                request.loaded = (flag & 0x1) != 0;
                request.tag = (flag & 0x2) != 0;
                request.mediaType = (flag & 0x4) != 0;

                return request;
            } else if (sortValue == EBrowseSort.TIDAL.getValue()) {
                ContentRequest request;
                String itemTitle = data.get(titleKey);
                // A missing listTypeKey becomes fromCode(-1). The result picks the subclass as in
                // the Veltabex branch, with MIX as an extra case and a plain ContentRequest for
                // anything else.
                ContentRequest.ListSource listSource = ContentRequest.ListSource.fromCode((int) parseLongOr(data.get(listTypeKey), -1));

                if (listSource == ContentRequest.ListSource.ALBUM) {
                    int albumVolumeIndex = (int) parseLongOr(data.get(albumVolumeIndexKey), -1);
                    if (albumVolumeIndex == -1) {
                        request = new AlbumListRequest(itemTitle);
                    } else {
                        request = new AlbumFilterRequest(itemTitle, albumVolumeIndex);
                    }
                    ((AlbumListRequest) request).duration = parseLongOr(data.get(albumIdKey), 0);
                    long albumVolumeCount = parseLongOr(data.get(albumVolumeCountKey), 0);
                    if (albumVolumeCount > 0) {
                        ((AlbumListRequest) request).trackCount = (int) albumVolumeCount;
                    }
                    request.rootKey = data.get(albumResolutionKey);
                    String albumArtist = data.get(albumArtistKey);
                    if (!TextUtils.isEmpty(albumArtist)) {
                        request.addTag(albumArtist);
                    }
                } else if (listSource == ContentRequest.ListSource.PLAYLIST) {
                    request = new PlaylistFilterRequest(itemTitle);
                    ((PlaylistFilterRequest) request).playlistUuid = data.get(playlistIdKey);
                } else if (listSource == ContentRequest.ListSource.ARTIST) {
                    request = new ArtistRequest(itemTitle);
                    ((ArtistRequest) request).since = parseLongOr(data.get(artistIdKey), 0);
                } else if (listSource == ContentRequest.ListSource.MIX) {
                    request = new MixRequest(itemTitle);
                    ((MixRequest) request).seedName = data.get(mixIdKey);
                } else {
                    request = new ContentRequest();
                    request.key = itemTitle;
                }
                // source is set after construction, like contentType above, so it always reflects
                // the stored code.
                request.source = listSource;

                String subType = data.get(subTypeKey);
                if (subType != null) {
                    request.type = ContentRequest.ListType.fromCode((int) parseLongOr(subType, -1));
                }
                request.query = data.get(groupKey);
                request.region = data.get(subGroupKey);
                request.title = data.get(queryKey);
                // A map without relatedIdKey leaves timestamp at the value the constructor gave it
                // instead of 0.
                String relatedId = data.get(relatedIdKey);
                if (relatedId != null) {
                    request.timestamp = parseLongOr(relatedId, 0);
                }

                long flag = parseLongOr(data.get(booleanValueKey), 0);
                request.loaded = (flag & 0x1) != 0;
                request.tag = (flag & 0x2) != 0;
                request.mediaType = (flag & 0x4) != 0;

                return request;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for null or empty input and on exceptions; otherwise it always returns an
     * entry. That entry's item may still be null when the nested item string is "" or cannot be
     * rebuilt.
     */
    public final HistoryEntry deserializeEntry(String jsonEntry) {
        if (jsonEntry == null || jsonEntry.isEmpty()) {
            return null;
        }
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = gson.fromJson(jsonEntry, type);

            HistoryEntry entry = new HistoryEntry();
            entry.item = deserializeItem(map.get(historyKeyKey));
            entry.stringId = map.get(historyStringIdKey);
            entry.numberId = parseLongOr(map.get(historyNumberIdKey), 0);

            return entry;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes only positions from the stored count up to history.size() - 1. Earlier positions keep
     * what was saved before, even if the list has changed there. With 2 stored and 5 in the list,
     * positions 2, 3 and 4 are written and the count becomes 5. A list no longer than the stored
     * count writes nothing.
     */
    public final void appendTable(@NonNull String tableKey, ArrayList<HistoryEntry> history, int historyIndex) {
        int savedCount = getInt(tableKey, historyTableCountKey, 0);
        if (history.size() > savedCount) {
            for (int i = savedCount; i < history.size(); i++) {
                String serialized = serializeEntry(history.get(i), upnpFolderHistoryTable.equals(tableKey));
                setString(tableKey, historyTablePrefixKey + i, serialized);
            }
            setInt(tableKey, historyTableCountKey, history.size());
            savedCount = history.size();
        }

        // Unlike saveTable, an index outside the stored count is not clamped. It is simply not
        // written, and the previous index stays.
        if (historyIndex >= 0 && historyIndex < savedCount) {
            setInt(tableKey, historyIndexKey, historyIndex);
        }
    }

    /**
     * Writes only a valid index that differs from the stored one. Because the stored index
     * defaults to -1 here, a table with entries but no stored index always gets written. Any index
     * on an empty table is ignored.
     */
    public final void updateTableIndex(@NonNull String tableKey, int index) {
        int savedCount = getInt(tableKey, historyTableCountKey, 0);
        if (index >= 0 && index < savedCount) {
            int savedIndex = getInt(tableKey, historyIndexKey, -1);
            if (savedIndex != index) {
                setInt(tableKey, historyIndexKey, index);
            }
        }
    }

    public void appendVeltabexHistory(ArrayList<HistoryEntry> history, int index, long veltabexUserId) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (history.size() == 1 && history.get(0).item == null) {
            return;
        }

        // When the stored owner differs from this one, including when no owner is stored and -1 is
        // read, the table is cleared before appending. This keeps a new user's list from being
        // added onto the previous user's positions; the new id is stored afterwards.
        if (getLong(veltabexFolderHistoryTable, userIdKey, -1) != veltabexUserId) {
            clearAll(veltabexFolderHistoryTable);
        }
        appendTable(veltabexFolderHistoryTable, history, index);
        setLong(veltabexFolderHistoryTable, userIdKey, veltabexUserId);
    }

    /**
     * Moves only the current position and makes no owner check. Entries and the stored user id
     * stay as they are.
     */
    public void setVeltabexHistoryIndex(int index) {
        updateTableIndex(veltabexFolderHistoryTable, index);
    }

    public void appendTidalHistory(ArrayList<HistoryEntry> history, int index, long tidalUserId) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (history.size() == 1 && history.get(0).item == null) {
            return;
        }

        // Same owner check and clearing as the Veltabex append, using the Tidal user id.
        if (getLong(tidalFolderHistoryTable, userIdKey, -1) != tidalUserId) {
            clearAll(tidalFolderHistoryTable);
        }
        appendTable(tidalFolderHistoryTable, history, index);
        setLong(tidalFolderHistoryTable, userIdKey, tidalUserId);
    }

    public void setTidalHistoryIndex(int index) {
        updateTableIndex(tidalFolderHistoryTable, index);
    }

    public void appendUpnpHistory(ArrayList<HistoryEntry> history, int index, String udn) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (history.size() == 1 && history.get(0).item == null) {
            return;
        }

        // TextUtils.equals treats two nulls as equal, so a null udn with no stored udn does not
        // clear the table.
        if (!TextUtils.equals(getString(upnpFolderHistoryTable, deviceIdKey, null), udn)) {
            clearAll(upnpFolderHistoryTable);
        }
        appendTable(upnpFolderHistoryTable, history, index);
        setString(upnpFolderHistoryTable, deviceIdKey, udn);
    }

    /**
     * Like the other index setters, this ignores the device udn and changes only the stored
     * position.
     */
    public void setUpnpHistoryIndex(int index) {
        updateTableIndex(upnpFolderHistoryTable, index);
    }
}
