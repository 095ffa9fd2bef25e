/*
 * Plays one fixed live HTTP stream in the background as a foreground service and keeps restarting
 * it. onCreate prepares the MediaPlayer asynchronously and starts it once it is prepared.
 * Completion, errors, a network change after an error, and a watchdog that sees playback stopped
 * for four checks in a row all lead back to resetting and re-preparing the same player. The
 * watchdog runs on a Timer thread but only posts message 110 to a Handler, so the isPlaying check
 * and the reconnect run on the Handler's thread. The error flag is set by the error listener and
 * cleared when preparation succeeds, and it decides whether a regained network triggers a restart.
 * onDestroy stops the player and tears down the receiver, the timer and any queued messages.
 */
package com.meltafen.liveplay;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class playerService extends Service {
    /**
     * One player for the service's whole life; reconnects reuse it through reset() rather than
     * replacing it.
     */
    private MediaPlayer mp;
    private String url;
    private boolean hasNet=true;
    private ConnectionChangeReceiver myReceiver;
    /**
     * True from a player error until the next successful prepare; the connectivity receiver
     * restarts playback only while it is true.
     */
    private boolean error=false;
    private Timer timer;
    private Handler handler;
    /**
     * Number of consecutive watchdog ticks in which the player was not playing; a playing tick or
     * a reconnect sets it back to zero.
     */
    private int falsenum=0;

    @Override
    public void onCreate() {
        url="http://live.example/channel/stream.m3u8";
        mp = new MediaPlayer();
        play();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e("onPrepared","onPrepared");
                // The callback parameter shadows the field, so the service's player is named
                // explicitly.
                playerService.this.mp.start();
                // A successful prepare ends the error state, so later network-change broadcasts no
                // longer force a restart.
                error=false;
            }
        });
        //注册网络监听器
        registerReceiver();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // An ended live stream is treated as a drop: reconnect re-prepares only if mobile
                // or Wi-Fi is connected, and otherwise nothing happens here.
                reconnect();
                Log.e("onCompletion","onCompletion");
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mPlayer, int what, int extra) {
                Log.e("MediaPlayeronError", what + "+" + extra);
                // Set before anything else so the connectivity receiver still sees the failure if
                // reconnect below finds no network.
                error = true;
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        Log.e("MediaPlayeronError", "MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        Log.e("MediaPlayeronError", "MEDIA_ERROR_TIMED_OUT");
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        Log.e("MediaPlayeronError", "MEDIA_ERROR_IO");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        Log.e("MediaPlayeronError", "MEDIA_ERROR_UNKNOWN");
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_INFO_UNKNOWN:
                        Log.e("MediaPlayer", "MEDIA_INFO_UNKNOWN");
                        break;
                }
                reconnect();
                // Returning false makes MediaPlayer also call the completion listener, which runs
                // reconnect again.
                return false;
            }
        });

        // The ongoing foreground notification makes the system less likely to kill the service
        // while it plays in the background.
        improvePriority();

        // The Handler is created on the thread running onCreate, so watchdog checks touch the
        // player there and not on the Timer thread.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==110){
                    boolean flag=mp.isPlaying();
                    if(!flag)
                        falsenum=falsenum+1;
                    else
                        falsenum=0;
                    // With a tick every 3 s, the fourth non-playing tick in a row (falsenum 4)
                    // triggers a reconnect, about 12 s after playback stops.
                    if(falsenum>3) {
                        reconnect();
                        falsenum=0;
                    }
                            Log.e("Handler",flag+"");
                }
                super.handleMessage(msg);
            }
        };
        listenVoice();
        super.onCreate();
    }

    private void listenVoice() {
        timer = new Timer();
        TimerTask task = new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 110;
                handler.sendMessage(message);
                Log.e("listenVoice","listenVoice");
            }
        };
        // First tick after 1 s, then one every 3 s, run on the Timer's own background thread.
        timer.schedule(task, 1000, 3000);
    }


    private void improvePriority() {
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        // stop() throws IllegalStateException when the player is not in a stoppable state; it is
        // caught so release and the rest of the cleanup still run.
        try {
            mp.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mp.release();
        unregisterReceiver();
        // Cancel the timer first so no new 110 messages are queued, then drop those already queued
        // so handleMessage does not touch the released player.
        timer.cancel();
        handler.removeMessages(110);
        super.onDestroy();
    }


    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("service","serviceonBind");
        // Start-only service: returning null means clients cannot bind to it.
        return null;
    }

    /**
     * Needs the player in the idle state, either fresh or after reset(); playback begins later in
     * onPrepared, not here.
     */
    private void play() {
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mp.setDataSource(url);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mp.prepareAsync();
    }

    private void reconnect(){
        Log.e("reconnect","reconnect");
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Acts only when mobile or Wi-Fi reports connected; otherwise the player is left alone and
        // the watchdog will try again after four more idle ticks.
        if ((mobNetInfo != null && mobNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
            hasNet = true;
            // reset() puts the player back into the idle state that setDataSource in play()
            // requires.
            mp.reset();
            play();
        }
    }

    private void registerReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        // Listens for connectivity changes for the service's lifetime; onDestroy unregisters it.
        registerReceiver(myReceiver, mFilter);
    }

    private void unregisterReceiver() {
        this.unregisterReceiver(this.myReceiver);
    }

    class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (!(mobNetInfo != null && mobNetInfo.isConnected()) && !(wifiNetInfo != null && wifiNetInfo.isConnected())) {
                hasNet = false;
                Log.e("net","false");
                Log.e("neterror",error+"");

            } else if ((mobNetInfo != null && mobNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                hasNet = true;
                Log.e("net","true");
                Log.e("neterror",error+"");

                // Restarts only if the last player event was an error, so a network change during
                // normal playback leaves the player alone.
                if(error){
                    mp.reset();
                    play();
                }
            }
        }
    }
}
