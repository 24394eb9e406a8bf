/*
 * Reads the optional username string from a profile JSON object for NickNameTask; the label
 * argument is ignored.
 */
package com.solvodor.duview.user.profile;

import com.solvodor.duview.model.JsonPersistable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileParser implements JsonPersistable {


    /**
     * Stays "" when the JSON has no username key or holds JSON null there.
     */
    private String username = "";

    @Override
    public void readJson(JSONObject json, String label) throws JSONException, InstantiationException, IllegalAccessException {

        if (!json.isNull("username")) {
            // The cast expects the value to be a JSON string.
            username = (String) json.get("username");
        }
    }

    @Override
    public void writeJson(JSONObject json, String label) throws JSONException, InstantiationException, IllegalAccessException {

    }

    @Override
    public String toJsonString() {
        return null;
    }

    public String getUsername() {
        return username;
    }
}
