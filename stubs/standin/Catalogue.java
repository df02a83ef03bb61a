// Stand-in for the backend's IR catalogue and the registration of new appliances (the add-appliance
// wizard). The catalogue is a small data file shipped beside this class, catalogue.json: appliance
// types, their manufacturers and models, and the IR signals each model's remote sends. The wizard
// browses it (category, manufacturer, product), lists the user's IR-capable lights, has a light send
// a model's power or on/off signal so the user can see the appliance respond (each signal sent is
// kept), and registers the appliance, which then lives in IrDevices. The lights are Lights' records:
// those that can send IR carry "irCapable": true (the operator sets it).
package standin;

import static standin.BackendStandIn.status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Catalogue {
    private static final Map<BackendStandIn, Catalogue> OF = Collections.synchronizedMap(new WeakHashMap<>());

    private final BackendStandIn backend;
    private final JSONArray categories;
    /** user -> every IR signal a light was asked to send: {wifiId, address, electType, irId, control} */
    private final Map<String, List<JSONObject>> sent = new ConcurrentHashMap<>();
    private int registered;

    private Catalogue(BackendStandIn backend) throws IOException {
        this.backend = backend;
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
            categories = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("categories");
        } catch (JSONException e) {
            throw new IOException("catalogue.json", e);
        }
    }

    static void register(BackendStandIn backend) throws IOException {
        Catalogue catalogue = new Catalogue(backend);
        OF.put(backend, catalogue);
        backend.route("POST", "/prod/system/elect/category", catalogue::categories);
        backend.route("POST", "/prod/system/elect/manufacturer", catalogue::manufacturers);
        backend.route("POST", "/prod/system/elect/product", catalogue::products);
        backend.route("POST", "/prod/user/wifi-node-list", catalogue::lights);
        backend.route("POST", "/prod/control/irdev", catalogue::control);
        backend.route("POST", "/prod/irdev/regist", catalogue::register);
    }

    public static Catalogue of(BackendStandIn backend) {
        return OF.get(backend);
    }

    /** The IR signals the user's lights were asked to send, in order. */
    public List<JSONObject> sent(String user) {
        return sent.computeIfAbsent(user, u -> Collections.synchronizedList(new ArrayList<>()));
    }

    private JSONObject category(String key, String value) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString(key).equals(value)) return categories.getJSONObject(i);
        }
        return null;
    }

    /** The model irId of a category's catalogue, or null. */
    private JSONObject model(JSONObject category, String irId) throws JSONException {
        JSONArray makers = category.getJSONArray("manufacturers");
        for (int i = 0; i < makers.length(); i++) {
            JSONArray models = makers.getJSONObject(i).getJSONArray("models");
            for (int j = 0; j < models.length(); j++) {
                if (models.getJSONObject(j).getString("irId").equals(irId)) return models.getJSONObject(j);
            }
        }
        return null;
    }

    private static List<String> signals(JSONObject model) throws JSONException {
        List<String> signals = new ArrayList<>();
        for (int i = 0; i < model.getJSONArray("irSignals").length(); i++) signals.add(model.getJSONArray("irSignals").getString(i));
        return signals;
    }

    /** The user's IR-capable hubs and lights (Lights' records). */
    private List<JSONObject> irLights(String user) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject record : Lights.devices(backend, user).values()) if (record.optBoolean("irCapable")) list.add(record);
        return list;
    }

    /** The IR-capable light at that address behind hub wifiId (the hub bulb's own address is 0), or null. */
    private JSONObject light(String user, String wifiId, String address) throws JSONException {
        for (JSONObject light : irLights(user)) {
            if (light.getString("hubId").equals(wifiId) && String.valueOf(light.getInt("address")).equals(address)) return light;
        }
        return null;
    }

    private BackendStandIn.Reply categories(BackendStandIn.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            data.put(new JSONObject().put("prettyString", category.getString("prettyString")).put("cateCode", category.getString("cateCode")));
        }
        return BackendStandIn.ok(data);
    }

    /** {prettyString}: the category's manufacturers, named in English and Korean. */
    private BackendStandIn.Reply manufacturers(BackendStandIn.Call call) throws JSONException {
        JSONObject category = category("prettyString", call.json().optString("prettyString"));
        if (category == null) return status(404, "category not found");
        JSONArray data = new JSONArray();
        JSONArray makers = category.getJSONArray("manufacturers");
        for (int i = 0; i < makers.length(); i++) {
            JSONObject maker = makers.getJSONObject(i);
            data.put(new JSONObject().put("en", maker.getString("en")).put("ko", maker.getString("ko")).put("manuCode", maker.getString("manuCode")));
        }
        return BackendStandIn.ok(data);
    }

    /** {cateCode, manuCode}: that manufacturer's models of the category, each with its remote's signals. */
    private BackendStandIn.Reply products(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject category = category("cateCode", body.optString("cateCode"));
        if (category == null) return status(404, "category not found");
        JSONArray items = new JSONArray();
        JSONArray makers = category.getJSONArray("manufacturers");
        for (int i = 0; i < makers.length(); i++) {
            if (!makers.getJSONObject(i).getString("manuCode").equals(body.optString("manuCode"))) continue;
            JSONArray models = makers.getJSONObject(i).getJSONArray("models");
            for (int j = 0; j < models.length(); j++) {
                JSONObject model = models.getJSONObject(j);
                JSONArray signals = new JSONArray();
                for (int k = 0; k < model.getJSONArray("irSignals").length(); k++) {
                    signals.put(new JSONObject().put("actionName", model.getJSONArray("irSignals").getString(k)));
                }
                items.put(new JSONObject().put("prettyString", model.getString("prettyString")).put("irId", model.getString("irId"))
                        .put("cateCode", category.getString("cateCode")).put("irSignals", signals));
            }
        }
        return BackendStandIn.ok(new JSONObject().put("Items", items));
    }

    /** The user's IR-capable hubs and lights: {wifiId, nodeId (a light's only), address, friendlyName}. */
    private BackendStandIn.Reply lights(BackendStandIn.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject record : irLights(call.user)) {
            JSONObject row = new JSONObject().put("wifiId", record.getString("hubId")).put("address", record.getInt("address"))
                    .put("friendlyName", record.getString("name"));
            if (record.has("nodeId")) row.put("nodeId", record.getString("nodeId"));
            data.put(row);
        }
        return BackendStandIn.ok(data);
    }

    /** {wifiId, address, electType, irId, control}: the light sends the model's signal, when the model has it. */
    private synchronized BackendStandIn.Reply control(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONObject light = light(call.user, body.optString("wifiId"), body.optString("address"));
        if (light == null) return status(404, "light not found");
        if (!"online".equals(light.getString("connectivity"))) return status(503, "light is offline");
        JSONObject category = category("prettyString", body.optString("electType"));
        JSONObject model = category == null ? null : model(category, body.optString("irId"));
        if (model == null) return status(404, "model not found");
        String control = body.optString("control");
        if (!signals(model).contains(control)) return status(400, "the model has no signal " + control);
        sent(call.user).add(body);
        return status(200, null);
    }

    /** {wifiId, nodeId, address, electType, irId, cateCode, friendlyName}: the appliance, driven by that light, joins IrDevices. */
    private synchronized BackendStandIn.Reply register(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        if (light(call.user, body.optString("wifiId"), body.optString("address")) == null) return status(404, "light not found");
        JSONObject category = category("prettyString", body.optString("electType"));
        JSONObject model = category == null ? null : model(category, body.optString("irId"));
        if (model == null) return status(404, "model not found");
        String name = body.optString("friendlyName").trim();
        if (name.isEmpty()) return status(400, "friendlyName is empty");
        registered++;
        IrDevices.of(backend).add(call.user, category.getString("prettyString"), "irdev-" + registered, registered, name,
                signals(model).toArray(new String[0]));
        return status(200, null);
    }
}
