/*
 * A local HTTP server on the JDK HttpServer stands in for the station during tests: test threads
 * fill its answers while server threads record requests, so both collections are concurrent.
 * Creating a Station also makes every ShadowMediaPlayer data source prepare after a delay and
 * never run out. Static helpers move Robolectric's main-looper clock, wait for conditions that
 * background threads must make true, and reduce a notification to one comparable string.
 */
package com.calteto.mf5ebb3bcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The station server for tests, at the address in the settings: each path answers what the test
 * gave it, and every path asked for is recorded. Its stream is live: it prepares in 100 ms and never
 * ends by itself.
 */
class Station {

    /**
     * The path is relative to the working directory, so tests must run from the module folder; a
     * missing file fails when this class first initializes.
     */
    static final byte[] PNG = read("src/main/res/drawable/avatar.png");

    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    final List<String> asked = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Station() throws IOException {
        URL api = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        // A backlog of 0 asks for the system default. Binding fails if an earlier Station on the
        // same address was not stopped.
        server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which here means an unknown path gets a bare 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Applies to every data source and replaces any provider an earlier test left.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
    }

    void answer(String path, String json) {
        answers.put(path, json.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        // A delay of 0 closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Moves the clock on, ten times faster than real time, until the app's threads have made the
     * condition true; 50 s of the app's time at most.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round and once more after: 250 rounds × 200 ms
        // gives 50 s of looper time and at least 5 s of real sleep.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(200);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void idle(long millis) {
        // Runs the main-looper tasks due within the span as the clock advances; idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The info text and the action titles, as "Now Playing: Alarm Pause Song History". */
    static String shown(Notification notification) {
        // A missing info text shows as "null:", since string concatenation turns null into "null".
        String shown = notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT) + ":";
        for (Notification.Action action : notification.actions) {
            shown += " " + action.title;
        }
        return shown;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
