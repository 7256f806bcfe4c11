/*
 * Runs the player as a started Android service. It plays and stops the stream through the shared
 * ConfigSingleton, mirrors that state in a media-style notification and a MediaSessionCompat, and
 * sends local broadcasts for in-app screens. onStartCommand turns service actions into calls on
 * the config. The listeners bound on INTENT_START turn the config's stop, play, error and cut
 * events back into notification, session and broadcast changes. A background thread with its own
 * Looper polls now-playing data every 5 s and writes title, artist and art into the same
 * notification builder the state methods rebuild.
 */
package com.calteto.mf5ebb3bcc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    // Broadcast Constants
    public final static  String BROADCAST_UPDATE        = "com.calteto.mf5ebb3bcc.player.broadcast.update";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them. UPDATE
     * follows each parsed poll. BUFFERING goes out on INTENT_PLAY and on an audio cut. PLAY and
     * STOP come from the config's play and stop listeners.
     */
    public final static  String BROADCAST_AUDIO_BUFFERING = "com.calteto.mf5ebb3bcc.player.broadcast.audio.buffering";
    public final static  String BROADCAST_AUDIO_PLAY    = "com.calteto.mf5ebb3bcc.player.broadcast.audio.play";
    public final static  String BROADCAST_AUDIO_STOP    = "com.calteto.mf5ebb3bcc.player.broadcast.audio.stop";

    // Intent Constants
    public final static String ACTION_MAIN          = "com.calteto.mf5ebb3bcc.player.action.main";
    /**
     * START, PLAY, PAUSE and QUIT are actions on intents to this service, read in onStartCommand.
     * HISTORY and ALARM, like ACTION_MAIN, are set on intents that open MainActivity from the
     * notification.
     */
    public final static String INTENT_START         = "com.calteto.mf5ebb3bcc.player.intent.start";
    public final static String INTENT_PLAY          = "com.calteto.mf5ebb3bcc.player.intent.play";
    public final static String INTENT_PAUSE         = "com.calteto.mf5ebb3bcc.player.intent.pause";
    public final static String INTENT_QUIT          = "com.calteto.mf5ebb3bcc.player.intent.quit";
    public final static String INTENT_HISTORY       = "com.calteto.mf5ebb3bcc.player.intent.history";
    public final static String INTENT_ALARM         = "com.calteto.mf5ebb3bcc.player.intent.alarm";


    // Members
    private ConfigSingleton     configSingleton;
    private NotificationManager notificationManager;
    /**
     * The one builder behind every notification this service posts. The state methods clear and
     * refill its three actions and its content info; updateNowPlaying sets title, text and large
     * icon. Each keeps what the other set last.
     */
    private NotificationCompat.Builder builder;
    /**
     * The current now-playing poller, or null before the first INTENT_START; interrupting it ends
     * its polling at the next scheduled run.
     */
    private Thread thread = null;
    /**
     * Bitmaps keyed by their URL string, so a poll that sees the same artwork or logo URL again
     * skips the download.
     */
    private MemoryCache cache = new MemoryCache();

    /**
     * One id for startForeground and every notify, so each state or track change replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * Created and registered in onCreate for connectivity and phone-state broadcasts.
     */
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver   phoneStateReceiver;
    /**
     * Built once in onCreate and reused as the first and third action of every state's
     * notification.
     */
    private PendingIntent        alarmIntent;
    private PendingIntent        historyIntent;

    /**
     * Its token links the MediaStyle notification to the session; its playback state is set on
     * INTENT_PLAY and in the play and stop listeners.
     */
    private MediaSessionCompat mSession;

    /**
     * Runs when the app's task is swiped away. It stops playback, removes the notification, ends
     * polling and drops the receivers, then ends the whole process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) {
            thread.interrupt();
        }

        // Any exception from unregistering is printed and the teardown carries on.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);
        // Killed only after the framework call, so that runs first; after this line no more code
        // of this process runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Quit or the system ends the service here: the receivers and the media session go with it.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    /**
     * Receivers are registered and the notification channel, session and builder are made once
     * here, before any onStartCommand can use them.
     */
    @Override
    public void onCreate() {
        // Get Notification Manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Make Receivers
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Registers Receivers
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both receivers are registered here and unregistered in onTaskRemoved or onDestroy.
        registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        configSingleton = ConfigSingleton.getInstance();

        // Make Intents
        Intent intentMainLanding = new Intent(this, MainActivity.class);
        intentMainLanding.setAction(PlayerService.ACTION_MAIN);
        // A tap on the notification body opens MainActivity with ACTION_MAIN in a new task,
        // clearing whatever that task held.
        intentMainLanding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All three MainActivity PendingIntents use request code 0 but differ in action, so the
        // system keeps them apart.
        PendingIntent pIntentlanding = PendingIntent.getActivity(this, 0, intentMainLanding, 0);

        // Quit Intent
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Sent by the MediaStyle cancel button and handled as INTENT_QUIT in onStartCommand.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Alarm
        Intent intentAlarm = new Intent(this, MainActivity.class);
        intentAlarm.setAction(INTENT_ALARM);
        intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

        // History
        Intent intentHistory = new Intent(this, MainActivity.class);
        intentHistory.setAction(INTENT_HISTORY);
        intentHistory.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, intentHistory, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        // NotificationChannel exists only from API 26. The builder's channel id must equal the one
        // created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        // MEDIA_BUTTONS, TRANSPORT_CONTROLS and QUEUE_COMMANDS flags; no callback is set on the
        // session here.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Make Notification Builder
        builder =  new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pIntentlanding)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Stopped state. The actions are cleared before adding, or each call would append three more.
     * Alarm, Play and Song History land at indices 0, 1 and 2, the ones the compact view shows.
     * Play fires INTENT_PLAY back at this service.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);

        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same three actions as the stopped state, so Play stays available while the stream starts.
     * Only the content info changes, to bold text.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);

        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle action becomes Pause, which fires INTENT_PAUSE, and the content
     * info reads "Now Playing".
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }


    /**
     * Not synchronized by itself; its one caller, updateNowPlaying, holds the service lock around
     * it and the build.
     */
    private NotificationCompat.Builder getUpdatedNotification(String songTitle, String artistName, Bitmap albumArtBitmap) {

        return builder
                .setContentTitle(songTitle)
                .setContentText(artistName)
                .setLargeIcon(albumArtBitmap);
    }

    /**
     * Called from the updater thread, not the main thread. Synchronized with the state methods
     * above, so the build here never meets their rebuild of the shared action list.
     */
    private synchronized void updateNowPlaying(String songTitle, String artistName, Bitmap albumArtBitmap) {

        NotificationCompat.Builder notification = getUpdatedNotification(songTitle, artistName, albumArtBitmap);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * Start-only service; nothing binds to it.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each action is matched separately, and a null intent or action does nothing. The config gets
     * this service's base context on every command first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            configSingleton.setParentContext(this.getBaseContext());

            if (intent.getAction().equals(INTENT_START)) {

                // Must go foreground with the stopped notification before polling starts and
                // before the listeners can replace that notification.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();

            }

            if (intent.getAction().equals(INTENT_PLAY)) {

                // INTENT_PLAY marks buffering in the app, the session and the notification. The
                // play or error listener replaces that once the config reports back.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                // Position 0 and speed 0 are given for every state here.
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackState.STATE_BUFFERING,
                                0L,
                                0).build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // The notification change for pause comes from the stop listener bound in
            // bindAudioEvents.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // Polling ends too, or its next poll would post the notification again.
                if (thread != null) {
                    thread.interrupt();
                }
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to restart the service after killing it; such a restart can
        // pass a null intent, which the check above skips.
        return START_STICKY;
    }

    /**
     * Called on each INTENT_START. onStop and onPlay share one PlaybackState.Builder, and each
     * sets a fresh state before building.
     */
    private void bindAudioEvents() {

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {

                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Passing false takes the service out of the foreground but keeps the stopped
                // notification on screen.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackState.STATE_STOPPED,
                                0L,
                                0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {

                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackState.STATE_PLAYING,
                                0L,
                                0).build()));
            }
        });

        // A connection error returns the notification to the stopped state without a broadcast or
        // session change.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {

                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // An audio cut shows buffering in the app and hands the retries to a new ReconnectThread.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * The new thread waits 5000 ms before its first poll, then polls every 5000 ms on its own
     * Looper until interrupted.
     */
    private void startUpdaterThread() {
        // A repeated start ends the polling of the thread it replaces.
        if (thread != null) {
            thread.interrupt();
        }
        // Start Thread
        thread = new Thread() {
            @Override
            public void run() {

                // Set Handler // Set Delay
                Looper.prepare();
                // Made after Looper.prepare, so this Handler and every poll it runs belong to the
                // poller thread, not the main thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // An interrupted thread polls no more, not even the poll already scheduled,
                        // and its Looper ends.
                        if (isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        if (configSingleton.isPlaying) {

                            String songTitle, artistName;
                            // Get Data
                            JSONObject data = APIManager.getDataFromServer("NowPlaying");

                            // A null response skips this poll without a broadcast; the next one is
                            // still scheduled.
                            if (data != null) {
                                try {
                                    JSONObject currentTrack = data.getJSONObject("current_track");
                                    // "Artist - Song" splits into title "Song" and artist
                                    // "Artist". "A - B - C" gives title "B" and artist "A" and
                                    // drops "C". A title without " - " is used whole, with no
                                    // artist.
                                    if (!currentTrack.getString("title").contains(" - ")) {
                                        songTitle = currentTrack.getString("title");
                                        artistName = "";
                                    } else {
                                        String[] track = currentTrack.getString("title").split(" - ");
                                        // split drops trailing empty strings: " - " yields no
                                        // parts, so both fields become empty, and "Song - " yields
                                        // one part, so the title is "Song" with no artist.
                                        if (track.length == 0) {
                                            songTitle = "";
                                            artistName = "";
                                        } else if (track.length == 1) {
                                            songTitle = track[0];
                                            artistName = "";
                                        } else {
                                            songTitle = track[1];
                                            artistName = track[0];
                                        }
                                    }
                                    // The track's large artwork is used only for a live stream
                                    // whose artwork setting is set and not "none"; otherwise the
                                    // logo URL is loaded.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {

                                        updateNowPlaying(songTitle, artistName, getBitmapFromURL(currentTrack.getString("artwork_url_large")));

                                    } else {

                                        updateNowPlaying(songTitle, artistName, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    // A missing key ends this poll without an update or broadcast;
                                    // polling goes on.
                                    e.printStackTrace();
                                }

                            }

                        } else {

                            // While not playing, each poll blanks the title and artist and shows
                            // the logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Interrupting the thread stops the next reschedule.
                        if (!isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                // Blocks here, running the polls, until a quit call above ends the loop and so the
                // thread.
                Looper.loop();
            }
        };


        thread.start();
    }

    /**
     * Runs on the poller thread, so the download stays off the main thread. A cached bitmap is
     * returned without touching the network.
     */
    private Bitmap getBitmapFromURL(String strURL) {

        try {
            Bitmap source = cache.get(strURL);

            if (cache.get(strURL) != null) {
                return source;
            } else {
                // A malformed URL throws MalformedURLException, an IOException, and so also ends
                // in the null return below.
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The decoded bitmap is cached under its URL before it is returned.
                Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();
                cache.put(strURL, myBitmap);
                return myBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the caller gets null and passes it on as the large icon.
            return null;
        }
    }

}
