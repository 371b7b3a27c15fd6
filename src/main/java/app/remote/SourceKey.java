package app.remote;

import android.text.TextUtils;

/**
 * Identifies a source by address, name, port and whether the connection is secure.
 */
public class SourceKey {
    public String address;
    public String name;
    public boolean secure;
    public int port;

    public SourceKey(String address, String name, boolean secure, int port) {
        this.name = name;
        this.address = address;
        this.secure = secure;
        this.port = port;
    }

    /**
     * Compares all four fields by value; TextUtils.equals treats two nulls as equal, and a null
     * argument gives false. equals and hashCode are not overridden, so hash-based collections
     * still compare by identity.
     */
    public boolean isSameAs(SourceKey sourceKey) {
        return sourceKey != null
                && this.secure == sourceKey.secure
                && this.port == sourceKey.port
                && TextUtils.equals(this.name, sourceKey.name)
                && TextUtils.equals(this.address, sourceKey.address);
    }
}
