/*
 * Retries the stream after an audio cut, on a thread PlayerService starts for each cut. Each run
 * either stops once the player is playing again or calls reconnectMedia once more, and gives up
 * with stopMedia and forceStop after five failed tries.
 */
package com.calteto.mf5ebb3bcc;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 s, at most five times, on its own Looper, which it quits when it
 * stops.
 */
public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {

        // A one-element array, so the anonymous Runnable can count tries in a final local.
        final int[] timesTried = {0};

        // Set Handler // Set Delay
        Looper.prepare();
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                // Tries run at 5, 10, 15, 20 and 25 s and leave the count at 5. At 30 s, 5 > 4
                // holds, so a still-silent player is stopped and the loop quits.
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if ( !isInterrupted() && (timesTried[0] <= 4) ) {
                    ++timesTried[0];
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
