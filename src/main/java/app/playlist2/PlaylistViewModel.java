/*
 * Keeps the playlist screen's state in step with the player queue held by PlayerController.
 * loadPlaylistData pulls the queue ids and items into songs and songIds, which stay parallel index
 * for index. It also builds displayItems, inserting a MediaSnapshot header wherever consecutive
 * songs stop being equivalent; regroupItems rebuilds that display list from songs alone after
 * local edits. Display positions from the view are mapped back through songs to queue ids for
 * play, move and remove requests sent to PlayerController, while isModifying or isEditing mark the
 * local copy as changed. Reloads and service resubscription run as delayed runnables on a
 * main-looper Handler, and results reach the view through the LiveData fields.
 */
package app.playlist2;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.MediaType;
import app.history.AppSettings;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.MediaSnapshot;
import app.library.model.PagedQueryParams;
import app.log.Logger;
import app.player.PlayerController;
import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import java.io.File;
import java.util.ArrayList;

public class PlaylistViewModel extends ViewModel {
    public static final String LOG_TAG = "q1.n";

    /**
     * Queue items in player order, parallel to songIds: songs.get(i) has id songIds.get(i). An
     * entry is null when the player returned no item for that id.
     */
    public ArrayList<MediaItem> songs;
    public ArrayList<Integer> songIds;
    /**
     * What the list shows: songs in order, with a MediaSnapshot header before each run of
     * equivalent songs, e.g. H,s0,s1,H,s2 for two groups. View positions index this list, not
     * songs.
     */
    public ArrayList<MediaItem> displayItems;
    public MutableLiveData<ArrayList<MediaItem>> itemsLiveData =new MutableLiveData<>();
    /**
     * True from scheduleResubscribe until the resubscribe runs or is removed; it keeps
     * loadPlaylistData from pushing the resubscribe back on every short load.
     */
    public boolean isResubscribePending;
    /**
     * Set by removeItem and cleared only by loadPlaylistData. While true, reloadRunnable does
     * nothing and updateCurrentIndex schedules no reload, so local removals are not overwritten.
     */
    public boolean isEditing;
    public boolean isModifying;
    /**
     * While true, setDisplayItems ignores new lists and loadPlaylistData only reschedules itself a
     * second later.
     */
    public boolean isPaused;
    public boolean hasMissingData = false;

    /**
     * Single-entry memo for toDisplayIndex: the last songs position asked and its display index.
     * Both are reset to -1 whenever displayItems is rebuilt.
     */
    public int cachedQueryPos;
    public int cachedMappedIndex;

    public Handler mainHandler;

    public int currentIndex;
    public MutableLiveData<Integer> currentIndexLiveData = new MutableLiveData<>();
    /**
     * Display position last posted to scrollToLiveData, so non-forced updates don't repeat the
     * same scroll.
     */
    public int lastPostedIndex = -1;
    public MutableLiveData<Boolean> editModeLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> groupByAlbumLiveData = new MutableLiveData<>();
    public MutableLiveData<Integer> scrollToLiveData  = new MutableLiveData<>();
    public MutableLiveData<Boolean> confirmClearLiveData = new MutableLiveData<>();

    public Parcelable savedState;

    /**
     * -1 marks the toDisplayIndex memo as empty; a query for -1 then yields -1, which is also the
     * computed answer for that position.
     */
    public PlaylistViewModel() {
        cachedMappedIndex = -1;
        cachedQueryPos = -1;
    }

    /**
     * True when any display entry is a PagedQueryParams; false when displayItems is null or empty.
     * hasStreamItems does the same for ItemParams.
     */
    public boolean hasLocalItems() {
        if (displayItems != null) {
            for (MediaItem item : displayItems) {
                if (item instanceof PagedQueryParams) return true;
            }
        }
        return false;
    }

