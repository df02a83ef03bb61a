// Stand-in for the app's REST backend, the server that commands the hub and cannot be had here.
// A plain HTTP server on loopback: it keeps its state in memory, tells users apart by the bearer
// token that the sign-in stand-in issues, does each call's work on that state and answers in the
// shape that the calling code parses. Routing.java points the app's fixed hosts at it.
package standin;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class BackendStandIn {
    /** One call's work; user is the signed-in user the bearer token names. */
    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    public static final class Call {
        public final String method;
        public final String path;
        public final String user;
        /** The sign-in that the caller's token comes from (its origin_jti): a new one after each sign-out and log-in. */
        public final String signIn;
        public final Map<String, String> query;
        public final String body;

        Call(String method, String path, String user, String signIn, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.user = user;
            this.signIn = signIn;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    public static final class Reply {
        final int status;
        final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Routes that also take calls without a sign-in (call.user is then null): the route decides. */
    private final Set<String> open = ConcurrentHashMap.newKeySet();
    /** Notices that the operator has published, in publishing order. */
    private final List<JSONObject> notices = new ArrayList<>();
    /** The newest app version the operator has published for Android, or null. */
    private volatile String androidAvailable;

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        route("GET", "/prod/notices", call -> ok(new JSONArray(notices())));
        route("POST", "/prod/system/versionchk", call -> ok(androidAvailable == null ? new JSONObject()
                : new JSONObject().put("androidAvailable", androidAvailable)));
        Blind.register(this);
        Ac.register(this);
        IrDevices.register(this);
        Lights.register(this);
        Groups.register(this);
        Schedules.register(this);
        Catalogue.register(this);
        Dr.register(this);
    }

    /** Starts a stand-in on a free loopback port and points the app's requests at it. */
    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.server.start();
        System.setProperty(Routing.PROPERTY, "http://127.0.0.1:" + backend.server.getAddress().getPort());
        Routing.install();
        return backend;
    }

    /** Lets a call the app has in flight end (for up to 1 s), so that it does not reach the next test cut short. */
    public void stop() {
        server.stop(1);
    }

    /** A path may hold {placeholder} segments, which match any value: the route reads them from Call.path. */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** A route that is called without a sign-in too, with call.user null. */
    public void openRoute(String method, String path, Route route) {
        route(method, path, route);
        open.add(method + " " + path);
    }

    /** The route registered for exactly this method and path, for a family that serves part of a shared call. */
    public Route routeOf(String method, String path) {
        return routes.get(method + " " + path);
    }

    /** The operator publishes a notice; its index is its place in the list, from 1. */
    public synchronized JSONObject publishNotice(String title, String content, long createdAt) throws JSONException {
        JSONObject notice = new JSONObject().put("index", notices.size() + 1).put("title", title)
                .put("content", content).put("createdAt", createdAt);
        notices.add(notice);
        return notice;
    }

    /** The operator publishes a newer app version for Android (the main screen's forced update check reads it). */
    public void publishAppVersion(String version) {
        androidAvailable = version;
    }

    private synchronized List<JSONObject> notices() {
        return new ArrayList<>(notices);
    }

    /** The envelope the app reads: ResponseStatus 200 and the result under Data. */
    public static Reply ok(Object data) throws JSONException {
        return new Reply(200, new JSONObject().put("ResponseStatus", 200).put("Data", data).toString());
    }

    /** The envelope the app reads for a call's outcome: ResponseStatus, and errorMessage when there is one. */
    public static Reply status(int status, String errorMessage) throws JSONException {
        JSONObject body = new JSONObject().put("ResponseStatus", status);
        if (errorMessage != null) body.put("errorMessage", errorMessage);
        return new Reply(200, body.toString());
    }

    /**
     * The claims (username, origin_jti) of a bearer token of the sign-in stand-in, or null when it is missing, forged
     * or expired.
     */
    static JSONObject claimsOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring(7).trim();
        if (CognitoUserPool.usernameFromToken(token) == null) return null;
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            return claims.getLong("exp") * 1000 < System.currentTimeMillis() ? null : claims;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Route route = routes.get(method + " " + path);
            if (route == null) route = match(method, path);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject claims = claimsOf(exchange.getRequestHeaders().getFirst("Authorization"));
            // the control API (ApplianceAcActivity) names the session in its JSON body as "sid"
            if (claims == null && body.startsWith("{")) claims = claimsOf("Bearer " + new JSONObject(body).optString("sid"));
            String user = claims == null ? null : claims.getString("username");
            if (route == null) {
                reply = new Reply(404, "{\"message\":\"Not Found\"}");
            } else if (user == null && !open.contains(method + " " + path)) {
                reply = new Reply(401, "{\"message\":\"Unauthorized\"}");
            } else {
                reply = route.handle(new Call(method, path, user, claims == null ? null : claims.optString("origin_jti"), query(exchange.getRequestURI().getRawQuery()), body));
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"message\":\"" + e + "\"}");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The route whose path has {placeholder} segments where this path has any value. */
    private Route match(String method, String path) {
        String[] parts = path.split("/");
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String[] pattern = entry.getKey().substring(method.length() + 1).split("/");
            boolean same = entry.getKey().startsWith(method + " ") && pattern.length == parts.length;
            for (int i = 0; same && i < parts.length; i++) same = pattern[i].startsWith("{") || pattern[i].equals(parts[i]);
            if (same) return entry.getValue();
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
