/*
 * An entry of Mix.mixImages that carries only its URL.
 */
package com.drataro.upnpcontroller.manager.tidal.v1.models;

public class Image {
    private String url;

    public String getUrl() { return url; }
}
