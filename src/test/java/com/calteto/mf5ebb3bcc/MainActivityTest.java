/*
 * Robolectric tests that open MainActivity with different intents and check its screens, button
 * labels, sleep timer and song history list, against a Station whose answers the tests set per
 * path. Services the activity starts are only recorded: startPlayer takes the recorded start
 * intent and runs PlayerService with it, and tearDown quits that service. Each test begins from a
 * fresh ConfigSingleton and Station. Looper time is moved on purpose with idle, or polled for with
 * waitFor when work happens on other threads.
 */
package com.calteto.mf5ebb3bcc;

import static com.calteto.mf5ebb3bcc.Station.idle;
import static com.calteto.mf5ebb3bcc.Station.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> player;
    private Station station;

    @Before
    public void setUp() throws IOException {
        // Without the reset, the instance would carry the player, listeners and sleep timer of the
        // previous test.
        ConfigSingleton.resetInstance();
        station = new Station();
    }

    @After
    public void tearDown() {
        if (player != null) {
            // startId 2 follows the 1 that startPlayer used; this stops the service startPlayer
            // ran, so it does not run on into the next test.
            player.withIntent(new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_QUIT)).startCommand(0, 2);
        }
        station.stop();
    }

    private MainActivity open(Intent intent) {
        // setup drives the activity through create, start and resume, so onResume has registered
        // its receiver and set the label.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity open(String action) {
        return open(new Intent(app, MainActivity.class).setAction(action));
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Starts the player with the intent the launcher screen sent, and gives its notification. */
    private Notification startPlayer() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, start.getAction());
        // Creates the service, then delivers one start command with startId 1, as the first start
        // would arrive.
        player = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        return shadowOf(player.get()).getLastForegroundNotification();
    }

    @Test
    public void launcherStartsThePlayerAndItsPolling() throws InterruptedException {
        // The launcher intent carries ACTION_MAIN, so the activity both shows the history and asks
        // for the service to start.
        MainActivity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(screen(activity) instanceof SongHistoryContentFragment);
        assertEquals("Stopped: Alarm Play Song History", Station.shown(startPlayer()));
        // While stopped, each poll shows the station logo.
        waitFor(() -> station.asked.contains("/logo.png"));
    }

    @Test
    public void playButtonSendsPlayOrPauseAndFollowsThePlayer() {
        MainActivity activity = open(PlayerService.ACTION_MAIN);
        Button play = (Button) activity.findViewById(R.id.playBtn);
        // A fresh ConfigSingleton has isPlaying false, so onResume labels the button Play.
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(app).getNextStartedService().getAction());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_PLAY));
        // LocalBroadcastManager delivers on the main looper, so the looper must run before the
        // label changes.
        idle(0);
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlaybackWhenItRunsOut() {
        MainActivity activity = open(PlayerService.INTENT_ALARM);
        ConfigSingleton config = ConfigSingleton.getInstance();
        config.startMedia();
        // Gives the shadow player looper time to finish preparing, so it is playing before the
        // timer is set.
        idle(100);
        Button button = (Button) activity.findViewById(R.id.sleepTimerBtn);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);

        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        idle(1000);
        // One second of the 60000 ms timer has passed, which leaves 59000 ms, shown as 00:00:59.
        assertEquals("00:00:59", text(activity.findViewById(R.id.container), R.id.sleepTimerView));
        assertEquals("Stop", button.getText().toString());

        // Stop cancels: the minute passes and the music plays on.
        button.performClick();
        assertNull(config.getCountDownTimer());
        idle(60000);
        assertTrue(config.getMediaPlayerPlaying());

        // Second start: when the minute runs out, onFinish calls stopMedia, which clears isPlaying
        // and resets the player, and the label returns to Start.
        button.performClick();
        idle(60000);
        assertFalse(config.getMediaPlayerPlaying());
        assertFalse(config.getIsMusicPlaying());
        assertNull(config.getCountDownTimer());
        assertEquals("Start", button.getText().toString());
    }

    @Test
    public void reopenedSleepScreenCountsOnFromWhatIsLeft() {
        MainActivity activity = open(PlayerService.INTENT_ALARM);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        // 20000 ms of the 60000 ms timer pass, so 40000 ms remain in ConfigSingleton.
        idle(20000);

        // A new activity and fragment have no state of their own, so the time they show can only
        // come from getCountDownRemains.
        MainActivity reopened = open(PlayerService.INTENT_ALARM);
        // 40 s are left, less the few milliseconds that opening the screen takes.
        assertTrue(text(reopened.findViewById(R.id.container), R.id.sleepTimerView).matches("00:00:(40|39)"));
        assertEquals("Stop", text(reopened.findViewById(R.id.container), R.id.sleepTimerBtn));
    }

    @Test
    public void songHistoryListsTitleArtistAndArtOrPlaceholder() throws InterruptedException {
        // A title of the form "artist - title" is split into both fields, and one without the
        // separator becomes the title with an empty artist. An empty artwork_url keeps the
        // placeholder, since ImageLoader does not load an empty URL.
        station.answer("/History", "{\"tracks\": [{\"title\": \"Mira Okafor - Slow Tide\", \"artwork_url\": \""
                + app.getString(R.string.api_url) + "art.png\"}, {\"title\": \"Station Jingle\", \"artwork_url\": \"\"}]}");
        station.answers.put("/art.png", Station.PNG);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(PlayerService.ACTION_MAIN)).setup();
        final ListView list = (ListView) screen.get().findViewById(R.id.lvMain);
        // The history is fetched off the main thread, so the test polls until both rows are laid
        // out.
        waitFor(() -> list.getChildCount() == 2);
        View song = list.getChildAt(0);
        View jingle = list.getChildAt(1);
        assertEquals("Slow Tide", text(song, R.id.songTitle));
        assertEquals("Mira Okafor", text(song, R.id.songArtist));
        assertEquals("Station Jingle", text(jingle, R.id.songTitle));
        assertEquals("", text(jingle, R.id.songArtist));

        final ImageView art = (ImageView) song.findViewById(R.id.songImage);
        // The artwork arrives on a loader thread and replaces the placeholder, which is the avatar
        // drawable.
        waitFor(() -> shadowOf(art.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
        ImageView placeholder = (ImageView) jingle.findViewById(R.id.songImage);
        assertEquals(R.drawable.avatar, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

        // Resuming fetches again; the adapter keeps the rows the list shows until the UI thread
        // takes the new ones.
        station.answer("/History", "{\"tracks\": [{\"title\": \"Station Jingle\", \"artwork_url\": \"\"}]}");
        screen.pause().resume();
        // Sleeps up to 5 s (500 times 10 ms) until the fetch has posted work to the main looper,
        // without running that work.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> list.getChildCount() == 1);
    }

    @Test
    public void notificationOpensTheScreenItNames() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Notification notification = startPlayer();

        // Action 0 opens the sleep screen and action 2 the history; the content intent also opens
        // the history.
        notification.actions[0].actionIntent.send();
        assertTrue(screen(open(shadowOf(app).getNextStartedActivity())) instanceof SleepFragment);
        notification.actions[2].actionIntent.send();
        assertTrue(screen(open(shadowOf(app).getNextStartedActivity())) instanceof SongHistoryContentFragment);
        notification.contentIntent.send();
        assertTrue(screen(open(shadowOf(app).getNextStartedActivity())) instanceof SongHistoryContentFragment);
        assertNull("the notification's screens leave the running player be", shadowOf(app).getNextStartedService());
    }
}
