package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Stand-in for the host engine's context of one script call: the call's JSON parameters,
 * and the way back for its results, which it hands to whoever made it.
 */
public class UZModuleContext {

	private final JSONObject params;
	private final Consumer<JSONObject> results;

	public UZModuleContext(JSONObject params, Consumer<JSONObject> results) {
		this.params = params;
		this.results = results;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	/** delete: whether script lets go of its callback after this result. */
	public void success(JSONObject ret, boolean delete) {
		results.accept(ret);
	}
}
