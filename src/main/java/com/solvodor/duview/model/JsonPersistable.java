package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic JSON serializable interface.
 */
public interface JsonPersistable
{
    /**
     * Read the object contents from JSON
     * @param jsonRootIn - JSON object containing the contents of
     *                   the object to read.
     * @param key - key of the value to read.
     * @throws JSONException - if the JSON could not be read.
     *
     */
    public void readJson (JSONObject jsonRootIn, String key)
            throws JSONException, InstantiationException, IllegalAccessException;

    /**
     * Write the object contents to a JSON object.
     * @param jsonRootOut - JSON root object to write the contents of
     *                    this object to.
     * @param key - key of the value to write.
     * @throws JSONException - if the JSON could not be written.
     *
     */
    public void writeJson(JSONObject jsonRootOut, String key)
            throws JSONException, InstantiationException, IllegalAccessException;

    /**
     * Get a JSON representation of the object.
     * @return String
     */
    String toJsonString ();

}
