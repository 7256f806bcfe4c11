/*
 * A reader thread feeds standard-input lines into a queue while the test thread loops. Each pass
 * calls step, which delivers started intents, advances the main looper by the real time since the
 * last pass and prints changed screen and notification text; then the loop takes at most one
 * command. Commands find views by id name or shown text in the top dialog or the activity, and
 * fall back to notification actions. End of input ends the loop with one last step and exits the
 * JVM.
 */
package com.calteto.mf5ebb3bcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone, which runs the app in its host, Robolectric; not a test (`mvn
 * test-compile exec:java` starts it). It launches MainActivity from its launcher intent, hands the
 * intents that the app and its notification start to PlayerService and MainActivity, moves the
 * clock with real time, plays the stream as a live one with no end, and prints what the screen
 * and each new notification show. Standard input, one command a line: the label of a button,
 * dialog button or notification action to tap ("cancel" is the notification's cancel button,
 * "notification" the notification itself); a NumberPicker's id and a value; "wait N" (seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private ActivityController<MainActivity> activity;
    /**
     * Last screen and notification text printed, so only changes get printed.
     */
    private String screen = "";
    private String notification = "";
    /**
     * Real time already given to the main looper; step moves the looper on by the time since.
     */
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        // MediaInfo takes a duration and a preparation delay in ms: Integer.MAX_VALUE ms, about
        // 24.8 days, never completes in a session, and preparing takes 500 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));
        // Robolectric only records this start; the first step builds the activity from it.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    commands.put(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After end of input or a read error, the empty string tells the loop to stop; a blank
            // input line trims to the same string and ends the session too.
            commands.add("");
        });
        reader.setDaemon(true);
        reader.start();

        long waitUntil = 0;
        while (true) {
            step();
            // While a wait runs, commands stay queued but steps go on every 50 ms, so timers fire
            // and output appears as real time passes.
            if (System.currentTimeMillis() < waitUntil) {
                Thread.sleep(50);
                continue;
            }
            String command = commands.poll(50, TimeUnit.MILLISECONDS);
            if (command == null) {
                continue;
            }
            if (command.isEmpty()) {
                break;
            }
            System.out.println("> " + command);
            String[] words = command.split(" +");
            if (words[0].equals("wait")) {
                // Seconds may be fractional: "wait 1.5" gives 1500 ms.
                waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            } else if (words.length == 2 && find(root(), words[0]) instanceof NumberPicker) {
                ((NumberPicker) find(root(), words[0])).setValue(Integer.parseInt(words[1]));
            } else {
                tap(command);
            }
        }
        step();
        System.exit(0);
    }

    /** Delivers what the app started, moves the clock to now and prints what changed. */
    private void step() {
        Intent intent;
        // Each started activity replaces the shown one, which is paused, stopped and destroyed
        // first.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (activity != null) {
                activity.pause().stop().destroy();
            }
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One service instance takes every intent until it stops itself; it is then destroyed,
            // and the next intent creates a fresh one.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        long now = System.currentTimeMillis();
        // Runs every message due in the real time that has passed since the last step, so looper
        // timers keep pace with the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;

        String shown = texts(root());
        if (!shown.equals(screen)) {
            System.out.println("screen:" + shown);
            screen = shown;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the last notification goes, "none" is printed once and the stored text is cleared.
        if (shadowOf(manager).size() == 0 && !notification.isEmpty()) {
            System.out.println("notification: none");
            notification = "";
        }
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Title, text, info text, whether a large icon is set, then each action title in
            // brackets; a notification is printed only when this line differs from the last one
            // printed.
            String text = "notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + posted.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)
                    + (posted.getLargeIcon() != null ? " | picture" : "") + " |";
            for (Notification.Action action : posted.actions) {
                text += " [" + action.title + "]";
            }
            if (!text.equals(notification)) {
                System.out.println(text);
                notification = text;
            }
        }
    }

    /** The dialog on top if one shows, else the activity. */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed stays the latest one, so it is used only while showing.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.get().getWindow().getDecorView();
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each non-empty text is bracketed and joined in view-tree order, which makes the
            // screen line.
            return text.length() == 0 ? "" : " [" + text + "]";
        }
        String texts = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }

    /** The shown view whose id name or text is the given one. */
    private View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // An id matches by its resource entry name exactly, a text view by its text ignoring case;
        // ids of 0 or less, such as NO_ID, have no name to look up.
        if (view.getId() > 0 && app.getResources().getResourceEntryName(view.getId()).equals(name)
                || view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String label) throws PendingIntent.CanceledException {
        // Screen views are tried first, then the notifications, then the cancel command; the first
        // match wins.
        View view = find(root(), label);
        if (view != null) {
            view.performClick();
            return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // "notification" sends the content intent of the first notification listed.
            if (label.equals("notification")) {
                posted.contentIntent.send();
                return;
            }
            for (Notification.Action action : posted.actions) {
                if (action.title.toString().equalsIgnoreCase(label)) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
        if (label.equals("cancel")) {
            // The cancel button of the media notification, shown by phones before Android 5.
            Intent quit = new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_QUIT);
            // FLAG_NO_CREATE looks up the PendingIntent already made for an equal quit intent with
            // request code 0 instead of making a new one.
            PendingIntent.getService(app, 0, quit, PendingIntent.FLAG_NO_CREATE).send();
            return;
        }
        System.out.println("nothing to tap: " + label);
    }
}
