// Stand-in for the backend's IR appliances (TV, set-top box, projector, fan, air purifier, humidifier,
// robot vacuum, ...), which it commands through the user's hub, and for the smart plugs paired to them.
// Each user's appliances live here in memory: a control (PUT /prod/ir-devices/{did} {"control"}) is sent
// when the appliance has it and is logged; the read (GET /prod/ir-devices/{did}) answers {"data":{...}} in
// the shape the refresh helpers store; rename (POST /prod/irdev/update-friendlyname {"friendlyName",
// "irDevId"}) and delete (DELETE /prod/ir-devices/{did}) work on that state. Plug pairing: enter
// (PUT or POST .../plugs/enter) puts the appliance in search mode, the search (GET .../plugs/search) waits
// a while for a plug of the user in pairing mode and answers its search data, register (POST .../plugs with
// that data) pairs it, cancel (PUT .../plugs/search/cancel) ends search mode, DELETE /prod/plugs/{plugId}
// unpairs it. An appliance unknown here may be an air conditioner: its read is Ac's.
// An unknown appliance answers 404 with "appliance not found", the text the app looks for.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IrDevices {
    private static final String PREFIX = "/prod/ir-devices/";
    private static final Map<BackendStandIn, IrDevices> BY_BACKEND = new HashMap<>();
    private static final BackendStandIn.Reply NOT_FOUND = new BackendStandIn.Reply(404, "{\"message\":\"appliance not found\"}");

    /** One IR appliance as the backend knows it. */
    public static final class Appliance {
        public final String user;
        /** "tv", "settopbox", "projector", "fan", "airpurifier", "humid", "vacuum", ... */
        public final String type;
        public final String did;
        public final int ddx;
        public String name;
        public final JSONArray controls;
        public String connectivity = "online";
        /** Every control the app has sent, in order. */
        public final List<String> sent = new ArrayList<>();
        /** The paired smart plug ({"id","connectivity","consumingWatt"}), or null. */
        public JSONObject plug;
        /** Between plugs/enter and plugs/search/cancel (or a registered plug). */
        public boolean searching;
        /** The plug that the last search found and answered, waiting to be registered. */
        JSONObject found;
        /** How many times the app has read it. */
        public int reads;

        Appliance(String user, String type, String did, int ddx, String name, JSONArray controls) {
            this.user = user;
            this.type = type;
            this.did = did;
            this.ddx = ddx;
            this.name = name;
            this.controls = controls;
        }

        /** The last control sent, or null. */
        public String last() {
            return sent.isEmpty() ? null : sent.get(sent.size() - 1);
        }

        boolean has(String control) {
            for (int i = 0; i < controls.length(); i++) if (control.equals(controls.opt(i))) return true;
            return false;
        }
    }

    private final BackendStandIn backend;
    private final List<Appliance> appliances = new ArrayList<>();
    /** Plugs in pairing mode, not yet registered: user -> their search data and plug record. */
    private final Map<String, List<JSONObject[]>> pairing = new HashMap<>();
    private int searchAddresses;
    /** How long a search waits for a plug in pairing mode before it answers 408 (the app waits 20 s at most). */
    public long searchWaitMillis = 3000;

    private IrDevices(BackendStandIn backend) {
        this.backend = backend;
    }

    static void register(BackendStandIn backend) {
        IrDevices ir = new IrDevices(backend);
        synchronized (BY_BACKEND) {
            BY_BACKEND.put(backend, ir);
        }
        backend.route("GET", PREFIX + "{did}", ir::read);
        backend.route("PUT", PREFIX + "{did}", ir::control);
        backend.route("DELETE", PREFIX + "{did}", ir::delete);
        backend.route("PUT", PREFIX + "{did}/plugs/enter", ir::enter);
        backend.route("POST", PREFIX + "{did}/plugs/enter", ir::enter);
        backend.route("GET", PREFIX + "{did}/plugs/search", ir::search);
        backend.route("PUT", PREFIX + "{did}/plugs/search/cancel", ir::cancel);
        backend.route("POST", PREFIX + "{did}/plugs", ir::registerPlug);
        backend.route("DELETE", "/prod/plugs/{plugId}", ir::deletePlug);
        backend.route("POST", "/prod/irdev/update-friendlyname", ir::rename);
    }

    /** The IR-appliance part of a running stand-in. */
    public static IrDevices of(BackendStandIn backend) {
        synchronized (BY_BACKEND) {
            return BY_BACKEND.get(backend);
        }
    }

    /** The operator: an appliance of user of this type, known to the app as device ddx, with these controls. */
    public synchronized Appliance add(String user, String type, String did, int ddx, String name, String... controls) {
        Appliance appliance = new Appliance(user, type, did, ddx, name, new JSONArray(List.of(controls)));
        appliances.add(appliance);
        return appliance;
    }

    /** The operator (or another phone of the user) deletes an appliance. */
    public synchronized void remove(Appliance appliance) {
        appliances.remove(appliance);
    }

    public synchronized Appliance find(String user, int ddx) {
        for (Appliance a : appliances) if (a.user.equals(user) && a.ddx == ddx) return a;
        return null;
    }

    public synchronized Appliance find(String user, String did) {
        for (Appliance a : appliances) if (a.user.equals(user) && a.did.equals(did)) return a;
        return null;
    }

    /** The user's appliances, in the order they were added. */
    public synchronized List<Appliance> all(String user) {
        List<Appliance> list = new ArrayList<>();
        for (Appliance a : appliances) if (a.user.equals(user)) list.add(a);
        return list;
    }

    /** The operator puts a smart plug of user in pairing mode; a searching appliance's search finds it. */
    public synchronized void pairPlug(String user, String id, int consumingWatt) throws JSONException {
        searchAddresses++;
        JSONObject search = new JSONObject().put("searchAddress", searchAddresses)
                .put("mac", String.format("00:1a:22:00:%02x:%02x", searchAddresses / 256, searchAddresses % 256))
                .put("electType", "plug").put("functionType", 3);
        JSONObject plug = new JSONObject().put("id", id).put("connectivity", "online").put("consumingWatt", consumingWatt);
        pairing.computeIfAbsent(user, u -> new ArrayList<>()).add(new JSONObject[]{search, plug});
        notifyAll();
    }

    private static String did(BackendStandIn.Call call) {
        return call.path.substring(PREFIX.length()).split("/")[0];
    }

    private static BackendStandIn.Reply ok(Object data) throws JSONException {
        JSONObject body = new JSONObject().put("ResponseStatus", 200);
        if (data != null) body.put("data", data);
        return new BackendStandIn.Reply(200, body.toString());
    }

    private static BackendStandIn.Reply refused(int status, String message) throws JSONException {
        return new BackendStandIn.Reply(status, new JSONObject().put("message", message).toString());
    }

    /** GET /prod/ir-devices/{did}: the appliance's state under "data" (an air conditioner's is Ac's). */
    private BackendStandIn.Reply read(BackendStandIn.Call call) throws JSONException {
        synchronized (this) {
            Appliance a = find(call.user, did(call));
            if (a != null) {
                a.reads++;
                JSONObject data = new JSONObject().put("address", a.ddx).put("name", a.name).put("irId", "ir-" + a.did)
                        .put("type", a.type).put("controls", a.controls).put("connectivity", a.connectivity);
                if (a.plug != null) data.put("plug", a.plug.toString());
                return new BackendStandIn.Reply(200, new JSONObject().put("data", data).toString());
            }
        }
        return Ac.of(backend).read(call, did(call));
    }

    /** PUT /prod/ir-devices/{did} {"control"}: sent through the hub when the appliance has that control. */
    private synchronized BackendStandIn.Reply control(BackendStandIn.Call call) throws JSONException {
        Appliance a = find(call.user, did(call));
        String control = call.json().optString("control");
        Ac.Appliance ac = a == null ? Ac.of(backend).find(call.user, did(call)) : null;
        if (ac != null) return Ac.of(backend).control(ac, control) ? ok(null) : refused(400, "unknown control: " + control);
        if (a == null) return NOT_FOUND;
        if (!a.has(control)) return refused(400, "unknown control: " + control);
        if (!"online".equals(a.connectivity)) return refused(503, "hub is offline");
        a.sent.add(control);
        return ok(null);
    }

    private synchronized BackendStandIn.Reply delete(BackendStandIn.Call call) throws JSONException {
        Appliance a = find(call.user, did(call));
        Ac.Appliance ac = a == null ? Ac.of(backend).find(call.user, did(call)) : null;
        if (ac != null) {
            Ac.of(backend).remove(ac);
            return ok(null);
        }
        if (a == null) return NOT_FOUND;
        appliances.remove(a);
        return ok(null);
    }

    private synchronized BackendStandIn.Reply rename(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        Appliance a = find(call.user, body.optString("irDevId"));
        Ac.Appliance ac = a == null ? Ac.of(backend).find(call.user, body.optString("irDevId")) : null;
        if (a == null && ac == null) return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 404)
                .put("errorMessage", "appliance not found").toString());
        String name = body.optString("friendlyName").trim();
        if (name.isEmpty()) return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 400)
                .put("errorMessage", "friendlyName is empty").toString());
        if (ac != null) ac.name = name;
        else a.name = name;
        return ok(null);
    }

    private synchronized BackendStandIn.Reply enter(BackendStandIn.Call call) throws JSONException {
        Appliance a = find(call.user, did(call));
        if (a == null) return NOT_FOUND;
        if (a.plug != null) return refused(409, "a plug is already paired");
        a.searching = true;
        a.found = null;
        return ok(null);
    }

    /** Waits up to searchWaitMillis for a plug of the user in pairing mode while the appliance searches. */
    private synchronized BackendStandIn.Reply search(BackendStandIn.Call call) throws JSONException, InterruptedException {
        Appliance a = find(call.user, did(call));
        if (a == null) return NOT_FOUND;
        long deadline = System.currentTimeMillis() + searchWaitMillis;
        while (a.searching && appliances.contains(a) && pairing.getOrDefault(a.user, List.of()).isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return refused(408, "no plug in pairing mode");
            wait(left);
        }
        if (!appliances.contains(a)) return NOT_FOUND;
        if (!a.searching) return refused(409, "search cancelled");
        JSONObject[] next = pairing.get(a.user).remove(0);
        a.found = next[1].put("mac", next[0].getString("mac"));
        return ok(next[0]);
    }

    private synchronized BackendStandIn.Reply cancel(BackendStandIn.Call call) throws JSONException {
        Appliance a = find(call.user, did(call));
        if (a == null) return NOT_FOUND;
        a.searching = false;
        notifyAll();
        return ok(null);
    }

    /** POST .../plugs with the search data: pairs the plug that the search found. */
    private synchronized BackendStandIn.Reply registerPlug(BackendStandIn.Call call) throws JSONException {
        Appliance a = find(call.user, did(call));
        if (a == null) return NOT_FOUND;
        String mac = call.json().optString("mac");
        if (a.found == null || !a.found.getString("mac").equals(mac)) return refused(400, "no plug found with mac " + mac);
        a.found.remove("mac");
        a.plug = a.found;
        a.found = null;
        a.searching = false;
        return ok(a.plug);
    }

    private synchronized BackendStandIn.Reply deletePlug(BackendStandIn.Call call) throws JSONException {
        String id = call.path.substring("/prod/plugs/".length());
        for (Appliance a : appliances) {
            if (a.user.equals(call.user) && a.plug != null && a.plug.getString("id").equals(id)) {
                a.plug = null;
                // the fan's plug removal (ApplianceFanActivityDeletePlugClickListener) looks for "Finished."
                return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("message", "Finished.").toString());
            }
        }
        return refused(404, "no such plug: " + id);
    }
}
