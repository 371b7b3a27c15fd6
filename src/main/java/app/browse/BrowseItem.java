/*
 * Describes one page in the browse history: its sort, tab, level position, optional source media
 * item, list, UPNP device name and search text. sameAs and matchesSearch decide when two pages
 * count as the same page, treating null and empty search text as equal.
 */
package app.browse;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.BrowseSwitchBar;

import app.library.model.MediaItem;

import java.util.ArrayList;

public class BrowseItem {
    public BrowseSwitchBar.SwitchOption switchTab;  // tab
    public EBrowseSort sort;
    public int position;                        // 页position
    public MediaItem source;
    public ArrayList<Object> items;             // page数据
    public String deviceName;                   // upnp设备label
    public String searchText;                   // 搜索文本

    public BrowseItem(EBrowseSort sort, BrowseSwitchBar.SwitchOption tab, int position, MediaItem item) {
        this.sort = sort;
        this.switchTab = tab;
        this.position = position;
        this.source = item;
    }

    /**
     * Compares sort, tab by reference, and position; search text is compared only when strict is
     * set. Lists and source are not compared.
     */
    public static boolean sameAs(BrowseItem a, BrowseItem b, boolean strict) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (strict && !a.matchesSearch(b.searchText)) {
            return false;
        }
        return a.sort == b.sort
                && a.switchTab == b.switchTab
                && a.position == b.position;
    }

    @NonNull
    public String getSearchText() {
        return searchText != null ? searchText : "";
    }

    /**
     * Null and "" are equivalent. Example: null against "" gives true, and "a" against null gives
     * false.
     */
    public boolean matchesSearch(String text) {
        if (searchText == null && text == null) {
            return true;
        }
        if (searchText == null && text.isEmpty()) {
            return true;
        }
        if (text == null && searchText.isEmpty()) {
            return true;
        }
        return TextUtils.equals(searchText, text);
    }

    /**
     * Empty text is normalized to null so matchesSearch and getSearchText see one form.
     */
    public void setSearchText(String value) {
        if (TextUtils.isEmpty(value)) {
            searchText = null;
        } else {
            searchText = value;
        }
    }

    public BrowseItem(EBrowseSort sort, BrowseSwitchBar.SwitchOption tab) {
        this.sort = sort;
        this.switchTab = tab;
    }

    /**
     * The copy shares the original's list object, which the list identity checks in BrowseHistory
     * rely on.
     */
    public BrowseItem(BrowseItem item) {
        this.sort = item.sort;
        this.switchTab = item.switchTab;
        this.position = item.position;
        this.source = item.source;
        this.items = item.items;
        this.deviceName = item.deviceName;
        this.setSearchText(item.searchText);
    }
}
