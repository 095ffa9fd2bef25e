/*
 * Checks the live stream service under Robolectric. Each test starts it with a shadow player whose
 * stream takes 500 ms to prepare, then drives network state, player callbacks, connectivity
 * broadcasts and the main looper, and asserts the player state, the foreground notification and
 * the registered receivers. network sets what the service's connectivity check sees.
 */
package com.meltafen.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;
	private ServiceController<playerService> service;

	@Before
	public void start() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://live.example/channel/stream.m3u8"),
				new ShadowMediaPlayer.MediaInfo(600000, 500));
		// The listener overwrites player each time one is created, so state() reads the most
		// recently created player.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		service = Robolectric.buildService(playerService.class).create();
		// One second passes the 500 ms preparation delay, so each test begins with the player
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * network(true, false) is mobile only and network(false, false) is offline; the last argument
	 * of newInstance is the connected flag, kept equal to the chosen state.
	 */
	private void network(boolean mobile, boolean wifi) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				mobile ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
	}

	private State state() {
		return shadowOf(player).getState();
	}

	private int receivers() {
		return shadowOf(app).getRegisteredReceivers().size();
	}

	@Test
	public void startPlaysInTheForegroundAndListensToTheNetwork() {
		assertEquals(State.STARTED, state());
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		int flags = shadowOf(service.get()).getLastForegroundNotification().flags;
		// Masking keeps only the two flags under test, so other notification flags may also be
		// set.
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
				flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
		assertTrue(shadowOf(app).getRegisteredReceivers().get(0).intentFilter
				.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void errorOrCompletionReconnectsOnlyWhenOnline() {
		network(false, false);
		// Offline, a completion is not followed by a new preparation, so the player stays
		// completed.
		shadowOf(player).invokeCompletionListener();
		assertEquals(State.PLAYBACK_COMPLETED, state());

		network(true, false);
		shadowOf(player).invokeCompletionListener();
		// Mobile counts as online, so the reconnect begins; with no looper idle the 500 ms delay
		// has not passed and the state is still PREPARING.
		assertEquals(State.PREPARING, state());

		network(false, true);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(State.STARTED, state());
	}

	@Test
	public void networkBackAfterAnErrorRestartsTheStream() {
		network(false, false);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
		// A connectivity broadcast while still offline must not restart the stream, so the player
		// stays in ERROR.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(State.ERROR, state());

		network(false, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(State.STARTED, state());
	}

	@Test
	public void watchdogReconnectsAfterFourChecksThatFindNoPlayback() throws InterruptedException {
		long since = System.currentTimeMillis();
		player.pause();
		// checks run 1, 4, 7 and 10 s after the start, in real time
		while (state() == State.PAUSED && System.currentTimeMillis() - since < 20000) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(State.PREPARING, state());
		// 8500 ms leaves a margin below the fourth check at about 10 s while ruling out a
		// reconnect at the third check at 7 s.
		assertTrue(System.currentTimeMillis() - since > 8500);
	}

	@Test
	public void destroyReleasesThePlayerAndUnregistersTheReceiver() throws InterruptedException {
		int before = receivers();
		Thread.sleep(1100); // a watchdog check is posted, and comes after the destroy
		// as on a device, a call on a released player fails
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		service.destroy();
		// Idling runs the pending watchdog check after destroy; with ASSERT set, a call on the
		// released player would fail the test here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.END, state());
		assertEquals(before - 1, receivers());
	}
}
