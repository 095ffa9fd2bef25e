package devserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the debug server on the developer's computer, on 127.0.0.1 only: a WebSocket
 * server that sends its clients the JSON it is given and keeps what they send, and an HTTP
 * server that serves the files of a folder.
 */
public class DebugServer extends WebSocketServer {

	public final List<String> received = new CopyOnWriteArrayList<>();
	private final HttpServer http;
	private final CountDownLatch started = new CountDownLatch(1);

	public DebugServer(File folder) throws IOException {
		super(new InetSocketAddress("127.0.0.1", 0));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		});
	}

	/** Starts both servers and returns once they listen. */
	public void begin() throws InterruptedException {
		start();
		http.start();
		started.await(5, TimeUnit.SECONDS);
	}

	public void end() throws InterruptedException {
		http.stop(0);
		stop();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** Sends a command to every connected client. */
	public void command(String json) {
		broadcast(json);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		received.add(message);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}
}
