// Stand-in for the backend's calls on the user's hubs (Wi-Fi bulbs) and the lights behind them.
// A bulb that has joined Wi-Fi reports to the backend on its own (Bulb calls online); the app then
// asks which bulb it has just set up (what-is-my-name) and registers it as the user's hub
// (state/using-ble). Zigbee lights in pairing mode near a hub are found by the hub's search
// (sub-bulb-regist-mode/front) and registered under it (.../tail); a BLE light node that a hub has
// linked over BLE is read (master-to-node/whoau) and registered (.../tail). Per user it keeps the
// hubs and, under each hub, its lights.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Lights {
    private static final Map<BackendStandIn, Lights> OF = Collections.synchronizedMap(new WeakHashMap<>());

    /** user -> wifiId -> hub {wifiId, productId, gatewayId, colorType, friendlyName, bleName, searching, lights: {id -> light}} */
    private final Map<String, Map<String, JSONObject>> hubs = new ConcurrentHashMap<>();
    /** Bulbs on Wi-Fi that are nobody's hub yet, by wifiId, in the order they came online. */
    private final Map<String, JSONObject> online = new LinkedHashMap<>();
    /** hub wifiId -> the zigbee light in pairing mode within its reach {r_addr, n_addr, type, colorType, functionType} */
    private final Map<String, JSONObject> pairing = new ConcurrentHashMap<>();
    /** hub wifiId -> the BLE light node the hub has linked and not yet registered {bleName, colorType, functionType, electType} */
    private final Map<String, JSONObject> nodes = new ConcurrentHashMap<>();

    static void register(BackendStandIn backend) {
        Lights lights = new Lights();
        OF.put(backend, lights);
        backend.route("POST", "/prod/wifibulb/what-is-my-name", lights::whatIsMyName);
        backend.route("POST", "/prod/wifibulb/state/using-ble", lights::registerHub);
        backend.route("DELETE", "/prod/hubs/{hubId}", lights::deleteHub);
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/front", lights::searchZigbee);
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/tail", lights::registerZigbee);
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/finish", lights::stopSearch);
        backend.route("POST", "/prod/system/factory", lights::stopSearch);
        backend.route("POST", "/prod/wifibulb/master-to-node/whoau", lights::whoAreYou);
        backend.route("POST", "/prod/wifibulb/master-to-node/tail", lights::registerNode);
    }

    private static Lights of(BackendStandIn backend) {
        return OF.get(backend);
    }

    /** The user's hubs by wifiId, as the backend holds them now. */
    public static Map<String, JSONObject> hubs(BackendStandIn backend, String user) {
        return of(backend).hubsOf(user);
    }

    /** The operator's side: a hub the user registered before the app looks. */
    public static JSONObject addHub(BackendStandIn backend, String user, String wifiId, int productId, int gatewayId, String name)
            throws JSONException {
        JSONObject hub = new JSONObject().put("wifiId", wifiId).put("productId", productId).put("gatewayId", gatewayId)
                .put("colorType", 1).put("friendlyName", name).put("bleName", "").put("searching", false)
                .put("lights", new JSONObject());
        of(backend).hubsOf(user).put(wifiId, hub);
        return hub;
    }

    /** A bulb has joined Wi-Fi and reports to the backend (Bulb does this when CMD011 succeeds). */
    public static void online(BackendStandIn backend, String wifiId, int productId, int gatewayId) throws JSONException {
        Lights lights = of(backend);
        synchronized (lights) {
            if (lights.ownerOf(wifiId) == null) {
                lights.online.put(wifiId, new JSONObject().put("wifiId", wifiId).put("productId", productId).put("gatewayId", gatewayId));
            }
        }
    }

    /** Whether some user holds this bulb as a hub (a bulb asks this when told CMD014). */
    public static boolean isHub(BackendStandIn backend, String wifiId) {
        return of(backend).ownerOf(wifiId) != null;
    }

    /** The operator puts a zigbee light in pairing mode within reach of a hub. */
    public static void pairZigbee(BackendStandIn backend, String hubId, String rAddr, String nAddr, String type, int colorType)
            throws JSONException {
        of(backend).pairing.put(hubId, new JSONObject().put("r_addr", rAddr).put("n_addr", nAddr).put("type", type)
                .put("colorType", colorType).put("functionType", JSONObject.NULL));
    }

    /**
     * A BLE light node was linked over BLE to the hub with this product and gateway id (Bulb does this
     * when told CMD014 after CMD040); false when no hub has these ids.
     */
    public static boolean linkNode(BackendStandIn backend, int productId, int gatewayId, JSONObject node) throws JSONException {
        Lights lights = of(backend);
        for (Map<String, JSONObject> userHubs : lights.hubs.values()) {
            for (JSONObject hub : userHubs.values()) {
                if (hub.getInt("productId") == productId && hub.getInt("gatewayId") == gatewayId) {
                    lights.nodes.put(hub.getString("wifiId"), node);
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, JSONObject> hubsOf(String user) {
        return hubs.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    private String ownerOf(String wifiId) {
        for (Map.Entry<String, Map<String, JSONObject>> entry : hubs.entrySet()) {
            if (entry.getValue().containsKey(wifiId)) return entry.getKey();
        }
        return null;
    }

    private static BackendStandIn.Reply status(int status, String errorMessage) throws JSONException {
        JSONObject body = new JSONObject().put("ResponseStatus", status);
        if (errorMessage != null) body.put("errorMessage", errorMessage);
        return new BackendStandIn.Reply(200, body.toString());
    }

    /** The bulb that came online last and is nobody's hub yet. */
    private synchronized BackendStandIn.Reply whatIsMyName(BackendStandIn.Call call) throws JSONException {
        JSONObject last = null;
        for (JSONObject bulb : online.values()) last = bulb;
        return last == null ? status(404, "no bulb online") : BackendStandIn.ok(last);
    }

    private synchronized BackendStandIn.Reply registerHub(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject bulb = online.remove(body.optString("wifiId"));
        if (bulb == null) return status(404, "bulb not online: " + body.optString("wifiId"));
        JSONObject hub = new JSONObject().put("wifiId", bulb.getString("wifiId")).put("productId", body.getInt("productId"))
                .put("gatewayId", body.getInt("gatewayId")).put("colorType", body.getInt("colorType"))
                .put("friendlyName", body.getString("friendlyName")).put("bleName", body.getString("bleName"))
                .put("searching", false).put("lights", new JSONObject());
        hubsOf(call.user).put(hub.getString("wifiId"), hub);
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply deleteHub(BackendStandIn.Call call) throws JSONException {
        String hubId = call.path.substring(call.path.lastIndexOf('/') + 1);
        return hubsOf(call.user).remove(hubId) == null ? status(404, "hub not found") : status(200, null);
    }

    private JSONObject hub(BackendStandIn.Call call) throws JSONException {
        return hubsOf(call.user).get(call.json().optString("wifiId"));
    }

    private synchronized BackendStandIn.Reply searchZigbee(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = hub(call);
        if (hub == null) return status(404, "hub not found");
        hub.put("searching", true);
        JSONObject light = pairing.get(hub.getString("wifiId"));
        return light == null ? status(404, "no light found") : BackendStandIn.ok(light);
    }

    private synchronized BackendStandIn.Reply registerZigbee(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject hub = hub(call);
        JSONObject light = hub == null ? null : pairing.get(hub.getString("wifiId"));
        if (light == null || !light.getString("n_addr").equals(body.optString("n_address"))) return status(404, "light not found");
        pairing.remove(hub.getString("wifiId"));
        hub.getJSONObject("lights").put(light.getString("n_addr"), new JSONObject().put("type", "zigbee")
                .put("r_address", light.getString("r_addr")).put("n_address", light.getString("n_addr"))
                .put("colorType", light.getInt("colorType")).put("friendlyName", body.getString("friendlyName")));
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply stopSearch(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = hub(call);
        if (hub == null) return status(404, "hub not found");
        hub.put("searching", false);
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply whoAreYou(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = hub(call);
        JSONObject node = hub == null ? null : nodes.get(hub.getString("wifiId"));
        return node == null ? status(404, "no node linked") : BackendStandIn.ok(node);
    }

    private synchronized BackendStandIn.Reply registerNode(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject hub = hub(call);
        JSONObject node = hub == null ? null : nodes.remove(hub.getString("wifiId"));
        if (node == null) return status(404, "no node linked");
        hub.getJSONObject("lights").put(node.getString("bleName"), new JSONObject().put("type", "ble")
                .put("colorType", body.getInt("colorType")).put("friendlyName", body.getString("friendlyName")));
        return status(200, null);
    }
}
