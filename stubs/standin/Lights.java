// Stand-in for the backend's calls on the user's hubs (Wi-Fi bulbs), the zigbee lights behind them,
// the zigbee wall switches paired to either, and their zigbee firmware. Per user it keeps each hub's
// and light's record in the shape the app reads (power, brightness, colour, version, connectivity,
// switchDevice). Controls change the record, the
// refresh and the user's device list (with the blinds and IR appliances) read it, rename, default
// mode, delete, switch pairing (enter, search, register, cancel), switch removal and firmware updates
// do their work on it. The operator (a test) sets up hubs and lights, puts a wall switch in pairing
// mode, offers new firmware and takes devices offline.
// Adding hubs and lights (AddLightActivity): a bulb that has joined Wi-Fi reports to the backend on its
// own (Bulb calls online); the app asks which bulb it has just set up (what-is-my-name) and registers
// it as the user's hub (state/using-ble), which gets its group "all" in Groups.java. Zigbee lights in
// pairing mode within a hub's reach are found
// by the hub's search (sub-bulb-regist-mode/front, ended by .../finish and system/factory) and
// registered behind it (.../tail); a BLE light node that a hub has taken over BLE (Bulb calls linkNode)
// is read (master-to-node/whoau) and registered behind it (.../tail).
// Replacing a hub and changing its Wi-Fi (ChangeHubActivity, ChangeWifiActivity): the ids a bulb is told
// to take over a hub (hubs/{hubId}/communication/id), the hub put into Wi-Fi change mode (wifibulb/change-ap)
// and the network it then joins (Bulb calls online), and the move of a hub's settings to a new bulb
// (system/backup-and-restore): the hub keeps its id, so its lights, groups, schedules and timers stay with it.
// A user that the backend no longer knows (the operator forgets them) is answered "User does not exist"
// by the list of their devices.
// The hub's own Wi-Fi firmware: the operator offers a version; the app reads the hub's state
// (firmware/wifi/updated), whether an update is there (firmware/updatable) and starts it
// (firmware/update); the hub is then busy updating for a few reads of its state and runs the new version.
package standin;

