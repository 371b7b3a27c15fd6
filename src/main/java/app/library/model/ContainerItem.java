/*
 * A MediaItem whose key is a container id.
 */
package app.library.model;

public class ContainerItem extends MediaItem {
  public ContainerItem(String containerId) {
    super();
    this.key = containerId;
  }

  public static ContainerItem copyOf(MediaItem src) {
    if(src == null)
      return null;

    // Copies by key and then copyFrom, returning null for a null source. The result is a
    // ContainerItem whatever subclass the source is.
    ContainerItem item = new ContainerItem(src.key);
    item.copyFrom(src);
    return item;
  }
}
