/*
 * Plain data holder for an account, with identity, credentials, a two-value role, status flags, a
 * token and a list of FilterData devices, and no behavior.
 */
package com.braranix.android.mobile_keyboard.model;

import java.util.ArrayList;

import unnamed.FilterData;

public class User {

    public enum Role {
        USER,
        ENGINEER
    }

    public int userId;
    public Role role;
    public String email;
    public String login;
    public String password;
    public boolean verified;
    public boolean enabled;
    public ArrayList<FilterData> devices;
    public String token;
}
