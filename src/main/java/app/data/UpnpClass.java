/*
 * Known UPnP object classes, each with its lower-case class string; fromObjectClass returns the
 * first whose string appears in the given class, ignoring case, or null.
 */
package app.data;

public enum UpnpClass {
  AUDIO_ITEM("object.item.audioitem"),
  AUDIO_ALBUM("object.container.album"),
  PERSON("object.container.person"),
  GENRE("object.container.genre"),
  FOLDER("object.container.storagefolder"),
  CONTAINER("object.container");

  public final String value;

  UpnpClass(String value) {
    this.value = value;
  }

  public static UpnpClass fromObjectClass(String objectClass) {
    for (UpnpClass upnpClass : values()) {
      // Bare CONTAINER needs an exact match, so object.container.album.musicAlbum yields
      // AUDIO_ALBUM while object.container.playlistContainer yields null.
      if (objectClass != null
              && objectClass.toLowerCase().contains(upnpClass.getValue())
              && (upnpClass != CONTAINER || objectClass.equalsIgnoreCase(upnpClass.getValue()))
      ) return upnpClass;
    }
    return null;
  }

  public String getValue() {
    return value;
  }
}
