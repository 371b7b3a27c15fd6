/*
 * A MediaItem with browse state (label, media type, sort, filter, loaded flag). Its copyFrom
 * extends the base copy with these fields when the source is also browsable.
 */
package app.library.model;

import com.drataro.upnpcontroller.data.EBrowseSort;

public class BrowsableItem extends MediaItem {
  public final String tag = BrowsableItem.class.getName();
  public String artistName;
  public String label;
  public int mediaType;
  public boolean loaded;
  public EBrowseSort sort;
  public String filter;

  public BrowsableItem() {
  }

  @Override
  public void copyFrom(MediaItem item) {
    super.copyFrom(item);
    // For a plain MediaItem source only the base fields are copied and the browse fields keep
    // their values. artistName is never copied.
    if(item instanceof BrowsableItem) {
      BrowsableItem browsableItem = (BrowsableItem)item;
      this.loaded = browsableItem.loaded;
      this.mediaType = browsableItem.mediaType;
      this.label = browsableItem.label;
      this.sort = browsableItem.sort;
      this.filter = browsableItem.filter;
    }
  }
}
