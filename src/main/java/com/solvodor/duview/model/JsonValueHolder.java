/*
 * Wraps one string value that is read from and written to a caller-named key of a given JSON
 * object through AppUtils; toJsonString writes with a null key and returns "{error}" if writing
 * throws.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic JSON simple value holder.
 */
public class JsonValueHolder
implements JsonPersistable
{
    /**
     * Protected so subclasses can read or set it directly; it stays null until readJson runs.
     */
    protected String value;

    @Override
    public void readJson(JSONObject jsonRootIn, String key)
            throws JSONException, InstantiationException, IllegalAccessException
    {
        value = AppUtils.getString(jsonRootIn, key);
    }

    @Override
    public void writeJson(JSONObject jsonRootOut, String key)
            throws JSONException, InstantiationException, IllegalAccessException
    {
        AppUtils.putValue(jsonRootOut, key, value);
    }

    @Override
    public String toJsonString()
    {
        JSONObject jsonObj = new JSONObject();
        String jsonStr = "{error}";

        try
        {
            // The null key is passed straight through to AppUtils.putValue.
            writeJson(jsonObj, null);
        }
        catch (Exception e)
        {
            return jsonStr;

        }

        jsonStr = jsonObj.toString();

        return jsonStr;
    }

}
