/*
 * Process-wide singleton that links a debug WebSocket server to the app. It connects to the server
 * address in DebugSettings, acts on numbered commands in incoming messages, and reports connection
 * state, page loads and sync progress to one DebugJobListener. While the socket is open, a ping
 * (command 4) goes out every 10 s from a main-thread Handler, and error, close or disconnect
 * cancels it. A sync command starts a ResourceDownloader thread and sets a busy flag; all other
 * messages are dropped until the download completes or a state change clears the flag. The app id
 * from the last login keys the stored sync timestamp.
 */
package com.uzmap.pkg.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.external.JsonBuilder;

import java.net.URI;

public class DebugJobManager {
	
	private Context context;
	private DebugSettings settings;
	private String currentAppId;
	private String host;
	private WebSocketClient socket;
	private boolean available;
	private boolean busy;
	private DebugJobListener listener;
	/**
	 * Every postTask callback, including pings and listener calls, runs on the main looper
	 * whichever thread posts it.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private DebugJobManager(Context context) {
		this.context = context;
		settings = DebugSettings.getInstance(this.context);
	}
	
	private static DebugJobManager instance;
	
	/**
	 * The context passed on the first call is kept for the life of the process; later arguments
	 * are ignored.
	 */
	public static DebugJobManager getInstance(Context context) {
		if (instance == null) {
			instance = new DebugJobManager(context);
		}
		return instance;
	}
	
	public void ensureConnected() {
		// available turns true only in onOpen, so this connects again after any error or close.
		if (!isAvailable()) {
			connect();
		}
	}
	
	public void connect() {
		String server = this.settings.getServer();
		// With no server configured nothing happens and available stays false.
		if (!TextUtils.isEmpty(server)) {
			URI u = URI.create(server);
			// Kept for command 7, which builds the HTTP host from it.
			host = u.getHost();
			this.socket = new WebSocketClient(u);
			this.socket.setListener(this.socketListener);
			this.socket.connect();
		}
	}
	
