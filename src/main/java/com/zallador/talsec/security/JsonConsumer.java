/*
 * Callback that takes one JSON object and may throw JSONException while reading it.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConsumer {
    void accept(JSONObject json) throws JSONException;
}
