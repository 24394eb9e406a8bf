/*
 * Holds a name, scheme and label, each mapped to a JSON key of the same name; the suffix argument
 * is ignored. toJsonString serializes through writeJson and returns "{error}" if that throws.
 * isValid reports whether the identifying parts are present.
 */
package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class Tag implements JsonPersistable {
    private String name;
    private String scheme;
    private String label;

    public Tag() {
    }

    public String getName() {
        return this.name;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public void readJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
        name = AppUtils.getString(jsonObj, "name");
        scheme = AppUtils.getString(jsonObj, "scheme");
        label = AppUtils.getString(jsonObj, "label");
    }

    @Override
    public void writeJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue(jsonObj, "name", name);
        AppUtils.putValue(jsonObj, "scheme", scheme);
        AppUtils.putValue(jsonObj, "label", label);
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObj = new JSONObject();
        String jsonStr = "{error}";
        try {
            // write the object contents to the Json object
            writeJson(jsonObj, null);

        } catch (Exception e) {
            return jsonStr;
        }

        jsonStr = jsonObj.toString();
        return jsonStr;

    }

    /**
     * Name and scheme must both be non-null and non-empty, while the label may be missing or empty
     * without affecting validity.
     */
    public boolean isValid() {
        return (name != null && name.length() > 0
                && scheme != null && scheme.length() > 0);
    }

}
