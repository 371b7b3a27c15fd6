package com.drataro.upnpcontroller.data;

/**
 * Browse tabs and sources, keyed by an integer value that is stored in settings and bundles.
 */
public enum EBrowseSort {
  SONG(0),
  ALBUM(1),
  ALBUM_ARTIST(2),
  ARTIST(3),
  COMPOSER(4),
  GENRE(5),
  YEAR(6),
  LAST_MOD(7),
  UPNP(8),
  RADIO(9),
  TIDAL(10),
  VELTABEX(11),
  SPOTIFY(12),
  INPUT(13),
  LOADING(14),
  UNSORTED(15);

  public int value;

  EBrowseSort(int value) {
    this.value = value;
  }

  /**
   * Any number that is not one of the values above, such as -1 for nothing stored, returns null.
   */
  public static EBrowseSort fromValue(int value) {
    for (EBrowseSort sort : values()) {
      if (sort.getValue() == value) return sort;
    }
    return null;
  }

  public int getValue() {
    return value;
  }
}
