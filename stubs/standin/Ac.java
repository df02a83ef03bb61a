// Stand-in for the air-conditioner part of the backend, which commands IR appliances through the hub.
// Three interfaces reach it. The control API that ApplianceAcActivity calls through Retrofit
// (https://api.control-cloud.example/v1/..., com.melratix.recipe.Constant): a POST of a JSON body
// naming the session (sid) and the device by its ddx, answered with HTTP 200 and {"resultCode":0} on
// success or another resultCode. And the appliance read of the Volley helpers (GET
// /prod/ir-devices/{did}, IrDevices' route, which passes it on for an air conditioner), answered with
// {"data":{...}} in the shape RefreshResponseListener stores. The user's device list (GET /prod/users/devices,
// Lights' route) carries them too, as the home screen's refresh stores them. deviceDDX is the phone's own row
// number: one backend stands for one install, whose table numbers rows on from the highest it ever gave, in the
// order a device list carries devices that the phone does not hold; sign-out drops them. The list numbers the
// air conditioners so, and the control API matches deviceDDX to that number.
// Each user's air conditioners and smart plugs live here in memory; the operator (a test) sets up the
// appliances the home screen would have shown, and plugs put in pairing mode.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Ac {
    public static final int OK = 0;
    /** No such device (or plug) for this user. */
    public static final int NOT_FOUND = 404;
    /** A control the device does not have, or an empty name. */
    public static final int REFUSED = 400;
    static final String[] MODES = {"냉방", "제습", "송풍", "난방", "자동"};
    static final Object[] WIND_VOLUMES = {"auto", 1, 2, 3, "natural"};
    private static final String V1 = "/v1/device/";
    private static final Map<BackendStandIn, Ac> BY_BACKEND = new HashMap<>();

    /** One air conditioner as the backend knows it. */
    public static final class Appliance {
        public final String user;
        public int ddx;
        public final String did;
        public String name;
        public final JSONArray controls;
        public String connectivity = "online";
        public boolean power;
        public int temperature = 24;
        public int mode;
        public int windVolume;
        public boolean udWind;
        /** The registered smart plug ({"id","connectivity","consumingWatt"}), or null. */
        public JSONObject plug;
        /** Between sync/connect and sync/cancel: a plug in pairing mode is registered to it. */
        public boolean searching;
        /** How many times the app has read it (GET /prod/ir-devices/{did}). */
        public int reads;

        Appliance(String user, int ddx, String did, String name, JSONArray controls) {
            this.user = user;
            this.ddx = ddx;
            this.did = did;
            this.name = name;
            this.controls = controls;
        }

        public String mode() {
            return MODES[mode];
        }

        public Object windVolume() {
            return WIND_VOLUMES[windVolume];
        }

        boolean has(String control) {
            for (int i = 0; i < controls.length(); i++) if (control.equals(controls.opt(i))) return true;
            return false;
        }
    }

    private final BackendStandIn backend;
    private final List<Appliance> appliances = new ArrayList<>();
    /** Plugs in pairing mode, not yet registered: user -> plug. */
    private final Map<String, JSONObject> pairing = new HashMap<>();
    /** The phone's device rows: the sign-in they were stored under, and device id -> row number. */
    private String rowsSignIn;
    private final Map<String, Integer> rows = new HashMap<>();
    /** The highest row number the phone has given; its table is AUTOINCREMENT, so it never gives one twice. */
    private int lastRow;

    private Ac(BackendStandIn backend) {
        this.backend = backend;
    }

    static void register(BackendStandIn backend) {
        Ac ac = new Ac(backend);
        synchronized (BY_BACKEND) {
            BY_BACKEND.put(backend, ac);
        }
        Routing.tls("api.control-cloud.example");
        backend.route("POST", V1 + "control", call -> ac.answer(call, ac::control));
        backend.route("POST", V1 + "control/name", call -> ac.answer(call, ac::rename));
        backend.route("POST", V1 + "sync", call -> ac.answer(call, (a, body) -> OK));
        backend.route("POST", V1 + "sync/connect", call -> ac.answer(call, ac::connect));
        backend.route("POST", V1 + "sync/cancel", call -> ac.answer(call, (a, body) -> {
            a.searching = false;
            return OK;
        }));
        backend.route("POST", V1 + "sync/disconnect", ac::disconnect);
        backend.route("POST", V1 + "delete", call -> ac.answer(call, (a, body) -> {
            ac.appliances.remove(a);
            return OK;
        }));
    }

    /** The air-conditioner part of a running stand-in. */
    public static Ac of(BackendStandIn backend) {
        synchronized (BY_BACKEND) {
            return BY_BACKEND.get(backend);
        }
    }

    /** The operator: an air conditioner of user, known to the app as device ddx (until the device list numbers it), with these controls. */
    public synchronized Appliance add(String user, int ddx, String did, String name, String... controls) {
        Appliance appliance = new Appliance(user, ddx, did, name, new JSONArray(List.of(controls)));
        appliances.add(appliance);
        return appliance;
    }

    /** The operator (or another phone of the user) deletes an air conditioner. */
    public synchronized void remove(Appliance appliance) {
        appliances.remove(appliance);
    }

    public synchronized Appliance find(String user, int ddx) {
        for (Appliance a : appliances) if (a.user.equals(user) && a.ddx == ddx) return a;
        return null;
    }

    /** The operator puts a smart plug of user in pairing mode; a searching air conditioner takes it. */
    public synchronized void pairPlug(String user, String id, int consumingWatt) throws JSONException {
        pairing.put(user, new JSONObject().put("id", id).put("connectivity", "online").put("consumingWatt", consumingWatt));
        for (Appliance a : appliances) if (a.user.equals(user) && a.searching) take(a);
    }

    private void take(Appliance a) {
        JSONObject plug = pairing.remove(a.user);
        if (plug != null) a.plug = plug;
    }

    private interface Work {
        int on(Appliance appliance, JSONObject body) throws JSONException;
    }

    /** A control API call on the device named by deviceDDX. */
    private synchronized BackendStandIn.Reply answer(BackendStandIn.Call call, Work work) throws JSONException {
        JSONObject body = call.json();
        Appliance a = find(call.user, body.optInt("deviceDDX", -1));
        return result(a == null ? NOT_FOUND : work.on(a, body));
    }

    private static BackendStandIn.Reply result(int code) throws JSONException {
        return new BackendStandIn.Reply(200, new JSONObject().put("resultCode", code).toString());
    }

    private int control(Appliance a, JSONObject body) throws JSONException {
        JSONObject controls = body.getJSONObject("controls");
        for (java.util.Iterator<String> keys = controls.keys(); keys.hasNext(); ) {
            String control = keys.next();
            if (!a.has(control)) return REFUSED;
            switch (control) {
                case "power": a.power = !a.power; break;
                case "on": a.power = true; break;
                case "off": a.power = false; break;
                case "up": a.temperature = Math.min(30, a.temperature + 1); break;
                case "down": a.temperature = Math.max(18, a.temperature - 1); break;
                case "acMode": a.mode = (a.mode + 1) % MODES.length; break;
                case "udWind": a.udWind = !a.udWind; break;
                case "windVolume": a.windVolume = (a.windVolume + 1) % WIND_VOLUMES.length; break;
                default: return REFUSED;
            }
        }
        return OK;
    }

    private int rename(Appliance a, JSONObject body) {
        String name = body.optString("name").trim();
        if (name.isEmpty()) return REFUSED;
        a.name = name;
        return OK;
    }

    private int connect(Appliance a, JSONObject body) {
        a.searching = true;
        take(a);
        return OK;
    }

    /** sync/disconnect names the plug by the app's addOn text ({"id":...}), not by device. */
    private synchronized BackendStandIn.Reply disconnect(BackendStandIn.Call call) throws JSONException {
        String id = new JSONObject(call.json().getString("smartPlugDDX")).optString("id");
        for (Appliance a : appliances) {
            if (a.user.equals(call.user) && a.plug != null && a.plug.getString("id").equals(id)) {
                a.plug = null;
                return result(OK);
            }
        }
        return result(NOT_FOUND);
    }

    /** The user's air conditioner did, for IrDevices' calls on an appliance it does not hold, or null. */
    synchronized Appliance find(String user, String did) {
        for (Appliance a : appliances) if (a.user.equals(user) && a.did.equals(did)) return a;
        return null;
    }

    /** PUT /prod/ir-devices/{did} {"control"} (IrDevices' route): the control, done as the control API does it. */
    synchronized boolean control(Appliance a, String control) throws JSONException {
        return control(a, new JSONObject().put("controls", new JSONObject().put(control, "act"))) == OK;
    }

    /** GET /prod/ir-devices/{did} (IrDevices' route, for an appliance it does not hold): the state under "data". */
    synchronized BackendStandIn.Reply read(BackendStandIn.Call call, String did) throws JSONException {
        Appliance a = find(call.user, did);
        if (a == null) return new BackendStandIn.Reply(404, "{\"message\":\"appliance not found\"}");
        a.reads++;
        return new BackendStandIn.Reply(200, new JSONObject().put("data", state(a)).toString());
    }

    /**
     * GET /prod/users/devices (Lights' route): adds the user's air conditioners, commanded through hubId, to the list's
     * other devices. The phone gives each device it does not hold the next row number (ddx), in the list's order; a
     * list under another sign-in (another user, or the same one after signing out and in) finds the phone's rows
     * dropped. Each air conditioner takes its number as its ddx, which the control API names it by.
     */
    synchronized void list(BackendStandIn.Call call, String hubId, JSONArray data) throws JSONException {
        if (!call.signIn.equals(rowsSignIn)) {
            rows.clear();
            rowsSignIn = call.signIn;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject record = data.getJSONObject(i);
            String id = record.optString(record.has("isHub") ? "hubId" : record.has("nodeId") ? "nodeId" : "irDeviceId");
            if (!rows.containsKey(id)) rows.put(id, ++lastRow);
        }
        for (Appliance a : appliances) {
            if (!a.user.equals(call.user)) continue;
            if (!rows.containsKey(a.did)) rows.put(a.did, ++lastRow);
            a.ddx = rows.get(a.did);
            data.put(state(a).put("irDeviceId", a.did).put("hubId", hubId).put("electType", "ac"));
        }
    }

    private static JSONObject state(Appliance a) throws JSONException {
        JSONObject data = new JSONObject().put("address", a.ddx).put("name", a.name).put("irId", "ir-" + a.did)
                .put("controls", a.controls).put("connectivity", a.connectivity).put("temperature", a.temperature)
                .put("mode", a.mode()).put("windVolume", a.windVolume());
        if (a.plug != null) data.put("plug", a.plug.toString());
        return data;
    }
}
