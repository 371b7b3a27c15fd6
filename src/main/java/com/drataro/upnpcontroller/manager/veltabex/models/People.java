package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * A performer or composer of a track.
 */
public class People {
    private String name;

    public String getName() { return name; }
}
