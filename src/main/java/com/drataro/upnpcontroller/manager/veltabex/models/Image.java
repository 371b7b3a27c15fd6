/*
 * Keeps only the "large" key of an image object; Gson skips its other keys.
 */
package com.drataro.upnpcontroller.manager.veltabex.models;

public class Image {
    private String large;

    public String getLarge() { return large; }
}
