/*
 * Tests the debug job manager against a live DebugServer on loopback ports. Each test resets both
 * singletons, builds a small site plus a file outside it in a temporary folder, points the widget
 * folder there, and records listener callbacks as strings in events. Helpers connect and send the
 * HTTP port, or log in an app, waiting on events or on the exact text the server received.
 */
package com.uzmap.pkg.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.uzmap.pkg.uzapp.UZFileSystem;

import devserver.DebugServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugJobManagerTest {

	/**
	 * The client's keep-alive message, the first thing the server receives after a connect.
	 */
	private static final String PING = "{\"command\":4}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Written from listener callbacks and read by polling lambdas on the test thread, so a
	 * thread-safe list is used.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private File widget;
	private DebugServer server;
	private DebugSettings settings;
	private DebugJobManager manager;

	/** Idles the main looper, its clock too, until done, for 5 s at the most. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Each of the 100 rounds sleeps 50 ms in real time and moves the looper clock 100 ms; the
		// final assertTrue fails the test if done never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void start() throws Exception {
		// The static instances would otherwise carry the previous test's Context and manager state
		// into this one; nulling them makes getInstance build fresh ones.
		for (Class<?> singleton : Arrays.asList(DebugJobManager.class, DebugSettings.class)) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		File site = tmp.newFolder("site", "css").getParentFile();
		Files.writeString(new File(site, "css/app.css").toPath(), "body {}");
		Files.writeString(new File(site, "index.html").toPath(), "<html></html>");
		// evil.txt sits one level above site, so /../evil.txt resolves to it from site, and the
		// matching place outside the widget folder is app/evil.txt.
		Files.writeString(tmp.newFile("evil.txt").toPath(), "outside");
		widget = new File(tmp.getRoot(), "app/widget");
		UZFileSystem.get().setWidgetLoadPath(widget);
		server = new DebugServer(site);
		server.begin();
		settings = DebugSettings.getInstance(app);
		settings.setServer("ws://127.0.0.1:" + server.getPort());
		manager = DebugJobManager.getInstance(app);
		manager.setListener(new DebugJobListener() {
			public void onStateChanged(int state) {
				events.add("state " + state);
			}

			public void onLoadUrl(String url) {
				events.add("load " + url);
			}

			public void onSyncStart(String appId, int total) {
				events.add("start " + appId + " " + total);
			}

			public void onSyncProgress(String path, int cur, int total) {
				events.add("progress " + path + " " + cur + "/" + total);
			}

			public void onSyncComplete(String appId) {
				events.add("complete " + appId);
			}
		});
	}

	@After
	public void stop() throws Exception {
		manager.disconnect();
		server.end();
	}

	private void connect() throws Exception {
		manager.connect();
		// State 1 is open in the listener's terms; the port command then follows so the client can
		// form the HTTP host.
		until(() -> events.contains("state 1"));
		server.command("{\"command\":7,\"port\":" + server.getHttpPort() + "}");
	}

	private void login(String appId, long timestamp) throws Exception {
		server.command("{\"command\":1,\"appid\":\"" + appId + "\"}");
		String login = "{\"command\":2,\"appid\":\"" + appId + "\",\"timestamp\":" + timestamp + "}";
		// The client answers command 1 with a command 2 carrying the same app id and the saved
		// timestamp, matched here as exact text.
		until(() -> server.received.contains(login));
	}

	@Test
	public void connectPingsEveryTenSecondsAndDisconnectCloses() throws Exception {
		connect();
		assertTrue(manager.isAvailable());
		until(() -> server.received.size() == 1);
		assertEquals(PING, server.received.get(0));
		// Moving the looper clock 10 s brings the next ping, so the interval runs on the main
		// looper's clock, not in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		until(() -> server.received.size() == 2);
		assertEquals(PING, server.received.get(1));
		// ensureConnected on a live connection must not open a second one; the 300 ms pause gives
		// a stray connection time to appear.
		manager.ensureConnected();
		Thread.sleep(300);
		assertEquals(1, server.getConnections().size());
		manager.disconnect();
		until(() -> events.contains("state 0"));
		assertFalse(manager.isAvailable());
	}

	@Test
	public void loginSendsTheTimestampLastSavedForTheApp() throws Exception {
		connect();
		login("A1", 0);
		settings.setTimestamp("A1", 42);
		// The second login sends the saved 42 without reconnecting, so the timestamp is read at
		// login time.
		login("A1", 42);
	}

	@Test
	public void httpPortMakesTheHttpHostOnTheServersHost() throws Exception {
		connect();
		until(() -> ("http://127.0.0.1:" + server.getHttpPort()).equals(settings.getHttpHost()));
	}

	@Test
	public void syncDownloadsThePathsReportsAndSavesTheTimestamp() throws Exception {
		connect();
		login("A1", 0);
		server.command("{\"command\":3,\"paths\":[\"/index.html\",\"/css/app.css\"],\"timestamp\":99}");
		// A second port command right behind the sync; the last assertion shows the stored HTTP
		// host still names the real port afterwards.
		server.command("{\"command\":7,\"port\":1}");
		until(() -> events.contains("complete A1"));
		// Exact list: each file reports 1-based progress against the total from the start event,
		// and nothing else is reported.
		assertEquals(Arrays.asList("state 1", "start A1 2", "progress /index.html 1/2",
				"progress /css/app.css 2/2", "complete A1"), events);
		assertEquals("<html></html>", Files.readString(new File(widget, "index.html").toPath()));
		assertEquals("body {}", Files.readString(new File(widget, "css/app.css").toPath()));
		assertEquals(99, settings.getTimestamp("A1"));
		assertEquals("http://127.0.0.1:" + server.getHttpPort(), settings.getHttpHost());
	}

	@Test
	public void aPathOutOfTheWidgetFolderIsNotWritten() throws Exception {
		connect();
		login("A1", 0);
		// The path climbs out of the widget folder; the sync still completes, but nothing may land
		// in app, the widget folder's parent.
		server.command("{\"command\":3,\"paths\":[\"/../evil.txt\"],\"timestamp\":5}");
		until(() -> events.contains("complete A1"));
		assertFalse(new File(tmp.getRoot(), "app/evil.txt").exists());
	}

	@Test
	public void loadUrlGoesToTheHttpHostAndOtherTextIsIgnored() throws Exception {
		connect();
		// Text that is not JSON and JSON without a command are both invalid, so neither produces
		// an event.
		server.command("not json");
		server.command("{\"appid\":\"A1\"}");
		server.command("{\"command\":6,\"appid\":\"A1\",\"path\":\"/index.html\"}");
		until(() -> events.contains("load http://127.0.0.1:" + server.getHttpPort() + "/index.html"));
		assertEquals(2, events.size());
	}

	@Test
	public void aCustomLoaderServesOnlyItsMainApp() throws Exception {
		// Configured for A1 only: B2's commands are dropped, and only A1's login is answered.
		manager.configure(true, "A1");
		connect();
		server.command("{\"command\":1,\"appid\":\"B2\"}");
		server.command("{\"command\":6,\"appid\":\"B2\",\"path\":\"/index.html\"}");
		login("A1", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("state 1"), events);
		// The ping and A1's login reply; an answer to B2 would make three.
		assertEquals(2, server.received.size());
	}

	@Test
	public void aServerThatIsNotThereGivesState2() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing it leaves that port with no listener, so
		// the connect fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		settings.setServer("ws://127.0.0.1:" + port);
		manager.connect();
		until(() -> events.contains("state 2"));
		assertFalse(manager.isAvailable());
	}
}
