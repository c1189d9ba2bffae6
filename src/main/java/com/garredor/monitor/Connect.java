package com.garredor.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Talks to the access-control server over HTTP. connect signs in and keeps the session cookie,
 * and update reads the newest event with it.
 */
public class Connect {

    private static final String LOGIN_PATH = "/login";
    private static final String LAST_EVENT_PATH = "/events/last";
    /**
     * A request that gets no answer in this time throws, so a disconnect that waits for a poll
     * does not wait forever.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * The "name=value" part of the session cookie from the last sign-in, or null when the server
     * set none.
     */
    private String sessionCookie;

    /**
     * Signs in and returns the newest event. A refused sign-in starts no session, so the server
     * answers its login page instead of JSON, and that throws ParseException.
     */
    public Map<String, String> connect(String serverURL, String login, String password) throws IOException, ParseException {
        String form = "login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

        HttpURLConnection connection = open(serverURL + LOGIN_PATH);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The answer is read to the end only so that the connection can be reused.
        readBody(connection);

        sessionCookie = null;
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            sessionCookie = setCookie.split(";", 2)[0].trim();
        }
        return update(serverURL);
    }

    /**
     * Returns the newest event as text values under the keys of the JSON object.
     */
    public Map<String, String> update(String serverURL) throws IOException, ParseException {
        HttpURLConnection connection = open(serverURL + LAST_EVENT_PATH);
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
        JSONObject event = (JSONObject) new JSONParser().parse(readBody(connection));

        Map<String, String> result = new HashMap<String, String>();
        for (Object entry : event.entrySet()) {
            Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
            result.put(String.valueOf(pair.getKey()), pair.getValue() == null ? null : pair.getValue().toString());
        }
        return result;
    }

    private HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
