/*
 * Base request for content lists: it names a list by key and source, or pages through it by
 * offset, and carries type, query, region, title and timestamp. copyFields clones one request into
 * another, which the paging constructor uses to derive a next-page request from an existing one.
 * Static tables give the sort fields allowed for each list type and the default direction of each
 * field. The nested enums map list types and sources to integer codes, and sort fields and
 * directions to strings, with fromCode lookups that return null for unknown input.
 */
package app.library.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentRequest extends ItemParams {
    public ListType type;
    public ListSource source;
    public String query;
    public String region;
    public String title;
    public ArrayList<ListType> types;
    public long timestamp;

    public ContentRequest() {
    }

    /**
     * The inherited fields come over through copyFrom first, then this class's own; rhs must be
     * non-null because it is dereferenced straight away.
     */
    public void copyFields(ContentRequest rhs) {
        super.copyFrom(rhs);

        source = rhs.source;
        type = rhs.type;
        query = rhs.query;
        region = rhs.region;
        title = rhs.title;
        this.timestamp = rhs.timestamp;
        // A null or empty list becomes null, and a non-empty one is copied into a new list, so
        // later edits to either request's types do not reach the other.
        if (rhs.types == null || rhs.types.isEmpty()) {
            this.types = null;
        } else {
            this.types = new ArrayList<>(rhs.types);
        }

    }

    /**
     * Sort fields offered for each list type; PLAYLIST_TRACK alone starts with ORDER_NULL, and the
     * Arrays.asList lists are fixed-size and shared by every caller.
     */
    public static final Map<
            ListType, List<SortField>
            > sortFieldsByType = new HashMap<ListType, List<SortField>>() {
        {
            put(ListType.PLAYLIST, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME));
            put(ListType.ARTIST, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME));
            put(ListType.ALBUM, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME, SortField.ORDER_ARTIST, SortField.ORDER_RELEASE_DATE));
            put(ListType.TRACK, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME, SortField.ORDER_ALBUM, SortField.ORDER_ARTIST, SortField.ORDER_LENGTH));
            put(ListType.USER_PLAYLIST, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME));
            put(ListType.PLAYLIST_TRACK, Arrays.asList(SortField.ORDER_NULL, SortField.ORDER_DATE, SortField.ORDER_NAME, SortField.ORDER_ALBUM, SortField.ORDER_ARTIST, SortField.ORDER_LENGTH));

        }
    };
    /**
     * Same defaults as VeltabexRequest, plus ORDER_NULL ascending and no relevance entry.
     */
    public static final Map<SortField, SortDirection> sortDirections = new HashMap<SortField, SortDirection>() {
        {
            // Each of the seven SortField constants has an entry here, so a lookup with any
            // non-null field yields a direction.
            put(SortField.ORDER_DATE, SortDirection.ORDER_DESC);
            put(SortField.ORDER_NAME, SortDirection.ORDER_ASC);
            put(SortField.ORDER_ARTIST, SortDirection.ORDER_ASC);
            put(SortField.ORDER_RELEASE_DATE, SortDirection.ORDER_DESC);
            put(SortField.ORDER_ALBUM, SortDirection.ORDER_ASC);
            put(SortField.ORDER_LENGTH, SortDirection.ORDER_DESC);
            put(SortField.ORDER_NULL, SortDirection.ORDER_ASC);
        }
    };

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public ContentRequest setType(ListType t) {
        type = t;
        return this;
    }

    /**
     * Codes run 0 to 5 in declaration order; fromCode scans all constants, so fromCode(2) gives
     * ALBUM and fromCode(9) gives null.
     */
    public enum ListType {
        PLAYLIST(0),
        ARTIST(1),
        ALBUM(2),
        TRACK(3),
        USER_PLAYLIST(4),
        PLAYLIST_TRACK(5);

        public final int value;
        ListType(int value) {
            this.value = value;
        }

        public static ListType fromCode(int code) {
            for (ListType listType : ListType.values()) {
                if (listType.getValue() == code) {
                    return listType;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes run 0 to 7; fromCode gives null for any other code, so callers must handle a null
     * source.
     */
    public enum ListSource {
        GENERAL(0),
        SEARCH(1),
        USER_FAVORITES(2),
        MIX(3),
        PLAYLIST(4),
        ARTIST(5),
        ALBUM(6),
        RELATED(7);

        public final int value;

        ListSource(int value) {
            this.value = value;
        }

        public static ListSource fromCode(int code) {
            for (ListSource listSource: ListSource.values()) {
                if (listSource.getValue() == code) {
                    return listSource;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Separate from VeltabexRequest.SortField: it has ORDER_NULL and no ORDER_RELEVANT, and the two
     * enums cannot be swapped.
     */
    public enum SortField {
        ORDER_DATE("DATE"),
        ORDER_NAME("NAME"),
        ORDER_ARTIST("ARTIST"),
        ORDER_RELEASE_DATE("RELEASE_DATE"),
        ORDER_ALBUM("ALBUM"),
        ORDER_LENGTH("LENGTH"),
        ORDER_NULL("NULL");

        public final String value;
        SortField(String value) {
            this.value = value;
        }

        /**
         * The constant's value is the receiver of equals, so a null code returns null without an
         * exception; matching is case-sensitive, so "date" gives null.
         */
        public static SortField fromCode(String code) {
            for (SortField orderType: SortField.values()) {
                if (orderType.getValue().equals(code)) {
                    return orderType;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SortDirection {
        ORDER_ASC("ASC"),
        ORDER_DESC("DESC");

        public final String value;
        SortDirection(String value) {
            this.value = value;
        }

        /**
         * Only the exact strings "ASC" and "DESC" match; anything else, null included, gives null.
         */
        public static SortDirection fromCode(String code) {
            for (SortDirection orderDirection: SortDirection.values()) {
                if (orderDirection.getValue().equals(code)) {
                    return orderDirection;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Named list from the given source, with no offset set.
     */
    public ContentRequest(final String listName, final ListSource source) {
        this.key = listName;
        this.source = source;
    }

    /**
     * Keyed list with a query; the source defaults to GENERAL.
     */
    public ContentRequest(final String listName, final String query) {
        this.key = listName;
        this.query = query;
        this.source = ListSource.GENERAL;
    }


    /**
     * Unkeyed request for the page starting at offset; hasOffset marks the offset as set.
     */
    public ContentRequest(int offset, ListSource source) {
        super();
        this.key = null;
        this.source = source;
        this.hasOffset = true;
        this.offset = offset;
    }

    /**
     * Keyed GENERAL-source request that also carries a region.
     */
    public ContentRequest(String path, String query, String region) {
        this.key = path;
        this.query = query;
        this.region = region;
        this.source = ListSource.GENERAL;
    }

    /**
     * Next-page request derived from params: everything is copied first, then key, offset,
     * hasOffset, type and sortKey are overwritten, which only works in this order because
     * copyFields would otherwise restore the old values.
     */
    public ContentRequest(int offset, ListType type, final ContentRequest params) {
        super();
        copyFields(params);
        this.key = null;
        this.offset = offset;
        this.hasOffset = true;
        this.type = type;
        this.sortKey = null;
    }



}
