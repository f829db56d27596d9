package com.lorratec.streamz;

import org.json.JSONObject;

/**
 * Holds the user_info section of the API response
 */
public class UserInfo {

    private String username;
    private String password;

    /**
     * username and password are read once, here, from the user_info object; a missing key gives "".
     */
    public UserInfo(JSONObject data) {
        this.username = data.optString("username");
        this.password = data.optString("password");
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
