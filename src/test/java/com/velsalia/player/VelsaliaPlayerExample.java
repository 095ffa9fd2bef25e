/*
 * Drives the script audio module as the engine would and prints its results and player state. It
 * plays a registered URL for three seconds, seeks to 25 percent, pauses, lets a ringing and then
 * an idle call state arrive, stops, and plays again for two seconds. Each call passes its
 * parameters as JSON and prints whatever the module returns through success.
 */
package com.velsalia.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Does the engine's part for the script audio module: makes it and calls it as script would. */
@RunWith(RobolectricTestRunner.class)
public class VelsaliaPlayerExample {

	private static UZModuleContext call(String params) throws Exception {
		// Every result of this call is printed by the consumer given here.
		return new UZModuleContext(new JSONObject(params), ret -> System.out.println("  success " + ret));
	}

	/**
	 * Sleeps and moves the looper one second per round, so real-time timers and tasks on the main
	 * looper both advance.
	 */
	private static void play(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void run() throws Exception {
		String url = "http://media.example/song.mp3";
		// A 200000 ms track with a 100 ms preparation delay, so 25 percent is a seek to 50000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(200000, 100));
		Context app = RuntimeEnvironment.getApplication();
		VelsaliaPlayer module = new VelsaliaPlayer(new UZWebView(app));

		System.out.println("play " + url);
		module.jsmethod_play(call("{\"url\":\"" + url + "\"}"));
		play(3);
		module.jsmethod_setProgress(call("{\"progress\":\"25\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("setProgress 25: position " + module.mediaPlayer.getCurrentPosition() + " ms");
		module.jsmethod_pause(call("{}"));
		// After the pause, a ringing call should leave the player stopped and the idle call state
		// shows whether it resumes.
		System.out.println("pause: playing " + module.mediaPlayer.isPlaying());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		System.out.println("ringing: playing " + module.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		System.out.println("idle: playing " + module.mediaPlayer.isPlaying());

		System.out.println("stop");
		module.jsmethod_stop(call("{}"));
		module.jsmethod_play(call("{\"url\":\"" + url + "\"}"));
		play(2);
		System.out.println("played again: playing " + module.mediaPlayer.isPlaying());
	}
}
