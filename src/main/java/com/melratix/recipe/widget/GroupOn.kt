/*
 * Invoking it sends a PUT with {"power":"on"} for the light group whose gid is found at
 * index.element in lightsGroupModel. The request has a bearer-token header and goes through the
 * shared Volley queue with a 20-second timeout and no retries. Because the index is a shared
 * IntRef read at invoke time, a later change to it retargets the next call. Success needs
 * ResponseStatus 200 in the reply. A missing field, another value or a transport error shows the
 * group failure toast, and both callbacks finish with refreshByServer.
 */
package com.melratix.recipe.widget

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.lightsGroupModel
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.refreshByServer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class GroupOn(private val index: Ref.IntRef) : () -> Unit {

    override fun invoke() {

        val params = JSONObject().apply {
            put("power", "on")
        }

        val groupPowerRequest = object : JsonObjectRequest(
            Method.PUT,
            "https://api.widget-backend.example/prod/groups/${lightsGroupModel[index.element].gid}/control",
            params,
            Response.Listener { response ->

                if (response.has("ResponseStatus")) {

                    // The status comes from the reply body. For example, a value of 200 is silent
                    // and 403 triggers the toast, and a non-numeric value makes getInt throw.
                    val status = response.getInt("ResponseStatus")

                    if (status != 200) {

                        Toast.makeText(context, context.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT).show()
                    }
                } else {

                    Toast.makeText(context, context.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT).show()
                }
                refreshByServer("", "")
            },
            Response.ErrorListener {

                Toast.makeText(context, context.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT).show()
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

        groupPowerRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(groupPowerRequest)
    }
}
