/*
 * Wraps a single rating string that is read from and written to a JSON object under the "rating"
 * key. toJsonString builds a fresh object through writeJson and returns "{error}" if writing
 * throws.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating implements JsonPersistable {
    private String rating;

    @Override
    public void writeJson (JSONObject object, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue (object, "rating", rating);
    }

    @Override
    public void readJson (JSONObject object, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        rating = AppUtils.getString(object, "rating");
    }

    public String getRating () {
        return rating;
    }

    @Override
    public String toJsonString () {
        JSONObject object = new JSONObject ();
        // Placeholder returned when writeJson throws; otherwise it is replaced by the serialised
        // object.
        String value = "{error}";

        try {
            writeJson (object, null);
        }
        catch (Exception exp) {
            return value;
        }

        value = object.toString ();
        return value;
    }
}
