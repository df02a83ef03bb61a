/*
 * Toggles the power of one light listed in `deviceModel`. It reads the entry, builds a control
 * body that flips its power state, and POSTs it with a bearer token. It shows a toast when the
 * reply lacks `ResponseStatus`, reports a status other than 200, or the request errors. Every
 * outcome then calls `refreshByServer("","")`, which reloads the lists with no follow-up action.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.deviceModel
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * `index` is a `Ref.IntRef`, so the entry is picked by its value at invoke time, and that value
 * must be a valid position in `deviceModel`.
 */
internal class LightOnOffAction(
    private val outer: WidgetRemoteViewsFactory.Companion,
    private val index: Ref.IntRef
) : () -> Unit {

    override fun invoke() {
        val jsonBody = JSONObject()
        val wifiId = deviceModel[index.element].hid
        val nodeId = deviceModel[index.element].did
        val address = deviceModel[index.element].address
        val type = deviceModel[index.element].type
        val contents = JSONObject(deviceModel[index.element].contents)
        jsonBody.put("wifiId", wifiId)
        // Hub-type entries (a type containing `hub`) are addressed by `wifiId` alone, without
        // `nodeId`.
        if (!type.contains("hub")) {
            jsonBody.put("nodeId", nodeId)
        }
        // A stored power of `on` sends `off`; any other value sends `on`. `contents` must hold
        // `power` and `functionType`, which the parser fills only for bulb and roomlight entries,
        // so other entries throw here.
        jsonBody.put("control", if (contents.getString("power") == "on") "off" else "on")
        jsonBody.put("functionType", contents.getInt("functionType"))
        jsonBody.put("address", address)
        val lightRequest = object : JsonObjectRequest(Request.Method.POST, "https://api.widgetcloud.example/prod/control/zb", jsonBody, Response.Listener { response ->
            if(!response.has("ResponseStatus")) {
                Toast.makeText(context, context.getString(R.string.toast_control_lighting_fail), Toast.LENGTH_SHORT).show()
            }
            else if(response.getInt("ResponseStatus") !=200) {
                Toast.makeText(context, context.getString(R.string.toast_control_lighting_fail), Toast.LENGTH_SHORT).show()
            }
            // Empty arguments ask the refresh to reload without replaying any action, whether or
            // not the toast was shown.
            refreshByServer("","")
        },
            Response.ErrorListener { error ->
                Toast.makeText(context, context.getString(R.string.toast_control_lighting_fail), Toast.LENGTH_SHORT).show()
                refreshByServer("","")
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val accessToken = RecipeApplication.cognitoUserSession.accessToken
                headers["Authorization"] = "Bearer " + accessToken.jwtToken
                headers["Content-Type"] = "application/json"
                return headers
            }
        }

        // Uses a 20-second timeout with zero retries, so the command is sent once.
        lightRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RecipeApplication.requestQueue.add(lightRequest)
    }
}
