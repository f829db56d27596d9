/*
 * Keeps the server_info JSON object and reads its "url" and "port" into strings once, in the
 * constructor. A missing key prints a stack trace and yields an empty string.
 */
package com.lorratec.streamz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the server_info section of the API response
 */
public class ServerInfo {

    private JSONObject data;
    private String url;
    private String port;

    public ServerInfo(JSONObject data) {
        this.data = data;
        this.url = getString("url");
        this.port = getString("port");
    }

    public String getUrl() {
        return url;
    }

    public String getPort() {
        return port;
    }

    /**
     * A null name skips the lookup and returns the empty string.
     */
    private String getString(String name) {
        String result = "";
        if (name != null) {
            try {
                result = data.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result == null) {
                result = "";
            }
        }
        return result;
    }
}
