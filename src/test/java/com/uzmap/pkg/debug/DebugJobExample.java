/*
 * Runs the debug sync client end to end against a DebugServer that serves a temporary site,
 * printing every listener event. It stores the server address, connects and waits until the
 * manager is available, then sends commands 7 with the HTTP port, 1 with an app id, 3 with two
 * paths and a timestamp, then 6 and 1 again. After three client messages it prints what the server
 * received and the files under the widget folder, then disconnects and ends the server.
 */
package com.uzmap.pkg.debug;

import android.content.Context;

import com.uzmap.pkg.uzapp.UZFileSystem;

import devserver.DebugServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the loader's part for the debug sync client, against the stand-in debug server. */
@RunWith(RobolectricTestRunner.class)
public class DebugJobExample {

	@Test
	public void run() throws Exception {
		File dir = Files.createTempDirectory("debugjob").toFile();
		File site = new File(dir, "site");
		new File(site, "css").mkdirs();
		Files.writeString(new File(site, "index.html").toPath(), "<html></html>");
		Files.writeString(new File(site, "css/app.css").toPath(), "body {}");
		// Synced files are written under this folder, created inside the temporary directory for
		// each run.
		UZFileSystem.get().setWidgetLoadPath(new File(dir, "widget"));
		DebugServer server = new DebugServer(site);
		server.begin();

		Context app = RuntimeEnvironment.getApplication();
		DebugSettings.getInstance(app).setServer("ws://127.0.0.1:" + server.getPort());
		DebugJobManager manager = DebugJobManager.getInstance(app);
		boolean[] synced = new boolean[1];
		manager.setListener(new DebugJobListener() {
			public void onStateChanged(int state) {
				System.out.println("state " + state);
			}

			public void onLoadUrl(String url) {
				System.out.println("load " + url);
			}

			public void onSyncStart(String appId, int total) {
				System.out.println("sync " + appId + ": " + total + " files");
			}

			public void onSyncProgress(String path, int cur, int total) {
				System.out.println("synced " + path + " " + cur + "/" + total);
			}

			public void onSyncComplete(String appId) {
				System.out.println("sync " + appId + " complete");
				synced[0] = true;
			}
		});
		manager.connect();
		// until idles the main looper between polls, so callbacks posted there get run.
		DebugJobManagerTest.until(manager::isAvailable);

		server.command("{\"command\":7,\"port\":" + server.getHttpPort() + "}");
		server.command("{\"command\":1,\"appid\":\"A6000001\"}");
		server.command("{\"command\":3,\"paths\":[\"/index.html\",\"/css/app.css\"],\"timestamp\":1765500000}");
		DebugJobManagerTest.until(() -> synced[0]);
		server.command("{\"command\":6,\"appid\":\"A6000001\",\"path\":\"/index.html\"}");
		server.command("{\"command\":1,\"appid\":\"A6000001\"}");
		// The client's first message is a ping and each command 1 brings one login reply, as
		// DebugJobManagerTest shows, so three messages means both logins arrived.
		DebugJobManagerTest.until(() -> server.received.size() == 3);

		System.out.println("the server received " + server.received);
		try (Stream<Path> files = Files.walk(new File(dir, "widget").toPath())) {
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("widget file " + file));
		}
		manager.disconnect();
		DebugJobManagerTest.until(() -> !manager.isAvailable());
		server.end();
	}
}
