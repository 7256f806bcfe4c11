/*
 * Holds the one player state for the process: the settings read from resources, one reused
 * MediaPlayer, the listeners the screens register and the sleep timer. startMedia and
 * reconnectMedia lead to prepareStream, whose asynchronous preparation ends in onPrepared (play
 * starts, play listener told) or onError (connection listener told); a completion is passed on as
 * an audio cut. stopMedia clears the wanted state before resetting, so a reconnect that arrives
 * later does nothing. setParentContext must run before the first start, since the stream address
 * comes from it.
 */
package com.calteto.mf5ebb3bcc;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * The player's state and settings, shared by the service, the screens and the reconnect thread.
 * One instance lives until resetInstance; the settings come from resources once a context is set.
 */
public class ConfigSingleton {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Created lazily by getInstance; resetInstance drops it, so the next call builds a fresh
     * object with no settings, player, listeners or timer.
     */
    private static ConfigSingleton instance;

    /**
     * True while the listener wants music, from startMedia to stopMedia, also while the stream
     * buffers or reconnects. getMediaPlayerPlaying tells whether sound really comes out.
     */
    public volatile boolean isPlaying = false;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private MediaPlayer mediaPlayer;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    private CountDownTimer countDownTimer;
    private long countDownEnd;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Until this runs, every string setting is null and live is false; the stream address read
     * here is what prepareStream hands to the player.
     */
    public void setParentContext(Context context) {
        Resources resources = context.getResources();
        streamUrl = resources.getString(R.string.stream_url);
        apiUrl = resources.getString(R.string.api_url);
        logoImage = resources.getString(R.string.logo_image);
        artwork = resources.getString(R.string.artwork);
        live = resources.getBoolean(R.bool.live);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The flag is set before preparing, so a reconnectMedia that follows a cut during preparation
     * sees the music as wanted.
     */
    public void startMedia() {
        isPlaying = true;
        prepareStream();
    }

    /**
     * Prepares the stream again after an audio cut, unless the listener has stopped the music
     * meanwhile.
     */
    public void reconnectMedia() {
        if (isPlaying) {
            prepareStream();
        }
    }

    /**
     * Clearing the flag first means a reconnectMedia that runs after this point leaves the player
     * idle.
     */
    public void stopMedia() {
        isPlaying = false;
        if (mediaPlayer != null) {
            // reset also ends a preparation still under way, where stop would be refused.
            mediaPlayer.reset();
        }
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Releases the player for good; the next startMedia makes a new one.
     */
    public void forceStop() {
        // A released player can't be reused, so the field is cleared and prepareStream makes a new
        // player with fresh listeners.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The player reports back on the thread that made it, so it is made once and reused.
     * A live stream never completes by itself: its completion is an audio cut.
     */
    private void prepareStream() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resetting returns the player to the idle state, so the next prepareStream
                    // can set a data source again. Returning true marks the error as handled, so
                    // MediaPlayer does not also call the completion listener and an error is not
                    // also reported as an audio cut.
                    mp.reset();
                    connectionError();
                    return true;
                }
            });
        }
        // A reused player needs the reset because setDataSource is only allowed from the idle
        // state; it also drops any stream that is playing or preparing.
        mediaPlayer.reset();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IOException when the source can't be opened, and runtime
            // exceptions come on a wrong state or argument; either way the player is reset, so a
            // later call starts from idle.
            e.printStackTrace();
            mediaPlayer.reset();
            // Told later on the main thread, as the player tells its own errors, so that it
            // follows the caller's "Buffering..." instead of being hidden by it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    private void connectionError() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * The sleep timer that acts: when it runs out, playback stops as Pause stops it. It runs on
     * the main thread, whichever screen is showing.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Only one timer runs: a new setting replaces the old one rather than adding a second
        // stop.
        cancelCountDownTimer();
        // The end time is kept apart from the timer, so any screen, even one opened later, can
        // compute what is left with getCountDownRemains.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // onTick does nothing, so the remaining time is available only through
        // getCountDownRemains.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopping, so getCountDownTimer returns null once the timer has
                // run out, the same as after cancelCountDownTimer.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // For a 60000 ms timer set at elapsed time 1000, the end is 61000; at 21000 this gives
        // 40000, and past the end it stays at 0 instead of going negative.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
