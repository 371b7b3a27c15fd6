/*
 * Base media item with many public fields. Helpers create the tag and child-key lists lazily, and
 * copyFrom copies a chosen subset of fields that subclasses extend.
 */
package app.library.model;

import java.util.ArrayList;

public class MediaItem {
  public String name;
  public String key;
  public String sourceKey;
  public String parentKey;
  public String sortKey;
  public String coverUrl;
  public String subtitle;
  public String imageUrl;
  public String description;
  public ArrayList<String> tags;
  public ArrayList<String> genres;
  public boolean selected;
  /**
   * Stays -1 until an index is assigned.
   */
  public int index = -1;
  public int position;
  public Boolean favorite;
  public int count;
  public int totalCount;
  public String rootKey;
  public ArrayList<String> childKeys;
  public Integer rating;
  public Double score;
  public String link;
  public String extra;
  public String value;
  public boolean isContainer;

  public MediaItem() {
  }

  public void addTag(String val) {
    if(this.tags == null) this.tags = new ArrayList<String>();
    this.tags.add(val);
  }

  public void replaceTags(String val) {
    // Leaves exactly one tag, creating the list on first use or clearing the old entries.
    if(this.tags == null) this.tags = new ArrayList<String>();
    else this.tags.clear();
    this.tags.add(val);
  }

  public void copyTagsFrom(MediaItem item) {
    // Makes a new list so later edits to one item's tags do not change the other's. A null list
    // stays null.
    this.tags = (item.tags != null) ? new ArrayList<String>(item.tags) : null;
  }

  public void copyGenresFrom(MediaItem item) {
    this.genres = (item.genres != null) ? new ArrayList<String>(item.genres) : null;
  }

  public void addChildKey(String key) {
    if(childKeys == null)
      childKeys = new ArrayList<String>();
    childKeys.add(key);
  }

  /**
   * Not copied: selected, index, favorite, count, rating, score, value and isContainer. Lists go
   * into new lists, while other fields are assigned directly, so both items share those
   * references. A null source leaves this item unchanged.
   */
  public void copyFrom(MediaItem item) {
    if(item == null) return;
    this.key = item.key;
    this.name = item.name;
    this.sourceKey = item.sourceKey;
    this.sortKey = item.sortKey;
    this.subtitle = item.subtitle;
    copyTagsFrom(item);
    copyGenresFrom(item);
    this.coverUrl = item.coverUrl;
    this.childKeys = (item.childKeys != null) ? new ArrayList<String>(item.childKeys) : null;
    this.parentKey = item.parentKey;
    this.rootKey = item.rootKey;
    this.position = item.position;
    this.totalCount = item.totalCount;
    this.description = item.description;
    this.imageUrl = item.imageUrl;
    this.link = item.link;
    this.extra = item.extra;
  }
}
