/*
 * A browsable item for a folder path, which also serves as its key.
 */
package app.library.model;

public class FolderItem extends BrowsableItem {
  public final String tag2 = FolderItem.class.getName();
  public String folderPath;

  public FolderItem() {
  }

  @Override
  public void copyFrom(MediaItem item) {
    super.copyFrom(item);
    // The path is copied only from another FolderItem. Otherwise the base copies the key but
    // folderPath keeps its old value.
    if(item instanceof FolderItem) {
      FolderItem browsableItem = (FolderItem)item;
      this.folderPath = browsableItem.folderPath;
    }
  }

  public FolderItem(String folderPath) {
    super();
    this.folderPath = folderPath;
    this.key = folderPath;
  }
}
