package com.lorratec.streamz;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A GET request whose answer is the body as a string.
 */
public class CustomStringRequest extends StringRequest {

    public CustomStringRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }
}
