package com.galtedor.adsdk.video;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Holds the ad that is shown and its video player, and sends the ad's event reports.
 */
public class AdManager {

    private static String TAG = "AdManager";

    /**
     * One instance per process. MHFullVideoActivity reads the ad loaded here, so load must run
     * before it starts.
     */
    private static AdManager instance;

    private AdInfo adInfo;
    private MediaPlayer player;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Keeps the ad and prepares its video. This blocks until the video is ready, so call it off
     * the main thread before starting MHFullVideoActivity.
     */
    public void load(AdInfo adInfo) throws IOException {
        this.adInfo = adInfo;
        // Every load makes a new player; stopPlayer is the only place one is released.
        player = new MediaPlayer();
        player.setDataSource(adInfo.videoUrl);
        // adInfo is already replaced when a source that cannot be read throws IOException here.
        player.prepare();
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * These three read the player without a null check, so call them only before stopPlayer.
     */
    public int getDurationMillis() {
        return player.getDuration();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    // The player methods do nothing once stopPlayer has released the player.
    public void setDisplay(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    public void play() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void mute() {
        if (player != null) {
            // 0 silences both channels and 1 restores the full stream volume; the device volume is
            // not touched.
            player.setVolume(0, 0);
        }
    }

    public void unmute() {
        if (player != null) {
            player.setVolume(1, 1);
        }
    }

    public void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            // Cleared so later calls fall into the null guards instead of touching a released
            // player.
            player = null;
        }
    }

    public void trackStart() {
        report("start");
    }

    public void trackFirstQuarter() {
        report("firstQuartile");
    }

    public void trackMidpoint() {
        report("midpoint");
    }

    public void trackThirdQuarter() {
        report("thirdQuartile");
    }

    public void reportComplete() {
        report("complete");
    }

    public void recordClick() {
        report("click");
    }

    public void close() {
        report("close");
    }

    // Sends a GET to every URL the ad lists for the event, off the main thread. A failed report
    // is logged and dropped.
    private void report(String event) {
        final List<String> urls = adInfo.trackers.get(event);
        // An event that has no entry in trackers sends nothing.
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            // One pool task per URL, so reports run in parallel and in no set order, and none is
            // retried.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // getResponseCode is what sends the request. The status is only logged, so
                        // a 4xx or 5xx counts the same as 200.
                        Log.i(TAG, event + " " + connection.getResponseCode());
                        connection.disconnect();
                    } catch (IOException e) {
                        Log.e(TAG, event + " " + url + ": " + e);
                    }
                }
            });
        }
    }
}
