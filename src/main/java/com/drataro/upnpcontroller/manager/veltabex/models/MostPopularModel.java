package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

/**
 * Answer of most-popular/get: the best matches of any kind.
 */
public class MostPopularModel {
    private MostPopular most_popular;

    public MostPopular getMostPopular() { return most_popular; }

    public static class MostPopular {
        private List<Item> items;

        public List<Item> getItems() { return items; }
    }
}
