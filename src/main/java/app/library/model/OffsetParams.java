/*
 * Fresh OffsetParams built from any MediaItem through the inherited copyFrom, with null in giving
 * null out; withOffset sets offset fluently.
 */
package app.library.model;

public class OffsetParams extends MediaItem {
    public int offset;

    public static OffsetParams copyOf(MediaItem params) {
        if (params == null)
            return null;

        OffsetParams rv = new OffsetParams();
        rv.copyFrom(params);
        return rv;
    }

    /**
     * Mutates this instance and returns it for chaining.
     */
    public OffsetParams withOffset(int v) {
        offset = v;
        return this;
    }
}
