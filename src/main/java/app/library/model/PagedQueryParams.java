/*
 * Paged query parameters on top of MediaItem: page size, offset and flag, time range, seed and
 * load state, with copyFrom extended to carry them between two PagedQueryParams.
 */
package app.library.model;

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

    @Override
    public void copyFrom(MediaItem rhs) {
        super.copyFrom(rhs);
        // When rhs is a plain MediaItem only the base fields change; the paging fields here keep
        // their current values.
        if (rhs instanceof PagedQueryParams) {
            PagedQueryParams other = (PagedQueryParams) rhs;
            loaded = other.loaded;
            tag = other.tag;
            offset = other.offset;
            hasOffset = other.hasOffset;
            pageSize = other.pageSize;
            startTime = other.startTime;
            endTime = other.endTime;
            seed = other.seed;
            mediaType = other.mediaType;
        }
    }
}
