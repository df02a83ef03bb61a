// Stand-in for the backend's calls on light groups, which it passes on to the hub that commands the
// group's lights. Per user it keeps each group of a hub, in the order they were made: its name, address,
// its lights (hubs and zigbee lights of Lights.java, named by hubId or nodeId), its last brightness and
// colour, and the zigbee wall switch paired to it. Each hub has its group "all" from its registration
// (Lights.java's addHub and state/using-ble), made before any other of its groups, whose lights are the hub
// and every light behind it now; a deleted hub's groups go with it (Lights.java). Listing the user's
// groups, making a group, changing its lights,
// control, refresh, rename, delete, switch pairing (enter, search, register, cancel), switch removal
// and the switch's firmware update do their work on that state and on the lights. Calls that lights share (the naming rule, the
// switch pairing and firmware calls) are served here when they name a group, else by Lights.java.
package standin;

import static standin.BackendStandIn.status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Groups {
    private static final Map<BackendStandIn, Groups> OF = Collections.synchronizedMap(new WeakHashMap<>());
    /** groups a hub can hold, and lights a group can hold */
    static final int MAX_GROUPS = 16, MAX_LIGHTS = 32;

    private final BackendStandIn backend;
    /** user -> gid -> the group: id, hubId, name, address, lights ([{hubId} or {nodeId}]), brightness, yellowValue, switchDevice */
    private final Map<String, Map<String, JSONObject>> groups = new ConcurrentHashMap<>();
    private int next = 1;

    private Groups(BackendStandIn backend) {
        this.backend = backend;
    }

    static void register(BackendStandIn backend) {
        Groups groups = new Groups(backend);
        OF.put(backend, groups);
        backend.route("POST", "/prod/groups", groups::create);
        backend.route("PUT", "/prod/groups/{gid}", groups::changeLights);
        backend.route("GET", "/prod/v1/groups/{gid}", groups::read);
        backend.route("GET", "/prod/users/groups", groups::list);
        backend.route("PUT", "/prod/groups/{gid}/control", groups::control);
        backend.route("DELETE", "/prod/groups/{gid}", groups::delete);
        backend.route("POST", "/prod/group/update-friendlyname", groups::rename);
        BackendStandIn.Route namingRule = backend.routeOf("POST", "/prod/system/alexa-naming-rule-validation");
        backend.route("POST", "/prod/system/alexa-naming-rule-validation", call -> groups.validateName(call, namingRule));
        groups.share("PUT", "/prod/switches/enter", call -> groups.joining(call, true));
        groups.share("PUT", "/prod/switches/search/cancel", call -> groups.joining(call, false));
        groups.share("POST", "/prod/switches/search", groups::search);
        groups.share("POST", "/prod/switches", groups::registerSwitch);
        groups.share("PUT", "/prod/switches/{switchId}", groups::removeSwitch);
        BackendStandIn.Route firmware = backend.routeOf("PUT", "/control-device/v1/node/{nodeId}/zigbee/update");
        backend.route("PUT", "/control-device/v1/node/{nodeId}/zigbee/update",
                call -> groups.switchOf(call.user, call.path.split("/")[4]) != null ? groups.updateFirmware(call) : firmware.handle(call));
    }

    /** A switch call that names a group under "allocated" is served here; one that names a hub or light goes to Lights. */
    private void share(String method, String path, BackendStandIn.Route route) {
        BackendStandIn.Route lights = backend.routeOf(method, path);
        backend.route(method, path, call -> {
            JSONObject allocated = call.json().optJSONObject("allocated");
            return allocated != null && allocated.has("groupId") ? route.handle(call) : lights.handle(call);
        });
    }

    private static Groups of(BackendStandIn backend) {
        return OF.get(backend);
    }

    private Map<String, JSONObject> groups(String user) {
        return groups.computeIfAbsent(user, u -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The hub's group "all" (gid "all-" + hubId, address 0), made when the hub is registered. */
    static void addAll(BackendStandIn backend, String user, String hubId) throws JSONException {
        Groups groups = of(backend);
        groups.groups(user).putIfAbsent("all-" + hubId, groups.group(user, "all-" + hubId, hubId, "all", new JSONArray()).put("address", 0));
    }

    /** The group's lights; those of the group "all" are the hub and each light behind it now, as Lights.java holds them. */
    private JSONArray lights(String user, JSONObject group) throws JSONException {
        if (!group.getString("name").equals("all")) return group.getJSONArray("lights");
        JSONArray lights = new JSONArray();
        List<JSONObject> records = new ArrayList<>(Lights.devices(backend, user).values());
        records.sort(Comparator.comparing(record -> record.optInt("address")));
        for (JSONObject record : records) {
            String key = record.has("isHub") ? "hubId" : "nodeId";
            if (record.optString("hubId").equals(group.getString("hubId"))) lights.put(new JSONObject().put(key, record.getString(key)));
        }
        return lights;
    }

    // ---- the operator's side ----

    /** A group of the user's hub with these lights (hubIds or nodeIds of Lights.java), at full brightness. */
    public static JSONObject addGroup(BackendStandIn backend, String user, String hubId, String gid, String name, String... ids)
            throws JSONException {
        Groups groups = of(backend);
        JSONArray lights = new JSONArray();
        for (String id : ids) {
            JSONObject light = Lights.find(backend, user, id);
            lights.put(new JSONObject().put(light.has("isHub") ? "hubId" : "nodeId", id));
        }
        JSONObject group = groups.group(user, gid, hubId, name, lights);
        groups.groups(user).put(gid, group);
        return group;
    }

    /** The user's group by its id, as the backend holds it now (the operator may change it), or null. */
    public static JSONObject group(BackendStandIn backend, String user, String gid) {
        return of(backend).groups(user).get(gid);
    }

    public static Map<String, JSONObject> groups(BackendStandIn backend, String user) {
        return of(backend).groups(user);
    }

    private synchronized JSONObject group(String user, String gid, String hubId, String name, JSONArray lights) throws JSONException {
        int address = 1;
        for (JSONObject other : groups(user).values()) {
            if (other.getString("hubId").equals(hubId)) address = Math.max(address, other.getInt("address") + 1);
        }
        return new JSONObject().put("id", gid).put("hubId", hubId).put("name", name).put("address", address)
                .put("lights", lights).put("brightness", 255).put("yellowValue", 128);
    }

    // ---- the calls ----

    private static BackendStandIn.Reply error(int status, String message) throws JSONException {
        return new BackendStandIn.Reply(status, new JSONObject().put("message", message).toString());
    }

    private static String gidOf(String path) {
        return path.split("/")[3];
    }

    /**
     * The lights a body's groupList names, each a hub or light of the user behind hubId, as
     * [{hubId} or {nodeId}]; null when one is not the user's.
     */
    private JSONArray lightsOf(String user, String hubId, JSONArray groupList) throws JSONException {
        JSONArray lights = new JSONArray();
        for (int i = 0; i < groupList.length(); i++) {
            JSONObject entry = groupList.getJSONObject(i);
            boolean hub = entry.has("hubId");
            String id = hub ? entry.getString("hubId") : entry.optString("nodeId");
            JSONObject light = Lights.find(backend, user, id);
            if (light == null || light.has("isHub") != hub || !light.getString("hubId").equals(hubId)) return null;
            lights.put(new JSONObject().put(hub ? "hubId" : "nodeId", id));
        }
        return lights;
    }

    private synchronized BackendStandIn.Reply create(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        String hubId = body.optString("hubId");
        JSONObject hub = Lights.find(backend, call.user, hubId);
        if (hub == null || !hub.has("isHub")) return error(404, "hubId not found");
        int count = 0;
        for (JSONObject other : groups(call.user).values()) if (other.getString("hubId").equals(hubId)) count++;
        if (count >= MAX_GROUPS) return error(400, "maximumNumber of groups reached");
        JSONArray groupList = body.optJSONArray("groupList");
        if (groupList == null || groupList.length() == 0) return error(400, "groupList is empty");
        if (groupList.length() > MAX_LIGHTS) return error(400, "deviceMaximumNumber of a group exceeded");
        JSONArray lights = lightsOf(call.user, hubId, groupList);
        if (lights == null) return error(404, "DeviceInGroup not found");
        String gid = "group-" + next++;
        groups(call.user).put(gid, group(call.user, gid, hubId, body.optString("friendlyName"), lights));
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200)
                .put("data", new JSONObject().put("id", gid)).toString());
    }

    private synchronized BackendStandIn.Reply changeLights(BackendStandIn.Call call) throws JSONException {
        JSONObject group = groups(call.user).get(gidOf(call.path));
        if (group == null) return error(404, "groupId not found");
        JSONArray groupList = call.json().optJSONArray("groupList");
        if (groupList == null || groupList.length() == 0) return error(400, "groupList is empty");
        if (groupList.length() > MAX_LIGHTS) return error(400, "deviceMaximumNumber of a group exceeded");
        JSONArray lights = lightsOf(call.user, group.getString("hubId"), groupList);
        if (lights == null) return error(404, "DeviceInGroup not found");
        group.put("lights", lights);
        return status(200, null);
    }

    /** The records of a group's lights as Lights.java holds them now; the ones gone since are left out. */
    private JSONObject[] members(String user, JSONArray lights) throws JSONException {
        JSONObject[] members = new JSONObject[lights.length()];
        for (int i = 0; i < lights.length(); i++) {
            JSONObject entry = lights.getJSONObject(i);
            members[i] = Lights.find(backend, user, entry.has("hubId") ? entry.getString("hubId") : entry.getString("nodeId"));
        }
        return members;
    }

    private synchronized BackendStandIn.Reply read(BackendStandIn.Call call) throws JSONException {
        JSONObject group = groups(call.user).get(call.path.split("/")[4]);
        if (group == null) return error(404, "group not found");
        JSONArray groupList = new JSONArray();
        boolean yellow = false;
        JSONArray lights = lights(call.user, group);
        JSONObject[] members = members(call.user, lights);
        for (int i = 0; i < members.length; i++) {
            if (members[i] == null) continue;
            groupList.put(new JSONObject(lights.getJSONObject(i).toString()).put("connectivity", members[i].getString("connectivity")));
            yellow |= members[i].optInt("colorType") == 2;
        }
        JSONObject data = new JSONObject().put("id", group.getString("id")).put("name", group.getString("name"))
                .put("address", group.getInt("address")).put("groupList", groupList).put("brightness", group.getInt("brightness"))
                .put("yellowValue", yellow ? group.get("yellowValue") : JSONObject.NULL)
                .put("functions", new JSONObject().put("power", true).put("brightness", true).put("color", yellow ? "colorTemp" : "none"))
                .put("validValues", new JSONObject().put("validBrightness", true).put("validYellowValue", yellow));
        if (group.has("switchDevice")) data.put("switchDevice", group.getJSONObject("switchDevice"));
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", data).toString());
    }

    /** GET /prod/users/groups: each group with its lights ({hubId} or {nodeId}) and their connectivity, under "data". */
    private synchronized BackendStandIn.Reply list(BackendStandIn.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject group : groups(call.user).values()) {
            JSONArray groupList = new JSONArray();
            JSONArray lights = lights(call.user, group);
            JSONObject[] members = members(call.user, lights);
            for (int i = 0; i < members.length; i++) {
                if (members[i] != null) groupList.put(new JSONObject(lights.getJSONObject(i).toString()).put("connectivity", members[i].getString("connectivity")));
            }
            JSONObject entry = new JSONObject().put("id", group.getString("id")).put("hubId", group.getString("hubId"))
                    .put("name", group.getString("name")).put("address", group.getInt("address")).put("groupList", groupList);
            if (group.has("switchDevice")) entry.put("switchDevice", group.getJSONObject("switchDevice"));
            data.put(entry);
        }
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", data).toString());
    }

    private boolean online(String user, JSONObject group) throws JSONException {
        for (JSONObject member : members(user, lights(user, group))) {
            if (member != null && "online".equals(member.getString("connectivity"))) return true;
        }
        return false;
    }

    /** Power, brightness or colour ("r,yellowValue,0") for the group and each of its lights that is online. */
    private synchronized BackendStandIn.Reply control(BackendStandIn.Call call) throws JSONException {
        JSONObject group = groups(call.user).get(gidOf(call.path));
        if (group == null) return error(404, "group not found");
        if (!online(call.user, group)) return status(503, "group is offline");
        JSONObject body = call.json();
        JSONObject change = new JSONObject();
        if (body.has("power")) {
            String power = body.getString("power");
            if (!power.equals("on") && !power.equals("off")) return status(400, "power must be on or off");
            change.put("power", power);
        } else if (body.has("brightness")) {
            int brightness = body.optInt("brightness", -1);
            if (brightness < 0 || brightness > 255) return status(400, "brightness out of range");
            group.put("brightness", brightness);
            change.put("brightness", brightness).put("power", "on");
        } else if (body.has("color")) {
            String[] rgb = body.getString("color").split(",");
            if (rgb.length != 3) return status(400, "color must be r,g,b");
            int yellowValue = Integer.parseInt(rgb[1].trim());
            if (yellowValue < 0 || yellowValue > 255) return status(400, "color out of range");
            group.put("yellowValue", yellowValue);
            change.put("color", body.getString("color")).put("yellowValue", yellowValue).put("power", "on");
        } else {
            return status(400, "unknown control");
        }
        for (JSONObject member : members(call.user, lights(call.user, group))) {
            if (member == null || !"online".equals(member.getString("connectivity"))) continue;
            for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("color") && !key.equals("yellowValue") || member.optInt("colorType") == 2) member.put(key, change.get(key));
            }
        }
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply delete(BackendStandIn.Call call) throws JSONException {
        if (groups(call.user).remove(gidOf(call.path)) == null) return error(404, "group not found");
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).toString());
    }

    private synchronized BackendStandIn.Reply rename(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject group = groups(call.user).get(body.optString("groupId"));
        if (group == null) return status(404, "group not found");
        String name = body.optString("friendlyName").trim();
        if (name.isEmpty()) return status(400, "friendlyName is empty");
        group.put("name", name);
        return status(200, null);
    }

    /** The naming rule of the calls that lights share, and no group of the user already has the name. */
    private synchronized BackendStandIn.Reply validateName(BackendStandIn.Call call, BackendStandIn.Route rule) throws Exception {
        BackendStandIn.Reply reply = rule.handle(call);
        if (reply.status != 200 || new JSONObject(reply.body).optInt("ResponseStatus") != 200) return reply;
        String name = call.json().optString("friendlyName");
        for (JSONObject group : groups(call.user).values()) {
            if (group.getString("name").equalsIgnoreCase(name)) return status(409, "friendlyName Exist: " + name);
        }
        return reply;
    }

    private JSONObject allocated(BackendStandIn.Call call) throws JSONException {
        return groups(call.user).get(call.json().getJSONObject("allocated").optString("groupId"));
    }

    /** enter: the group's hub lets a wall switch join for the group; cancel ends that. */
    private synchronized BackendStandIn.Reply joining(BackendStandIn.Call call, boolean enter) throws JSONException {
        JSONObject group = allocated(call);
        if (group == null) return error(404, "group not found");
        if (enter && !online(call.user, group)) return status(503, "group is offline");
        if (enter && group.has("switchDevice")) return status(409, "switch already registered");
        group.put("joining", enter);
        return status(200, null);
    }

    private synchronized BackendStandIn.Reply search(BackendStandIn.Call call) throws JSONException {
        JSONObject group = allocated(call);
        if (group == null) return error(404, "group not found");
        if (!group.optBoolean("joining")) return error(400, "not joining");
        JSONObject found = Lights.waitingSwitch(backend, call.user);
        if (found == null) return error(408, "no switch found");
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", found).toString());
    }

    private synchronized BackendStandIn.Reply registerSwitch(BackendStandIn.Call call) throws JSONException {
        JSONObject group = allocated(call);
        if (group == null) return error(404, "group not found");
        if (group.has("switchDevice")) return error(409, "switch already registered");
        JSONObject found = group.optBoolean("joining") ? Lights.takeSwitch(backend, call.user, call.json().optString("mac")) : null;
        if (found == null) return error(400, "switch not in pairing mode");
        JSONObject device = new JSONObject().put("id", "switch-" + found.getString("mac")).put("mac", found.getString("mac"))
                .put("address", found.getInt("searchAddress")).put("electType", found.getString("electType"))
                .put("functionType", found.getInt("functionType")).put("connectivity", "online")
                .put("zigbeeVersion", "1.0.0").put("isZigbeeUpdatable", false);
        group.put("switchDevice", device).put("joining", false);
        return new BackendStandIn.Reply(200, new JSONObject().put("ResponseStatus", 200).put("data", device).toString());
    }

    private synchronized BackendStandIn.Reply removeSwitch(BackendStandIn.Call call) throws JSONException {
        JSONObject group = allocated(call);
        if (group == null) return error(404, "group not found");
        JSONObject device = group.optJSONObject("switchDevice");
        if (device == null || !device.getString("id").equals(call.path.substring(call.path.lastIndexOf('/') + 1))) {
            return error(404, "switch not found");
        }
        group.remove("switchDevice");
        return status(200, null);
    }

    /** The wall switch of one of the user's groups with this id, or null. */
    static JSONObject switchOf(BackendStandIn backend, String user, String id) {
        return of(backend).switchOf(user, id);
    }

    private JSONObject switchOf(String user, String id) {
        for (JSONObject group : groups(user).values()) {
            JSONObject device = group.optJSONObject("switchDevice");
            if (device != null && device.optString("id").equals(id)) return device;
        }
        return null;
    }

    private synchronized BackendStandIn.Reply updateFirmware(BackendStandIn.Call call) throws JSONException {
        JSONObject device = switchOf(call.user, call.path.split("/")[4]);
        if (!"online".equals(device.getString("connectivity"))) return error(503, "device is offline");
        if (!device.optBoolean("isZigbeeUpdatable")) return error(409, "already up to date");
        device.put("zigbeeVersion", device.remove("latestVersion")).put("isZigbeeUpdatable", false);
        return new BackendStandIn.Reply(200, "{\"ResponseStatus\":200}");
    }
}
