/*
 * Plays audio from a URL for a web view module and keeps one MediaPlayer shared by every call. The
 * play method creates and prepares that player in the background, and pause, stop and setProgress
 * act on it. A timer ticks each second and, while audio plays, posts to a handler that reports
 * position and duration in seconds through the context saved by the last play call. A call-state
 * listener pauses playback on ringing or off-hook and resumes it on idle. The isPause flag is
 * shared by all these paths, and onClean tears them down.
 */
package com.velsalia.player;

import android.annotation.SuppressLint;
import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class VelsaliaPlayer extends UZModule{
	public static final String TAG = "MyBroadcastReceiver";
	public MediaPlayer mediaPlayer;
	private UZModuleContext moduleContext;
	private Timer mTimer = new Timer();
	/**
	 * Set false by play and by preparation, and true by pause, stop and call interruptions; the
	 * timer and setPlay read it together with the player state.
	 */
	private boolean isPause = true;
	private OnePhoneStateListener phoneListener;
	
	
	public VelsaliaPlayer(UZWebView webView) {
		super(webView);
		createPhoneListener();
		// So is the progress task: it reports for whichever player is current.
		mTimer.schedule(timerTask, 0, 1000);
	}
	
	public void jsmethod_play(UZModuleContext moduleContext){
		this.moduleContext = moduleContext;
		String url = moduleContext.optString("url");
	    try {
	    	// A later play call resumes the existing player and ignores the url.
	    	if(mediaPlayer!=null){
	    		mediaPlayer.start();
	    		isPause = false;
	    		return;
	    	}else{
	    		mediaPlayer = new MediaPlayer();
		    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.reset();//把各项参数恢复到初始状态
				mediaPlayer.setDataSource(url);
				// Preparation finishes later, and playback starts in PreparedListener rather than
				// here.
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(new PreparedListener());
				// Cleared before preparation ends, but the timer also checks isPlaying, so nothing
				// is reported until the player really starts.
				isPause = false;
	    	}	
		} catch (IllegalArgumentException | SecurityException | IOException e) {
			e.printStackTrace();
			// A player whose data source failed can't be prepared: the next play makes a new one.
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	public void jsmethod_pause(UZModuleContext moduleContext){
		if (mediaPlayer == null) {
			return;
		}
		mediaPlayer.pause();  
		isPause = true;
	}
	public void jsmethod_stop(UZModuleContext moduleContext){
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();  
			mediaPlayer = null;
		}
		// Reports position 0 and duration 0 through the context of the last play call, if any.
		callback(0,0);
		isPause = true;
	}
	public void jsmethod_setProgress(UZModuleContext moduleContext){
		if (mediaPlayer == null) {
			return;
		}
		// A missing or non-numeric progress string makes parseFloat throw NumberFormatException.
		float progress = Float.parseFloat(moduleContext.optString("progress"));
	    // Progress is a percentage of the duration in milliseconds: a duration of 200000 with
	    // progress "25" seeks to 50000.
	    float iSeekTo = mediaPlayer.getDuration()*(progress/100f);
		mediaPlayer.seekTo((int)iSeekTo);  
	}
	private final class PreparedListener implements MediaPlayer.OnPreparedListener{
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Starts the shared field rather than mp, and the two are the same player here.
			mediaPlayer.start();
			isPause = false;
		}
	}
	
	/**
	 * 播放进度
	 * @param cur_progress
	 * @param total_duration
	 */
	private void callback(int cur_progress,int total_duration){
		// Without a prior play call there is no context, so nothing is reported.
		if (moduleContext == null) {
			return;
		}
		JSONObject ret = new JSONObject();
		try {
			ret.put("position", cur_progress);
			ret.put("duration", total_duration);
			moduleContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the timer's thread and only posts a message, so the player is read and the result is
	 * reported on the handler's thread.
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (mediaPlayer == null) {
				return;
			}
			if (mediaPlayer.isPlaying()&&!isPause) {
				handler.sendEmptyMessage(0);
			}

		}
	};
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A stop may have come after the tick that posted this message.
			if (mediaPlayer == null) {
				return;
			}
			// Integer division truncates, so 75500 ms is reported as 75.
			int position = mediaPlayer.getCurrentPosition() / 1000;
			int duration = mediaPlayer.getDuration() / 1000;
			callback(position, duration);
		}
	};
	public void createPhoneListener() {  
        TelephonyManager telManager = (TelephonyManager) getContext()  
                .getSystemService(Service.TELEPHONY_SERVICE);  
        phoneListener = new OnePhoneStateListener();
        telManager.listen(phoneListener,  
                PhoneStateListener.LISTEN_CALL_STATE);  
    }
	class OnePhoneStateListener extends PhoneStateListener {  
        public void onCallStateChanged(int state, String incomingNumber) {  
            Log.i(TAG, "[Listener]电话号码:" + incomingNumber);  
            switch (state) {  
            // 没有电话等状态  
            case TelephonyManager.CALL_STATE_IDLE: { 
            	// Resumes whenever isPause is true, so playback paused by a pause call also starts
            	// again when the call state returns to idle.
            	setPlay(true);
                break; 
            }  
            // 接通电话  
            case TelephonyManager.CALL_STATE_OFFHOOK: { 
            	setPlay(false);
                break;  
            }  
            // 电话等待接听  
            case TelephonyManager.CALL_STATE_RINGING:{ 
            	setPlay(false);
                break; 
            }
            } 
            super.onCallStateChanged(state, incomingNumber); 
        }
    }
	
	
	
	/**
	 * 播放暂停
	 */
	private void setPlay(boolean isPlay){
		// Each branch checks isPause first, so a repeated start or pause has no effect.
		if(mediaPlayer!=null){
			if(isPlay){
				if(isPause){
					mediaPlayer.start();
					isPause = false;
				}
			}else{
				if (!isPause){
					mediaPlayer.pause();
					isPause = true;
				}
			}
		}
	}
	
	@Override
	protected void onClean() {
		timerTask=null;
		// Cancelling the timer stops further ticks before the player is released below.
		mTimer.cancel();
		((TelephonyManager) getContext().getSystemService(Service.TELEPHONY_SERVICE))
				.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();  
			mediaPlayer = null;
		}	
	}

}
