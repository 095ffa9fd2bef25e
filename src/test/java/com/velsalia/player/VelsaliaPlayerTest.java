/*
 * Tests the audio module against a shadow player. Each test registers a 200 s track, builds the
 * module on a fresh page view, and cleans it afterwards. Calls pass JSON parameters through a
 * context whose results collect in a list; helpers play the track, wait in real time for the next
 * progress result, or count Timer threads.
 */
package com.velsalia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VelsaliaPlayerTest {

	private static final String URL = "http://media.example/song.mp3";
	private final List<JSONObject> results = new ArrayList<>();
	private VelsaliaPlayer module;

	@Before
	public void create() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(200000, 100));
		module = new VelsaliaPlayer(new UZWebView(RuntimeEnvironment.getApplication()));
	}

	@After
	public void clean() {
		module.onClean();
	}

	private UZModuleContext call(String params) throws Exception {
		return new UZModuleContext(new JSONObject(params), results::add);
	}

	private void play() throws Exception {
		module.jsmethod_play(call("{\"url\":\"" + URL + "\"}"));
		// 200 ms of looper time passes the 100 ms preparation delay, so the player is playing when
		// play() returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The progress results that the next second brings, in real time. */
	private List<JSONObject> progress() throws InterruptedException {
		results.clear();
		// Polls for up to 1.5 s of real time, idling the looper so results posted there are
		// delivered.
		long end = System.currentTimeMillis() + 1500;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return results;
	}

	private static long timerThreads() {
		// java.util.Timer names its threads Timer-N, so this counts the live Timers in the
		// process.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void playStartsWhenPreparedAndALaterPlayResumes() throws Exception {
		play();
		MediaPlayer player = module.mediaPlayer;
		assertTrue(player.isPlaying());
		module.jsmethod_pause(call("{}"));
		// A play without a url on a paused player resumes that same player instead of building a
		// new one.
		module.jsmethod_play(call("{}"));
		assertSame(player, module.mediaPlayer);
		assertTrue(player.isPlaying());
	}

	@Test
	public void aPlayWhoseUrlFailsLeavesNoPlayerAndTheNextPlayPlays() throws Exception {
		String missing = "http://media.example/missing.mp3";
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
		module.jsmethod_play(call("{\"url\":\"" + missing + "\"}"));
		// setDataSource throws the registered IOException, and the module is left without a
		// player.
		assertNull(module.mediaPlayer);
		play();
		assertTrue(module.mediaPlayer.isPlaying());
	}

	@Test
	public void progressIsReportedEverySecondInWholeSeconds() throws Exception {
		play();
		// 83.5 s of looper time puts the position at 83500 ms, reported truncated as 83; the
		// 200000 ms duration gives 200.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(83500));
		JSONObject ret = progress().get(0);
		assertEquals(83, ret.getInt("position"));
		assertEquals(200, ret.getInt("duration"));
	}

	@Test
	public void pauseStopsPlaybackAndProgress() throws Exception {
		// Pause with no player yet must be harmless; setProgress and stop are tried the same way
		// below.
		module.jsmethod_pause(call("{}"));
		play();
		module.jsmethod_pause(call("{}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(module.mediaPlayer.isPlaying());
		// No result within 1.5 s shows progress reporting stopped.
		assertTrue(progress().isEmpty());
	}

	@Test
	public void setProgressSeeksToThePercentageAndProgressGoesOn() throws Exception {
		module.jsmethod_setProgress(call("{\"progress\":\"25\"}"));
		play();
		module.jsmethod_setProgress(call("{\"progress\":\"25\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		// 25 percent of 200000 ms is 50000 ms, which the next report shows as 50 s.
		assertEquals(50000, module.mediaPlayer.getCurrentPosition());
		assertEquals(50, progress().get(0).getInt("position"));
	}

	@Test
	public void stopReportsZeroAndAPlayAfterStopPlaysAgain() throws Exception {
		module.jsmethod_stop(call("{}"));
		play();
		Thread.sleep(1100); // a progress tick is posted, and runs after the stop
		module.jsmethod_stop(call("{}"));
		shadowOf(Looper.getMainLooper()).idle();
		// The tick that runs after the stop must not leave a non-zero report last, so the final
		// result is all zeros.
		JSONObject ret = results.get(results.size() - 1);
		assertEquals(0, ret.getInt("position"));
		assertEquals(0, ret.getInt("duration"));
		assertNull(module.mediaPlayer);
		play();
		assertTrue(module.mediaPlayer.isPlaying());
		assertEquals(200, progress().get(0).getInt("duration"));
	}

	@Test
	public void ringingOrOffHookPausesAndIdleResumes() throws Exception {
		play();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow telephony manager tells its listeners at once, so the pause is checked
		// without idling the looper.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(module.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(module.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(module.mediaPlayer.isPlaying());
	}

	@Test
	public void onCleanStopsAndReleasesThePlayer() throws Exception {
		play();
		MediaPlayer player = module.mediaPlayer;
		long timers = timerThreads();
		module.onClean();
		assertNull(module.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// A cancelled Timer's thread ends shortly after; 500 ms gives it time, and the count must
		// drop by one.
		Thread.sleep(500);
		assertEquals(timers - 1, timerThreads());
	}
}
