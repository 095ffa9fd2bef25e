/*
 * Wraps one JSON text message from the debug server and gives typed access to its fields, with
 * empty or zero defaults for absent ones.
 */
package com.uzmap.pkg.debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One message from the debug server: {"command":type, ...}. */
public class DebugCommand {

	public int type;
	private JSONObject json;

	public DebugCommand(String msg) {
		try {
			json = new JSONObject(msg);
			// getInt throws when "command" is missing or not a number, so such a message ends
			// invalid, just like text that is not JSON.
			type = json.getInt("command");
		} catch (JSONException e) {
			json = null;
		}
	}

	public boolean isInvalid() {
		return json == null;
	}

	/**
	 * The getters read json without a null check, so call them only after isInvalid returned
	 * false.
	 */
	public String getAppId() {
		return json.optString("appid");
	}

	public List<String> getPaths() {
		List<String> paths = new ArrayList<String>();
		JSONArray array = json.optJSONArray("paths");
		for (int i = 0; array != null && i < array.length(); i++) {
			paths.add(array.optString(i));
		}
		return paths;
	}

	public long getTimestamp() {
		return json.optLong("timestamp");
	}

	public String getPath() {
		return json.optString("path");
	}

	public String getPort() {
		return json.optString("port");
	}
}
