/*
 * Keeps a back/forward history of browse pages as a list with a cursor. It also keeps a snapshot
 * copy that can be saved and restored, a per-sort cache of page lists, and a short-lived log of
 * typed searches. The navigation methods (navigateTo, openItem, replaceCurrentQuery, goBack,
 * moveForward) change the stack while holding a lock on the stack object, then report whether back
 * and forward are possible through two boolean callbacks. New pages enter through insertItem,
 * which drops the forward entries unless the next forward entry can be reused. The pending item
 * and the search log entries expire after one second, measured on the elapsed-realtime clock.
 */
package app.browse;

import android.os.SystemClock;
import android.text.TextUtils;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.data.BooleanCallback;
import app.data.ResultCallback;

import app.settings.BrowseSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowseHistory {
    /**
     * Pages in visit order; index may be -1 or past the end, which is why reads go through
     * clampedIndex.
     */
    public final ArrayList<BrowseItem> stack = new ArrayList<>();
    /**
     * -1 means no current page; isEmptyHistory treats any negative value as empty even when the
     * stack has entries.
     */
    public int index = -1;
    /**
     * While set, back is reported as unavailable whatever busy says; it is cleared when insertItem
     * appends a page or moveForward lands on one.
     */
    public boolean dirty;
    /**
     * Suppresses the forward state until goBack or an openItem scan clears it.
     */
    public boolean forwardLocked;
    /**
     * Snapshot of stack, index, dirty and forwardLocked taken by saveState; it holds the same item
     * objects, not copies of them.
     */
    public final ArrayList<BrowseItem> savedStack = new ArrayList<>();
    public int savedIndex = -1;
    public boolean savedDirty;
    public boolean savedForwardLocked;
    /**
     * Latest page list seen for each sort, offered to settings.getList in fillItem and replaced
     * when that call returns a different list.
     */
    public final HashMap<EBrowseSort, ArrayList<Object>> sortCache = new HashMap<>();
    /**
     * Appended in time order; consumeSearchEntry depends on that order to trim expired entries
     * from the front.
     */
    public final ArrayList<SearchEntry> searchHistory = new ArrayList<>();
    public BooleanCallback backListener, forwardListener;
    /**
     * When true, back is reported available even on the first page, unless dirty is set.
     */
    public boolean busy;
    /**
     * Page recorded by setPendingItem; hasPendingItem drops it once pendingWindowMs has passed
     * since pendingTime.
     */
    public BrowseItem pendingItem;
    public long pendingTime;
    public final long historyWindowMs = 1000;
    public final long pendingWindowMs = 1000;

    /**
     * When off, replaceCurrentQuery never records query changes, and insertItem compares pages
     * without their search text.
     */
    public boolean strictMatch;

    /* 保存当前历史状态 */
    public void saveState() {
        // Taking the same lock as the navigation methods keeps a snapshot from interleaving with a
        // push.
        synchronized (stack) {
            savedStack.clear();
            savedStack.addAll(stack);

            savedIndex = index;
            savedDirty = dirty;
            savedForwardLocked = forwardLocked;
        }
    }

    /**
     * Called from openItem and restoreState inside their lock on stack; it takes no lock itself.
     */
    public final void restoreSaved() {
        stack.clear();
        stack.addAll(savedStack);
        index = savedIndex;
        dirty = savedDirty;
        forwardLocked = savedForwardLocked;
    }

    /**
     * Null entry, sort or list leave the cache unchanged, so the cache never maps a sort to null.
     */
    public final void cacheSortList(BrowseItem entry) {
        if (entry == null) {
            return;
        }
        EBrowseSort sort = entry.sort;
        if (sort == null) {
            return;
        }
        ArrayList<Object> items = entry.items;
        if (items == null) {
            return;
        }
        sortCache.put(sort, items);
    }

    /**
     * A null item is ignored, so the previously pending item survives.
     */
    public void setPendingItem(BrowseItem item) {
        if (item == null) {
            return;
        }
        synchronized (stack) {
            long now = SystemClock.elapsedRealtime();
            pendingItem = item;
            pendingTime = now;
        }
    }

    /**
     * Null text is stored as the empty string, so a later consumeSearchEntry with a null query
     * matches it.
     */
    public void addSearchEntry(String text) {
        synchronized (searchHistory) {
            long now = SystemClock.elapsedRealtime();
            SearchEntry entry = new SearchEntry();
            entry.timeMs = now;
            entry.text = (text != null) ? text : "";
            searchHistory.add(entry);
        }
    }

    /**
     * Reports the current back state to the new listener at once.
     */
    public void setBackListener(BooleanCallback listener) {
        synchronized (stack) {
            backListener = listener;
            updateBackState();
        }
    }

    public void setForwardListener(BooleanCallback listener) {
        synchronized (stack) {
            forwardListener = listener;
            updateForwardState();
        }
    }

    public void setStrictMatch(boolean strict) {
        strictMatch = strict;
    }

    /**
     * Only null entries count as invalid; the scans in openItem, goBack and moveForward step over
     * them.
     */
    public final boolean isValid(BrowseSettings settings, BrowseItem entry) {
        return entry != null;
    }

    /**
     * Fills entry.items only when settings supports the sort and the entry has no list yet. For a
     * UPNP entry without a device name, the name is taken from settings when the entry sits at
     * settings' current position and a device exists.
     */
    public final void fillItem(BrowseSettings settings, BrowseItem entry) {
        if (entry == null || settings == null) {
            return;
        }
        EBrowseSort sort = entry.sort;
        boolean canFill = settings.supportsList(sort);
        if (canFill && entry.items == null) {
            ArrayList<Object> cache = sortCache.get(sort);
            ArrayList<Object> list = settings.getList(sort, cache);
            entry.items = list;
            if (list != null && list != cache) {
                sortCache.put(sort, list);
            }
            if (sort == EBrowseSort.UPNP && entry.deviceName == null) {
                if (entry.position == settings.getCurrentPosition() && !settings.hasNoDevice()) {
                    entry.deviceName = settings.getCurrentDeviceName();
                }
            }
        }
    }

    public void forEachList(EBrowseSort sort, ResultCallback<ArrayList<Object>> callback) {
        if (callback == null) {
            return;
        }
        ArrayList<ArrayList<Object>> visited = new ArrayList<>();
        synchronized (stack) {
            for (BrowseItem entry : stack) {
                if (entry.sort != sort) {
                    continue;
                }
                ArrayList<Object> itemList = entry.items;
                if (itemList == null) {
                    continue;
                }
                // Lists are compared by identity, so each distinct list object is reported once,
                // through the first entry that holds it.
                boolean seen = false;
                for (ArrayList<Object> list : visited) {
                    seen |= list == itemList;
                }
                if (seen) {
                    continue;
                }
                callback.onResult(entry.items);
                visited.add(entry.items);
            }
        }
    }

    /**
     * Returns early when there is no current page, the sort differs, strict mode is off, or the
     * current page already shows this query. Otherwise the forward entries are dropped. If the
     * previous entry is the same page over the same list object, it either steps back onto it
     * (when its text already matches) or rewrites the current text in place; any other case pushes
     * a copy carrying the new text. Example: [A(""), A("ab")] at index 1 with query "" gives index
     * 0 and [A("")].
     */
    public void replaceCurrentQuery(EBrowseSort sort, String query) {
        synchronized (stack) {
            pendingItem = null;
            BrowseItem current = currentItem();
            if (current == null || current.sort != sort) {
                return;
            }

            if (!strictMatch || current.matchesSearch(query)) {
                return;
            }

            int currentIndex = clampedIndex();
            int nextIndex = currentIndex + 1;
            if (stack.size() > nextIndex) {
                onHistoryChanged();
            }
            while (stack.size() > nextIndex) {
                stack.remove(nextIndex);
            }

            BrowseItem previous = itemAt(currentIndex - 1);
            boolean merge = false;
            if (previous != null
                    && previous.sort == sort
                    && previous.switchTab == current.switchTab
                    && previous.position == current.position
                    && previous.items == current.items) {
                if (previous.matchesSearch(query)) {
                    index--;
                    stack.remove(currentIndex);
                    merge = true;
                } else {
                    current.setSearchText(query);
                }
            } else {
                BrowseItem next = new BrowseItem(current);
                next.setSearchText(query);
                pushItem(next);
                merge = true;
            }
            // Listeners are skipped for the in-place rewrite, since neither index nor size
            // changed.
            if (merge) {
                notifyListeners();
            }
            onHistoryChanged();
        }
    }

    /**
     * Pushes next unless it equals the current page by sort, tab and position, ignoring search
     * text; an equal page only clears pendingItem. A null next only calls onHistoryChanged.
     */
    public void navigateTo(BrowseItem next, BrowseSettings settings) {
        synchronized (stack) {
            if (next == null) {
                onHistoryChanged();
                return;
            }
            if (isEmptyHistory() || !BrowseItem.sameAs(next, currentItem(), false)) {
                // A lone LOADING entry is discarded when the first UPNP or ALBUM page arrives, so
                // back never returns to the placeholder.
                if (stack.size() == 1) {
                    EBrowseSort nextSort = next.sort;
                    if (nextSort == EBrowseSort.UPNP || nextSort == EBrowseSort.ALBUM) {
                        if (stack.get(0).sort == EBrowseSort.LOADING) {
                            stack.clear();
                            index = -1;
                        }
                    }
                }
                // Nor does a page of the same sort recorded before its first level had opened
                // (position -1, which no back can open): the page that opens takes its place.
                BrowseItem current = currentItem();
                if (!isEmptyHistory() && current.sort == next.sort && current.position < 0) {
                    stack.remove(current);
                    index--;
                }
                // Filled before the push so the stored entry already carries its list.
                fillItem(settings, next);
                pushItem(next);
                notifyListeners();
            } else {
                pendingItem = null;
            }
            onHistoryChanged();
        }
    }

    public final void notifyListeners() {
        updateBackState();
        updateForwardState();
    }

    public final void updateBackState() {
        if (backListener != null) {
            // Example: index 0 with busy false gives false, and busy true gives true; dirty forces
            // false in both cases.
            boolean backState = !dirty && (busy || (index > 0 && stack.size() > 0));
            backListener.onResult(backState);
        }
    }

    /**
     * With index -1 and one entry this is true, since size 1 exceeds index + 1 = 0.
     */
    public final boolean hasForward() {
        int size = stack.size();
        return size > 0 && size > index + 1;
    }

    public final void updateForwardState() {
        if (forwardListener != null) {
            boolean forwardState = !forwardLocked && hasForward();
            forwardListener.onResult(forwardState);
        }
    }

    /* 重置历史状态，保留当前项 */
    public void resetHistory() {
        // Leaves only the current page, at index 0, clears the snapshot, and keeps the cached list
        // for that page's sort only; only the back state is re-reported.
        synchronized (stack) {
            BrowseItem entry = currentItem();
            stack.clear();
            index = -1;
            dirty = false;
            forwardLocked = false;
            savedStack.clear();
            savedIndex = -1;
            savedDirty = false;
            savedForwardLocked = false;
            ArrayList<Object> items = null;
            if (entry != null) {
                // Read before sortCache.clear() so it can be put back.
                items = sortCache.get(entry.sort);
            }
            sortCache.clear();
            if (entry != null) {
                stack.add(entry);
                index++;
                if (items != null) {
                    sortCache.put(entry.sort, items);
                }
            }
            updateBackState();
        }
    }

    /* 清空保存的浏览状态 */
    public void clearSaved() {
        synchronized (stack) {
            savedStack.clear();
            savedIndex = -1;
            savedDirty = false;
            savedForwardLocked = false;
        }
    }

    public final BrowseItem currentItem() {
        // Uses the clamped index, so a non-empty stack with index -1 still yields its first entry;
        // callers needing "no page" check isEmptyHistory.
        if (stack.isEmpty()) {
            return null;
        }
        return stack.get(clampedIndex());
    }

    public final BrowseItem itemAt(int position) {
        if (position >= 0 && position < stack.size()) {
            return stack.get(position);
        }
        return null;
    }

    /**
     * Example: size 3 with index 5 gives 2, and index -1 gives 0; an empty stack also gives 0,
     * which currentItem guards against.
     */
    public final int clampedIndex() {
        return Math.max(0, Math.min(stack.size() - 1, index));
    }

    /**
     * When the current page has the same sort, the scan walks back over consecutive entries of
     * that sort at positions at or below entry.position, moving index back one per entry. Reaching
     * an entry at exactly that position ends the scan, and that entry lends its tab if the new one
     * has none. Example: positions [0,1,2] at index 2, opening position 1, leaves index at 0.
     * insertItem then reuses entry 1 if it has the same source, otherwise the stack becomes [0,
     * new].
     */
    public void openItem(BrowseItem entry, BrowseSettings settings, boolean replace) {
        synchronized (stack) {
            // 先恢复保存的状态
            if (replace) {
                restoreSaved();
            }
            if (entry != null) {
                if (isEmptyHistory()) {
                    fillItem(settings, entry);
                    pushItem(entry);
                } else {
                    boolean insert = true;
                    BrowseItem current = currentItem();
                    if (current != null && current.sort == entry.sort) {
                        for (int scan = clampedIndex(); scan >= 0 && insert; scan--) {
                            BrowseItem item = itemAt(scan);
                            if (!isValid(settings, item)) {
                                index--;
                                forwardLocked = false;
                                continue;
                            }
                            // A different sort or a shallower level stops the scan and stays as
                            // the parent of the new page.
                            if (item.sort != entry.sort || item.position < entry.position) {
                                break;
                            }
                            index--;
                            forwardLocked = false;
                            if (item.position == entry.position) {
                                insert = false;
                            }
                            if (!insert && entry.switchTab == null) {
                                entry.switchTab = item.switchTab;
                            }
                        }
                    }
                    fillItem(settings, entry);
                    insertItem(entry, true);
                }
                notifyListeners();
            }
            onHistoryChanged();
        }
    }

    /**
     * True only when the current page has this sort, settings supports that sort's list, and the
     * position differs.
     */
    public boolean isPageChanged(EBrowseSort sort, int position, BrowseSettings settings) {
        synchronized (stack) {
            if (settings == null || sort == null) {
                return false;
            }
            BrowseItem current = currentItem();
            if (current == null || current.sort != sort) {
                return false;
            }
            if (!settings.supportsList(sort)) {
                return false;
            }
            return (position != current.position);
        }
    }

    /**
     * Also clears busy, so back is reported unavailable at once.
     */
    public void markDirty() {
        synchronized (stack) {
            dirty = true;
            busy = false;
            notifyListeners();
        }
    }

    /**
     * Listeners hear only actual changes.
     */
    public void setBusy(boolean value) {
        synchronized (stack) {
            if (busy != value) {
                busy = value;
                updateBackState();
            }
        }
    }

    public void lockForward() {
        synchronized (stack) {
            forwardLocked = true;
            notifyListeners();
        }
    }

    /**
     * pendingTime 0 counts as never set. Example: set at 5000 ms and checked at 6200 ms gives
     * elapsed 1200 > 1000, so the item is cleared.
     */
    public boolean hasPendingItem() {
        synchronized (stack) {
            if (pendingItem == null || pendingTime == 0) {
                pendingItem = null;
                return false;
            }
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - pendingTime;
            if (elapsed > pendingWindowMs) {
                pendingItem = null;
                return false;
            }
            return true;
        }
    }

    /**
     * First drops entries older than historyWindowMs from the front, stopping at the first recent
     * one. Then it finds the oldest remaining entry with equal text and removes it together with
     * every entry before it. Example: recent "a", "ab", "abc" with query "ab" leaves only "abc"
     * and returns true. With no match the log stays as trimmed.
     */
    public boolean consumeSearchEntry(String query) {
        synchronized (searchHistory) {
            if (searchHistory.isEmpty()) {
                return false;
            }
            long now = SystemClock.elapsedRealtime();

            ArrayList<SearchEntry> expired = new ArrayList<>();
            for (SearchEntry entry : searchHistory) {
                long elapsed = now - entry.timeMs;
                if (elapsed <= historyWindowMs) {
                    break;
                }
                expired.add(entry);
            }
            searchHistory.removeAll(expired);

            // Null is compared as "", matching how addSearchEntry stores null text.
            String value = (query != null) ? query : "";
            expired.clear();
            boolean found = false;
            for (SearchEntry entry : searchHistory) {
                if (TextUtils.equals(entry.text, value)) {
                    found = true;
                }
                expired.add(entry);
                if (found) {
                    break;
                }
            }
            if (found) {
                searchHistory.removeAll(expired);
                return true;
            }
            return false;
        }
    }

    /**
     * Advances index past null entries until it finds a valid page. If none is found, index ends
     * on the last entry and null is returned; on success the page's list is cached and dirty is
     * cleared.
     */
    public BrowseItem moveForward(BrowseSettings settings) {
        synchronized (stack) {
            boolean changed = false;
            BrowseItem item = null;
            if (!stack.isEmpty()) {
                while (hasForward() && !changed) {
                    item = itemAt(++index);
                    changed = isValid(settings, item);
                }
                if (changed) {
                    cacheSortList(item);
                    dirty = false;
                    notifyListeners();
                }
            }
            onHistoryChanged();
            return item;
        }
    }

    /**
     * Steps index back one, then scans down from the clamped index past null entries. Example:
     * index 1 moves to 0 and returns stack[0]. Index 0 moves to -1, counts as empty, and returns
     * null without notifying listeners.
     */
    public BrowseItem goBack(BrowseSettings settings) {
        synchronized (stack) {
            if (!isEmptyHistory()) {
                index--;
            }
            BrowseItem prev = null;
            if (!isEmptyHistory()) {
                int scan = clampedIndex();
                do {
                    if (scan < 0) {
                        prev = null;
                        break;
                    }
                    BrowseItem item = itemAt(scan);
                    if (isValid(settings, item)) {
                        prev = item;
                        break;
                    }
                    scan--;
                } while (true);
                if (prev != null) {
                    index = scan;
                    forwardLocked = false;
                    notifyListeners();
                }
            }
            // Null prev is ignored by cacheSortList.
            cacheSortList(prev);
            onHistoryChanged();
            return prev;
        }
    }

    /* 移除属于指定设备的UPnP浏览项 */
    public void removeDevice(String deviceName, BrowseSettings settings) {
        // Removes matching UPNP entries from both the live stack and the snapshot, resolving names
        // through settings when an entry has none. Walking from the end keeps unvisited positions
        // stable. Each removal at or before the cursor lowers it by one, e.g. removing position 1
        // with index 2 gives index 1. Listeners are not notified.
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }
        synchronized (stack) {
            if (stack.size() > 0) {
                for (int pos = stack.size() - 1; pos >= 0; pos--) {
                    BrowseItem entry = (pos < stack.size()) ? stack.get(pos) : null;
                    if (entry == null || entry.sort != EBrowseSort.UPNP) {
                        continue;
                    }
                    String name = entry.deviceName;
                    boolean match = (name == null && settings != null)
                            ? TextUtils.equals(settings.getDeviceName(entry.items, entry.position), deviceName)
                            : TextUtils.equals(name, deviceName);
                    if (match) {
                        stack.remove(entry);
                        if (pos <= index) {
                            index--;
                        }
                    }
                }
            }
            if (savedStack.size() > 0) {
                for (int pos = savedStack.size() - 1; pos >= 0; pos--) {
                    BrowseItem entry = (pos < savedStack.size()) ? savedStack.get(pos) : null;
                    if (entry == null || entry.sort != EBrowseSort.UPNP) {
                        continue;
                    }
                    String name = entry.deviceName;
                    boolean match = (name == null && settings != null)
                            ? TextUtils.equals(settings.getDeviceName(entry.items, entry.position), deviceName)
                            : TextUtils.equals(name, deviceName);
                    if (match) {
                        savedStack.remove(entry);
                        if (pos <= savedIndex) {
                            savedIndex--;
                        }
                    }
                }
            }
        }
    }

    public void restoreState() {
        synchronized (stack) {
            restoreSaved();
            onHistoryChanged();
        }
    }

    public final boolean isEmptyHistory() {
        return stack.isEmpty() || index < 0;
    }

    public final void onHistoryChanged() {
    }

    public final void pushItem(BrowseItem entry) {
        insertItem(entry, false);
    }

    /**
     * With forward entries and dedupeForward set, a first forward entry that matches by sameAs and
     * holds the same source object is reused by moving index onto it, and next is discarded.
     * Otherwise every entry after the current one is removed before next is appended. Example:
     * [A,B,C] at index 0 with a matching B gives index 1 and an unchanged stack.
     */
    public final void insertItem(BrowseItem next, boolean dedupeForward) {
        if (next == null) {
            return;
        }
        boolean replace = false;
        // An empty history starts truncation at position 0, so pushing with index -1 replaces
        // every entry.
        int currentIndex = isEmptyHistory() ? -1 : clampedIndex();
        if (hasForward()) {
            ++currentIndex;
            if (dedupeForward && BrowseItem.sameAs(next, itemAt(currentIndex), strictMatch)) {
                BrowseItem item = itemAt(currentIndex);
                if (item != null && next.source == item.source) {
                    replace = true;
                    ++index;
                }
            }
            if (!replace) {
                while (stack.size() > currentIndex) {
                    stack.remove(currentIndex);
                }
            }
        }
        if (!replace) {
            stack.add(next);
            ++index;
            dirty = false;
        }
    }

    /**
     * One typed search with its elapsed-realtime timestamp, read by consumeSearchEntry.
     */
    public static class SearchEntry {
        public long timeMs;
        public String text;

        public SearchEntry() {
        }
    }
}
