/*
 * Wraps a Java-WebSocket client and forwards its open, message, error and close events to one
 * WebSocketListener, hiding the library's handshake type. The listener must be set before connect,
 * since each forwarding call uses it without a null check.
 */
package com.uzmap.pkg.debug;

import java.net.URI;

import org.java_websocket.handshake.ServerHandshake;

/** The debug connection, on Java-WebSocket's client. */
public class WebSocketClient {

	public static interface WebSocketListener {

		void onOpen();

		void onMessage(String msg);

		void onError(Exception e);

		void onClose(int code, String msg, boolean remote);
	}

	private final org.java_websocket.client.WebSocketClient client;
	private WebSocketListener listener;

	public WebSocketClient(URI uri) {
		client = new org.java_websocket.client.WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onOpen();
			}

			@Override
			public void onMessage(String msg) {
				listener.onMessage(msg);
			}

			@Override
			public void onError(Exception e) {
				listener.onError(e);
			}

			@Override
			public void onClose(int code, String msg, boolean remote) {
				listener.onClose(code, msg, remote);
			}
		};
	}

	public void setListener(WebSocketListener listener) {
		this.listener = listener;
	}

	/**
	 * connect returns at once; the library opens the socket on its own thread, and the listener's
	 * callbacks run on that thread, not the main one.
	 */
	public void connect() {
		client.connect();
	}

	public void close() {
		client.close();
	}

	public void send(String data) {
		client.send(data);
	}
}
