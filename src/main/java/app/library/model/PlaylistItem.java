/*
 * A playlist entry built from a database row or copied from another item. Its pipe-separated entry
 * string is expanded once into child BrowsableItems that inherit the playlist's fields.
 */
package app.library.model;

import androidx.annotation.NonNull;

import app.log.Logger;

import java.util.ArrayList;

public class PlaylistItem extends BrowsableItem {
  public final String tag3 = PlaylistItem.class.getName();
  public int duration;
  public String pipeEntries;
  public ArrayList<BrowsableItem> entries;

  public PlaylistItem() {
  }

  @NonNull
  public static ArrayList<PlaylistItem> fromRows(ArrayList<ArrayList<String>> rows) {
    // Always returns a list: empty for null rows, otherwise one item per row.
    ArrayList<PlaylistItem> result = new ArrayList<>();
    if(null != rows)
      for(ArrayList<String> row : rows)
        result.add(new PlaylistItem(row));

    return result;
  }

  @Override
  public void copyFrom(MediaItem item) {
    super.copyFrom(item);
    if(item instanceof PlaylistItem) {
      PlaylistItem playlistItem = (PlaylistItem)item;
      this.duration = playlistItem.duration;
      this.pipeEntries = playlistItem.pipeEntries;
    }
  }

  public String[] splitEntries() {
    if(pipeEntries == null)
      return null;
    else
      return pipeEntries.split("\\|", -1);
  }

  @NonNull
  public synchronized ArrayList<BrowsableItem> getEntries() {
    // Built once and cached, so later changes to pipeEntries are not reflected until entries is
    // set back to null. The method is synchronized so concurrent callers build the list only once.
    if(entries != null)
      return entries;

    entries = new ArrayList<>();
    String[] items = splitEntries();
    if(items != null) {
      for(String track : items) {
        BrowsableItem child = new BrowsableItem();
        child.copyFrom(this);
        // Each child copies the playlist's fields, then is marked unloaded with no sort key, and
        // the entry text is stored as artistName.
        child.loaded = false;
        child.sortKey = null;
        child.artistName = track;
        entries.add(child);
      }
    }

    return entries;
  }

  public PlaylistItem(ArrayList<String> row) {
    // Row layout: 0 duration, 1 media type, 2 label, optional 3 artist name, optional 4 pipe
    // entries. Rows with fewer than three cells leave every field at its default. A non-numeric
    // duration or type is logged and stops the remaining cells being read, though the label is
    // already set.
    if(row != null && row.size() >= 3) {
      label = row.get(2);
      try {
        duration = Integer.parseInt(row.get(0));
        mediaType = Integer.parseInt(row.get(1));
        if(row.size() > 3)
          artistName = row.get(3);
        if(row.size() > 4)
          pipeEntries = row.get(4);
      }
      catch(NumberFormatException e) {
        Logger.warn(tag3, "db data invalid:" + e.getMessage());
      }
    }
  }
}
