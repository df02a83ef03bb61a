// Stand-in for the backend's demand-response (DR) service and its push registry, both reached through
// one envelope, POST /prod/dr {method, path, body}. Per user it keeps whether they have agreed to take
// part (status "pending" until they agree, then "registered"), whether they were invited by the
// national promotion (type "promotion"), whether participation is switched on (activated), and the
// push tokens their installs registered. The DR period that the grid operator announces is one for
// everybody: the schedule is read without a sign-in, as the app reads it. The operator (a test) invites
// users to the promotion and announces or ends a DR period.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Dr {
    private static final Map<BackendStandIn, Dr> OF = Collections.synchronizedMap(new WeakHashMap<>());

    /** user -> {status, type?, activated} */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** user -> the tokens registered for push, with their platform */
    private final Map<String, List<JSONObject>> tokens = new ConcurrentHashMap<>();
    /** the announced DR period (beginAt, endAt in epoch seconds), empty when none */
    private volatile JSONObject period = new JSONObject();

    static void register(BackendStandIn backend) {
        Dr dr = new Dr();
        OF.put(backend, dr);
        backend.openRoute("POST", "/prod/dr", dr::envelope);
    }

    /** The operator invites the user to the national promotion: they still have to agree. */
    public static void invite(BackendStandIn backend, String user) throws JSONException {
        OF.get(backend).user(user).put("type", "promotion");
    }

    /** The operator announces a DR period (epoch seconds); null ends it. */
    public static void announce(BackendStandIn backend, Long beginAt, Long endAt) throws JSONException {
        OF.get(backend).period = beginAt == null ? new JSONObject() : new JSONObject().put("beginAt", beginAt).put("endAt", endAt);
    }

    /** The user's DR record as /v1/user/get answers it. */
    public static JSONObject of(BackendStandIn backend, String user) throws JSONException {
        return new JSONObject(OF.get(backend).user(user).toString());
    }

    /** The push tokens registered for the user, in registering order. */
    public static List<JSONObject> tokensOf(BackendStandIn backend, String user) {
        return new ArrayList<>(OF.get(backend).tokens.getOrDefault(user, Collections.emptyList()));
    }

    private JSONObject user(String user) {
        return users.computeIfAbsent(user, u -> {
            try {
                return new JSONObject().put("status", "pending").put("activated", false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static BackendStandIn.Reply error(int status, String message) throws JSONException {
        return new BackendStandIn.Reply(status, new JSONObject().put("message", message).toString());
    }

    private BackendStandIn.Reply envelope(BackendStandIn.Call call) throws JSONException {
        JSONObject request = call.json();
        String path = request.optString("path");
        JSONObject body = request.optJSONObject("body") == null ? new JSONObject() : request.getJSONObject("body");
        if (!"POST".equals(request.optString("method"))) return error(405, "method not allowed");
        if (path.equals("/v1/schedule/get")) return new BackendStandIn.Reply(200, period.toString());
        if (call.user == null) return error(401, "Unauthorized");
        synchronized (this) {
            JSONObject user = user(call.user);
            switch (path) {
                case "/v1/user/get":
                    return new BackendStandIn.Reply(200, user.toString());
                case "/v1/user/update":
                    // a promotion invitee agrees to the promotion; others to the plain programme
                    if (body.has("type") && !body.getString("type").equals(user.optString("type"))) return error(400, "not invited");
                    user.put("status", "registered").put("activated", true);
                    return new BackendStandIn.Reply(200, user.toString());
                case "/v1/user/updateActivated":
                    if (!user.getString("status").equals("registered")) return error(400, "user not registered");
                    user.put("activated", body.getBoolean("activated"));
                    return new BackendStandIn.Reply(200, user.toString());
                case "/v1/noti/registerToken":
                    List<JSONObject> list = tokens.computeIfAbsent(call.user, u -> Collections.synchronizedList(new ArrayList<>()));
                    for (JSONObject token : list) {
                        if (token.getString("token").equals(body.getString("token"))) return new BackendStandIn.Reply(200, token.toString());
                    }
                    JSONObject token = new JSONObject().put("token", body.getString("token")).put("platform", body.getString("platform"));
                    list.add(token);
                    return new BackendStandIn.Reply(200, token.toString());
                default:
                    return error(404, "Not Found");
            }
        }
    }
}
