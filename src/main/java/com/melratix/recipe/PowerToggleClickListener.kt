/*
 * Toggles a light's power: a click posts the opposite of the stored power state to the control
 * endpoint, with the command built inside the token refresh callback from the activity's device
 * model. A 200 status rewrites only the power field of the stored device contents in the database,
 * while any other status or a network error just shows a toast. Every outcome, success or failure,
 * ends with refreshByServer.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * Power Toggle on click listener class.
 */
class PowerToggleClickListener(private val activity: LightDetailActivity) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        activity.showInfinityProgress()

        RecipeApplication.refreshToken {
            val contents = JSONObject()
            contents.put("wifiId", activity.deviceModel.hid)

            // The node id is sent only when hub is false.
            if (!activity.hub) {
                contents.put("nodeId", activity.deviceModel.did)
            }

            val devContents = JSONObject(activity.deviceModel.contents)
            // The command is the stored state's opposite: "on" becomes "off", and any other value,
            // including "off", becomes "on".
            val power = if (devContents.getString("power") == "on") "off" else "on"
            contents.put("control", power)
            contents.put("functionType", devContents.getInt("functionType"))
            contents.put("address", activity.deviceModel.address)

            val controlObjectRequest = object : JsonObjectRequest(
                Request.Method.POST,
                "https://api.device-control.example/prod/control/zb",
                contents,
                Response.Listener { response ->
                    if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                        // If the database is null or closed when the response arrives, the local
                        // write is skipped but the refresh still runs.
                        if (activity.sqLiteDatabase != null && activity.sqLiteDatabase!!.isOpen) {
                            /* Update device power. */
                            val values = ContentValues()
                            devContents.put("power", power)
                            values.put("contents", devContents.toString())

                            // The row is matched on the activity's hdx and ddx values, and only
                            // its contents column is replaced with the updated JSON.
                            activity.sqLiteDatabase!!.update(
                                "device",
                                values,
                                "hdx = ${activity.hdx} AND ddx = ${activity.ddx}",
                                null
                            )
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.toast_control_power_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    /* Refresh. */
                    activity.refreshByServer()
                },
                Response.ErrorListener { error ->
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_control_power_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    /* Refresh. */
                    activity.refreshByServer()
                }
            ) {
                // Evaluated when the request is sent, so the bearer token is read from the session
                // at that moment.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = hashMapOf<String, String>()
                    headers["Authorization"] =
                        "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }

            // A 20 second timeout with zero retries, so each click sends the toggle at most once
            // and a timeout goes to the error listener.
            controlObjectRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            RecipeApplication.requestQueue.add(controlObjectRequest)
        }
    }

}
