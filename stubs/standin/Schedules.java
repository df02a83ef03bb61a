// Stand-in for the backend's schedules and timers, which it keeps per hub and hands to the hub that
// runs them. Per user and hub it holds each schedule (weekdays and time of day) and timer (duration,
// with the moment it ends) with its target, a group (Groups.java) or hub or light (Lights.java) of the
// user's, and the effect: power, brightness, yellow value. Adding, changing and deleting do their work
// on that state; a target the user does not have, a schedule at the same time as another of that
// target, and a schedule or timer that is gone are answered as the backend answers them. The auto tab
// reads the lists (GET /schedule/v1, GET /timer/v1), with each target's name as it is now, and switches
// entries on and off (.../{sid}/activate). A deleted hub's entries go with DELETE /schedule-timer/v1.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Schedules {
    private static final Map<BackendStandIn, Schedules> OF = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String[] EFFECT = {"power", "brightness", "yellowValue"};

    private final BackendStandIn backend;
    /** user -> hubId -> sid -> the schedule or timer, in the shape the app reads back */
    private final Map<String, Map<String, Map<String, JSONObject>>> entries = new ConcurrentHashMap<>();
    private int next = 1;

    private Schedules(BackendStandIn backend) {
        this.backend = backend;
    }

    static void register(BackendStandIn backend) {
        Schedules schedules = new Schedules(backend);
        OF.put(backend, schedules);
        for (String kind : new String[]{"schedule", "timer"}) {
            backend.route("PUT", "/" + kind + "/v1", call -> schedules.save(call, kind, null));
            backend.route("PUT", "/" + kind + "/v1/{sid}", call -> schedules.save(call, kind, call.path.split("/")[3]));
            backend.route("DELETE", "/" + kind + "/v1/{sid}", call -> schedules.delete(call, call.path.split("/")[3]));
            backend.route("GET", "/" + kind + "/v1", call -> schedules.list(call, kind));
            backend.route("PUT", "/" + kind + "/v1/{sid}/activate", call -> schedules.activate(call, kind, call.path.split("/")[3]));
        }
        backend.route("DELETE", "/schedule-timer/v1", schedules::prune);
    }

    /** The operator's side: a schedule or timer ("schedule", "timer") added as the app adds one, body as the app sends it. */
    public static JSONObject add(BackendStandIn backend, String user, String kind, JSONObject body) throws JSONException {
        Schedules schedules = OF.get(backend);
        BackendStandIn.Reply reply = schedules.save(new BackendStandIn.Call("PUT", "/" + kind + "/v1", user, null,
                Collections.emptyMap(), body.toString()), kind, null);
        if (reply.status != 200) throw new IllegalArgumentException(reply.body);
        return new JSONObject(reply.body).getJSONObject("Data");
    }

    /** The operator's side: a schedule or timer deleted elsewhere (another phone of the user's). */
    public static synchronized void remove(BackendStandIn backend, String user, String sid) {
        Map<String, JSONObject> hub = OF.get(backend).holder(user, sid);
        if (hub != null) hub.remove(sid);
    }

    /** The user's schedules or timers behind hubId, in the order they were added. */
    public static synchronized List<JSONObject> of(BackendStandIn backend, String user, String hubId, String kind) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : OF.get(backend).hub(user, hubId).values()) {
            if (entry.optString("kind").equals(kind)) list.add(entry);
        }
        return list;
    }

    private Map<String, JSONObject> hub(String user, String hubId) {
        return entries.computeIfAbsent(user, u -> new ConcurrentHashMap<>())
                .computeIfAbsent(hubId, h -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The hub that holds sid for the user, or null. */
    private Map<String, JSONObject> holder(String user, String sid) {
        for (Map<String, JSONObject> hub : entries.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).values()) {
            if (hub.containsKey(sid)) return hub;
        }
        return null;
    }

    /** The user's group ("group"), hub ("hub") or light ("node") that device names, as {hubId, type, id, name}, or null. */
    private JSONObject target(String user, JSONObject device) throws JSONException {
        String type = device.optString("type"), id = device.optString("id");
        JSONObject record = type.equals("group") ? Groups.group(backend, user, id) : Lights.find(backend, user, id);
        if (record == null || record.has("isHub") != type.equals("hub")) return null;
        return new JSONObject().put("hubId", record.getString("hubId")).put("type", type).put("id", id).put("name", record.getString("name"));
    }

    private static BackendStandIn.Reply error(int status, String message) throws JSONException {
        return new BackendStandIn.Reply(status, new JSONObject().put("message", message).toString());
    }

    private synchronized BackendStandIn.Reply save(BackendStandIn.Call call, String kind, String sid) throws JSONException {
        JSONObject body = call.json();
        JSONObject device = body.optJSONObject("device");
        JSONObject target = device == null ? null : target(call.user, device);
        Map<String, JSONObject> old = sid == null ? null : holder(call.user, sid);
        if (sid != null && (old == null || !old.get(sid).getString("kind").equals(kind))) return error(404, kind + " not exist");
        if (target == null) return error(400, "device not exist");
        JSONObject entry = new JSONObject().put("kind", kind).put("id", sid != null ? sid : kind + "-" + next++)
                .put("device", new JSONObject().put("type", target.getString("type")).put("id", target.getString("id"))
                        .put("name", target.getString("name")))
                .put("isActive", body.optBoolean("isActive", sid == null || old.get(sid).getBoolean("isActive")));
        for (String key : EFFECT) {
            if (body.has(key)) entry.put(key, body.get(key));
        }
        if (!"on".equals(entry.optString("power")) && !"off".equals(entry.optString("power"))) return error(400, "power must be on or off");
        if (kind.equals("schedule")) {
            JSONArray days = body.getJSONArray("days");
            if (days.length() == 0) return error(400, "days must not be empty");
            entry.put("days", days).put("times", body.getString("times"));
            for (JSONObject other : list(call.user, target.getString("hubId"))) {
                if (!other.getString("id").equals(entry.getString("id")) && other.getString("kind").equals("schedule")
                        && other.getJSONObject("device").toString().equals(entry.getJSONObject("device").toString())
                        && other.getString("times").equals(entry.getString("times")) && overlap(other.getJSONArray("days"), days)) {
                    return error(400, "duplicated time error");
                }
            }
        } else {
            String[] duration = body.getString("duration").split(":");
            long seconds = Long.parseLong(duration[0]) * 3600 + Long.parseLong(duration[1]) * 60 + Long.parseLong(duration[2]);
            if (seconds <= 0) return error(400, "duration must be longer than zero");
            entry.put("duration", body.getString("duration")).put("endTimes", System.currentTimeMillis() / 1000 + seconds);
        }
        if (old != null) old.remove(sid);
        hub(call.user, target.getString("hubId")).put(entry.getString("id"), entry);
        return BackendStandIn.ok(entry);
    }

    private List<JSONObject> list(String user, String hubId) {
        return new ArrayList<>(hub(user, hubId).values());
    }

    private static boolean overlap(JSONArray a, JSONArray b) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            for (int j = 0; j < b.length(); j++) {
                if (a.getString(i).equals(b.getString(j))) return true;
            }
        }
        return false;
    }

    /** All the user's schedules or timers, behind any of their hubs, as {"data": [...]}. */
    private synchronized BackendStandIn.Reply list(BackendStandIn.Call call, String kind) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map<String, JSONObject> hub : entries.computeIfAbsent(call.user, u -> new ConcurrentHashMap<>()).values()) {
            for (JSONObject entry : hub.values()) {
                if (!entry.getString("kind").equals(kind)) continue;
                JSONObject shown = new JSONObject(entry.toString());
                shown.remove("kind");
                JSONObject target = target(call.user, shown.getJSONObject("device"));
                if (target != null) shown.getJSONObject("device").put("name", target.getString("name"));
                data.put(shown);
            }
        }
        return new BackendStandIn.Reply(200, new JSONObject().put("data", data).toString());
    }

    /** Switches a schedule or timer on or off; a timer switched on runs its duration again from now. */
    private synchronized BackendStandIn.Reply activate(BackendStandIn.Call call, String kind, String sid) throws JSONException {
        Map<String, JSONObject> hub = holder(call.user, sid);
        if (hub == null || !hub.get(sid).getString("kind").equals(kind)) return error(404, kind + " not exist");
        JSONObject entry = hub.get(sid);
        boolean active = call.json().getBoolean("isActive");
        entry.put("isActive", active);
        if (kind.equals("timer") && active) {
            String[] duration = entry.getString("duration").split(":");
            long seconds = Long.parseLong(duration[0]) * 3600 + Long.parseLong(duration[1]) * 60 + Long.parseLong(duration[2]);
            entry.put("endTimes", System.currentTimeMillis() / 1000 + seconds);
        }
        return BackendStandIn.ok(entry);
    }

    private synchronized BackendStandIn.Reply delete(BackendStandIn.Call call, String sid) throws JSONException {
        Map<String, JSONObject> hub = holder(call.user, sid);
        if (hub == null || !call.path.startsWith("/" + hub.get(sid).getString("kind") + "/")) return error(404, "device not exist");
        hub.remove(sid);
        return BackendStandIn.ok(new JSONObject().put("id", sid));
    }

    /** DELETE /schedule-timer/v1, sent when a hub is deleted: drops the schedules and timers of hubs the user no longer has. */
    private synchronized BackendStandIn.Reply prune(BackendStandIn.Call call) throws JSONException {
        entries.computeIfAbsent(call.user, u -> new ConcurrentHashMap<>()).keySet().removeIf(hubId -> {
            JSONObject hub = Lights.find(backend, call.user, hubId);
            return hub == null || !hub.has("isHub");
        });
        return BackendStandIn.status(200, null);
    }
}
