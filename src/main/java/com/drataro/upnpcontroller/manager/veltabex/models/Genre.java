/*
 * Genre as read by Gson; id and name stay null when absent.
 */
package com.drataro.upnpcontroller.manager.veltabex.models;

public class Genre {
    private Long id;
    private String name;

    public Long getId() { return id; }
    public String getName() { return name; }
}
