package com.plutinosoft.platinum;

/**
 * Stands in for the Platinum UPnP SDK's RadioChannel (not served anywhere): one channel of the
 * renderer's radio list, built from the native layer's raw strings {id, DIDL-Lite metadata, uri}.
 */
public class RadioChannel {
    public int Id;
    public String MetaData;
    public String Uri;

    public RadioChannel(String[] raw) {
        this.Id = raw.length > 0 && raw[0] != null ? Integer.parseInt(raw[0].trim()) : 0;
        this.MetaData = raw.length > 1 ? raw[1] : null;
        this.Uri = raw.length > 2 ? raw[2] : null;
    }
}