	public void disconnect() {
		closeSocket();
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public void setListener(DebugJobListener listener) {
		this.listener = listener;
	}
	
	public void postTask(Runnable callback, long delayMillis) {
		if (delayMillis <= 0) {
			mainHandler.post(callback);
		} else {
			mainHandler.postDelayed(callback, delayMillis);
		}
	}
	
	public void cancelTask(Runnable callback) {
		mainHandler.removeCallbacks(callback);
	}
	
	private boolean customLoader;
	private String mainAppId;
	
	public void configure(boolean customLoader, String mainAppId) {
		this.mainAppId = mainAppId;
		this.customLoader = customLoader;
	}
	
	public boolean isCustomLoader() {
		return customLoader;
	}
	
	/**
	 * A null or empty id is never allowed; in custom-loader mode only mainAppId passes, otherwise
	 * any non-empty id does. Example: customLoader true and mainAppId "a" allow "a" and reject
	 * "b".
	 */
	private boolean isAppAllowed(String appid) {
		boolean ret = false;
		if (!TextUtils.isEmpty(appid)) {
			if (isCustomLoader()) {
				if (this.mainAppId != null && this.mainAppId.equals(appid)) {
					ret = true;
				}
			} else {
				ret = true;
			}
		}
		return ret;
	}
	
	//-- socket
	
	private void closeSocket() {
		if (this.socket != null) {
			this.socket.close();
			this.socket = null;
		}
		// Removes any queued ping so it does not try to send on the discarded socket.
		sendPing(false);
	}
	
	private void notifyState(int state) {
		if (this.listener != null) {
			this.listener.onStateChanged(state);
		}
		// Every state change also ends a busy sync, so a dropped connection does not leave later
		// jobs blocked.
		clearBusy();
	}
	
	private synchronized void setAvailable(boolean flag) {
		this.available = flag;
		if (this.available) {
			sendPing(true);
		} else {
			sendPing(false);
		}
		DebugLog.e("DebugJob :: setAvailable: " + this.available);
	}
	
	private void markBusy() {
		busy = true;
	}
	
	private void clearBusy() {
		busy = false;
	}
	
	private boolean isBusy() {
		return busy;
	}

	private WebSocketClient.WebSocketListener socketListener = new WebSocketClient.WebSocketListener() {
		
		@Override
		public void onOpen() {
			setAvailable(true);
			notifyState(1);
		}
		
		@Override
		public void onMessage(String msg) {
			handleJob(msg);
		}
		
		@Override
		public void onError(Exception e) {
			setAvailable(false);
			notifyState(2);
			DebugLog.logException(e);
		}
		
		@Override
		public void onClose(int code, String msg, boolean remote) {
			setAvailable(false);
			notifyState(0);
		}
	};
	
	
	private void handleJob(String msgStr) {
		// While a download runs, incoming messages are discarded, not queued.
		if (isBusy()) {
			return;
		}
		DebugCommand todo = new DebugCommand(msgStr);
		if (todo.isInvalid()) {
			return;
		}
		switch (todo.type) {
		case 1: {
			String appid = todo.getAppId();
			if (isAppAllowed(appid)) {
				sendLogin(appid);
			}
		}
			break;
		case 3: {
			if (this.listener != null) {
				// The sync runs only when a listener is set; downloadListener.onComplete or
				// notifyState clears the flag.
				markBusy();
				ResourceDownloader downloader = new ResourceDownloader(this);
	    		downloader.setBaseUrl(settings.getHttpHost());
	    		downloader.setPaths(todo.getPaths());
	    		downloader.setTimestamp(todo.getTimestamp());
	    		downloader.setListener(downloadListener);
	    		downloader.start();
			}
		}
			break;
		case 6: {
			if (isAppAllowed(todo.getAppId())) {
				String route = todo.getPath();
				if (!TextUtils.isEmpty(route)) {
					String url = this.settings.getHttpHost() + route;
					postTask(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onLoadUrl(url);
						}
					}
					}, 0);
				}
			}
		}
			break;
		case 7: {
			String port = todo.getPort();
    		String server = "http://" + host + ":" + port;
    		this.settings.setHttpHost(server);
		}
			break;
		}

	}
	
	private ResourceDownloader.DownloadListener downloadListener = new ResourceDownloader.DownloadListener() {

		@Override
		public void onTotal(int total) {
			if( listener!=null )
				listener.onSyncStart(currentAppId, total);
		}

		@Override
		public void onProgress(String path, int cur, int total) {
			if( listener!=null )
				listener.onSyncProgress(path, cur, total);
		}

		@Override
		public void onComplete() {
			if( listener!=null ){
				listener.onSyncComplete(currentAppId);
			}
			clearBusy();
		}
		
	};
	
	private void sendLogin(String appid) {
		currentAppId = appid;
		JsonBuilder j = new JsonBuilder();
		j.put("command", 2);
		j.put("appid", appid);
		// Sends the timestamp stored for this app id, the value saveTimestamp updates after a
		// sync.
		j.put("timestamp", this.settings.getTimestamp(currentAppId));
		sendData(j.toString());
	}
	
    // ---------- ping ------------------
    
    private Runnable pingTask = new Runnable() {
		@Override
		public void run() {
			sendPing(true);
		}
    };
    
    private void sendPing(boolean continu) {
    	if (!continu) {
			cancelTask(pingTask);
		} else {
			JsonBuilder j = new JsonBuilder();
			j.put("command", 4);
			sendData(j.toString());
			// Each ping queues the next one 10 s later, so the cycle continues until
			// sendPing(false) removes the task.
			postTask(pingTask, 10000L);
			DebugLog.e(" DebugJob pongPong .....");
		}
    }
	
    private void sendData(String data) {
    	try {
    		// Throws when socket is null, for example after closeSocket; the exception is caught
    		// here and reported as state 2.
    		this.socket.send(data);
    	} catch (Exception e) {
    		e.printStackTrace();
    		notifyState(2);
    	}
    }
    
    void saveTimestamp(long lasttime) {
    	// Zero means a file failed or no timestamp was set, so the stored value stays unchanged.
    	if (lasttime > 0) {
    		this.settings.setTimestamp(currentAppId, lasttime);
    	}
    }
}