    public boolean hasStreamItems() {
        if (displayItems != null) {
            for (MediaItem item : displayItems) {
                if (item instanceof ItemParams) return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when edit mode was on and a switch-off is posted, so the caller can treat
     * the event as handled. getValue shows the last delivered value, so a switch-off still pending
     * in postValue is not seen.
     */
    public boolean exitEditMode() {
        if (editModeLiveData.getValue() == Boolean.TRUE) {
            editModeLiveData.postValue(Boolean.FALSE);
            return true;
        }
        return false;
    }

    public void cancelReload() {
        removeReloadCallbacks();
    }

    public void loadGroupByAlbum() {
        boolean enabled = ConfigManager.getInstance().getAppSettings().getGroupByAlbumInPlaylist();
        setGroupByAlbum(enabled);
    }

    /**
     * Turns a drag between display positions into a queue move of one song, or of a whole group
     * when a header is dragged. The target is an anchor id: dragging down places the item after
     * the target song, dragging up after the song before it, or at the front when that anchor is
     * null. Example: ids 10,11,12,13 shown as H,s0,s1,H,s2,s3. Dragging from 1 to 5 moves 10 after
     * 13; dragging from 5 to 1 hits index 0, so 13 moves with anchor null.
     */
    public void moveItem(int fromPos, int toPos) {
        Logger.debug(LOG_TAG, "fromPos:" + fromPos + " toPos:" + toPos);

        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        final ArrayList<MediaItem> playlist = songs;
        final ArrayList<Integer> idList = songIds;
        if (currentDisplayItems == null
                || playlist == null
                || idList == null)
            return;

        // Ids are read by songs index below, so the two lists must line up.
        if (playlist.size() != idList.size()) return;
        if (fromPos < 0
                || fromPos >= currentDisplayItems.size()
                || toPos < 0
                || toPos >= currentDisplayItems.size()) {
            return;
        }
        if (fromPos == toPos)
            return;

        // skip group headers at the drop position
        MediaItem toItem = currentDisplayItems.get(toPos);
        // A drop on a header steps back toward the drag start until a song is reached. Dragging
        // from 1 onto the header at 3 lands on 2, and dragging from 5 onto it lands on 4. Running
        // off either end cancels the move.
        while (toItem instanceof MediaSnapshot) {
            if (fromPos > toPos)
                toPos++;
            else
                toPos--;

            if (toPos < 0
                    || toPos >= currentDisplayItems.size()) {
                return;
            }
            toItem = currentDisplayItems.get(toPos);
        }

        // Drops any pending reload; isModifying then marks the move as outstanding until
        // loadPlaylistData clears it.
        removeReloadCallbacks();

        final MediaItem fromItem = currentDisplayItems.get(fromPos);
        Integer fromSongId = null;
        Integer toSongId = null;
        int fromIdx = -1;
        int toIdx = -1;

        // The group's songs, from groupRange.start to end inclusive, are collected in order and
        // sent with the anchor id.
        if (fromItem instanceof MediaSnapshot) {
            final IndexRange groupRange = computeGroupRange(currentDisplayItems, fromPos, playlist);
            if (groupRange == null) return;

            if (groupRange.start < 0 || groupRange.end < 0) return;
            fromIdx = groupRange.start;
            toIdx = playlist.indexOf(toItem);
            if (toIdx < 0
                    || (toIdx >= groupRange.start
                    && toIdx <= groupRange.end)) {
                // target not found or inside the moved group: restore the list
                setDisplayItems(displayItems);
                return;
            }

            Logger.debug(LOG_TAG, "startIdx:" + fromIdx + " endIdx:" + groupRange.end + " toSongIdx:" + toIdx);

            ArrayList<Integer> fromIds = new ArrayList<>();
            ArrayList<MediaItem> fromItems = new ArrayList<>();
            for (int i = groupRange.start; i <= groupRange.end; i++) {
                fromIds.add(idList.get(i));
                fromItems.add(playlist.get(i));
            }

            if (fromPos < toPos) {
                // insert after
                fromSongId = idList.get(toIdx);
            } else {
                // insert before
                if (toIdx < 1)
                    fromSongId = null;
                else
                    fromSongId = idList.get(toIdx - 1);
            }
            isModifying = true;
            PlayerController.getInstance().postPlaylistChange(fromIds, fromSongId);
        } else {
            // indexOf matches by equals, so with duplicate songs the first equal one is used.
            fromIdx = playlist.indexOf(fromItem);
            toIdx = playlist.indexOf(toItem);
            Logger.debug(LOG_TAG, "fromSongIdx:" +fromIdx + " toSongIdx:" + toIdx);
            // Missing songs, or a drop back onto the same song, send nothing and re-post the
            // current list.
            if (fromIdx < 0 || toIdx < 0 || fromIdx == toIdx) {
                setDisplayItems(displayItems);
                return;
            }
            fromSongId = idList.get(fromIdx);
            if (fromPos < toPos) {
                // insert after
                toSongId = idList.get(toIdx);
            } else {
                // insert before
                if (toIdx < 1)
                    toSongId = null;
                else
                    toSongId = idList.get(toIdx - 1);
            }
            Logger.debug(LOG_TAG, "fromSongId:" + fromSongId + " toSongId:" + toSongId);

            isModifying = true;
            PlayerController.getInstance().moveMedia(fromSongId, toSongId);
        }
    }

    public boolean isModifying() {
        return isModifying;
    }

    /**
     * The answer is memoized in settings: a non-null flag is returned as is. Otherwise the
     * playlist directory counts as saved when it exists and lists at least one entry, and that
     * result is stored. An empty directory setting means no save. File.list returns null when the
     * path is not a readable directory, which also counts as none.
     */
    public boolean hasSavedPlaylist() {
        final AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        Boolean saved = appSettings.getPlaylistSavePresent();
        if (saved != null)
            return saved.booleanValue();

        String playlistDir = appSettings.getPlaylistDir();

        saved = false;
        File dir;
        String[] files;
        if (!playlistDir.isEmpty()) {
            dir = new File(playlistDir);
            if (dir.exists()) {
                files = dir.list();
                if (files != null && 0 < files.length) {
                    saved = true;
                }
            }
        }
        appSettings.setPlaylistSavePresent(saved);
        return saved.booleanValue();
    }

    /**
     * Rebuilds songs, songIds and displayItems from the player's queue. Each id yields one song,
     * preceded by a header when it starts a new group. Afterwards it checks completeness: a null
     * item, or fewer ids than the expected count, schedules another load. A short count also
     * schedules a resubscribe 15 s out.
     */
    public void loadPlaylistData() {
        Logger.debug(LOG_TAG, "loadPlaylistData");
        removeReloadCallbacks();
        isEditing = false;

        // Nothing is rebuilt while paused; reloadRunnable retries every second until unpaused.
        if (isPaused) {
            scheduleReload(1000);
            return;
        }

        final AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        MediaSnapshot lastSnapshot = null;

        final ArrayList<MediaItem> textItems = new ArrayList<>();
        songs = new ArrayList<>();
        songIds = new ArrayList<>();

        cachedQueryPos = -1;
        cachedMappedIndex = -1;

        int[] idList = PlayerController.getInstance().getPlaylistIds();
        boolean dataLost = false;
        if (idList != null && 0 < idList.length) {
            for (int id : idList) {
                MediaItem song = PlayerController.getInstance().getPlaylistItem(id);
                // A null item still gets a slot, so songs and songIds stay aligned; the reload
                // below fills it later.
                dataLost |= (song == null);

                MediaSnapshot snapshot = new MediaSnapshot(song);
                // A header is added only when this snapshot differs from the current group's, so
                // consecutive equivalent songs share one header.
                if (lastSnapshot == null
                        || !MediaSnapshot.isEquivalent(
                        lastSnapshot, snapshot)) {
                    textItems.add(snapshot);
                    lastSnapshot = snapshot;
                }
                textItems.add(song);

                songs.add(song);
                songIds.add(id);
            }
            Logger.debug(LOG_TAG, "idList Size:" + idList.length);
        }

        Logger.debug(LOG_TAG, "Load Data Size:" + textItems.size());
        setDisplayItems(textItems);
        // Null items retry after 500 ms. A short count with every fetched item present retries
        // after 2000 ms instead. Example: expected 20, got 18, none null, so the reload runs in 2
        // s.
        long retryDelay = 500;

        int expectedCount = appSettings.getExpectedPlaylistCount();
        if (expectedCount >= 0 && songIds.size() < expectedCount) {
            Logger.debug(LOG_TAG, "added data not found! missed data!("
                    + songIds.size() + "/" + expectedCount + ")");
            if (!dataLost) {
                dataLost = true;
                retryDelay = 2000;
            }
            // Only one resubscribe is kept pending, so repeated short loads don't keep postponing
            // it.
            if (!isResubscribePending) {
                scheduleResubscribe(15000);
            }
        } else {
            // The count was reached, so any pending resubscribe is dropped. The -1 turns the check
            // off until a new expected count is set.
            removeResubscribeCallbacks();
            appSettings.expectedPlaylistCount = -1;
        }
        appSettings.readPlaylistCount = songIds.size();

        hasMissingData = dataLost;
        if (dataLost) {
            scheduleReload(retryDelay);
        }
        // Runs last because it reads the fresh songs list; clearing isModifying marks the local
        // copy as matching the player again.
        updateCurrentIndex();
        isModifying = false;
    }

    /**
     * Posts a playlist selection request that carries fromType and fromId in startIndex and
     * endIndex, plus the first song at or after index. If no song follows, item stays unset and
     * the state is still posted.
     */
    public void longPressItem(int index, int fromType, int fromId) {
        Logger.debug(LOG_TAG, "longPressItem:" + index);

        final AppStateViewModel.SelectionState selectionState
                = new AppStateViewModel.SelectionState();

        selectionState.service = MediaType.PLAYLIST;
        selectionState.startIndex = fromType;
        selectionState.endIndex = fromId;

        // first song at or after the pressed position, skipping group headers
        MediaItem item;
        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        while (currentDisplayItems != null
                && index >= 0
                && index < currentDisplayItems.size()) {
            item = currentDisplayItems.get(index++);
            if (item == null || item instanceof MediaSnapshot)
                continue;

            selectionState.item = item;
            break;
        }

        AppStateViewModel.getInstance().importMode
                .postValue(selectionState);
    }

    /**
     * Maps a display position to a queue id and seeks the player to it. A header resolves to the
     * first song after it; -1 means there is nothing to play.
     */
    public final void playSongAt(int pos) {
        int id = getSongId(pos);
        if (id < 0) return;

        Logger.debug(LOG_TAG, "play song position:" + pos + " songId:" + id);
        PlayerController.getInstance().seekTo(id);
    }

    /**
     * Asks the view to confirm when the setting is on; otherwise it clears the queue at once.
     * clearPlaylist clears without checking the setting.
     */
    public void requestClear() {
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (appSettings.getPlaylistConfirmClear()) {
            confirmClearLiveData.postValue(true);
        } else {
            PlayerController.getInstance().postClearQueue();
        }
    }

    public void clearPlaylist() {
        PlayerController.getInstance().postClearQueue();
    }

    public void toggleEditMode() {
        // A null value counts as off, so the first toggle turns edit mode on.
        editModeLiveData.postValue(editModeLiveData.getValue() != Boolean.TRUE);
    }

    /**
     * A single tap plays only when double-tap mode is off; onItemDoubleClicked covers the opposite
     * setting, so exactly one of the two gestures plays.
     */
    public void onItemPressed(int index) {
        Logger.debug(LOG_TAG, "pressItem:" + index);
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (appSettings.getDoubleTapPlaylist()) {
            return;
        }
        playSongAt(index);
    }

    /**
     * Removes a song, or a whole group when the entry is a header, from the player and from the
     * local lists. It then rebuilds displayItems with regroupItems instead of reloading, and
     * isEditing stays set so delayed reloads don't replace this local copy.
     */
    public void removeItem(int index) {
        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        final ArrayList<MediaItem> playlist = songs;
        final ArrayList<Integer> idList = songIds;
        if (currentDisplayItems == null
                || playlist == null
                || idList == null)
            return;

        if (playlist.size() != idList.size()) return;
        if (index < 0 || index >= currentDisplayItems.size()) return;

        removeReloadCallbacks();
        final MediaItem item = currentDisplayItems.get(index);

        if (item instanceof MediaSnapshot) {
            final IndexRange groupRange = computeGroupRange(currentDisplayItems, index, songs);
            if (groupRange != null
                    && groupRange.start >= 0 && groupRange.end >= 0) {

                final ArrayList<Integer> itemIds = new ArrayList<>();
                // Walks backward so removing index i doesn't shift the indices still to be
                // visited; itemIds therefore holds the group's ids last to first.
                for (int i = groupRange.end; i >= groupRange.start; i--) {
                    Integer id = idList.get(i);
                    if (id == null) continue;
                    itemIds.add(id);

                    idList.remove(i);
                    playlist.remove(i);
                }
                isEditing = true;
                removeReloadCallbacks();

                PlayerController.getInstance().removeMediaInBatch(itemIds);
                regroupItems();
            }
        } else if (item != null) {
            int idx = playlist.indexOf(item);
            if (idx < 0 || idx >= idList.size() || idList.get(idx) == null) return;

            isEditing = true;
            removeReloadCallbacks();
            PlayerController.getInstance().removeMedia(idList.get(idx));
            // An Integer argument selects List.remove(Object), so the first id equal to this one
            // is removed.
            idList.remove(idList.get(idx));
            playlist.remove(idx);

            regroupItems();
        }
        // A reference check: the count is written only while songIds is still the list just
        // edited.
        if (songIds == idList) {
            ConfigManager.getInstance()
                    .getAppSettings()
                    .readPlaylistCount = idList.size();
        }
    }

    public void postRefreshing() {
        AppStateViewModel.getInstance().refreshing.postValue(true);
    }

    public void scrollToCurrent() {
        updateScrollTarget(true);
    }

    public void postConnected() {
        AppStateViewModel.getInstance().connected.postValue(true);
    }

    /**
     * Lists are dropped while paused. Posting an empty or null list also leaves edit mode, since
     * there is nothing left to edit.
     */
    public final void setDisplayItems(ArrayList<MediaItem> items) {
        if (isPaused) return;
        displayItems = items;
        itemsLiveData.postValue(items);

        boolean isEditMode = editModeLiveData.getValue() == Boolean.TRUE;
        if (isEditMode
                && (items == null || items.size() <= 0)) {
            editModeLiveData.postValue(false);
        }
    }

    public void setGroupByAlbum(boolean value) {
        groupByAlbumLiveData.postValue(value);
    }

    public void retryLoadIfMissing() {
        if (hasMissingData) {
            scheduleReload(500);
        }
    }

    public void onItemDoubleClicked(int index) {
        Logger.debug(LOG_TAG, "doubleClickItem:" + index);
        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (!appSettings.getDoubleTapPlaylist()) {
            return;
        }
        playSongAt(index);
    }

    /**
     * An index past the end of songs means the player has items this copy lacks, so a reload is
     * scheduled unless local edits are pending. A negative index only clears the selection.
     * Example: with 5 songs, index 7 posts null and schedules a reload in 500 ms.
     */
    public void updateCurrentIndex() {
        // The playing entry's index is a position in songs.
        int currentIdx = PlayerController.getInstance().getCurrentSongIndex();
        final ArrayList<MediaItem> playlist = songs;
        if (currentIdx < 0
                || playlist == null
                || currentIdx >= playlist.size()) {
            currentIndex = -1;
            currentIndexLiveData.postValue(null);

            if (currentIdx >= (playlist != null ? playlist.size() : 0)) {
                if (!isEditing) {
                    scheduleReload(500);
                }
            }
            return;
        }
        currentIndex = currentIdx;
        currentIndexLiveData.postValue(currentIdx);

        AppSettings appSettings = ConfigManager.getInstance().getAppSettings();
        if (appSettings.getFollowNowPlaying()) {
            updateScrollTarget(false);
        }
    }

    /**
     * At most one reload is pending: each call replaces the previous one, so the last requested
     * delay wins.
     */
    public final void scheduleReload(long delayMs) {
        removeReloadCallbacks();
        getHandler().postDelayed(reloadRunnable, delayMs);
    }
    public final void scheduleResubscribe(long delayMs) {
        removeResubscribeCallbacks();
        getHandler().postDelayed(resubscribeRunnable, delayMs);
        isResubscribePending = true;
    }

    public final void removeReloadCallbacks() {
        try {
            getHandler().removeCallbacks(reloadRunnable);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.toString());
        }
    }

    public final void removeResubscribeCallbacks() {
        try {
            getHandler().removeCallbacks(resubscribeRunnable);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.toString());
        }
        isResubscribePending = false;
    }

    /**
     * Empties all lists without asking the player. currentIndex becomes 0 while null is posted to
     * observers.
     */
    public void resetPlaylist() {
        songs = new ArrayList<>();
        songIds = new ArrayList<>();

        cachedQueryPos = -1;
        cachedMappedIndex = -1;
        setDisplayItems(new ArrayList<>());

        currentIndex = 0;
        currentIndexLiveData.postValue(null);
        isModifying = false;
    }

    /**
     * Maps a songs position to its display position by finding that song in displayItems; returns
     * -1 when out of range or absent. With s0 at display 1, toDisplayIndex(0) returns 1, and a
     * repeat call returns the memo without a search.
     */
    public int toDisplayIndex(int pos) {
        if (pos == cachedQueryPos) {
            return cachedMappedIndex;
        }

        int resultIdx = -1;
        final ArrayList<MediaItem> playlist = songs;
        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        if (playlist != null && currentDisplayItems != null) {
            if (pos >= 0 && pos < playlist.size()) {
                resultIdx = currentDisplayItems.indexOf(playlist.get(pos));
            }
        }
        cachedQueryPos = pos;
        cachedMappedIndex = resultIdx;
        return resultIdx;
    }

    /**
     * Non-forced calls are skipped in edit mode and when the target equals lastPostedIndex. A
     * forced call posts whenever the current song is in the display list.
     */
    public final void updateScrollTarget(boolean force) {
        if (editModeLiveData.getValue() == Boolean.TRUE
                && !force)
            return;

        int playPos = currentIndex;
        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        final ArrayList<MediaItem> playlist = songs;
        if (currentDisplayItems == null
                || playlist == null
                || playPos < 0
                || playPos >= playlist.size()) {
            return;
        }

        int targetPos = currentDisplayItems.indexOf(playlist.get(playPos));
        if (targetPos < 0) return;
        if (!force) {
            if (lastPostedIndex == targetPos)
                return;
        }
        scrollToLiveData.postValue(targetPos);
        lastPostedIndex = targetPos;
    }

    /**
     * Does nothing while isEditing and does not reschedule itself, so the next load has to come
     * from another caller.
     */
    public final Runnable reloadRunnable = () -> {
        if (!isEditing) {
            loadPlaylistData();
        }
    };

    /**
     * Clears the pending flag once run, so a later short load can schedule a new resubscribe.
     */
    public final Runnable resubscribeRunnable = () -> {
        Logger.debug(LOG_TAG, "Resubscribe service");
        PlayerController.getInstance().subscribeLinnService();
        isResubscribePending = false;
    };

    /**
     * Rebuilds displayItems from songs alone, grouping the same way as loadPlaylistData and
     * inserting a copy of each new header. After local removals this updates the view without a
     * round trip to the player.
     */
    public final void regroupItems() {
        final ArrayList<MediaItem> playlist = songs;
        final ArrayList<MediaItem> textItems = new ArrayList<>();

        MediaSnapshot lastSnapshot = null;
        MediaSnapshot snapshot;
        if (playlist != null && 0 < playlist.size()) {
            for (MediaItem song : playlist) {
                snapshot = new MediaSnapshot(song);
                if (!MediaSnapshot.isEquivalent(
                        lastSnapshot, snapshot)) {
                    textItems.add(new MediaSnapshot(snapshot));
                    lastSnapshot = snapshot;
                }
                textItems.add(song);
            }
        }
        cachedQueryPos = -1;
        cachedMappedIndex = -1;
        setDisplayItems(textItems);
    }

    /**
     * Walks back from pos, inclusive, to the nearest header. Returns null if pos is out of range
     * or no header precedes it.
     */
    public MediaSnapshot findHeaderBefore(int pos) {
        if (displayItems != null
                && pos < displayItems.size()
                && pos >= 0) {
            while (pos >= 0) {
                MediaItem item = displayItems.get(pos);
                if (item instanceof MediaSnapshot) {
                    return (MediaSnapshot) item;
                }
                pos--;
            }
        }
        return null;
    }

    /**
     * Returns -1 unless album grouping is on, displayItems exists and a header precedes pos.
     */
    public int getHeaderIndex(int pos) {
        if (groupByAlbumLiveData.getValue() != Boolean.TRUE)
            return -1;

        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        if (currentDisplayItems == null)
            return -1;

        MediaSnapshot snapshot = findHeaderBefore(pos);
        if (snapshot == null)
            return -1;

        return currentDisplayItems.indexOf(snapshot);
    }

    /**
     * A header position resolves to the first song after it: in H,s0,s1, both 0 and 1 give s0's
     * id. Returns -1 for bad input, a trailing header, or a song not found in songs.
     */
    public final int getSongId(int pos) {
        final ArrayList<MediaItem> currentDisplayItems = displayItems;
        final ArrayList<MediaItem> playlist = songs;
        final ArrayList<Integer> idList = songIds;
        if (currentDisplayItems == null
                || playlist == null
                || idList == null)
            return -1;

        if (playlist.size() != idList.size())
            return -1;

        if (pos < 0 || pos >= currentDisplayItems.size())
            return -1;

        MediaItem item = currentDisplayItems.get(pos);
        while (item instanceof MediaSnapshot) {
            if (++pos >= currentDisplayItems.size())
                return -1;
            item = currentDisplayItems.get(pos);
        }

        int songIdx = playlist.indexOf(item);
        if (songIdx != -1)
            return idList.get(songIdx);

        return -1;
    }

    @NonNull
    public final Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // playlist indices of the first and last song under the header at pos
    public final IndexRange computeGroupRange(
            ArrayList<MediaItem> displayItems,
            int pos,
            ArrayList<MediaItem> playlist) {

        // Returns null unless pos is a header. Starting from the song right after it, the scan
        // advances to the next header or the end; start and end are the first and last song's
        // indices in playlist. For H,s0,s1,H,s2 and pos 0, the range is 0 to 1. When a header is
        // directly followed by another header, both ends look up that header in playlist, and
        // callers reject -1.
        if (displayItems == null
                || pos < 0
                || pos >= displayItems.size()
                || !(displayItems.get(pos) instanceof MediaSnapshot))
            return null;

        IndexRange range = new IndexRange();

        pos++;
        MediaItem startItem = displayItems.get(pos++);
        MediaItem item = startItem;

        if (!(item instanceof MediaSnapshot)) {
            while (pos < displayItems.size()) {
                MediaItem next = displayItems.get(pos++);
                if (next instanceof MediaSnapshot)
                    break;
                item = next;
            }
        }
        range.start = playlist.indexOf(startItem);
        range.end = playlist.indexOf(item);
        return range;
    }

    /**
     * Inclusive bounds as songs indices; -1 means the song was not found.
     */
    public class IndexRange {
        public int start;
        public int end;
    }
}
