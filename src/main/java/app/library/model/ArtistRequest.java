/*
 * Artist-source content requests, built either from a name or from a paging offset plus a release
 * filter or list type and a since value, with optional search tags added fluently.
 */
package app.library.model;

public class ArtistRequest extends ContentRequest {
    public ReleaseType releaseFilter;
    public long since;

    public ArtistRequest(String name) {
        super(name, ListSource.ARTIST);
    }

    /**
     * A null query leaves the tags untouched; the same instance is returned either way so calls
     * can be chained.
     */
    public ArtistRequest withSearch(String searchQuery) {
        if (searchQuery != null)
            this.replaceTags(searchQuery);

        return this;
    }

    /**
     * Each release filter carries a fixed uppercase string, readable through the value field or
     * getValue.
     */
    public enum ReleaseType {
        EP_SINGLES("EPSANDSINGLES"),
        COMPILATIONS("COMPILATIONS");

        public final String value;

        ReleaseType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * This form always sets the list type to ALBUM, while the form below takes the list type from
     * its caller.
     */
    public ArtistRequest(int offset, ReleaseType releaseFilter, long since) {
        super(offset, ListSource.ARTIST);
        this.releaseFilter = releaseFilter;
        this.type = ListType.ALBUM;
        this.since = since;
    }

    public ArtistRequest(int offset, ListType type, long since) {
        super(offset, ListSource.ARTIST);
        this.type = type;
        this.since = since;
    }
}
