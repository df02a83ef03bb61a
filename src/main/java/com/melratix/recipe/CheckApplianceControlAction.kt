/*
 * Builds one infrared control POST from the choices held by the dialog's activity and queues it.
 * The body carries the hub id, address, appliance type, model id and a control value. The response
 * and error handlers are empty, so no outcome reaches the screen.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class CheckApplianceControlAction(private val dialog: AddApplianceActivity.CheckApplianceDialog) : () -> (Unit) {
    override fun invoke() {
        val body = JSONObject()
        body.put("wifiId", dialog.activity.hubId)
        body.put("address", dialog.activity.address)
        body.put("electType", dialog.activity.selectAppliance)
        body.put("irId", dialog.activity.selectModelId)
        // Only a control value of exactly "power" sends "power"; any other value, including null,
        // sends "off".
        if (dialog.activity.selectModelControl == "power") {
            body.put("control", "power")
        } else {
            body.put("control", "off")
        }

        val jsonRequest = object : JsonObjectRequest(
            Request.Method.POST,
            "https://api.recipe-backend.example/prod/control/irdev",
            body,
            Response.Listener {

            },
            Response.ErrorListener {

            }
        ) {
            // Headers are built when Volley sends the request, so the token is the one the session
            // holds at that moment.
            override fun getHeaders(): MutableMap<String, String> {
                val jwtToken =
                    RecipeApplication.cognitoUserSession.accessToken.jwtToken
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = "Bearer $jwtToken"
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // A 20 000 ms timeout with zero retries means the command is sent only once, even when it
        // is slow or fails.
        jsonRequest.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(jsonRequest)
    }

}
