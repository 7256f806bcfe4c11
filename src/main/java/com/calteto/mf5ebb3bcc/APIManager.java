/*
 * Fetches one JSON object over HTTP from the configured API address with the given name appended,
 * and reads the whole UTF-8 body as a single string. Any network or parse failure is printed and
 * becomes null. The connection is disconnected on every path.
 */
package com.calteto.mf5ebb3bcc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the station's data by name ("NowPlaying", "History") from the address in the settings.
 * Callers run it off the main thread and skip an update when it gives null.
 */
public class APIManager {

    public static JSONObject getDataFromServer(String name) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            // The \\A delimiter matches only at the start of input, so next returns the whole
            // body. An empty body gives "", which JSONObject rejects, so the method returns null.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
