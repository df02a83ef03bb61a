// Stand-in for the backend's calls on zigbee blinds, which it passes on to the hub that drives
// the blind's motor. Per user it keeps the blinds behind the user's hubs: open percentage, slat
// tilt, name, remote code and connectivity. Controls move the blind, refresh reads it, and the
// naming rule, rename, remote-code change and delete do their work on that state. Pairing (the
// add-appliance wizard): the hub enters pairing mode, its scan finds a blind whose pairing button the
// operator pressed (joining the hub's network, half-paired), the blind registers under the name the
// user gave it, and finishing the mode drops the half-paired blinds that were not registered.
package standin;

import static standin.BackendStandIn.status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Blind {
    private static final Map<BackendStandIn, Blind> OF = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String NOT_FOUND = "{\"message\":\"blind not found\"}";

    /** user -> nodeId -> the blind's record, in the shape the refresh call answers */
    private final Map<String, Map<String, JSONObject>> blinds = new ConcurrentHashMap<>();
    /** user/hubId -> blinds whose pairing button is pressed near that hub: {r_addr, n_addr, type, colorType, functionType} */
    private final Map<String, List<JSONObject>> pressed = new ConcurrentHashMap<>();
    /** user/hubId -> the hub in pairing mode, with the blinds its scans found that are not registered yet (half-paired) */
    private final Map<String, List<JSONObject>> pairing = new ConcurrentHashMap<>();
    private BackendStandIn backend;
    private int nextAddress = 100;
    /** How long a scan waits for a pressed pairing button before it answers 408 (the app counts 20 s down). */
    public long scanWaitMillis = 1000;

    static void register(BackendStandIn backend) {
        Blind blind = new Blind();
        OF.put(backend, blind);
        blind.backend = backend;
        backend.route("POST", "/prod/control/zb", blind::control);
        backend.route("POST", "/prod/system/alexa-naming-rule-validation", blind::validateName);
        backend.route("POST", "/prod/node/update-friendlyname", blind::rename);
        backend.route("POST", "/prod/node/switch/update-code", blind::updateCode);
        backend.route("GET", "/prod/hubs/{hubId}/blinds/{nodeId}", blind::read);
        backend.route("DELETE", "/prod/hubs/{hubId}/blinds/{nodeId}", blind::delete);
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/enter", blind::enter);
        backend.route("POST", "/prod/node/switch/scan", blind::scan);
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/tail", blind::tail);
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/finish", blind::finish);
    }

    public static Blind of(BackendStandIn backend) {
        return OF.get(backend);
    }

    /** The operator presses the pairing button of a new blind near the user's hub; returns what a scan answers of it. */
    public synchronized JSONObject pressPairingButton(String user, String hubId) throws JSONException {
        int n = nextAddress++;
        JSONObject found = new JSONObject().put("r_addr", String.format("%04X", 0x5000 + n)).put("n_addr", String.format("%04X", n))
                .put("type", "blind").put("colorType", 0).put("functionType", 1);
        pressed.computeIfAbsent(user + "/" + hubId, k -> new ArrayList<>()).add(found);
        notifyAll();
        return found;
    }

    /** Blinds that the hub's scans found in its current pairing mode and that are not registered yet. */
    public synchronized List<JSONObject> halfPaired(String user, String hubId) {
        return new ArrayList<>(pairing.getOrDefault(user + "/" + hubId, List.of()));
    }

    public boolean inPairingMode(String user, String hubId) {
        return pairing.containsKey(user + "/" + hubId);
    }

    /** The operator's side: a blind, online and closed, paired to the user's hub before the app looks. */
    public static JSONObject add(BackendStandIn backend, String user, String hubId, String nodeId, int address, String name)
            throws JSONException {
        JSONObject record = new JSONObject().put("hubId", hubId).put("nodeId", nodeId).put("address", address)
                .put("electType", "blind").put("name", name).put("functionType", 1)
                .put("controls", new JSONArray().put("open").put("close"))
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

    private synchronized BackendStandIn.Reply enter(BackendStandIn.Call call) throws JSONException {
        pairing.putIfAbsent(call.user + "/" + call.json().getString("wifiId"), new ArrayList<>());
        return status(200, null);
    }

    /** Waits up to scanWaitMillis for a pressed pairing button while the hub is in pairing mode; the blind found joins the hub. */
    private synchronized BackendStandIn.Reply scan(BackendStandIn.Call call) throws JSONException, InterruptedException {
        String key = call.user + "/" + call.json().getString("wifiId");
        long deadline = System.currentTimeMillis() + scanWaitMillis;
        while (pairing.containsKey(key) && pressed.getOrDefault(key, List.of()).isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return status(408, "no blind found");
            wait(left);
        }
        if (!pairing.containsKey(key)) return status(409, "hub is not in pairing mode");
        JSONObject found = pressed.get(key).remove(0);
        pairing.get(key).add(found);
        return BackendStandIn.ok(found);
    }

    /** The half-paired blind (by n_address) joins the user's blinds under its friendlyName; the pairing mode ends. */
    private synchronized BackendStandIn.Reply tail(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        String hubId = body.getString("wifiId");
        JSONObject found = null;
        for (JSONObject joined : pairing.getOrDefault(call.user + "/" + hubId, List.of())) {
            if (joined.getString("n_addr").equals(body.optString("n_address"))) found = joined;
        }
        if (found == null) return status(404, "blind not found");
        pairing.remove(call.user + "/" + hubId);
        int address = Integer.parseInt(found.getString("n_addr"), 16);
        JSONObject record = add(backend, call.user, hubId, "node-" + found.getString("n_addr"), address, body.getString("friendlyName"))
                .put("irId", body.getString("irId")).put("functionType", body.optInt("functionType", 1));
        return BackendStandIn.ok(new JSONObject().put("nodeId", record.getString("nodeId")).put("address", address));
    }

    /** Pairing mode ends: the half-paired blinds leave the hub's network. */
    private synchronized BackendStandIn.Reply finish(BackendStandIn.Call call) throws JSONException {
        pairing.remove(call.user + "/" + call.json().getString("wifiId"));
        notifyAll();
        return status(200, null);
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

    /** Names of 1 to 10 letters, digits and inner spaces, not already given to another of the user's blinds or IR appliances. */
    private synchronized BackendStandIn.Reply validateName(BackendStandIn.Call call) throws JSONException {
        String name = call.json().optString("friendlyName");
        if (!name.matches("[A-Za-z0-9\uac00-\ud7a3]([A-Za-z0-9\uac00-\ud7a3 ]{0,8}[A-Za-z0-9\uac00-\ud7a3])?")) {
            return status(400, "friendlyName not allows: " + name);
        }
        for (JSONObject record : blinds.computeIfAbsent(call.user, u -> new ConcurrentHashMap<>()).values()) {
            if (record.getString("name").equalsIgnoreCase(name)) return status(409, "friendlyName Exist: " + name);
        }
        for (IrDevices.Appliance appliance : IrDevices.of(backend).all(call.user)) {
            if (appliance.name.equalsIgnoreCase(name)) return status(409, "friendlyName Exist: " + name);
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
