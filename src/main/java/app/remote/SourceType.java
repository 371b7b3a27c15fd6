package app.remote;

/**
 * Source types coded -1 for unsupported and 0 to 8, with no lookup from a code back to a constant.
 */
public enum SourceType {
    SOURCE_TYPE_UNSUPPORT(-1),
    SOURCE_TYPE_UNKNOWN(0),
    SOURCE_TYPE_PLAYLIST(1),
    SOURCE_TYPE_UPNPAV(2),
    SOURCE_TYPE_NETAUX(3),
    SOURCE_TYPE_QUEUE(4),
    SOURCE_TYPE_RADIO(5),
    SOURCE_TYPE_SPOTIFY(6),
    SOURCE_TYPE_SONGCAST(7),
    SOURCE_TYPE_INPUT(8),;

    public int value;

    SourceType(int type) {
        this.value = type;
    }
}
