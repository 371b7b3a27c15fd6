/*
 * Extends MediaItem with load state, tag, keyword and paging offset fields, and makes copyFrom
 * carry these along when both sides are ItemParams.
 */
package app.library.model;

public class ItemParams extends MediaItem {
    public boolean loaded;
    public boolean tag;
    public String keyword;
    public int offset;
    public boolean hasOffset;
    public boolean mediaType;

    @Override
    public void copyFrom(MediaItem rhs) {
        super.copyFrom(rhs);
        // For any other MediaItem only the base fields are copied and these keep their current
        // values.
        if (rhs instanceof ItemParams) {
            ItemParams other = (ItemParams) rhs;
            loaded = other.loaded;
            tag = other.tag;
            keyword = other.keyword;
            offset = other.offset;
            hasOffset = other.hasOffset;
            mediaType = other.mediaType;
        }
    }
}
