package app.library.model;

/**
 * Paging and time-window fields shared by the paged request types.
 */
public class PagedQueryParams extends MediaItem {
    public boolean loaded;
    public boolean tag;
    public int pageSize;
    public int offset;
    public boolean hasOffset;
    public long startTime;
    public long endTime;
    public long seed;
    public boolean mediaType;

    public String keyword;

    /**
     * The paging fields are copied only when rhs is also a PagedQueryParams. Otherwise only the
     * MediaItem part is copied.
     */
    @Override
    public void copyFrom(MediaItem rhs) {
        super.copyFrom(rhs);
        if (rhs instanceof PagedQueryParams) {
            PagedQueryParams rhs2 = (PagedQueryParams) rhs;
            loaded = rhs2.loaded;
            tag = rhs2.tag;
            offset = rhs2.offset;
            hasOffset = rhs2.hasOffset;
            pageSize = rhs2.pageSize;
            startTime = rhs2.startTime;
            endTime = rhs2.endTime;
            seed = rhs2.seed;
            mediaType = rhs2.mediaType;
        }
    }
}
