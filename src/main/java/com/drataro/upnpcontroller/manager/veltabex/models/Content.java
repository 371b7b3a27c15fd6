package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Base of what an Item can carry (Album, Artist, Track). The two times are set only in the user's
 * favorites and purchases lists.
 */
public class Content {
    private Long favorited_at;
    private Long purchased_at;

    public Long getFavoritedAt() { return favorited_at; }
    public Long getPurchasedAt() { return purchased_at; }
}