import static standin.BackendStandIn.status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Lights {
    private static final Map<BackendStandIn, Lights> OF = Collections.synchronizedMap(new WeakHashMap<>());

    /** user -> hubId or nodeId -> record; a hub's record has isHub, a light's has nodeId */
    private final Map<String, Map<String, JSONObject>> devices = new ConcurrentHashMap<>();
    /** user -> wall switches in pairing mode, by mac, not yet registered */
    private final Map<String, Map<String, JSONObject>> pairing = new ConcurrentHashMap<>();
    /** Bulbs on Wi-Fi that are nobody's hub yet, by wifiId, in the order they came online */
    private final Map<String, JSONObject> online = new LinkedHashMap<>();
    /** hubId -> the zigbee light in pairing mode within its reach {r_addr, n_addr, type, colorType, functionType} */
    private final Map<String, JSONObject> zigbee = new ConcurrentHashMap<>();
    /** users the backend no longer knows */
    private final java.util.Set<String> forgotten = ConcurrentHashMap.newKeySet();
    /** The reads of an updating hub's state that it takes to finish its Wi-Fi firmware update. */
    public static final int WIFI_UPDATE_READS = 2;
    /** hubId -> the BLE light node the hub has taken and that is not registered yet {bleName, colorType, ...} */
    private final Map<String, JSONObject> nodes = new ConcurrentHashMap<>();

    static void register(BackendStandIn backend) {
        Lights lights = new Lights();
        OF.put(backend, lights);
        // calls that blinds share: a light's or hub's id is served here, any other goes on to Blind
        BackendStandIn.Route blindControl = backend.routeOf("POST", "/prod/control/zb");
        backend.route("POST", "/prod/control/zb", call -> lights.owns(call, "nodeId") || !call.json().has("nodeId")
                ? lights.control(call) : blindControl.handle(call));
        BackendStandIn.Route blindRename = backend.routeOf("POST", "/prod/node/update-friendlyname");
        backend.route("POST", "/prod/node/update-friendlyname", call -> lights.owns(call, "nodeId")
                ? lights.rename(call, "nodeId") : blindRename.handle(call));
        BackendStandIn.Route namingRule = backend.routeOf("POST", "/prod/system/alexa-naming-rule-validation");
        backend.route("POST", "/prod/system/alexa-naming-rule-validation", call -> lights.validateName(call, namingRule));
        backend.route("POST", "/prod/wifibulb/update-friendlyname", call -> lights.rename(call, "wifiId"));
        backend.route("GET", "/prod/hubs/{hubId}", call -> lights.read(call, true));
        backend.route("GET", "/prod/nodes/lights/{nodeId}", call -> lights.read(call, false));
        backend.route("DELETE", "/prod/hubs/{hubId}", call -> lights.delete(backend, call, true));
        backend.route("DELETE", "/prod/nodes/lights/{nodeId}", call -> lights.delete(backend, call, false));
        backend.route("POST", "/prod/system/default-mode", lights::defaultMode);
        backend.route("PUT", "/prod/switches/enter", call -> lights.joining(call, true));
        backend.route("PUT", "/prod/switches/search/cancel", call -> lights.joining(call, false));
        backend.route("POST", "/prod/switches/search", lights::search);
        backend.route("POST", "/prod/switches", lights::registerSwitch);
        backend.route("PUT", "/prod/switches/{switchId}", lights::removeSwitch);
        backend.route("PUT", "/control-device/v1/hub/{hubId}/zigbee/update", lights::updateFirmware);
        backend.route("PUT", "/control-device/v1/node/{nodeId}/zigbee/update", lights::updateFirmware);
        backend.route("GET", "/prod/users/devices", call -> lights.list(backend, call));
        backend.route("POST", "/prod/wifibulb/what-is-my-name", lights::whatIsMyName);
        backend.route("POST", "/prod/wifibulb/state/using-ble", call -> lights.registerHub(backend, call));
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/front", lights::searchZigbee);
        // the hub's zigbee search registers and ends here for lights, and in Blind for blinds
        BackendStandIn.Route blindTail = backend.routeOf("POST", "/prod/wifibulb/sub-bulb-regist-mode/tail");
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/tail", call -> lights.joins(call)
                ? lights.registerZigbee(call) : blindTail.handle(call));
        BackendStandIn.Route blindFinish = backend.routeOf("POST", "/prod/wifibulb/sub-bulb-regist-mode/finish");
        backend.route("POST", "/prod/wifibulb/sub-bulb-regist-mode/finish", call -> {
            BackendStandIn.Reply blind = blindFinish.handle(call);
            return lights.named(call.user, call.json()) == null ? blind : lights.stopZigbeeSearch(call);
        });
        backend.route("POST", "/prod/system/factory", lights::stopZigbeeSearch);
        backend.route("POST", "/prod/wifibulb/master-to-node/whoau", lights::whoAreYou);
        backend.route("POST", "/prod/wifibulb/master-to-node/tail", lights::registerNode);
        backend.route("GET", "/prod/hubs/{hubId}/communication/id", lights::communicationId);
        backend.route("POST", "/prod/wifibulb/change-ap", lights::changeAp);
        backend.route("POST", "/prod/system/backup-and-restore", lights::backupAndRestore);
        backend.route("GET", "/prod/firmware/wifi/updated", lights::wifiState);
        backend.route("GET", "/prod/firmware/updatable", lights::wifiUpdatable);
        backend.route("PUT", "/prod/firmware/update", lights::wifiUpdate);
    }

    private static Lights of(BackendStandIn backend) {
        return OF.get(backend);
    }

    private Map<String, JSONObject> devices(String user) {
        return devices.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    // ---- the operator's side ----

    /** A hub (a Wi-Fi bulb of electType "bulb" or "roomlight"), registered, online, on at full brightness. */
    public static JSONObject addHub(BackendStandIn backend, String user, String hubId, String name, String electType)
            throws JSONException {
        JSONObject record = device(hubId, name, electType).put("isHub", true).put("productId", 1).put("gatewayId", 1)
                .put("bleName", "HUB_" + hubId).put("address", 0);
        of(backend).devices(user).put(hubId, record);
        Groups.addAll(backend, user, hubId);
        return record;
    }

    /** A zigbee light behind the user's hub, online, on at full brightness. */
    public static JSONObject addLight(BackendStandIn backend, String user, String hubId, String nodeId, int address,
                                      String name, String electType) throws JSONException {
        JSONObject record = device(hubId, name, electType).put("nodeId", nodeId).put("address", address);
        of(backend).devices(user).put(nodeId, record);
        return record;
    }

    private static JSONObject device(String hubId, String name, String electType) throws JSONException {
        return new JSONObject().put("hubId", hubId).put("electType", electType).put("name", name).put("power", "on")
                .put("colorType", 2).put("functionType", 1).put("brightness", 255).put("yellowValue", 128)
                .put("color", "127,128,0").put("zigbeeVersion", "1.0.3").put("isZigbeeUpdatable", false)
                .put("connectivity", "online");
    }

    /** The user's hub or light by hubId or nodeId, as the backend holds it now (the operator may change it), or null. */
    public static JSONObject find(BackendStandIn backend, String user, String id) {
        return of(backend).devices(user).get(id);
    }

    /** The user's hubs and lights by id. */
    public static Map<String, JSONObject> devices(BackendStandIn backend, String user) {
        return of(backend).devices(user);
    }

    /** The operator presses a wall switch's pairing button: the next search of the user's hub or light finds it. */
    public static JSONObject pairSwitch(BackendStandIn backend, String user, String mac, int searchAddress) throws JSONException {
        JSONObject found = new JSONObject().put("searchAddress", searchAddress).put("mac", mac).put("electType", "switch")
                .put("functionType", 4);
        of(backend).pairing.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(mac, found);
        return found;
    }

    /** A wall switch in pairing mode near the user's devices, which a search finds, or null. */
    public static JSONObject waitingSwitch(BackendStandIn backend, String user) {
        Map<String, JSONObject> waiting = of(backend).pairing.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        return waiting.isEmpty() ? null : waiting.values().iterator().next();
    }

    /** The wall switch in pairing mode with this mac, which leaves pairing mode to be registered, or null. */
    public static JSONObject takeSwitch(BackendStandIn backend, String user, String mac) {
        return of(backend).pairing.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).remove(mac);
    }

    /** New zigbee firmware for a hub, light or wall switch of either or of a group (by its id): the record says it is updatable. */
    public static void offerFirmware(BackendStandIn backend, String user, String id, String version) throws JSONException {
        JSONObject record = of(backend).firmwareTarget(user, id);
        if (record == null) record = Groups.switchOf(backend, user, id);
        record.put("isZigbeeUpdatable", true).put("latestVersion", version);
    }

    /** The backend forgets the user (the account was deleted elsewhere): its calls answer "User does not exist". */
    public static void forgetUser(BackendStandIn backend, String user) {
        of(backend).forgotten.add(user);
    }

    /** New Wi-Fi firmware for the user's hub: the hub runs wifiVersion (default "1.0.0") until it updates. */
    public static void offerWifiFirmware(BackendStandIn backend, String user, String hubId, String version) throws JSONException {
        JSONObject hub = of(backend).devices(user).get(hubId);
        hub.put("wifiVersion", hub.optString("wifiVersion", "1.0.0")).put("latestWifiVersion", version);
    }

    /** The operator puts a zigbee light in pairing mode within reach of a hub: the hub's next search finds it. */
    public static void pairZigbee(BackendStandIn backend, String hubId, String nodeId, int address, String electType, int colorType)
            throws JSONException {
        of(backend).zigbee.put(hubId, new JSONObject().put("r_addr", address).put("n_addr", nodeId).put("type", electType)
                .put("colorType", colorType).put("functionType", JSONObject.NULL));
    }

    /** A bulb has joined Wi-Fi network ssid and reports to the backend (Bulb does this when CMD011 succeeds). */
    public static void online(BackendStandIn backend, String wifiId, int productId, int gatewayId, String ssid) throws JSONException {
        Lights lights = of(backend);
        synchronized (lights) {
            if (!isHub(backend, wifiId)) {
                lights.online.put(wifiId, new JSONObject().put("wifiId", wifiId).put("productId", productId).put("gatewayId", gatewayId));
            }
            // a hub in Wi-Fi change mode is now on the new network
            for (Map<String, JSONObject> userDevices : lights.devices.values()) {
                JSONObject record = userDevices.get(wifiId);
                if (record != null && record.has("isHub") && record.optBoolean("changingAp")) {
                    record.put("ssid", ssid).remove("changingAp");
                }
            }
        }
    }

    /** Whether some user's hub hubId has this bulb (by its BLE name) since a backup and restore (a bulb asks this when told CMD014). */
    public static boolean isHubOn(BackendStandIn backend, String hubId, String bleName) {
        for (Map<String, JSONObject> userDevices : of(backend).devices.values()) {
            JSONObject record = userDevices.get(hubId);
            if (record != null && record.has("isHub") && bleName.equals(record.optString("bleName"))) return true;
        }
        return false;
    }

    /** Whether some user holds this bulb as a hub (a bulb asks this when told CMD014). */
    public static boolean isHub(BackendStandIn backend, String wifiId) {
        for (Map<String, JSONObject> userDevices : of(backend).devices.values()) {
            JSONObject record = userDevices.get(wifiId);
            if (record != null && record.has("isHub")) return true;
        }
        return false;
    }

    /** A hub with these product and gateway ids takes a BLE light node (Bulb, told CMD014 after CMD040); false when none has them. */
    public static boolean linkNode(BackendStandIn backend, int productId, int gatewayId, JSONObject node) throws JSONException {
        Lights lights = of(backend);
        for (Map<String, JSONObject> userDevices : lights.devices.values()) {
            for (JSONObject record : userDevices.values()) {
                if (record.has("isHub") && record.getInt("productId") == productId && record.getInt("gatewayId") == gatewayId) {
                    lights.nodes.put(record.getString("hubId"), node);
                    return true;
                }
            }
        }
        return false;
    }

    // ---- the calls ----

    private static BackendStandIn.Reply notFound(String what) {
        return new BackendStandIn.Reply(404, "{\"message\":\"" + what + " not found\"}");
    }

    private boolean owns(BackendStandIn.Call call, String key) throws JSONException {
        JSONObject record = devices(call.user).get(call.json().optString(key));
        return record != null && record.has("nodeId");
    }

    /** The hub (wifiId) or the light behind it (wifiId and nodeId) that a body names, or null. */
    private JSONObject named(String user, JSONObject body) {
        JSONObject hub = devices(user).get(body.optString("wifiId"));
        if (hub == null || !hub.has("isHub")) return null;
        if (!body.has("nodeId")) return hub;
        JSONObject light = devices(user).get(body.optString("nodeId"));
        return light != null && light.has("nodeId") && light.optString("hubId").equals(hub.optString("hubId")) ? light : null;
    }

    /** The hub ({"hubId"}) or light ({"nodeId"}) under "allocated", or null. */
    private JSONObject allocated(String user, JSONObject body) {
        JSONObject allocated = body.optJSONObject("allocated");
        if (allocated == null) return null;
        JSONObject record = devices(user).get(allocated.has("hubId") ? allocated.optString("hubId") : allocated.optString("nodeId"));
        return record != null && record.has("isHub") == allocated.has("hubId") ? record : null;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private synchronized BackendStandIn.Reply read(BackendStandIn.Call call, boolean hub) throws JSONException {
        JSONObject record = devices(call.user).get(last(call.path));
        if (record == null || record.has("isHub") != hub) return notFound(hub ? "hub" : "light");
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", record).toString());
    }

    /** The user's first hub, or null. */
    private JSONObject hubOf(String user) {
        for (JSONObject record : devices(user).values()) if (record.has("isHub")) return record;
        return null;
    }

    /** GET /prod/firmware/wifi/updated: the hub's Wi-Fi firmware state; an updating hub is one read nearer done. */
    private synchronized BackendStandIn.Reply wifiState(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = hubOf(call.user);
        JSONObject data = new JSONObject();
        if (hub != null) {
            int left = hub.optInt("wifiUpdateReads");
            if (left > 0 && --left == 0) hub.put("wifiVersion", hub.remove("latestWifiVersion"));
            hub.put("wifiUpdateReads", left);
            data.put("hubId", hub.getString("hubId")).put("wifiVersion", hub.optString("wifiVersion", "1.0.0"))
                    .put("connectivity", hub.getString("connectivity")).put("isLatest", left == 0);
        }
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", data).toString());
    }

    /** GET /prod/firmware/updatable: whether newer Wi-Fi firmware waits for the user's hub. */
    private synchronized BackendStandIn.Reply wifiUpdatable(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = hubOf(call.user);
        boolean updatable = hub != null && hub.has("latestWifiVersion") && hub.optInt("wifiUpdateReads") == 0;
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200)
                .put("data", new JSONObject().put("isUpdatable", updatable)).toString());
    }

    /** PUT /prod/firmware/update: the user's hub starts updating to the offered Wi-Fi firmware. */
    private synchronized BackendStandIn.Reply wifiUpdate(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = hubOf(call.user);
        if (hub == null) return notFound("hub");
        if (!hub.has("latestWifiVersion")) return status(400, "no update");
        if (!"online".equals(hub.getString("connectivity"))) return status(503, "device is offline");
        hub.put("wifiUpdateReads", WIFI_UPDATE_READS);
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply control(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = named(call.user, body);
        if (record == null) return notFound("light");
        if (!"online".equals(record.getString("connectivity"))) return status(503, "device is offline");
        switch (body.optString("control")) {
            case "on":
            case "off":
                record.put("power", body.getString("control"));
                break;
            case "brightness":
                int brightness = body.optInt("brightness", -1);
                if (brightness < 0 || brightness > 255) return status(400, "brightness out of range");
                record.put("brightness", brightness).put("power", "on");
                break;
            case "colorTemp":
                String[] rgb = body.optString("color").split(",");
                if (record.getInt("colorType") != 2 || rgb.length != 3) return status(400, "colour temperature not supported");
                record.put("color", body.getString("color")).put("yellowValue", Integer.parseInt(rgb[1].trim())).put("power", "on");
                break;
            case "rgb":
                if (record.getInt("colorType") != 3) return status(400, "colour not supported");
                record.put("power", "on");
                break;
            default:
                return status(400, "unknown control");
        }
        return status(200, null);
    }

    /** The naming rule of the calls that blinds share, and no light or hub of the user already has the name. */
    private synchronized BackendStandIn.Reply validateName(BackendStandIn.Call call, BackendStandIn.Route rule) throws Exception {
        BackendStandIn.Reply reply = rule.handle(call);
        if (reply.status != 200 || new JSONObject(reply.body).optInt("ResponseStatus") != 200) return reply;
        String name = call.json().optString("friendlyName");
        for (JSONObject record : devices(call.user).values()) {
            if (record.getString("name").equalsIgnoreCase(name)) return status(409, "friendlyName Exist: " + name);
        }
        return reply;
    }

    private synchronized BackendStandIn.Reply rename(BackendStandIn.Call call, String key) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = devices(call.user).get(body.optString(key));
        if (record == null || record.has("isHub") != key.equals("wifiId")) return status(404, "device not found");
        String name = body.optString("friendlyName").trim();
        if (name.isEmpty()) return status(400, "friendlyName is empty");
        record.put("name", name);
        return status(200, null);
    }

    /**
     * A hub goes only when no light is left behind it ("subLights"). An offline device cannot be told
     * to leave its network: it is deleted, and the answer says it needs to be reset by hand.
     */
    private synchronized BackendStandIn.Reply delete(BackendStandIn backend, BackendStandIn.Call call, boolean hub) throws JSONException {
        String id = last(call.path);
        JSONObject record = devices(call.user).get(id);
        if (record == null || record.has("isHub") != hub) return notFound(hub ? "hub" : "light");
        if (hub) {
            for (JSONObject other : devices(call.user).values()) {
                if (other.has("nodeId") && other.getString("hubId").equals(id)) {
                    return new BackendStandIn.Reply(409, "{\"message\":\"hub has subLights\"}");
                }
            }
        }
        devices(call.user).remove(id);
        if (hub) {
            Map<String, JSONObject> groups = Groups.groups(backend, call.user);
            synchronized (groups) {
                groups.values().removeIf(group -> group.optString("hubId").equals(id));
            }
        }
        JSONObject body = new JSONObject().put("ResponseStatus", 200);
        if (!"online".equals(record.getString("connectivity"))) body.put("message", "needToInitial");
        return new BackendStandIn.Reply(200, body.toString());
    }

    /**
     * GET /prod/users/devices: the user's hubs, then their lights by address, then the blinds of Blind.java, the IR appliances of
     * IrDevices.java and the air conditioners of Ac.java (commanded through the user's first hub), each as its record, under "data".
     */
    private synchronized BackendStandIn.Reply list(BackendStandIn backend, BackendStandIn.Call call) throws JSONException {
        if (forgotten.contains(call.user)) return new BackendStandIn.Reply(400, "{\"message\":\"User does not exist\"}");
        JSONArray data = new JSONArray();
        String firstHub = "";
        List<JSONObject> records = new ArrayList<>(devices(call.user).values());
        records.sort(Comparator.comparing((JSONObject record) -> !record.has("isHub")).thenComparing(record -> record.optInt("address")));
        for (JSONObject record : records) {
            if (record.has("isHub") && firstHub.isEmpty()) firstHub = record.getString("hubId");
            data.put(new JSONObject(record.toString()));
        }
        for (JSONObject blind : Blind.blinds(backend, call.user).values()) data.put(new JSONObject(blind.toString()));
        for (IrDevices.Appliance a : IrDevices.of(backend).all(call.user)) {
            JSONObject record = new JSONObject().put("irDeviceId", a.did).put("hubId", firstHub).put("address", a.ddx)
                    .put("electType", a.type).put("name", a.name).put("irId", "ir-" + a.did).put("controls", a.controls)
                    .put("connectivity", a.connectivity);
            if (a.plug != null) record.put("plug", a.plug.toString());
            data.put(record);
        }
        Ac.of(backend).list(call, firstHub, data);
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", data).toString());
    }

    /** The device's state now becomes the one it takes when it is powered on. */
    private synchronized BackendStandIn.Reply defaultMode(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = named(call.user, body);
        if (record == null) return notFound("light");
        if (!"online".equals(record.getString("connectivity"))) return status(503, "device is offline");
        if (body.optInt("functionType", -1) != record.getInt("functionType")) return status(400, "functionType mismatch");
        record.put("defaultMode", new JSONObject().put("power", record.get("power")).put("brightness", record.get("brightness"))
                .put("yellowValue", record.get("yellowValue")));
        return status(200, null);
    }

    /** enter: the hub or light lets a wall switch join; cancel ends that. */
    private synchronized BackendStandIn.Reply joining(BackendStandIn.Call call, boolean enter) throws JSONException {
        JSONObject record = allocated(call.user, call.json());
        if (record == null) return notFound("device");
        if (enter && !"online".equals(record.getString("connectivity"))) return status(503, "device is offline");
        if (enter && record.has("switchDevice")) return status(409, "switch already registered");
        record.put("joining", enter);
        return status(200, null);
    }

    /** Finds a wall switch in pairing mode near a hub or light that lets one join. */
    private synchronized BackendStandIn.Reply search(BackendStandIn.Call call) throws JSONException {
        JSONObject record = allocated(call.user, call.json());
        if (record == null) return notFound("device");
        if (!record.optBoolean("joining")) return new BackendStandIn.Reply(400, "{\"message\":\"not joining\"}");
        Map<String, JSONObject> waiting = pairing.computeIfAbsent(call.user, u -> new ConcurrentHashMap<>());
        if (waiting.isEmpty()) return new BackendStandIn.Reply(408, "{\"message\":\"no switch found\"}");
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200)
                .put("data", waiting.values().iterator().next()).toString());
    }

    private synchronized BackendStandIn.Reply registerSwitch(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject record = allocated(call.user, body);
        if (record == null) return notFound("device");
        JSONObject found = pairing.computeIfAbsent(call.user, u -> new ConcurrentHashMap<>()).get(body.optString("mac"));
        if (!record.optBoolean("joining") || found == null) return new BackendStandIn.Reply(400, "{\"message\":\"switch not in pairing mode\"}");
        if (record.has("switchDevice")) return new BackendStandIn.Reply(409, "{\"message\":\"switch already registered\"}");
        pairing.get(call.user).remove(found.getString("mac"));
        JSONObject device = new JSONObject().put("id", "switch-" + found.getString("mac")).put("mac", found.getString("mac"))
                .put("address", found.getInt("searchAddress")).put("electType", found.getString("electType"))
                .put("functionType", found.getInt("functionType")).put("connectivity", "online")
                .put("zigbeeVersion", "1.0.0").put("isZigbeeUpdatable", false);
        record.put("switchDevice", device).put("joining", false);
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", device).toString());
    }

    /** Removes the wall switch (by its id in the path) from the hub or light under "allocated". */
    private synchronized BackendStandIn.Reply removeSwitch(BackendStandIn.Call call) throws JSONException {
        JSONObject record = allocated(call.user, call.json());
        if (record == null) return notFound("device");
        JSONObject device = record.optJSONObject("switchDevice");
        if (device == null || !device.getString("id").equals(last(call.path))) return notFound("switch");
        record.remove("switchDevice");
        return status(200, null);
    }

    /** The bulb that came online last and is nobody's hub yet. */
    private synchronized BackendStandIn.Reply whatIsMyName(BackendStandIn.Call call) throws JSONException {
        JSONObject last = null;
        for (JSONObject bulb : online.values()) last = bulb;
        return last == null ? status(404, "no bulb online") : BackendStandIn.ok(last);
    }

    /** The bulb that reported online becomes the user's hub, under the name and colour type the app gives. */
    private synchronized BackendStandIn.Reply registerHub(BackendStandIn backend, BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject bulb = online.remove(body.optString("wifiId"));
        if (bulb == null) return status(404, "bulb not online: " + body.optString("wifiId"));
        JSONObject record = device(bulb.getString("wifiId"), body.getString("friendlyName"), "bulb").put("isHub", true)
                .put("productId", body.getInt("productId")).put("gatewayId", body.getInt("gatewayId"))
                .put("colorType", body.getInt("colorType")).put("bleName", body.getString("bleName")).put("address", 0);
        devices(call.user).put(record.getString("hubId"), record);
        Groups.addAll(backend, call.user, record.getString("hubId"));
        return status(200, null);
    }

    /** The product and gateway ids that a bulb is told when it takes over the hub. */
    private synchronized BackendStandIn.Reply communicationId(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = devices(call.user).get(call.path.split("/")[3]);
        if (hub == null || !hub.has("isHub")) return notFound("hub");
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data",
                new JSONObject().put("productId", hub.getInt("productId")).put("gatewayId", hub.getInt("gatewayId"))).toString());
    }

    /** The hub listens for a new Wi-Fi network over BLE until it joins one. */
    private synchronized BackendStandIn.Reply changeAp(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = named(call.user, call.json());
        if (hub == null) return notFound("hub");
        if (!"online".equals(hub.getString("connectivity"))) return status(503, "device is offline");
        hub.put("changingAp", true);
        return status(200, null);
    }

    /** The new bulb (bleName, serialNumber, colorType) becomes the hub wifiId; the hub's id and all behind it stay. */
    private synchronized BackendStandIn.Reply backupAndRestore(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject hub = named(call.user, body);
        if (hub == null) return notFound("hub");
        hub.put("bleName", body.getString("bleName")).put("serialNumber", body.getString("serialNumber"))
                .put("colorType", body.getInt("colorType")).put("connectivity", "online");
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply searchZigbee(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = named(call.user, call.json());
        if (hub == null) return status(404, "hub not found");
        hub.put("searching", true);
        JSONObject light = zigbee.get(hub.getString("hubId"));
        return light == null ? status(404, "no light found") : BackendStandIn.ok(light);
    }

    /** A light that the hub's zigbee search found answers to this registration (else it is a blind's). */
    private synchronized boolean joins(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = named(call.user, call.json());
        JSONObject light = hub == null ? null : zigbee.get(hub.getString("hubId"));
        return light != null && light.getString("n_addr").equals(call.json().optString("n_address"));
    }

    private synchronized BackendStandIn.Reply registerZigbee(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject hub = named(call.user, body);
        JSONObject light = hub == null ? null : zigbee.get(hub.getString("hubId"));
        if (light == null || !light.getString("n_addr").equals(body.optString("n_address"))) return status(404, "light not found");
        zigbee.remove(hub.getString("hubId"));
        JSONObject record = device(hub.getString("hubId"), body.getString("friendlyName"), light.getString("type"))
                .put("nodeId", light.getString("n_addr")).put("address", light.getInt("r_addr")).put("colorType", light.getInt("colorType"));
        devices(call.user).put(light.getString("n_addr"), record);
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply stopZigbeeSearch(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = named(call.user, call.json());
        if (hub == null) return status(404, "hub not found");
        hub.put("searching", false);
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply whoAreYou(BackendStandIn.Call call) throws JSONException {
        JSONObject hub = named(call.user, call.json());
        JSONObject node = hub == null ? null : nodes.get(hub.getString("hubId"));
        return node == null ? status(404, "no node taken") : BackendStandIn.ok(node);
    }

    private synchronized BackendStandIn.Reply registerNode(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject hub = named(call.user, body);
        JSONObject node = hub == null ? null : nodes.remove(hub.getString("hubId"));
        if (node == null) return status(404, "no node taken");
        JSONObject record = device(hub.getString("hubId"), body.getString("friendlyName"), "bulb").put("nodeId", node.getString("bleName"))
                .put("address", 0).put("colorType", body.getInt("colorType")).put("bleName", node.getString("bleName"));
        devices(call.user).put(node.getString("bleName"), record);
        return status(200, null);
    }

    /** The hub, light, or wall switch of a light or hub, that id names. */
    private JSONObject firmwareTarget(String user, String id) {
        JSONObject record = devices(user).get(id);
        if (record != null) return record;
        for (JSONObject owner : devices(user).values()) {
            JSONObject device = owner.optJSONObject("switchDevice");
            if (device != null && device.optString("id").equals(id)) return device;
        }
        return null;
    }

    private synchronized BackendStandIn.Reply updateFirmware(BackendStandIn.Call call) throws JSONException {
        String[] parts = call.path.split("/");
        String id = parts[parts.length - 3];
        JSONObject record = firmwareTarget(call.user, id);
        if (record == null || (parts[parts.length - 4].equals("hub") != record.has("isHub"))) return notFound("device");
        if (!"online".equals(record.getString("connectivity"))) return new BackendStandIn.Reply(503, "{\"message\":\"device is offline\"}");
        if (!record.optBoolean("isZigbeeUpdatable")) return new BackendStandIn.Reply(409, "{\"message\":\"already up to date\"}");
        record.put("zigbeeVersion", record.remove("latestVersion")).put("isZigbeeUpdatable", false);
        return new BackendStandIn.Reply(200, "{\"ResponseStatus\":200}");
    }
}
