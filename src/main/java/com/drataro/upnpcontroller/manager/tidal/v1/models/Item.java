package com.drataro.upnpcontroller.manager.tidal.v1.models;

import com.google.gson.annotations.JsonAdapter;

/**
 * One entry of a mixed list such as the top hits: {"type": "ALBUMS", "value": {...}}. ItemAdapter
 * reads "value" into the class that "type" names.
 */
@JsonAdapter(ItemAdapter.class)
public class Item {
    private String type;
    private Content value;

    public String getType() { return type; }
    public Content getValue() { return value; }
    public void setType(String type) { this.type = type; }
    public void setValue(Content value) { this.value = value; }
}
