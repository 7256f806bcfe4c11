/*
 * Stand-in for the station's server, which cannot be had here. From a playlist file of
 * "Artist - Song" lines it serves, on this machine's loopback address, what the app asks for:
 * /NowPlaying (the song of the moment, each song lasting a set time from the server's start),
 * /History (the songs played before it, newest first), a plain image for each song under /art/
 * and the station logo at /logo.png. It serves no audio: the app's host plays the stream.
 *
 *     java stubs/StationServer.java stubs/playlist.txt [port, 8765] [seconds a song, 30]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StationServer {

    /** The History answer lists at most this many songs. */
    private static final int HISTORY_SIZE = 10;

    public static void main(String[] args) throws IOException {
        final List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                playlist.add(line.trim());
            }
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        final long songMillis = (args.length > 2 ? Long.parseLong(args[2]) : 30) * 1000;
        final long start = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String art = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/art/";
            // The number of songs played since the start is also the index of the current one.
            long now = (System.currentTimeMillis() - start) / songMillis;
            if (path.equals("/NowPlaying")) {
                int song = (int) (now % playlist.size());
                send(exchange, "application/json", ("{\"current_track\": {\"title\": " + quote(playlist.get(song))
                        + ", \"artwork_url_large\": " + quote(art + song + ".png") + "}}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/History")) {
                StringBuilder tracks = new StringBuilder();
                for (long played = now - 1; played >= 0 && played >= now - HISTORY_SIZE; played--) {
                    int song = (int) (played % playlist.size());
                    tracks.append(tracks.length() == 0 ? "" : ", ").append("{\"title\": ").append(quote(playlist.get(song)))
                            .append(", \"artwork_url\": ").append(quote(art + song + ".png")).append("}");
                }
                send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/logo.png")) {
                send(exchange, "image/png", image(Color.DARK_GRAY));
            } else if (path.matches("/art/\\d+\\.png") && Integer.parseInt(path.replaceAll("\\D", "")) < playlist.size()) {
                // Each song gets its own hue around the colour wheel.
                float hue = Integer.parseInt(path.replaceAll("\\D", "")) / (float) playlist.size();
                send(exchange, "image/png", image(Color.getHSBColor(hue, 0.7f, 0.9f)));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Station stand-in on port " + port + " with " + playlist.size() + " songs");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] image(Color color) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
