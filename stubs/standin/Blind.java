// Stand-in for the backend's calls on zigbee blinds, which it passes on to the hub that drives
// the blind's motor. Per user it keeps the blinds behind the user's hubs: open percentage, slat
// tilt, name, remote code and connectivity. Controls move the blind, refresh reads it, and the
// naming rule, rename, remote-code change and delete do their work on that state.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Blind {
    private static final Map<BackendStandIn, Blind> OF = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String NOT_FOUND = "{\"message\":\"blind not found\"}";

    /** user -> nodeId -> the blind's record, in the shape the refresh call answers */
    private final Map<String, Map<String, JSONObject>> blinds = new ConcurrentHashMap<>();

    static void register(BackendStandIn backend) {
        Blind blind = new Blind();
        OF.put(backend, blind);
        backend.route("POST", "/prod/control/zb", blind::control);
        backend.route("POST", "/prod/system/alexa-naming-rule-validation", blind::validateName);
        backend.route("POST", "/prod/node/update-friendlyname", blind::rename);
        backend.route("POST", "/prod/node/switch/update-code", blind::updateCode);
        backend.route("GET", "/prod/hubs/{hubId}/blinds/{nodeId}", blind::read);
        backend.route("DELETE", "/prod/hubs/{hubId}/blinds/{nodeId}", blind::delete);
    }

    /** The operator's side: a blind, online and closed, paired to the user's hub before the app looks. */
    public static JSONObject add(BackendStandIn backend, String user, String hubId, String nodeId, int address, String name)
            throws JSONException {
        JSONObject record = new JSONObject().put("hubId", hubId).put("nodeId", nodeId).put("address", address)
                .put("electType", "blind").put("name", name).put("functionType", 1)
                .put("controls", new JSONArray().put("open").put("close").put("up").put("tiltUp").put("tiltDown"))
                .put("irId", "ir-" + nodeId).put("remoteCode", "000000").put("percent", 0).put("tilt", "none")
                .put("zigbeeVersion", "1.0.3").put("connectivity", "online");
        OF.get(backend).blinds.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(nodeId, record);
        return record;
    }

    /** The user's blinds by nodeId, as the backend holds them now (the operator may change them). */
    public static Map<String, JSONObject> blinds(BackendStandIn backend, String user) {
        return OF.get(backend).blinds.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    private JSONObject find(String user, String nodeId) {
        return blinds.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).get(nodeId);
    }

    /** The blind that /prod/hubs/{hubId}/blinds/{nodeId} names, if the user has it behind that hub. */
    private JSONObject byPath(BackendStandIn.Call call) throws JSONException {
        String[] parts = call.path.split("/");
        JSONObject record = find(call.user, parts[5]);
        return record != null && record.getString("hubId").equals(parts[3]) ? record : null;
    }

    private static BackendStandIn.Reply status(int status, String errorMessage) throws JSONException {
        JSONObject body = new JSONObject().put("ResponseStatus", status);
        if (errorMessage != null) body.put("errorMessage", errorMessage);
        return new BackendStandIn.Reply(200, body.toString());
    }

    private synchronized BackendStandIn.Reply read(BackendStandIn.Call call) throws JSONException {
        JSONObject record = byPath(call);
        if (record == null) return new BackendStandIn.Reply(404, NOT_FOUND);
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", record).toString());
    }

    private synchronized BackendStandIn.Reply delete(BackendStandIn.Call call) throws JSONException {
        JSONObject record = byPath(call);
        if (record == null) return new BackendStandIn.Reply(404, NOT_FOUND);
        blinds.get(call.user).remove(record.getString("nodeId"));
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply control(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = find(call.user, body.optString("nodeId"));
        if (record == null || !record.getString("hubId").equals(body.optString("wifiId"))) {
            return new BackendStandIn.Reply(404, NOT_FOUND);
        }
        if (!"online".equals(record.getString("connectivity"))) return status(503, "node is offline");
        int channel = body.optInt("channel", 15);
        if (channel != 15 && (channel < 0 || channel > 6)) return status(400, "channel out of range");
        switch (body.optString("control")) {
            case "open":
                record.put("percent", 100);
                break;
            case "close":
                record.put("percent", 0);
                break;
            case "up":
                int percent = body.optInt("percent", -1);
                if (percent < 0 || percent > 100) return status(400, "percent out of range");
                record.put("percent", percent);
                break;
            case "tiltUp":
                record.put("tilt", "up");
                break;
            case "tiltDown":
                record.put("tilt", "down");
                break;
            default:
                return status(400, "unknown control");
        }
        return status(200, null);
    }

    /** Names of 1 to 10 letters, digits and inner spaces, not already given to another of the user's blinds. */
    private synchronized BackendStandIn.Reply validateName(BackendStandIn.Call call) throws JSONException {
        String name = call.json().optString("friendlyName");
        if (!name.matches("[A-Za-z0-9\uac00-\ud7a3]([A-Za-z0-9\uac00-\ud7a3 ]{0,8}[A-Za-z0-9\uac00-\ud7a3])?")) {
            return status(400, "friendlyName not allows: " + name);
        }
        for (JSONObject record : blinds.computeIfAbsent(call.user, u -> new ConcurrentHashMap<>()).values()) {
            if (record.getString("name").equalsIgnoreCase(name)) return status(409, "friendlyName Exist: " + name);
        }
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply rename(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = find(call.user, body.optString("nodeId"));
        if (record == null) return status(404, "node not found");
        record.put("name", body.getString("friendlyName"));
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply updateCode(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = find(call.user, body.optString("nodeId"));
        if (record == null || !record.getString("irId").equals(body.optString("irId"))) return status(404, "node not found");
        String code = body.optString("code");
        if (!code.matches("[0-9a-fA-F]{6}")) return status(400, "code must be six hexadecimal digits");
        record.put("remoteCode", code);
        return status(200, null);
    }
}
