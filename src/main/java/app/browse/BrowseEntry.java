package app.browse;

import androidx.annotation.StringRes;

/**
 * One row of an item's detail list: a typed name, such as an artist or album to search for, or a
 * titled command. A row built from a string resource shows that resource instead of its name.
 */
public class BrowseEntry {

    public enum EntryType {
        ARTIST,
        ALBUM,
        SONG,
        GENRE,
        YEAR,
        COMPOSER,
        FOLDER,
        RADIO,
        INPUT,
        MOD_TIME,
        EDIT_NAME,
        FILE_INFO,
        TIDAL_MISC,
        VELTABEX_INFO,
        VELTABEX_MISC,
        UNKNOWN
    }

    public EntryType type;
    public String name;
    @StringRes
    public int titleRes;
    public Runnable action;

    public BrowseEntry(EntryType type, String name) {
        this(type, name, null);
    }

    public BrowseEntry(EntryType type, String name, Runnable action) {
        this.type = type;
        this.name = name;
        this.action = action;
    }

    public BrowseEntry(EntryType type, @StringRes int titleRes, Runnable action) {
        this.type = type;
        this.titleRes = titleRes;
        this.action = action;
    }

    /**
     * 0 is no resource, so only rows built from a string resource have a custom title.
     */
    public boolean hasCustomTitle() {
        return titleRes != 0;
    }

    @StringRes
    public int getCustomTitle() {
        return titleRes;
    }
}
