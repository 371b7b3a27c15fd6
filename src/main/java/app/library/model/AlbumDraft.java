/*
 * An album record that also collects MediaItem entries, a genre and an artist key, which are set
 * through chainable setters. It checks whether it answers a given AlbumRequest.
 */
package app.library.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class AlbumDraft extends AlbumRecord {
  public ArrayList<MediaItem> items = new ArrayList<MediaItem>();
  public String genre;
  public String artistKey;

  public AlbumDraft(String label, int trackCount) {
    super(label);
    this.count = trackCount;
  }

  public AlbumDraft setGenre(String value) {
    this.genre = value;
    return this;
  }

  public AlbumDraft setArtistKey(String name) {
    this.artistKey = name;
    return this;
  }

  public boolean matches(AlbumRequest request) {
    // Matches only when the track counts are equal and the artist key equals the request's label.
    // A null request gives false.
    return request != null && count == request.count && TextUtils.equals(this.artistKey, request.label);
  }
}
