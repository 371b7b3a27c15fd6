package app.library.model;

/**
 * Shared paging fields for list requests. Unlike PagedQueryParams, this carries no time window.
 */
public class ItemParams extends MediaItem {
    public boolean loaded;
    public boolean tag;
    public String keyword;
    public int offset;
    public boolean hasOffset;
    public boolean mediaType;

    /**
     * Fields are copied only when rhs is also an ItemParams. keyword is included here.
     */
    @Override
    public void copyFrom(MediaItem rhs) {
        super.copyFrom(rhs);
        if (rhs instanceof ItemParams) {
            ItemParams rhs2 = (ItemParams) rhs;
            loaded = rhs2.loaded;
            tag = rhs2.tag;
            keyword = rhs2.keyword;
            offset = rhs2.offset;
            hasOffset = rhs2.hasOffset;
            mediaType = rhs2.mediaType;
        }
    }
}
