/*
 * Turns the server's device list into `deviceModel`, then chains a second GET for light groups
 * that fills `lightsGroupModel`. When that second call succeeds, it clears `getServerWhile` and
 * either replays the control action named by `outer.afterFunction` or dismisses the progress
 * indicator. If the groups call fails, it clears the flag and dismisses progress, and the group
 * list keeps its earlier contents. Both lists and the helper functions are shared state on
 * `WidgetRemoteViewsFactory`'s companion.
 */
package com.melratix.recipe.widget

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.model.LightsGroupModel
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.applianceOff
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.applianceOn
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.deviceModel
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.dismissProgress
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.getServerWhile
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.groupOff
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.groupOn
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.lightOnOff
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.lightsGroupModel
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Volley listener for the device-list response. It keeps the `RefreshByServerLambda` so it can
 * read `afterFunction` and `gidOrDid` once the groups request completes.
 */
internal class DeviceResponseListener(private val outer: RefreshByServerLambda) : Response.Listener<String> {

    override fun onResponse(response: String) {
        deviceModel.clear()
        // The `data` field must be a JSON array; any other type makes the cast throw.
        val data = JSONObject(response).get("data") as JSONArray

        for(index in 0 until data.length()) {
            val deviceInfo = data.getJSONObject(index)
            var eType = deviceInfo.getString("electType")
            var mType = ""
            var did = ""
            // The keys are checked in order: `isHub` wins over `nodeId`, and `nodeId` wins over
            // `irDeviceId`. If none is present, `did` and `mType` stay empty. For example, an
            // entry with `nodeId` and electType `blind` gets mType `appliance`.
            val isHub = deviceInfo.has("isHub")
            if(isHub) {
                did = deviceInfo.getString("hubId")
                mType = "hub"
            }
            else if(deviceInfo.has("nodeId")) {
                did = deviceInfo.getString("nodeId")
                mType = if(eType == "blind") "appliance" else "lights"
            }
            else if(deviceInfo.has("irDeviceId")) {
                did = deviceInfo.getString("irDeviceId")
                mType = "appliance"
            }
            // `contents` holds type-specific state as JSON. Only bulb/roomlight hubs and nodes,
            // blind nodes and IR devices get fields; every other entry stays `{}`. Each
            // `getString`/`getInt` here throws if its key is missing.
            var contents = JSONObject()
            if(deviceInfo.has("isHub")) {
                if (eType == "bulb" || eType == "roomlight") {
                    contents.put("power", deviceInfo.getString("power"))
                    contents.put("colorType", deviceInfo.getInt("colorType"))
                    contents.put("functionType", deviceInfo.getInt("functionType"))
                    contents.put("color", deviceInfo.getString("color"))
                    contents.put("brightness", deviceInfo.getInt("brightness"))
                    if (deviceInfo.has("isZigbeeUpdatable")) {
                        contents.put("isZigbeeUpdatable", deviceInfo.getBoolean("isZigbeeUpdatable"))
                    }
                }
            } else if(deviceInfo.has("nodeId")) {
                if (eType == "bulb" ||  eType == "roomlight") {
                    contents.put("power", deviceInfo.getString("power"))
                    contents.put("colorType", deviceInfo.getInt("colorType"))
                    contents.put("functionType", deviceInfo.getInt("functionType"))
                    contents.put("color", deviceInfo.getString("color"))
                    contents.put("brightness", deviceInfo.getInt("brightness"))
                    if (deviceInfo.has("isZigbeeUpdatable")) {
                        contents.put("isZigbeeUpdatable", deviceInfo.getBoolean("isZigbeeUpdatable"))
                    }
                }
                else if(eType == "blind") {
                    contents.put("functionType", deviceInfo.getInt("functionType"))
                    if (deviceInfo.has("controls")) {
                        contents.put("controls", deviceInfo.getJSONArray("controls"))
                    }
                }
            }
            else if(deviceInfo.has("irDeviceId")) {
                // IR entries must carry `irId` and `controls`. Temperature is copied only for `ac`
                // devices that report it.
                contents.put("aid", deviceInfo.getString("irId"))
                contents.put("controls", deviceInfo.getJSONArray("controls"))
                if(eType == "ac") {
                    if(deviceInfo.has("temperature")) {
                        contents.put("temperature", deviceInfo.getInt("temperature"))
                    }
                }
            }
            // `addOn` defaults to `{}`, and `switchDevice` takes precedence over `plug`.
            var addOn = "{}"
            if(deviceInfo.has("switchDevice")) {
                addOn = deviceInfo.getString("switchDevice")
            }
            else if(deviceInfo.has("plug")) {
                addOn = deviceInfo.getString("plug")
            }
            // `hubId`, `address` and `connectivity` are required for every entry, even non-hub
            // ones. The type string joins `mType` and `eType` with a space, for example `lights
            // bulb`. `index` fills both the first and the ninth argument.
            deviceModel.add(
                DeviceModel(index,
                    0,
                    deviceInfo.getString("hubId"),
                    did,
                    deviceInfo.getInt("address").toString(),
                    "$mType $eType",
                    if(deviceInfo.has("name")) deviceInfo.getString("name") else context.getString(R.string.unknown_name),
                    contents.toString(),
                    deviceInfo.getString("connectivity"),
                    index,
                    addOn
                )
            )
        }

        // Built inside each device response, so the group request starts only after the device
        // list has been rebuilt.
        val lightsGroupResponseListener = Response.Listener<String> { response ->
            lightsGroupModel.clear()
            val data = JSONObject(response).get("data") as JSONArray
            for(index in 0 until data.length()) {
                val groupInfo = data.getJSONObject(index)
                val name = groupInfo.getString("name")
                // Using a set collapses duplicate member ids.
                var groupElements = mutableSetOf<String>()
                // A group counts as online if any member is online. A group with an empty
                // `groupList` stays offline.
                var connectivity = "offline"
                val lightsGroupList = groupInfo.getJSONArray("groupList")
                for(li in 0 until lightsGroupList.length()) {
                    val groupElement = JSONObject(lightsGroupList[li].toString())
                    var groupElementID = ""
                    // A member is identified by `nodeId` when present, otherwise by `hubId`.
                    if(groupElement.has("nodeId")) groupElementID = groupElement.getString("nodeId")
                    else groupElementID = groupElement.getString("hubId")
                    groupElements.add(groupElementID)
                    if(groupElement.getString("connectivity") == "online") connectivity = "online"
                }
                var addOn = "{}"
                if(groupInfo.has("switchDevice")) {
                    addOn = groupInfo.getString("switchDevice")
                }
                // `groupElements.toString()` gives Kotlin's set form such as `[a, b]`, not a JSON
                // array. The last argument is false only for a group named exactly `all`.
                lightsGroupModel.add(
                    LightsGroupModel(index,
                        0,
                        groupInfo.getString("id"),
                        groupInfo.getInt("address").toString(),
                        name,
                        groupElements.toString(),
                        "{}",
                        connectivity,
                        index,
                        addOn,
                        "all" != name
                    )
                )
            }
            // The flag is cleared whether or not a follow-up action runs.
            getServerWhile = false
            // Both values must be non-empty to replay an action. An `afterFunction` matching none
            // of the five names runs nothing, and `dismissProgress` is not called either.
            if(outer.afterFunction != "" && outer.gidOrDid != "") {
                when(outer.afterFunction) {
                    "applianceOn" ->applianceOn(outer.gidOrDid)
                    "applianceOff" ->applianceOff(outer.gidOrDid)
                    "groupOn" -> groupOn(outer.gidOrDid)
                    "groupOff" -> groupOff(outer.gidOrDid)
                    "lightOnOff" -> lightOnOff(outer.gidOrDid)
                }
            }
            else {
                dismissProgress()
            }
        }

        // On failure `lightsGroupModel` is left as it was, because it is cleared only in the
        // success listener.
        val lightsGroupErrorListener = Response.ErrorListener {
            getServerWhile = false
            dismissProgress()
        }

        val lightsGroupRequest = object : StringRequest(Request.Method.GET, "https://api.widgetcloud.example/prod/users/groups", lightsGroupResponseListener, lightsGroupErrorListener) {
            // The token is read when Volley asks for headers, not when the request object is
            // built.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val accessToken = RecipeApplication.cognitoUserSession.accessToken
                headers["Authorization"] = "Bearer " + accessToken.jwtToken
                headers["Content-Type"] = "application/json"
                return headers
            }

            // The body is decoded as UTF-8 regardless of any charset in the response headers, and
            // cache metadata comes from the headers.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    var json = String(
                        response.data,
                        Charset.forName("UTF-8")
                    )
                    Response.success(
                        json,
                        HttpHeaderParser.parseCacheHeaders(response)
                    )
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }
        // Uses a 20-second timeout with zero retries, so the groups request is sent once.
        lightsGroupRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RecipeApplication.requestQueue.add(lightsGroupRequest)
    }
}
