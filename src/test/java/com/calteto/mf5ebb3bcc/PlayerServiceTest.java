/*
 * Robolectric tests drive PlayerService with start-command intents and judge the result from three
 * things: the ConfigSingleton playing flags, the info text and action titles of the posted
 * notification, and the local broadcasts, which are recorded in order. Each test gets a fresh
 * ConfigSingleton and a Station server at the configured API address. Each also gets a service
 * that is already created and sent INTENT_START, and tearDown quits that service and stops the
 * server. The test holds the MediaPlayer shadow so that it can fire completion and error
 * callbacks. Time moves only when the main looper is idled, and waitFor also sleeps so the
 * service's own threads can catch up.
 */
package com.calteto.mf5ebb3bcc;

import static com.calteto.mf5ebb3bcc.Station.idle;
import static com.calteto.mf5ebb3bcc.Station.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, only for the four actions in its filter; tests
     * check either the exact order or just membership.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<PlayerService> service;
    /**
     * The create listener replaces this on every new MediaPlayer, so after a reconnect it points
     * at the newest player.
     */
    private ShadowMediaPlayer player;
    private Station station;

    @Before
    public void setUp() throws IOException {
        // Reset before anything else so that playing flags left by an earlier test cannot leak
        // into this one.
        ConfigSingleton.resetInstance();
        // Created before the service so the server is listening and the media info provider is set
        // before the service makes its player.
        station = new Station();
        // Must be set before the service is created, or the first player would be missed and
        // player would stay null.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // create() runs onCreate only; the start command that follows brings the service to its
        // started state.
        service = Robolectric.buildService(PlayerService.class).create();
        send(PlayerService.INTENT_START);
    }

    @After
    public void tearDown() {
        // Quitting again is harmless for tests that already quit. Stopping the server frees its
        // address, so the next test's Station can bind the same host and port.
        send(PlayerService.INTENT_QUIT);
        station.stop();
    }

    private void send(String action) {
        // Flags 0 and start id 1 for every command; idle(0) then runs whatever the service posted
        // to the main looper without moving the clock.
        service.withIntent(new Intent(app, PlayerService.class).setAction(action)).startCommand(0, 1);
        idle(0);
    }

    private Notification notification() {
        // Null when nothing is posted under that id, which the quit and task-removal tests rely
        // on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    private String shown() {
        return Station.shown(notification());
    }

    private void play() {
        send(PlayerService.INTENT_PLAY);
        // 100 ms matches the preparation delay Station gives every data source, so the prepared
        // callback has run by the assertion below.
        idle(100);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void playBuffersThenShowsNowPlayingWithPause() {
        send(PlayerService.INTENT_PLAY);
        // Checked before the clock moves: while the stream prepares, the notification offers Play,
        // and only after preparing does it switch to Pause.
        assertEquals("Buffering...: Alarm Play Song History", shown());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        idle(100);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing: Alarm Pause Song History", shown());
        // An exact match, so any stop or update broadcast during the start of playback fails this
        // test.
        assertEquals("[" + PlayerService.BROADCAST_AUDIO_BUFFERING + ", " + PlayerService.BROADCAST_AUDIO_PLAY + "]", broadcasts.toString());
    }

    @Test
    public void pauseStopsPlaybackAndOffersPlay() {
        play();
        send(PlayerService.INTENT_PAUSE);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Stopped: Alarm Play Song History", shown());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
    }

    @Test
    public void quitStopsPlaybackAndTheServiceForGood() throws InterruptedException {
        play();
        send(PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // True only if the service called stopSelf itself, not merely lost its notification.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
        // Polling has ended: no poll brings the notification back.
        idle(10000);
        // The real sleep gives any surviving background thread time to post work, and idle(0) then
        // runs it before the check.
        Thread.sleep(300);
        idle(0);
        assertNull(notification());
    }

    @Test
    public void repeatedStartAndQuitEndTheirPollingThreads() throws InterruptedException {
        // The private field is read by reflection, so renaming it in PlayerService breaks this
        // test. A second START replaces the thread, and one QUIT must end both the old thread and
        // the new one.
        Thread first = ReflectionHelpers.getField(service.get(), "thread");
        send(PlayerService.INTENT_START);
        Thread second = ReflectionHelpers.getField(service.get(), "thread");
        send(PlayerService.INTENT_QUIT);
        waitFor(() -> !first.isAlive() && !second.isAlive());
    }

    @Test
    public void nowPlayingGivesTitleArtistAndTrackArt() throws InterruptedException {
        // The title is given as "Artist - Song", and the asserts below expect the part after " - "
        // as the notification title and the part before it as the text. The art URL points back at
        // this Station, so the request is recorded.
        station.answer("/NowPlaying", "{\"current_track\": {\"title\": \"Mira Okafor - Slow Tide\","
                + " \"artwork_url_large\": \"" + app.getString(R.string.api_url) + "art.png\"}}");
        station.answers.put("/art.png", Station.PNG);
        play();
        // 5 s of looper time lets a due poll run; waitFor then gives the background fetch real
        // time to finish.
        idle(5000);
        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        assertEquals("Slow Tide", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mira Okafor", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification().getLargeIcon());
        assertTrue(station.asked.contains("/art.png"));
        // With track art available, the station logo is never fetched.
        assertFalse(station.asked.contains("/logo.png"));
    }

    @Test
    public void audioCutReconnects() throws InterruptedException {
        play();
        // A live stream never completes on its own, so completion counts as a cut: the service
        // must broadcast buffering and clear the player flag until a new player prepares.
        player.invokeCompletionListener();
        idle(0);
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        waitFor(() -> ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing: Alarm Pause Song History", shown());
    }

    @Test
    public void reconnectGivesUpAfterFiveFailedTries() throws InterruptedException {
        play();
        // From now on the stream never gets ready again; each try asks for it once.
        AtomicInteger tries = new AtomicInteger();
        // A preparation delay of -1 keeps every new player from ever finishing preparation. The
        // provider is consulted once per data source set, so the count equals the reconnect
        // attempts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            tries.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, -1);
        });
        player.invokeCompletionListener();
        // Waits on the music flag rather than the player flag, because the player flag is already
        // false after the cut; the music flag must stay true through all retries.
        waitFor(() -> !ConfigSingleton.getInstance().getIsMusicPlaying());
        // Exactly five: a sixth attempt, or giving up early, fails here.
        assertEquals(5, tries.get());
        assertEquals("Stopped: Alarm Play Song History", shown());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
    }

    @Test
    public void connectionErrorGoesBackToPlay() {
        // Setting the stream URL as a data source now throws, so PLAY must land on Stopped at
        // once, with no idling.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.stream_url)), new IOException("no stream"));
        send(PlayerService.INTENT_PLAY);
        assertEquals("Stopped: Alarm Play Song History", shown());

        // Clears the added exception; the provider is set again so the stream prepares in 100 ms
        // as Station set it.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
        play();
        // A server-died error during playback must also return the notification to Play.
        player.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals("Stopped: Alarm Play Song History", shown());
    }

    @Test
    public void ringingCallStopsPlayback() {
        play();
        // The second broadcast copies this intent and overrides only the state extra. An idle
        // state must leave playback running, and only ringing stops it.
        Intent idleCall = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        app.sendBroadcast(idleCall);
        idle(0);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        app.sendBroadcast(new Intent(idleCall).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(0);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped: Alarm Play Song History", shown());
    }

    @Test
    public void lostNetworkStopsPlayback() {
        play();
        // The default shadow has an active network, so this first broadcast must not stop
        // anything; only after the network is set to null does the same broadcast stop playback.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void swipingTheTaskAwayTearsEverythingDown() {
        play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly with a null intent; the service must not need the intent to tear down.
        service.get().onTaskRemoved(null);
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // A reference comparison: a new instance means the singleton was reset, not just its flags
        // cleared.
        assertTrue(config != ConfigSingleton.getInstance());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
