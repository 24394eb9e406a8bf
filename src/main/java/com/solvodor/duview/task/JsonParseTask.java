/*
 * Parses a JSON string into the given JsonPersistable through readJson. Any exception becomes a
 * Parser-origin error, and getResult returns the same parser object whether or not parsing
 * succeeded.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.TypedValue2.Origin;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

public class JsonParseTask extends Task {

	public static boolean DEBUG = DebugLog.debugLogging;
	public static final String TAG = JsonParseTask.class.getSimpleName();

	private JsonPersistable parser;
	private String json;
	private String key = "";

	public JsonParseTask(JsonPersistable parser, String json) {
		this.parser = parser;
		this.json = json;
	}

	public JsonParseTask(JsonPersistable parser, String json, String key) {
		this.parser = parser;
		this.json = json;
		this.key = key;
	}

	public String getJson(){
		return json;
	}

	@Override
	public Object getResult() {
		return parser;
	}

	@Override
	protected void onExecute() {

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "onExecute");
		}

		try {
			JSONObject jso = new JSONObject(json);

			// An empty key, the default from the two-argument constructor, is passed as null.
			String passKey = key.equals("") ? null : key;

			parser.readJson(jso, passKey);
		} catch (Exception ex) {
			DebugLog.logDebug(TAG, "::onExecute error caught when parsing : " + json);
			ThrowableExtension.printStackTrace(ex);

			setError(new TypedValue2(Origin.Parser, ex));
		}

		// Also runs after a caught error, so callers must check hasError().
		finish();
	}
}
