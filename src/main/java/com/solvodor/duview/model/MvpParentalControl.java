/*
 * Holds a parental level that is read from and written to the parentalLevel field of a JSON
 * object; toJsonString serializes it through writeJson and returns {error} if that throws.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MvpParentalControl implements JsonPersistable {

    /**
     * Stays 0 until readJson sets it, and is protected, so subclasses and this package can also
     * set it directly.
     */
    protected int parentalLevel;

    @Override
    public void readJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        parentalLevel = AppUtils.getInt(json,"parentalLevel");
    }

    @Override
    public void writeJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue(json,"parentalLevel", parentalLevel);
    }

    @Override
    public String toJsonString() {
        JSONObject json = new JSONObject();
        String jsonString = "{error}";
        try {
            writeJson(json, null);
            jsonString = json.toString();
        }catch(Exception ex) {
        }
        return jsonString;
    }

    public int getParentalLevel() {
        return parentalLevel;
    }
}
