/*
 * Builds catalogue requests whose contentType string is an endpoint path, plus derived requests
 * for further pages, featured types, target types, keyword searches or new limits. Each derived
 * constructor copies an existing request through copyFields and then overrides a few fields,
 * always clearing sortKey. Static tables and sortFieldsFor decide which sort fields a request may
 * offer and each field's default direction. isEmptyFilter treats null, or a request lacking
 * contentType, as no filter.
 */
package app.library.model;

import com.drataro.upnpcontroller.manager.veltabex.models.EFeaturedType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request parameters for the Veltabex catalogue. contentType selects the endpoint path. A null
 * contentType counts as an empty filter (see isEmptyFilter) and uses the null-keyed sort list.
 */
public class VeltabexRequest extends PagedQueryParams {

    public EFeaturedType featuredType;
    public String label;
    public ContentType targetType;
    public String query;
    public ContentType contentType;
    /**
     * Boxed so a request can carry no limit at all, as null.
     */
    public Integer limit;

    public VeltabexRequest() {
    }

    /**
     * fromCode matches the exact string, case-sensitively, and returns null for unknown or null
     * codes.
     */
    public enum SortField {
        ORDER_DATE("DATE"),
        ORDER_NAME("NAME"),
        ORDER_ARTIST("ARTIST"),
        ORDER_RELEASE_DATE("RELEASE_DATE"),
        ORDER_ALBUM("ALBUM"),
        ORDER_LENGTH("LENGTH"),
        ORDER_RELEVANT("RELEVANT");

        public final String value;
        SortField(String value) {
            this.value = value;
        }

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
     * Each value is an endpoint path; fromCode needs an exact match, so "album/get" gives ALBUM
     * while "album" gives null.
     */
    public enum ContentType {
        ALBUM("album/get"),
        ARTIST("artist/get"),
        PLAYLIST("playlist/get"),
        TRACK("track"),
        SEARCH("search"),
        FEATURED("album/getFeatured"),
        USER_PLAYLIST("playlist/getUserPlaylists"),
        USER_PURCHASES("purchase/getUserPurchases"),
        USER_FAVORITES("favorite/getUserFavorites"),
        DYNAMIC_LIST("dynamic-list"),
        DYNAMIC_TRACK_LIST("dynamic-tracks");

        public final String value;

        ContentType(String value) {
            this.value = value;
        }

        public static ContentType fromCode(String type) {
            for (ContentType contentType: values()) {
                if (contentType.getValue().equals(type)) {
                    return contentType;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * HashMap allows the null key, so a request with no contentType still finds a list; PLAYLIST,
     * SEARCH, FEATURED and the other types without an entry get null.
     */
    public static final Map<
            ContentType, List<SortField>
            > sortFieldsByType = new HashMap<ContentType, List<SortField>>() {
        {
            put(ContentType.ARTIST, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME));
            put(ContentType.ALBUM, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME, SortField.ORDER_ARTIST, SortField.ORDER_RELEASE_DATE));
            put(ContentType.TRACK, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME, SortField.ORDER_ALBUM, SortField.ORDER_ARTIST, SortField.ORDER_LENGTH));
            put(ContentType.USER_PLAYLIST, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME));
            put(null, Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME));
        }
    };

    /**
     * Every one of the seven sort fields has an entry here, ORDER_RELEVANT included.
     */
    public static final Map<SortField, SortDirection> defaultDirections = new HashMap<SortField, SortDirection>() {
        {
            put(SortField.ORDER_DATE, SortDirection.ORDER_DESC);
            put(SortField.ORDER_NAME, SortDirection.ORDER_ASC);
            put(SortField.ORDER_ARTIST, SortDirection.ORDER_ASC);
            put(SortField.ORDER_RELEASE_DATE, SortDirection.ORDER_DESC);
            put(SortField.ORDER_ALBUM, SortDirection.ORDER_ASC);
            put(SortField.ORDER_LENGTH, SortDirection.ORDER_DESC);
            put(SortField.ORDER_RELEVANT, SortDirection.ORDER_DESC);
        }
    };

    /**
     * The first argument can override the table: (ARTIST, ALBUM) gives RELEVANT, RELEASE_DATE,
     * NAME; (null, ALBUM) gives the four album fields; (null, PLAYLIST) gives null.
     */
    public static List<SortField> sortFieldsFor(ContentType type, ContentType contentType) {
        if (type == ContentType.ARTIST) {
            return Arrays.asList(SortField.ORDER_RELEVANT, SortField.ORDER_RELEASE_DATE, SortField.ORDER_NAME);
        }

        if (type == ContentType.USER_PLAYLIST) {
            return Arrays.asList(SortField.ORDER_DATE, SortField.ORDER_NAME);
        }
        return sortFieldsByType.get(contentType);
    }

    /**
     * null is empty. Any item other than a VeltabexRequest is never empty.
     */
    public static boolean isEmptyFilter(MediaItem item) {
        if (item == null)
            return true;

        if (item instanceof VeltabexRequest) {
            return ((VeltabexRequest)item).contentType == null;
        }
        return false;
    }

    /**
     * Base fields are copied first, then the Veltabex-specific ones.
     */
    public void copyFields(VeltabexRequest rhs) {
        // This is PagedQueryParams.copyFrom, so the paging fields come over too; the Veltabex
        // fields are then assigned by reference.
        super.copyFrom(rhs);
        contentType = rhs.contentType;
        limit = rhs.limit;
        featuredType = rhs.featuredType;
        targetType = rhs.targetType;
        query = rhs.query;
        label = rhs.label;
    }

    /**
     * Keyed request for one content type, with no offset set.
     */
    public VeltabexRequest(final String key, ContentType contentType) {
        super();
        this.key = key;
        this.contentType = contentType;
    }

    /**
     * Page request at offset for a featured type; contentType and the other fields stay as copied
     * from params.
     */
    public VeltabexRequest(int offset, EFeaturedType featuredType, final VeltabexRequest params) {
        super();
        copyFields(params);
        key = null;
        this.offset = offset;
        hasOffset = true;
        this.featuredType = featuredType;
        sortKey = null;
    }

    /**
     * The argument goes into targetType, not contentType, so the endpoint type from params is
     * kept.
     */
    public VeltabexRequest(int offset, ContentType contentType, final VeltabexRequest params) {
        super();
        copyFields(params);
        key = null;
        this.offset = offset;
        hasOffset = true;
        this.targetType = contentType;
        sortKey = null;
    }

    /**
     * The keyword becomes the key and hasOffset is cleared, so any offset copied from params is
     * not flagged as in use.
     */
    public VeltabexRequest(final String keyword, int limit, final VeltabexRequest params) {
        super();
        copyFields(params);

        this.key = keyword;
        this.hasOffset = false;
        this.limit = limit;
        sortKey = null;
    }

    /**
     * Same as the page constructors above, but replaces the limit instead of a type, e.g. offset
     * 50 with limit 25.
     */
    public VeltabexRequest(int offset, int limit, final VeltabexRequest params) {
        super();
        copyFields(params);
        key = null;
        this.offset = offset;
        hasOffset = true;
        this.limit = limit;
        sortKey = null;
    }
}
