package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Answer of user/update. The user id is boxed: callers unbox it and take a NullPointerException as
 * a failed login.
 */
public class UserUpdateModel {
    private User user;

    public User getUser() { return user; }

    public static class User {
        private Integer id;

        public Integer getId() { return id; }
    }
}
