/*
 * Holds the name and endpoint strings of one server entry from the configuration JSON.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Endpoint {
    private String endpoint;
    private String name;

    /**
     * A missing key or a null object is logged rather than thrown, leaving unread fields null;
     * name is read first, so when name is missing, endpoint stays null too.
     */
    Endpoint(JSONObject jsonObject) {
        try {
            this.name = jsonObject.getString("name");
            this.endpoint = jsonObject.getString("endpoint");
        } catch (JSONException | NullPointerException e) {
            Logger.logError("EndpointConfiguration", e);
        }
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getName() {
        return this.name;
    }
}
