package com.uzmap.pkg.uzcore.external;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the host engine's JSON builder, on org.json. */
public class JsonBuilder {

	private final JSONObject json = new JSONObject();

	public void put(String name, int value) {
		put(name, (Object) value);
	}

	public void put(String name, long value) {
		put(name, (Object) value);
	}

	public void put(String name, String value) {
		put(name, (Object) value);
	}

	private void put(String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
