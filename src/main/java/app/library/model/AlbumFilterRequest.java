/*
 * An album list request with an item count and an initially empty item list; matches is true only
 * for a non-null item with exactly the same count.
 */
package app.library.model;

import java.util.ArrayList;

public class AlbumFilterRequest extends AlbumListRequest {

    public ArrayList<MediaItem> items;

    public AlbumFilterRequest(String key, int count) {
        super(key);
        this.count = count;
        this.items = new ArrayList<>();
    }

    public boolean matches(Album2 item) {
        if (item != null) {
            if (count == item.count) {
                return true;
            }
        }
        return false;
    }
}
