/*
 * Invoking it sends a PUT with {"power":"off"} for the light group at index.element in
 * lightsGroupModel. It uses a bearer-token header and the shared Volley queue, with a 20-second
 * timeout and no retries. The index is a shared IntRef read only when invoke runs, so the
 * reference's owner decides which group is hit at that moment. A reply counts as success only when
 * its JSON holds ResponseStatus 200. Anything else, or a transport error, shows the group failure
 * toast, and every path ends with refreshByServer.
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

internal class GroupOff(private val index: Ref.IntRef) : () -> Unit {

    override fun invoke() {

        val params = JSONObject().apply {
            put("power", "off")
        }

        val groupPowerRequest = object : JsonObjectRequest(
            Method.PUT,
            "https://api.widget-backend.example/prod/groups/${lightsGroupModel[index.element].gid}/control",
            params,
            Response.Listener { response ->

                if (response.has("ResponseStatus")) {

                    // ResponseStatus is a field in the reply body. For example, 200 shows nothing
                    // and 500 shows the toast, and getInt throws if the field is not numeric.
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
