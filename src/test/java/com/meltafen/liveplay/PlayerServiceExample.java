/*
 * Runs the live stream service under Robolectric and prints what happens to its player. It
 * registers the stream with the shadow player, reports WiFi as connected, records the player the
 * service creates, then prints the player state after start, after a server-died error, after one
 * more second, and after destroy.
 */
package com.meltafen.liveplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Does Android's part for the live stream service: starts it, breaks its stream, stops it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

	@Test
	public void run() {
		// MediaInfo(600000, 500) gives the stream a 600 s duration and a 500 ms preparation delay,
		// so preparing finishes only once the looper clock moves past it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://live.example/channel/stream.m3u8"),
				new ShadowMediaPlayer.MediaInfo(600000, 500));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MediaPlayer[] player = new MediaPlayer[1];
		// A one-slot array lets the lambda keep the player, since a lambda cannot assign a local
		// variable.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);

		ServiceController<playerService> service = Robolectric.buildService(playerService.class).create();
		// One second of looper time passes the 500 ms preparation delay, so the first print sees
		// the state after preparing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("started: player " + shadowOf(player[0]).getState() + ", foreground notification "
				+ shadowOf(service.get()).getLastForegroundNotificationId());

		shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		System.out.println("after a player error: player " + shadowOf(player[0]).getState());
		// Another second lets a preparation begun after the error pass its delay before the next
		// print.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("prepared again: player " + shadowOf(player[0]).getState());

		service.destroy();
		System.out.println("destroyed: player " + shadowOf(player[0]).getState());
	}
}
