/*
 * One credit entry, a role paired with a value, read from and written to the "role" and "value"
 * fields; the key argument is not used. toJsonString writes into a fresh object and returns
 * "{error}" if writing throws.
 */
package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class Credit implements JsonPersistable {

	private String role;
	private String value;

	public String getRole() {return role;}
	public String getValue() {return value;}
	
	@Override
	public void readJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		role = AppUtils.getString(jsonValues,"role");
		value = AppUtils.getString(jsonValues,"value");
	}

	@Override
	public void writeJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		AppUtils.putValue(jsonValues, "role", role);
		AppUtils.putValue(jsonValues, "value", value);
	}

	@Override
	public String toJsonString() {
		JSONObject jso = new JSONObject();
		String jsonString="{error}";
		try {
			this.writeJson(jso, null);
		} catch (Exception e) {
			return jsonString;
		}
		jsonString = jso.toString();
		return jsonString;
	}

}
