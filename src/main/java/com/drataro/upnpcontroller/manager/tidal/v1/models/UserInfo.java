package com.drataro.upnpcontroller.manager.tidal.v1.models;

/**
 * The session's user. userId is boxed: callers unbox it and take a NullPointerException as a
 * failed login.
 */
public class UserInfo {
    private Integer userId;
    private String countryCode;

    public Integer getUserId() { return userId; }
    public String getCountryCode() { return countryCode; }
}
