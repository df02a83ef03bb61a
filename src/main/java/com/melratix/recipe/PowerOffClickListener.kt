/*
 * Turns a tap into a group power-off command. It shows the activity's spinner, waits for
 * RecipeApplication.refreshToken to run its callback, then queues a PUT of {"power":"off"} to the
 * control endpoint built from activity.gid. Success is judged by a ResponseStatus of 200 inside
 * the JSON body. Any other body, or a Volley error, shows a failure toast and hands over to
 * activity.refreshByServer.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class PowerOffClickListener(private val activity: LightsGroupDetailActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.showInfinityProgress()

        RecipeApplication.refreshToken{
            val jsonObject = JSONObject()
            jsonObject.put("power", "off")
            val stringRequest: JsonObjectRequest = object : JsonObjectRequest(Method.PUT,
                    "https://api.smartlamp.example/prod/groups/" + activity.gid + "/control",
                    jsonObject,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject) {
                            // An HTTP 2xx reply whose body lacks ResponseStatus, or carries
                            // another value, still counts as failure; only this branch dismisses
                            // the spinner here.
                            if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                activity.dismissInfinityProgress()
                            } else {
                                Toast.makeText(activity,
                                        activity.getString(R.string.toast_control_power_fail),
                                        Toast.LENGTH_SHORT).show()
                                activity.refreshByServer()
                            }
                        }
                    },
                    object : Response.ErrorListener {
                        override fun onErrorResponse(volleyError: VolleyError) {
                            Toast.makeText(activity,
                                    activity.getString(R.string.toast_control_power_fail),
                                    Toast.LENGTH_SHORT).show()
                            activity.refreshByServer()
                        }
                    }) {
                override fun getHeaders(): Map<String, String> {
                    val map: MutableMap<String, String> = HashMap()
                    // The token is read when Volley asks for headers, after the refreshToken
                    // callback has run, not when the listener was created.
                    map["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    map["Content-Type"] = "application/json"
                    return map
                }
            }
            // A 20-second timeout with zero retries, so a slow PUT fails once rather than being
            // sent again.
            stringRequest.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(stringRequest)
        }
    }

}
