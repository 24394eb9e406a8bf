/*
 * Collects the strings of the "subscriptions" JSON array into a set, so duplicate ids collapse
 * into one.
 */
package com.solvodor.duview.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionList implements JsonPersistable {

	/**
	 * Stays null until readJson finds the subscriptions key. A document without that key leaves
	 * the previous set in place.
	 */
	HashSet<String> subscriptions;

	public Set<String> getSubscriptions() {
		return subscriptions;
	}

	@Override
	public void readJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
		JSONArray subscriptionsArray;

		if (jsonObj.has("subscriptions")) {
			subscriptionsArray = jsonObj.getJSONArray("subscriptions");
			// Each read builds a fresh set, so ids from earlier reads don't carry over, and an
			// empty array yields an empty set.
			subscriptions = new HashSet<String>();
			if (subscriptionsArray.length() != 0) {
				for (int i = 0; i < subscriptionsArray.length(); i++) {
					subscriptions.add(subscriptionsArray.getString(i));
				}
			}
		}

	}

	@Override
	public void writeJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
	}

	@Override
	public String toJsonString() {
		return null;
	}
}
