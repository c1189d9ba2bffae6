// A stand-in for the cloud access-control service, which can't be had here. It signs users in,
// keeps the newest access event that a door controller posts, and serves the employee photos.
//
// Start: java stubs/AccessServer.java PORT PHOTOS_DIR LOGIN:PASSWORD [LOGIN:PASSWORD ...]
// It listens on localhost only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccessServer {

    private static final String COOKIE_NAME = "SESSION";
    private static final String LOGIN_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head>"
            + "<body><form method=\"post\" action=\"/login\"><input name=\"login\"><input name=\"password\" type=\"password\">"
            + "<button>Sign in</button></form></body></html>\n";

    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Path photos;
    private volatile String newestEvent = "{}";

    private AccessServer(Path photos) {
        this.photos = photos.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: java stubs/AccessServer.java PORT PHOTOS_DIR LOGIN:PASSWORD [LOGIN:PASSWORD ...]");
            System.exit(2);
        }
        AccessServer server = new AccessServer(Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon < 1) {
                System.err.println("An account is LOGIN:PASSWORD, not " + args[i]);
                System.exit(2);
            }
            server.accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> server.handle(exchange));
        http.start();
        System.out.println("AccessServer listening on http://localhost:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login") && method.equals("POST")) {
                login(exchange);
            } else if (path.equals("/events/last") && method.equals("GET")) {
                if (hasSession(exchange)) {
                    send(exchange, 200, "application/json; charset=utf-8", newestEvent.getBytes(StandardCharsets.UTF_8));
                } else {
                    sendLoginPage(exchange);
                }
            } else if (path.equals("/events") && method.equals("POST")) {
                postEvent(exchange);
            } else if (path.startsWith("/photos/") && method.equals("GET")) {
                photo(exchange, path.substring("/photos/".length()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A right pair starts a session and answers 200 with its cookie. A wrong pair starts none and
     * shows the login page again.
     */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String password = accounts.get(form.get("login"));
        if (password == null || !password.equals(form.get("password"))) {
            sendLoginPage(exchange);
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/; HttpOnly");
        send(exchange, 200, "text/plain; charset=utf-8", "OK\n".getBytes(StandardCharsets.UTF_8));
    }

    private boolean hasSession(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(COOKIE_NAME) && sessions.contains(parts[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A door controller reports a passage: a JSON object that becomes the newest event.
     */
    private void postEvent(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!body.startsWith("{") || !body.endsWith("}")) {
            send(exchange, 400, "text/plain; charset=utf-8", "An event is one JSON object\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        newestEvent = body;
        send(exchange, 204, null, null);
    }

    private void photo(HttpExchange exchange, String name) throws IOException {
        Path file = photos.resolve(name).normalize();
        if (!file.startsWith(photos) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "No such photo\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private void sendLoginPage(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", LOGIN_PAGE.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
