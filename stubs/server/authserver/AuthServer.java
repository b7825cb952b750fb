// Stand-in for the SDK's own auth and pay-report server, which can't be had here.
// Start: java stubs/server/authserver/AuthServer.java <port>   (listens on 127.0.0.1)
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServer {
    private final HttpServer server;
    private final AtomicLong nextAppUid = new AtomicLong(100001);
    private final Map<String, Long> appUids = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    /** The order ids of the payments that were reported with a valid token. */
    public final List<String> orders = new CopyOnWriteArrayList<>();

    public AuthServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", exchange -> answer(exchange, auth(read(exchange))));
        server.createContext("/pay", exchange -> answer(exchange, pay(read(exchange))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String auth(String body) {
        String uid = field(body, "uid");
        String token = field(body, "token");
        if (uid.isEmpty() || token.isEmpty()) {
            return "{\"code\":1001,\"msg\":\"empty uid or token\"}";
        }
        long appUid = appUids.computeIfAbsent(uid, key -> nextAppUid.getAndIncrement());
        String appToken = UUID.randomUUID().toString();
        tokens.computeIfAbsent(String.valueOf(appUid), key -> ConcurrentHashMap.newKeySet()).add(appToken);
        return "{\"code\":0,\"data\":{\"app_uid\":" + appUid + ",\"app_token\":\"" + appToken + "\"}}";
    }

    private String pay(String body) {
        Set<String> given = tokens.get(field(body, "app_uid"));
        if (given == null || !given.contains(field(body, "app_token"))) {
            return "{\"code\":1002,\"msg\":\"invalid token\"}";
        }
        orders.add(field(body, "order_id"));
        return "{\"code\":0}";
    }

    /** A top-level string or number value of a flat JSON object, "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new AuthServer(Integer.parseInt(args[0]));
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }
}
