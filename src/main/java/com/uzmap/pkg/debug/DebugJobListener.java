/*
 * Callbacks through which the debug job reports connection state, page loads and file sync
 * progress.
 */
package com.uzmap.pkg.debug;

public interface DebugJobListener {

	/** 0 closed, 1 open, 2 error. */
	void onStateChanged(int state);

	void onLoadUrl(String url);

	void onSyncStart(String appId, int total);

	void onSyncProgress(String path, int cur, int total);

	void onSyncComplete(String appId);
}
