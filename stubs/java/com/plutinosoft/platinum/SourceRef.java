package com.plutinosoft.platinum;

/**
 * Stands in for the Platinum UPnP SDK's SourceRef (not served anywhere): one input source of the
 * renderer, from the native layer's raw strings {name, type, visible}.
 */
public class SourceRef {
    public String SourceName;
    public String SourceType;
    public boolean IsVisible;

    public SourceRef(String[] raw) {
        this(raw.length > 0 ? raw[0] : null, raw.length > 1 ? raw[1] : null, raw.length > 2 ? raw[2] : null);
    }

    public SourceRef(String name, String type, String visible) {
        this.SourceName = name;
        this.SourceType = type;
        this.IsVisible = "true".equalsIgnoreCase(visible) || "1".equals(visible);
    }
}
