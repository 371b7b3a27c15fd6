/*
 * A snapshot of a media item's source fields, used to decide whether two snapshots denote the same
 * thing. The empty flag marks a snapshot taken with no source.
 */
package app.library.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class MediaSnapshot extends MediaItem {
  public boolean empty;

  /**
   * Null counts as empty, so null and empty snapshots are equivalent, and an empty one never
   * matches a non-empty one. Non-empty snapshots must resolve to the same provider, must have
   * equal sort keys unless that provider is None, and must have equal key and name.
   */
  public static boolean isEquivalent(MediaSnapshot x, MediaSnapshot y) {
    if(x == null && y == null)
      return true;
    else if(x == null)
      return y.isEmpty();
    else if(y == null)
      return x.isEmpty();
    else if(x.isEmpty() && y.isEmpty())
      return true;
    else if(x.isEmpty() || y.isEmpty())
      return false;
    else {
      // The provider is derived with parentKey as the URI and rootKey as the quality string.
      StreamProvider xp = StreamProvider.fromUri(x.parentKey, x.rootKey);
      if(xp != StreamProvider.fromUri(y.parentKey, y.rootKey))
        return false;
      else if(xp != StreamProvider.None) {
        if(!TextUtils.equals(x.sortKey, y.sortKey))
          return false;
      }

      return TextUtils.equals(x.key, y.key) && TextUtils.equals(x.name, y.name);
    }
  }

  public MediaSnapshot(MediaItem item) {
    if(item != null) {
      // The key comes from the source's sourceKey and the name from its subtitle, not from its own
      // key and name.
      key = item.sourceKey;
      name = item.subtitle;
      sourceKey = item.sourceKey;
      sortKey = item.sortKey;

      tags = new ArrayList<>();
      genres = new ArrayList<>();
      // Genres take priority over tags, and both lists get the same values. Both stay empty when
      // the source has neither.
      if(item.genres != null && !item.genres.isEmpty()) {
        tags.addAll(item.genres);
        genres.addAll(item.genres);
      }
      else if(item.tags != null && !item.tags.isEmpty()) {
        tags.addAll(item.tags);
        genres.addAll(item.tags);
      }

      coverUrl = item.coverUrl;
      parentKey = item.parentKey;
      rootKey = item.rootKey;
      empty = false;
    }
    else
      empty = true;
  }

  public MediaSnapshot() {
    this.empty = true;
  }

  public boolean isEmpty() {
    return empty;
  }
}
