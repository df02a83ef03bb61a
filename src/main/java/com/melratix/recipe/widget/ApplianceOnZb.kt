/*
 * Invoking it POSTs a control command with "open" for one appliance identified by hid, did and
 * address, with functionType drawn from contents. It uses a bearer-token header and the shared
 * Volley queue, with a 20-second timeout and no retries. Success goes to OnTaskResponseListener,
 * and any error shows a failure toast and then calls refreshByServer.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer
import org.json.JSONObject

internal class ApplianceOnZb(
    private val hid: String,
    private val did: String,
    private val address: String,
    private val contents: JSONObject
) : () -> Unit {

    override fun invoke() {

        val parameters = JSONObject().apply {
            put("wifiId", hid)
            put("nodeId", did)
            put("address", address)
            // functionType is copied from contents when present and is 0 otherwise, so contents
            // without that key still yields a complete body. getInt throws if the stored value
            // cannot be read as an int.
            put("functionType", if (contents.has("functionType")) contents.getInt("functionType") else 0)
            put("control", "open")
            put("channel", 15)
        }

        val url = "https://api.widget-backend.example/prod/control/zb"

        val jsonObjectRequest = object : JsonObjectRequest(Method.POST, url, parameters,
            OnTaskResponseListener, Response.ErrorListener {

                Toast.makeText(
                    context,
                    context.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT
                ).show()
                refreshByServer("", "")
            }) {

            override fun getHeaders(): Map<String, String> {

                val params: MutableMap<String, String> = HashMap()
                val accessToken: String = RecipeApplication.cognitoUserSession.accessToken.jwtToken

                params["Authorization"] = "Bearer $accessToken"
                params["Content-Type"] = "application/json"

                return params
            }
        }

        // The timeout is 20000 ms with 0 retries, so each invoke sends the command at most once
        // instead of resending it after a timeout.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }
}
