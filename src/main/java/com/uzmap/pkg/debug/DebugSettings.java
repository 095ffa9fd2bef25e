/*
 * Keeps the debug server address, the HTTP host and a last-sync timestamp per app in a private
 * SharedPreferences file, behind one lazily created instance per process.
 */
package com.uzmap.pkg.debug;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugSettings {

	private static DebugSettings instance;
	private final SharedPreferences prefs;

	private DebugSettings(Context context) {
		prefs = context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
	}

	/**
	 * The first call's Context creates the instance, and later calls reuse it whatever Context
	 * they pass.
	 */
	public static DebugSettings getInstance(Context context) {
		if (instance == null) {
			instance = new DebugSettings(context);
		}
		return instance;
	}

	/** The debug server, ws://host:port, as the loader asks for it. */
	public void setServer(String server) {
		// apply writes to disk in the background, but getters see the new value at once.
		prefs.edit().putString("server", server).apply();
	}

	public String getServer() {
		return prefs.getString("server", null);
	}

	public void setHttpHost(String httpHost) {
		prefs.edit().putString("http_host", httpHost).apply();
	}

	public String getHttpHost() {
		return prefs.getString("http_host", null);
	}

	public void setTimestamp(String appId, long timestamp) {
		prefs.edit().putLong("timestamp_" + appId, timestamp).apply();
	}

	public long getTimestamp(String appId) {
		// An app that has never synced reads as 0.
		return prefs.getLong("timestamp_" + appId, 0);
	}
}
