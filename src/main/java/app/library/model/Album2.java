/*
 * Holds album fields on top of ItemParams and converts between a numeric album id and its
 * "albums/<id>" path string. parseAlbumId reverses albumUri.
 */
package app.library.model;

import android.text.TextUtils;

public class Album2 extends ItemParams {
  public String artistName;
  public long albumId;
  public int trackCount;
  public String playlistEtag;
  public boolean streamable;

  public static String albumUri(Long aid) {
    if(aid == null)
      return null;

    return "albums/" + aid;
  }

  public static long parseAlbumId(String s) {
    if(TextUtils.isEmpty(s))
      return -1;
    else if(s.startsWith("albums/")) {
      // Example: "albums/42" gives 42. Empty input, any other prefix, or a non-numeric tail such
      // as "albums/x" gives -1.
      s = s.substring("albums/".length());
      try {
        return Long.parseLong(s);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    return -1;
  }

  public Album2(String key) {
    this.key = key;
  }
}
