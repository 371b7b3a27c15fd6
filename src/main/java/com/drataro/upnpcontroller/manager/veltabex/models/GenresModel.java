package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Answer of a genre list call, which holds the page under "genres".
 */
public class GenresModel {
    private Genres genres;

    public Genres getGenres() { return genres; }
}
