/*
 * A mutable page of media items with paging, sort and state flags. items and pending are final
 * lists, and size() reads items under the items lock.
 */
package app.library.model;

import com.drataro.upnpcontroller.data.EBrowseSort;

import app.data.AlbumSortField;

import java.util.ArrayList;

public class ItemBatch {
  public final ArrayList<MediaItem> items = new ArrayList<>();
  public int startIndex;
  /**
   * -1 means the total is not yet known.
   */
  public int total = -1;
  public String token;
  public boolean loaded;
  public EBrowseSort sort;
  public AlbumSortField source;
  public Boolean dirty;
  public boolean reversed;
  public boolean fromCache;
  public boolean complete;
  public boolean refreshed;
  public boolean closed;
  public final ArrayList<MediaItem> pending = new ArrayList<>();
  public ArrayList<MediaItem> extras;
  public ArrayList<String> keys = null;
  public ArrayList<Integer> positions = null;

  public ItemBatch() {
    this.loaded = true;
  }

  public int size() {
    synchronized(items) {
      // Reports the larger of the known total and the loaded count. For example, total 100 with 20
      // loaded gives 100, while an unknown total with 20 loaded gives 20.
      return Math.max(total, items.size());
    }
  }
}
