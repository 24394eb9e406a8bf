/*
 * Holds a single pid read from a JSON object and writes it back under the plain "pid" key;
 * toJsonString serialises through writeJson and yields "{error}" if writing throws.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PidReference implements JsonPersistable {
    protected String pid;

    @Override
    public void readJson (JSONObject object, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        // The key argument is replaced: a "pid" member is read as is, otherwise the value is
        // looked up under "plrelease$pid".
        key = object.has ("pid") ? "" : "plrelease$";
        pid = AppUtils.getString(object, key + "pid");
    }

    @Override
    public void writeJson (JSONObject object, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue (object, "pid", pid);
    }

    @Override
    public String toJsonString () {
        JSONObject object = new JSONObject ();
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

    public String getPid () {
        return pid;
    }
}
