/*
 * A browsable category with a name and a sort order. The name also becomes its key.
 */
package app.library.model;

import com.drataro.upnpcontroller.data.EBrowseSort;

public class SortedCategory extends BrowsableItem {
  public final String tag4 = SortedCategory.class.getName();
  public String categoryName;
  public EBrowseSort categorySort;

  public SortedCategory() {
  }

  @Override
  public void copyFrom(MediaItem item) {
    super.copyFrom(item);
    // The category name and sort are copied only from another SortedCategory, on top of the
    // browsable fields.
    if(item instanceof SortedCategory) {
      SortedCategory sortedCategory = (SortedCategory)item;
      this.categoryName = sortedCategory.categoryName;
      this.categorySort = sortedCategory.categorySort;
    }
  }

  public SortedCategory(String name, EBrowseSort sort) {
    super();
    this.categoryName = name;
    this.categorySort = sort;
    this.key = name;
  }
}
